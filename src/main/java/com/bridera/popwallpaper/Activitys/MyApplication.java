/*
 * Application subclass that keeps a static reference to itself, set in onCreate, and a Volley
 * request queue created on first use; other classes reach both through getInstance(). Votes and
 * events are sent as GET requests to URLs from Constant, and their responses and errors are
 * ignored. Each event helper builds a query fragment beginning with "&" and hands it to
 * sendEventRequest, which adds the fixed do and app parameters and, when known, the user uuid. It
 * also checks for and deletes files by path relative to the app's internal files directory.
 */
package com.bridera.popwallpaper.Activitys;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.Utils;

import java.io.File;

public class MyApplication extends Application {

    public static final String TAG = "MyApplication";

    private RequestQueue mRequestQueue;
    /**
     * Null until onCreate runs, so getInstance called earlier returns null.
     */
    private static MyApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static MyApplication getInstance() {
        return mInstance;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    /**
     * Built with the application context rather than any activity's.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, so cancelPendingRequests(TAG) also covers these
        // requests.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * This overload logs the request and always tags it with TAG.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        Utils.Log(req.toString());
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Before the queue exists there is nothing to cancel.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public void sendVoteRequest(String url, String uuid, String type) {

        // For example, url U, uuid "abc" and type "player" give
        // U/abc?type=player&app=herowallpaper.
        String url_param = url + "/" + uuid + "?type=" + type + "&app=herowallpaper";

        Utils.Log(url_param);

        // Both listeners are empty, so the outcome is dropped and failed votes are never retried.
        StringRequest request = new StringRequest(Request.Method.GET, url_param,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        MyApplication.getInstance().addToRequestQueue(request);
    }

    public void sendEventRequest(String url, String param) {

        String url_param = url + "?do=1&app=herowallpaper";

        // The uuid parameter is added only when Constant.DATA_USER_UUID has been set.
        if (Constant.DATA_USER_UUID != null) url_param += "&uuid=" + Constant.DATA_USER_UUID;

        // Query values are concatenated raw, so a value containing "&" or "#" changes the
        // parameters that are sent; linkEvent encodes its link for that reason.
        if (param != null) url_param += param;

        Utils.Log(url_param);

        StringRequest request = new StringRequest(Request.Method.GET, url_param,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        MyApplication.getInstance().addToRequestQueue(request);
    }

    public void tokenEvent(String token, String uuid, Boolean has_gyroscope) {
        String url = Constant.URL_API_EVENT_SIMPLE;
        // The Boolean is unboxed, so it must not be null; tokenEvent("t", "u", true) gives
        // "&type=t&data=u&has_gyro=1".
        String param = "&type=" + token + "&data=" + uuid + "&has_gyro=" + (has_gyroscope ? "1" : "0");
        sendEventRequest(url, param);
    }

    public void simpleEvent(String type, String data) {
        String url = Constant.URL_API_EVENT_SIMPLE;
        String param = "&type=" + type + "&data=" + data;
        sendEventRequest(url, param);
    }

    public void orderEvent(String code, String order, String token) {
        String url = Constant.URL_API_EVENT_ORDER;
        String param = "&code=" + code + "&order=" + order + "&token=" + token;
        sendEventRequest(url, param);
    }

    public void rewardEvent(String value) {
        String url = Constant.URL_API_EVENT_REWARD;
        String param = "&value=" + value;
        sendEventRequest(url, param);
    }

    public void openEvent(String state) {
        String url = Constant.URL_API_EVENT_OPEN;
        String param = "&state=" + state;
        sendEventRequest(url, param);
    }

    public void linkEvent(String link) {
        String url = Constant.URL_API_EVENT_LINK;
        String param = "&link=" + Uri.encode(link);
        sendEventRequest(url, param);
    }

    public void errorEvent(String error) {
        String url = Constant.URL_API_EVENT_ERROR;
        // os is the numeric SDK level; a null error message is concatenated as the text "null".
        String param = "&os=" + Build.VERSION.SDK_INT + "&model=" + Build.MODEL + "&error=" + error;
        sendEventRequest(url, param);
    }

    public Boolean isDownloaded(String file) {
        // Paths given with a leading slash, such as "/lws/custom-lw/dp_custom-lw", produce a
        // doubled separator, which java.io.File normalizes.
        File fileReference = new File(getApplicationContext().getFilesDir().toString() + "/" + file);
        return fileReference.exists();
    }

    public Boolean deleteFound(String file) {
        File fileReference = new File(getApplicationContext().getFilesDir().toString() + "/" + file);
        if (fileReference.exists()) {
            // Returns true whenever the file existed, whether or not delete succeeded.
            fileReference.delete();
            return true;
        }
        return false;
    }

}
