/*
 * Wraps one private SharedPreferences file as a process-wide singleton. Typed setters write
 * through commit, and missing keys read as false, 0, "" or "0". Helpers built on these decide the
 * signed-in user and the premium and unlocked status.
 */
package com.bridera.popwallpaper.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridera.popwallpaper.Models.SysUser;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefManager {

    private static final String PREF_NAME = "herowallpaper_app";
    Context _context;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    private static PrefManager INSTANCE = null;
    public PrefManager(Context context) {
        _context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    /**
     * The first caller's context is kept; contexts passed on later calls are ignored.
     */
    public static PrefManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PrefManager(context);
        }
        return(INSTANCE);
    }

    public void setBoolean(String key, Boolean value) {
        editor.putBoolean(key, value);
        // commit writes synchronously, before the setter returns.
        editor.commit();
    }

    public void setString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public void setInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key) {
        return pref.getBoolean(key, false);
    }

    public void remove(String key) {
        if(pref.contains(key)){
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * A missing key gives "" rather than null; getStringZero gives "0" instead.
     */
    public String getString(String key) {
        if(pref.contains(key)) {
            return pref.getString(key, null);
        }else{
            return "";
        }
    }

    public String getStringZero(String key) {
        if(pref.contains(key)) {
            return pref.getString(key, "0");
        }else{
            return "0";
        }
    }

    public int getInt(String key) {
        return pref.getInt(key, 0);
    }

    public boolean contains(String key) {
        return pref.contains(key);
    }

    // Auth USER
    public void removeUser() {
        remove("AUTH_DATA");
    }

    public void setUser(String authuser) {
        setString("AUTH_DATA", authuser);
    }

    /**
     * Returns null when AUTH_DATA is absent or is not valid JSON.
     */
    public SysUser getUser() {
        SysUser rs = null;
        if(this.pref.contains("AUTH_DATA")) {
            try {
                rs = new SysUser(new JSONObject(pref.getString("AUTH_DATA", null)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rs;
    }

    public boolean isPremium() {
        // True with either premium flag, or when APP_ADS is "0"; an absent APP_ADS reads as "" and
        // does not count.
        return this.getBoolean("IS_PREMIUM") || this.getBoolean("IS_PREMIUM_CODE") || this.getString("APP_ADS").equals("0");
    }

    public boolean isUnlocked() {
        // Adds the unlock code and the Constant.NO_LOCK switch to the two premium flags; APP_ADS
        // plays no part here.
        return this.getBoolean("IS_PREMIUM") || this.getBoolean("IS_PREMIUM_CODE") || this.getBoolean("IS_UNLOCK_CODE") || Constant.NO_LOCK;
    }
}
