/*
 * Shows the stores returned by a backend request as clustered markers on a Google map, each with a
 * custom info window. On resume the map is requested asynchronously, network location updates
 * start if both location permissions are granted, and the store loader runs while no stores are
 * held. The loader's JSON is parsed on the main handler into per-type lists, and VIP centers then
 * partner shops are appended to the displayed list. Because the map and the store data can arrive
 * in either order, both onMapReady and the loader path call setStoreMarkers, which does nothing
 * until both exist.
 */
package com.tordarel.ecare.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.tordarel.ecare.App;
import com.tordarel.ecare.R;
import com.tordarel.ecare.model.Store;
import com.tordarel.ecare.network.HttpsAsyncTaskLoader;
import com.tordarel.ecare.network.ReturnInfo;
import com.tordarel.ecare.ui.LogInActivity;
import com.tordarel.ecare.ui.MainActivity;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getMapAsync(this) in initMap delivers the map to onMapReady here. That is the only place mMap
 * and mClusterManager are assigned.
 */
public class StoreLocatorFragment extends Fragment implements OnMapReadyCallback {

    /**
     * These three values are matched exactly against each store's "storeType" JSON field. Stores
     * of OTHER_SHOPS type are collected in their own list but are not added to the displayed list.
     */
    private static final String PARTNER_SHOPS = "Partner shops";
    private static final String CENTER_SHOPS = "Center shops";
    private static final String OTHER_SHOPS = "otherPointsOfSale";
    /**
     * The loader with this single id is destroyed after every result, so the next initLoader call
     * creates a fresh request instead of redelivering a cached one.
     */
    private static final int LOADER_ID = 0;
    private static final String MAP_FRAGMENT_TAG = "mapFragment";
    /**
     * Request code for the location permission request. onActivityResult also compares the
     * resultCode against this value.
     */
    private static final int MY_PERMISSIONS_LOCATION = 7;
    /**
     * Set as the target request code on the error dialog. onActivityResult branches on resultCode
     * rather than on this value.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 0;

    private View mProgressBar;
    /**
     * Bound to the looper of the thread that constructs the fragment. Parsing of loader results
     * and error dialogs are posted through it.
     */
    private Handler mHandler = new Handler();
    private GoogleMap mMap;
    private Tracker mTracker;
    /**
     * Stays null until onMapReady. setStoreMarkers uses it only after checking that mMap is set,
     * and both are assigned together.
     */
    private ClusterManager<Store> mClusterManager;
    private StoreInfoWindowAdapter mStoreInfoWindowAdapter;
    /**
     * Maps a store marker's snippet to its Store so the info window adapter can find the tapped
     * store. It is rebuilt on every setStoreMarkers call.
     */
    private Hashtable<String, Store> mHashTableMarkersContent;

    /**
     * Last known device position. A value of exactly 0.0 in either coordinate is treated as "no
     * location" by setStoreMarkers and by the cluster click handler.
     */
    private double mLatitude;
    private double mLongitude;
    /**
     * The stores that are actually rendered. onResume starts the loader only while this list is
     * null or empty.
     */
    private ArrayList<Store> mArrayListStores = new ArrayList<>();
    private ArrayList<Store> mArrayListOtherShops;
    private ArrayList<Store> mArrayListPartnerShops;
    private ArrayList<Store> mArrayListVipCenters;
    /**
     * The marker whose info window was built last. The adapter clears its cached store when a
     * different marker asks for a window.
     */
    private Marker mLastMarker;
    private Marker myLocationMarker;

    /**
     * Records whether the camera has been centered on the device. The first fix after the map is
     * ready centers the camera unconditionally; later fixes do so only when they differ from the
     * coordinates stored in App.
     */
    private Boolean isMapZoomedIn = false;
    private LocationManager locationManager;

