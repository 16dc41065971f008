/*
 * Runs a Unity player as an Android live wallpaper. onCreate builds one UnityPlayer per service,
 * sends it the stored wallpaper, effect and player settings as UnitySendMessage commands, and
 * starts an idle timer. Each engine hands its surface and focus to that shared player as
 * visibility changes, and forwards touches to it. Every resume, whether from becoming visible or
 * from a finger lift, restarts the five-minute pause timer and bumps a call counter that is
 * compared with the count Events reports; when Events falls behind, the service shows a toast and
 * then quits the player. The runtime class name picks which preference keys and which Events
 * counter are used.
 */
package com.bridera.popwallpaper.Utils;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.bridera.popwallpaper.Models.Player;
import com.bridera.popwallpaper.Models.VFXParticle;
import com.bridera.popwallpaper.Models.Wallpaper;
import com.bridera.popwallpaper.R;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

import org.json.JSONObject;

public class LiveWallpaper extends WallpaperService {

    /**
     * Shared by every engine this service creates; built in onCreate and quit in onDestroy or
     * reCreate.
     */
    UnityPlayer mUnityPlayer;

    PrefManager prf;
    /**
     * Simple name of the runtime class, so a LiveWallpaperSecond instance sees
     * "LiveWallpaperSecond" here and switches to the *_SECOND preference keys and the second
     * Events counter.
     */
    String className = getClass().getSimpleName();

    /**
     * Discards its message, so log calls produce no output; only flog writes to logcat.
     */
    private void log(String message) {
    }

    private void flog(String message) {
        Log.d("DeepXDEVWallpaper", className + " | " + message);
    }

    /**
     * The no-argument Handler binds to the looper of the thread constructing the service, so
     * runAction runs there.
     */
    Handler handler = new Handler();
    Runnable runAction = new Runnable() {
        @Override
        public void run() {
            setPaused();
        }
    };
    Boolean paused = false;
    /**
     * Idle time before pausing: 300000 ms is five minutes. Every resumePaused reposts runAction
     * with it, so the player pauses only after five minutes without a resume.
     */
    int delay = 300000;
    /**
     * One day in milliseconds; demo wallpapers set expireBegin to the current time plus this.
     */
    int delayRestart = 86400000;
    /**
     * When serviceCallEvent reaches this, both it and the matching Events counter are set back to
     * zero together.
     */
    int maxCallEvent = 1000000;
    Long expireBegin = 0L;
    Long expireEnd = 0L;
    /**
     * Time of the last onCreate or installMessage. The checks in resumePaused measure their 5 s
     * and 10 s grace periods from it.
     */
    Long lastCreate;

    /**
     * Tells Unity "1" first, waits 50 ms, then pauses the player. The pending timer is removed so
     * a stale pause cannot follow.
     */
    private void setPaused(){
        log("setPaused");
        paused = true;
        handler.removeCallbacks(runAction);
        UnityPlayer.UnitySendMessage("PWCAMERA", "commandTogglePaused", "1");
        SystemClock.sleep(50L);
        mUnityPlayer.pause();
    }

    /**
     * Number of resumes since the counters were last reset; sent to Unity on every resume and
     * compared with the value Events returns.
     */
    int serviceCallEvent = 0;

