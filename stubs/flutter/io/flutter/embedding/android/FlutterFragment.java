// Stand-in for Flutter's io.flutter.embedding.android.FlutterFragment: a fragment that owns a
// FlutterEngine stand-in from attach on and shows a plain FlutterView; no Dart code runs.
package io.flutter.embedding.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragment extends Fragment {

    static final String ARG_INITIAL_ROUTE = "initial_route";
    static final String ARG_RENDER_MODE = "render_mode";

    private FlutterEngine flutterEngine;

    public static NewEngineFragmentBuilder withNewEngine() {
        return new NewEngineFragmentBuilder();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FlutterView(inflater.getContext());
    }

    /** Null until the fragment is attached. */
    @Nullable
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public static class NewEngineFragmentBuilder {
        private RenderMode renderMode = RenderMode.surface;
        private String initialRoute = "/";

        public NewEngineFragmentBuilder renderMode(RenderMode renderMode) {
            this.renderMode = renderMode;
            return this;
        }

        public NewEngineFragmentBuilder initialRoute(String initialRoute) {
            this.initialRoute = initialRoute;
            return this;
        }

        @NonNull
        public FlutterFragment build() {
            // Only the initial route and render mode go into the arguments, and nothing in this
            // stub reads them back; the real builder also stores settings such as the Dart
            // entrypoint, which the real fragment reads when it starts.
            Bundle args = new Bundle();
            args.putString(ARG_INITIAL_ROUTE, initialRoute);
            args.putString(ARG_RENDER_MODE, renderMode.name());
            FlutterFragment fragment = new FlutterFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
