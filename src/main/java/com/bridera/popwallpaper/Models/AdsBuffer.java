/*
 * Holds loaded ad objects of several formats from the Google Mobile Ads, AppLovin MAX and Meta
 * Audience Network SDKs, one field per format and network. It also keeps bookkeeping values such
 * as load time, impression count, click state and an id. destroy(type) releases a single slot,
 * chosen by a key equal to that field's name. Some slots are released through the SDK's own
 * destroy call and others only by dropping the reference.
 */
package com.bridera.popwallpaper.Models;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.RewardedVideoAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;

public class AdsBuffer {

    /**
     * Boxed, so it stays null until a caller sets it.
     */
    public Long time;
    /**
     * destroy takes its own type argument and does not read this field.
     */
    public String type = "";
    public int impressions = 0;
    public boolean clicked = false;
    public boolean highFloor = false;
    public String uuid = "";

    // NATIVE
    public NativeAd admob_native;
    public MaxNativeAdView max_native;
    public com.facebook.ads.NativeAd meta_native;

    // NATIVE SMALL BANNER
    public NativeAd admob_native_small;
    public MaxNativeAdView max_native_small;
    public NativeBannerAd meta_native_small;

    // BANNER SMALL
    public AdView admob_banner_small;

    // BANNER
    public AdView admob_banner;

    // BUFFER REWARDED INTERSTITIAL
    public AppOpenAd admob_appOpenAd;
    public InterstitialAd admob_interstitialAd;
    public RewardedAd admob_rewardedAd;
    public RewardedInterstitialAd admob_rewardedInterstitialAd;

    // BUFFER REWARDED INTERSTITIAL
    public MaxInterstitialAd max_interstitialAd;
    public MaxRewardedAd max_rewardedAd;

    // BUFFER REWARDED INTERSTITIAL
    public RewardedVideoAd meta_rewardedVideoAd;
    public com.facebook.ads.RewardedInterstitialAd meta_rewardedInterstitialAd;
    public com.facebook.ads.InterstitialAd meta_interstitialAd;

    // DESTROY OBJECT
    public void destroy(String type) {

        // Every failure is swallowed, including a NullPointerException from a null type, so
        // destroy never throws.
        try {

            // DESTROY OBJECTS ADMOB
            if (type.equals("admob_native_small")) if (admob_native_small != null) {
                // Keys are the exact field names, so "admob_native" touches only admob_native and
                // not admob_native_small; an unknown key matches nothing and nothing happens.
                admob_native_small.destroy();
            }
            if (type.equals("admob_native")) if (admob_native != null) {
                admob_native.destroy();
            }
            if (type.equals("admob_banner_small")) if (admob_banner_small != null) {
                admob_banner_small.destroy();
            }
            if (type.equals("admob_banner")) if (admob_banner != null) {
                admob_banner.destroy();
            }
            if (type.equals("admob_rewardedAd")) if (admob_rewardedAd != null) {
                // AdMob rewarded, interstitial and app-open ads get no destroy call here; their
                // slot is simply set to null.
                admob_rewardedAd = null;
            }
            if (type.equals("admob_rewardedInterstitialAd")) if (admob_rewardedInterstitialAd != null) {
                admob_rewardedInterstitialAd = null;
            }
            if (type.equals("admob_interstitialAd")) if (admob_interstitialAd != null) {
                admob_interstitialAd = null;
            }
            if (type.equals("admob_appOpenAd")) if (admob_appOpenAd != null) {
                admob_appOpenAd = null;
            }

            // DESTROY OBJECTS MAX
            if (type.equals("max_native_small")) if (max_native_small != null) {
                // MAX native views are also only set to null.
                max_native_small = null;
            }
            if (type.equals("max_native")) if (max_native != null) {
                max_native = null;
            }
            if (type.equals("max_rewardedAd")) if (max_rewardedAd != null) {
                // From here on the SDK's destroy is called but the field keeps its reference, so a
                // later null check still sees the object.
                max_rewardedAd.destroy();
            }
            if (type.equals("max_interstitialAd")) if (max_interstitialAd != null) {
                max_interstitialAd.destroy();
            }

            // DESTROY OBJECTS META
            if (type.equals("meta_native_small")) if (meta_native_small != null) {
                meta_native_small.destroy();
            }
            if (type.equals("meta_native")) if (meta_native != null) {
                meta_native.destroy();
            }
            if (type.equals("meta_rewardedVideoAd")) if (meta_rewardedVideoAd != null) {
                meta_rewardedVideoAd.destroy();
            }
            if (type.equals("meta_rewardedInterstitialAd"))
                if (meta_rewardedInterstitialAd != null) {
                    meta_rewardedInterstitialAd.destroy();
                }
            if (type.equals("meta_interstitialAd")) if (meta_interstitialAd != null) {
                meta_interstitialAd.destroy();
            }

        } catch (Exception E) {
        }

    }

}
