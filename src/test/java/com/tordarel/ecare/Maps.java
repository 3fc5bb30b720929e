package com.tordarel.ecare;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's Google Play services and map renderer (robolectric.properties names the
 * shadows): Play services answer that they are there, and a SupportMapFragment shows a plain map-coloured view and
 * hands getMapAsync callers a real GoogleMap on a {@link Board}, a stand-in IGoogleMapDelegate that
 * keeps the markers, the camera, the info-window adapter and the listeners the app and maps-utils set,
 * and draws no tiles or markers. A touched marker calls the listeners as a phone does; the info window that the
 * app's adapter builds is laid into the map's view, so the screen's texts show it.
 */
public final class Maps {

    private Maps() {
    }

    /** The phone has Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** The map fragment: a plain view, and one map for its callers. */
    @Implements(SupportMapFragment.class)
    public static class MapFragment {
        @RealObject
        private SupportMapFragment fragment;
        private Board board;

        @Implementation
        protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
            FrameLayout view = new FrameLayout(inflater.getContext());
            view.setBackgroundColor(0xFFD8E8C8); // a plain map-coloured area where the map lies
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            if (board == null) {
                board = new Board(fragment);
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(board.map));
        }
    }

    /** The shown map's camera and markers (title | snippet | position), one a line. */
    public static String describe(Activity activity) {
        Board board = shown(activity);
        if (board == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder("  [map] camera ").append(at(board.camera.target))
                .append(" zoom ").append(board.camera.zoom).append('\n');
        for (Pin pin : board.pins) {
            sb.append("  [marker] ").append(pin.title).append(" | ").append(pin.snippet).append(" | ").append(at(pin.position))
                    .append(pin.visible ? "" : " [hidden]").append(board.info == pin ? " [info window]" : "").append('\n');
        }
        return sb.toString();
    }

    /** A finger on the shown marker with that title (or snippet). */
    public static void touch(Activity activity, String title) {
        Board board = shown(activity);
        for (Pin pin : board != null ? board.pins : new ArrayList<Pin>()) {
            if (pin.visible && (title.equals(pin.title) || title.equals(pin.snippet))) {
                board.touch(pin);
                return;
            }
        }
        throw new AssertionError("no marker '" + title + "' on the map");
    }

    private static String at(LatLng p) {
        return p == null ? "-" : p.latitude + "," + p.longitude;
    }

    private static Board shown(Activity activity) {
        return activity instanceof FragmentActivity ? shown(((FragmentActivity) activity).getSupportFragmentManager().getFragments()) : null;
    }

    private static Board shown(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            Board board = !f.isVisible() ? null : f instanceof SupportMapFragment ? ((MapFragment) Shadow.extract(f)).board
                    : shown(f.getChildFragmentManager().getFragments());
            if (board != null) {
                return board;
            }
        }
        return null;
    }

    /** A stand-in for one of the services' interfaces: h answers, or else nothing happens. */
    private static Object proxy(Class<?> type, InvocationHandler h) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Object r = h == null ? null : h.invoke(p, m, a);
            Class<?> t = m.getReturnType();
            return r != null || !t.isPrimitive() ? r : t == boolean.class ? false : t == float.class ? 0f : 0;
        });
    }

    /** Calls a listener the app's GoogleMap handed over (its interface is the services' own). */
    private static Object call(Object listener, String name, Object... args) throws Exception {
        for (Method m : listener.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(listener, args);
            }
        }
        throw new IllegalStateException("no " + name + " on " + listener);
    }

    /** The factories' delegates, as MapsInitializer sets them: a camera update is the camera it asks for. */
    private static void initialize() throws Exception {
        for (Field f : CameraUpdateFactory.class.getDeclaredFields()) {
            if (f.getType() == ICameraUpdateFactoryDelegate.class) {
                f.setAccessible(true);
                f.set(null, proxy(f.getType(), (p, m, a) -> {
                    if (!m.getName().equals("newLatLngZoom")) {
                        throw new UnsupportedOperationException(m.getName());
                    }
                    return ObjectWrapper.wrap(CameraPosition.fromLatLngZoom((LatLng) a[0], (Float) a[1]));
                }));
            }
        }
        for (Field f : BitmapDescriptorFactory.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType().isInterface()) {
                f.setAccessible(true);
                f.set(null, proxy(f.getType(), (p, m, a) -> ObjectWrapper.wrap(m.getName()))); // no bitmaps drawn
            }
        }
    }

    /** The map: what the app and maps-utils do to it, and a finger's touch on a marker. */
    static final class Board implements InvocationHandler {
        final GoogleMap map;
        final List<Pin> pins = new ArrayList<>();
        CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
        private final Fragment fragment;
        Pin info;
        private Object markerClick, infoWindows, cameraIdle;
        private final Object ui = proxy(IUiSettingsDelegate.class, null);
        // the whole world is on screen: every marker counts as shown
        private final Object projection = proxy(IProjectionDelegate.class, (p, m, a) -> m.getName().equals("getVisibleRegion")
                ? new VisibleRegion(new LatLng(-85, -180), new LatLng(-85, 180), new LatLng(85, -180), new LatLng(85, 180),
                        new LatLngBounds(new LatLng(-85, -180), new LatLng(85, 180))) : null);

        Board(Fragment fragment) {
            this.fragment = fragment;
            try {
                initialize();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            map = new GoogleMap((IGoogleMapDelegate) proxy(IGoogleMapDelegate.class, this));
        }

        @Override
        public Object invoke(Object self, Method m, Object[] a) throws Exception {
            switch (m.getName()) {
                case "addMarker":
                    Pin pin = new Pin(this, (MarkerOptions) a[0], m.getReturnType());
                    pins.add(pin);
                    return pin.self;
                case "clear":
                    hideInfo();
                    pins.clear();
                    return null;
                case "moveCamera":
                case "animateCamera":
                case "animateCameraWithCallback":
                case "animateCameraWithDurationAndCallback":
                    move((CameraPosition) ObjectWrapper.unwrap((IObjectWrapper) a[0]));
                    return null;
                case "getCameraPosition":
                    return camera;
                case "getProjection":
                    return projection;
                case "getUiSettings":
                    return ui;
                case "setOnMarkerClickListener":
                    markerClick = a[0];
                    return null;
                case "setInfoWindowAdapter":
                    infoWindows = a[0];
                    return null;
                case "setOnCameraIdleListener":
                    cameraIdle = a[0];
                    return null;
                default:
                    return null; // padding, style, other listeners: nothing to draw or call here
            }
        }

        /** The camera goes there, and comes to rest in a later pass, as on a phone. */
        private void move(CameraPosition to) {
            camera = to;
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    if (cameraIdle != null) {
                        call(cameraIdle, "zzb"); // onCameraIdle
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        /** A phone's touch: the click listener first; unless it takes the touch, the info window opens and the camera centres. */
        void touch(Pin pin) {
            try {
                if (markerClick != null && (Boolean) call(markerClick, "zzb", pin.self)) { // onMarkerClick
                    return;
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            pin.showInfo();
            move(new CameraPosition(pin.position, camera.zoom, camera.tilt, camera.bearing));
        }

        /** The map fragment's plain view, where a shown info window lies. */
        ViewGroup view() {
            return (ViewGroup) fragment.getView();
        }

        void hideInfo() {
            if (info != null && view() != null) {
                view().removeAllViews();
            }
            info = null;
        }
    }

    /** A marker; Marker's public methods call the members named here on it (javap -c Marker). */
    static final class Pin implements InvocationHandler {
        final Board board;
        final Object self;
        final String id;
        String title, snippet;
        LatLng position;
        boolean visible;

        Pin(Board board, MarkerOptions options, Class<?> delegate) {
            this.board = board;
            this.id = "m" + board.pins.size();
            title = options.getTitle();
            snippet = options.getSnippet();
            position = options.getPosition();
            visible = options.isVisible();
            self = proxy(delegate, this);
        }

        @Override
        public Object invoke(Object p, Method m, Object[] a) {
            switch (m.getName()) {
                case "zzj": return id;                                        // getId
                case "zzl": return title;                                     // getTitle
                case "zzk": return snippet;                                   // getSnippet
                case "zzi": return position;                                  // getPosition
                case "zzy": title = (String) a[0]; return null;               // setTitle
                case "zzw": snippet = (String) a[0]; return null;             // setSnippet
                case "zzu": position = (LatLng) a[0]; return null;            // setPosition
                case "zzz": visible = (Boolean) a[0]; return null;            // setVisible
                case "zzB": showInfo(); return null;                          // showInfoWindow
                case "zzm": if (board.info == this) board.hideInfo(); return null; // hideInfoWindow
                case "zzF": return board.info == this;                        // isInfoWindowShown
                case "zzn": if (board.info == this) board.hideInfo(); board.pins.remove(this); return null; // remove
                case "zzC": return a[0] == p;                                 // equals
                case "zzg": return System.identityHashCode(p);                // hashCode
                default: return null;                                         // setIcon and the like: nothing drawn
            }
        }

        /** The adapter's window (getInfoWindow, else getInfoContents, else the title) over the map. */
        void showInfo() {
            board.hideInfo();
            try {
                View window = board.infoWindows == null ? null // getInfoWindow, then getInfoContents
                        : (View) ObjectWrapper.unwrap((IObjectWrapper) call(board.infoWindows, "zzc", self));
                if (window == null && board.infoWindows != null) {
                    window = (View) ObjectWrapper.unwrap((IObjectWrapper) call(board.infoWindows, "zzb", self));
                }
                if (window == null && title != null) {
                    window = new TextView(Device.context());
                    ((TextView) window).setText(snippet == null ? title : title + "\n" + snippet);
                }
                if (window != null && board.view() != null) {
                    if (window.getParent() != null) {
                        ((ViewGroup) window.getParent()).removeView(window);
                    }
                    board.view().addView(window);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            board.info = this;
        }
    }
}
