/*
 * Feeds a ViewPager2 with one BannerOffersFragment per Offer, passing its text, link and image
 * through the argument bundle. Item ids are the offers' hash codes, and containsItem looks for
 * that hash in the current list. This lets FragmentStateAdapter decide which saved fragments to
 * keep after updateItems installs a copied list and notifies.
 */
package com.tordarel.ecare.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.tordarel.ecare.fragments.BannerOffersFragment;
import com.tordarel.ecare.model.Offer;

import java.util.ArrayList;

public class OffersCarouselAdapter extends FragmentStateAdapter {

    private ArrayList<Offer> offersList;

    public OffersCarouselAdapter(Fragment fragment, ArrayList<Offer> offersList) {
        super(fragment);
        this.offersList = offersList;
    }

    public void updateItems(ArrayList<Offer> itemList) {
        // Copies the given list, so later edits by the caller do not change the pages until the
        // next update.
        offersList = new ArrayList<>(itemList);
        notifyDataSetChanged();
    }

    @Override
    public Fragment createFragment(int position) {
        Offer offers = offersList.get(position);
        Fragment fragment = new BannerOffersFragment();

        Bundle args = new Bundle();
        args.putString("text", offers.getOfferText());
        args.putString("link", offers.getOfferLink());
        args.putString("image", offers.getOfferImage());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getItemCount() {
        return offersList.size();
    }

    @Override
    public long getItemId(int position) {
        // Two offers with equal hash codes get the same id, and the pager then treats them as the
        // same page.
        return offersList.get(position).hashCode();
    }

    @Override
    public boolean containsItem(long itemId) {
        // Scans the whole list on each call to see whether a fragment's id still matches a current
        // offer.
        return offersList.stream().anyMatch(offer -> offer.hashCode() == itemId);
    }
}
