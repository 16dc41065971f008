package com.bridera.popwallpaper.Utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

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
     * SplashActivity ("API_CONF").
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