    /**
     * Worked example: Events reports 5 and more than 10 s have passed since lastCreate. A
     * serviceCallEvent of 8 leads by 3, which shows the toast; 9 leads by 4, which also calls
     * reCreate. While Events reports 0, neither check can fire.
     */
    private void resumePaused(){
        flog("resumePaused");
        if(mUnityPlayer==null) reCreate("nullUnityPlayer");
        // Removing before posting keeps a single pending pause, so the five minutes count from the
        // latest resume.
        handler.removeCallbacks(runAction);
        handler.postDelayed(runAction, delay);
        mUnityPlayer.resume();
        if(paused){
            SystemClock.sleep(50L);
            paused = false;
        }
        UnityPlayer.UnitySendMessage("PWCAMERA", "commandTogglePaused", "0");
        serviceCallEvent++;

        log("lastCreate:"+(Calendar.getInstance().getTimeInMillis() - lastCreate));
        log("serviceCallEvent:"+serviceCallEvent);

        // Both branches are the same except for which Unity command and which Events counter they
        // use.
        if(className.equals("LiveWallpaperSecond")) {

            UnityPlayer.UnitySendMessage("PWCAMERA", "commandServiceCallSecond", String.valueOf(serviceCallEvent));
            flog("serviceCallEventRemote:"+serviceCallEvent + "/" + Events.getUnityEventSecond());

            // Warn when Events is past 100, or is above 0 with more than 5 s since lastCreate, and
            // this count leads it by more than 2.
            if(
                (Events.getUnityEventSecond() > 100 || ( Events.getUnityEventSecond() > 0 && Calendar.getInstance().getTimeInMillis() - lastCreate > 5000L))
                    && (serviceCallEvent - Events.getUnityEventSecond()) > 2
            ){
                log("Tap on screen to resume Wallpaper:"+serviceCallEvent+"/"+Events.getUnityEventSecond());
                Toast.makeText(this, "Tap on screen to resume Wallpaper", Toast.LENGTH_SHORT).show();
            }

            // Same test with a 10 s grace period and a lead above 3; meeting it quits the player
            // through reCreate.
            if(
                (Events.getUnityEventSecond() > 100 || ( Events.getUnityEventSecond() > 0 && Calendar.getInstance().getTimeInMillis() - lastCreate > 10000L))
                    && (serviceCallEvent - Events.getUnityEventSecond()) > 3)
            {
                reCreate("serviceCallEvent");
            }

            if(serviceCallEvent >= maxCallEvent) {
                serviceCallEvent = 0;
                Events.setUnityEventSecond("0");
            }

        }else{

            UnityPlayer.UnitySendMessage("PWCAMERA", "commandServiceCall", String.valueOf(serviceCallEvent));
            flog("serviceCallEventRemote:"+serviceCallEvent + "/" + Events.getUnityEvent());

            if(
                (Events.getUnityEvent() > 100 || ( Events.getUnityEvent() > 0 && Calendar.getInstance().getTimeInMillis() - lastCreate > 5000L))
                    && (serviceCallEvent - Events.getUnityEvent()) > 2
            ){
                log("Tap on screen to resume Wallpaper:"+serviceCallEvent+"/"+Events.getUnityEvent());
                Toast.makeText(this, "Tap on screen to resume Wallpaper", Toast.LENGTH_SHORT).show();
            }

            if(
                (Events.getUnityEvent() > 100 || ( Events.getUnityEvent() > 0 && Calendar.getInstance().getTimeInMillis() - lastCreate > 10000L))
                    && (serviceCallEvent - Events.getUnityEvent()) > 3)
            {
                reCreate("serviceCallEvent");
            }

            if(serviceCallEvent >= maxCallEvent) {
                serviceCallEvent = 0;
                Events.setUnityEvent("0");
            }

        }

    }

    /**
     * Shows a toast naming the reason, then detaches the surface, drops window focus and quits the
     * shared player, in that order.
     */
    private void reCreate(String reason){

        flog("reCreate: "+reason);
        Toast.makeText(this, "Restart Wallpaper ("+reason+")", Toast.LENGTH_SHORT).show();

        mUnityPlayer.displayChanged(Display.DEFAULT_DISPLAY, null);
        mUnityPlayer.windowFocusChanged(false);
        mUnityPlayer.quit();
    }

    /**
     * One engine per wallpaper instance the system requests; all of them drive the single
     * mUnityPlayer of the service.
     */
    class WallpaperEngine extends Engine {
        /**
         * Visible count for this engine, clamped at zero; the surface is detached from Unity only
         * when it reaches zero.
         */
        int mVisibleSurfaces = 0;
        SurfaceHolder mHolder;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            log("ENG.onCreate");
            super.onCreate(surfaceHolder);
            // Previews skip installMessage, so only a real install resets lastCreate and shows the
            // success toast.
            if(!isPreview()){
                installMessage();
            }
            setTouchEventsEnabled(true);
            setOffsetNotificationsEnabled(false);

        }



