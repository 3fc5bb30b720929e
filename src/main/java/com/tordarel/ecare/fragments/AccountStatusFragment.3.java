package com.tordarel.ecare.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Bill;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.model.TargetedOffer;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the account overview and drives its requests through loaders. Loaders 2 and 9 and the
 * mark-offer loaders are destroyed after success, and loaders 3 and 8 are chained from here. The
 * progress bar and the refresh counter are shared by all the callbacks.
 */
public class AccountStatusFragment extends Fragment {
    private Option optionToActivate;

    private final Handler mHandler = new Handler();
    private HashSet<Integer> mActiveMarkOfferLoaderIds = new HashSet<> (); // ids of the running mark-offer loaders
    /**
     * Counts answers during a pull-to-refresh. It is raised on success and on failure so the
     * refresh always ends, and it goes back to 0 at 4.
     */
    private int countRefreshingApi = 0;
    private boolean isRefreshing = false;
    private String mLatitude = "";
    private String mLongitude = "";
    private boolean weatherRequestSent = false;
    private final HashMap<String, Option> servicesForPurchasing = new HashMap <>();
    private int servicesLoaded = 0;
    private TargetedOffer offerToSearch = new TargetedOffer();
    private String mBenId;

    private View makePaymentContainer;


    private final LoaderManager.LoaderCallbacks<JSONObject> mLastBillsLoaderCallbacks;

