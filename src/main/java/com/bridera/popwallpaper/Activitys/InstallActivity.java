/*
 * Records an install of a chosen wallpaper, with an optional particle effect and player, and sends
 * an install vote for each of them. With ads off it applies the live wallpaper at once; otherwise
 * it opens AdsRewardActivity and waits for the user to come back. The ad screen reports back
 * through onActivityResult (request 4, result 3 means unlocked), and the next onResume applies the
 * wallpaper if unlocked and then finishes. Applying targets LiveWallpaper, or LiveWallpaperSecond
 * when LiveWallpaper is already active, and writes the selection as Gson JSON to preferences under
 * the matching plain or _SECOND keys. If launching fails, it falls back to clearing the wallpaper,
 * then to the system chooser, then to an error toast.
 */
package com.bridera.popwallpaper.Activitys;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.bridera.popwallpaper.Models.Player;
import com.bridera.popwallpaper.Models.VFXParticle;
import com.bridera.popwallpaper.Models.Wallpaper;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.AdManager;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.LiveWallpaper;
import com.bridera.popwallpaper.Utils.LiveWallpaperSecond;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.bridera.popwallpaper.Utils.Utils;

public class InstallActivity extends AppCompatActivity {

    /**
     * Stays false through the first onResume, which follows onCreate directly, so only a later
     * resume (returning from the ad screen) runs the apply-and-finish path.
     */
    private Boolean isResume = false;
    /**
     * Set only when request 4 comes back with result code 3; any other outcome leaves it false.
     */
    private Boolean unlockedAds = false;
    Wallpaper wallpaper;
    VFXParticle vfxParticle;
    Player player;
    PrefManager prf;

