package com.bridera.popwallpaper.Utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bridera.popwallpaper.Config;

import org.json.JSONObject;

/**
 * Checks run from the screens' onResume: restores the settings after the process was restarted
 * on a screen other than the splash, and asks once, after an install, for the live wallpaper to
 * be exempt from battery optimisation.
 */
public class AppManager {

    private static AppManager INSTANCE = null;
    private final Context ctx;
    private final PrefManager prf;

    private AppManager(Context context) {
        ctx = context.getApplicationContext();
        prf = PrefManager.getInstance(ctx);
    }

    public static AppManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AppManager(context);
        }
        return INSTANCE;
    }

    /**
     * When Config was not loaded in this process, fills it from the config response stored by
     * SplashActivity ("API_CONF"); when the screen was not measured, measures it and adds the
     * aspect to the list requests again.
     */
    public void checkConfig() {
        if (!Config.IS_LOADED) {
            String conf = prf.getString("API_CONF");
            if (!conf.isEmpty()) {
                try {
                    Config.setConfigs(new JSONObject(conf));
                } catch (Exception e) {
                    Utils.eLog("checkConfig: " + e.getMessage());
                }
            }
        }
        if (!Constant.IS_LOADED) {
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                // The real metrics include the navigation bar, as SplashActivity measures it.
                wm.getDefaultDisplay().getRealMetrics(metrics);
                int h = metrics.heightPixels;
                int w = metrics.widthPixels;
                int[] r = Utils.ratio(h, w);
                Constant.SCREEN_SIZE_H = h;
                Constant.SCREEN_SIZE_W = w;
                Constant.SCREEN_SIZE_AH = r[0];
                Constant.SCREEN_SIZE_AW = r[1];
                Constant.SCREEN_ASPECT = r[0] + "x" + r[1];
                Constant.SCREEN_ASPECT_RATIO = String.valueOf((float) w / (float) h);
                Constant.setAspect();
                Constant.IS_LOADED = true;
            } catch (Exception e) {
                Utils.eLog("checkConfig screen: " + e.getMessage());
            }
        }
    }

    /**
     * Acts once after InstallActivity set CHECK_BATTERY: if the app is not exempt from battery
     * optimisation, the system asks the user to exempt it, so the live wallpaper is not stopped.
     */
    public void checkBattery() {
        if (!Constant.CHECK_BATTERY) return;
        Constant.CHECK_BATTERY = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        String packageName = ctx.getPackageName();
        if (pm == null || pm.isIgnoringBatteryOptimizations(packageName)) return;
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.eLog("checkBattery: " + e.getMessage());
        }
    }
}
