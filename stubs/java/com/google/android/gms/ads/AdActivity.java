// Stand-in for Google Mobile Ads (not served here): the plain placeholder screen every full-screen
// ad shows (declared in the manifest). show() opens it and, on the next main-looper turn, reports
// shown, impression and (rewarded ads) the reward; closing it reports the ad dismissed.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.rewarded.RewardItem;

public class AdActivity extends Activity {

    /** The callback of the ad on screen, told when this screen closes. */
    private static FullScreenContentCallback current;

    public static void show(Activity from, FullScreenContentCallback callback, OnUserEarnedRewardListener onReward) {
        current = callback;
        from.startActivity(new Intent(from, AdActivity.class));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            if (onReward != null) onReward.onUserEarnedReward(new RewardItem());
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView label = new TextView(this);
        label.setText("Ad (placeholder)");
        root.addView(label);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        root.addView(close);
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && current != null) {
            FullScreenContentCallback callback = current;
            current = null;
            callback.onAdDismissedFullScreenContent();
        }
    }
}