    /**
     * Uses a single non-null fix and then unregisters itself. onResume and verifyPermissions
     * register it again.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            if (location != null) {

                StoreLocatorFragment.this.mLatitude = location.getLatitude();
                StoreLocatorFragment.this.mLongitude = location.getLongitude();

                if (mMap != null) {

                    // This is the first fix since the map was last left unzoomed, so the camera
                    // moves here at zoom 15 and the marker is placed.
                    if (!isMapZoomedIn) {
                        showMyLocationMarker();
                        isMapZoomedIn = true;
                    } else {

                        try {

                            // App keeps the coordinates as strings. If a stored value is null or
                            // not numeric, Double.valueOf throws, the exception is printed below,
                            // and the camera stays where it is.
                            double lat = Double.valueOf(App.getApplication().getLatitude());
                            double lon = Double.valueOf(App.getApplication().getLongitude());

                            // The comparison is exact. A fix equal to the stored pair changes
                            // nothing, while any difference is saved back to App and the camera
                            // re-centers on the new fix.
                            if (mLatitude != lat || mLongitude != lon) {

                                App.getApplication().setLatitude(String.valueOf(mLatitude));
                                App.getApplication().setLongitude(String.valueOf(mLongitude));

                                showMyLocationMarker();
                                isMapZoomedIn = true;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Keeps the own-location marker at the newest fix on the paths above that did not
                // recreate it.
                if (myLocationMarker != null) {
                    myLocationMarker.setPosition(new LatLng(mLatitude, mLongitude));
                }

                // With the 2000 ms / 10 m request, only the first delivered update per
                // registration is used.
                locationManager.removeUpdates(this);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    private LoaderManager.LoaderCallbacks<JSONObject> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<JSONObject>() {

        @NonNull
        @Override
        public Loader<JSONObject> onCreateLoader(int id, Bundle args) {

            // initLoader calls this only when no loader with LOADER_ID exists yet. onResume shows
            // the bar itself in the case where a loader is reused.
            showProgressBar();

            // The request body carries the language and channel built by createStoreTypeParams.
            return new HttpsAsyncTaskLoader(getActivity(), "https://www.operator.example/mcarev3/api/api/ecare/getStores", createStoreTypeParams());
        }

        @Override
        public void onLoadFinished(@NonNull Loader<JSONObject> loader, final JSONObject data) {

            hideProgressBar();

            String errorMessageKey = null;
            boolean success = false;

            try {

                // If the return info cannot be extracted, success stays false and errorMessageKey
                // stays null, so the generic "login_request_failed" key is used below.
                ReturnInfo returnInfo = JsonUtils.extractReturnInfo(data);

                if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_OK) {
                    success = true;

                } else {
                    // The server description is used as a string key for the local getString
                    // lookup, not shown as raw text.
                    errorMessageKey = returnInfo.mDescription;
                }
            } catch (JsonUtils.InvalidDataException e) {
                e.printStackTrace();
            }

            if (success) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        try {

                            // A missing "Stores" array throws JSONException, which is printed, and
                            // no markers are set.
                            JSONArray storesArray = data.getJSONArray("Stores");

                            // Replaces only the three per-type lists with new empty ones for this
                            // result.
                            clearStoresLists();

                            for (int i = 0; i < storesArray.length(); i++) {

                                JSONObject store = storesArray.getJSONObject(i);

                                Store newStore = new Store();

                                // These six fields are required. If one is absent, getString
                                // throws and the loop stops; stores parsed so far stay in the
                                // per-type lists but never reach mArrayListStores, because the
                                // addAll calls are skipped.
                                newStore.mStoreId = store.getString("id");
                                newStore.mLatitude = store.getString("latitude");
                                newStore.mLongitude = store.getString("longitude");
                                newStore.mAddress = store.getString("address");
                                newStore.mCity = store.getString("city");
                                newStore.mResourceURL = store.getString("resourceURL");

                                // Optional fields are left at the Store defaults when the key is
                                // absent.
                                if (store.has("name")) {
                                    newStore.mName = store.getString("name");
                                }
                                if (store.has("workingWeekWorkPeriod")) {
                                    newStore.workingWeekWorkPeriod = store.getString("workingWeekWorkPeriod");
                                }
                                if (store.has("saturdayWorkingPeriod")) {
                                    newStore.saturdayWorkingPeriod = store.getString("saturdayWorkingPeriod");
                                }
                                if (store.has("sundayWorkingPeriod")) {
                                    newStore.sundayWorkingPeriod = store.getString("sundayWorkingPeriod");
                                }
                                if (store.has("workingDuringHolidays")) {
                                    newStore.workingDuringHolidays = store.getString("workingDuringHolidays");
                                }
                                // A non-boolean "isOpen" value is ignored, and the Store default
                                // is kept.
                                try {
                                    if (store.has("isOpen")) {
                                        newStore.isOpen = store.getBoolean("isOpen");
                                    }
                                } catch (Exception e) {

                                }
                                // storeType is required. It is non-null from here on, which
                                // CustomClusterRenderer relies on when it calls equals.
                                newStore.mStoreType = store.getString("storeType");

                                // String switch. A type that matches none of the three constants
                                // is dropped silently.
                                switch (newStore.mStoreType) {

                                    case CENTER_SHOPS:
                                        mArrayListVipCenters.add(newStore);
                                        break;

                                    case PARTNER_SHOPS:
                                        mArrayListPartnerShops.add(newStore);
                                        break;

                                    case OTHER_SHOPS:
                                        mArrayListOtherShops.add(newStore);
                                        break;

                                    default:
                                        break;
                                }
                            }

                            // Order the stores by type: VIP centers first, partner shops after
                            mArrayListStores.addAll(mArrayListVipCenters);
                            // Other-shop stores are left out of the displayed list.
                            mArrayListStores.addAll(mArrayListPartnerShops);

                            // This does nothing if the map is not ready yet; onMapReady calls
                            // setStoreMarkers again once it is.
                            setStoreMarkers();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    private void clearStoresLists() {

                        mArrayListOtherShops = new ArrayList<>();
                        mArrayListPartnerShops = new ArrayList<>();
                        mArrayListVipCenters = new ArrayList<>();
                    }
                });

            } else {

                // Resolves a string by key name through the local getString(String) helper, not by
                // resource id.
                final String errorMessage = getString(errorMessageKey == null ? "login_request_failed" : errorMessageKey);

                mHandler.post(() -> displayErrorDialog(errorMessage));
            }

            // The activity's fragment container is made visible after every result, whether it
            // succeeded or failed.
            if (getActivity() != null) {

                getActivity().findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
            }

            // Dropping the loader lets a later onResume with an empty list start a new request.
            LoaderManager.getInstance(StoreLocatorFragment.this).destroyLoader(LOADER_ID);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<JSONObject> loader) {

        }
    };

    /**
     * The info-window layout is inflated once here and reused for every marker's window.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTracker = App.getApplication().getDefaultTracker();

        if (getActivity() != null) {
            View infoMarker = getActivity().getLayoutInflater().inflate(R.layout.custom_info_window, null);
            mStoreInfoWindowAdapter = new StoreInfoWindowAdapter(infoMarker);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // verifyPermissions below dereferences locationManager once permission is granted, so it
        // must be fetched first.
        View view = inflater.inflate(R.layout.store_locator_layout, null);

        if (getActivity() != null) {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        }

        verifyPermissions();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume reports a screen view both to the analytics tracker and to Firebase.
        mTracker.setScreenName("Store Locations Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        FirebaseLogHelper.screenEvent(getActivity(), "Store Locations Screen");

        // Applies the scroll setup specific to whichever host activity contains this fragment.
        if (getActivity() != null && getActivity() instanceof MainActivity) {

            ((MainActivity) getActivity()).setOnStartScrollAttributes();
        } else if (getActivity() != null && getActivity() instanceof LogInActivity) {
            ((LogInActivity) getActivity()).setOnStartScrollAttributs(true);
        }

        // Runs on every resume. initMap returns early once mMap is set, so the map is requested
        // only until it arrives.
        initMap();

        // Registration repeats on every resume because onPause removes the listener. It requires
        // both location permissions and a provider named "network".
        if (locationManager != null && getActivity() != null
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && locationManager.getAllProviders().contains("network")) {
            // Uses the network provider with a minimum interval of 2000 ms and a minimum distance
            // of 10 m.
            locationManager.requestLocationUpdates("network", 2000, 10, locationListener);
        }

        LoaderManager manager = LoaderManager.getInstance(this);

        if (mArrayListStores == null || mArrayListStores.size() == 0) {

            // An existing loader is reused by initLoader without calling onCreateLoader, so the
            // progress bar has to be shown here.
            Loader loader = manager.getLoader(LOADER_ID);

            if (loader != null) {

                showProgressBar();
            }

            manager.initLoader(LOADER_ID, null, mLoaderCallbacks);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops location updates while the fragment is paused; onResume registers them again.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Looks up localized text by key name through App. This is an overload alongside Fragment's
     * getString(int).
     */
    private String getString(String key) {

        return App.getApplication().getString(key);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null) {
            // The progress bar is found from the root view, so it can sit outside this fragment's
            // own layout.
            mProgressBar = getView().getRootView().findViewById(R.id.progress_bar);
        }

