/*
 * Lists the stores passed in the "storeList" argument and, once a location fix arrives, orders
 * them by distance from the device. Each resume logs a screen view, checks location permission and
 * picks the best enabled provider; the listener then fills in every store's distance, sorts the
 * list, unregisters itself and hands the list with the fix's coordinates to the adapter. The last
 * coordinates are kept in saved state so a recreated view starts from them.
 */
package com.tordarel.ecare.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.adapters.StoresAdapter;
import com.tordarel.ecare.model.Store;
import com.tordarel.ecare.util.FirebaseLogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StoresListFragment extends Fragment {

    private Tracker mTracker;

    private ListView mListViewStores;
    private StoresAdapter mAdapterStores;
    private TextView mTextViewList;
    private TextView mTextViewEmptyList;
    private LinearLayout mLinearLayoutStoreList;

    /**
     * Shared with the location listener, which rewrites each store's distance and reorders this
     * list in place.
     */
    ArrayList<Store> mStores;

    private static final String LONGITUDE_KEY = "longitude";
    private static final String LATITUDE_KEY = "latitude";
    /**
     * Both stay 0.0 until saved state or a fix supplies them, and the adapter receives these
     * values on first display.
     */
    private double mLongitude;
    private double mLatitude;
    /**
     * Request code passed with the permission request so its result can be matched.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mLongitude = savedInstanceState.getDouble(LONGITUDE_KEY);
            mLatitude = savedInstanceState.getDouble(LATITUDE_KEY);
        }

        View v = inflater.inflate(R.layout.stores_list_layout, null);
        mListViewStores = v.findViewById(R.id.listView_stores);
        mTextViewList = v.findViewById(R.id.textView_list);
        mTextViewEmptyList = v.findViewById(R.id.textView_empty_data);
        mLinearLayoutStoreList = v.findViewById(R.id.linear_layout_store_list);

        mTextViewList.setText(getString("stores_list_title"));

        mAdapterStores = new StoresAdapter(getActivity(), App.getApplication());

        // Requires arguments to be set; the value is cast to an ArrayList of Store, and null or
        // empty selects the empty-state text below.
        mStores = (ArrayList<Store>) getArguments().getSerializable("storeList");

        // If the list is null or empty, show the empty textview
        if (mStores == null || mStores.isEmpty()) {
            mTextViewEmptyList.setVisibility(View.VISIBLE);
            mLinearLayoutStoreList.setVisibility(View.GONE);
            mTextViewEmptyList.setText(getString("no_google_play_services_found"));
        }
        else {
            mAdapterStores.setItems(mStores, mLatitude, mLongitude);
            mListViewStores.setAdapter(mAdapterStores);
        }



        return v;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView so a recreated view keeps the last fix.
        outState.putDouble(LONGITUDE_KEY, mLongitude);
        outState.putDouble(LATITUDE_KEY, mLatitude);
    }

    /**
     * Gets a string from the application's string table
     *
     * @param param - String key
     * @return - Application's string
     */
    private String getString(String param) {
        return App.getApplication().getString(param);
    }

    /**
     * Calls superclass method. Gets defaultTracker from App class to send analytics data.
     *
     * @param savedInstanceState - Saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because onCreate runs before onResume, which sends the screen view through
        // it.
        mTracker = App.getApplication().getDefaultTracker();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops updates when leaving the screen, whether or not a fix arrived.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(mLocationListener);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onResume() {
        super.onResume();
        // Logs the event screen view in Google Analytics service
        mTracker.setScreenName("Stores List Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        FirebaseLogHelper.screenEvent(getActivity(), "Stores List Screen");

        // Acquire a reference to the system Location Manager
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Get the best provider (gps, network, etc)
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        // With enabledOnly true this returns an enabled provider, or null when none is enabled.
        String locationProvider = locationManager.getBestProvider(criteria, true);

        // Permission check
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Make a request for permissions
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        } else if (locationProvider == null) {
            // When neither permission is granted, only fine location is requested and no listener
            // is registered on this pass; the check runs again on a later resume. With permission
            // but a null provider, the user gets a toast and no updates are requested. Otherwise
            // updates are requested at most every 1000 ms and 5 m on the main looper.
            displayLocationUnavailable();
        } else {
            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(locationProvider, 1000, 5, mLocationListener, null);
        }
    }

    private void displayLocationUnavailable() {
        Toast.makeText(getActivity(), getString("location_unavailable"), Toast.LENGTH_LONG).show();
    }

    /**
     * Acts as a one-shot listener: the first fix fills in distances and then removes the listener.
     */
    private LocationListener mLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Called when a new location is found
            mLongitude = location.getLongitude();
            mLatitude = location.getLatitude();

            if (mStores != null) {
                // Set the distance from the current location to the stores
                for (Store store : mStores) {
                    // Store coordinates are strings and must parse as numbers, since a
                    // NumberFormatException here is not caught.
                    Location loc = new Location("");
                    loc.setLatitude(mLatitude);
                    loc.setLongitude(mLongitude);

                    Location storeLocation = new Location("");
                    storeLocation.setLatitude(Double.valueOf(store.mLatitude));
                    storeLocation.setLongitude(Double.valueOf(store.mLongitude));

                    // distanceTo gives metres as a float, stored as text such as "1250.3" and
                    // parsed back by the comparator when the list is sorted ascending.
                    store.mDistance = String.valueOf(loc.distanceTo(storeLocation));
                }
                // Sort stores by distance
                Collections.sort(mStores, new CustomComparator());
            }

            // Remove the updates from the location manager
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Unregisters after the first fix, so distances and order stay fixed until the next
            // resume registers again.
            locationManager.removeUpdates(mLocationListener);

            if (mStores != null) {
                // The adapter receives the sorted list together with the fix's coordinates.
                mAdapterStores.setItems(mStores, mLatitude, mLongitude);
            }

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
            // Shows a toast when the provider in use is turned off; no other provider is tried.
            displayLocationUnavailable();
        }

        class CustomComparator implements Comparator<Store> {
            @Override
            public int compare(Store s1, Store s2) {
                // Compares numerically: as strings "900.0" would sort after "1200.0", as floats
                // 900.0 comes first.
                return Float.valueOf(s1.mDistance).compareTo(Float.valueOf(s2.mDistance));
            }
        }
    };

}
