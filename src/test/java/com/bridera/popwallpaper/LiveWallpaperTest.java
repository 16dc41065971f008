/*
 * Starts LiveWallpaper and LiveWallpaperSecond as the system binds a wallpaper service, then
 * checks the messages they pass to UnityPlayer as stored data, visibility, touches and time
 * change. start binds the service and keeps the engine it hands back; visible and touch act on
 * that engine, so start must run first in each test. store writes the preference keys a slot's
 * service reads, using an empty suffix for the first slot and _SECOND for the second. Expected
 * values are read back through sent, one Unity method name at a time.
 */
package com.bridera.popwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Looper;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.bridera.popwallpaper.Models.Player;
import com.bridera.popwallpaper.Models.VFXParticle;
import com.bridera.popwallpaper.Models.Wallpaper;
import com.bridera.popwallpaper.Utils.Events;
import com.bridera.popwallpaper.Utils.LiveWallpaper;
import com.bridera.popwallpaper.Utils.LiveWallpaperSecond;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

/** The live wallpaper services as the system creates, shows, hides and touches them. */
@org.robolectric.annotation.Config(shadows = PreviewInstallTest.CurrentWallpaper.class)
public class LiveWallpaperTest extends AppTest {

    /**
     * Set by the proxy connection in start when the service attaches its engine. start clears it
     * first, so a failed attach leaves null and fails assertNotNull.
     */
    private IWallpaperEngine engine;

    @Test
    public void serviceLoadsStoredWallpaperAndResumesOnVisibilityAndTouch() throws Exception {
        // The gyroSensor value from the config's vr.params_v3 must reach Unity unchanged.
        JSONObject vr = new JSONObject(loadConfig().getString("vr.params_v3"));
        // An empty slot suffix writes the first service's keys.
        store("", new Wallpaper(item("bg-ocean-wave")), new VFXParticle(item("fx-snow")), new Player(item("pl-robot")));
        start(LiveWallpaper.class);
        assertEquals(vr.getString("gyroSensor"), sent("gyroSensorSetter"));
        assertEquals("3d_cube", sent("commandSetMode"));
        // The crop file is named after the uuid; the lateral and depth files add lateral_ and dp_
        // prefixes in the same folder.
        assertEquals(file("lws/bg-ocean-wave/bg-ocean-wave"), sent("LoadCenterCrop"));
        assertEquals(file("lws/bg-ocean-wave/lateral_bg-ocean-wave"), sent("LoadLateral"));
        assertEquals(file("lws/bg-ocean-wave/dp_bg-ocean-wave"), sent("LoadDepth"));
        // The effect bundle is sent with "|particles" appended to its path.
        assertEquals(file("vfx-particles/snow.bundle") + "|particles", sent("LoadVFXParticles"));
        assertEquals(file("players/pl-robot/robot.bundle"), sent("LoadPlayer"));
        assertEquals(app.getString(R.string.wp_set_success), ShadowToast.getTextOfLatestToast());

        UnityPlayer.clearSentMessages();
        // Hiding sends no pause at once; pausing comes later from the idle timer.
        visible(false);
        assertNull(sent("commandTogglePaused"));
        // Showing sends "0" to toggle pause, raises the service call count to 2 and plays a random
        // animation.
        visible(true);
        assertEquals("0", sent("commandTogglePaused"));
        assertEquals("2", sent("commandServiceCall"));
        assertEquals("", sent("playRandomAnimation"));

        UnityPlayer.clearSentMessages();
        // A press that moves 60 px across and 50 px down still counts as a tap: the call count
        // rises to 3 and an animation plays.
        touch(200, 300, 260, 350);
        assertEquals("3", sent("commandServiceCall"));
        assertEquals("", sent("playRandomAnimation"));
        UnityPlayer.clearSentMessages();
        // A 500 px sideways move is a swipe. It still raises the call count to 4 but plays no
        // animation.
        touch(100, 300, 600, 300);
        assertEquals("4", sent("commandServiceCall"));
        assertNull("a swipe plays no animation", sent("playRandomAnimation"));

        // Five minutes and one second without a touch pauses Unity ("1"); the next tap resumes it
        // ("0").
        idle(Duration.ofMinutes(5).plusSeconds(1));
        assertEquals("1", sent("commandTogglePaused"));
        touch(200, 300, 200, 300);
        assertEquals("0", sent("commandTogglePaused"));
    }