    {
        mLastBillsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
            @Override
            public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
                App app = App.getApplication();

                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("billCount", 100);
                    jsonParam.put("banID", app.getBanId());
                    jsonParam.put("benId", app.getBenId());
                    jsonParam.put("msisdn", app.getCurrentMsisdn());
                    jsonParam.put("language", app.getLocale());
                    jsonParam.put("channel", JsonUtils.CHANNEL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JsonUtils.addContractPasswordToJsonObjectIfAvailable(App.getApplication(), jsonParam);
                Loader<JSONObject> loader = new HttpsAsyncTaskLoader(getActivity(),
                        "https://www.ecare-operator.example/mcarev3/api/api/ecare/getLastBills", jsonParam);
                showProgressBar();
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
                boolean failed = true;
                String description = null;
                // Raised before parsing so that an exception or an error code still counts toward
                // the four answers.
                countRefreshingApi++;
                try {
                    final ReturnInfo info = JsonUtils.extractReturnInfo(data);
                    if (info.mReturnCode == 200) {
                        failed = false;
                        parseResponse(data);
                        displayData();
                    } else {
                        description = info.mDescription;
                    }
                } catch (JsonUtils.InvalidDataException e) {
                    e.printStackTrace();
                }

                if (failed) {
                    // Without a server description the fixed key "failed_to_load_data" is used.
                    // Otherwise the server's description is passed to getString.
                    String errorMessage = getString(description == null ? "failed_to_load_data" : description);
                    mHandler.post(() -> {
                        makePaymentContainer.setVisibility(View.GONE);
                        displayLastBillsErrorDialog(errorMessage);
                    });
                } else {
                    mHandler.post(() -> {
                        // The posted block may run after the fragment has been detached, so the
                        // activity can be null.
                        if (getActivity() != null) {
                            getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
                        }
                    });
                }
                // While refreshing, the spinner stays up until the fourth answer and is not hidden
                // by each one.
                if (!isRefreshing) {
                    hideProgressBar();
                }
                // the refresh is over once all four requests have answered
                if (countRefreshingApi == 4) {
                    countRefreshingApi = 0;
                    hideProgressBar();
                    isRefreshing = false;
                }
            }

            @Override
            public void onLoaderReset(Loader<JSONObject> loader) {
            }
        };
    }

    private final LoaderManager.LoaderCallbacks<JSONObject> mLastOpenBillsLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            App app = App.getApplication();

            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("billCount", 100);
                jsonParam.put("billType", "open");
                jsonParam.put("msisdn", app.getCurrentMsisdn());
                jsonParam.put("language", app.getLocale());
                jsonParam.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonUtils.addContractPasswordToJsonObjectIfAvailable(App.getApplication(), jsonParam);
            Loader<JSONObject> loader = new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare-operator.example/mcarev3/api/api/ecare/getLastBills", jsonParam);
            showProgressBar();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            hideProgressBar();

            String description = "";
            ArrayList<Bill> arrayList = new ArrayList<> ();
            try {
                final ReturnInfo info = JsonUtils.extractReturnInfo(data);
                if (info.mReturnCode == 200) {
                    try {
                        JSONObject jsonObject = data.getJSONObject("BillInfo");
                        // In this response "description" carries the open amount, which is shown
                        // in the payment dialog and is not an error text.
                        description = jsonObject.getString("openAmount");
                        JSONArray jsonArray = jsonObject.getJSONArray("Bill");
                        // If a bill fails to parse, the loop stops. The bills already added are
                        // kept and still shown.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            Bill bill = new Bill();
                            bill.mBillId = jsonObject.getString("billID");
                            bill.mBenId = jsonObject.getString("benID");
                            bill.mInvoiceId = jsonObject.getString("invoiceId");
                            bill.billAmount = jsonObject.getDouble("billAmount");
                            bill.billOpenAmount = jsonObject.getDouble("billOpenAmount");
                            // A bill counts as paid only when its status equals "closed", ignoring
                            // case.
                            bill.mIsPaid = jsonObject.getString("status").equalsIgnoreCase("closed");
                            bill.mIsPossibleToPay = jsonObject.getBoolean("isPossibleToPay");
                            bill.mCycleRunMonth = jsonObject.getString("cycleRunMonth");
                            bill.mCycleRunYear = jsonObject.getString("cycleRunYear");

                            JsonUtils.parseDate(bill.mFromPeriod, jsonObject.getJSONObject("fromPeriod"));
                            JsonUtils.parseDate(bill.mDueDateToPay, jsonObject.getJSONObject("dueDateToPay"));
                            arrayList.add(bill);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            String finalDescription = description;
            mHandler.post(() -> {
                // An empty list covers "no open bills", an error code and unparseable data alike.
                // All three show the same info dialog.
                if (!(arrayList.isEmpty())){
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                    }
                    // The first bill's invoice id is preselected, so the order of the server list
                    // matters.
                    BillInfoMakePaymentBenFragmentDialog dlg = BillInfoMakePaymentBenFragmentDialog.create("", finalDescription, arrayList.get(0).mInvoiceId, arrayList, true);
                    dlg.show(getFragmentManager(), "makePaymentDialog");
                } else{
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).closeHeaderNavigationMenu();
                    }
                    InfoDialog infoDialog = InfoDialog.createInfoDialog(App.getApplication(), getString("mcare"), getString("no_open_bills"));
                    infoDialog.show(getFragmentManager(), null);
                }
            });
            // Destroying loader 6 makes the next initLoader with that id send a new request
            // instead of redelivering this result.
            LoaderManager.getInstance(AccountStatusFragment.this).destroyLoader(6);
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    private final LoaderManager.LoaderCallbacks<JSONObject> mLoaderWeatherCallback = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Without a known customer type the request defaults to "RESIDENTIAL".
                if (App.getApplication().getCustomerType() == null)
                    jsonObject.put("customerType", "RESIDENTIAL");
                else
                    jsonObject.put("customerType", App.getApplication().getCustomerType());

                // An empty or null coordinate is left out of the request instead of being sent as
                // "".
                if (mLatitude != null && !mLatitude.isEmpty())
                    jsonObject.put("latitude", mLatitude);
                if (mLongitude != null && !mLongitude.isEmpty())
                    jsonObject.put("longitude", mLongitude);
                jsonObject.put("msisdn", App.getApplication().getCurrentMsisdn());
                jsonObject.put("language", App.getApplication().getLocale());
                jsonObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            weatherRequestSent = true;
            Loader<JSONObject> loader = new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare-operator.example/mcarev3/api/api/ecare/getAcuWeatherForecast", jsonObject);
            // During a refresh the shared spinner is already showing and is managed by the
            // counter.
            if (!isRefreshing) {
                showProgressBar();
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            try {
                if (JsonUtils.extractReturnInfo(data).mReturnCode == 200) {
                    parseWeatherData(data);
                    // Only a successful forecast destroys loader 2. After a failure the loader and
                    // its result stay in place.
                    LoaderManager.getInstance(AccountStatusFragment.this).destroyLoader(2);
                } else {
                    // Without forecast data the greeting is computed locally as a fallback.
                    calculateGreeting();
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
                calculateGreeting();
            }
            if (!isRefreshing) {
                hideProgressBar();
            }
            // Incremented after both the success and the failure paths, so the weather request
            // always counts as one of the four answers.
            countRefreshingApi++;
            if (countRefreshingApi == 4) {
                hideProgressBar();
                isRefreshing = false;
                countRefreshingApi = 0;
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    private final LoaderManager.LoaderCallbacks<JSONObject> mGetPopupInfoLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msisdn", App.getApplication().getCurrentMsisdn());
                jsonObject.put("language", App.getApplication().getLocale());
                jsonObject.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showProgressBar();
            return new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare-operator.example/mcarev3/api/api/ecare/getPopupInfo", jsonObject, null);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            // Earlier popup data is cleared first, even when the fragment is no longer added, so
            // no popup from an older response survives.
            App.getApplication().setPromoOption(null);
            App.getApplication().setMultiplePopupInfo(null);
            App.getApplication().setPopupInfo(null);
            if (isAdded()) {
                try {
                    final ReturnInfo info = JsonUtils.extractReturnInfo(data);
                    if (info.mReturnCode == 200) {
                        if (data.has("PopupInfo")) {
                            getPopupInfoAsObject(data);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Profile info (loader 8) is requested only after the popup answer, whatever its
                // outcome, and only while the fragment is added.
                LoaderManager.getInstance(AccountStatusFragment.this).destroyLoader(9);
                LoaderManager.getInstance(AccountStatusFragment.this).initLoader(8, null, mProfileInfoLoaderCallbacks);
            }

        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    private final LoaderManager.LoaderCallbacks<JSONObject> mServicesLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            showProgressBar();
            // args must be non-null and carry "tag", which selects the option category requested.
            String tag = args.getString("tag");
            Bundle userData = new Bundle();
            return new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare-operator.example/mcarev3/api/api/ecare/getOptions", JsonUtils.createOptionParams(tag), userData);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            boolean isSuccessful = false;
            try {
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);
                if (returnInfo.mReturnCode == 200) {
                    isSuccessful = true;
                    Bundle bundle = ((HttpsAsyncTaskLoader) loader).getUserData();
                    Iterator<String> iterator;
                    JSONObject optionsInfo = data.getJSONObject("Options");
                    iterator = optionsInfo.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        try {
                            // A category that fails to parse is skipped. The other categories are
                            // still read.
                            JSONArray options = (JSONArray) optionsInfo.get(key);
                            ArrayList<Option> optionsList = new ArrayList<>();
                            Option option = new Option();
                            option.name = key;
                            option.categoryName = "Available services";
                            for (int x = 0; x < options.length(); x++) {
                                Option optionItem = new Option();
                                JSONObject optionJson = options.getJSONObject(x);
                                optionItem.name = optionJson.getString("name");
                                optionItem.id = optionJson.getString("id");
                                optionItem.categoryName = "Available services";
                                optionItem.description = optionJson.getString("description");
                                optionItem.isEditable = optionJson.getBoolean("IsEditable");
                                optionItem.price = optionJson.getString("price");
                                optionItem.validityType = optionJson.getString("validityType");
                                optionItem.validity = optionJson.getString("validity");
                                optionItem.status = optionJson.getBoolean("status");
                                optionItem.type = optionJson.getString("type");
                                optionItem.termsOfUseKey = optionJson.isNull("termsOfUseKey") ? null : optionJson.optString("termsOfUseKey", null);
                                optionItem.tag = bundle.getString("tag");
                                optionsList.add(optionItem);
                                // Options are keyed by id across all categories. A duplicate id
                                // keeps the last one parsed.
                                servicesForPurchasing.put(optionItem.id, optionItem);
                            }
                            option.options = optionsList;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Counts successful service responses only, not categories or options.
                    servicesLoaded++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isSuccessful) {
                mHandler.post(() -> {
                    LoaderManager.getInstance(AccountStatusFragment.this).destroyLoader(5);
                    // A pending targeted offer is matched against the purchasable services by its
                    // BPO id. With no match nothing is activated.
                    if (offerToSearch != null && offerToSearch.offerBPO != null) {
                        Option option = null;
                        if (servicesForPurchasing.containsKey(offerToSearch.offerBPO)) {
                            option = servicesForPurchasing.get(offerToSearch.offerBPO);
                        }
                        if (option != null) {
                            // Stored so that the activation step can use the option after the
                            // offer dialog.
                            optionToActivate = option;
                            targetedOfferFound(option);
                        }
                    }
                    hideProgressBar();
                });
            } else {
                hideProgressBar();
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };

    private final LoaderManager.LoaderCallbacks<JSONObject> mMarkOfferLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {
        // A single field shared by all mark-offer loaders. It holds the value from the most recent
        // onCreateLoader, and a missing "is_interested" keeps the previous value.
        int isInterested;

        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
            final App app = App.getApplication();

            JSONObject jsonParam = new JSONObject();
            try {
                String offer_id = args.getString("offer_id");
                String is_interested = args.getString("is_interested");
                jsonParam.put("offerId", offer_id);
                // When present, "is_interested" must be an integer string. Integer.parseInt throws
                // NumberFormatException otherwise, and the catch below handles only JSONException.
                if (is_interested != null) {
                    isInterested = Integer.parseInt(is_interested);
                }
                // A null value makes JSONObject.put remove the key, so "action" is left out of the
                // request.
                jsonParam.put("action", is_interested);
                jsonParam.put("msisdn", app.getCurrentMsisdn());
                jsonParam.put("language", app.getLocale());
                jsonParam.put("channel", JsonUtils.CHANNEL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return new HttpsAsyncTaskLoader(getActivity(),
                    "https://www.ecare-operator.example/mcarev3/api/api/ecare/markOfferSeen", jsonParam, args);
        }

        @Override
        public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
            boolean failed = true;
            String description = null;

            // Each mark-offer request runs under its own loader id, so several can be in flight at
            // once.
            int loaderId = loader.getId();

            try {
                final ReturnInfo info = JsonUtils.extractReturnInfo(data);
                if (info.mReturnCode == 200) {
                    failed = false;
                    // Only on success is the id dropped from the active set and its loader
                    // destroyed. A failed loader stays registered.
                    mActiveMarkOfferLoaderIds.remove(loaderId);
                    LoaderManager.getInstance(AccountStatusFragment.this).destroyLoader(loaderId);
                } else {
                    description = info.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            if (failed) {
                String errorMessage = getString(description == null ? getString("error_mark_offer_seen") : description);
                mHandler.post(() -> displayErrorDialog(errorMessage));
            } else {
                mHandler.post(() -> {
                    // A value of 0 means the user marked the offer as interesting.
                    String messageTitle = getString(isInterested == 0 ? "send_offer_interested" : "send_offer_not_interested");
                    displayErrorDialog(messageTitle);
                    // The targeted offers are requested again after a successful mark.
                    LoaderManager.getInstance(AccountStatusFragment.this).initLoader(3, null, mTargetedOffersLoaderCallbacks);
                });
            }
        }

        @Override
        public void onLoaderReset(Loader<JSONObject> loader) {

        }
    };
}
