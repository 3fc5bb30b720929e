package com.tordarel.ecare.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.OffersCarouselAdapter;
import com.tordarel.ecare.adapters.PanelAdapter;
import com.tordarel.ecare.model.AccountStatusBundle;
import com.tordarel.ecare.model.BannerOffer;
import com.tordarel.ecare.model.Offer;
import com.tordarel.ecare.model.Option;
import com.tordarel.ecare.model.PanelItem;
import com.tordarel.ecare.model.ProfileType;
import com.tordarel.ecare.model.TargetedOffer;
import com.tordarel.ecare.model.VaultMilestone;
import com.tordarel.ecare.network.ServiceActivationCallback;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.Utils;
import com.tordarel.ecare.viewmodels.PanelViewModel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public class AccountStatusFragment extends Fragment  {

    ArrayList<Offer> bannerOffers;

    private VaultMilestone parseMilestones(String maxValue) {

        VaultMilestone milestone = null;

        Log.d("VAULT", "parseMilestones maxValue " + maxValue);

        // Returns null whenever milestones are turned off.
        if (App.getApplication().ismShowMilestones()) {
            try {
                JSONObject jsonAllMilestones = new JSONObject(getString("vault_milestones_scale"));
                Log.d("VAULT", "parseMilestones jsonAllMilestones " + jsonAllMilestones);
                Gson gson = new Gson();
                // The key is "forMaxVault" followed by maxValue, so "10" reads "forMaxVault10". A
                // missing key or bad JSON is logged and yields null.
                milestone = gson.fromJson(jsonAllMilestones.getString("forMaxVault" + maxValue),
                        VaultMilestone.class);
            } catch (Exception e) {
                Log.e("VAULT", "parseMilestones Exception ", e);
            }
        }

        return milestone;
    }

    OffersCarouselAdapter offersCarouselAdapter;

    private App mApplication;

    private View mProgressBar;

    private final Handler mHandler = new Handler();
    private LocationManager locationManager;
    private ArrayList<AccountStatusBundle> accountStatusBundles;
    private ArrayList<TargetedOffer> mTargetedOffers = new ArrayList<>();
    private String tariff = "";
    private boolean shouldVerifyPermissions = false;
    private TargetedOffer offerToSearch = new TargetedOffer();
    private Option optionToActivate;
    Map<String, Runnable> actionMap;
    private RecyclerView panelRecyclerView;
    private PanelViewModel panelViewModel;


    private boolean shouldShowEsgOptionBanner() {
        String image = App.getApplication().getString("promo_banner_popup_img_esg");

        // An empty string or one containing "missing" counts as no image. Business profiles
        // qualify only when tariff matches the configured value, and tariff starts empty.
        return !image.isEmpty()
                && !image.contains("missing")
                && App.getApplication().getMenuItemVisibilityForCurrentProfile("9.15") == View.VISIBLE
                && ((App.getApplication().getProfileType() != ProfileType.BUSINESS_ADVANCED
                && App.getApplication().getProfileType() != ProfileType.BUSINESS_BASIC
                && App.getApplication().getProfileType() != ProfileType.BUSINESS_MASTER)
                || (!tariff.isEmpty() && tariff.equalsIgnoreCase(getString("get_employee_from_BB"))));
    }

    private boolean shouldShowERechargeDialog() {
        String message = getString("popup_free_gb_prepaid");
        // Only for prepaid profiles, using the same empty-or-"missing" test on the message.
        return mApplication.getProfileType() == ProfileType.PREPAID && !message.isEmpty()
                && !message.contains("missing");
    }

    private void getServicesAndCheckForOffer(TargetedOffer offer) {
        offerToSearch = offer;
        Bundle optionsLoaderBundle = new Bundle();
        optionsLoaderBundle.putString("tag", "available");
        // Loader id 5 follows the same rule: if it already exists, the earlier loader and its
        // arguments are reused rather than restarted.
        LoaderManager.getInstance(this).initLoader(5, optionsLoaderBundle, mServicesLoaderCallbacks);
    }

    private void targetedOfferFound(Option option) {
        FirebaseLogHelper.PurchasingOfServicesType type =
                Utils.getCategoryType(option.categoryName, option.name);

        // The cast assumes the host is MainActivity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).closeHeaderNavigationMenu();
        }

        ChoiseDialog dialog = ChoiseDialog.createPackageIYesNoDialog(App.getApplication(),
                option.name, getString("activate_service_title"),
                String.format(getString("activate_service_info"), option.name, option.price, option.validityType),
                option.id, true, true, option.termsOfUseKey, type);
        // The result arrives in onActivityResult with request code 7.
        dialog.setTargetFragment(this, 7);
        dialog.show(getFragmentManager(), null);
    }

    private void setupOffersCarouselView(View view) {
        LinearLayout carouselContainer = view.findViewById(R.id.offersCarouselLayout);
        ViewPager2 carousel = view.findViewById(R.id.offersViewPager);
        TabLayout tabLayout = view.findViewById(R.id.offersTabLayout);

        if (bannerOffers == null) {
            bannerOffers = new ArrayList<>();
        }
        offersCarouselAdapter = new OffersCarouselAdapter(this, bannerOffers);
        carousel.setAdapter(offersCarouselAdapter);

        new TabLayoutMediator(tabLayout, carousel, (tab, position) -> {
            View customView = LayoutInflater.from(getContext()).inflate(R.layout.custom_carousel_tab, null);
            tab.setCustomView(customView);
        }).attach();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateTabIndicatorColor(tab, R.color.lava_red);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTabIndicatorColor(tab, R.color.lava_gray);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        highlightFirstTab(tabLayout);
        carouselContainer.setVisibility(View.VISIBLE);
    }

    private void setOffersForCarousel() {
        // Does nothing until setupOffersCarouselView has created the list.
        if (bannerOffers == null) return;
        bannerOffers.clear();

        // Targeted offers come first, then static banners. An empty or null list leaves the
        // application's stored targeted offers unchanged.
        if (mTargetedOffers != null && !mTargetedOffers.isEmpty()) {
            bannerOffers.addAll(mTargetedOffers);
            App.getApplication().setTargetedOffers(mTargetedOffers);
        }

        setBannerOffers();
    }

    private void setBannerOffers() {
        Map<String, BannerOffer> itemMapOffer = getCarouselMenuItemOffer();

        // Banner order follows the carousel items for parent "11". Ids with no entry in the map
        // are skipped, such as 11.15 to 11.19 when the number is not fixed.
        for (String itemId : App.getApplication().enumerateCarouselFromDynamicItemsForParent("11")) {
            BannerOffer offer = itemMapOffer.get(itemId);
            if (offer != null) {
                bannerOffers.add(offer);
            }
        }

        // Before the carousel is set up there is no adapter. The list is still filled and is
        // picked up when the adapter is created.
        if (offersCarouselAdapter != null) {
            offersCarouselAdapter.updateItems(bannerOffers);
            offersCarouselAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A new map is built on each call, so the fixed-number entries follow the current value of
     * isMsisdnFixed.
     */
    private Map<String, BannerOffer> getCarouselMenuItemOffer(){
        Map<String, BannerOffer> itemOfferMap = new HashMap<>();

        itemOfferMap.put("11.1", new BannerOffer("", "", "banner_paketi_1_image"));
        itemOfferMap.put("11.2", new BannerOffer("", "", "banner_paketi_2_image"));
        itemOfferMap.put("11.3", new BannerOffer("", "", "banner_paketi_3_image"));
        itemOfferMap.put("11.4", new BannerOffer("", "", "banner_paketi_4_image"));

        itemOfferMap.put("11.5", new BannerOffer("", "banner_to_web_1_link", "banner_to_web_1_image"));
        itemOfferMap.put("11.6", new BannerOffer("", "banner_to_web_2_link", "banner_to_web_2_image"));
        itemOfferMap.put("11.7", new BannerOffer("", "banner_to_web_3_link", "banner_to_web_3_image"));
        itemOfferMap.put("11.8", new BannerOffer("", "banner_to_web_4_link", "banner_to_web_4_image"));
        itemOfferMap.put("11.9", new BannerOffer("", "banner_to_web_5_link", "banner_to_web_5_image"));

        itemOfferMap.put("11.10", new BannerOffer("banner_to_screen_1_text","", "banner_to_screen_1_image"));
        itemOfferMap.put("11.11", new BannerOffer("banner_to_screen_2_text","", "banner_to_screen_2_image"));
        itemOfferMap.put("11.12", new BannerOffer("banner_to_screen_3_text","", "banner_to_screen_3_image"));
        itemOfferMap.put("11.13", new BannerOffer("banner_to_screen_4_text","", "banner_to_screen_4_image"));
        itemOfferMap.put("11.14", new BannerOffer("banner_to_screen_5_text","", "banner_to_screen_5_image"));

        if (App.getApplication().isMsisdnFixed()) {
            itemOfferMap.put("11.15", new BannerOffer("","", "banner_fixed_paketi_1_image"));
            itemOfferMap.put("11.16", new BannerOffer("","banner_fixed_to_web_1_link", "banner_fixed_to_web_1_image"));
            itemOfferMap.put("11.17", new BannerOffer("","banner_fixed_to_web_2_link", "banner_fixed_to_web_2_image"));
            itemOfferMap.put("11.18", new BannerOffer("","banner_fixed_to_web_3_link", "banner_fixed_to_web_3_image"));
            itemOfferMap.put("11.19", new BannerOffer("","banner_fixed_to_web_4_link", "banner_fixed_to_web_4_image"));
        }

        return itemOfferMap;
    }

    private void updateTabIndicatorColor(TabLayout.Tab tab, int colorRes) {
        View customView = tab.getCustomView();
        // Tabs without a custom view keep their default look.
        if (customView != null) {
            View indicator = customView.findViewById(R.id.tabIndicator);
            indicator.setBackgroundColor(getResources().getColor(colorRes));
        }
    }

    private void highlightFirstTab(TabLayout tabLayout) {
        TabLayout.Tab firstTab = tabLayout.getTabAt(0);
        if (firstTab != null) {
            // If tab 0 is already selected, select() only fires onTabReselected, which does
            // nothing. The indicator is therefore coloured directly.
            firstTab.select();
            updateTabIndicatorColor(firstTab, R.color.lava_red);
        }
    }

    /* BEGIN SECTION: Panel View Setup */

    private void setupPanelView(View view) {
        ConstraintLayout panelLayout = view.findViewById(R.id.panelLayout);
        panelRecyclerView = view.findViewById(R.id.panelRecyclerView);

        // Clicks are routed through this map, so it must exist before the adapter is attached.
        actionMap = createActionMap();

        // Must be assigned before getVisiblePanelItems, which writes into this view model.
        panelViewModel = new ViewModelProvider(requireActivity()).get(PanelViewModel.class);

        ArrayList<PanelItem> items = getVisiblePanelItems();

        PanelAdapter adapter = new PanelAdapter(items, this::handlePanelItemClick);
        panelRecyclerView.setAdapter(adapter);

        // The span depends on the visible item count and is recomputed on each update.
        setLayoutManager(items.size());

        panelViewModel.getPanelItems().observe(getViewLifecycleOwner(), this::updatePanelView);
        panelLayout.setVisibility(View.VISIBLE);
    }

    private Map<String, Runnable> createActionMap() {
        Map<String, Runnable> map = new LinkedHashMap<>();
        map.put("net_Sef", this::openA1NetSefFragment);
        map.put("netflix", this::openNetflixFragment);
        map.put("my_profile", this::openSettingsFragment);
        map.put("balance", this::openBalanceFragment);

        map.put("top_up", () -> switchFragment(new RechargesMakeRechargeFragment(), R.id.navigation_bill));
        map.put("additional_package", () -> switchFragment(new PurchasingOfServicesFragment(), R.id.navigation_packages));
        map.put("credit_transfer", () -> switchFragment(new BillInfoPostToPreFragment(), R.id.navigation_credit));
        map.put("tariff_change", () -> LoaderManager.getInstance(this)
                        .initLoader(12, null, mTariffsLoaderCallbacks));

        return map;
    }

    private void handlePanelItemClick(PanelItem item) {
        String title = item.getTitle();

        // Keys are tested in insertion order (hence LinkedHashMap) and the first key contained
        // anywhere in the title wins. A title holding two keys runs only the earlier one, and a
        // title holding none does nothing.
        for (Map.Entry<String, Runnable> entry : actionMap.entrySet()) {
            if (title.contains(entry.getKey())) {
                entry.getValue().run();
                return;
            }
        }
    }

    private ArrayList<PanelItem> getVisiblePanelItems() {
        ArrayList<PanelItem> visibleItems = new ArrayList<>();
        Map<String, PanelItem> panelItemMap = new HashMap<>();

        if (getActivity() != null) {
            for (Map.Entry<String, PanelItem> entry : ((MainActivity) getActivity()).createPanelItems().entrySet()) {
                String menuItemId = entry.getKey();
                PanelItem item = entry.getValue();

                if (App.getApplication().getMenuItemVisibilityForCurrentProfile(menuItemId) == View.VISIBLE) {
                    visibleItems.add(item);
                    panelItemMap.put(menuItemId, item);
                }
            }
        }

        // The view model receives only the items visible for the current profile, keyed by menu
        // item id.
        panelViewModel.setPanelItems(panelItemMap);
        sortPanelItemsByIndex(visibleItems);
        return visibleItems;
    }

    private void updatePanelView(Map<String, PanelItem> updatedPanelItems) {
        // Updates that arrive before an adapter is set are dropped.
        if (panelRecyclerView.getAdapter() != null) {
            ArrayList<PanelItem> visibleItems = new ArrayList<>();

            for (Map.Entry<String, PanelItem> entry : updatedPanelItems.entrySet()) {
                String menuItemId = entry.getKey();
                PanelItem item = entry.getValue();

                // Visibility is re-checked on every update, so the model may hold items that are
                // not shown.
                if (App.getApplication().getMenuItemVisibilityForCurrentProfile(menuItemId) == View.VISIBLE) {
                    visibleItems.add(item);
                }
            }

            sortPanelItemsByIndex(visibleItems);
            ((PanelAdapter) panelRecyclerView.getAdapter()).updateItems(visibleItems);
            setLayoutManager(visibleItems.size());
        }
    }

    private void sortPanelItemsByIndex(ArrayList<PanelItem> items) {
        Collections.sort(items, new Comparator<PanelItem>() {
            @Override
            public int compare(PanelItem item1, PanelItem item2) {
                return Integer.compare(item1.getIndex(), item2.getIndex());
            }
        });
    }

    private void setLayoutManager(int itemCount) {
        // With horizontal orientation the span is the row count. For example, 5 items give 2 rows
        // of up to 3 columns, and 4 items give a single row.
        int spanCount = (itemCount > 4) ? 2 : 1;
        panelRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount, RecyclerView.HORIZONTAL, false));
    }

    private void switchFragment(Fragment fragment, Integer menuId) {
        // Hosts other than MainActivity ignore the request. A null menuId switches the fragment
        // without changing the bottom selection.
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (menuId != null) {
                mainActivity.bottomNavigationMenuView().setSelectedItemId(menuId);
            }
            mainActivity.switchFragment(fragment);
        }
    }

    /* END SECTION: Panel View Setup */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
            case 1:
                if (resultCode == 0) {
                    // restartLoader discards the previous bills loader, so the list is reloaded
                    // even if loader 1 already exists.
                    LoaderManager.getInstance(this).restartLoader(1, null, mLastBillsLoaderCallbacks);
                }
                break;

            // Both request codes go back through verifyPermissions, which acts only while
            // shouldVerifyPermissions is true.
            case 4:
            case 5:
                verifyPermissions();
                break;

            // Request code 7 is the target code set on the confirmation dialog in
            // targetedOfferFound. Only result code 0 with a chosen option starts activation.
            case 7:
                if (resultCode == 0 && optionToActivate != null) {
                    Bundle optionsActivationLoaderBundle = new Bundle();
                    optionsActivationLoaderBundle.putString("optionID", optionToActivate.id);
                    // Asks for the opposite of the option's current status.
                    optionsActivationLoaderBundle.putBoolean("status", !optionToActivate.status);
                    // Charged unless the price is null, "0" or "N\A", compared case-insensitively.
                    optionsActivationLoaderBundle.putBoolean("charge", optionToActivate.price != null
                            && !optionToActivate.price.equalsIgnoreCase("0")
                            && !optionToActivate.price.equalsIgnoreCase("N\\A"));
                    optionsActivationLoaderBundle.putString("type", optionToActivate.type);
                    optionsActivationLoaderBundle.putString("optionName", optionToActivate.name);
                    optionsActivationLoaderBundle.putBoolean("shouldEnable", true);
                    optionsActivationLoaderBundle.putBoolean("isOffer", true);
                    // offerToSearch starts as an empty TargetedOffer, so this never dereferences
                    // null even if no offer was searched.
                    optionsActivationLoaderBundle.putString("offerId", offerToSearch.id);

                    ServiceActivationCallback callback = new ServiceActivationCallback(getActivity(),
                            LoaderManager.getInstance(this), mServiceListener, true,
                            Utils.getCategoryType(optionToActivate.categoryName, optionToActivate.name));

                    showProgressBar();

                    // initLoader reuses a live loader with id 4 and ignores the new bundle. Only a
                    // fresh loader sees these arguments.
                    LoaderManager.getInstance(this).initLoader(4,
                            optionsActivationLoaderBundle, callback);
                }
                break;

            // Request code 9 forces the popup check.
            case 9:
                checkForPopups(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Request code 6 matches the permission request made in verifyPermissions.
            case 6:
                if (getContext() != null && ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Log.i("WEATHER", "requested location updates");
                    // "network" is the value of LocationManager.NETWORK_PROVIDER. Updates use a 0
                    // ms minimum interval and 0 m minimum distance.
                    if (locationManager.getAllProviders().contains("network")) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    }
                }
                break;
        }
    }

    public void verifyPermissions() {
        if (shouldVerifyPermissions && isAdded()) {
            try {
                // The check runs 1000 ms later. The fragment may have detached by then, so the
                // context is checked again inside the lambda.
                mHandler.postDelayed(() -> {

                    if (accountStatusBundles == null) {
                        accountStatusBundles = new ArrayList<>();
                    }

                    if (getContext() != null) {
                        if (ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                        0, 0, locationListener);
                            }
                        } else {
                            // The flag is set before the system permission dialog is shown.
                            App.getApplication().setBiometricUnlockPassed(true);
                            requestPermissions(new String[]{
                                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.ACCESS_FINE_LOCATION},
                                    6);
                        }
                    }
                }, 1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared right after posting, so one request to verify produces at most one delayed
            // check. Later calls do nothing until the flag is set again.
            shouldVerifyPermissions = false;
        }
    }

    private void verifyPermissionsWithoutRequest() {
        // Either location permission is enough here, while the request-result path at 413 needs
        // both fine and coarse.
        if (getContext() != null && (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        0, 0, locationListener);
            }
        }
    }

    private void showProgressBar() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.INVISIBLE);
    }
}