    AdManager adManager;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads);

        Constant.INSTALLS++;

        prf = PrefManager.getInstance(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        adManager = AdManager.getInstance(this);

        mFirebaseAnalytics.logEvent("stats_install_start", null);

        Intent intent = getIntent();
        // The wallpaper extra is required: the vote call below reads wallpaper.uuid and
        // wallpaper.kind with no null check.
        wallpaper = (Wallpaper) intent.getSerializableExtra("wallpaper");
        if (intent.hasExtra("vfxParticle")) {
            vfxParticle = (VFXParticle) intent.getSerializableExtra("vfxParticle");
        }

        if (intent.hasExtra("player"))
            player = (Player) intent.getSerializableExtra("player");

        // One install vote goes out for each item present; the particle and the player are
        // reported with fixed type strings instead of a kind field.
        MyApplication.getInstance().sendVoteRequest(Constant.URL_API_VOTE_INSTALL,
                wallpaper.uuid,
                wallpaper.kind);

        if (vfxParticle != null)
            MyApplication.getInstance().sendVoteRequest(Constant.URL_API_VOTE_INSTALL,
                    vfxParticle.uuid,
                    "vfx_particle");

        if (player != null)
            MyApplication.getInstance().sendVoteRequest(Constant.URL_API_VOTE_INSTALL,
                    player.uuid,
                    "player");

        // With ads off, isDemo is cleared before the wallpaper is serialized, and the activity
        // finishes right away without waiting for a resume.
        if (Constant.NO_ADS) {
            wallpaper.isDemo = false;
            setLiveWallpaper();
            finish();
        } else {
            // Request code 4 must match the check in onActivityResult.
            startActivityForResult(new Intent(this, AdsRewardActivity.class), 4);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4) {
            if (resultCode == 3) unlockedAds = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Android delivers onActivityResult before onResume when returning from the ad screen, so
        // unlockedAds already holds the outcome here.
        if (isResume) {
            if (unlockedAds) setLiveWallpaper();
            finish();
        }
        isResume = true;
    }

    private void setLiveWallpaper() {
        Constant.CHECK_BATTERY = true;
        Utils.Log("setLiveWallpaper");
        setLiveWallpaperService();
    }

    /**
     * is_second chooses which preference key set receives the data, and it must match the
     * component being launched.
     */
    private void setLiveWallpaperData(Boolean is_second) {

        if (wallpaper.uuid.equals("custom-lw")) {
            wallpaper.uuid = "custom-lw-live" + (is_second ? "-second" : "");
            wallpaper.center_image = "image";
            wallpaper.preview_image = "file://" + this.getFilesDir().toString() + "/lws/" + wallpaper.uuid + "/" + wallpaper.uuid;
            // The ?ms= timestamp gives each of the three preview URLs a value that differs from
            // those written by any earlier install.
            wallpaper.preview_image_list = wallpaper.preview_image + "?ms=" + System.currentTimeMillis();
            wallpaper.preview_image_small = wallpaper.preview_image + "?ms=" + System.currentTimeMillis();
            wallpaper.preview_image_video = wallpaper.preview_image + "?ms=" + System.currentTimeMillis();
            wallpaper.lateral_image = "";
            wallpaper.isResource = true;

            // Copies the user's custom image into a per-slot folder, so the first and second slots
            // each have their own file.
            Utils.copyFile(getApplicationContext(),
                    Uri.parse("file://" + this.getFilesDir().toString() + "/lws/custom-lw/custom-lw"),
                    this.getFilesDir().toString() + "/lws/" + wallpaper.uuid + "/",
                    wallpaper.uuid
            );

            // The dp_ companion file is copied only when it exists.
            if (MyApplication.getInstance().isDownloaded("/lws/custom-lw/dp_custom-lw")) {
                Utils.copyFile(getApplicationContext(),
                        Uri.parse("file://" + this.getFilesDir().toString() + "/lws/custom-lw/dp_custom-lw"),
                        this.getFilesDir().toString() + "/lws/" + wallpaper.uuid + "/",
                        "dp_" + wallpaper.uuid
                );
            }
        }

        // Each slot stores full JSON plus bare uuids; an empty string stands for a missing
        // particle or player.
        if (is_second) {
            prf.setString("LW_DATA_SECOND", new Gson().toJson(wallpaper));
            prf.setString("LW_VFX_PARTICLE_SECOND", vfxParticle != null ? new Gson().toJson(vfxParticle) : "");
            prf.setString("LW_PLAYER_SECOND", player != null ? new Gson().toJson(player) : "");
            prf.setString("LW_DATA_UUID_SECOND", wallpaper.uuid);
            prf.setString("LW_VFX_PARTICLE_UUID_SECOND", vfxParticle != null ? vfxParticle.uuid : "");
            prf.setString("LW_PLAYER_UUID_SECOND", player != null ? player.uuid : "");
        } else {
            prf.setString("LW_DATA", new Gson().toJson(wallpaper));
            prf.setString("LW_VFX_PARTICLE", vfxParticle != null ? new Gson().toJson(vfxParticle) : "");
            prf.setString("LW_PLAYER", player != null ? new Gson().toJson(player) : "");
            prf.setString("LW_DATA_UUID", wallpaper.uuid);
            prf.setString("LW_VFX_PARTICLE_UUID", vfxParticle != null ? vfxParticle.uuid : "");
            prf.setString("LW_PLAYER_UUID", player != null ? player.uuid : "");
        }
    }

    private void setLiveWallpaperService() {
        try {
            // getWallpaperInfo returns null when a static wallpaper is set, and that case uses the
            // first slot.
            WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(this).getWallpaperInfo();
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            ComponentName component = new ComponentName(this, LiveWallpaper.class);
            if (wallpaperInfo != null) {
                // If LiveWallpaper is already the active wallpaper, the second component and key
                // set are used instead.
                if (new ComponentName(this, LiveWallpaper.class).equals(wallpaperInfo.getComponent())) {
                    component = new ComponentName(this, LiveWallpaperSecond.class);
                    setLiveWallpaperData(true);
                } else {
                    setLiveWallpaperData(false);
                }
            } else {
                setLiveWallpaperData(false);
            }
            // ACTION_CHANGE_LIVE_WALLPAPER opens the system preview for this specific component.
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component);
            startActivity(intent);
        } catch (Exception e) {
            // First fallback: store under the primary keys, clear the current wallpaper and retry
            // LiveWallpaper in a new task.
            MyApplication.getInstance().errorEvent(e.getMessage());
            setLiveWallpaperData(false);

            try {
                WallpaperManager.getInstance(this).clear();

                Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                ComponentName component = new ComponentName(InstallActivity.this, LiveWallpaper.class);
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            } catch (Exception e1) {
                MyApplication.getInstance().errorEvent(e1.getMessage());

                // Second fallback: store under the _SECOND keys and open the generic chooser,
                // where the user picks the component.
                setLiveWallpaperData(true);
                try {
                    startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
                } catch (Exception e2) {
                    MyApplication.getInstance().errorEvent(e2.getMessage());
                    // Reached only when even the chooser cannot be opened.
                    setError();
                    finish();
                }
            }
        }
    }

    private void setError() {
        Toast toast = Toast.makeText(getApplicationContext(), R.string.error_install_lw, Toast.LENGTH_LONG);
        toast.show();
    }


}
