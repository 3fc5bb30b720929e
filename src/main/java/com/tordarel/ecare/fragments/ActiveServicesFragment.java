/*
 * Shows a category's list of services, lets the user switch each one on or off after a yes/no
 * confirmation, and reports the outcome in a dialog. A switch tap stores the option's id, target
 * status, charge flag, type and name in fields, then opens a confirmation dialog targeted back at
 * this fragment. That dialog's result reaches onActivityResult, which packs those fields into a
 * Bundle and starts a loader with a ServiceActivationCallback. The callback reports through
 * mListener, which moves onto mHandler, hides the progress bar, flips the matching option's status
 * and shows a success, pending-activation or error dialog. The option list comes from the
 * arguments on first creation and from saved state afterwards, so toggled statuses survive
 * recreation.
 */
package com.tordarel.ecare.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.AdapterServices;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.network.ServiceActivationCallback;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;

import java.util.ArrayList;

public class ActiveServicesFragment extends Fragment {

    /**
     * Tag under which the single-message error dialog is shown; displayErrorDialog checks it to
     * avoid opening a second copy while one is open.
     */
    private static final String TAG = "activeServiceDialog";
    private static final String OPTIONS_LIST_KEY = "options";
    private static final int LOADER_ID = 0;
    private static final int ACTIVATE_DIALOG_REQUEST_CODE = 1;
    private static final int RESTART_POS_CODE = 3;
    private static final int SHOW_SERVICES_CODE = 4;

