/*
 * Holds the app's server settings as mutable static fields: a fixed host with the URLs built from
 * it, plus defaults that setConfigs overwrites in one pass from the config JSON.
 * AppManager.checkConfig calls setConfigs again from the stored response whenever IS_LOADED is
 * still false in a new process. Most numeric settings are kept as strings for their readers to
 * parse. Only ADS_UNLOCK_COUNTER_TIME, APP_UPDATE and COUNTER_TIME are ints, read with getInt.
 */
package com.bridera.popwallpaper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's server configuration. API_HOST is the one server setting; everything else below the
 * URLs is filled by setConfigs from the config response (JSON key = field name). The defaults let
 * the app run before the config arrives: values read with Integer.parseInt default to digits.
 */
public class Config {

    // SERVER
    public static final String API_HOST = "http://localhost:8731/";
    /**
     * Built once at class load by plain concatenation; API_HOST ends with a slash, so each path is
     * appended without one, e.g. the config URL is the host followed by "config".
     */
    public static final String API_URL_CONFIGS = API_HOST + "config";
    public static final String API_URL_RESOURCES = API_HOST + "files/";

    // STATE (not from the server)
    public static boolean IS_LOADED = false;
    /**
     * setConfigs never writes this field, so a config reload leaves whatever value the app has
     * set.
     */
    public static String APP_LOCALE = "en";

    // ADS
    public static String ADS_IDS = "{}";
    public static String ADS_HIGH = "";
    public static String ADS_NATIVE_BUFFER = "2";
    public static String ADS_NATIVE_BUFFER_MAX = "3";
    public static String ADS_NATIVE_EXPIRE = "3600";
    public static String ADS_NATIVE_SHOW = "3";
    public static String ADS_NATIVE_SHOW_H = "2";
    public static String ADS_NATIVE_SMALL_SHOW = "3";
    public static String ADS_NATIVE_SMALL_SHOW_H = "2";
    public static String ADS_NATIVE_SLIDE = "4";
    /**
     * Read with getInt, which accepts a JSON number or a numeric string; anything else throws
     * JSONException part way through setConfigs.
     */
    public static int ADS_UNLOCK_COUNTER_TIME = 5;

    public static String API_APP_ADS_MODE = "1";
    public static String API_APP_ADS_MAX = "";
    public static String API_APP_ADS_META = "";
    public static String API_APP_ADS_UNITY = "";
    public static String API_APP_ADS_TIME_LOAD = "30";
    public static String API_APP_ADS_TIME_SHOW = "3";
    public static String API_APP_ADS_TIME_SHOW_INIT = "3";
    public static String API_APP_BACK_ADS = "3";
    public static String API_APP_BACK_ADS_CLICKED = "5";
    public static String API_APP_BACK_ADS_SECOND = "2";
    public static String API_APP_DOWN_ADS = "3";
    public static String API_APP_OPEN_ADS = "2";
    public static String API_APP_PREVIEW_ADS = "3";
    public static String API_APP_UNLOCK_ADS = "1";
    public static String API_APP_SCROLL_H_ADS = "5";
    public static String API_APP_SCROLL_V_ADS = "10";
    public static String API_APP_SPONSORED_MODE = "1";
    public static String API_APP_TEST_DEVICE = "";

    // APP
    public static String API_APP_PRODUCT_IN_APP = "";
    public static String API_APP_RATE_IN_APP = "0";
    public static String API_APP_RATE_OPEN_VALUE = "3";
    public static String API_APP_RATE_PURCHASE = "0";
    public static int APP_UPDATE = 0;
    public static int COUNTER_TIME = 10;
    public static String INSTALLS_UNLOCK = "1";
    public static String APP_INTRO = "";
    public static String APP_PROMO = "";
    public static String APP_REMIX_LABELS = "";
    public static String APP_FOLLOW_FACEBOOK = "";
    public static String APP_FOLLOW_INSTAGRAM = "";
    public static String APP_FOLLOW_TIKTOK = "";
    public static String URL_SHARE = "";
    public static String URL_SHARE_APP = "";
    public static String URL_SHARE_FIREBASE = "";

