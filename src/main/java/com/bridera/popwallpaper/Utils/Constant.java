package com.bridera.popwallpaper.Utils;

import android.net.Uri;

import com.bridera.popwallpaper.Config;

/**
 * Run-time state shared by the screens, and the API endpoints built from Config.API_HOST.
 * Endpoints that callers extend with "&..." already carry a query string; the vote and event
 * endpoints do not, since MyApplication appends "/<uuid>?type=..." and "?do=1..." to them.
 */
public class Constant {

    // STATE
    public static boolean NO_ADS = false;
    public static boolean NO_LOCK = false;
    public static boolean DEV_MODE = false;
    public static boolean DEBUG_VER = false;
    public static boolean PROMO_SHOW = false;
    public static boolean CHECK_BATTERY = false;
    public static boolean IS_LOADED = false;
    public static Integer INSTALLS = 0;
    public static String OPEN_TIME = "d0";

    // SCREEN (SplashActivity measures it; these defaults stand until it does)
    public static int SCREEN_SIZE_H = 1920;
    public static int SCREEN_SIZE_W = 1080;
    public static int SCREEN_SIZE_AH = 16;
    public static int SCREEN_SIZE_AW = 9;
    public static String SCREEN_ASPECT = "16x9";
    public static String SCREEN_ASPECT_RATIO = "0.5625";

    // USER
    public static String DATA_USER_UUID = null;
    public static int DATA_BALANCE = 0;
    public static boolean DATA_BALANCE_PREMIUM = false;
    public static String DATA_BALANCE_INTERVAL = "";
    public static String DATA_DLINK_MODE = "";
    public static String DATA_DLINK_KEY = "";

    // PRICES (BillingManager fills them from the store)
    public static String APP_PRICE = "";
    public static String BUY_NOW_PRICE = "";

    // API
    private static final String API = Config.API_HOST + "api/";
    private static final String QUERY = "?ver=273";

    // Extra list parameters, kept apart so that setting one twice replaces it.
    private static String paramAspect = "";
    private static String paramOpen = "";
    private static String paramKeyword = "";

    // Lists (aspect and open time added)
    public static String URL_API_BACKGROUNDS;
    public static String URL_API_PLAYERS;
    public static String URL_API_GENERATED;
    public static String URL_API_PROMO;
    public static String URL_API_EFFECTS;
    public static String URL_API_SEARCH;
    public static String URL_API_CATEGORY;
    public static String URL_API_IDS;
    public static String URL_API_ID;

    public static final String URL_API_CATEGORIES = API + "categories" + QUERY;
    public static final String URL_API_STYLES = API + "styles" + QUERY;
    public static final String URL_API_AI_PROMPTS = API + "ai-prompts" + QUERY;
    public static final String URL_API_SEARCH_RELATED = API + "search-related" + QUERY;
    public static final String URL_API_MAGIC = API + "magic" + QUERY;
    public static final String URL_API_CONTACT = API + "contact" + QUERY;
    public static final String URL_API_VOUCHER = API + "voucher" + QUERY;
    public static final String URL_API_AUTH = API + "auth" + QUERY;
    public static final String URL_API_AI_GENERATE = API + "ai/generate" + QUERY;
    public static final String URL_API_AI_GENERATE_REMIX = API + "ai/remix" + QUERY;
    public static final String URL_API_AI_GENERATE_UPSCALE = API + "ai/upscale" + QUERY;
    public static final String URL_API_DEEP = API + "deep" + QUERY;

    // Votes: MyApplication.sendVoteRequest adds "/<uuid>?type=<kind>&app=..."
    public static final String URL_API_VOTE_LIKE = API + "vote/like";
    public static final String URL_API_VOTE_SHARE = API + "vote/share";
    public static final String URL_API_VOTE_DOWNLOAD = API + "vote/download";
    public static final String URL_API_VOTE_INSTALL = API + "vote/install";

    // Events: MyApplication.sendEventRequest adds "?do=1&app=..."
    public static final String URL_API_EVENT_SIMPLE = API + "event/simple";
    public static final String URL_API_EVENT_ORDER = API + "event/order";
    public static final String URL_API_EVENT_REWARD = API + "event/reward";
    public static final String URL_API_EVENT_OPEN = API + "event/open";
    public static final String URL_API_EVENT_LINK = API + "event/link";
    public static final String URL_API_EVENT_ERROR = API + "event/error";

    static {
        buildUrls();
    }

    /**
     * Adds the screen aspect (SCREEN_ASPECT, e.g. "16x9") to the list requests.
     */
    public static void setAspect() {
        paramAspect = "&aspect=" + Uri.encode(SCREEN_ASPECT);
        buildUrls();
    }

    /**
     * Adds the open time ("d0", "d1", "d2", "d3" or "w1") to the list requests.
     */
    public static void setOpenTime(String openTime) {
        paramOpen = "&open=" + Uri.encode(openTime);
        buildUrls();
    }

    /**
     * Adds a deep-link keyword to the wallpaper and player lists.
     */
    public static void setKeyword(String keyword) {
        paramKeyword = "&keyword=" + Uri.encode(keyword);
        buildUrls();
    }

    public static void setDev() {
        DEV_MODE = true;
    }

    private static void buildUrls() {
        String list = QUERY + paramAspect + paramOpen;
        URL_API_BACKGROUNDS = API + "backgrounds" + list + paramKeyword;
        URL_API_PLAYERS = API + "players" + list + paramKeyword;
        URL_API_GENERATED = API + "generated" + list;
        URL_API_PROMO = API + "promo" + list;
        URL_API_EFFECTS = API + "effects" + list;
        URL_API_SEARCH = API + "search" + list;
        URL_API_CATEGORY = API + "category" + list;
        URL_API_IDS = API + "ids" + list;
        URL_API_ID = API + "id" + list;
    }
}
