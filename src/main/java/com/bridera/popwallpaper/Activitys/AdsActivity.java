/*
 * Shows an ad through the shared AdManager and then closes itself, unless Constant.NO_ADS is set,
 * in which case it just finishes. A delay taken from Config.API_APP_ADS_TIME_SHOW decides when the
 * close button replaces the loading indicator. Until that happens, back presses are ignored. Any
 * resume after the first one also finishes the activity.
 */
package com.bridera.popwallpaper.Activitys;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bridera.popwallpaper.Config;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.AdManager;
import com.bridera.popwallpaper.Utils.Constant;

public class AdsActivity extends AppCompatActivity {

    AdManager adManager;
    /**
     * Changed only by showClose and hideClose; while it is false, onBackPressed swallows the back
     * key.
     */
    Boolean canClose = false;
    /**
     * Becomes true at the end of the first onResume, so every later resume finishes the activity.
     */
    private Boolean isResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads);

        if (Constant.NO_ADS) {
            finish();
        } else {
            adManager = AdManager.getInstance(this);
            adManager.showRandom(this);
            finish();

            // The config value is a string of seconds. For "5", the close button is hidden now and
            // showClose is posted for 5 * 1000 = 5000 ms later. A non-numeric value throws
            // NumberFormatException here.
            if (Integer.parseInt(Config.API_APP_ADS_TIME_SHOW) > 0) {
                hideClose();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showClose();
                    }
                }, Integer.parseInt(Config.API_APP_ADS_TIME_SHOW) * 1000L);
            }
        }

        ((ImageView) findViewById(R.id.WindowClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showClose() {
        // The delayed runnable can fire after the activity is gone, so views are touched only
        // while it is still alive.
        if (!isDestroyed() && !isFinishing()) {
            canClose = true;
            findViewById(R.id.WindowCloseLoading).setVisibility(View.GONE);
            findViewById(R.id.WindowClose).setVisibility(View.VISIBLE);
        }
    }

    private void hideClose() {
        if (!isDestroyed() && !isFinishing()) {
            canClose = false;
            findViewById(R.id.WindowCloseLoading).setVisibility(View.VISIBLE);
            findViewById(R.id.WindowClose).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isResume) {
            finish();
        }

        isResume = true;
    }

    @Override
    public void onBackPressed() {
        if (!canClose) {
            return;
        }
        super.onBackPressed();
    }
}
