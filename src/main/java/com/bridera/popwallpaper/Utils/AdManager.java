/*
 * Loads ads from AdMob, AppLovin MAX and Meta Audience Network, keeps them in a shared buffer and
 * decides when to show them in views, dialogs or full screen; Unity is only initialized and given
 * consent. loadAd(type, step) reads the unit id at position step from the JSON in Config.ADS_IDS,
 * throttles repeat loads per type and falls through to the next id on failure, appending each
 * loaded ad to the static adsBuffer under a random uuid. getAd(type) prunes that buffer, picks the
 * least shown entry, counts an impression on it and starts refills. The show methods try networks
 * in a fixed order and record results in static flags that callers read through reset-on-read
 * getters. initAd must run before any load; checkAd runs it and the first load when they have not
 * happened yet.
 */
package com.bridera.popwallpaper.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.RewardedInterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bridera.popwallpaper.Activitys.BillingActivity;
import com.bridera.popwallpaper.Config;
import com.bridera.popwallpaper.Models.AdsBuffer;
import com.bridera.popwallpaper.R;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class AdManager {


    /**
     * Context passed to the first getInstance call; later calls keep it. It is used for SDK setup,
     * loaders and layout inflation, and the MAX full-screen loads cast it to Activity.
     */
    private final Context ctx;
    /**
     * Every click, impression and show in this class is logged as a named event through this
     * instance.
     */
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Kept as fields so nativeClick can dismiss an open dialog when its ad is clicked and
     * isBusyDialog can report whether one is on screen; each show call replaces the instance.
     */
    Dialog sponsoredDialog, downloadDialog;
    /**
     * Starts true; consent(false) flips it so getAdRequest asks AdMob for non-personalized ads on
     * every later AdMob load.
     */
    Boolean consentADS = true;
    /**
     * Set at the very start of initAd, before any SDK reports completion, so it means
     * initialization was requested, not finished.
     */
    public static Boolean IS_LOADED = false;

    /**
     * Parsed from Config.ADS_IDS by loadAd(); maps each ad type to an array of unit ids whose
     * index is the fallback step. Stays null until a parse succeeds.
     */
    static JSONObject adsIds;
    /**
     * Every loaded ad of every type and network, shared across the process. Load callbacks append
     * to it, getAd removes spent entries and consent(false) empties it.
     */
    static ArrayList<AdsBuffer> adsBuffer = new ArrayList<>();
    /**
     * Time of the last load per type, used as a throttle by loadAd; loadAdDelay stores its own
     * entries under "<type>_delay" keys in the same map.
     */
    static HashMap<String, Long> lastTime = new HashMap<>();
    /**
     * Failure count per unit id for the life of the process; nothing in this class lowers it, and
     * loadAd skips a unit once it reaches 10.
     */
    static HashMap<String, Integer> failAdsCall = new HashMap<>();
    /**
     * Set true by ad callbacks and read by callers through the matching getters, which clear them
     * on read.
     */
    public static Boolean rewardStarted = false, adRewarded = false, nativeClicked = false, nativeSmallClicked = false;
    /**
     * nativeLoaded turns true when an AdMob native or app open ad arrives and is never set back to
     * false here; nativeSmallActive remembers whether the last small-slot show succeeded;
     * lastWasReward drives the alternation in showRewarded.
     */
    static Boolean nativeLoaded = false, nativeSmallActive = false, lastWasReward = false;
    /**
     * lastRandom is 1 after an interstitial and 0 after an app open ad, so showRandom alternates
     * them; stepShowBack counts back presses for showBackAds.
     */
    static int lastRandom = 0, stepShowBack = 0;
    /**
     * Turned on by any ad click; once on, sponsoredDialog stops lengthening the close delay.
     */
    public static Boolean trackAdsClicked = false;

    private static AdManager INSTANCE;

    /**
     * Creates the single instance on the first call only, so the context given then is the one
     * used for the whole process.
     */
    public static AdManager getInstance(Context ctx) {
        if (INSTANCE == null) {
            INSTANCE = new AdManager(ctx);
        }
        return INSTANCE;
    }

    /**
     * Private so instances come only from getInstance.
     */
    private AdManager(Context ctx) {
        this.ctx = ctx;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
    }

    /**
     * Unlike the getters below, this one does not clear its flag.
     */
    public static Boolean nativeIsLoaded() {
        return nativeLoaded;
    }

    /**
     * Returns the flag and clears it, so one reward is reported once: after a reward callback sets
     * it, the first call returns true and the next returns false until another reward.
     */
    public static Boolean adIsRewarded() {
        Boolean ret = adRewarded;
        adRewarded = false;
        return ret;
    }

    /**
     * Same read-and-clear pattern as adIsRewarded.
     */
    public static Boolean rewardIsStarted() {
        Boolean ret = rewardStarted;
        rewardStarted = false;
        return ret;
    }

    /**
     * Read-and-clear; nativeClick sets this flag for large-slot clicks.
     */
    public static Boolean nativeIsClicked() {
        Boolean ret = nativeClicked;
        nativeClicked = false;
        return ret;
    }

    /**
     * Read-and-clear; set by small-slot clicks and also by a large click while the download dialog
     * is open.
     */
    public static Boolean nativeSmallIsClicked() {
        Boolean ret = nativeSmallClicked;
        nativeSmallClicked = false;
        return ret;
    }

    /**
     * Shared click handler for small native and small banner ads of all networks: buffer
     * bookkeeping, an analytics event and the small-click flag.
     */
    private void nativeSmallClick(String uuid) {
        actionClickAds(uuid);
        mFirebaseAnalytics.logEvent("ads_small_click", null);
        nativeSmallClicked = true;
    }

    /**
     * Shared click handler for large native and banner ads. Besides the bookkeeping it switches
     * the back-press interval to the clicked value, which changes how often showBackAds fires, and
     * closes any open ad dialog.
     */
    private void nativeClick(String uuid) {
        actionClickAds(uuid);
        mFirebaseAnalytics.logEvent("ads_click", null);
        nativeClicked = true;
        Config.API_APP_BACK_ADS = Config.API_APP_BACK_ADS_CLICKED;
        // A click on the dialog's ad leaves the app, so the dialog is closed rather than left
        // waiting behind it.
        if (sponsoredDialog != null && sponsoredDialog.isShowing()) {
            sponsoredDialog.dismiss();
        }
        // A click in the download dialog also raises the small-click flag, so code watching that
        // flag sees the download flow as clicked.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            nativeSmallClicked = true;
            downloadDialog.dismiss();
        }
    }

    /**
     * Only logs; the uuid is not used.
     */
    private void nativeSmallImpression(String uuid) {
        mFirebaseAnalytics.logEvent("ads_small_impression", null);
    }

    /**
     * Only logs; the uuid is not used.
     */
    private void nativeImpression(String uuid) {
        mFirebaseAnalytics.logEvent("ads_impression", null);
    }

    /**
     * Resets the sponsored dialog close delay to its initial value, undoing the growth in
     * sponsoredDialog, and sets the download delay to zero so the next download dialog shows its
     * ad at once. The buffer entry is then marked clicked so getAd discards it, and a load of the
     * same type is requested.
     */
    private void actionClickAds(String uuid) {
        trackAdsClicked = true;
        Config.API_APP_ADS_TIME_SHOW = Config.API_APP_ADS_TIME_SHOW_INIT;
        Config.API_APP_DOWN_ADS = "0";
        for (AdsBuffer buffer : adsBuffer) {
            // Each uuid comes from UUID.randomUUID, so at most one entry matches and the loop
            // stops at it.
            if (buffer.uuid.equals(uuid)) {
                buffer.clicked = true;
                loadAd(buffer.type);
                break;
            }
        }
    }

    /**
     * AdMob is always initialized; MAX, Meta and Unity only when their config value is non-empty.
     * The completion callbacks only log, so loads may be requested before the SDKs report ready.
     */
    public void initAd() {
        IS_LOADED = true;
        // Devices listed in Config.API_APP_TEST_DEVICE receive AdMob test ads instead of live
        // ones.
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .setTestDeviceIds(Arrays.asList(Config.API_APP_TEST_DEVICE))
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);
        MobileAds.initialize(ctx, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Utils.eLog("Ads is successfully initialized.");
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                // Logs the state and latency of each mediation adapter AdMob reports.
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Utils.eLog(String.format("Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass, status.getDescription(), status.getLatency()));
                }
            }
        });
        if(!Config.API_APP_ADS_MAX.isEmpty()) {
            // Selects MAX as AppLovin's mediation provider before the SDK initializes.
            AppLovinSdk.getInstance(ctx).setMediationProvider("max");
            AppLovinSdk.initializeSdk(ctx, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                    Utils.eLog("Max Ads is successfully initialized.");
                }
            });
        }
        if(!Config.API_APP_ADS_META.isEmpty()) {
            AudienceNetworkAds.initialize(ctx);
            Utils.eLog("Meta Ads is successfully initialized.");
        }
        if(!Config.API_APP_ADS_UNITY.isEmpty()) {
            IUnityAdsInitializationListener initializationListener = new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    Utils.eLog("Unity Ads is successfully initialized.");
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                    Utils.eLog("Unity Ads Failed to Initialize : " + message);
                }
            };
            // The false argument turns off Unity test mode; the config value is passed as the game
            // id.
            UnityAds.initialize(ctx, Config.API_APP_ADS_UNITY, false, initializationListener);
        }

    }

    /**
     * Runs initialization and the first load when either initialization was never requested or the
     * id table is still missing, for example after an earlier parse of Config.ADS_IDS failed.
     */
    public void checkAd() {
        if (!IS_LOADED || adsIds == null) {
            initAd();
            loadAd();
        }
    }

    /**
     * Re-parses Config.ADS_IDS on every call, then preloads the app open ad, small banner, small
     * native and large native; other types load only when getAd or a click asks for them.
     */
    public void loadAd() {
        Utils.eLog("loadAd");
        try {
            // If parsing throws, adsIds keeps its previous value, which is null on a first run,
            // and none of the four preloads below runs.
            adsIds = new JSONObject(Config.ADS_IDS);
            loadAd("admob_appOpenAd");
            loadAd("admob_banner_small");
            loadAd("admob_native_small");
            loadAd("admob_native");
        } catch (Exception e) {
            // The error event carries the device model, whether ids and config were loaded, and
            // the exception message.
            Bundle bundle = new Bundle();
            bundle.putString("phone", Build.MANUFACTURER + " " + Build.MODEL);
            bundle.putString("ads_is_null", adsIds == null ? "1" : "0");
            bundle.putString("ads_is_loaded", IS_LOADED ? "1" : "0");
            bundle.putString("config_is_loaded", Config.IS_LOADED ? "1" : "0");
            bundle.putString("config_value", String.valueOf(Config.APP_UPDATE));
            bundle.putString("message", e.getMessage());
            mFirebaseAnalytics.logEvent("sys_error_load_ads", bundle);
            Utils.eLog("adsIds ERROR: /" + Config.IS_LOADED + "/" + e.getMessage());
        // In development builds the error is rethrown so it cannot pass unnoticed.
        if(Constant.DEV_MODE){
            throw new RuntimeException("adsIds ERROR: /config_is_loaded:" + Config.IS_LOADED +"/ads_is_null:"+(adsIds == null ? "1" : "0")+"/" + e.getMessage());
        };
        }
    }

    /**
     * Builds the request used by every AdMob load. Without consent it adds the "npa" extra set to
     * "1" through AdMobAdapter, the AdMob flag for non-personalized ads, so a consent change
     * affects the next request rather than ads already buffered.
     */
    private AdRequest getAdRequest() {
        AdRequest adRequest;
        if (consentADS) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        return adRequest;
    }

    /**
     * Passes the consent choice to Unity when that network is configured. Withdrawing consent also
     * destroys and empties the buffer and reloads at once, past the load throttle, so ads fetched
     * under the old setting are not shown.
     */
    public void consent(Boolean value) {
        // The Boolean is unboxed here, so a null argument throws NullPointerException.
        if(value) {
            consentADS = true;
            // Unity hears about the choice only when it was configured and initialized.
            if(!Config.API_APP_ADS_UNITY.isEmpty()) {
                MetaData gdprMetaData = new MetaData(ctx);
                gdprMetaData.set("gdpr.consent", true);
                gdprMetaData.commit();
            }
        } else {
            consentADS = false;
            if(!Config.API_APP_ADS_UNITY.isEmpty()) {
                MetaData gdprMetaData = new MetaData(ctx);
                gdprMetaData.set("gdpr.consent", false);
                gdprMetaData.commit();
            }
            // Each ad is destroyed through its own type before the list is cleared; clearing
            // lastTime also drops the "_delay" keys of loadAdDelay.
            for (AdsBuffer buffer : adsBuffer) buffer.destroy(buffer.type);
            adsBuffer.clear();
            lastTime.clear();
            loadAd();
        }
    }

    /**
     * Chooses the ad to show for one type and keeps the buffer for that type filled. Native and
     * banner entries are reused until a show cap, an age limit or a click retires them; every
     * other type is used once. Returns null when no usable entry is left, after requesting a load.
     */
    public AdsBuffer getAd(String type) {
        AdsBuffer output = null;
        Boolean preLoad = false;

        // Counted before pruning, so buf is the number of entries of this type present on entry,
        // used to keep a spent entry when it is the only one.
        int buf = 0;
        for (AdsBuffer buffer : adsBuffer) {
            if (buffer.type.equals(type)) {
                buf++;
            }
        }

        // Drop used or expired ads and pick the least shown remaining one
        int found = 0;
        Iterator<AdsBuffer> ib = adsBuffer.iterator();
        while (ib.hasNext()) {
            AdsBuffer buffer = ib.next();
            if (buffer.type.equals(type)) {
                boolean is_clicked = buffer.clicked;
                // Substring tests cover every native and banner type of every network, such as
                // "admob_native_small" or "max_native"; interstitial, rewarded and app open types
                // take the else branch.
                if (type.contains("_native") || type.contains("_banner")) {
                    // An entry first shown ten minutes (600000 ms) ago counts as spent. time is
                    // set on first show, so an entry never shown has a null time and never ages
                    // here.
                    if (buffer.time != null && System.currentTimeMillis() - buffer.time >= 10 * 60 * 1000L) {
                        is_clicked = true;
                    }
                    int nativeBufferShow;
                    if (type.contains("_small")) {
                        // High-floor units, as marked by getAdFloor, use the "_H" show caps.
                        nativeBufferShow = buffer.highFloor ? Integer.parseInt(Config.ADS_NATIVE_SMALL_SHOW_H) : Integer.parseInt(Config.ADS_NATIVE_SMALL_SHOW);
                    } else {
                        nativeBufferShow = buffer.highFloor ? Integer.parseInt(Config.ADS_NATIVE_SHOW_H) : Integer.parseInt(Config.ADS_NATIVE_SHOW);
                    }
                    // Reaching the cap does not remove the entry; it only asks for a fresh ad to
                    // be loaded next to it.
                    if (buffer.impressions >= nativeBufferShow) preLoad = true;
                    // Softer age limit in seconds: with ADS_NATIVE_EXPIRE "120", two minutes after
                    // first show a preload is requested while the entry stays usable until the
                    // ten-minute rule retires it.
                    if (buffer.time != null && System.currentTimeMillis() - buffer.time >= Integer.parseInt(Config.ADS_NATIVE_EXPIRE) * 1000L)
                        preLoad = true;
                    // When this is the only entry of its type, a clicked or aged one is kept for
                    // display rather than leaving the slot empty, and a load is forced. Example:
                    // one native, clicked, buf = 1: it stays, becomes output and preLoad triggers
                    // loadAd below.
                    if (is_clicked && buf <= 1) {
                        preLoad = true;
                        is_clicked = false;
                    }
                } else {
                    // Interstitial, rewarded and app open ads are single use: one impression
                    // retires them.
                    if (buffer.impressions > 0) is_clicked = true;
                }
                if (is_clicked) {
                    buffer.destroy(type);
                    ib.remove();
                    Utils.Log("REMOVE::" + type + "_" + buffer.uuid
                            + "/SHOWED:" + buffer.impressions
                            + "/CLICK:" + buffer.clicked);
                } else {
                    found++;
                    // The entry with the fewest impressions wins; on a tie the earliest in the
                    // buffer stays chosen.
                    if (output == null) {
                        output = buffer;
                    } else if (buffer.impressions < output.impressions) {
                        output = buffer;
                        // A less shown entry supersedes the earlier pick, so a preload asked for
                        // by an entry checked before it is cancelled.
                        preLoad = false;
                    }
                }
            }
        }
        // No immediate load when at least one entry is usable and either no preload was asked for
        // or the buffer already holds ADS_NATIVE_BUFFER_MAX entries. Native and banner types below
        // ADS_NATIVE_BUFFER are topped up after three seconds. Example with BUFFER 2 and
        // BUFFER_MAX 3: found 1, no preload, so loadAdDelay; found 0, so loadAd now.
        if (found >= 1 && (!preLoad || found >= Integer.parseInt(Config.ADS_NATIVE_BUFFER_MAX))) {
            if ((type.contains("_native") || type.contains("_banner")) && found < Integer.parseInt(Config.ADS_NATIVE_BUFFER)) {
                loadAdDelay(type, 3);
            }
        } else {
            if (preLoad) {
                Utils.Log("FORCE-LOAD::" + type);
            }
            // Goes through loadAd's per-type throttle, so a load requested too soon after the last
            // one is dropped.
            loadAd(type);
        }
        if (output != null) {
            mFirebaseAnalytics.logEvent("ads_show_" + type, null);
            Utils.Log("SHOW::" + type + "_" + output.uuid
                    + "/SHOWED:" + output.impressions
                    + "/CLICK:" + output.clicked
                    + "/HIGH:" + output.highFloor
                    + "/FOUND:" + found);
            // The impression is counted when the entry is chosen, before the caller shows it; the
            // first count stamps time, which starts both age clocks above.
            if (output.impressions <= 0) output.time = System.currentTimeMillis();
            output.impressions++;
        }
        return output;
    }

    /**
     * Schedules loadAd(type) after delay seconds, at most once per window: with delay 3, a call at
     * 0 s schedules a load at 3 s, a call at 2 s is dropped and a call at 4 s schedules another.
     */
    public void loadAdDelay(String type, Integer delay) {
        String delayType = type + "_delay";
        if (lastTime.containsKey(delayType)) {
            if (System.currentTimeMillis() - lastTime.get(delayType) <= delay * 1000L)
                return;
            lastTime.remove(delayType);
        }
        lastTime.put(delayType, System.currentTimeMillis());
        // A Handler made with no Looper argument binds to the calling thread's Looper, so this
        // must be called from a thread that has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                loadAd(type);
            }
        }, delay * 1000);
    }

    /**
     * Returns the unit id at index step for this type, or an empty string when adsIds is null, the
     * type has no array or step is past its end; the empty string is what stops loadAd's fallback
     * chain.
     */
    private String getAdID(String type, Integer step) {
        String adId = "";
        try {
            adId = adsIds.getJSONArray(type).getString(step);
        } catch (Exception e) {
            // A miss past step 0 means every configured fallback for the type was tried, which is
            // logged as "no_ads_<type>".
            if (step > 0) {
                mFirebaseAnalytics.logEvent("no_ads_" + type, null);
            }
            // With no parsed table the full loadAd() is run to re-parse the config; this call
            // still returns an empty id.
            if (adsIds == null) {
                mFirebaseAnalytics.logEvent("sys_error_adsIds", null);
                loadAd();
            }
            Utils.Log(type + "/" + step + "/" + e.getMessage());
        }
        return adId;
    }

    /**
     * Membership test against Config.ADS_HIGH; the result is stored as highFloor on AdMob native
     * and banner entries, where getAd uses it to pick the higher show caps.
     */
    private Boolean getAdFloor(String adId) {
        Boolean isHigh = Config.ADS_HIGH.contains(adId);
        return isHigh;
    }

    /**
     * Counts one more failure for this unit id, starting at 1 on the first.
     */
    private void failAd(String adId) {
        if (failAdsCall.containsKey(adId)) {
            failAdsCall.replace(adId, failAdsCall.get(adId) + 1);
        } else {
            failAdsCall.put(adId, 1);
        }
    }

    /**
     * Step 0 is the first unit id of the type and the only step subject to the load throttle.
     */
    public void loadAd(String type) {
        loadAd(type, 0);
    }

    /**
     * Requests one ad of the given type from the unit id at position step. Failure callbacks call
     * back with step + 1, so a type walks its id list until an ad loads or the ids run out. Load
     * success only appends to adsBuffer; nothing is shown from here.
     */
    public void loadAd(String type, Integer step) {
        int next_step = step + 1;

        String adId = getAdID(type, step);
        // No id left for this step ends the chain quietly.
        if (adId.isEmpty()) {
            return;
        }
        Boolean isHigh = getAdFloor(adId);

        Utils.Log("+++++CALL::" + type + "/" + step + "/" + isHigh+"/"+adId);

        // Throttles only first attempts: with API_APP_ADS_TIME_LOAD "30", a load at 0 s followed
        // by one at 10 s returns BUSY, one at 31 s proceeds. Fallback steps skip the check because
        // they must follow a failure at once, yet still refresh the timestamp.
        if (lastTime.containsKey(type)) {
            if (step == 0 && System.currentTimeMillis() - lastTime.get(type) < Integer.parseInt(Config.API_APP_ADS_TIME_LOAD) * 1000L) {
                Utils.Log("+++++BUSY::" + type + "/step:" + step);
                return;
            }
            lastTime.remove(type);
        }
        lastTime.put(type, System.currentTimeMillis());
        // A unit that has failed ten or more times is skipped straight to the next step without a
        // request; the recursion ends at the first empty id.
        if (failAdsCall.containsKey(adId) && failAdsCall.get(adId) >= 10) {
            Utils.Log("+++++FAILPASS::" + type + "/step:" + step);
            loadAd(type, next_step);
            return;
        }
        Utils.Log("+++++LOAD::" + type + "/step:" + step);

        // Made before the request so click callbacks can find the matching buffer entry through
        // actionClickAds.
        String adUUID = UUID.randomUUID().toString();


        // Exactly one of the blocks below matches a known type; an unknown type makes no request
        // but has already stamped lastTime.
        if (type.equals("admob_native_small")) {
            new AdLoader.Builder(ctx, adId)
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(@NonNull NativeAd ad) {
                            AdsBuffer buffer = new AdsBuffer();
                            buffer.uuid = adUUID;
                            buffer.highFloor = isHigh;
                            buffer.type = "admob_native_small";
                            buffer.admob_native_small = ad;
                            adsBuffer.add(buffer);
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // On failure, moves to the next unit id at once and counts the failure
                            // against this one.
                            loadAd("admob_native_small", next_step);
                            failAd(adId);
                            Utils.Log("+++++FAIL-AD::admob_native_small/step:" + step + "/" + loadAdError.getMessage());
                        }

                        @Override
                        public void onAdClicked() {
                            // Asks for a replacement before the click bookkeeping; the load
                            // actionClickAds then requests for the same type usually falls inside
                            // the step-0 throttle.
                            loadAd("admob_native_small");
                            nativeSmallClick(adUUID);
                        }

                        @Override
                        public void onAdImpression() {
                            nativeSmallImpression(adUUID);
                        }
                    })
                    .build()
                    .loadAd(getAdRequest());
        }

        if (type.equals("admob_banner_small")) {
            // A large-banner AdView is itself the buffered object and is moved into a container at
            // show time.
            AdView ad = new AdView(ctx);
            ad.setAdSize(AdSize.LARGE_BANNER);
            ad.setAdUnitId(adId);
            ad.loadAd(getAdRequest());
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    loadAd("admob_banner_small", next_step);
                    failAd(adId);
                }

                @Override
                public void onAdLoaded() {
                    // Only loaded banners enter the buffer, so getAd never returns a banner still
                    // loading.
                    AdsBuffer buffer = new AdsBuffer();
                    buffer.uuid = adUUID;
                    buffer.highFloor = isHigh;
                    buffer.type = "admob_banner_small";
                    buffer.admob_banner_small = ad;
                    adsBuffer.add(buffer);
                }

                @Override
                public void onAdClicked() {
                    loadAd("admob_banner_small");
                    nativeSmallClick(adUUID);
                }

                @Override
                public void onAdImpression() {
                    nativeSmallImpression(adUUID);
                }
            });
        }


        // Large native slot; a successful load also sets nativeLoaded for nativeIsLoaded.
        if (type.equals("admob_native")) {
            new AdLoader.Builder(ctx, adId)
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(@NonNull NativeAd ad) {
                            AdsBuffer buffer = new AdsBuffer();
                            buffer.uuid = adUUID;
                            buffer.highFloor = isHigh;
                            buffer.type = "admob_native";
                            buffer.admob_native = ad;
                            adsBuffer.add(buffer);
                            nativeLoaded = true;
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            loadAd("admob_native", next_step);
                            failAd(adId);
                        }

                        @Override
                        public void onAdClicked() {
                            loadAd("admob_native");
                            nativeClick(adUUID);
                        }

                        @Override
                        public void onAdImpression() {
                            nativeImpression(adUUID);
                        }
                    })
                    .build()
                    .loadAd(getAdRequest());
        }

        if (type.equals("admob_banner")) {
            AdView ad = new AdView(ctx);
            // Medium-rectangle banner, the last fallback for the large slot in showNative.
            ad.setAdSize(AdSize.MEDIUM_RECTANGLE);
            ad.setAdUnitId(adId);
            ad.loadAd(getAdRequest());
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    loadAd("admob_banner", next_step);
                    failAd(adId);
                }

                @Override
                public void onAdLoaded() {
                    AdsBuffer buffer = new AdsBuffer();
                    buffer.uuid = adUUID;
                    buffer.highFloor = isHigh;
                    buffer.type = "admob_banner";
                    buffer.admob_banner = ad;
                    adsBuffer.add(buffer);
                }

                @Override
                public void onAdClicked() {
                    // Here the click bookkeeping runs before the reload, so the load requested by
                    // actionClickAds goes first and this call is usually throttled.
                    nativeClick(adUUID);
                    loadAd("admob_banner");
                }

                @Override
                public void onAdImpression() {
                    nativeImpression(adUUID);
                }
            });
        }

        // Full-screen rewarded video; these entries carry no highFloor. The reward flag is set by
        // the callback given in showRewarded.
        if (type.equals("admob_rewardedAd")) {
            RewardedAd.load(ctx, adId,
                    getAdRequest(), new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            loadAd("admob_rewardedAd", next_step);
                            failAd(adId);
                        }

                        @Override
                        public void onAdLoaded(@NonNull RewardedAd ad) {
                            AdsBuffer buffer = new AdsBuffer();
                            buffer.uuid = adUUID;
                            buffer.type = "admob_rewardedAd";
                            buffer.admob_rewardedAd = ad;
                            adsBuffer.add(buffer);
                            // A replacement is requested as soon as this ad records an impression,
                            // so the next show has one ready.
                            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdImpression() {
                                    loadAd("admob_rewardedAd");
                                }
                            });
                        }
                    });
        }

        // Same load-and-replace pattern as the rewarded ad above.
        if (type.equals("admob_rewardedInterstitialAd")) {
            RewardedInterstitialAd.load(ctx, adId,
                    getAdRequest(), new RewardedInterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            loadAd("admob_rewardedInterstitialAd", next_step);
                            failAd(adId);
                        }

                        @Override
                        public void onAdLoaded(@NonNull RewardedInterstitialAd ad) {
                            AdsBuffer buffer = new AdsBuffer();
                            buffer.uuid = adUUID;
                            buffer.type = "admob_rewardedInterstitialAd";
                            buffer.admob_rewardedInterstitialAd = ad;
                            adsBuffer.add(buffer);
                            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdImpression() {
                                    loadAd("admob_rewardedInterstitialAd");
                                }
                            });
                        }
                    });
        }

        // Interstitial for showRandom, reloaded on impression like the rewarded types.
        if (type.equals("admob_interstitialAd")) {
            InterstitialAd.load(ctx, adId,
                    getAdRequest(), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            loadAd("admob_interstitialAd", next_step);
                            failAd(adId);
                        }

                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd ad) {
                            AdsBuffer buffer = new AdsBuffer();
                            buffer.uuid = adUUID;
                            buffer.type = "admob_interstitialAd";
                            buffer.admob_interstitialAd = ad;
                            adsBuffer.add(buffer);
                            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdImpression() {
                                    loadAd("admob_interstitialAd");
                                }
                            });
                        }
                    });
        }

        // Portrait app open ad, preloaded by loadAd() and used by openAds and showRandom; its load
        // also sets nativeLoaded.
        if (type.equals("admob_appOpenAd")) {
            AppOpenAd.load(ctx, adId,
                    getAdRequest(),
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            loadAd("admob_appOpenAd", next_step);
                            failAd(adId);
                        }

                        @Override
                        public void onAdLoaded(@NonNull AppOpenAd ad) {
                            AdsBuffer buffer = new AdsBuffer();
                            buffer.uuid = adUUID;
                            buffer.type = "admob_appOpenAd";
                            buffer.admob_appOpenAd = ad;
                            adsBuffer.add(buffer);
                            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdImpression() {
                                    loadAd("admob_appOpenAd");
                                }
                            });
                            nativeLoaded = true;
                        }
                    });

        }

        // MAX renders the small native into a template view built from the binder below and hands
        // back the filled view, which is what gets buffered.
        if(type.equals("max_native_small")) {
            MaxNativeAdLoader loader = new MaxNativeAdLoader(adId, ctx);
            loader.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
                    AdsBuffer buffer = new AdsBuffer();
                    buffer.uuid = adUUID;
                    buffer.type = type;
                    buffer.max_native_small = nativeAdView;
                    adsBuffer.add(buffer);
                }

                @Override
                public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                    // Unlike the MAX full-screen types, native load failures fall through to the
                    // next unit and are counted.
                    loadAd(type, next_step);
                    failAd(adId);
                }

                @Override
                public void onNativeAdClicked(final MaxAd ad) {
                    nativeSmallClick(adUUID);
                }
            });
            // Maps the ids of the small MAX layout to the title, icon, options and call-to-action
            // slots.
            MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder( R.layout.native_ad_small_layout_max )
                    .setTitleTextViewId( R.id.title_text_view )
                    .setIconImageViewId( R.id.icon_image_view )
                    .setOptionsContentViewGroupId(R.id.options_view)
                    .setCallToActionButtonId( R.id.ad_call_to_action )
                    .build();
            // The template is passed to the load call, which fills it.
            MaxNativeAdView ad = new MaxNativeAdView( binder, ctx );
            loader.loadAd(ad);
        }

        // Large MAX native, like the small one but with a media container.
        if(type.equals("max_native")) {
            MaxNativeAdLoader loader = new MaxNativeAdLoader(adId, ctx);
            loader.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
                    AdsBuffer buffer = new AdsBuffer();
                    buffer.uuid = adUUID;
                    buffer.type = type;
                    buffer.max_native = nativeAdView;
                    adsBuffer.add(buffer);
                }

                @Override
                public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                    loadAd(type, next_step);
                    failAd(adId);
                }

                @Override
                public void onNativeAdClicked(final MaxAd ad) {
                    nativeClick(adUUID);
                }
            });
            MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder( R.layout.native_ad_layout_max )
                    .setTitleTextViewId( R.id.title_text_view )
                    .setIconImageViewId( R.id.icon_image_view )
                    .setMediaContentViewGroupId(R.id.media_view_container)
                    .setOptionsContentViewGroupId(R.id.options_view)
                    .setCallToActionButtonId( R.id.ad_call_to_action )
                    .build();
            MaxNativeAdView ad = new MaxNativeAdView( binder, ctx );
            loader.loadAd(ad);
        }

        if(type.equals("max_rewardedAd")) {
            // The cast requires the stored context to be an Activity; any other context throws
            // ClassCastException here.
            MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(adId, (Activity) ctx);
            rewardedAd.setListener(new MaxRewardedAdListener() {
                @Override
                public void onRewardedVideoStarted(MaxAd ad) {}
                @Override
                public void onRewardedVideoCompleted(MaxAd ad) {}

                @Override
                public void onUserRewarded(MaxAd ad, MaxReward reward) {
                    // MAX reports the reward here, so showRewarded does not pass a reward callback
                    // for MAX.
                    adRewarded = true;
                }

                @Override
                public void onAdLoaded(MaxAd ad) {
                    AdsBuffer buffer = new AdsBuffer();
                    buffer.uuid = adUUID;
                    buffer.type = type;
                    buffer.max_rewardedAd = rewardedAd;
                    adsBuffer.add(buffer);
                }

                // Load failures of MAX full-screen ads neither advance to the next unit nor count
                // toward failAdsCall.
                @Override
                public void onAdLoadFailed(String s, MaxError maxError) {}
                @Override
                public void onAdDisplayed(MaxAd ad) {}
                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {}
                @Override
                public void onAdClicked(MaxAd ad) {}
                @Override
                public void onAdHidden(MaxAd ad) {}
            });

            rewardedAd.loadAd();
        }

        if(type.equals("max_interstitialAd")) {
            // A new interstitial object is made per load and the one that loads is buffered; the
            // same Activity cast applies.
            MaxInterstitialAd interstitialAd = new MaxInterstitialAd(adId, (Activity) ctx);
            interstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    AdsBuffer buffer = new AdsBuffer();
                    buffer.uuid = adUUID;
                    buffer.type = type;
                    buffer.max_interstitialAd = interstitialAd;
                    adsBuffer.add(buffer);
                }
                @Override
                public void onAdDisplayed(MaxAd ad) {}
                @Override
                public void onAdHidden(MaxAd ad) {}
                @Override
                public void onAdClicked(MaxAd ad) {}
                @Override
                public void onAdLoadFailed(String s, MaxError maxError) {}
                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {}
            });
            interstitialAd.loadAd();
        }


        // Meta small native uses the banner-style native ad; its error callback is empty, so a
        // failure ends the load for this type.
        if(type.equals("meta_native_small")) {
            NativeBannerAd adMeta = new NativeBannerAd(ctx, adId);
            adMeta.loadAd(
                    adMeta.buildLoadAdConfig()
                            .withAdListener(new NativeAdListener() {
                                @Override
                                public void onMediaDownloaded(Ad ad) {
                                }

                                @Override
                                public void onError(Ad ad, AdError adError) {
                                }

                                @Override
                                public void onAdLoaded(Ad ad) {
                                    AdsBuffer buffer = new AdsBuffer();
                                    buffer.uuid = adUUID;
                                    buffer.type = type;
                                    buffer.meta_native_small = adMeta;
                                    adsBuffer.add(buffer);
                                }

                                @Override
                                public void onAdClicked(Ad ad) {
                                    nativeSmallClick(adUUID);
                                }

                                @Override
                                public void onLoggingImpression(Ad ad) {
                                    nativeSmallImpression(adUUID);
                                }
                            })
                            .build());
        }

        if(type.equals("meta_native")) {
            // Large Meta native; clicks and impressions go through the large-slot handlers.
            com.facebook.ads.NativeAd adMeta = new com.facebook.ads.NativeAd(ctx, adId);
            adMeta.loadAd(
                    adMeta.buildLoadAdConfig()
                            .withAdListener(new NativeAdListener() {
                                @Override
                                public void onMediaDownloaded(Ad ad) {
                                }

                                @Override
                                public void onError(Ad ad, AdError adError) {
                                }

                                @Override
                                public void onAdLoaded(Ad ad) {
                                    AdsBuffer buffer = new AdsBuffer();
                                    buffer.uuid = adUUID;
                                    buffer.type = type;
                                    buffer.meta_native = adMeta;
                                    adsBuffer.add(buffer);
                                }

                                @Override
                                public void onAdClicked(Ad ad) {
                                    nativeClick(adUUID);
                                }

                                @Override
                                public void onLoggingImpression(Ad ad) {
                                    nativeImpression(adUUID);
                                }
                            })
                            .build());
        }

        // Meta rewarded video; the reward flag is set when the video completes.
        if(type.equals("meta_rewardedVideoAd")) {
            RewardedVideoAd adMeta = new RewardedVideoAd(ctx, adId);
            adMeta.loadAd(
                    adMeta.buildLoadAdConfig()
                            .withAdListener(new RewardedVideoAdListener() {

                                @Override
                                public void onRewardedVideoClosed() {
                                }

                                @Override
                                public void onRewardedVideoCompleted() {
                                    adRewarded = true;
                                }

                                @Override
                                public void onError(Ad ad, AdError adError) {

                                }

                                @Override
                                public void onAdLoaded(Ad ad) {
                                    AdsBuffer buffer = new AdsBuffer();
                                    buffer.uuid = adUUID;
                                    buffer.type = type;
                                    buffer.meta_rewardedVideoAd = adMeta;
                                    adsBuffer.add(buffer);
                                }

                                @Override
                                public void onAdClicked(Ad ad) {
                                }

                                @Override
                                public void onLoggingImpression(Ad ad) {
                                }
                            })
                            .build());
        }

        // Meta rewarded interstitial, used by showRewarded; the reward flag is set on completion.
        if(type.equals("meta_rewardedInterstitialAd")) {
            com.facebook.ads.RewardedInterstitialAd adMeta = new com.facebook.ads.RewardedInterstitialAd(ctx, adId);
            adMeta.loadAd(
                    adMeta.buildLoadAdConfig()
                            .withAdListener(new RewardedInterstitialAdListener() {

                                @Override
                                public void onRewardedInterstitialClosed() {
                                }

                                @Override
                                public void onRewardedInterstitialCompleted() {
                                    adRewarded = true;
                                }

                                @Override
                                public void onError(Ad ad, AdError adError) {

                                }

                                @Override
                                public void onAdLoaded(Ad ad) {
                                    AdsBuffer buffer = new AdsBuffer();
                                    buffer.uuid = adUUID;
                                    buffer.type = type;
                                    buffer.meta_rewardedInterstitialAd = adMeta;
                                    adsBuffer.add(buffer);
                                }

                                @Override
                                public void onAdClicked(Ad ad) {
                                }

                                @Override
                                public void onLoggingImpression(Ad ad) {
                                }
                            })
                            .build());
        }

        // Meta interstitial, the last interstitial tried by showRandom.
        if(type.equals("meta_interstitialAd")) {
            com.facebook.ads.InterstitialAd interstitialAd = new com.facebook.ads.InterstitialAd(ctx, adId);
            InterstitialAdListener listenerMeta = new InterstitialAdListener() {

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                }

                @Override
                public void onError(Ad ad, AdError adError) {

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    AdsBuffer buffer = new AdsBuffer();
                    buffer.uuid = adUUID;
                    buffer.type = type;
                    buffer.meta_interstitialAd = interstitialAd;
                    adsBuffer.add(buffer);
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            };
            interstitialAd.loadAd(
                    interstitialAd.buildLoadAdConfig()
                            .withAdListener(listenerMeta)
                            .build());
        }

    }

    /**
     * Alternates full-screen formats: after an app open ad, or at first, it tries AdMob, MAX then
     * Meta interstitials; otherwise, or when none is buffered, an app open ad. With nothing to
     * show it opens BillingActivity and returns false. Returns true without showing anything when
     * ads are off.
     */
    public Boolean showRandom(Activity ctx) {
        if (Constant.NO_ADS) return true;
        if (lastRandom != 1) {
            // Each getAd call counts an impression on the entry it returns and may start loads, so
            // probing a network has side effects even when nothing is shown.
            AdsBuffer ad = getAd("admob_interstitialAd");
            if (ad != null) {
                ad.admob_interstitialAd.show(ctx);
                lastRandom = 1;
                return true;
            }
            ad = getAd("max_interstitialAd");
            // A MAX entry that is not ready is skipped here, but getAd has already counted its
            // impression, so it is retired on the next lookup.
            if (ad != null && ad.max_interstitialAd.isReady()) {
                ad.max_interstitialAd.showAd();
                lastRandom = 1;
                return true;
            }
            ad = getAd("meta_interstitialAd");
            if (ad != null) {
                ad.meta_interstitialAd.show();
                lastRandom = 1;
                return true;
            }
        }
        AdsBuffer ad = getAd("admob_appOpenAd");
        if (ad != null) {
            ad.admob_appOpenAd.show(ctx);
            lastRandom = 0;
            return true;
        } else {
            // After an interstitial with no app open ad ready, the alternation is reset and the
            // interstitials are tried again. Recursion stops after one round because lastRandom is
            // 0 by then: if that call also finds nothing, the app open branch fails again and
            // falls through to billing.
            if(lastRandom == 1){
                lastRandom = 0;
                return showRandom(ctx);
            }
        }

        // Reached only when no full-screen ad of any kind could be shown.
        Intent intent = new Intent(ctx, BillingActivity.class);
        ctx.startActivity(intent);

        return false;
    }

    /**
     * Alternates between rewarded videos (AdMob, then MAX) and rewarded interstitials (AdMob, then
     * Meta), using lastWasReward the way showRandom uses lastRandom. Returns false when nothing
     * could be shown; unlike showRandom it opens no other screen.
     */
    public Boolean showRewarded(Activity ctx) {
        if (Constant.NO_ADS) return true;
        if(!lastWasReward) {
            AdsBuffer adReward = getAd("admob_rewardedAd");
            if (adReward != null) {
                // AdMob reports the reward only through this callback, which sets the flag read by
                // adIsRewarded.
                adReward.admob_rewardedAd.show(ctx, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        // Handle the reward.
                        adRewarded = true;
                    }
                });
                lastWasReward = true;
                return true;
            }
            adReward = getAd("max_rewardedAd");
            if (adReward != null && adReward.max_rewardedAd.isReady()) {
                adReward.max_rewardedAd.showAd();
                lastWasReward = true;
                return true;
            }
        }
        AdsBuffer adReward = getAd("admob_rewardedInterstitialAd");
        if (adReward != null) {
            adReward.admob_rewardedInterstitialAd.show(ctx, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Handle the reward.
                    adRewarded = true;
                }
            });
            lastWasReward = false;
            return true;
        }
        adReward = getAd("meta_rewardedInterstitialAd");
        if (adReward != null) {
            adReward.meta_rewardedInterstitialAd.show();
            lastWasReward = false;
            return true;
        }
        // After a rewarded video with no rewarded interstitial ready, the flag is reset and one
        // more round is tried, starting with the rewarded videos.
        if(lastWasReward){
            lastWasReward = false;
            return showRewarded(ctx);
        }
        return false;
    }

    /**
     * Large slot of the current screen; returns whether an ad was placed.
     */
    public Boolean showNative(Activity ctx) {
        return showNative(ctx, "large");
    }

    public void showNativeSmall(Activity ctx) {
        showNative(ctx, "small");
    }

    /**
     * Refreshes the small slot when nothing is shown in it yet or on every ADS_NATIVE_SLIDE-th
     * position: with "5", positions 0, 5, 10 refresh and the others keep the current ad once one
     * was shown. A value of "0" makes the modulo throw ArithmeticException.
     */
    public void showNativeSmall(Activity ctx, int pos) {
        if (!nativeSmallActive || pos % Integer.parseInt(Config.ADS_NATIVE_SLIDE) == 0) {
            nativeSmallActive = showNative(ctx, "small");
        }
    }

    /**
     * "large" and "large_down" use the activity's R.id.ad_box container, every other type the
     * small one.
     */
    public Boolean showNative(Activity ctx, String type) {
        return showNative((FrameLayout) ctx.findViewById(type.equals("large") || type.equals("large_down") ? R.id.ad_box : R.id.ad_box_small),
                type);
    }

    /**
     * Tries AdMob native, MAX native, Meta native and AdMob banner in that order; the first that
     * places an ad wins. Exceptions are caught and logged, and the result is whatever show held
     * when the exception was thrown, false if the first attempt threw.
     */
    public Boolean showNative(FrameLayout output, String type) {
        if (Constant.NO_ADS) return true;
        Boolean show = false;
        try {
            show = _showNative(output, type);
            if (!show) show = _showNativeMax(output, type);
            if (!show) show = _showNativeMeta(output, type);
            if (!show) show = _showNativeBanner(output, type);
        } catch (Exception e) {
            Utils.Log(e.getMessage());
        }
        return show;
    }

    /**
     * Binds a buffered AdMob native ad into a freshly inflated layout: large, large_down, or small
     * for any other type. Returns false when no ad of that size is buffered, leaving the container
     * untouched.
     */
    private Boolean _showNative(FrameLayout output, String type) {
        Boolean show = false;
        NativeAd ad = null;
        if (type.equals("large") || type.equals("large_down")) {
            AdsBuffer buffer = getAd("admob_native");
            if (buffer == null) return false;
            ad = buffer.admob_native;
        } else {
            AdsBuffer buffer = getAd("admob_native_small");
            if (buffer == null) return false;
            ad = buffer.admob_native_small;
        }
        NativeAdView adView = (NativeAdView) LayoutInflater.from(ctx)
                .inflate(type.equals("large") ? R.layout.native_ad_layout :
                                (type.equals("large_down") ? R.layout.native_ad_down_layout : R.layout.native_ad_small_layout)
                        , output, false);

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());

        // With no call-to-action text the button is hidden but keeps its space.
        if (ad.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            // Only mode "2" shows the advertiser's call-to-action text; other modes keep the text
            // set in the layout.
            if(Config.API_APP_ADS_MODE.equals("2")) {
                ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
            }
        }

        if (ad.getIcon() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Only the large layouts have a media view.
        if (type.equals("large") || type.equals("large_down")) {
            adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
            adView.getMediaView().setMediaContent(ad.getMediaContent());
        }

        // Registers the ad with its view after all asset views are assigned, which AdMob needs to
        // track impressions and clicks on them.
        adView.setNativeAd(ad);

        output.setVisibility(View.VISIBLE);
        output.removeAllViews();
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        output.addView(adView);

        show = true;

        return show;
    }

    /**
     * Places a pre-rendered MAX native view. Since native entries are reused until retired, the
     * same view may still sit in an earlier container, so it is detached from there first.
     */
    private Boolean _showNativeMax(FrameLayout output, String type){
        Boolean show = false;
        MaxNativeAdView adView = null;
        if (type.equals("large") || type.equals("large_down")) {
            AdsBuffer buffer = getAd("max_native");
            if (buffer == null) return false;
            adView = buffer.max_native;
        } else {
            AdsBuffer buffer = getAd("max_native_small");
            if (buffer == null) return false;
            adView = buffer.max_native_small;
        }
        output.setVisibility(View.VISIBLE);
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        output.removeAllViews();
        output.addView(adView);
        // Mode "1" replaces the call-to-action text with app strings: the pre-open label for the
        // small slot, continue for the large.
        if(Config.API_APP_ADS_MODE.equals("1")) {
            Button callToAction = adView.findViewById(R.id.ad_call_to_action);
            int value = R.string.preopen_btn;
            if (type.equals("large") || type.equals("large_down")) value = R.string.continue_btn;
            callToAction.setText(value);
        }
        show = true;
        return show;
    }

    /**
     * Builds a Meta native layout on each call and binds the buffered ad to it; the large branch
     * adds body text and media, the small branch uses only the icon.
     */
    private Boolean _showNativeMeta(FrameLayout output, String type) {
        Boolean show = false;
        NativeAdLayout adMetaLayout;
        LinearLayout adMetaView;

        if (type.equals("large") || type.equals("large_down")) {
            AdsBuffer buffer = getAd("meta_native");
            if (buffer == null) return false;
            com.facebook.ads.NativeAd adMeta = buffer.meta_native;

            adMetaLayout = new NativeAdLayout(ctx);
            adMetaView = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.native_ad_layout_meta, adMetaLayout, false);
            adMetaLayout.addView(adMetaView);
            output.setVisibility(View.VISIBLE);
            if (adMetaLayout.getParent() != null) {
                ((ViewGroup) adMetaLayout.getParent()).removeView(adMetaLayout);
            }
            output.removeAllViews();
            output.addView(adMetaLayout);
            // The same ad object may be shown again in a new layout, so its old view binding is
            // dropped before registering the new one.
            adMeta.unregisterView();

            RelativeLayout adChoicesContainer = adMetaView.findViewById(R.id.ad_choices_container);
            // Meta's ad-choices control, placed first in its container.
            AdOptionsView adOptionsView = new AdOptionsView(ctx, adMeta, adMetaLayout);
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);

            com.facebook.ads.MediaView nativeAdIcon = adMetaView.findViewById(R.id.native_ad_icon);
            com.facebook.ads.MediaView nativeAdMedia = adMetaView.findViewById(R.id.native_ad_media);
            TextView nativeAdTitle = adMetaView.findViewById(R.id.native_ad_title);
            TextView nativeAdSocialContext = adMetaView.findViewById(R.id.native_ad_social_context);
            TextView nativeAdBody = adMetaView.findViewById(R.id.native_ad_body);
            TextView sponsoredLabel = adMetaView.findViewById(R.id.native_ad_sponsored_label);
            Button nativeAdCallToAction = adMetaView.findViewById(R.id.ad_call_to_action);

            if(Config.API_APP_ADS_MODE.equals("2")) {
                nativeAdCallToAction.setText(adMeta.getAdCallToAction());
            }
            nativeAdCallToAction.setVisibility(
                    adMeta.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);

            nativeAdTitle.setText(adMeta.getAdvertiserName());
            nativeAdBody.setText(adMeta.getAdBodyText());
            nativeAdSocialContext.setText(adMeta.getAdSocialContext());
            sponsoredLabel.setText(adMeta.getSponsoredTranslation());
            // Only the title and call-to-action button respond to clicks, besides the media and
            // icon passed to the registration.
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(nativeAdTitle);
            clickableViews.add(nativeAdCallToAction);
            adMeta.registerViewForInteraction(adMetaView, nativeAdMedia, nativeAdIcon, clickableViews);
            show = true;
        } else {
            AdsBuffer buffer = getAd("meta_native_small");
            if (buffer == null) return false;
            NativeBannerAd adMeta = buffer.meta_native_small;

            adMetaLayout = new NativeAdLayout(ctx);
            adMetaView = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.native_ad_small_layout_meta, adMetaLayout, false);
            adMetaLayout.addView(adMetaView);
            output.setVisibility(View.VISIBLE);
            if (adMetaLayout.getParent() != null) {
                ((ViewGroup) adMetaLayout.getParent()).removeView(adMetaLayout);
            }
            output.removeAllViews();
            output.addView(adMetaLayout);
            // Same rebinding reason as the large branch above.
            adMeta.unregisterView();

            RelativeLayout adChoicesContainer = adMetaView.findViewById(R.id.ad_choices_container);
            AdOptionsView adOptionsView = new AdOptionsView(ctx, adMeta, adMetaLayout);
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);

            com.facebook.ads.MediaView nativeAdIcon = adMetaView.findViewById(R.id.native_ad_icon);
            TextView nativeAdTitle = adMetaView.findViewById(R.id.native_ad_title);
            TextView nativeAdSocialContext = adMetaView.findViewById(R.id.native_ad_social_context);
            TextView sponsoredLabel = adMetaView.findViewById(R.id.native_ad_sponsored_label);
            Button nativeAdCallToAction = adMetaView.findViewById(R.id.ad_call_to_action);
            if(Config.API_APP_ADS_MODE.equals("2")) {
                nativeAdCallToAction.setText(adMeta.getAdCallToAction());
            }
            nativeAdCallToAction.setVisibility(
                    adMeta.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);

            nativeAdTitle.setText(adMeta.getAdvertiserName());
            nativeAdSocialContext.setText(adMeta.getAdSocialContext());
            sponsoredLabel.setText(adMeta.getSponsoredTranslation());
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(nativeAdTitle);
            clickableViews.add(nativeAdCallToAction);
            // Small ads register only the icon; this form has no media view.
            adMeta.registerViewForInteraction(adMetaView, nativeAdIcon, clickableViews);
            show = true;
        }

        return show;
    }

    /**
     * Last fallback: moves a buffered AdMob AdView into the container, detaching it from any
     * earlier parent since banners are also reused across shows.
     */
    private Boolean _showNativeBanner(FrameLayout output, String type) {
        Boolean show = false;
        AdView ad = null;
        if (type.equals("large") || type.equals("large_down")) {
            AdsBuffer buffer = getAd("admob_banner");
            if (buffer == null) return false;
            ad = buffer.admob_banner;
        } else {
            AdsBuffer buffer = getAd("admob_banner_small");
            if (buffer == null) return false;
            ad = buffer.admob_banner_small;
        }
        output.setVisibility(View.VISIBLE);
        if (ad.getParent() != null) {
            ((ViewGroup) ad.getParent()).removeView(ad);
        }
        output.removeAllViews();
        output.addView(ad);

        show = true;

        return show;
    }

    /**
     * On app open, shows a buffered app open ad or, with sponsored mode "1", the sponsored dialog
     * instead; other modes show nothing.
     */
    public void openAds(Activity ctx) {
        if (Constant.NO_ADS) return;
        AdsBuffer ad = getAd("admob_appOpenAd");
        if (ad != null) {
            ad.admob_appOpenAd.show(ctx);
        } else {
            if (Config.API_APP_SPONSORED_MODE.equals("1")) {
                sponsoredDialog(ctx);
            }
        }
    }

    /**
     * Restarts the back-press counter, then shows the dialog in mode "1" or a full-screen ad in
     * mode "2"; other mode values show nothing.
     */
    public void sponsoredAds(Activity ctx) {
        if (Constant.NO_ADS) return;
        stepShowBack = 1;
        if (Config.API_APP_SPONSORED_MODE.equals("1")) {
            sponsoredDialog(ctx);
        } else if (Config.API_APP_SPONSORED_MODE.equals("2")) {
            showRandom(ctx);
        }
    }

    /**
     * Fires on every API_APP_SCROLL_H_ADS-th horizontal position, never at 0: with "4", positions
     * 4, 8, 12.
     */
    public void showScrollHAds(Activity ctx, int pos) {
        if (Constant.NO_ADS) return;
        if (pos > 0 && pos % Integer.parseInt(Config.API_APP_SCROLL_H_ADS) == 0) {
            sponsoredAds(ctx);
        }
    }

    /**
     * Same rule for vertical paging, using API_APP_SCROLL_V_ADS.
     */
    public void showScrollPageAds(Activity ctx, int pos) {
        if (Constant.NO_ADS) return;
        if (pos > 0 && pos % Integer.parseInt(Config.API_APP_SCROLL_V_ADS) == 0) {
            sponsoredAds(ctx);
        }
    }

    /**
     * Post-increment test: with API_APP_BACK_ADS "3" and the counter at 0, the first back shows an
     * ad and sponsoredAds sets the counter to 1; backs then read 1 and 2 and show nothing, and the
     * one reading 3 shows again, so every third back after the first.
     */
    public void showBackAds(Activity ctx) {
        if (Constant.NO_ADS) return;
        if (stepShowBack++ % Integer.parseInt(Config.API_APP_BACK_ADS) == 0) {
            sponsoredAds(ctx);
        }
    }

    /**
     * Shows the large native ad in a non-cancelable dialog at 90% of the screen width, or falls
     * back to showRandom when no native ad could be placed. When API_APP_ADS_TIME_SHOW is positive
     * the close button stays hidden behind a loading indicator for that many seconds.
     */
    public void sponsoredDialog(Activity ctx) {
        if (Constant.NO_ADS) return;
        stepShowBack = 1;
        // Never opens a second copy while one is on screen.
        if (sponsoredDialog != null && sponsoredDialog.isShowing()) return;
        View view = ctx.getLayoutInflater().inflate(R.layout.dialog_sponsored, null);
        int width = (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.9);
        view.setMinimumWidth(width);

        sponsoredDialog = new Dialog(ctx, R.style.DialogCustomTheme);
        sponsoredDialog.setCancelable(false);
        sponsoredDialog.setContentView(view);
        ImageView WindowClose = sponsoredDialog.findViewById(R.id.WindowClose);

        WindowClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sponsoredDialog.dismiss();
            }
        });
        // The ad is placed before show() so the dialog only appears with content.
        Boolean displayState = showNative((FrameLayout) sponsoredDialog.findViewById(R.id.ad_box), "large");
        if (displayState) {
            sponsoredDialog.show();
            if (Integer.parseInt(Config.API_APP_ADS_TIME_SHOW) > 0) {
                sponsoredDialog.findViewById(R.id.WindowCloseLoading).setVisibility(View.VISIBLE);
                sponsoredDialog.findViewById(R.id.WindowClose).setVisibility(View.GONE);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // The dialog may have been closed by an ad click before the delay ends, so
                        // the close button is restored only if it is still open.
                        if (sponsoredDialog != null && sponsoredDialog.isShowing()) {
                            sponsoredDialog.setCancelable(true);
                            sponsoredDialog.findViewById(R.id.WindowCloseLoading).setVisibility(View.GONE);
                            sponsoredDialog.findViewById(R.id.WindowClose).setVisibility(View.VISIBLE);
                        }
                    }
                }, Integer.parseInt(Config.API_APP_ADS_TIME_SHOW) * 1000L);

                // Each display with no click recorded yet lengthens the next delay by one second:
                // "3" becomes "4". actionClickAds resets it to the initial value.
                if(!trackAdsClicked) Config.API_APP_ADS_TIME_SHOW = String.valueOf(Integer.parseInt(Config.API_APP_ADS_TIME_SHOW)+1);
            }
        } else {
            showRandom(ctx);
        }
    }

    /**
     * Opens a download dialog with a progress indicator at once, then after API_APP_DOWN_ADS
     * seconds shows the ready text and a large native ad in it. actionClickAds sets that delay to
     * "0", so after any ad click the swap happens on the next message-loop turn.
     */
    public void downloadDialog(Activity ctx) {
        if(Constant.NO_ADS) return;
        stepShowBack = 1;
        if (downloadDialog != null && downloadDialog.isShowing()) return;
        View view = ctx.getLayoutInflater().inflate(R.layout.dialog_download, null);
        int width = (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.9);
        view.setMinimumWidth(width);

        downloadDialog = new Dialog(ctx, R.style.DialogCustomTheme);
        downloadDialog.setCancelable(false);
        downloadDialog.setContentView(view);
        ImageView WindowClose = downloadDialog.findViewById(R.id.WindowClose);

        WindowClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadDialog.dismiss();
            }
        });

        downloadDialog.show();
        Handler handler = new Handler();
        // Skipped when the dialog was already closed, so no ad is drawn into a dismissed dialog.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    downloadDialog.findViewById(R.id.DownProgress).setVisibility(View.GONE);
                    ((TextView) downloadDialog.findViewById(R.id.DownText)).setText(R.string.ready_downloading);
                    showNative((FrameLayout) downloadDialog.findViewById(R.id.ad_box), "large_down");
                    if(Config.API_APP_ADS_MODE.equals("1")) {
                        // The lookup searches the whole dialog, so it finds the call-to-action
                        // button inside whichever ad layout was placed; null when no ad was placed
                        // or the layout has none.
                        View downButton = downloadDialog.findViewById(R.id.ad_call_to_action);
                        if (downButton != null) {
                            ((Button) downloadDialog.findViewById(R.id.ad_call_to_action)).setText(R.string.preopen_btn);
                        }
                    }
                }
            }
        }, Integer.parseInt(Config.API_APP_DOWN_ADS) * 1000L);
    }

    /**
     * True while either ad dialog is on screen.
     */
    public Boolean isBusyDialog() {
        if (sponsoredDialog != null && sponsoredDialog.isShowing()) return true;
        if (downloadDialog != null && downloadDialog.isShowing()) return true;
        return false;
    }


}
