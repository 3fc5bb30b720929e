/*
 * Turns a string key into a new Fragment for the matching screen, comparing the key exactly and
 * case-sensitively in a fixed order. Some fragments are built with a constructor and others with
 * their own static create method. An unknown key returns null, and a null key throws
 * NullPointerException on the first equals call.
 */
package com.tordarel.ecare.util;

import androidx.fragment.app.Fragment;

import com.tordarel.ecare.fragments.A1NetSefFragment;
import com.tordarel.ecare.fragments.AccountStatusFragment;
import com.tordarel.ecare.fragments.BillInfoPostToPreFragment;
import com.tordarel.ecare.fragments.BillInfoPreloadFragment;
import com.tordarel.ecare.fragments.DigitalTreeFragment;
import com.tordarel.ecare.fragments.NetflixFragment;
import com.tordarel.ecare.fragments.OrderTrackingFragment;
import com.tordarel.ecare.fragments.PurchasingOfServicesFragment;
import com.tordarel.ecare.fragments.RechargesFragment;
import com.tordarel.ecare.fragments.SettingsFragment;
import com.tordarel.ecare.fragments.StoreLocatorFragment;
import com.tordarel.ecare.fragments.SupportChooseFragment;
import com.tordarel.ecare.fragments.TargetedOffersFragment;

public class FragmentFactory {
    /**
     * Private so the class holds only the static create method and cannot be instantiated.
     */
    private FragmentFactory() {
    }

    /**
     * Each call returns a new fragment instance and never reuses one. The caller must handle null,
     * which comes back for any key not listed, including different-case forms such as "QA".
     */
    public static Fragment create(final String type) {
        if (type.equals("account_status")) {
            return new AccountStatusFragment();
        }
        if (type.equals("targeted_offers")) {
            return new TargetedOffersFragment();
        }
        if (type.equals("settings")) {
            return new SettingsFragment();
        }
        if (type.equals("recharges")) {
            // The only factory call here that takes an argument, passing false.
            return RechargesFragment.create(false);
        }
        if (type.equals("bill_info")) {
            return new BillInfoPreloadFragment();
        }
        if (type.equals("qa")) {
            return SupportChooseFragment.create();
        }
        if (type.equals("stores")) {
            return new StoreLocatorFragment();
        }
        if (type.equals("purchasing_of_services")) {
            return PurchasingOfServicesFragment.create();
        }
        if (type.equals("post2pre")) {
            return new BillInfoPostToPreFragment();
        }
        if (type.equals("net_sef")) {
            return A1NetSefFragment.create();
        }
        if (type.equals("digitree")) {
            return DigitalTreeFragment.create();
        }
        if (type.equals("orders")) {
            return OrderTrackingFragment.create();
        }
        if (type.equals("netflix")) {
            return NetflixFragment.create();
        }
        return null;
    }
}
