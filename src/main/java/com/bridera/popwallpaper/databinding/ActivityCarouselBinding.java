/*
 * Gives typed access to the activity_carousel layout: a LinearLayout root with an app bar and
 * toolbar, a ViewPager2, a small ad container, two image buttons and two text buttons. inflate
 * builds the tree unattached, adds it to the parent only when asked, and then calls bind. bind
 * finds the eight ids in order and throws with the name of the first absent one, or else builds
 * the binding through the private constructor.
 */
package com.bridera.popwallpaper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.bridera.popwallpaper.R;

public final class ActivityCarouselBinding implements ViewBinding {
    /**
     * Set by casting the inflated root, so the layout must have a LinearLayout at its top.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FrameLayout adBoxSmall;

    @NonNull
    public final AppBarLayout appBarLayout;

    @NonNull
    public final ImageView btnFavorite;

    @NonNull
    public final TextView btnMagic;

    @NonNull
    public final TextView btnOpen;

    @NonNull
    public final ImageView btnShare;

    /**
     * The androidx AppCompat Toolbar, not android.widget.Toolbar, so it suits an AppCompat action
     * bar setup.
     */
    @NonNull
    public final Toolbar toolbar;

    /**
     * A ViewPager2, which takes its pages from a RecyclerView adapter set by the caller.
     */
    @NonNull
    public final ViewPager2 viewPager;

    private ActivityCarouselBinding(@NonNull LinearLayout rootView,
            @NonNull FrameLayout adBoxSmall, @NonNull AppBarLayout appBarLayout,
            @NonNull ImageView btnFavorite, @NonNull TextView btnMagic, @NonNull TextView btnOpen,
            @NonNull ImageView btnShare, @NonNull Toolbar toolbar, @NonNull ViewPager2 viewPager) {
        this.rootView = rootView;
        this.adBoxSmall = adBoxSmall;
        this.appBarLayout = appBarLayout;
        this.btnFavorite = btnFavorite;
        this.btnMagic = btnMagic;
        this.btnOpen = btnOpen;
        this.btnShare = btnShare;
        this.toolbar = toolbar;
        this.viewPager = viewPager;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCarouselBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCarouselBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attach false even when attachToParent is true, so only the addView call
        // attaches it, and it needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_carousel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCarouselBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, reported if it is missing
        int id;
        // Each lookup records its id first and breaks out on null, so only the first missing view
        // is reported, and none after it are searched.
        missingId: {
            // The layout id ad_box_small is exposed as the field adBoxSmall.
            id = R.id.ad_box_small;
            FrameLayout adBoxSmall = ViewBindings.findChildViewById(rootView, id);
            if (adBoxSmall == null) {
                break missingId;
            }

            id = R.id.appBarLayout;
            AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
            if (appBarLayout == null) {
                break missingId;
            }

            id = R.id.btnFavorite;
            ImageView btnFavorite = ViewBindings.findChildViewById(rootView, id);
            if (btnFavorite == null) {
                break missingId;
            }

            id = R.id.btnMagic;
            TextView btnMagic = ViewBindings.findChildViewById(rootView, id);
            if (btnMagic == null) {
                break missingId;
            }

            id = R.id.btnOpen;
            TextView btnOpen = ViewBindings.findChildViewById(rootView, id);
            if (btnOpen == null) {
                break missingId;
            }

            id = R.id.btnShare;
            ImageView btnShare = ViewBindings.findChildViewById(rootView, id);
            if (btnShare == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.viewPager;
            ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            // Reached only when all eight lookups succeeded; a root of any other type throws
            // ClassCastException at this cast.
            return new ActivityCarouselBinding((LinearLayout) rootView, adBoxSmall, appBarLayout,
                    btnFavorite, btnMagic, btnOpen, btnShare, toolbar, viewPager);
        }
        // The numeric id becomes its resource name, so the exception names the exact missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