    @Test
    public void unreadableStoredDataStopsTheCommandsButTheServiceRuns() throws Exception {
        loadConfig();
        // The stored JSON ends after its first field and can't be parsed. The service sends
        // commandRemovePreview "1" and skips the setup commands, yet touches still raise the call
        // count.
        PrefManager.getInstance(app).setString("LW_DATA", "{\"uuid\":\"bg-ocean-wave\",");
        start(LiveWallpaper.class);
        assertEquals("1", sent("commandRemovePreview"));
        assertNull(sent("gyroSensorSetter"));
        assertNull(sent("commandSetMode"));
        touch(200, 300, 200, 300);
        assertEquals("2", sent("commandServiceCall"));
    }

    @Test
    public void pauseTimerCountsFromTheLatestResume() throws Exception {
        loadConfig();
        store("", new Wallpaper(item("bg-aurora-lake")), null, null);
        start(LiveWallpaper.class);
        // Four idle minutes already send commandCleanMemory, before the five-minute pause.
        idle(Duration.ofMinutes(4));
        assertEquals("1", sent("commandCleanMemory"));
        // Hiding and showing again restarts the timer. Four minutes later there is no pause yet,
        // and one minute and one second more pauses.
        visible(false);
        visible(true);
        idle(Duration.ofMinutes(4));
        assertEquals("0", sent("commandTogglePaused"));
        idle(Duration.ofMinutes(1).plusSeconds(1));
        assertEquals("1", sent("commandTogglePaused"));
        visible(false);
        // Ten hidden minutes leave it paused, and showing it resumes at once.
        idle(Duration.ofMinutes(10));
        assertEquals("1", sent("commandTogglePaused"));
        visible(true);
        assertEquals("0", sent("commandTogglePaused"));
    }

    @Test
    public void secondServiceUsesTheSecondSlotAndItsOwnCounter() throws Exception {
        loadConfig();
        store("", new Wallpaper(item("bg-ocean-wave")), new VFXParticle(item("fx-snow")), null);
        // The second slot holds a video and a player but no effect, so the first slot's effect
        // must not be loaded.
        store("_SECOND", new Wallpaper(item("cu-rain-video")), null, new Player(item("pl-cat")));
        start(LiveWallpaperSecond.class);
        // A video wallpaper runs in 2d mode, and its path is sent with "|_LiveWallpaperSecond"
        // appended.
        assertEquals("2d", sent("commandSetMode"));
        assertEquals(file("lws/cu-rain-video/cu-rain-video") + "|_LiveWallpaperSecond", sent("LoadCenterVideo"));
        assertEquals(file("players/pl-cat/cat.bundle"), sent("LoadPlayer"));
        assertNull(sent("LoadCenterCrop"));
        assertNull(sent("LoadVFXParticles"));
        touch(200, 300, 200, 300);
        // The second service counts on commandServiceCallSecond: one tap makes it 2, while
        // commandServiceCall stays at 1.
        assertEquals("2", sent("commandServiceCallSecond"));
        assertEquals("1", sent("commandServiceCall"));
    }

