/*
 * Checks start-up under Robolectric. The splash screen loads the config, stores it in Config and
 * PrefManager, fills the intro slider and starts MainActivity; a wrong token instead keeps it on a
 * retry dialog. Other tests cover a failed Remote Config fetch, which must still ask for the
 * config only once and open MainActivity only once. They also cover an intro slide reused from a
 * video for an image, and a MainActivity reopened with only the stored config.
 */
package com.bridera.popwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.bridera.popwallpaper.Activitys.MainActivity;
import com.bridera.popwallpaper.Activitys.SplashActivity;
import com.bridera.popwallpaper.Adapters.AdapterSlider;
import com.bridera.popwallpaper.Models.SliderItem;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.smarteist.autoimageslider.SliderView;
import com.smarteist.autoimageslider.SliderViewAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Start-up, from the launcher activity to MainActivity, and a main screen reopened after a restart. */
public class StartUpTest extends AppTest {

    @Test
    public void startUpStoresConfigFillsIntroAndOpensMain() throws Exception {
        // setup runs create, start and resume, but the config arrives asynchronously. So the test
        // polls without consuming the start, and getNextStartedActivity can still return it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Splash finishes itself once MainActivity is started.
        assertTrue(splash.isFinishing());
        // The server's config body is the reference that each stored value is compared with.
        JSONObject config = new JSONObject(get("config"));
        PrefManager prf = PrefManager.getInstance(app);
        assertTrue(Config.IS_LOADED);
        // Config holds COUNTER_TIME as a number, so both sides are compared as strings.
        assertEquals(config.getString("COUNTER_TIME"), String.valueOf(Config.COUNTER_TIME));
        assertEquals(config.getString("vr.params_v3"), prf.getString("VR_PARAMS"));
        // API_CONF keeps the whole config. Passing both sides through JSONObject.toString compares
        // content, not the raw body's formatting.
        assertEquals(config.toString(), new JSONObject(prf.getString("API_CONF")).toString());
        // The SliderView holds its ViewPager as its first child, and the slide count must equal
        // the length of the APP_INTRO array.
        ViewPager intro = (ViewPager) ((SliderView) splash.findViewById(R.id.imageSlider)).getChildAt(0);
        assertEquals(new JSONArray(Config.APP_INTRO).length(), intro.getAdapter().getCount());
    }

    @Test
    public void failedRemoteConfigFetchAsksTheDefaultConfigOnceAndOpensMainOnce() throws Exception {
        // The Remote Config stand-in's fetch fails, as offline, while its settings file is away.
        File settings = new File(FirebaseRemoteConfig.class.getClassLoader().getResource("remote_config.properties").toURI());
        // Moving the settings file makes the fetch fail; finally moves it back so later tests find
        // it.
        File aside = new File(settings.getPath() + ".aside");
        assertTrue(settings.renameTo(aside));
        try {
            // mark is the request count before this start, so only this start's requests are
            // counted.
            int mark = requestCount();
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitFor("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
            // Three more seconds give a second start or a repeated config request time to happen
            // before counting.
            run(3000);
            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            // The queue must now be empty, so the failed fetch and the fallback together opened
            // MainActivity once.
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertEquals(1, requestsSince(mark).stream().filter(r -> r.startsWith("GET /config?")).count());
            // With the fetch failed, API_URL_SYNC_DOWN falls back to Config.API_URL_RESOURCES.
            assertEquals(Config.API_URL_RESOURCES, PrefManager.getInstance(app).getString("API_URL_SYNC_DOWN"));
        } finally {
            assertTrue(aside.renameTo(settings));
        }
    }

    @Test
    public void introSlideReusedForAnImageShowsTheImageNotTheVideo() {
        AdapterSlider intro = new AdapterSlider(app);
        // A video slide followed by an image slide, both bound into one holder below to mimic view
        // reuse.
        for (String url : new String[]{SERVER + "files/video/rain.mp4", SERVER + "files/backgrounds/blue.png"}) {
            SliderItem item = new SliderItem();
            item.setImageUrl(url);
            intro.addItem(item);
        }
        SliderViewAdapter slides = intro;
        SliderViewAdapter.ViewHolder holder = slides.onCreateViewHolder(new FrameLayout(app));
        slides.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.video).getVisibility());
        slides.onBindViewHolder(holder, 1);
        // Binding the image into the holder last used for the video must hide the video view
        // again, or it would stay over the image.
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.video).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void wrongTokenShowsRetryDialogAndStays() throws Exception {
        // The server's own config with its token changed; every request gets it, so the token
        // check fails on each retry.
        JSONObject config = new JSONObject(get("config")).put("token", "NOT_THE_TOKEN");
        answerEveryRequestWith(config.toString());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the no-internet dialog", () -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is recognised by its message and its positive button text from the string
        // resources.
        assertEquals(app.getString(R.string.no_internet),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.retry_btn), ((androidx.appcompat.app.AlertDialog) dialog)
                .getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        // Three seconds later nothing has been started: a wrong token keeps the app on the splash
        // screen.
        run(3000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // The negative button closes the app, so the splash screen finishes.
        run(100);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void reopenedMainRestoresStoredConfigAndAsksBatteryExemptionOnce() throws Exception {
        JSONObject config = new JSONObject(get("config"));
        // Only the stored API_CONF and a reset Config remain, as after a restart, and
        // CHECK_BATTERY asks for the exemption.
        PrefManager.getInstance(app).setString("API_CONF", config.toString());
        Config.IS_LOADED = false;
        Config.APP_INTRO = "";
        Constant.CHECK_BATTERY = true;
        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(Config.IS_LOADED);
        assertEquals(config.getString("APP_INTRO"), Config.APP_INTRO);
        // MainActivity clears CHECK_BATTERY after asking, so later screens in the same process do
        // not ask again.
        assertFalse(Constant.CHECK_BATTERY);
        int asked = 0;
        // Drains every intent started through the application and counts only battery-optimization
        // requests; there must be exactly one.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(i.getAction())) asked++;
        }
        assertEquals(1, asked);
    }

    /** Plays the network: every request of the app's Volley queue gets this body. */
    private static void answerEveryRequestWith(String body) throws Exception {
        // network maps each request to its response, and NetworkResponse built from bytes alone
        // carries status 200.
        network(request -> new NetworkResponse(body.getBytes(StandardCharsets.UTF_8)));
    }
}
