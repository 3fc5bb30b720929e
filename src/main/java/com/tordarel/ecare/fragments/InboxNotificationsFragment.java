/*
 * Fragment with only a factory method; it adds no view or behaviour of its own.
 */
package com.tordarel.ecare.fragments;

import androidx.fragment.app.Fragment;

public class InboxNotificationsFragment extends Fragment {

    public static InboxNotificationsFragment getInstance() {
        return new InboxNotificationsFragment();
    }
}