        @Override
        public void onDestroy() {
            log("ENG.onDestroy");
            super.onDestroy();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // Kept so onVisibilityChanged can reattach this surface later.
            mHolder = holder;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            mHolder = holder;
            // Gives Unity the surface again after its size or format changes.
            mUnityPlayer.displayChanged(Display.DEFAULT_DISPLAY, mHolder.getSurface());
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            log("ENG.onVisibilityChanged: " + visible);
            super.onVisibilityChanged(visible);
            // On becoming visible, the engine reattaches the surface when one is known and
            // restores focus. It resumes before the camera reset and the random animation are
            // sent.
            if (visible) {
                mVisibleSurfaces++;
                if (mHolder != null)
                    mUnityPlayer.displayChanged(Display.DEFAULT_DISPLAY, mHolder.getSurface());
                mUnityPlayer.windowFocusChanged(true);
                resumePaused();
                UnityPlayer.UnitySendMessage("PWCAMERA", "commandMoveCamInit", "1");
                UnityPlayer.UnitySendMessage("PWCAMERA", "playRandomAnimation", "");
            } else {
                // Decrements, then clamps: hiding twice in a row leaves 0 rather than -1.
                mVisibleSurfaces = Math.max(--mVisibleSurfaces, 0);
                if (mVisibleSurfaces == 0) {
                    mUnityPlayer.displayChanged(Display.DEFAULT_DISPLAY, null);
                    mUnityPlayer.windowFocusChanged(false);
                }
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            log("ENG.onSurfaceDestroyed");
            super.onSurfaceDestroyed(holder);
        }

        /**
         * Finger-down position, read back on the matching ACTION_UP.
         */
        private float x1;
        private float y1;
        /**
         * Largest move in pixels on either axis that still counts as a tap.
         */
        static final int MIN_DISTANCE = 100;

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            // Every event goes to Unity first, whatever its action.
            mUnityPlayer.injectEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    x1 = event.getX();
                    y1 = event.getY();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Any lift, tap or swipe, resumes the player. For example, down at (200, 300)
                    // and up at (260, 350) gives deltas of 60 and 50, both within MIN_DISTANCE, so
                    // the random animation also plays.
                    float x2 = event.getX();
                    float y2 = event.getY();
                    float deltaX = x2 - x1;
                    float deltaY = y2 - y1;
                    resumePaused();
                    // A short tap (not a swipe) plays a random animation
                    if (Math.abs(deltaX) <= MIN_DISTANCE && Math.abs(deltaY) <= MIN_DISTANCE) {
                        UnityPlayer.UnitySendMessage("PWCAMERA", "playRandomAnimation", "");
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        log("onCreate");
        super.onCreate();

        if(className.equals("LiveWallpaperSecond")) {
            Events.setUnityEventSecond("0"); // set zero
        }else{
            Events.setUnityEvent("0"); // set zero
        }

        lastCreate = Calendar.getInstance().getTimeInMillis();

        mUnityPlayer = new UnityPlayer(this);
        prf = PrefManager.getInstance(this);

        // Passes the Events class name to Unity, along with starting counts of 1 for both
        // counters.
        UnityPlayer.UnitySendMessage("PWCAMERA", "commandSetServiceCall", Events.class.getCanonicalName());
        UnityPlayer.UnitySendMessage("PWCAMERA", "commandServiceCallSecond", "1");
        UnityPlayer.UnitySendMessage("PWCAMERA", "commandServiceCall", "1");
        UnityPlayer.UnitySendMessage("PWCAMERA", "commandTogglePaused", "0");
        UnityPlayer.UnitySendMessage("PWOBJ", "cleanMemorySetter", "1");
        UnityPlayer.UnitySendMessage("PWCAMERA", "commandRemovePreview", "1");
        // Each value comes from the *_SECOND key for the second service and from the plain key
        // otherwise.
        String dataString = (className.equals("LiveWallpaperSecond")) ? prf.getString("LW_DATA_SECOND") : prf.getString("LW_DATA");
        String vfxString = (className.equals("LiveWallpaperSecond")) ? prf.getString("LW_VFX_PARTICLE_SECOND") : prf.getString("LW_VFX_PARTICLE");
        String playerString = (className.equals("LiveWallpaperSecond")) ? prf.getString("LW_PLAYER_SECOND") : prf.getString("LW_PLAYER");
        // Any JSON parse error or missing key jumps to the catch. The commands after it are not
        // sent, while those already sent stay in effect.
        try {
            Wallpaper itemData = new Wallpaper(new JSONObject(dataString));
            // VR_PARAMS is shared by both services; each field is forwarded to Unity as its string
            // value.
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

            // With a scene, effects move one unit lower: an effectZ of "5" is sent as "4.0",
            // because the float is formatted back to a string.
            if(!itemData.scene.isEmpty()){
                UnityPlayer.UnitySendMessage("PWOBJ", "effectZSetter", String.valueOf(Float.parseFloat(vrParams.getString("effectZ")) - 1));
            }else{
                UnityPlayer.UnitySendMessage("PWOBJ", "effectZSetter", vrParams.getString("effectZ"));
            }

            UnityPlayer.UnitySendMessage("PWCAMERA", "cubeZSetter", vrParams.getString("cubeZ"));
            UnityPlayer.UnitySendMessage("PWCAMERA", "deepSensorSetter", vrParams.getString("deepSensor"));
            UnityPlayer.UnitySendMessage("PWCAMERA", "deepFrontSetter", vrParams.getString("deepFront"));
            UnityPlayer.UnitySendMessage("PWCAMERA", "deepZSetter", vrParams.getString("deepZ"));

            String parallaxSamples = vrParams.getString("parallaxSamples");
            // Devices flagged DEVICE_SLOW get parallaxMinSamples instead.
            if(prf.getBoolean("DEVICE_SLOW")) {
                parallaxSamples = vrParams.getString("parallaxMinSamples");
            }
            UnityPlayer.UnitySendMessage("PWCAMERA", "parallaxSamplesSetter", parallaxSamples);

            // An empty mode falls back to the mode3D flag: true gives "3d" and false gives "2d".
            if (itemData.mode.isEmpty()) {
                itemData.mode = itemData.mode3D ? "3d" : "2d";
            }

            if(itemData.isDemo){
                expireBegin = Calendar.getInstance().getTimeInMillis()+delayRestart;
            }

            UnityPlayer.UnitySendMessage("PWCAMERA", "commandSetMode", itemData.mode);

            // Assets live under files/lws/<uuid>/. A scene takes precedence over a centre video,
            // which takes precedence over the image set.
            if(!itemData.scene.isEmpty()){
                UnityPlayer.UnitySendMessage("PWOBJ", "LoadScene", "file://" + getFilesDir().toString()+ "/lws/" + itemData.uuid + "/" + itemData.scene);
            }else if(!itemData.center_video.isEmpty()){
                // The video path ends with "|_" plus className, for example
                // "|_LiveWallpaperSecond".
                UnityPlayer.UnitySendMessage("PWOBJ", "LoadCenterVideo", "file://" + getFilesDir().toString()+ "/lws/" + itemData.uuid + "/" + itemData.uuid+"|"+"_"+className);
            }else{
                if(!itemData.center_image.isEmpty()){
                    UnityPlayer.UnitySendMessage("PWOBJ", itemData.doCrop ? "LoadCenterCrop" : "LoadCenter", "file://" + getFilesDir().toString()+ "/lws/" + itemData.uuid + "/" + itemData.uuid);
                }

                // Without a lateral image, the centre image file is loaded as the lateral layer.
                if(!itemData.lateral_image.isEmpty()){
                    UnityPlayer.UnitySendMessage("PWOBJ", "LoadLateral", "file://" + getFilesDir().toString()+ "/lws/" + itemData.uuid + "/" + "lateral_"+itemData.uuid);
                } else {
                    UnityPlayer.UnitySendMessage("PWOBJ", "LoadLateral", "file://" + getFilesDir().toString()+ "/lws/" + itemData.uuid + "/" + itemData.uuid);
                }

                // isDeepSetter tells Unity whether a depth map was loaded.
                if(!itemData.dp_image.isEmpty()){
                    UnityPlayer.UnitySendMessage("PWOBJ", "LoadDepth", "file://" + getFilesDir().toString()+ "/lws/" + itemData.uuid + "/" + "dp_"+itemData.uuid);
                    UnityPlayer.UnitySendMessage("PWCAMERA", "isDeepSetter", "1");
                }else{
                    UnityPlayer.UnitySendMessage("PWCAMERA", "isDeepSetter", "0");
                }
            }

            // VFX Particle Props
            if(!Strings.isNullOrEmpty(vfxString)){
                // Effect files live under files/vfx-particles/ and are sent as resource and type
                // joined by "|".
                VFXParticle vfxParticle = new VFXParticle(new JSONObject(vfxString));
                UnityPlayer.UnitySendMessage("PWOBJ", "LoadVFXParticles", "file://" + getFilesDir().toString()+ "/vfx-particles/" + vfxParticle.resource + "|" + vfxParticle.type);
                UnityPlayer.UnitySendMessage("PWCAMERA", "isEffectSetter", "1");
            }
            // Player Props
            if(!Strings.isNullOrEmpty(playerString)){
                // Light, material and excluded animations are sent before the player model is
                // loaded.
                Player player = new Player(new JSONObject(playerString));
                UnityPlayer.UnitySendMessage("PWCAMERA", "commandSetLight", player.light_conf);
                UnityPlayer.UnitySendMessage("PWCAMERA", "commandSetPlayerMat", player.mat_conf);
                UnityPlayer.UnitySendMessage("PWCAMERA", "excludeAnimationsSetter", player.exclude_anim);
                UnityPlayer.UnitySendMessage("PWOBJ", "LoadPlayer", "file://" + getFilesDir().toString()+ "/players/" + player.uuid + "/" + player.resource);
                UnityPlayer.UnitySendMessage("PWCAMERA", "isPlayerSetter", "1");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Drops this service's reference; the shared instance stays inside PrefManager.
        prf = null;

        // Ten seconds after startup, both Unity objects are told to clean memory.
        handler.postDelayed(new Runnable() { public void run() {
            mUnityPlayer.UnitySendMessage("PWOBJ", "commandCleanMemory", "1");
            mUnityPlayer.UnitySendMessage("PWCAMERA", "commandCleanMemory", "1");
        } }, 10000);

        // Starts the idle timer; if no resume comes within five minutes, setPaused runs.
        handler.postDelayed(runAction, delay);
    }

    /**
     * Called only when a non-preview engine is created; resetting lastCreate restarts the grace
     * period used in resumePaused.
     */
    public void installMessage( ) {
        lastCreate = Calendar.getInstance().getTimeInMillis();
        Toast.makeText(LiveWallpaper.this, R.string.wp_set_success, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onDestroy() {
        log("onDestroy");
        // Drops the pending pause and clean-memory calls, then quits the shared player before the
        // service itself is torn down.
        handler.removeCallbacksAndMessages(null);
        mUnityPlayer.quit();
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }


    @Override
    public void onLowMemory() {
        log("onLowMemory");
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        log("onTrimMemory: " + level);
        super.onTrimMemory(level);

        // Only the running-critical level is passed on to Unity; other trim levels are ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
            mUnityPlayer.lowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        log("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }
}
