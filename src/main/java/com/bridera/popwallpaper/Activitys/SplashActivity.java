/*
 * Runs the launch screen: it works out the screen size, gathers ad consent, then starts deep-link,
 * ads, billing, remote config and install-referrer work, and finally opens the main screen.
 * Control flows through callbacks in a fixed chain: getConsent leads to initAppData, then
 * getConfigs, then getAppConfigs, then createTimer, then startMainActivity. Results are shared
 * through the static Constant and Config fields and through PrefManager. When the config cannot be
 * loaded or checked, a retry dialog restarts the whole chain from the consent step.
 */
package com.bridera.popwallpaper.Activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.common.base.Strings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.bridera.popwallpaper.Adapters.AdapterSlider;
import com.bridera.popwallpaper.Config;
import com.bridera.popwallpaper.Models.SliderItem;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.AdManager;
import com.bridera.popwallpaper.Utils.BillingManager;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.bridera.popwallpaper.Utils.Utils;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Created in onCreate before the chain starts, because both initAppData and createTimer use
     * it.
     */
    AdManager adManager;
    PrefManager prf;
    /**
     * Set on each timer tick and cleared in onFinish; nothing in this class reads it.
     */
    private long secondsRemaining;
    /**
     * Language code of the default locale, captured once in onCreate; it is sent with the config
     * request and copied into Config.APP_LOCALE.
     */
    private String appLocale;
    /**
     * Counts failed config attempts; networkMessage increments it and nothing in this class resets
     * it, so retries keep counting up.
     */
    int tryLoad = 0;
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    SliderView sliderView;
    private AdapterSlider adapter;
    private ConsentInformation consentInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spalsh);
        // Prefs, analytics and the ad manager are created here before initApp, because the later
        // callbacks use all three.
        prf = PrefManager.getInstance(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        adManager = AdManager.getInstance(this);
        mFirebaseAnalytics.logEvent("stats_init", null);

        appLocale = Locale.getDefault().getLanguage();
        setScreenSize();
        initApp();
    }

    /**
     * Stores the full screen size in Constant so that other screens can read it. IS_LOADED is set
     * only when every step succeeds; any exception leaves it unchanged and logs a screen_exception
     * event instead.
     */
    private void setScreenSize() {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The navigation bar height is added back so that h is the physical height rather than
            // the usable height.
            int h = displayMetrics.heightPixels + getNavigationBarHeight();
            int w = displayMetrics.widthPixels;
            int[] r = Utils.ratio(h, w);
            Constant.SCREEN_SIZE_H = h;
            Constant.SCREEN_SIZE_W = w;
            Constant.SCREEN_SIZE_AH = r[0];
            Constant.SCREEN_SIZE_AW = r[1];
            Constant.SCREEN_ASPECT = r[0] + "x" + r[1];
            // Width over height as text, for example 1080 / 2340 gives "0.4615385".
            Constant.SCREEN_ASPECT_RATIO = String.valueOf((float) w / h);
            Constant.setAspect();
            Constant.IS_LOADED = true;
        } catch (Exception e) {
            mFirebaseAnalytics.logEvent("screen_exception", null);
        }

    }

    /**
     * The bar height is taken as real height minus usable height. For example, a real height of
     * 2400 and a usable height of 2274 give 126. If the real height is not larger, or the device
     * is below API 17 (where getRealMetrics is missing), it returns 0.
     */
    private int getNavigationBarHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            // getRealMetrics overwrites the same metrics object, so usableHeight has to be read
            // first.
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight) {
                return realHeight - usableHeight;
            } else {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Retry from the network dialog comes back through here, so every attempt runs the consent
     * step again.
     */
    private void initApp() {
        getConsent();
    }

    /**
     * Starts several asynchronous jobs in sequence. The end event is logged as soon as they have
     * been started, not when they finish. Only getConfigs leads on to the main screen.
     */
    private void initAppData() {
        mFirebaseAnalytics.logEvent("stats_init_data_start", null);
        getDynamicLink();
        adManager.initAd();
        BillingManager.getInstance(this).initBilling();
        getConfigs();
        getReferer();
        mFirebaseAnalytics.logEvent("stats_init_data_end", null);

    }

    /**
     * Every outcome ends in initAppData: a consent update error, a form error, a thrown exception,
     * or a form that completes normally. This means the app carries on even when consent is
     * unavailable.
     */
    private void getConsent() {
        mFirebaseAnalytics.logEvent("stats_init_consent", null);
        try {
            ConsentRequestParameters params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();
            consentInformation = UserMessagingPlatform.getConsentInformation(this);
            consentInformation.requestConsentInfoUpdate(
                    this,
                    params,
                    () -> {
                        // The consent information state was updated; show the form if one is required.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                this,
                                loadAndShowError -> {
                                    if (loadAndShowError != null) {
                                        initAppData();
                                    } else {
                                        // The IAB TCF consent strings are read from the default
                                        // shared preferences. If either string is empty or exactly
                                        // "0", HAS_CONSENT is stored as false; otherwise it is
                                        // stored as true.
                                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                                        String PCString = sharedPref.getString("IABTCF_PurposeConsents", "");
                                        String VCString = sharedPref.getString("IABTCF_VendorConsents", "");
                                        if (PCString.isEmpty() || VCString.isEmpty() || PCString.equals("0") || VCString.equals("0")) {
                                            prf.setBoolean("HAS_CONSENT", false);
                                        } else {
                                            prf.setBoolean("HAS_CONSENT", true);
                                        }
                                        initAppData();
                                    }
                                });

                    },
                    requestConsentError -> {
                        // Consent gathering failed.
                        initAppData();
                    });
        } catch (Exception e) {
            initAppData();
        }
    }

    /**
     * The dialog is shown only while the activity is alive, so that showing it on a finishing
     * screen does not fail. It cannot be cancelled, so the user must choose Retry, which restarts
     * the whole chain, or Close, which finishes the splash.
     */
    private void networkMessage() {
        tryLoad++;
        if (!isDestroyed() && !isFinishing()) {
            new AlertDialog.Builder(this, R.style.DialogAlertTheme)
                    .setMessage(R.string.no_internet)
                    .setPositiveButton(R.string.retry_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            initApp();
                        }
                    })
                    .setNegativeButton(R.string.close_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * The referrer client connects asynchronously. The URL is logged to Firebase and to
     * MyApplication only when it is not empty. A disconnect triggers no reconnect.
     */
    private void getReferer() {
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {

                            String referrerUrl = referrerClient.getInstallReferrer().getInstallReferrer();
                            if (!referrerUrl.isEmpty()) {
                                Bundle bundle = new Bundle();
                                bundle.putString("url", referrerUrl);
                                mFirebaseAnalytics.logEvent("install_referer", bundle);
                                MyApplication.getInstance().simpleEvent("install_referer", referrerUrl);
                            }

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        break;
                }
                // The referrer is read once, so the service connection is ended here.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * Parses the dynamic link path by position. For "/app/keyword/cats", split("/") gives ["",
     * "app", "keyword", "cats"], so the mode is "keyword" and the key is "cats". The modes
     * "keyword" and "keyword-player" also set the search keyword. Any other non-empty mode stores
     * only the mode and the key. A path that is too short throws, and the empty catch ignores it.
     */
    private void getDynamicLink() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        String deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink().getPath();
                            String[] arrLink = deepLink.split("/");
                            try {
                                MyApplication.getInstance().simpleEvent("install_referer", "DynamicLink-" + arrLink[2] + "-" + arrLink[3]);
                                if (arrLink[2].equals("keyword")) {
                                    Constant.DATA_DLINK_MODE = arrLink[2];
                                    Constant.DATA_DLINK_KEY = arrLink[3];
                                    Constant.setKeyword(arrLink[3]);
                                } else if (arrLink[2].equals("keyword-player")) {
                                    Constant.DATA_DLINK_MODE = arrLink[2];
                                    Constant.DATA_DLINK_KEY = arrLink[3];
                                    Constant.setKeyword(arrLink[3]);
                                } else if (!arrLink[2].isEmpty()) {
                                    Constant.DATA_DLINK_MODE = arrLink[2];
                                    Constant.DATA_DLINK_KEY = arrLink[3];
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });
    }

    /**
     * Runs only after the config has loaded, so Config.APP_INTRO already holds the server value.
     * An empty value leaves the slider unset. Otherwise the value is parsed as a JSON array of
     * image URLs.
     */
    private void getIntro() {
        if (Config.APP_INTRO.isEmpty()) {
            return;
        }
        sliderView = findViewById(R.id.imageSlider);
        adapter = new AdapterSlider(this);
        sliderView.setSliderAdapter(adapter);
        sliderView.setIndicatorAnimation(IndicatorAnimationType.WORM); //set indicator animation
        sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        sliderView.setAutoCycleDirection(0);
        sliderView.setIndicatorSelectedColor(Color.WHITE);
        sliderView.setIndicatorUnselectedColor(Color.GRAY);
        sliderView.setScrollTimeInSec(4);
        sliderView.setAutoCycle(true);
        sliderView.startAutoCycle();
        // If parsing fails partway through, the images added before the failure stay in the slider
        // and the error is ignored.
        try {
            JSONArray introImgArr = new JSONArray(Config.APP_INTRO);
            for (int i = 0; i < introImgArr.length(); i++) {
                SliderItem sliderItem = new SliderItem();
                sliderItem.setImageUrl(introImgArr.getString(i));
                adapter.addItem(sliderItem);
            }
        } catch (Exception e) {
        }
    }

    private void getConfigs() {
        mFirebaseAnalytics.logEvent("stats_init_configs", null);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Fetched values are reused for up to an hour before another network fetch is made.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig
                .fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        // Success means the fetch completed, even if nothing new was activated;
                        // the remote URLs are used then, and the local defaults on error, cancel
                        // or failure. Only this listener asks for the app config, so it is asked
                        // once; the cancel and failure listeners just log.
                        if (task.isSuccessful()) {
                            // The remote "resources" value becomes the download base URL that is
                            // stored in prefs for later sync.
                            prf.setString("API_URL_SYNC_DOWN", mFirebaseRemoteConfig.getString("resources"));
                            getAppConfigs(
                                    mFirebaseRemoteConfig.getString("config"),
                                    mFirebaseRemoteConfig.getString("debugVer")
                            );
                        } else {
                            mFirebaseAnalytics.logEvent("error_firebase_config", null);
                            prf.setString("API_URL_SYNC_DOWN", Config.API_URL_RESOURCES);
                            getAppConfigs(Config.API_URL_CONFIGS, "");
                        }
                    }
                })
                .addOnCanceledListener(this, new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        mFirebaseAnalytics.logEvent("error_firebase_config_canceled", null);
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        mFirebaseAnalytics.logEvent("error_firebase_config_failure", null);
                    }
                });
    }

    /**
     * A debugVer that parses to 273 turns on Constant.DEBUG_VER and Constant.NO_LOCK. A value that
     * is null or empty skips this check.
     */
    private void getAppConfigs(String apiUrlConf, String debugVer) {
        mFirebaseAnalytics.logEvent("stats_init_app_configs", null);
        Config.APP_LOCALE = appLocale;
        if (!Strings.isNullOrEmpty(debugVer) && Integer.parseInt(debugVer) == 273) {
            Constant.DEBUG_VER = true;
            Constant.NO_LOCK = true;
        }
        JsonObjectRequest _objectRequest = new JsonObjectRequest(
                Request.Method.GET,
                (apiUrlConf +
                        "?do=1" +
                        "&rand=" + System.currentTimeMillis() +
                        "&locale=" + appLocale +
                        "&ver=273"),
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Config.setConfigs(response);
                    prf.setString("API_CONF", response.toString());
                    prf.setString("VR_PARAMS", response.getString("vr.params_v3"));
                    prf.setString("APP_ADS", response.getString("app.ads"));
                    // The main flow continues only when the response token equals this fixed
                    // string. Any other token is logged and shows the retry dialog.
                    if ("YOUR_CONFIG_TOKEN".equals(response.getString("token"))) {
                        createTimer(Config.COUNTER_TIME);
                    } else {
                        mFirebaseAnalytics.logEvent("error_token_config", null);
                        networkMessage();
                    }
                } catch (Exception e) {
                    // In dev mode the error is rethrown so that the app crashes. Otherwise it is
                    // logged to Firebase and the retry dialog is shown.
                    if (Constant.DEV_MODE) {
                        throw new RuntimeException(e.getMessage());
                    } else {
                        Utils.eLog(e.getMessage());
                        Bundle bundle = new Bundle();
                        bundle.putString("message", e.getMessage());
                        mFirebaseAnalytics.logEvent("error_set_config", bundle);
                        networkMessage();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The attempt number in the event name is capped at 10; for example, tryLoad 14
                // logs error_get_config_10. tryLoad is incremented only afterwards in
                // networkMessage, so the first failure logs error_get_config_0.
                mFirebaseAnalytics.logEvent("error_get_config_" + ((tryLoad <= 10) ? tryLoad : 10), null);
                networkMessage();
            }
        });
        MyApplication.getInstance().addToRequestQueue(_objectRequest);
    }

    /**
     * The seconds argument is the longest wait before the main screen opens. A user with the
     * stored NO_ADS flag gets Constant.NO_ADS set; anyone else starts an ad load that the timer
     * watches.
     */
    private void createTimer(long seconds) {
        mFirebaseAnalytics.logEvent("stats_init_timer", null);
        getIntro();
        if (prf.getBoolean("NO_ADS")) {
            Constant.NO_ADS = true;
        } else {
            adManager.loadAd();
        }
        final CountDownTimer countDownTimer =
                new CountDownTimer(seconds * 1000, 1000 * 2) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Rounds up to whole seconds; for example, 4500 ms left gives 4 + 1 = 5.
                        secondsRemaining = ((millisUntilFinished / 1000) + 1);
                        if (prf.getBoolean("NO_ADS")) {
                            // The timer ends early when NO_ADS is set or when a native ad has
                            // loaded. Cancelling first stops further ticks before the main screen
                            // is opened by hand.
                            cancel();
                            onFinish();
                        } else if (AdManager.nativeIsLoaded()) {
                            cancel();
                            onFinish();
                        }
                    }

                    @Override
                    public void onFinish() {
                        secondsRemaining = 0;
                        startMainActivity();
                    }
                };
        countDownTimer.start();
    }

    /**
     * finish() takes the splash off the back stack, so pressing Back in MainActivity does not
     * return here.
     */
    public void startMainActivity() {
        mFirebaseAnalytics.logEvent("stats_init_main", null);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * Left empty so that Back does nothing while the splash chain is running.
     */
    @Override
    public void onBackPressed() {

    }
}
