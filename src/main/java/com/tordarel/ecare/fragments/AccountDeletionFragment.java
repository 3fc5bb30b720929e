/*
 * Lets the signed-in user delete their account after a confirmation step, while passing the scroll
 * position to the host activity. setupLayout fills the intro with the username, the role from the
 * profile type, and a role-specific info text. The delete button opens a yes/no dialog whose
 * result, handled in onActivityResult, restarts the deletion loader. The loader's callbacks show
 * the progress bar and send the username, msisdn, locale and channel. On an OK return code they
 * mark the account deleted and log out through MainActivity; any other outcome sends a failure
 * event and shows an info dialog.
 */
package com.tordarel.ecare.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.OnScrollChangedCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountDeletionFragment extends Fragment {
    private View mProgressBar;
    /**
     * Captured when the fragment is constructed and used for the profile-type lookups in
     * setupLayout.
     */
    private App app = App.getApplication();
    private ScrollView mainScrollView;
    private OnScrollChangedCallback mCallback;

    /**
     * Request code that the confirmation dialog reports back to onActivityResult.
     */
    private static final int DELETE_ACCOUNT_CONFIRM_DIALOG_REQUEST_CODE = 1;
    private static final int DELETE_ACCOUNT_LOADER_ID = 0;

    private Tracker mTracker;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_deletion_layout, null);
        setupLayout(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null) {
            // The progress bar belongs to the activity layout. It must be found here before a
            // loader starts, because showProgressBar and hideProgressBar use it without a null
            // check.
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
        }
    }

    private void setupLayout(View rootView){
        mainScrollView = rootView.findViewById(R.id.mainScrollView);

        TextView textView = rootView.findViewById(R.id.titleTextView);
        textView.setText(getString("delete_user_title"));

        TextView deleteUserIntro = rootView.findViewById(R.id.deleteUserIntro);
        deleteUserIntro.setText(String.format(getString("delete_user_intro"), App.getApplication().getUsername()));

        // The array is indexed by the enum ordinal below, so it must list one entry per
        // ProfileType in declaration order, or the lookup throws ArrayIndexOutOfBoundsException.
        String[] profileTypes = getResources().getStringArray(R.array.profile_types);

        ProfileType profileType = app.getProfileType();
        TextView deleteUserRole = rootView.findViewById(R.id.deleteUserRole);
        deleteUserRole.setText(String.format(
                getString("delete_user_role"), app.getProfileTypeByLanguage(profileTypes[profileType.ordinal()])));

        TextView deleteUserInfo = rootView.findViewById(R.id.deleteUserInfo);
        // The info key depends on the profile type's name; see getDeleteUserInfo.
        deleteUserInfo.setText(getString(getDeleteUserInfo(profileType)));

        View deleteUserButton = rootView.findViewById(R.id.buttonDeleteAccount);

        TextView deleteUserButtonText = deleteUserButton.findViewById(R.id.button_text_view);
        deleteUserButtonText.setText(getString("delete_user_confirmation"));
        deleteUserButton.setOnClickListener(v -> {
            showDeleteAccountConfirmationDialog();
        });
    }

    /**
     * Picks the info key by the first keyword found in the type's name, checked in the order
     * BASIC, ADVANCED, MASTER, PREPAID. A name containing BASIC gets delete_user_info_basic even
     * if it also contains a later keyword, and a name with none of them yields an empty key.
     */
    private String getDeleteUserInfo(ProfileType profileType){
        if (profileType.toString().contains("BASIC")){
            return "delete_user_info_basic";
        } else if (profileType.toString().contains("ADVANCED")){
            return "delete_user_info_advanced";
        } else if (profileType.toString().contains("MASTER")){
            return "delete_user_info_master";
        } else if (profileType.toString().contains("PREPAID")){
            return "delete_user_info_prepaid";
        }

        return "";
    }

    private void showDeleteAccountConfirmationDialog() {
        if (getFragmentManager() != null) {
            DialogFragment dialog;

            dialog = ChoiseDialog.createYesNoDialog(App.getApplication(), getString("delete_user_title"), getString("delete_user_warning"));

            dialog.setTargetFragment(this, DELETE_ACCOUNT_CONFIRM_DIALOG_REQUEST_CODE);
            dialog.show(getFragmentManager(), null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a RESULT_CANCELED result carrying this request code starts the deletion request;
        // every other result is ignored.
        if (requestCode == DELETE_ACCOUNT_CONFIRM_DIALOG_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            // The loader is restarted so that each confirmation sends a new request.
            LoaderManager.getInstance(this).restartLoader(DELETE_ACCOUNT_LOADER_ID, null,mDeleteAccountCallback);
        }
    }

    private void showProgressBar() {
        // Requires onActivityCreated to have found mProgressBar first.
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    private String getString(String key) {
        return App.getApplication().getString(key);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Hosts without OnScrollChangedCallback fail at attach time with a RuntimeException.
        if (context instanceof OnScrollChangedCallback) {
            mCallback = (OnScrollChangedCallback) context;
        } else {
            throw new RuntimeException("Must implement callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        mTracker.setScreenName("Account Deletion Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mainScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        // Reports a zero offset so the host starts from the top state on resume.
        mCallback.onScrollListener(mainScrollView, 0, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the listener added in onResume, so scroll events stop while the screen is
        // paused.
        mainScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
    }

    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            mCallback.onScrollListener(mainScrollView, mainScrollView.getScrollX(), mainScrollView.getScrollY());
        }
    };

    /**
     * Each restartLoader call from onActivityResult goes through onCreateLoader here, so each
     * confirmation produces its own deleteUser request.
     */
    private LoaderManager.LoaderCallbacks<JSONObject> mDeleteAccountCallback = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, @Nullable Bundle args) {
            App app = App.getApplication();
            JSONObject data = new JSONObject();

            // A JSONException is only printed; the request still goes out with the fields put
            // before it.
            try {
                data.put("username", app.getUsername());
                data.put("msisdn", app.getMsisdn());
                data.put("language", app.getLocale());
                data.put("channel", JsonUtils.CHANNEL);

            } catch (JSONException e) {
                e.printStackTrace();
            }


            HttpsAsyncTaskLoader loader = new HttpsAsyncTaskLoader(
                    getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/deleteUser",
                    data);

            // Shown only after the loader is built, and hidden first thing in onLoadFinished
            // whatever the result.
            showProgressBar();

            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, JSONObject jsonObject) {
            hideProgressBar();

            // A response that cannot be parsed is treated as a failed deletion
            boolean success = false;
            try {
                success = JsonUtils.extractReturnInfo(jsonObject).mReturnCode == ReturnInfo.RETURN_CODE_OK;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (success){
                // The deleted flag is set on App before logout is called.
                App.getApplication().setAccountDeleted(true);

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Povekje")
                        .setLabel("Successful")
                        .setAction("Click on Delete Account button")
                        .build());

                // Logout happens only when an activity is present; the deleted flag above is set
                // either way.
                if(getActivity() != null) {
                    ((MainActivity) getActivity()).logout();
                }

            } else {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Povekje")
                        .setLabel("Unsuccessful")
                        .setAction("Click on Delete Account button")
                        .build());

                // The same service-unavailable message is shown for a non-OK return code and for a
                // response that could not be parsed.
                DialogFragment dialog = InfoDialog.createInfoDialog(App.getApplication(),
                        getString("mcare"), getString("service_unavailable_northbound"));

                dialog.show(getFragmentManager(), null);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {
        }
    };
}
