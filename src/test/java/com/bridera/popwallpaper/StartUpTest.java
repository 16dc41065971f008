package com.bridera.popwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.bridera.popwallpaper.Activitys.MainActivity;
import com.bridera.popwallpaper.Activitys.MyApplication;
import com.bridera.popwallpaper.Activitys.SplashActivity;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.smarteist.autoimageslider.SliderView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/** Job 1: start-up, from the launcher activity to MainActivity, and a main screen reopened after a restart. */
public class StartUpTest extends AppTest {

    @Test
    public void startUpStoresConfigFillsIntroAndOpensMain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        JSONObject config = new JSONObject(get("config"));
        PrefManager prf = PrefManager.getInstance(app);
        assertTrue(Config.IS_LOADED);
        assertEquals(config.getString("COUNTER_TIME"), String.valueOf(Config.COUNTER_TIME));
        assertEquals(config.getString("vr.params_v3"), prf.getString("VR_PARAMS"));
        assertEquals(config.toString(), new JSONObject(prf.getString("API_CONF")).toString());
        ViewPager intro = (ViewPager) ((SliderView) splash.findViewById(R.id.imageSlider)).getChildAt(0);
        assertEquals(new JSONArray(Config.APP_INTRO).length(), intro.getAdapter().getCount());
    }

    @Test
    public void wrongTokenShowsRetryDialogAndStays() throws Exception {
        JSONObject config = new JSONObject(get("config")).put("token", "NOT_THE_TOKEN");
        answerEveryRequestWith(config.toString());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the no-internet dialog", () -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.no_internet),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.retry_btn), ((androidx.appcompat.app.AlertDialog) dialog)
                .getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        run(3000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        run(100);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void reopenedMainRestoresStoredConfigAndAsksBatteryExemptionOnce() throws Exception {
        JSONObject config = new JSONObject(get("config"));
        PrefManager.getInstance(app).setString("API_CONF", config.toString());
        Config.IS_LOADED = false;
        Config.APP_INTRO = "";
        Constant.CHECK_BATTERY = true;
        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(Config.IS_LOADED);
        assertEquals(config.getString("APP_INTRO"), Config.APP_INTRO);
        assertFalse(Constant.CHECK_BATTERY);
        int asked = 0;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(i.getAction())) asked++;
        }
        assertEquals(1, asked);
    }

    /** Plays the network: every request of the app's Volley queue gets this body. */
    private static void answerEveryRequestWith(String body) throws Exception {
        RequestQueue queue = new RequestQueue(new NoCache(),
                request -> new NetworkResponse(body.getBytes(StandardCharsets.UTF_8)));
        queue.start();
        Field field = MyApplication.class.getDeclaredField("mRequestQueue");
        field.setAccessible(true);
        field.set(MyApplication.getInstance(), queue);
        assertNotNull(MyApplication.getInstance());
    }
}
