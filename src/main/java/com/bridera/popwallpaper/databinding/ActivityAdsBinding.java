/*
 * Holds direct references to the root RelativeLayout and five child views of the activity_ads
 * layout, so callers skip repeated lookups. inflate builds the layout and hands it to bind. bind
 * looks up each required id in a fixed order and either builds the binding or throws, naming the
 * first view it cannot find. The constructor is private, so every instance comes from bind.
 */
package com.bridera.popwallpaper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bridera.popwallpaper.R;

public final class ActivityAdsBinding implements ViewBinding {
    /**
     * Set from the inflated root by a cast; bind throws ClassCastException if the layout root is
     * not a RelativeLayout.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView WindowClose;

    @NonNull
    public final RelativeLayout WindowCloseLoading;

    @NonNull
    public final FrameLayout adBox;

    @NonNull
    public final TextView loadingMessage;

    @NonNull
    public final ProgressBar loadingProgress;

    private ActivityAdsBinding(@NonNull RelativeLayout rootView, @NonNull ImageView WindowClose,
            @NonNull RelativeLayout WindowCloseLoading, @NonNull FrameLayout adBox,
            @NonNull TextView loadingMessage, @NonNull ProgressBar loadingProgress) {
        this.rootView = rootView;
        this.WindowClose = WindowClose;
        this.WindowCloseLoading = WindowCloseLoading;
        this.adBox = adBox;
        this.loadingMessage = loadingMessage;
        this.loadingProgress = loadingProgress;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAdsBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the returned root is detached, and the caller must attach it, for
        // example with setContentView(getRoot()).
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAdsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates unattached, so addView below is the only attach; a true flag with a null
        // parent throws there.
        View root = inflater.inflate(R.layout.activity_ads, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAdsBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, reported if it is missing
        int id;
        // The labeled block lets any failed lookup jump straight to the error path below and skip
        // the constructor.
        missingId: {
            id = R.id.WindowClose;
            ImageView WindowClose = ViewBindings.findChildViewById(rootView, id);
            if (WindowClose == null) {
                break missingId;
            }

            id = R.id.WindowCloseLoading;
            RelativeLayout WindowCloseLoading = ViewBindings.findChildViewById(rootView, id);
            if (WindowCloseLoading == null) {
                break missingId;
            }

            id = R.id.ad_box;
            FrameLayout adBox = ViewBindings.findChildViewById(rootView, id);
            if (adBox == null) {
                break missingId;
            }

            id = R.id.loadingMessage;
            TextView loadingMessage = ViewBindings.findChildViewById(rootView, id);
            if (loadingMessage == null) {
                break missingId;
            }

            id = R.id.loadingProgress;
            ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
            if (loadingProgress == null) {
                break missingId;
            }

            return new ActivityAdsBinding((RelativeLayout) rootView, WindowClose,
                    WindowCloseLoading, adBox, loadingMessage, loadingProgress);
        }
        // Turns the numeric id into its resource name, so the exception names the absent view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
