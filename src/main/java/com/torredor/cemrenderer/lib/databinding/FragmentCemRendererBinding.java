// Written by hand in the shape of the class view binding generates for res/layout/fragment_cem_renderer.xml
// (the build has no view-binding generator); only what CemRendererFragment uses.
package com.torredor.cemrenderer.lib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torredor.cemrenderer.lib.R;

public final class FragmentCemRendererBinding {
    @NonNull
    private final FrameLayout rootView;

    private FragmentCemRendererBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentCemRendererBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                     boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_cem_renderer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new FragmentCemRendererBinding((FrameLayout) root);
    }
}