    /** Unity echoes each call count through Events; when it stops echoing, the service warns and then restarts it. */
    @Test
    public void stalledUnityIsToldToResumeThenRestarted() throws Exception {
        loadConfig();
        store("", new Wallpaper(item("bg-aurora-lake")), null, null);
        store("_SECOND", new Wallpaper(item("bg-aurora-lake")), null, null);
        for (Class<? extends LiveWallpaper> service : java.util.Arrays.asList(LiveWallpaper.class, LiveWallpaperSecond.class)) {
            boolean second = service == LiveWallpaperSecond.class;
            String call = second ? "commandServiceCallSecond" : "commandServiceCall";
            start(service);
            // Each count is echoed back through the matching Events setter before the next tap,
            // until the count goes past 101. The three taps that follow get no echo.
            while (Integer.parseInt(sent(call)) <= 101) {
                if (second) Events.setUnityEventSecond(sent(call)); else Events.setUnityEvent(sent(call));
                touch(200, 300, 200, 300);
            }
            // The first tap without an echo must show no new toast, so the latest toast text must
            // still equal the one read here.
            String shown = ShadowToast.getTextOfLatestToast();
            touch(200, 300, 200, 300);
            assertEquals(service.getSimpleName(), shown, ShadowToast.getTextOfLatestToast());
            touch(200, 300, 200, 300);
            // The second tap without an echo asks the user to tap to resume; the third restarts
            // the wallpaper.
            assertEquals("Tap on screen to resume Wallpaper", ShadowToast.getTextOfLatestToast());
            touch(200, 300, 200, 300);
            assertEquals("Restart Wallpaper (serviceCallEvent)", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Stores a wallpaper, effect and player the way InstallActivity does for a slot. */
    private void store(String slot, Wallpaper wallpaper, VFXParticle effect, Player player) {
        PrefManager prf = PrefManager.getInstance(app);
        // An absent effect or player is stored as an empty string, not as JSON null.
        prf.setString("LW_DATA" + slot, new Gson().toJson(wallpaper));
        prf.setString("LW_VFX_PARTICLE" + slot, effect != null ? new Gson().toJson(effect) : "");
        prf.setString("LW_PLAYER" + slot, player != null ? new Gson().toJson(player) : "");
    }

    /** Creates the service and attaches a wallpaper engine to it as the system does. */
    private void start(Class<? extends LiveWallpaper> service) throws Exception {
        UnityPlayer.clearSentMessages();
        engine = null;
        // A dynamic proxy stands in for the system's connection. Only attachEngine is handled, and
        // every other call returns null.
        IWallpaperConnection connection = (IWallpaperConnection) Proxy.newProxyInstance(IWallpaperConnection.class.getClassLoader(),
                new Class<?>[]{IWallpaperConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("attachEngine")) engine = (IWallpaperEngine) args[0];
                    return null;
                });
        // The binder from onBind with SERVICE_INTERFACE is attached as a system wallpaper 1080 by
        // 1920 in size. The main looper is then idled, so the engine work posted there runs before
        // the engine is checked.
        IWallpaperService.Stub.asInterface(Robolectric.setupService(service).onBind(new Intent(WallpaperService.SERVICE_INTERFACE)))
                .attach(connection, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false, 1080, 1920,
                        new Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(engine);
    }

    /**
     * Shows or hides the wallpaper. Robolectric's display never reaches a committed "on" state, so
     * WallpaperService would report every engine hidden: its report is played here on the engine.
     */
    private void visible(boolean visible) throws Exception {
        // The captured object is the binder wrapper; its private mEngine field holds the
        // WallpaperService.Engine that gets the visibility change.
        Field attached = engine.getClass().getDeclaredField("mEngine");
        attached.setAccessible(true);
        ((WallpaperService.Engine) attached.get(engine)).onVisibilityChanged(visible);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(float x1, float y1, float x2, float y2) throws Exception {
        // Down at time 0 and up at 100 ms form one gesture; the looper is idled afterwards so
        // posted handling runs.
        engine.dispatchPointer(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        engine.dispatchPointer(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x2, y2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(Duration time) {
        // idleFor advances the main looper's clock and runs the delayed tasks that fall due, such
        // as the pause and cleanup timers.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
