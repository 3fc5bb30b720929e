/*
 * Shows the details of one Option. create copies the option's name, description, price, validity
 * type, validity and tag into the argument bundle, and onCreateView reads them back to fill text
 * views that each hold a localized label, a line break and the value. The tag decides which of the
 * two validity rows stays visible, and the OK button pops the back stack to return to the previous
 * screen.
 */
package com.tordarel.ecare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Option;

public class ServiceDetailsFragment extends Fragment {
    /**
     * Tags are matched with equals below, so case must match exactly, unlike the "fixed" check.
     */
    private String AVAILABLE_SERVICE_TAG  ="available";
    /**
     * Declared as Object, but String.equals(Object) still compares the text, so a tag of
     * "barrings" matches.
     */
    private static final Object BARRINGS_TAG= "barrings";

    public static ServiceDetailsFragment create(Option option) {
        ServiceDetailsFragment fragment = new ServiceDetailsFragment();

        Bundle bundle = new Bundle();
        // Bundle keys here must match the keys read back in initDetailedServiceView.
        bundle.putString("title", option.name);

        bundle.putString("description", option.description);

        bundle.putString("price", option.price);

        bundle.putString("validityType", option.validityType);

        bundle.putString("validity", option.validity);

        bundle.putString("tag", option.tag);

        fragment.setArguments(bundle);
        return fragment;
    }

    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.detailed_service_info, null);
        initDetailedServiceView(fragmentView);

        return fragmentView;
    }

    private void initDetailedServiceView(View currentView) {

        TextView titleTextView = currentView.findViewById(R.id.textView_service_title);
        TextView priceTextView = currentView.findViewById(R.id.textView_service_price);
        TextView validityTextView = currentView.findViewById(R.id.textView_service_validity);
        TextView infoTextView = currentView.findViewById(R.id.textView_service_info);
        TextView validityTypeTextView = currentView.findViewById(R.id.textView_service_validity_type);

        View backButton = currentView.findViewById(R.id.button_back);
        ((TextView) backButton.findViewById(R.id.button_text_view)).setText(getString("ok"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to whatever screen was on the back stack before this one.
                getFragmentManager().popBackStack();
            }
        });

        Bundle bundle = getArguments();

        // Each row is the label, a line break, then the value, e.g. a price label "Price" and
        // value "100" show as "Price" above "100".
        titleTextView.setText(getString("title") + "\n" + bundle.getString("title"));
        priceTextView.setText(getString("price") + "\n" + bundle.getString("price"));

        // Compared without regard to case; for a "fixed" service the validity row shows only its
        // label, without a value.
        if (!bundle.getString("tag").equalsIgnoreCase("fixed")) {
            validityTextView.setText(getString("validity") + "\n" + bundle.getString("validity"));
        } else {
            validityTextView.setText(getString("validity"));
        }

        infoTextView.setText(getString("moreInfo") + "\n" + bundle.getString("description"));
        validityTypeTextView.setText(getString("validityType") + "\n" + bundle.getString("validityType"));

        LinearLayout linearLayoutValidity = currentView.findViewById(R.id.linear_layout_service_validity);
        LinearLayout linearLayoutValidityType = currentView.findViewById(R.id.linear_layout_service_validity_type);

        // The "available" and "barrings" tags hide the validity row and keep validity type; any
        // other tag, including "fixed", hides the validity-type row instead.
        if (bundle.getString("tag").equals(AVAILABLE_SERVICE_TAG)) {

            linearLayoutValidity.setVisibility(View.GONE);
        } else if (bundle.getString("tag").equals(BARRINGS_TAG)) {

            linearLayoutValidity.setVisibility(View.GONE);

        } else {
            linearLayoutValidityType.setVisibility(View.GONE);
        }
    }

}