        // The map fragment is looked up by tag first, because after recreation the child fragment
        // manager restores it; adding a second one would duplicate the map.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentByTag(MAP_FRAGMENT_TAG);

        if (mapFragment == null) {

            mapFragment = new SupportMapFragment();

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

            fragmentTransaction.replace(R.id.frame_layout_map, mapFragment, MAP_FRAGMENT_TAG);

            fragmentTransaction.commit();
        }
    }

    /**
     * Location updates start only if both coarse and fine permissions are granted; otherwise both
     * are requested with MY_PERMISSIONS_LOCATION. ActivityCompat.requestPermissions delivers the
     * answer to the activity, not to this fragment.
     */
    private void verifyPermissions() {

        if (getActivity() != null) {

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {

                if (locationManager.getAllProviders().contains("network")) {
                    locationManager.requestLocationUpdates("network", 2000, 10, locationListener);
                }

            } else {

                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_LOCATION);
            }
        }
    }

    /**
     * A resultCode of 0 restarts the loader, which discards any existing loader and issues a new
     * store request. A resultCode equal to MY_PERMISSIONS_LOCATION registers for location updates
     * if both permissions are now granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == 0) {

            LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, mLoaderCallbacks);
        } else if (resultCode == MY_PERMISSIONS_LOCATION) {

            if (getActivity() != null) {
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {

                    locationManager.requestLocationUpdates("network", 2000, 10, locationListener);
                }
            }
        }
    }

    private void showProgressBar() {

        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {

        // INVISIBLE hides the bar but keeps its layout space.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the store request body. If a put fails, the exception is printed and the partly
     * filled object is still returned.
     */
    private JSONObject createStoreTypeParams() {

        JSONObject params = new JSONObject();

        try {

            params.put("language", App.getApplication().getLocale());
            params.put("channel", JsonUtils.CHANNEL);
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return params;
    }

    private void displayErrorDialog(String message) {

        if (getFragmentManager() != null) {


            // This fragment becomes the dialog's target. A result the dialog reports with
            // resultCode 0 reaches onActivityResult and restarts the loader.
            DialogFragment dialogFragment = ChoiseDialog.createOkDialog(App.getApplication(), message);
            dialogFragment.setTargetFragment(this, ERROR_DIALOG_REQUEST_CODE);
            dialogFragment.show(getFragmentManager(), null);
        }
    }

    /**
     * A map is requested only when Google Play services reports SUCCESS and the child map fragment
     * already has a view. Otherwise nothing is requested, and the next onResume tries again.
     */
    private void initMap() {

        if (getView() != null) {

            // Request a transparent region for the map container
            final ViewGroup frameLayout = getView().findViewById(R.id.frame_layout_map);

            // The transparent region is requested on every call, even when the map already exists.
            frameLayout.requestTransparentRegion(frameLayout);

            if (mMap != null) {
                return;
            }

            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity())

                    == ConnectionResult.SUCCESS) {

                // Try to obtain the map from the SupportMapFragment.
                SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                        .findFragmentByTag(MAP_FRAGMENT_TAG);

                if (mapFragment != null && mapFragment.getView() != null) {

                    // Clears SurfaceView backgrounds inside the map's view tree before the map is
                    // requested.
                    setMapTransparent((ViewGroup) mapFragment.getView());
                    mapFragment.getMapAsync(this);
                }
            } else {

                Toast.makeText(getActivity(), "Google play services not available", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Centers the camera on mLatitude/mLongitude at zoom 15 and removes any earlier own-location
     * marker first, so at most one exists.
     */
    private void showMyLocationMarker() {

        if (mMap != null) {

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude, mLongitude), 15f));

            if (myLocationMarker != null) {
                myLocationMarker.remove();
            }

            // The snippet "Your Location!" is not among the store snippets used as keys, so the
            // info window adapter finds no store for this marker and returns an empty view.
            myLocationMarker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(mLatitude, mLongitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker))
                    .title("")
                    .snippet("Your Location!"));
        }
    }

    /**
     * Requires both a ready map and at least one store. map.clear removes every marker, including
     * the own-location marker, which is added back below when a location is known.
     */
    private void setStoreMarkers() {

        if (mMap != null && mArrayListStores.size() > 0) {

            mMap.clear();
            // The cluster manager receives camera-idle events so it can re-cluster, and marker
            // clicks so it can dispatch cluster clicks.
            mMap.setOnCameraIdleListener(mClusterManager);
            mMap.setOnMarkerClickListener(mClusterManager);

            // A cluster holding every store zooms in by 5 levels when there is no location; for
            // example, at zoom 7 it animates over 300 ms to floor(12) = 12. With a known location
            // it jumps to the device at zoom 15. Any smaller cluster zooms in by 2; for example,
            // 9.3 becomes floor(11.3) = 11.
            mClusterManager.setOnClusterClickListener(cluster -> {

                // Check if the cluster holds all stores
                if (cluster.getSize() == mArrayListStores.size()) {

                    // Check if the device location is available
                    if (mLongitude == 0.0 || mLatitude == 0.0) {

                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(),
                                (float) Math.floor(mMap.getCameraPosition().zoom + 5)), 300, null);
                    } else {

                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude, mLongitude), 15f));
                    }
                } else {

                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(),
                            (float) Math.floor(mMap.getCameraPosition().zoom + 2)), 300, null);
                }

                // Consume the event
                return true;
            });

            // Keyed by Store.getSnippet. If two stores share a snippet, the one added later wins.
            mHashTableMarkersContent = new Hashtable<>();

            if (mArrayListStores != null) {

                for (Store item : mArrayListStores) {

                    mClusterManager.addItem(item);

                    if (item.getSnippet() != null) {

                        mHashTableMarkersContent.put(item.getSnippet(), item);
                    }
                }
            }

            // Check if the device location is available
            if (mLatitude == 0.0 || mLongitude == 0.0) {

                // Without a device location, the camera shows a fixed point at zoom 7. The flag is
                // cleared so the first fix re-centers on the device.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.648288, 21.806145), 7f));
                isMapZoomedIn = false;

            } else {

                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude, mLongitude), 15f));

                showMyLocationMarker();

                isMapZoomedIn = true;
            }

            try {

                // If the network provider is enabled, the coordinates stored in App replace the
                // fields and the camera re-centers on them. A parse failure or a null
                // locationManager throws, the exception is printed, and the view chosen above
                // stays in place.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                    double lat = Double.valueOf(App.getApplication().getLatitude());
                    double lon = Double.valueOf(App.getApplication().getLongitude());

                    mLatitude = lat;
                    mLongitude = lon;

                    showMyLocationMarker();
                    isMapZoomedIn = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks the whole view tree recursively and sets every SurfaceView background to fully
     * transparent.
     */
    private void setMapTransparent(ViewGroup group) {

        int childCount = group.getChildCount();

        for (int i = 0; i < childCount; i++) {

            View child = group.getChildAt(i);

            if (child instanceof ViewGroup) {

                setMapTransparent((ViewGroup) child);
            } else if (child instanceof SurfaceView) {

                child.setBackgroundColor(0x00000000);
            }
        }
    }

    /**
     * Configures the map and cluster manager, then calls setStoreMarkers in case the stores were
     * loaded before the map was ready.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.mMap = googleMap;

        if (mMap != null && getActivity() != null) {

            mClusterManager = new ClusterManager<>(getActivity(), this.mMap);
            // The adapter is attached to the cluster manager's marker collection, so store markers
            // rendered by the cluster manager use it.
            mClusterManager.getMarkerCollection().setInfoWindowAdapter(mStoreInfoWindowAdapter);

            mMap.getUiSettings().setZoomControlsEnabled(true);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setCompassEnabled(true);

            // Padding in pixels: 20 left, 100 top, 20 right and 20 bottom.
            mMap.setPadding(20, 100, 20, 20);
            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.style_json));

            // The renderer is built only here, after the map exists, which the
            // BitmapDescriptorFactory calls in its fields need.
            CustomClusterRenderer clusterRenderer = new CustomClusterRenderer(App.getApplication().getApplicationContext(), mMap, mClusterManager);
            mClusterManager.setRenderer(clusterRenderer);
        }

        setStoreMarkers();
    }

    /**
     * One inflated view is shared by all markers and is rebound on every getInfoWindow call.
     * getInfoWindow never returns null, so the map never consults getInfoContents.
     */
    private class StoreInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private View mMarkerView;
        private Store mStore;

        private ImageView mImage;
        boolean mIsImageAddedToView = false;

        StoreInfoWindowAdapter(View infoWindow) {
            this.mMarkerView = infoWindow;
        }

        @Override
        public View getInfoWindow(Marker marker) {

            mImage = mMarkerView.findViewById(R.id.shop_image);
            ImageView isOpenImage = mMarkerView.findViewById(R.id.is_open_image_view);
            TextView address = mMarkerView.findViewById(R.id.address);
            TextView name = mMarkerView.findViewById(R.id.name);
            TextView storeType = mMarkerView.findViewById(R.id.type);
            TextView storeOpenFlag = mMarkerView.findViewById(R.id.is_open_text_view);
            TextView workingWeek = mMarkerView.findViewById(R.id.working_week);
            TextView workingWeekHours = mMarkerView.findViewById(R.id.working_week_hours);
            TextView workingSaturday = mMarkerView.findViewById(R.id.working_saturday);
            TextView workingSaturdayHours = mMarkerView.findViewById(R.id.working_saturday_hours);
            TextView workingSunday = mMarkerView.findViewById(R.id.working_sunday);
            TextView workingSundayHours = mMarkerView.findViewById(R.id.working_sunday_hours);
            TextView workingHoliday = mMarkerView.findViewById(R.id.working_holiday);
            TextView workingHolidayHours = mMarkerView.findViewById(R.id.working_holiday_hours);

            // When a different marker asks for its window, the cached store is cleared so data
            // from the previous marker is not reused.
            if (mLastMarker == null || !mLastMarker.getId().equals(marker.getId())) {
                mLastMarker = marker;
                mIsImageAddedToView = false;
                mStore = null;
            }

            // Fresh layout params with a -50 bottom margin are applied on every call.
            RelativeLayout.LayoutParams l1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            l1.setMargins(0, 0, 0, -50);
            mMarkerView.setLayoutParams(l1);

            // If the table is empty or the marker has no snippet, mStore keeps its earlier value:
            // the same store for a repeat request on the same marker, or null for a new marker.
            if (mHashTableMarkersContent != null && mHashTableMarkersContent.size() > 0 && mLastMarker.getSnippet() != null) {
                mStore = mHashTableMarkersContent.get(mLastMarker.getSnippet());
            }

            if (mStore != null) {

                if (mStore.mStoreType != null) {
                    storeType.setText(mStore.mStoreType);
                    storeType.setVisibility(View.VISIBLE);
                } else {
                    storeType.setVisibility(View.GONE);
                }

                if (mStore.mName != null) {
                    name.setText(mStore.mName);
                    name.setVisibility(View.VISIBLE);
                } else {
                    name.setVisibility(View.GONE);
                }

                if (mStore.mAddress != null && !mStore.mAddress.isEmpty()) {
                    address.setText(mStore.mAddress);
                    address.setVisibility(View.VISIBLE);
                } else {
                    address.setVisibility(View.GONE);
                }

                // Open stores get a green icon tint and text; all others, including those whose
                // isOpen was never set, get red.
                if (mStore.isOpen) {
                    isOpenImage.setColorFilter(getResources().getColor(R.color.lava_light_green), PorterDuff.Mode.SRC_ATOP);
                    storeOpenFlag.setTextColor(getResources().getColor(R.color.lava_light_green));
                    storeOpenFlag.setText(getString("store_open"));
                } else {
                    isOpenImage.setColorFilter(getResources().getColor(R.color.lava_red), PorterDuff.Mode.SRC_ATOP);
                    storeOpenFlag.setTextColor(getResources().getColor(R.color.lava_red));
                    storeOpenFlag.setText(getString("store_close"));
                }

                // Hours are shown only for strings longer than 3 characters. For example, "9-5" (3
                // characters) hides both rows, while "09-17" shows them.
                if (mStore.workingWeekWorkPeriod != null && !mStore.workingWeekWorkPeriod.isEmpty()
                        && mStore.workingWeekWorkPeriod.length() > 3) {

                    workingWeek.setText(String.format("%s - %s", getString("store_monday"), getString("store_friday")));
                    workingWeekHours.setText(mStore.workingWeekWorkPeriod);
                    workingWeek.setVisibility(View.VISIBLE);
                    workingWeekHours.setVisibility(View.VISIBLE);

                } else {
                    workingWeek.setVisibility(View.GONE);
                    workingWeekHours.setVisibility(View.GONE);
                }

                if (mStore.saturdayWorkingPeriod != null && !mStore.saturdayWorkingPeriod.isEmpty()
                        && mStore.saturdayWorkingPeriod.length() > 3) {

                    workingSaturday.setText(getString("store_saturday"));
                    workingSaturdayHours.setText(mStore.saturdayWorkingPeriod);
                    workingSaturday.setVisibility(View.VISIBLE);
                    workingSaturdayHours.setVisibility(View.VISIBLE);

                } else {
                    workingSaturday.setVisibility(View.GONE);
                    workingSaturdayHours.setVisibility(View.GONE);
                }

                if (mStore.sundayWorkingPeriod != null && !mStore.sundayWorkingPeriod.isEmpty()
                        && mStore.sundayWorkingPeriod.length() > 3) {

                    workingSunday.setText(getString("store_sunday"));
                    workingSundayHours.setText(mStore.sundayWorkingPeriod);
                    workingSunday.setVisibility(View.VISIBLE);
                    workingSundayHours.setVisibility(View.VISIBLE);

                } else {
                    workingSunday.setVisibility(View.GONE);
                    workingSundayHours.setVisibility(View.GONE);
                }

                // Besides the length rule, the literal value "false" also hides the holiday rows.
                if (mStore.workingDuringHolidays != null && !mStore.workingDuringHolidays.isEmpty()
                        && mStore.workingDuringHolidays.length() > 3
                        && !mStore.workingDuringHolidays.equals("false")) {

                    workingHoliday.setText(getString("store_holidays"));
                    workingHolidayHours.setText(mStore.workingDuringHolidays);
                    workingHoliday.setVisibility(View.VISIBLE);
                    workingHolidayHours.setVisibility(View.VISIBLE);

                } else {
                    workingHoliday.setVisibility(View.GONE);
                    workingHolidayHours.setVisibility(View.GONE);
                }

                return mMarkerView;

            } else {

                // Markers without a matching store, such as the own-location marker, get a blank
                // view as their window.
                return new View(getContext());
            }
        }

        @Override
        public View getInfoContents(Marker marker) {

            return null;
        }

        /**
         * The map draws an info window as a static image. When a Picasso load succeeds, the window
         * is hidden and shown again so it is redrawn, but only if it is currently showing.
         */
        public class MarkerCallback implements com.squareup.picasso.Callback {

            Marker marker = null;

            MarkerCallback(Marker marker) {
                this.marker = marker;
            }

            @Override
            public void onSuccess() {

                if (marker != null && marker.isInfoWindowShown()) {

                    marker.hideInfoWindow();
                    marker.showInfoWindow();
                }
            }

            @Override
            public void onError(Exception e) {

                Log.e(getClass().getSimpleName(), "Error loading thumbnail!");
            }
        }
    }

    /**
     * Store markers get the red icon if they are CENTER_SHOPS and the white_marker drawable, held
     * in yellowMarker, otherwise. Clusters get a count badge.
     */
    public class CustomClusterRenderer extends DefaultClusterRenderer<Store> {

        BitmapDescriptor yellowMarker = BitmapDescriptorFactory.fromResource(R.drawable.white_marker);
        BitmapDescriptor redMarker = BitmapDescriptorFactory.fromResource(R.drawable.red_marker);

        CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<Store> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(Store item, MarkerOptions markerOptions) {

            // The title and snippet (the store id that the info window looks up) come from super.
            super.onBeforeClusterItemRendered(item, markerOptions);

            if (item.mStoreType.equals(CENTER_SHOPS)) {

                markerOptions
                        .position(new LatLng(Double.valueOf(item.mLatitude), Double.valueOf(item.mLongitude)))
                        .icon(redMarker);
            } else {

                markerOptions
                        .position(new LatLng(Double.valueOf(item.mLatitude), Double.valueOf(item.mLongitude)))
                        .icon(yellowMarker);
            }
        }

        /**
         * The cluster's size is drawn as text over the cluster_item background; for example, a
         * cluster of 12 stores shows "12". If the fragment has no context, the options keep the
         * icon that super did not replace.
         */
        @Override
        protected void onBeforeClusterRendered(Cluster<Store> cluster, MarkerOptions markerOptions) {

            Context context = StoreLocatorFragment.this.getContext();

            if (context != null) {

                IconGenerator mIconGenerator = new IconGenerator(context);
                mIconGenerator.setBackground(context.getResources().getDrawable(R.drawable.cluster_item));

                LayoutInflater li = (LayoutInflater) StoreLocatorFragment.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View mClusterIcon = li.inflate(R.layout.cluster_view, null, false);
                TextView text = mClusterIcon.findViewById(R.id.text);

                text.setText(String.valueOf(cluster.getSize()));

                mIconGenerator.setContentView(mClusterIcon);
                mIconGenerator.makeIcon(String.valueOf(cluster.getSize()));

                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon()));
            }
        }
    }
}