    /**
     * Header from the latest activation reply, set before the posted work runs; displayErrorDialog
     * uses it as the error dialog's title.
     */
    private String dialogHeader = "";
    /**
     * Receives the activation outcome from ServiceActivationCallback and posts all UI work to
     * mHandler; work still queued when the fragment pauses is dropped by onPause.
     */
    ServiceActivationCallback.ServiceActivationListener mListener = new ServiceActivationCallback.ServiceActivationListener() {
        @Override
        public void serviceActivationMessage(final boolean isSuccessful, final String optionId, final String title, final String message, String header) {
            dialogHeader = header;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressBar();
                    if (isSuccessful) {
                        // Only the first option with a matching id is toggled, e.g. status true
                        // becomes false after a deactivation, and the adapter then redraws the
                        // row.
                        for (Option option : mArrayListOptions) {
                            if (option.id.equals(optionId)) {
                                option.status = !option.status;
                                mAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        showSuccessfulActivationDialog(title, message);
                    } else {
                        // A message equal to the conflict_product_already_activated text gets its
                        // own info dialog; any other failure text goes to the generic error path.
                        if (message.equals(getString("conflict_product_already_activated"))) {
                            displayErrorDialogPendingActivation(getString("conflict_product_already_activated"));
                        } else {
                            displayErrorDialog(message);
                        }
                    }
                }
            });
        }
    };

    private ListView mListViewOptions;
    private AdapterServices mAdapter;
    /**
     * Row callbacks: a row tap opens the service details screen on the back stack, and a switch
     * tap asks for confirmation first.
     */
    private AdapterServices.ServiceClickListener mActiveServiceListener = new AdapterServices.ServiceClickListener() {
        @Override
        public void onServiceClicked(Option option) {
            Fragment fragment = ServiceDetailsFragment.create(option);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        @Override
        public void onServiceActivationClick(boolean status, String optionId, boolean charge, String type, String optionName, String optionPrice, String optionDuration) {
            // Despite its name this ends up holding the option's current status; an id with no
            // match leaves it false, so the activate prompt is shown.
            boolean shouldActivateOption = false;

            for (Option option : mArrayListOptions) {
                if (option.id.equals(optionId)) {
                    shouldActivateOption = option.status;
                    break;
                }
            }
            // These fields carry the request to onActivityResult, and a later click overwrites
            // them, so only the most recent choice is sent. Example: an active option (status
            // true) stores false as the target status and gets the deactivate prompt.
            mSelectedOptionId = optionId;
            mShouldActivateClickedService = !shouldActivateOption;
            mCharge = charge;
            mType = type;
            mOptionName = optionName;

            if (shouldActivateOption) {
                // deactivate_service_info is formatted with the option name only, while the
                // activate text below takes name, price and duration in that order.
                String message = String.format(getString("deactivate_service_info"),optionName);
                ChoiseDialog dialog = ChoiseDialog.createYesNoDialog(App.getApplication(),getString("deactivate_service_title"),message);
                dialog.setTargetFragment(ActiveServicesFragment.this, ACTIVATE_DIALOG_REQUEST_CODE);
                dialog.show(getFragmentManager(), null);
            } else {
                String message = String.format(getString("activate_service_info"),optionName,optionPrice,optionDuration);
                ChoiseDialog dialog = ChoiseDialog.createYesNoDialog(App.getApplication(), getString("activate_service_title"), message);
                dialog.setTargetFragment(ActiveServicesFragment.this, ACTIVATE_DIALOG_REQUEST_CODE);
                dialog.show(getFragmentManager(), null);
            }
        }
    };

    private ArrayList<Option> mArrayListOptions;
    private String mCategoryTitle;
    private View mProgressBar;
    private Handler mHandler = new Handler();
    private Tracker mTracker;

    private ServiceActivationCallback mLoaderActivationCallbacks;

    private String mSelectedOptionId;
    private boolean mShouldActivateClickedService;
    private boolean mCharge;
    private String mType;
    private String mOptionName;

    /**
     * Packs the list and the category title into the arguments that onCreateView reads.
     */
    public static ActiveServicesFragment create(ArrayList<Option> arrayListOptions, String categoryTitle) {
        ActiveServicesFragment f = new ActiveServicesFragment();
        Bundle args = new Bundle();
        args.putSerializable(OPTIONS_LIST_KEY, arrayListOptions);
        args.putString("categoryTitle", categoryTitle);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_active_services, null);

        mListViewOptions = fragmentView.findViewById(R.id.listView_services);
        mAdapter = new AdapterServices(getActivity(), mActiveServiceListener);
        // Saved state is preferred because it holds the list with statuses already toggled by
        // successful requests; the arguments keep the list as first passed in.
        if(savedInstanceState==null){
            mArrayListOptions = (ArrayList<Option>) getArguments().getSerializable(OPTIONS_LIST_KEY);
        }else {
            mArrayListOptions = (ArrayList<Option>) savedInstanceState.getSerializable(OPTIONS_LIST_KEY);
        }

        mCategoryTitle = getArguments().getString("categoryTitle");


        mAdapter.setItems(mArrayListOptions);
        mListViewOptions.setAdapter(mAdapter);

        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the live list so onCreateView can restore the toggled statuses after recreation.
        outState.putSerializable(OPTIONS_LIST_KEY, mArrayListOptions);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null) {
            // The progress bar is looked up from the root view, so it belongs to the hosting
            // screen's layout rather than this fragment's; it stays null when there is no view.
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Active Services Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Active Services Screen");
    }

    @Override
    public void onPause() {
        // Removing every callback drops activation results still waiting on mHandler, and hiding
        // the bar keeps it from staying visible after the screen pauses.
        mHandler.removeCallbacksAndMessages(null);
        hideProgressBar();
        super.onPause();
    }

    @SuppressWarnings("WeakerAccess")
    public String getServiceType() {
        return mType;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isCharging() {
        return mCharge;
    }

    private String getSelectedOptionId() {
        return mSelectedOptionId;
    }

    private boolean shouldActivateClickedService() {
        return mShouldActivateClickedService;
    }

    /**
     * Looks a string up by resource name through App, not by resource id.
     */
    private String getString(String stringName) {
        return App.getApplication().getString(stringName);
    }

    /**
     * Closes the header menu, then shows the already-activated notice only if no dialog tagged
     * InfoDialog is currently present.
     */
    private void displayErrorDialogPendingActivation(String message) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }

        InfoDialog fragmentByTag = (InfoDialog) getFragmentManager().findFragmentByTag("InfoDialog");

        if (fragmentByTag != null)
            return;

        InfoDialog f= InfoDialog.createInfoDialog(App.getApplication(), getString("option_status_set_title"),message);
        f.setTargetFragment(ActiveServicesFragment.this, ACTIVATE_DIALOG_REQUEST_CODE);
        f.onDismiss(new DialogInterface() {
            @Override
            public void cancel() {

            }

            @Override
            public void dismiss() {

            }
        });
        f.show(getFragmentManager(), "InfoDialog");
    }

    private void showSuccessfulActivationDialog(String title, String message) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }

        // Shares the InfoDialog tag with the pending-activation notice, so while either is open
        // the other is skipped.
        InfoDialog fragnamentByTag = (InfoDialog) getFragmentManager().findFragmentByTag("InfoDialog");

        if (fragnamentByTag != null)
            return;

        InfoDialog f= InfoDialog.createInfoDialog(App.getApplication(), getString("option_status_set_title"),message);
        // Targets this fragment with RESTART_POS_CODE, which onActivityResult does not act on, so
        // closing this dialog starts no request.
        f.setTargetFragment(ActiveServicesFragment.this, RESTART_POS_CODE);
        f.show(getFragmentManager(), "InfoDialog");
    }

    private void displayErrorDialog(String message) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }

        DialogFragment fragmentByTag = (DialogFragment) getFragmentManager().findFragmentByTag(TAG);

        if(fragmentByTag != null)
            return;

        // Semicolons mark a list of conflicts: "a;b" splits into two parts and opens
        // MultipleConflictsDialog, while "a" gives one part and a simple OK dialog titled with
        // dialogHeader.
        String[] split = message.split(";");
        if (getFragmentManager() != null) {
            if(split.length > 1){
                // Here dialogHeader is resolved through getString as a string name, while the
                // single-message dialog below receives it unchanged.
                fragmentByTag = MultipleConflictsDialog.create(App.getApplication(), message, getString(dialogHeader), getString("ok"), null);
                fragmentByTag.setTargetFragment(ActiveServicesFragment.this, ACTIVATE_DIALOG_REQUEST_CODE);
                fragmentByTag.show(getFragmentManager(), null);
            }else {
                fragmentByTag = ChoiseDialog.createOkWithTitleDialog(App.getApplication(), message,dialogHeader);
                fragmentByTag.setTargetFragment(ActiveServicesFragment.this, ACTIVATE_DIALOG_REQUEST_CODE);
                fragmentByTag.show(getFragmentManager(), TAG);
                // Runs the pending show transaction at once so a call straight after this one
                // finds the dialog by TAG and returns early.
                getFragmentManager().executePendingTransactions();
            }
        }
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_CANCELED result for the confirmation request code starts the request;
        // other request codes, such as the success dialog's, are ignored.
        if (requestCode == ACTIVATE_DIALOG_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            Bundle args = new Bundle();
            args.putString("optionID", getSelectedOptionId());
            args.putBoolean("status", shouldActivateClickedService());
            args.putBoolean("charge", isCharging());
            args.putString("type", getServiceType());
            args.putString("optionName", getOptionName());
            // A new callback object is built per confirmation and wired to mListener, so the reply
            // comes back through the handler.
            mLoaderActivationCallbacks = new ServiceActivationCallback(
                    getActivity(),
                    LoaderManager.getInstance(this),
                    mListener,
                    false,
                    FirebaseLogHelper.PurchasingOfServicesType.DEFAULT);
            showProgressBar();
            // The bar is shown before the loader starts and hidden again when mListener handles
            // the reply or the fragment pauses.
            LoaderManager.getInstance(this).initLoader(LOADER_ID, args, mLoaderActivationCallbacks);
        }
    }

    private String getOptionName() {
        return mOptionName;
    }
}
