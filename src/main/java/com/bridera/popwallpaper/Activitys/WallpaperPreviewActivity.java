/*
 * Hosts an embedded Unity player that previews a live wallpaper, a player model or a scene, and
 * lets the user layer effects, players or backgrounds picked from paged bottom-sheet lists before
 * handing the result to InstallActivity. onCreate reads the intent to choose a preview mode,
 * forwards the stored VR_PARAMS to the Unity objects as string messages, builds the bottom sheet
 * and starts the first preview. Each preview method checks whether its files exist under the app
 * files directory; if not, it queues a DownloadFileFromURL task whose callback calls the same
 * method again, and the second pass finds the files and sends Load messages to Unity. Locked
 * premium items go through a reward dialog, billing or a rewarded ad, whose results arrive in
 * onActivityResult as flags that onResume applies. Lifecycle, focus and memory callbacks are
 * passed on to the UnityPlayer.
 */
package com.bridera.popwallpaper.Activitys;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.bridera.popwallpaper.Adapters.AdapterVFX;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.Models.Player;
import com.bridera.popwallpaper.Models.VFXParticle;
import com.bridera.popwallpaper.Models.Wallpaper;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.bridera.popwallpaper.Utils.Utils;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperPreviewActivity extends AppCompatActivity {

    /**
     * The three bottom-sheet lists (effects, players, backgrounds) each have their own view,
     * backing list, adapter, layout manager, page counter and load flag; each loadMore method
     * touches only its own set, apart from the shared progressBar.
     */
    RecyclerView recyclerViewVFXParticles;
    RecyclerView recyclerViewVFXPlayers;
    RecyclerView recyclerViewVFXBackgrounds;
    ArrayList<Content> arrayListVFXParticles;
    ArrayList<Content> arrayListVFXPlayers;
    ArrayList<Content> arrayListVFXBackgrounds;
    AdapterVFX adapterVFXParticle;
    AdapterVFX adapterVFXPlayer;
    AdapterVFX adapterVFXBackground;
    Wallpaper wallpaper;
    Player player;
    LinearLayoutManager linearLayoutManagerVFXParticles;
    LinearLayoutManager linearLayoutManagerVFXPlayers;
    LinearLayoutManager linearLayoutManagerVFXBackgrounds;
    /**
     * Page index sent as the page= query parameter; it is increased only after a non-empty page
     * arrives, so an empty or failed reply leaves the same page to be asked for again.
     */
    private int pageVFXParticles = 0;
    /**
     * Kept false while a request for this list is in flight, so further scroll events do not queue
     * duplicate requests; the response and error handlers set it back to true.
     */
    private boolean itShouldLoadMoreVFXParticles = true;
    private int pageVFXPlayers = 0;
    private boolean itShouldLoadMoreVFXPlayers = true;
    private int pageVFXBackgrounds = 0;
    private boolean itShouldLoadMoreVFXBackgrounds = true;
    ProgressBar progressBar;
    VFXParticle vfxParticle;
    /**
     * Chosen once in onCreate from the intent extras; it decides which lists setBottomSheet
     * builds, is sent as the previewMode query parameter of every list request, and in scene mode
     * shifts effectZ.
     */
    private String previewMode = "wallpaper"; // wallpaper, player, scene

    PrefManager prf;
    private ProgressDialog pDialog;
    /**
     * Holds only the most recently started download task, which is the one the progress dialog's
     * Cancel button cancels.
     */
    private AsyncTask<String, String, String> downloadFileFromURL;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Dialog for the depth-generation flow in setDeep and getDeep, separate from pDialog, which
     * shows download progress.
     */
    ProgressDialog progressDialog;
    /**
     * Handler of the pending depth-result poll; the Cancel button of the depth dialog clears its
     * queued callbacks.
     */
    Handler handler;

    /**
     * Number of item taps since the last interstitial, compared with showAdsMax (from the
     * click_ads extra) in showAds.
     */
    private int showAdsN = 0;
    private int showAdsMax = 0;
    /**
     * From the unlock_ads extra; above 0, a completed rewarded ad unlocks every item, otherwise it
     * unlocks only the item it was watched for.
     */
    private int cfg_unlock_ads = 0;
    private Boolean noAds = false;
    /**
     * Passed to each AdapterVFX when it is built and checked in every item click; a change only
     * reaches the adapters after setBottomSheet rebuilds them.
     */
    private Boolean isUnlocked = false;
    String app_price;
    String app_aspect;
    /**
     * Decides which of the three lists updateBottomSheet shows and which one loadMore extends.
     */
    private String bottomType = "effects"; // effects, players, backgrounds

    private UnityPlayer mUnityPlayer;
    /**
     * Position and list name of the item a rewarded ad is being watched for; onActivityResult
     * copies them into the preferences once the ad completes.
     */
    private int openAdsPOS = 0;
    private String openAdsAdapter = "";
    /**
     * Set in onActivityResult and consumed in onResume: updateBottom rebuilds all lists,
     * updateLocked unlocks one stored item.
     */
    Boolean updateBottom = false;
    Boolean updateLocked = false;
    /**
     * Mode to apply once to the first wallpaper loaded outside the initial preview; player mode
     * sets it to "3d_cube" and setLiveWallpaperPreview clears it after use.
     */
    String initMode;
    /**
     * Identifies one depth-generation job; it goes into the token headers and as the call=
     * parameter of both the exec request and every result poll.
     */
    String callID = "";
    /**
     * Count of failed result polls; setDeep only starts a job while it is 0.
     */
    int tryDeep = 0;
    /**
     * Makes the switch to "3d" on picking a player happen once, so later manual mode choices are
     * not overridden.
     */
    Boolean forcedMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A window feature must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // Lets the window extend past the screen edges so the Unity view can draw under the system
        // bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Stores position 0 and an empty list name, so onResume, which acts only on positions
        // above 0, cannot unlock an item left over from an earlier visit.
        prf = PrefManager.getInstance(this);
        prf.setInt("ADS_UNLOCKED_POS",openAdsPOS);
        prf.setString("ADS_UNLOCKED_Adapter",openAdsAdapter);

        Intent intent = getIntent();
        // A wallpaper with a non-empty scene switches to scene mode; the player extra is checked
        // afterwards, so if both extras are present player mode wins while the wallpaper is still
        // kept.
        if (intent.hasExtra("wallpaper")) {
            previewMode = "wallpaper";
            wallpaper = (Wallpaper) intent.getSerializableExtra("wallpaper");

            if (!wallpaper.scene.isEmpty()){
                previewMode = "scene";
            }
        }
        if (intent.hasExtra("player")) {
            previewMode = "player";
            bottomType = "backgrounds";
            // Player mode opens on the backgrounds list, and the first background loaded later is
            // shown in cube mode through initMode.
            initMode = "3d_cube";
            player = (Player) intent.getSerializableExtra("player");
        }

        // The layout is inflated a second time after the UnityPlayer exists; every findViewById
        // below, including the frame the Unity view is added to, works on this second hierarchy.
        mUnityPlayer = new UnityPlayer(this);

        setContentView(R.layout.activity_preview);

        FrameLayout unityFrame = findViewById(R.id.unity_player_layout);
        unityFrame.addView(mUnityPlayer.getView());


        mUnityPlayer.requestFocus();

        // Each message names a Unity game object, a method and one string argument, so every
        // number below is sent as text.
        UnityPlayer.UnitySendMessage("PWCAMERA", "commandTogglePaused", "0");
        UnityPlayer.UnitySendMessage("PWCAMERA", "commandRemovePreview", "1");

        try{
            // VR_PARAMS must hold a JSON object with all the keys read below; a parse error or
            // missing key throws, is printed, and every setter after the failing one is skipped.
            JSONObject vrParams = new JSONObject(prf.getString("VR_PARAMS"));
            UnityPlayer.UnitySendMessage("PWCAMERA", "gyroSensorSetter", vrParams.getString("gyroSensor"));
            UnityPlayer.UnitySendMessage("PWCAMERA", "gyroSensorLastActionSetter", vrParams.getString("gyroSensorLastAction"));

            UnityPlayer.UnitySendMessage("PWCAMERA", "limitMoveSetter", vrParams.getString("limitMove"));
            UnityPlayer.UnitySendMessage("PWCAMERA", "moveInitSpeedSetter", vrParams.getString("moveInitSpeed"));
            UnityPlayer.UnitySendMessage("PWCAMERA", "initDelaySetter", vrParams.getString("initDelay"));
            UnityPlayer.UnitySendMessage("PWCAMERA", "sceneSensorSetter", vrParams.getString("sceneSensor"));
            UnityPlayer.UnitySendMessage("PWCAMERA", "playerRotSensorSetter", vrParams.getString("playerRotSensor"));
            UnityPlayer.UnitySendMessage("PWCAMERA", "cameraDeepSetter", vrParams.getString("cameraDeep"));
            UnityPlayer.UnitySendMessage("PWCAMERA", "cameraScale2dSetter", vrParams.getString("cameraScale2d"));

            UnityPlayer.UnitySendMessage("PWOBJ", "playerZSetter", vrParams.getString("playerZ"));
            if (previewMode.equals("scene")){
                // In scene mode the effect is placed one unit lower: an effectZ of "2.5" parses to
                // 2.5 and is sent as "1.5"; a non-numeric value throws into the catch below.
                UnityPlayer.UnitySendMessage("PWOBJ", "effectZSetter", String.valueOf((Float.parseFloat(vrParams.getString("effectZ")) - 1)));
            }else{
                UnityPlayer.UnitySendMessage("PWOBJ", "effectZSetter", vrParams.getString("effectZ"));
            }

            UnityPlayer.UnitySendMessage("PWCAMERA", "cubeZSetter", vrParams.getString("cubeZ"));
            UnityPlayer.UnitySendMessage("PWCAMERA", "deepSensorSetter", vrParams.getString("deepSensor"));
            UnityPlayer.UnitySendMessage("PWCAMERA", "deepFrontSetter", vrParams.getString("deepFront"));
            UnityPlayer.UnitySendMessage("PWCAMERA", "deepZSetter", vrParams.getString("deepZ"));

            // parallaxSamples is read before the slow-device check, so a missing key fails here
            // even on devices that would use parallaxMinSamples.
            String parallaxSamples = vrParams.getString("parallaxSamples");
            UnityPlayer.UnitySendMessage("PWCAMERA", "parallaxSamplesSetter",
               (prf.getBoolean("DEVICE_SLOW") ?
                  vrParams.getString("parallaxMinSamples") : parallaxSamples));

            // Demo camera movement starts on; setLiveWallpaperPreview turns it off again when a
            // scene is loaded.
            UnityPlayer.UnitySendMessage("PWCAMERA", "moveDemoSetter", "1");
        }catch(Exception e){
            e.printStackTrace();
        }

        this.app_price = intent.getStringExtra("app_price");
        this.app_aspect = intent.getStringExtra("app_aspect");
        this.noAds = intent.getBooleanExtra("no_ads",false);
        this.isUnlocked = intent.getBooleanExtra("is_unlocked",false);
        // click_ads and unlock_ads must be numeric strings; Integer.parseInt throws
        // NumberFormatException on null or other text, and that is not caught here.
        this.showAdsMax = Integer.parseInt(intent.getStringExtra("click_ads"));
        this.cfg_unlock_ads = Integer.parseInt(intent.getStringExtra("unlock_ads"));

        // Init
        initBottomSheet();
        // initBottomSheet must run first, because the previews below call showBottomSheet, which
        // needs bottomSheetBehavior.
        setBottomSheet();

        // When both extras are present both previews start, each downloading its own files if
        // needed.
        if (wallpaper != null) setLiveWallpaperPreview(wallpaper, true);
        if (player != null) setPlayerPreview(player, true);

        findViewById(R.id.btnApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLiveWallpaper();
            }
        });

        // With no_ads the Apply button's compound drawables are removed; any failure there is
        // ignored.
        if (this.noAds) {
            try{
                ((TextView) findViewById(R.id.btnApply)).setCompoundDrawables(null,null,null,null);
            }catch(Exception ignored){}
        }

        findViewById(R.id.btnTypeEffects).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setType("effects");
            }
        });
        findViewById(R.id.btnTypePlayers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setType("players");
            }
        });
        findViewById(R.id.btnTypeBackgrounds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setType("backgrounds");
            }
        });

        // Button to mode mapping: btnMode3D gives "3d", btnModeCube "3d_cube", btnModeDeep "2d"
        // and btnMode2D "2d_static".
        findViewById(R.id.btnMode3D).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode("3d");
            }
        });
        findViewById(R.id.btnModeCube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode("3d_cube");
            }
        });
        findViewById(R.id.btnModeDeep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode("2d");
            }
        });
        findViewById(R.id.btnMode2D).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode("2d_static");
            }
        });
    }

    /**
     * The post-increment compares the old count, so an ad starts every showAdsMax + 1 taps: with
     * showAdsMax 3, taps one to three see 0, 1 and 2, tap four sees 3, resets the count and opens
     * AdsActivity; with showAdsMax 0 every tap opens one. With noAds the count keeps growing and
     * no ad starts.
     */
    private void showAds(){
        if (showAdsN++ >= showAdsMax && !noAds){
            showAdsN = 0;
            startActivity(new Intent(this, AdsActivity.class));
        }
    }

    /**
     * Starts only for a wallpaper with no known depth image, whose main image file is on disk, and
     * while no result poll has failed; a depth file already on disk is loaded directly, otherwise
     * the image is posted to the depth API and polling begins.
     */
    private void setDeep() {
        if (
                (wallpaper.dp_image.isEmpty()) &&
                (MyApplication.getInstance().isDownloaded("/lws/"+wallpaper.uuid+"/"+wallpaper.uuid)) &&
                (tryDeep == 0)
        ) {
            if (MyApplication.getInstance().isDownloaded("/lws/" + wallpaper.uuid + "/dp_" + wallpaper.uuid)) {
                UnityPlayer.UnitySendMessage("PWOBJ", "LoadDepth", "file://" + getFilesDir().toString() + "/lws/" + wallpaper.uuid + "/dp_" + wallpaper.uuid);
                UnityPlayer.UnitySendMessage("PWCAMERA", "isDeepSetter", "1");
                // Marking dp_image makes later calls skip this method.
                wallpaper.dp_image = "1";
            } else {
                // Combines the current time in milliseconds with a random UUID, giving a value
                // such as "call_<millis>_<uuid>" that ties the exec request to its result polls.
                callID = "call_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString();

                progressDialog = new ProgressDialog(this, R.style.DialogAlertTheme);
                progressDialog.setMessage("Generating 3D Deep. \nPlease wait ...");
                progressDialog.setCancelable(true);
                // The second call wins, so the dialog cannot be dismissed by back or an outside
                // touch, only by its Cancel button or by code.
                progressDialog.setCancelable(false);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the queued poll from the current Handler, which stops further
                        // polling before the dialog closes.
                        if (handler != null) handler.removeCallbacksAndMessages(null);
                        progressDialog.dismiss();
                    }
                });
                progressDialog.show();

                // A JSONException is only logged; the request is still sent with whatever fields
                // were put before the failure.
                JSONObject params = new JSONObject();
                try {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("premium", (prf.getBoolean("IS_PREMIUM") ? "1" : "0"));
                    headers.put("callID", callID);
                    headers.put("device", prf.getString("DEVICE_TOKEN"));

                    params.put("token", Utils.getTKN(headers));
                    params.put("image", Utils.getImageBase64(new File(getFilesDir().toString() + "/lws/" + wallpaper.uuid + "/" + wallpaper.uuid)));

                    params.put("source", wallpaper.source);

                } catch (JSONException e) {
                    Utils.eLog("DEEP ERROR: " + e.getMessage());
                }
                // The rand= value makes each URL unique; the exec reply body is not read, and any
                // success starts polling for the result.
                JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, Constant.URL_API_DEEP + "&rand=" + System.currentTimeMillis() + "&call=" + callID + "&mode=exec", params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                getDeep();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();

                        Toast.makeText(getApplicationContext(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                    }
                });
                MyApplication.getInstance().addToRequestQueue(req);
            }
        }
    }

    /**
     * Each call makes a new Handler and posts one result request 1000 ms later; a failed poll
     * calls getDeep again, so polling repeats until a result arrives or the retry limit is passed.
     * The handler field keeps the newest Handler, which is the one holding the pending post.
     */
    private void getDeep(){
        handler = new Handler();
        handler.postDelayed(
            new Runnable() {
                public void run() {
                    JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, Constant.URL_API_DEEP + "&rand=" + System.currentTimeMillis() + "&call=" + callID + "&mode=result", null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // The reply must contain an "image" URL; it is downloaded into
                                    // the wallpaper's folder as dp_<uuid>, and the callback then
                                    // loads the depth map and reloads the main image.
                                    progressDialog.dismiss();

                                    try{
                                        // Passing the three strings to execute makes
                                        // doInBackground download this one file directly rather
                                        // than walking a list.
                                        downloadFileFromURL = new DownloadFileFromURL(
                                            new Runnable() {
                                                public void run() {
                                                    mUnityPlayer.UnitySendMessage("PWOBJ", "LoadDepth", "file://" + getFilesDir().toString()+"/lws/"+wallpaper.uuid+"/dp_"+wallpaper.uuid);
                                                    mUnityPlayer.UnitySendMessage("PWCAMERA", "isDeepSetter", "1");

                                                    // The main image is sent again after the depth map,
                                                    // with doCrop choosing LoadCenterCrop or LoadCenter
                                                    // as in setLiveWallpaperPreview.
                                                    mUnityPlayer.UnitySendMessage("PWOBJ", (wallpaper.doCrop? "LoadCenterCrop":"LoadCenter"), "file://" + getFilesDir().toString()+"/lws/"+wallpaper.uuid+"/"+wallpaper.uuid);

                                                    wallpaper.dp_image = "1";

                                                    progressDialog.dismiss();
                                                }
                                            }
                                        ).execute(
                                            response.getString("image"),
                                            getFilesDir().toString()+"/lws/"+wallpaper.uuid,
                                            "dp_"+wallpaper.uuid
                                        );
                                    }catch(Exception e){
                                        // A missing "image" key or a failure starting the download
                                        // ends the flow with the connection-error toast.
                                        progressDialog.dismiss();

                                        Toast.makeText(getApplicationContext(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // The old count is compared before it grows: failed polls 1 to
                                    // 61 see 0 to 60 and retry, the 62nd sees 61 and gives up, so
                                    // at most 62 result requests are sent.
                                    if (tryDeep++ > 60){
                                        progressDialog.dismiss();

                                        Toast.makeText(getApplicationContext(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                                    }else{
                                        getDeep();
                                    }
                                }
                            });
                    MyApplication.getInstance().addToRequestQueue(req);
                }   
            }, 1000);
    }

    /**
     * Needs a non-null wallpaper because the chosen mode is stored on it. All four buttons are
     * cleared first so at most one stays selected; an unknown mode leaves none selected but is
     * still sent to Unity.
     */
    private void setMode(String mode){
        wallpaper.mode = mode;

        findViewById(R.id.btnMode3D).setSelected(false);
        findViewById(R.id.btnModeCube).setSelected(false);
        findViewById(R.id.btnModeDeep).setSelected(false);
        findViewById(R.id.btnMode2D).setSelected(false);

        if (mode.equals("3d")) findViewById(R.id.btnMode3D).setSelected(true);
        if (mode.equals("3d_cube")) findViewById(R.id.btnModeCube).setSelected(true);
        if (mode.equals("2d")) findViewById(R.id.btnModeDeep).setSelected(true);
        if (mode.equals("2d_static")) findViewById(R.id.btnMode2D).setSelected(true);

        UnityPlayer.UnitySendMessage("PWCAMERA", "commandSetMode", mode);
        // Recentres the camera after each mode change.
        UnityPlayer.UnitySendMessage("PWCAMERA", "commandMoveCamInit", "1");

        // 2D
        if (mode.equals("2d") && wallpaper.scene.isEmpty() && wallpaper.center_video.isEmpty()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        setDeep();
                    }catch (Exception e){
                        Toast.makeText(getApplicationContext(), R.string.error_connection, Toast.LENGTH_SHORT).show();
                    }
                }
            }, 500);
        }
    }

    /**
     * Used instead of opening the sheet when content changes after the first load, so the camera
     * restarts from its initial position.
     */
    private void initPos(){
        UnityPlayer.UnitySendMessage("PWCAMERA", "commandMoveCamInit", "1");
    }

    /**
     * Only switches which list is visible; items already loaded in each list are kept.
     */
    private void setType(String type){
        this.bottomType = type;
        updateBottomSheet();
    }

    /**
     * Runs in two passes: when the effect's file is missing it is downloaded and this method is
     * called again with the same arguments, and that second pass sends the load messages.
     */
    private void setVFXParticlePreview(VFXParticle vfx, boolean init){
        this.vfxParticle = vfx;
        // An empty item clears the effect by sending empty strings for both the file and the flag.
        if (!vfx.isEmpty) {
            if (MyApplication.getInstance().isDownloaded("/vfx-particles/" + vfx.resource)) {
                if (init) {
                    showBottomSheet();
                } else {
                    initPos();
                }
                // Path and effect type travel in one argument separated by "|".
                UnityPlayer.UnitySendMessage("PWOBJ", "LoadVFXParticles", "file://" + getFilesDir().toString() + "/vfx-particles/" + vfx.resource + "|" + vfx.type);
                UnityPlayer.UnitySendMessage("PWCAMERA", "isEffectSetter", "1");
            } else {
                ArrayList<String[]> items = new ArrayList<>();
                // Download entries are [URL, target directory, file name]; the file name equals
                // the resource, so the saved file matches the path checked above.
                items.add(new String[]{prf.getString("API_URL_SYNC_DOWN") + "vfx-particles/" + vfx.resource, getFilesDir().toString() + "/vfx-particles", vfx.resource});

                downloadFileFromURL = new DownloadFileFromURL(
                        new Runnable() {
                            public void run() {
                                setVFXParticlePreview(vfx, init);
                            }
                        },
                        items).execute();
            }
        }else{
            UnityPlayer.UnitySendMessage("PWOBJ", "LoadVFXParticles", "");
            UnityPlayer.UnitySendMessage("PWCAMERA", "isEffectSetter", "");
        }
    }

    /**
     * Same two-pass pattern as the effect preview, with files under players/<uuid>/.
     */
    private void setPlayerPreview(Player pl, boolean init) {
        this.player = pl;
        if (!player.isEmpty) {
            if (MyApplication.getInstance().isDownloaded("/players/" + player.uuid + "/" + player.resource)) {
                if (init) {
                    showBottomSheet();
                } else {
                    // On a later pick a player forces "3d" once unless the wallpaper is already in
                    // 3d; this branch reads wallpaper.mode, so a wallpaper must be set by then.
                    if (!forcedMode && !(wallpaper.mode.equals("3d"))){
                        forcedMode = true;
                        setMode("3d");
                    }
                    initPos();
                }

                // Light, material and excluded-animation settings are sent before LoadPlayer.
                UnityPlayer.UnitySendMessage("PWCAMERA", "commandSetLight", player.light_conf);
                UnityPlayer.UnitySendMessage("PWCAMERA", "commandSetPlayerMat", player.mat_conf);
                UnityPlayer.UnitySendMessage("PWCAMERA", "excludeAnimationsSetter", player.exclude_anim);

                UnityPlayer.UnitySendMessage("PWOBJ", "LoadPlayer", "file://" + getFilesDir().toString() + "/players/" + player.uuid + "/" + player.resource);
                UnityPlayer.UnitySendMessage("PWCAMERA", "isPlayerSetter", "1");
            } else {
                // Utils.cleanDir runs on the players directory with the two stored player UUIDs
                // before the new download is queued.
                Utils.cleanDir(getFilesDir().toString()+"/players/",prf.getString("LW_PLAYER_UUID"),prf.getString("LW_PLAYER_UUID_SECOND"));

                ArrayList<String[]> items = new ArrayList<>();
                items.add(new String[]{prf.getString("API_URL_SYNC_DOWN") + "backgrounds-players/" + player.resource, getFilesDir().toString() + "/players/" + player.uuid, player.resource});

                downloadFileFromURL = new DownloadFileFromURL(
                        new Runnable() {
                            public void run() {
                                setPlayerPreview(pl, init);
                            }
                        },
                        items).execute();
            }
        }else{
            UnityPlayer.UnitySendMessage("PWOBJ", "LoadPlayer", "");
            UnityPlayer.UnitySendMessage("PWCAMERA", "isPlayerSetter", "");
        }
    }

    /**
     * Two-pass loader like the other previews; which file proves the download depends on the
     * content: for uuid "abc" with no scene it checks "/lws/abc/abc", with scene "s1" it checks
     * "/lws/abc/s1".
     */
    private void setLiveWallpaperPreview(Wallpaper wp, boolean init) {
        this.wallpaper = wp;

        String path = "/lws/"+wallpaper.uuid+(wallpaper.scene.isEmpty()?"/"+wallpaper.uuid : "/"+wallpaper.scene);
        if (MyApplication.getInstance().isDownloaded(path)) {

            // The first load applies the wallpaper's own mode and opens the sheet; later loads
            // apply any pending initMode once.
            if (init) {
                setMode(wallpaper.mode);
                showBottomSheet();
            } else {
                if (initMode != null){
                    setMode(initMode);
                    initMode = null;
                }
                initPos();
            }

            // LOAD SCENE
            if (!wallpaper.scene.isEmpty()) {
                mUnityPlayer.UnitySendMessage("PWCAMERA", "moveDemoSetter", "0");
                mUnityPlayer.UnitySendMessage("PWOBJ", "LoadScene", "file://" + getFilesDir().toString() + "/lws/"+ wallpaper.uuid + "/"
                        + wallpaper.scene);
            } else if (!wallpaper.center_video.isEmpty()) {
                // The "|_preview" suffix is appended to the video path inside the same string
                // argument.
                mUnityPlayer.UnitySendMessage("PWOBJ", "LoadCenterVideo", "file://" + getFilesDir().toString()+"/lws/"+wallpaper.uuid+"/"+wallpaper.uuid + "|_preview");
            } else {
                // LOAD LAYOUT
                mUnityPlayer.UnitySendMessage("PWOBJ", (wallpaper.doCrop? "LoadCenterCrop":"LoadCenter"), "file://" + getFilesDir().toString()+"/lws/"+wallpaper.uuid+"/"+wallpaper.uuid);

                if (!wallpaper.lateral_image.isEmpty()){
                    mUnityPlayer.UnitySendMessage("PWOBJ", "LoadLateral", "file://" + getFilesDir().toString()+"/lws/"+wallpaper.uuid+"/lateral_"+wallpaper.uuid);
                }else{
                    mUnityPlayer.UnitySendMessage("PWOBJ", "LoadLateral", "file://" + getFilesDir().toString()+"/lws/"+wallpaper.uuid+"/"+wallpaper.uuid);
                }
            }

            if (MyApplication.getInstance().isDownloaded("/lws/" + wallpaper.uuid + "/dp_" + wallpaper.uuid)) {
                mUnityPlayer.UnitySendMessage("PWOBJ", "LoadDepth", "file://" + getFilesDir().toString()+"/lws/"+wallpaper.uuid+"/dp_"+wallpaper.uuid);
                mUnityPlayer.UnitySendMessage("PWCAMERA", "isDeepSetter", "1");
            }else{
                mUnityPlayer.UnitySendMessage("PWCAMERA", "isDeepSetter", "0");
            }

        } else {
            // Utils.cleanDir runs on the wallpapers directory with the two stored wallpaper UUIDs
            // before anything is downloaded.
            Utils.cleanDir(getFilesDir().toString()+"/lws/",prf.getString("LW_DATA_UUID"),prf.getString("LW_DATA_UUID_SECOND"));

            ArrayList<String[]> items = new ArrayList<>();
            if (!wallpaper.scene.isEmpty()) {
                // A value containing "http" is used as a full URL; anything else is appended to
                // API_URL_SYNC_DOWN plus a folder, so a centre image "x.jpg" becomes
                // API_URL_SYNC_DOWN + "backgrounds/x.jpg" saved as lws/<uuid>/<uuid>.
                items.add(new String[]{wallpaper.scene.contains("http")?wallpaper.scene:(prf.getString("API_URL_SYNC_DOWN") + "backgrounds-scenes/" + wallpaper.scene), getFilesDir().toString() + "/lws/"+wallpaper.uuid, wallpaper.scene});
            }else if (!wallpaper.center_video.isEmpty()) {
                // The video is saved under the wallpaper uuid, the same name LoadCenterVideo
                // reads.
                items.add(new String[]{wallpaper.center_video.contains("http")?wallpaper.center_video:(prf.getString("API_URL_SYNC_DOWN") + "video/" + wallpaper.center_video), getFilesDir().toString() + "/lws/"+wallpaper.uuid, wallpaper.uuid});
            }else {
                items.add(new String[]{wallpaper.center_image.contains("http")?wallpaper.center_image:(prf.getString("API_URL_SYNC_DOWN") + "backgrounds/" + wallpaper.center_image), getFilesDir().toString() + "/lws/"+wallpaper.uuid, wallpaper.uuid});
                if (!wallpaper.lateral_image.isEmpty()){
                  items.add(new String[]{wallpaper.lateral_image.contains("http")?wallpaper.lateral_image:(prf.getString("API_URL_SYNC_DOWN") + "backgrounds/" + wallpaper.lateral_image), getFilesDir().toString() + "/lws/"+wallpaper.uuid, "lateral_"+wallpaper.uuid});
                }
                // A depth image given by the server is downloaded with the main image; without
                // one, setDeep may generate it later in "2d" mode.
                if (!wallpaper.dp_image.isEmpty()){
                    items.add(new String[]{wallpaper.dp_image.contains("http")?wallpaper.dp_image:(prf.getString("API_URL_SYNC_DOWN") + "backgrounds/" + wallpaper.dp_image), getFilesDir().toString() + "/lws/"+wallpaper.uuid, "dp_"+wallpaper.uuid});
                }
            }

            // One task downloads every entry in order and then calls this method again to load
            // them.
            downloadFileFromURL = new DownloadFileFromURL(
                    new Runnable() {
                        public void run() {
                            setLiveWallpaperPreview(wp, init);
                        }
                    },
                    items).execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button is the up arrow that hideToolbar enables.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Needs a wallpaper; an effect or player is passed on only when one is selected and not empty,
     * and this screen closes once InstallActivity starts.
     */
    private void setLiveWallpaper() {
        if (wallpaper == null) {
            Toast.makeText(this, "Please select Wallpaper", Toast.LENGTH_SHORT).show();
        } else {

            Intent intent = new Intent(this, InstallActivity.class);
            intent.putExtra("wallpaper", wallpaper);
            if (vfxParticle != null && !vfxParticle.isEmpty) intent.putExtra("vfxParticle", vfxParticle);
            if (player != null && !player.isEmpty) intent.putExtra("player", player);

            startActivity(intent);
            finish();
        }
    }

    private void showBottomSheet(){

        // The toolbar is installed as the action bar when the sheet first opens.
        hideToolbar();
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void initBottomSheet(){

        // The sheet starts hidden; the first successful preview opens it.
        bottomSheetBehavior = BottomSheetBehavior.from((RelativeLayout) findViewById(R.id.bottom_sheet));
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // The button that reopens the sheet is shown in every state except expanded.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    findViewById(R.id.btnShowToolbar).setVisibility(View.GONE);
                }else{
                    findViewById(R.id.btnShowToolbar).setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        ((CoordinatorLayout) findViewById(R.id.rootLayoutC)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the root layout asks Unity to play a random animation.
                mUnityPlayer.UnitySendMessage("PWCAMERA", "playRandomAnimation", "");
            }
        });

        ((ImageView) findViewById(R.id.btnFullscreen)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than hidden, such as collapsed, goes to hidden.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        });

        ((ImageView) findViewById(R.id.btnShowToolbar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    private void updateBottomSheet(){

        // All three lists are hidden first, then the one matching bottomType is shown; an unknown
        // type leaves all hidden.
        findViewById(R.id.recyclerViewVFXParticles).setVisibility(View.GONE);
        findViewById(R.id.recyclerViewVFXPlayers).setVisibility(View.GONE);
        findViewById(R.id.recyclerViewVFXBackgrounds).setVisibility(View.GONE);

        if (bottomType.equals("effects")) findViewById(R.id.recyclerViewVFXParticles).setVisibility(View.VISIBLE);
        if (bottomType.equals("players")) findViewById(R.id.recyclerViewVFXPlayers).setVisibility(View.VISIBLE);
        if (bottomType.equals("backgrounds")) findViewById(R.id.recyclerViewVFXBackgrounds).setVisibility(View.VISIBLE);

    }

    /**
     * Player mode builds effects and backgrounds, scene mode builds only effects and hides every
     * type and mode button, and wallpaper mode builds effects and players. It runs again from
     * onResume after an unlock, which rebuilds the lists from page 0 with adapters that get the
     * current isUnlocked.
     */
    private void setBottomSheet(){
        if (previewMode.equals("player")){
            findViewById(R.id.btnTypePlayers).setVisibility(View.GONE);
            setBottomSheetEffects();
            setBottomSheetBackgrounds();
        }else if (previewMode.equals("scene")){
            findViewById(R.id.btnTypePlayers).setVisibility(View.GONE);
            findViewById(R.id.btnTypeEffects).setVisibility(View.GONE);
            findViewById(R.id.btnTypeBackgrounds).setVisibility(View.GONE);

            findViewById(R.id.btnMode3D).setVisibility(View.GONE);
            findViewById(R.id.btnModeCube).setVisibility(View.GONE);
            findViewById(R.id.btnModeDeep).setVisibility(View.GONE);
            findViewById(R.id.btnMode2D).setVisibility(View.GONE);
            setBottomSheetEffects();
        }else{
            findViewById(R.id.btnTypeBackgrounds).setVisibility(View.GONE);
            setBottomSheetEffects();
            setBottomSheetPlayers();
        }

        updateBottomSheet();
    }

    /**
     * Any bottomType other than "effects" or "players" loads backgrounds.
     */
    private void loadMore(){
        if (bottomType.equals("effects")) loadMoreEffects();
        else if (bottomType.equals("players")) loadMorePlayers();
        else loadMoreBackgrounds();
    }

    /**
     * The Content's isEmpty is copied onto the effect or player before previewing, so an empty
     * entry clears that layer; a type matching none of the three does nothing.
     */
    private void setPreview(Content content, boolean init){
        if (content.type.equals("effect")) {
            VFXParticle vfx = content.dataEffect;
            vfx.isEmpty = content.isEmpty;
            setVFXParticlePreview(vfx, init);
        }
        if (content.type.equals("player")){
            Player selectedPlayer = content.dataPlayer;
            selectedPlayer.isEmpty = content.isEmpty;
            setPlayerPreview(selectedPlayer, init);
        }
        if (content.type.equals("wallpaper")){
            setLiveWallpaperPreview(content.dataWallpaper, init);
        }
    }

    /**
     * The shared progress bar is shown here for the first page; loadMoreEffects only shows it
     * itself from page 1 on, and hides it when a reply arrives.
     */
    private void setBottomSheetEffects() {

        recyclerViewVFXParticles = (RecyclerView) findViewById(R.id.recyclerViewVFXParticles);

        progressBar = (ProgressBar) findViewById(R.id.progressBarBottom);
        progressBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        linearLayoutManagerVFXParticles = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewVFXParticles.setLayoutManager(linearLayoutManagerVFXParticles);
        recyclerViewVFXParticles.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only rightward scrolls count. Loading starts when the last visible item reaches
                // the second-to-last: with 10 items, first visible index 6 and 3 visible, 6 + 3 =
                // 9 >= 9 triggers a request.
                if (dx > 0) {
                    if (!itShouldLoadMoreVFXParticles) return;
                    int visibleItemCount = linearLayoutManagerVFXParticles.getChildCount();
                    int totalItemCount = linearLayoutManagerVFXParticles.getItemCount();
                    int pastVisibleItems = linearLayoutManagerVFXParticles.findFirstVisibleItemPosition();
                    if ((visibleItemCount + pastVisibleItems) >= (totalItemCount - 1)) {
                        loadMoreEffects();
                    }
                }
            }
        });

        arrayListVFXParticles = new ArrayList<>();

        adapterVFXParticle = new AdapterVFX(this, arrayListVFXParticles, isUnlocked);
        recyclerViewVFXParticles.setAdapter(adapterVFXParticle);
        adapterVFXParticle.setOnItemClickListener(new AdapterVFX.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Content obj, int pos) {
                // A premium item while locked goes straight to billing when isPremiumLock is set,
                // otherwise to the reward dialog; any other item counts toward the next ad and is
                // previewed.
                if (!isUnlocked && obj.isPremium) {
                    if (obj.isPremiumLock){
                        _openBilling();
                    }else{
                        openBilling(pos,"effect");
                    }
                } else {
                    showAds();
                    setPreview(obj, false);
                }
            }
        });

        // Paging restarts at 0 because setBottomSheet may rebuild the list with a new empty
        // backing list.
        pageVFXParticles = 0;
        loadMoreEffects();
    }

    /**
     * Same setup as the effects list, built only in wallpaper mode.
     */
    private void setBottomSheetPlayers() {

        recyclerViewVFXPlayers = (RecyclerView) findViewById(R.id.recyclerViewVFXPlayers);

        progressBar = (ProgressBar) findViewById(R.id.progressBarBottom);
        progressBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        linearLayoutManagerVFXPlayers = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewVFXPlayers.setLayoutManager(linearLayoutManagerVFXPlayers);
        recyclerViewVFXPlayers.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dx > 0) {
                    if (!itShouldLoadMoreVFXPlayers) return;
                    int visibleItemCount = linearLayoutManagerVFXPlayers.getChildCount();
                    int totalItemCount = linearLayoutManagerVFXPlayers.getItemCount();
                    int pastVisibleItems = linearLayoutManagerVFXPlayers.findFirstVisibleItemPosition();
                    if ((visibleItemCount + pastVisibleItems) >= (totalItemCount - 1)) {
                        loadMorePlayers();
                    }
                }
            }
        });

        arrayListVFXPlayers = new ArrayList<>();

        adapterVFXPlayer = new AdapterVFX(this, arrayListVFXPlayers, isUnlocked);
        recyclerViewVFXPlayers.setAdapter(adapterVFXPlayer);
        adapterVFXPlayer.setOnItemClickListener(new AdapterVFX.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Content obj, int pos) {
                if (!isUnlocked && obj.isPremium) {
                    if (obj.isPremiumLock){
                        _openBilling();
                    }else{
                        openBilling(pos,"player");
                    }
                } else {
                    showAds();
                    setPreview(obj, false);
                }
            }
        });

        pageVFXPlayers = 0;
        loadMorePlayers();
    }

    /**
     * Same setup as the effects list, built only in player mode, where loading the first page also
     * picks the first wallpaper.
     */
    private void setBottomSheetBackgrounds() {

        recyclerViewVFXBackgrounds = (RecyclerView) findViewById(R.id.recyclerViewVFXBackgrounds);

        progressBar = (ProgressBar) findViewById(R.id.progressBarBottom);
        progressBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        linearLayoutManagerVFXBackgrounds = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewVFXBackgrounds.setLayoutManager(linearLayoutManagerVFXBackgrounds);
        recyclerViewVFXBackgrounds.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dx > 0) {
                    if (!itShouldLoadMoreVFXBackgrounds) return;
                    int visibleItemCount = linearLayoutManagerVFXBackgrounds.getChildCount();
                    int totalItemCount = linearLayoutManagerVFXBackgrounds.getItemCount();
                    int pastVisibleItems = linearLayoutManagerVFXBackgrounds.findFirstVisibleItemPosition();
                    if ((visibleItemCount + pastVisibleItems) >= (totalItemCount - 1)) {
                        loadMoreBackgrounds();
                    }
                }
            }
        });

        arrayListVFXBackgrounds = new ArrayList<>();

        adapterVFXBackground = new AdapterVFX(this, arrayListVFXBackgrounds, isUnlocked);
        recyclerViewVFXBackgrounds.setAdapter(adapterVFXBackground);
        adapterVFXBackground.setOnItemClickListener(new AdapterVFX.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Content obj, int pos) {
                if (!isUnlocked && obj.isPremium) {
                    if (obj.isPremiumLock){
                        _openBilling();
                    }else{
                        openBilling(pos,"wallpaper");
                    }
                } else {
                    showAds();
                    setPreview(obj, false);
                }
            }
        });

        pageVFXBackgrounds = 0;
        loadMoreBackgrounds();
    }

    /**
     * Fetches the next page of effects. A network error ends the load with no retry of its own and
     * sets the loading flag again, so the next scroll asks once more.
     */
    private void loadMoreEffects() {
        // Cleared before the request so scroll events arriving meanwhile do not start another one.
        itShouldLoadMoreVFXParticles = false;
        if (pageVFXParticles > 0) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Query parameters add the VFX and promo flags, the current preview mode and the page
        // number to the base URL.
        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET ,Constant.URL_API_EFFECTS+"&is_vfx=1&is_promo=1&previewMode="+this.previewMode +"&page="+ pageVFXParticles, null,
                new Response.Listener<JSONArray>(){
            @Override
            public void onResponse(final JSONArray response) {
                // The reply is applied 100 ms later on the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        progressBar.setVisibility(View.GONE);
                        // The flag is restored before the empty check, so an empty page still
                        // re-enables loading while the page number stays the same.
                        itShouldLoadMoreVFXParticles = true;
                        if (response.length() <= 0) {
                            return;
                        }
                        pageVFXParticles++;

                        // looping through All Items and insert into init array
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject obj = response.getJSONObject(i);
                                try {
                                    // An entry that Content cannot parse is skipped and the rest
                                    // of the page is still added.
                                    arrayListVFXParticles.add(new Content(obj));
                                } catch (JSONException  e) {
                                    e.printStackTrace();
                                }
                                adapterVFXParticle.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 100);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                itShouldLoadMoreVFXParticles = true;
            }
        });
        MyApplication.getInstance().addToRequestQueue(req);
    }

    private void loadMorePlayers() {
        // Same paging rules as loadMoreEffects, for the players list.
        itShouldLoadMoreVFXPlayers = false;
        if (pageVFXPlayers > 0) {
            progressBar.setVisibility(View.VISIBLE);
        }

        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET ,Constant.URL_API_PLAYERS+"&is_vfx=1&is_promo=1&previewMode="+this.previewMode +"&page="+ pageVFXPlayers, null,
                new Response.Listener<JSONArray>(){
            @Override
            public void onResponse(final JSONArray response) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        progressBar.setVisibility(View.GONE);
                        itShouldLoadMoreVFXPlayers = true;
                        if (response.length() <= 0) {
                            return;
                        }
                        pageVFXPlayers++;

                        // looping through All Items and insert into init array
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject obj = response.getJSONObject(i);
                                try {
                                    arrayListVFXPlayers.add(new Content(obj));
                                } catch (JSONException  e) {
                                    e.printStackTrace();
                                }
                                adapterVFXPlayer.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 100);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                itShouldLoadMoreVFXPlayers = true;
            }
        });
        MyApplication.getInstance().addToRequestQueue(req);
    }

    private void loadMoreBackgrounds() {
        // Same paging rules as loadMoreEffects, for the backgrounds list.
        itShouldLoadMoreVFXBackgrounds = false;
        if (pageVFXBackgrounds > 0) {
            progressBar.setVisibility(View.VISIBLE);
        }

        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET ,Constant.URL_API_BACKGROUNDS+"&is_vfx=1&is_promo=1&previewMode="+this.previewMode +"&page="+ pageVFXBackgrounds, null,
                new Response.Listener<JSONArray>(){
            @Override
            public void onResponse(final JSONArray response) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        progressBar.setVisibility(View.GONE);
                        itShouldLoadMoreVFXBackgrounds = true;
                        if (response.length() <= 0) {
                            return;
                        }
                        pageVFXBackgrounds++;

                        // looping through All Items and insert into init array
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject obj = response.getJSONObject(i);
                                try {
                                    arrayListVFXBackgrounds.add(new Content(obj));
                                } catch (JSONException  e) {
                                    e.printStackTrace();
                                }

                                // While no wallpaper is set, as in player mode, the first parsed
                                // background becomes the preview; setLiveWallpaperPreview assigns
                                // the wallpaper at once, so later entries in this loop do not
                                // repeat it.
                                if (wallpaper == null){
                                    setLiveWallpaperPreview(new Wallpaper(obj), false);
                                }

                                adapterVFXBackground.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 100);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                itShouldLoadMoreVFXBackgrounds = true;
            }
        });
        MyApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * Sets the toolbar as the action bar with an up button and no title
     */
    private void hideToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setTitle("");
        setSupportActionBar(toolbar);
        // requireNonNull throws if setSupportActionBar left no action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Creates the download dialog once and reuses it; it shows a horizontal 0 to 100 bar and
     * cannot be dismissed except by its Cancel button.
     */
    private void progressDialog(){
        if (pDialog == null) {
            pDialog = new ProgressDialog(this, R.style.DialogAlertTheme);
            pDialog.setMessage(getString(R.string.wait_downloading));
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel stops the latest download task and closes the whole screen.
                    downloadFileFromURL.cancel(true);
                    pDialog.dismiss();
                    finish();
                }
            });
            pDialog.show();

        } else {
            pDialog.show();
        }
    }

    /**
     * Inner class so it can reach getFilesDir, pDialog, the progress dialog method and finish.
     * Each download entry is [URL, target directory, file name], and mCallback runs on the main
     * thread only after a download finishes without being cancelled.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        ArrayList<String[]> list;
        Runnable mCallback;

        /**
         * The constructors without a list need arguments passed to execute, because doInBackground
         * reads the list when there are none.
         */
        public DownloadFileFromURL(){
        }
        public DownloadFileFromURL(Runnable callback){
            mCallback = callback;
        }
        public DownloadFileFromURL(Runnable callback,ArrayList<String[]> urls){
            mCallback = callback;
            list = urls;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog();
        }

        @Override
        protected String doInBackground(String... pars) {
            // Either the three execute arguments describe one file, or every entry of the list is
            // downloaded in order.
            if (pars.length > 0){
                downFile(pars);
            }else {
                for (int i = 0; i < list.size(); i++) {
                    downFile(list.get(i));
                }
            }
            return null;
        }

        private boolean isInsideFilesDir(File file) throws IOException {
            // Canonical paths resolve ".." and symbolic links, and the trailing separator stops a
            // sibling such as ".../files2" from matching the prefix ".../files".
            String base = getFilesDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }

        private void downFile(String... pars){

            try {
                // Both the temporary ".down" name and the final name are checked before any
                // network access, so a name such as "../x" that resolves outside the files
                // directory is refused.
                if (!isInsideFilesDir(new File(pars[1], pars[2] + ".down"))
                        || !isInsideFilesDir(new File(pars[1], pars[2].replace(".down", "")))) {
                    throw new IOException("Download destination outside files directory");
                }

                URL url = new URL(pars[0]);
                URLConnection connection = url.openConnection();
                // This connection only supplies the content length; url.openStream below opens a
                // second connection for the data.
                connection.connect();

                // getting file length
                int lengthOfFile = connection.getContentLength();

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                File f = new File(pars[1]);
                if (!f.exists()) {
                    // Missing target directories are created, including parents.
                    f.mkdirs();
                }

                // Data goes to the name plus ".down" and is renamed only after the whole body is
                // written, so the final name never refers to a partial file.
                OutputStream output = new FileOutputStream(pars[1] + "/" + pars[2] + ".down");

                byte data[] = new byte[1024];

                long total = 0;
                int count;

                // closing streams when this block ends, after a failed read or write as well
                try (input; output) {
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress("" + (int) ((total * 100) / lengthOfFile));

                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();
                }

                File dwFile = new File(pars[1],pars[2]+".down");
                // The final name is the given name with any ".down" removed.
                File file = new File(pars[1],pars[2].replace(".down",""));
                if (dwFile.exists()){
                    dwFile.renameTo(file);
                }

            } catch (Exception e) {
                // Cancelling means onCancelled runs instead of onPostExecute, so the retry
                // callback never runs.
                cancel(true);
                pDialog.dismiss();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // A failed download ends the preview screen with the connection-error toast.
            Toast.makeText(WallpaperPreviewActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
            finish();
        }

        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {

            pDialog.dismiss();

            // Dismisses the dialog before the callback, which calls the preview method again to
            // load the new files.
            if (mCallback != null) mCallback.run();
        }

    }

    @Override
    protected void onDestroy() {
        // The Unity player is destroyed before the activity finishes tearing down.
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    /**
     * Shows the unlock dialog for one locked item at position in the named list ("effect",
     * "player" or "wallpaper").
     */
    private void openBilling(int position, String adapter){
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_reward, null);

        // 90% of the screen width
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The dialog is 90% of the screen width: 1080 px wide gives 972.
        int width = (int) (metrics.widthPixels * 0.90);
        dialogView.setMinimumWidth(width);
        Dialog dialog = new Dialog(this,R.style.DialogCustomTheme);
        dialog.setContentView(dialogView);
        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.preview_title);

        // When a rewarded ad unlocks everything the body text says so.
        if (cfg_unlock_ads > 0){
            ((TextView) dialog.findViewById(R.id.body)).setText(R.string.preview_body_all);
        }else{
            ((TextView) dialog.findViewById(R.id.body)).setText(R.string.preview_body);
        }


        ((TextView) dialog.findViewById(R.id.button)).setText(String.format(getString(R.string.preview_premium),app_price));

        ((TextView) dialog.findViewById(R.id.buttonMore)).setText(R.string.preview_ads);
        ((TextView) dialog.findViewById(R.id.buttonMore)).setVisibility(View.VISIBLE);

        ((TextView) dialog.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                _openBilling();
            }
        });
        ((TextView) dialog.findViewById(R.id.buttonMore)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The position and list are kept so onActivityResult can store them once the ad
                // completes.
                WallpaperPreviewActivity.this.openAdsPOS = position;
                WallpaperPreviewActivity.this.openAdsAdapter = adapter;
                _openAds();
            }
        });
        dialog.show();
        // Clears the tapped item's selection in its adapter; position 0 is left as it is.
        if (position > 0){
            if (adapter.equals("effect"))
                adapterVFXParticle.unselect(position);
            else if (adapter.equals("player"))
                adapterVFXPlayer.unselect(position);
            else if (adapter.equals("wallpaper"))
                adapterVFXBackground.unselect(position);
        }
    }

    private void _openBilling(){
        // Request code 2; onActivityResult treats result code 2 as a completed purchase.
        startActivityForResult(new Intent(this,BillingActivity.class), 2);
    }

    private void _openAds(){
        // Restarts the interstitial count at 1 so an ad does not follow right after the rewarded
        // one: with showAdsMax 3 the third tap afterwards sees 3 and opens the next ad.
        showAdsN = 1;
        startActivityForResult(new Intent(this,AdsRewardActivity.class), 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result codes must equal their request codes. A purchase stores IS_PREMIUM and turns ads
        // off, and the lists are rebuilt in onResume.
        if (requestCode == 2 && resultCode == 2){
            prf.setBoolean("IS_PREMIUM",true);
            noAds = true;
            updateBottom = true;
        }
        if (requestCode == 3 && resultCode == 3){
            // With ad unlocks for all items the lists are rebuilt as unlocked; otherwise the one
            // item is stored in the preferences and unlocked in onResume.
            if (cfg_unlock_ads > 0) {
                isUnlocked = true;
                updateBottom = true;
            }else{
                prf.setInt("ADS_UNLOCKED_POS",openAdsPOS);
                prf.setString("ADS_UNLOCKED_Adapter",openAdsAdapter);
                updateLocked = true;
            }
        }
    }

    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
        // Pending changes from returning activities are applied here, after the Unity player
        // resumes.
        if (updateBottom){
            setBottomSheet();
            updateBottom = false;
        }
        if (updateLocked){
            // Position 0 never unlocks, which also covers the value stored in onCreate; the toast
            // shows only when an item was unlocked.
            if (prf.getInt("ADS_UNLOCKED_POS") > 0){
                if (prf.getString("ADS_UNLOCKED_Adapter").equals("effect"))
                    adapterVFXParticle.unlock(prf.getInt("ADS_UNLOCKED_POS"));
                else if (prf.getString("ADS_UNLOCKED_Adapter").equals("player"))
                    adapterVFXPlayer.unlock(prf.getInt("ADS_UNLOCKED_POS"));
                else if (prf.getString("ADS_UNLOCKED_Adapter").equals("wallpaper"))
                    adapterVFXBackground.unlock(prf.getInt("ADS_UNLOCKED_POS"));
                Toast.makeText(this, R.string.preview_success_unlock, Toast.LENGTH_SHORT).show();
            }
            updateLocked = false;
        }
    }
    @Override public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override public void onTrimMemory(int level){
        super.onTrimMemory(level);
        // Only the running-critical level is passed on as low memory.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL){
            mUnityPlayer.lowMemory();
        }
    }
    // Pass any configuration change to the UnityPlayer so it can make the appropriate changes.
    @Override public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }
    // Notify UnityPlayer of window focus changes
    @Override public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
        // System bars are hidden again on each focus change, such as after a dialog or another
        // activity closes.
        hideSystemBars();
    }

    private void hideSystemBars() {
        WindowInsetsControllerCompat windowInsetsController =
            ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        // Without an insets controller the bars are left as they are.
        if (windowInsetsController == null) {
            return;
        }
        // Configure the behavior of the hidden system bars
        windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
        // Hidden bars reappear briefly when the user swipes from a screen edge.
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
    }
}
