// Stand-in for Meta Audience Network (not served here): a rewarded interstitial; every load reports no fill.
package com.facebook.ads;

import android.content.Context;

public class RewardedInterstitialAd implements Ad {

    public RewardedInterstitialAd(Context context, String placementId) {
    }

    public LoadAdConfig.Builder<RewardedInterstitialAdListener> buildLoadAdConfig() {
        return new LoadAdConfig.Builder<>();
    }

    public void loadAd(LoadAdConfig<RewardedInterstitialAdListener> config) {
        config.reportNoFill(this);
    }

    public void show() {
    }

    public void destroy() {
    }
}