    /**
     * Fills every server field from the config response. Every key is required: a missing one
     * throws JSONException and IS_LOADED stays as it was.
     */
    public static void setConfigs(JSONObject json) throws JSONException {
        // Fields are assigned one by one, so a key missing part way through leaves the fields
        // above it already overwritten and those below at their previous values; only IS_LOADED
        // waits for the end.
        ADS_IDS = json.getString("ADS_IDS");
        ADS_HIGH = json.getString("ADS_HIGH");
        ADS_NATIVE_BUFFER = json.getString("ADS_NATIVE_BUFFER");
        ADS_NATIVE_BUFFER_MAX = json.getString("ADS_NATIVE_BUFFER_MAX");
        ADS_NATIVE_EXPIRE = json.getString("ADS_NATIVE_EXPIRE");
        ADS_NATIVE_SHOW = json.getString("ADS_NATIVE_SHOW");
        ADS_NATIVE_SHOW_H = json.getString("ADS_NATIVE_SHOW_H");
        ADS_NATIVE_SMALL_SHOW = json.getString("ADS_NATIVE_SMALL_SHOW");
        ADS_NATIVE_SMALL_SHOW_H = json.getString("ADS_NATIVE_SMALL_SHOW_H");
        ADS_NATIVE_SLIDE = json.getString("ADS_NATIVE_SLIDE");
        // One of the three int settings; the rest are stored as the strings the server sends, with
        // no check that they are numeric.
        ADS_UNLOCK_COUNTER_TIME = json.getInt("ADS_UNLOCK_COUNTER_TIME");

        API_APP_ADS_MODE = json.getString("API_APP_ADS_MODE");
        API_APP_ADS_MAX = json.getString("API_APP_ADS_MAX");
        API_APP_ADS_META = json.getString("API_APP_ADS_META");
        API_APP_ADS_UNITY = json.getString("API_APP_ADS_UNITY");
        API_APP_ADS_TIME_LOAD = json.getString("API_APP_ADS_TIME_LOAD");
        API_APP_ADS_TIME_SHOW = json.getString("API_APP_ADS_TIME_SHOW");
        API_APP_ADS_TIME_SHOW_INIT = json.getString("API_APP_ADS_TIME_SHOW_INIT");
        API_APP_BACK_ADS = json.getString("API_APP_BACK_ADS");
        API_APP_BACK_ADS_CLICKED = json.getString("API_APP_BACK_ADS_CLICKED");
        API_APP_BACK_ADS_SECOND = json.getString("API_APP_BACK_ADS_SECOND");
        API_APP_DOWN_ADS = json.getString("API_APP_DOWN_ADS");
        API_APP_OPEN_ADS = json.getString("API_APP_OPEN_ADS");
        API_APP_PREVIEW_ADS = json.getString("API_APP_PREVIEW_ADS");
        API_APP_UNLOCK_ADS = json.getString("API_APP_UNLOCK_ADS");
        API_APP_SCROLL_H_ADS = json.getString("API_APP_SCROLL_H_ADS");
        API_APP_SCROLL_V_ADS = json.getString("API_APP_SCROLL_V_ADS");
        API_APP_SPONSORED_MODE = json.getString("API_APP_SPONSORED_MODE");
        API_APP_TEST_DEVICE = json.getString("API_APP_TEST_DEVICE");

        // An empty value turns the extra premium product off: BillingManager neither queries it
        // nor counts it as premium unless it is non-empty.
        API_APP_PRODUCT_IN_APP = json.getString("API_APP_PRODUCT_IN_APP");
        API_APP_RATE_IN_APP = json.getString("API_APP_RATE_IN_APP");
        API_APP_RATE_OPEN_VALUE = json.getString("API_APP_RATE_OPEN_VALUE");
        API_APP_RATE_PURCHASE = json.getString("API_APP_RATE_PURCHASE");
        // Ints like APP_UPDATE and COUNTER_TIME keep their defaults until this line runs
        // successfully.
        APP_UPDATE = json.getInt("APP_UPDATE");
        COUNTER_TIME = json.getInt("COUNTER_TIME");
        INSTALLS_UNLOCK = json.getString("INSTALLS_UNLOCK");
        APP_INTRO = json.getString("APP_INTRO");
        APP_PROMO = json.getString("APP_PROMO");
        APP_REMIX_LABELS = json.getString("APP_REMIX_LABELS");
        APP_FOLLOW_FACEBOOK = json.getString("APP_FOLLOW_FACEBOOK");
        APP_FOLLOW_INSTAGRAM = json.getString("APP_FOLLOW_INSTAGRAM");
        APP_FOLLOW_TIKTOK = json.getString("APP_FOLLOW_TIKTOK");
        URL_SHARE = json.getString("URL_SHARE");
        URL_SHARE_APP = json.getString("URL_SHARE_APP");
        URL_SHARE_FIREBASE = json.getString("URL_SHARE_FIREBASE");

        // Reached only after every key was read, so true means one whole response has been applied
        // in this process, and checkConfig then stops reloading.
        IS_LOADED = true;
    }
}
