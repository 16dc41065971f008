/*
 * Gives typed access to the activity_billing layout: a RelativeLayout root that holds one image,
 * ten text views and two linear layouts. inflate creates the view tree unattached, adds it to the
 * parent only on request, then calls bind. bind resolves all thirteen ids in field order and
 * throws with the resource name of the first one absent; otherwise it passes every view to the
 * private constructor.
 */
package com.bridera.popwallpaper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bridera.popwallpaper.R;

public final class ActivityBillingBinding implements ViewBinding {
    /**
     * Returned by getRoot; callers attach this view, not the children, to a window or parent.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView BillingClose;

    @NonNull
    public final TextView BillingContinue;

    @NonNull
    public final TextView BillingDesc;

    @NonNull
    public final TextView BillingDescPeriod;

    @NonNull
    public final TextView BillingLater;

    @NonNull
    public final TextView BillingPrice;

    @NonNull
    public final TextView BillingPricePeriod;

    @NonNull
    public final TextView BillingPricePeriodPromo;

    @NonNull
    public final TextView BillingPricePromo;

    @NonNull
    public final TextView BillingTitle;

    @NonNull
    public final TextView BillingTitlePeriod;

    @NonNull
    public final LinearLayout BillingVariant;

    @NonNull
    public final LinearLayout BillingVariantPeriod;

    private ActivityBillingBinding(@NonNull RelativeLayout rootView,
            @NonNull ImageView BillingClose, @NonNull TextView BillingContinue,
            @NonNull TextView BillingDesc, @NonNull TextView BillingDescPeriod,
            @NonNull TextView BillingLater, @NonNull TextView BillingPrice,
            @NonNull TextView BillingPricePeriod, @NonNull TextView BillingPricePeriodPromo,
            @NonNull TextView BillingPricePromo, @NonNull TextView BillingTitle,
            @NonNull TextView BillingTitlePeriod, @NonNull LinearLayout BillingVariant,
            @NonNull LinearLayout BillingVariantPeriod) {
        this.rootView = rootView;
        this.BillingClose = BillingClose;
        this.BillingContinue = BillingContinue;
        this.BillingDesc = BillingDesc;
        this.BillingDescPeriod = BillingDescPeriod;
        this.BillingLater = BillingLater;
        this.BillingPrice = BillingPrice;
        this.BillingPricePeriod = BillingPricePeriod;
        this.BillingPricePeriodPromo = BillingPricePeriodPromo;
        this.BillingPricePromo = BillingPricePromo;
        this.BillingTitle = BillingTitle;
        this.BillingTitlePeriod = BillingTitlePeriod;
        this.BillingVariant = BillingVariant;
        this.BillingVariantPeriod = BillingVariantPeriod;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityBillingBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent with no attach, so the root gets no layout parameters from a
        // container and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityBillingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The attach flag given to the inflater is always false; attaching is done by addView just
        // below, so the inflater's return value is always the layout root itself.
        View root = inflater.inflate(R.layout.activity_billing, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The fresh root goes straight to bind, so a layout that lacks any of the thirteen ids
        // fails right after inflation, not later at first use.
        return bind(root);
    }

    @NonNull
    public static ActivityBillingBinding bind(@NonNull View rootView) {
        // id holds the view looked up last, reported if it is missing
        int id;
        // Lookups run in field order, and the first null leaves the block at once, so later ids
        // are never searched and only one missing view is reported even when several are absent.
        missingId: {
            id = R.id.BillingClose;
            ImageView BillingClose = ViewBindings.findChildViewById(rootView, id);
            if (BillingClose == null) {
                break missingId;
            }

            id = R.id.BillingContinue;
            TextView BillingContinue = ViewBindings.findChildViewById(rootView, id);
            if (BillingContinue == null) {
                break missingId;
            }

            id = R.id.BillingDesc;
            TextView BillingDesc = ViewBindings.findChildViewById(rootView, id);
            if (BillingDesc == null) {
                break missingId;
            }

            id = R.id.BillingDescPeriod;
            TextView BillingDescPeriod = ViewBindings.findChildViewById(rootView, id);
            if (BillingDescPeriod == null) {
                break missingId;
            }

            id = R.id.BillingLater;
            TextView BillingLater = ViewBindings.findChildViewById(rootView, id);
            if (BillingLater == null) {
                break missingId;
            }

            id = R.id.BillingPrice;
            TextView BillingPrice = ViewBindings.findChildViewById(rootView, id);
            if (BillingPrice == null) {
                break missingId;
            }

            id = R.id.BillingPricePeriod;
            TextView BillingPricePeriod = ViewBindings.findChildViewById(rootView, id);
            if (BillingPricePeriod == null) {
                break missingId;
            }

            id = R.id.BillingPricePeriodPromo;
            TextView BillingPricePeriodPromo = ViewBindings.findChildViewById(rootView, id);
            if (BillingPricePeriodPromo == null) {
                break missingId;
            }

            id = R.id.BillingPricePromo;
            TextView BillingPricePromo = ViewBindings.findChildViewById(rootView, id);
            if (BillingPricePromo == null) {
                break missingId;
            }

            id = R.id.BillingTitle;
            TextView BillingTitle = ViewBindings.findChildViewById(rootView, id);
            if (BillingTitle == null) {
                break missingId;
            }

            id = R.id.BillingTitlePeriod;
            TextView BillingTitlePeriod = ViewBindings.findChildViewById(rootView, id);
            if (BillingTitlePeriod == null) {
                break missingId;
            }

            id = R.id.BillingVariant;
            LinearLayout BillingVariant = ViewBindings.findChildViewById(rootView, id);
            if (BillingVariant == null) {
                break missingId;
            }

            id = R.id.BillingVariantPeriod;
            LinearLayout BillingVariantPeriod = ViewBindings.findChildViewById(rootView, id);
            if (BillingVariantPeriod == null) {
                break missingId;
            }

            // Reached only when all thirteen lookups succeeded; the cast assumes the layout root
            // is a RelativeLayout and throws ClassCastException otherwise.
            return new ActivityBillingBinding((RelativeLayout) rootView, BillingClose,
                    BillingContinue, BillingDesc, BillingDescPeriod, BillingLater, BillingPrice,
                    BillingPricePeriod, BillingPricePeriodPromo, BillingPricePromo, BillingTitle,
                    BillingTitlePeriod, BillingVariant, BillingVariantPeriod);
        }
        // getResourceName gives the package-qualified type and entry name, so the message points
        // at the exact layout entry.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
