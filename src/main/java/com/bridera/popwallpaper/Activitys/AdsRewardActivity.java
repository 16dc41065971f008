/*
 * Runs a rewarded-ad step and reports success to its caller with result code 3. It may first show
 * a native ad and wait Config.ADS_UNLOCK_COUNTER_TIME seconds, then asks AdManager for a rewarded
 * ad. When no rewarded ad can be shown, it either runs the consent flow (if HAS_CONSENT is not
 * stored) or re-checks config and offers a retry/close dialog. onPause marks that the user left.
 * The next onResume reads AdManager's static click and reward flags to decide the result, and in
 * "unlock" mode it also sets Constant.NO_LOCK.
 */
package com.bridera.popwallpaper.Activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.bridera.popwallpaper.Config;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.AdManager;
import com.bridera.popwallpaper.Utils.AppManager;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.PrefManager;

public class AdsRewardActivity extends AppCompatActivity {

    Handler handler;
    AdManager adManager;
    AppManager appManager;
    PrefManager prf;
    /**
     * Read from the "mode" extra and left empty when the extra is absent, so only callers passing
     * "unlock" trigger the unlock toast and flag.
     */
    String mode = "";

    /**
     * Set in onPause rather than onResume. The onResume right after creation therefore does
     * nothing, and the one after returning from an ad ends the activity.
     */
    private Boolean isResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads);

        prf = PrefManager.getInstance(this);
        Intent srcIntent = getIntent();
        if (srcIntent.hasExtra("mode")) {
            mode = srcIntent.getStringExtra("mode");
        }

        if (Constant.NO_ADS) {
            finish();
        } else {
            adManager = AdManager.getInstance(this);
            appManager = AppManager.getInstance(this);

            // Because of short-circuiting, showNative is called only when the counter time is
            // positive. With a time of 5 and a native ad shown, the rewarded ad is requested after
            // 5000 ms; otherwise it is requested at once.
            if (Config.ADS_UNLOCK_COUNTER_TIME > 0 && adManager.showNative(this)) {
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        showRewardedAds();
                    }
                }, Config.ADS_UNLOCK_COUNTER_TIME * 1000L);
            } else {
                showRewardedAds();
            }

            findViewById(R.id.loadingProgress).setVisibility(View.VISIBLE);
            findViewById(R.id.loadingMessage).setVisibility(View.VISIBLE);
        }

        ((ImageView) findViewById(R.id.WindowClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    protected void onPause() {
        isResume = true;
        if (handler != null) {
            // Drops the pending delayed showRewardedAds, so leaving during the countdown cannot
            // launch the rewarded ad later.
            handler.removeCallbacksAndMessages(null);
        }
        // A click on the native ad is counted as the reward flow having started.
        if (AdManager.nativeClicked) {
            AdManager.rewardStarted = true;
        }
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isResume) {
            // Either a native click or a granted reward counts as success. Without either, the
            // activity finishes without setting a result.
            if (AdManager.nativeIsClicked() || AdManager.adIsRewarded()) {
                setResult(3, new Intent());
                if (mode.equals("unlock")) {
                    Toast.makeText(this, R.string.activated_unlock, Toast.LENGTH_LONG).show();
                    Constant.NO_LOCK = true;
                }
            }

            finish();
        }
    }

    private void networkMessage() {
        // The dialog can be reached from async callbacks and retry loops, so it is shown only
        // while the activity is alive.
        if (!isDestroyed() && !isFinishing()) {
            new AlertDialog.Builder(this, R.style.DialogAlertTheme)
                    .setMessage("Error loading video AD.")
                    .setPositiveButton(R.string.retry_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Retry re-enters showRewardedAds, which may show this same dialog
                            // again.
                            showRewardedAds();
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

    private void showRewardedAds() {
        if (!isDestroyed() && !isFinishing()) {
            if (adManager.showRewarded(this)) {
                AdManager.rewardStarted = true;
            } else {
                // When no ad can be shown and no consent is stored, the consent flow runs. When
                // consent is stored, config is refreshed and the error dialog is offered.
                if (!prf.getBoolean("HAS_CONSENT")) {
                    getConsent();
                } else {
                    appManager.checkConfig();
                    networkMessage();
                }
            }
        }
    }

    private void getConsent() {
        try {
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();

            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
            // Clearing the stored consent state makes the update request and the form run afresh
            // on each call.
            consentInformation.reset();
            consentInformation.requestConsentInfoUpdate(
                    this,
                    params,
                    () -> {
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                this,
                                loadAndShowError -> {
                                    if (loadAndShowError != null) {
                                        networkMessage();
                                    } else {
                                        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(this);

                                        String purposeConsent = getPrefs.getString("IABTCF_PurposeConsents", "");
                                        String vendorConsent = getPrefs.getString("IABTCF_VendorConsents", "");

                                        // Both TCF strings must be non-empty and not exactly "0"
                                        // for consent to be recorded. Otherwise HAS_CONSENT is
                                        // stored as false and the error dialog appears.
                                        if (!purposeConsent.isEmpty() && !vendorConsent.isEmpty() && !purposeConsent.equals("0") && !vendorConsent.equals("0")) {
                                            prf.setBoolean("HAS_CONSENT", true);
                                            // Preloads a rewarded ad and retries after 2000 ms. If
                                            // the ad is still not ready, showRewardedAds now finds
                                            // HAS_CONSENT true and goes to the error dialog
                                            // instead of looping back here.
                                            adManager.loadAd("admob_rewardedAd");

                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showRewardedAds();
                                                }
                                            }, 2000L);
                                        } else {
                                            prf.setBoolean("HAS_CONSENT", false);
                                            networkMessage();
                                        }
                                    }
                                }
                        );
                    },
                    requestConsentError -> {
                        networkMessage();
                    });

        } catch (Exception e) {
            // Any exception while building or sending the consent request ends in the same
            // retry/close dialog.
            networkMessage();
        }
    }
}
