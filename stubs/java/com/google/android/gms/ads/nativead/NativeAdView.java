// Stand-in for Google Mobile Ads (not served here): the view a native ad is bound to; once bound,
// a tap on its headline or call-to-action reports a click and an impression is reported.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {

    private View headlineView, callToActionView, iconView;
    private MediaView mediaView;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public View getIconView() {
        return iconView;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public void setNativeAd(NativeAd nativeAd) {
        if (nativeAd.adListener == null) return;
        View.OnClickListener click = v -> nativeAd.adListener.onAdClicked();
        if (headlineView != null) headlineView.setOnClickListener(click);
        if (callToActionView != null) callToActionView.setOnClickListener(click);
        post(nativeAd.adListener::onAdImpression);
    }
}
