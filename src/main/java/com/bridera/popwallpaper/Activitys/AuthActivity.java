/*
 * Signs the user in with Google through FirebaseUI, then posts the returned identity token and the
 * device token to Constant.URL_API_AUTH using Volley. On a server response, the JSON body is
 * stored as the user via PrefManager. On a server error, a record built from the Firebase user is
 * saved under AUTH_DATA instead. Both paths show a success toast and call authEvent, which
 * refreshes the database instance, copies the stored user's uuid into Constant.DATA_USER_UUID and
 * initializes local data before finishing. A cancelled or failed sign-in logs an analytics event
 * and finishes at once.
 */
package com.bridera.popwallpaper.Activitys;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.bridera.popwallpaper.Models.SysUser;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.DBHelper;
import com.bridera.popwallpaper.Utils.PrefManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends AppCompatActivity {
    DBHelper dbHelper;
    PrefManager prf;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Registered as a field initializer, so it exists before the activity starts, as
     * registerForActivityResult requires. Every result is routed to onSignInResult.
     */
    private final ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(
            new FirebaseAuthUIActivityResultContract(),
            new ActivityResultCallback<FirebaseAuthUIAuthenticationResult>() {
                @Override
                public void onActivityResult(FirebaseAuthUIAuthenticationResult result) {
                    onSignInResult(result);
                }
            }
    );


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        prf = PrefManager.getInstance(this);
        dbHelper = DBHelper.getInstance(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("stats_auth_start", null);

        // Sign-in is launched immediately; the loading layout is all the user sees meanwhile.
        signIn();
    }

    private void authEvent() {
        dbHelper.updateInstance();
        SysUser user = prf.getUser();
        // If no user is stored, the uuid and data initialization are skipped, but the activity
        // still finishes.
        if (user != null) {
            Constant.DATA_USER_UUID = user.uuid;
            mFirebaseAnalytics.logEvent("stats_auth_finish", null);

            // A user whose initBalance is zero or less gets APP_RATED set to true, and only if it
            // is not already set.
            if (user.initBalance <= 0 && !prf.getBoolean("APP_RATED")) {
                prf.setBoolean("APP_RATED", true);
            }
            dbHelper.initData();
        }

        finish();
    }

    public void signIn() {
        // Google is the only provider offered.
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.GoogleBuilder().build()
        );

        Intent signInIntent = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setIsSmartLockEnabled(false)
                .setAvailableProviders(providers)
                .setTosAndPrivacyPolicyUrls(getString(R.string.app_about_ts), getString(R.string.app_about_pp))
                .setLogo(R.drawable.logo)
                .build();

        signInLauncher.launch(signInIntent);
    }

    private void onSignInResult(FirebaseAuthUIAuthenticationResult result) {
        IdpResponse response = result.getIdpResponse();

        if (result.getResultCode() == RESULT_OK) {
            // Captured here so the error listener below can build the fallback record from it.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            JSONObject data = new JSONObject();
            try {
                data.put("app", "herowallpaper");
                data.put("device_token", prf.getString("DEVICE_TOKEN"));
                data.put("google_token", response.getIdpToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.POST, Constant.URL_API_AUTH, data,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            prf.setUser(response.toString());
                            Toast.makeText(getApplicationContext(), R.string.success_login, Toast.LENGTH_SHORT).show();
                            authEvent();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mFirebaseAnalytics.logEvent("error_login_web", null);

                            // Builds a user-shaped record with empty tokens, the email prefixed
                            // with "_", and initBalance given as the string "0".
                            JSONObject data = new JSONObject();
                            try {
                                data.put("id_token", "");
                                data.put("refresh_token", "");
                                data.put("user", user.getEmail());
                                data.put("uuid", user.getUid());
                                data.put("email", "_" + user.getEmail());
                                data.put("photo_url", user.getPhotoUrl());
                                data.put("display_name", user.getDisplayName());
                                data.put("initBalance", "0");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            prf.setString("AUTH_DATA", data.toString());

                            Toast.makeText(getApplicationContext(), R.string.success_login, Toast.LENGTH_SHORT).show();
                            authEvent();
                        }
                    });


            // Goes onto the application-wide Volley queue. The activity stays open until one of
            // the two listeners calls authEvent.
            MyApplication.getInstance().addToRequestQueue(jsonReq);
        } else {
            // A cancel is only logged as stats_auth_cancel. Any other failure also logs
            // error_login_firebase and shows a connection-error toast.
            if (result.getResultCode() != RESULT_CANCELED) {
                mFirebaseAnalytics.logEvent("error_login_firebase", null);
                Toast.makeText(getApplicationContext(), R.string.error_connection, Toast.LENGTH_SHORT).show();
            } else {
                mFirebaseAnalytics.logEvent("stats_auth_cancel", null);
            }

            finish();
        }
    }
}
