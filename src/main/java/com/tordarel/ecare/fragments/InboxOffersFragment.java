/*
 * Shows a vertical list of offers through InboxOfferAdapter, with this fragment as the adapter's
 * listener. onCreateView fills the list with two offers, each built by Utils for the current App
 * profile type, and passes an empty map as the adapter's last argument. The three listener
 * callbacks each receive a row position.
 */
package com.tordarel.ecare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.InboxOfferAdapter;
import com.tordarel.ecare.model.TargetedOffer;
import com.tordarel.ecare.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InboxOffersFragment extends Fragment implements InboxOfferAdapter.Listener {
    public static InboxOffersFragment getInstance() {
        return new InboxOffersFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.fragment_inbox_offer, null, false);
        RecyclerView offers_recycler_view = view.findViewById(R.id.offers_recycler_view);
        offers_recycler_view.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        List<TargetedOffer> offers = new ArrayList<>();
        // Both entries come from the same Utils call with the same App argument.
        offers.add(Utils.getDefaultTargetedOfferForProfileType(App.getApplication()));
        offers.add(Utils.getDefaultTargetedOfferForProfileType(App.getApplication()));
        // App's application object goes in as the first argument and the fragment's context as the
        // second, followed by this listener, the offer list and a new empty map.
        InboxOfferAdapter inboxOfferAdapter = new InboxOfferAdapter(App.getApplication(),getContext(),this,offers,new HashMap<>());
        offers_recycler_view.setAdapter(inboxOfferAdapter);
        return view;
    }

    @Override
    public void onDetailsOffer(int position) {

    }

    @Override
    public void onNotInterested(int position) {

    }

    @Override
    public void onInterested(int position) {

    }
}
