/*
 * Shows a full-screen description: a background image loaded with Picasso, a title, a subtitle and
 * a body built from HTML. Every text comes from App by text key, including the value given to
 * Picasso as the image location. The close button pops the back stack, so this screen must have
 * been added with addToBackStack to return to the previous one.
 */
package com.tordarel.ecare.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;

public class DigitalTreeDescriptionFragment extends Fragment {

    private ImageView closeButton;
    private TextView treeTitleText;
    private TextView treeBodyText;
    private TextView treeDescriptionText;
    private ImageView treeDescriptionBackground;

    public DigitalTreeDescriptionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_digital_tree_description, null, false);

        treeDescriptionBackground = view.findViewById(R.id.tree_description_bg);
        // The "esg_preview" text value is used as the image location, and Picasso loads it into
        // the view asynchronously.
        Picasso.get().load(getString("esg_preview")).into(treeDescriptionBackground);

        setupClickListeners(view);
        setupTexts(view);
        return view;
    }

    private void setupClickListeners(View view) {
        closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(v -> {
            // Pops the most recent back-stack entry, which closes this screen when it was the last
            // one added.
            getFragmentManager().popBackStack();
        });
    }

    private void setupTexts(View view) {

        treeTitleText = view.findViewById(R.id.tree_title_text);
        treeTitleText.setText(getString("text_project_content"));

        treeDescriptionText = view.findViewById(R.id.tree_title_description_text);
        treeDescriptionText.setText(getString("text_title_description"));

        treeBodyText = view.findViewById(R.id.tree_body_text);
        String html = getString("text_project_body");
        // Html.fromHtml collapses plain whitespace, so line breaks and tabs are turned into markup
        // first. For example, "a\n\tb" becomes "a<br>&emsp;b".
        html = html.replace("\n", "<br>").replace("\t", "&emsp;");
        // Square brackets mark anchors. For example, "see [here]" becomes "see <a>here</a>".
        html = html.replace("[", "<a>").replace("]", "</a>");
        Spanned result = Html.fromHtml(html);

        treeBodyText.setText(result);
        // The movement method makes any spans in the body respond to taps.
        treeBodyText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static DigitalTreeDescriptionFragment newInstance() {
        return new DigitalTreeDescriptionFragment();
    }

    public static DigitalTreeDescriptionFragment create() {
        // Unlike newInstance, this sets an empty arguments Bundle, so getArguments returns a
        // Bundle rather than null.
        DigitalTreeDescriptionFragment fragment = DigitalTreeDescriptionFragment.newInstance();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Takes a text key and looks it up in the application's strings, not a resource id.
     */
    private String getString(String key) {
        return App.getApplication().getString(key);
    }
}
