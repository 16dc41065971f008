/*
 * Wraps the activity_auth layout, whose only bound view is its RelativeLayout root. inflate builds
 * the view tree and passes it to bind, which checks for null and casts; no child views are looked
 * up.
 */
package com.bridera.popwallpaper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bridera.popwallpaper.R;

public final class ActivityAuthBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    private ActivityAuthBinding(@NonNull RelativeLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached; the attach happens through addView only when asked, which then
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_auth, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAuthBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Any layout whose root is a RelativeLayout binds here; another root type throws
        // ClassCastException.
        return new ActivityAuthBinding((RelativeLayout) rootView);
    }
}
