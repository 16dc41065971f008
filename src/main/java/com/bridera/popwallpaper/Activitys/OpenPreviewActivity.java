/*
 * Short loading step that reads a wallpaper, a player or a content item from its intent and sends
 * a download vote for each. It then opens WallpaperPreviewActivity with ad, lock, price and aspect
 * settings plus the items it found, and finishes itself. A content extra is checked last, so its
 * item replaces any wallpaper or player read earlier.
 */
package com.bridera.popwallpaper.Activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bridera.popwallpaper.Config;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.Models.Player;
import com.bridera.popwallpaper.Models.Wallpaper;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.DBHelper;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.bridera.popwallpaper.Utils.Utils;

public class OpenPreviewActivity extends AppCompatActivity {

    PrefManager prf;
    DBHelper dbHelper;
    ProgressDialog progressDialog;
    private FirebaseAnalytics mFirebaseAnalytics;

    Wallpaper wallpaper;
    Player player;
    Content content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        prf = PrefManager.getInstance(this);
        dbHelper = DBHelper.getInstance(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Logs the same event name that InstallActivity logs.
        mFirebaseAnalytics.logEvent("stats_install_start", null);

        Intent intent = getIntent();

        if (intent.hasExtra("wallpaper")) {
            wallpaper = (Wallpaper) intent.getSerializableExtra("wallpaper");

            MyApplication.getInstance().sendVoteRequest(Constant.URL_API_VOTE_DOWNLOAD,
                    wallpaper.uuid,
                    wallpaper.kind);
        }
        if (intent.hasExtra("player")) {
            player = (Player) intent.getSerializableExtra("player");

            MyApplication.getInstance().sendVoteRequest(Constant.URL_API_VOTE_DOWNLOAD,
                    player.uuid,
                    "player");
        }
        // Content of type "player" sets player; any other type sets wallpaper, so when both extras
        // are present two votes are sent and the content's item is the one passed on.
        if (intent.hasExtra("content")) {
            content = (Content) intent.getSerializableExtra("content");

            if (content.type.equals("player")) {
                player = content.dataPlayer;

                MyApplication.getInstance().sendVoteRequest(Constant.URL_API_VOTE_DOWNLOAD,
                        player.uuid,
                        "player");
            } else {
                wallpaper = content.dataWallpaper;

                MyApplication.getInstance().sendVoteRequest(Constant.URL_API_VOTE_DOWNLOAD,
                        wallpaper.uuid,
                        wallpaper.kind);
            }
        }


        // Logs which uuids are currently stored in the first and second wallpaper slots.
        Utils.Log("LW_DATA_UUID:" + prf.getString("LW_DATA_UUID"));
        Utils.Log("LW_DATA_UUID_SECOND:" + prf.getString("LW_DATA_UUID_SECOND"));

        openPreview();
    }

    private void openPreview() {
        Utils.Log("openPreview");

        Intent intent = new Intent(OpenPreviewActivity.this, WallpaperPreviewActivity.class);
        intent.putExtra("no_ads", Constant.NO_ADS);
        // The preview counts as unlocked when either ads are off or locking is off.
        intent.putExtra("is_unlocked", Constant.NO_ADS || Constant.NO_LOCK);
        intent.putExtra("click_ads", Config.API_APP_PREVIEW_ADS);
        intent.putExtra("unlock_ads", Config.API_APP_UNLOCK_ADS);
        intent.putExtra("app_price", Constant.APP_PRICE);
        intent.putExtra("buy_now_price", Constant.BUY_NOW_PRICE);
        intent.putExtra("app_aspect", Constant.SCREEN_ASPECT_RATIO);
        // Only non-null items are attached, so with no matching extras the preview gets neither.
        if (wallpaper != null) intent.putExtra("wallpaper", wallpaper);
        if (player != null) intent.putExtra("player", player);
        OpenPreviewActivity.this.startActivity(intent);

        // Finishing here keeps this loading screen out of the back stack once the preview is open.
        finish();
    }


}
