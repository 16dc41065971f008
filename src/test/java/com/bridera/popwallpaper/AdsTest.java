/*
 * Robolectric tests that run the app's screens against the API server from AppTest and check which
 * ads are loaded, buffered and shown. They reach AdManager's private statics (adsBuffer, lastTime,
 * failAdsCall) by reflection, both to seed the buffer and to inspect it. emptyAdManager runs
 * before each test, after AppTest.freshApp has cleared the singletons, so the buffer and counters
 * start empty. add, buffer, types and all work on the one live adsBuffer list. olderLoads and idle
 * let a test move wall-clock load times back and advance the looper, which AdManager's throttling
 * and top-ups depend on.
 */
package com.bridera.popwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.bridera.popwallpaper.Activitys.AdsActivity;
import com.bridera.popwallpaper.Activitys.AdsRewardActivity;
import com.bridera.popwallpaper.Activitys.BillingActivity;
import com.bridera.popwallpaper.Activitys.CarouselActivity;
import com.bridera.popwallpaper.Activitys.MainActivity;
import com.bridera.popwallpaper.Activitys.SplashActivity;
import com.bridera.popwallpaper.Models.AdsBuffer;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.Utils.AdManager;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Ads at start, on return, in the carousel, AdsActivity and AdsRewardActivity; AdManager's buffer rules. */
public class AdsTest extends AppTest {

    /** AdManager keeps its buffer and counters in statics, which outlive a test: start them empty. */
    @Before
    public void emptyAdManager() throws Exception {
        // Every declared field is visited, but instance fields and final statics are skipped, so
        // only statics that can be reassigned are reset.
        for (Field f : AdManager.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            f.setAccessible(true);
            Object value = f.get(null);
            // Collections and maps are emptied in place, keeping the same object. Booleans become
            // false and ints 0. Anything else, boxed numbers included, becomes null.
            if (value instanceof Collection) ((Collection<?>) value).clear();
            else if (value instanceof Map) ((Map<?, ?>) value).clear();
            else if (value instanceof Boolean) f.set(null, false);
            else if (f.getType() == int.class) f.setInt(null, 0);
            else f.set(null, null);
        }
        // Constant.NO_ADS lives outside AdManager, so the loop above does not reach it; it is set
        // back to false here.
        Constant.NO_ADS = false;
    }

    @Test
    public void secondStartShowsAppOpenAdAndReturnShowsSponsoredDialog() throws Exception {
        // A stored open_time of 1 means the app has been started before, so this start counts as a
        // later one.
        PrefManager.getInstance(app).setInt("open_time", 1);
        Intent next = startFromSplash();
        // containsAll ignores order and extra entries. It only checks that the splash buffered an
        // app-open ad, a small banner and both native sizes.
        assertTrue(types().containsAll(List.of("admob_appOpenAd", "admob_banner_small", "admob_native_small", "admob_native")));
        // The first full-size native ad in the buffer must be a high-floor one.
        assertTrue(buffer("admob_native").get(0).highFloor);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Setting up MainActivity shows the app-open ad at once, which appears as a started
        // AdActivity.
        assertEquals(AdActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming simulates a return to the app. That return should bring the
        // sponsored dialog with a native ad in its ad_box.
        main.pause().resume();
        Dialog sponsored = ShadowDialog.getLatestDialog();
        assertTrue(sponsored.isShowing());
        assertTrue(((ViewGroup) sponsored.findViewById(R.id.ad_box)).getChildAt(0) instanceof NativeAdView);
        assertEquals(View.GONE, sponsored.findViewById(R.id.WindowClose).getVisibility());
        // run(1100) lets about a second of looper time pass, after which the dialog's close button
        // must have appeared.
        run(1100);
        assertEquals(View.VISIBLE, sponsored.findViewById(R.id.WindowClose).getVisibility());
    }

    @Test
    public void premiumUserSeesNoAds() throws Exception {
        PrefManager prf = PrefManager.getInstance(app);
        // Besides the premium flags, open_time 5 makes this a repeat start, the kind that
        // otherwise brings an app-open ad.
        prf.setInt("open_time", 5);
        prf.setBoolean("IS_PREMIUM", true);
        prf.setBoolean("NO_ADS", true);
        Intent next = startFromSplash();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        run(1100);
        main.pause().resume();
        run(300);
        // Neither the start nor the return may start an ad screen or open any dialog.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        // Started directly, each ad screen must finish at once and start nothing.
        for (Class<? extends Activity> screen : List.of(AdsActivity.class, AdsRewardActivity.class)) {
            Activity ads = Robolectric.buildActivity(screen).setup().get();
            assertTrue(ads.isFinishing());
            assertNull(shadowOf(ads).getNextStartedActivity());
        }
    }

    @Test
    public void carouselShowsSmallNativeScrollAdAndDownloadDialog() throws Exception {
        loadConfig();
        // Page 0 of the backgrounds list is read straight from the server. The item with uuid
        // bg-broken is left out before the rest go to the carousel.
        JSONArray page = new JSONArray(get("api/backgrounds?ver=273&page=0"));
        ArrayList<Content> items = new ArrayList<>();
        for (int i = 0; i < page.length(); i++) {
            if (!page.getJSONObject(i).getString("uuid").equals("bg-broken")) items.add(new Content(page.getJSONObject(i)));
        }
        CarouselActivity carousel = Robolectric.buildActivity(CarouselActivity.class, new Intent(app, CarouselActivity.class)
                .putExtra("array", items).putExtra("POSITION", 0).putExtra("page", 1)).setup().get();
        run(300);
        ViewPager2 pager = carousel.findViewById(R.id.viewPager);
        // The scroll-ad dialog must appear only on reaching item 5. Comparing against pos == 5
        // checks both its absence before and its presence then.
        for (int pos = 1; pos <= 5; pos++) {
            pager.setCurrentItem(pos, false);
            assertEquals(pos == 5, ShadowDialog.getLatestDialog() != null);
        }
        assertTrue(((ViewGroup) carousel.findViewById(R.id.ad_box_small)).getChildAt(0) instanceof NativeAdView);
        ShadowDialog.getLatestDialog().dismiss();

        pager.setCurrentItem(0, false);
        // The first item is checked to be non-premium before its open button is pressed.
        assertFalse(items.get(0).isPremium);
        carousel.findViewById(R.id.btnOpen).performClick();
        Dialog download = ShadowDialog.getLatestDialog();
        // The download dialog starts with its ad box hidden. After about a second it shows the
        // ready text and a native ad.
        assertEquals(View.GONE, download.findViewById(R.id.ad_box).getVisibility());
        run(1100);
        assertEquals(app.getString(R.string.ready_downloading), ((TextView) download.findViewById(R.id.DownText)).getText().toString());
        assertTrue(((ViewGroup) download.findViewById(R.id.ad_box)).getChildAt(0) instanceof NativeAdView);
    }

    @Test
    public void adsActivityAlternatesFullScreenAdsAndOpensBillingWithoutOne() throws Exception {
        loadConfig();
        // No ad has been loaded yet in this test, so AdsActivity falls back to BillingActivity.
        assertEquals(BillingActivity.class.getName(), adsActivityStarts());
        // Each run(100) gives loads started by the previous screen time to finish. The next two
        // starts then show an app-open ad and an interstitial, each counted as one impression.
        run(100);
        assertEquals(AdActivity.class.getName(), adsActivityStarts());
        assertEquals(1, buffer("admob_appOpenAd").get(0).impressions);
        run(100);
        assertEquals(AdActivity.class.getName(), adsActivityStarts());
        assertEquals(1, buffer("admob_interstitialAd").get(0).impressions);
    }

    @Test
    public void rewardScreenWithoutFillOffersRetryAndThenRewards() throws Exception {
        loadConfig();
        ActivityController<AdsRewardActivity> reward = Robolectric.buildActivity(AdsRewardActivity.class).setup();
        // With no rewarded ad to show, the screen opens a dialog with retry and close buttons and
        // starts nothing.
        waitFor("the retry dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.retry_btn), dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.close_btn), dialog.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
        assertNull(shadowOf(reward.get()).getNextStartedActivity());

        // The looper runs before and after the retry click so the ad load can complete before the
        // ad screen is checked.
        run(100);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        run(100);
        assertEquals(AdActivity.class.getName(), shadowOf(reward.get()).getNextStartedActivity().getComponent().getClassName());
        // Returning from the ad screen must finish it with result code 3.
        reward.pause().resume();
        assertEquals(3, shadowOf(reward.get()).getResultCode());
        assertTrue(reward.get().isFinishing());
    }

    @Test
    public void getAdPicksTheLeastShownAndEvictsSpentAds() throws Exception {
        loadConfig();
        AdManager ads = AdManager.getInstance(app);
        // shown has two impressions, fresh none, and clicked none but is marked clicked. getAd
        // must return fresh, count its impression and drop clicked.
        AdsBuffer shown = add("admob_native", 2), fresh = add("admob_native", 0), clicked = add("admob_native", 0);
        clicked.clicked = true;
        assertSame(fresh, ads.getAd("admob_native"));
        assertEquals(1, fresh.impressions);
        assertEquals(List.of(shown, fresh), buffer("admob_native"));

        // Moving fresh's time back ten minutes makes it old enough to be dropped. shown is then
        // the one returned and the only one left.
        fresh.time = System.currentTimeMillis() - 10 * 60 * 1000L;
        assertSame(shown, ads.getAd("admob_native"));
        assertEquals(List.of(shown), buffer("admob_native"));
        shown.clicked = true;
        // When the only ad left has been clicked, getAd still returns it.
        assertSame(shown, ads.getAd("admob_native"));

        // Interstitials are single use. The one already shown is dropped when unused is taken, and
        // unused is dropped on the next call, which returns null.
        AdsBuffer used = add("admob_interstitialAd", 1), unused = add("admob_interstitialAd", 0);
        assertSame(unused, ads.getAd("admob_interstitialAd"));
        assertEquals(List.of(unused), buffer("admob_interstitialAd"));
        assertNull(ads.getAd("admob_interstitialAd"));
        assertTrue(buffer("admob_interstitialAd").isEmpty());
    }

    @Test
    public void getAdReloadsPastTheShowBudgetTopsUpLaterAndStopsWhenFull() throws Exception {
        loadConfig();
        AdManager ads = AdManager.getInstance(app);
        // After the first load, olderLoads(3000) moves the recorded times back so the throttle
        // does not hold up the next load.
        ads.loadAd();
        idle(Duration.ZERO);
        olderLoads(3000);
        AdsBuffer high = buffer("admob_native").get(0);
        assertTrue(high.highFloor);
        // At two impressions the high-floor native has reached its budget. getAd must then start a
        // reload that completes within the looper tasks already due.
        high.impressions = 2;
        ads.getAd("admob_native");
        idle(Duration.ZERO);
        assertEquals(2, buffer("admob_native").size());

        // The small native is topped up in steps: one ad after two seconds and a second after two
        // more.
        ads.getAd("admob_native_small");
        idle(Duration.ofSeconds(2));
        assertEquals(1, buffer("admob_native_small").size());
        idle(Duration.ofSeconds(2));
        assertEquals(2, buffer("admob_native_small").size());

        // With three small natives buffered, each at three impressions and with the throttle
        // cleared, no fourth one arrives within four seconds.
        add("admob_native_small", 0);
        for (AdsBuffer ad : buffer("admob_native_small")) ad.impressions = 3;
        olderLoads(3000);
        ads.getAd("admob_native_small");
        idle(Duration.ofSeconds(4));
        assertEquals(3, buffer("admob_native_small").size());
    }

    @Test
    public void waterfallMovesOnAfterNoFillSkipsFailingIdsAndFreshLoadsAreThrottled() throws Exception {
        loadConfig();
        // ADS_IDS is replaced after loadConfig so the max_native waterfall has three ids. None of
        // them fills, so each id tried adds one failure in failAdsCall.
        Config.ADS_IDS = "{\"max_native\": [\"max-a\", \"max-b\", \"max-c\"]}";
        AdManager ads = AdManager.getInstance(app);
        ads.loadAd();
        // fails is AdManager's live map, so the count put here is seen by the next load, and later
        // counts show up without reading the map again.
        Map<String, Integer> fails = stat("failAdsCall");
        // With ten failures max-a is passed over: its count stays 10 while max-b and max-c are
        // each tried once.
        fails.put("max-a", 10);
        ads.loadAd("max_native");
        idle(Duration.ZERO);
        assertEquals(Map.of("max-a", 10, "max-b", 1, "max-c", 1), fails);

        // A second load right away is throttled, so max-b's count stays 1.
        ads.loadAd("max_native");
        idle(Duration.ZERO);
        assertEquals(1, (int) fails.get("max-b"));
        // Moving the last load back two seconds lets the next load through. It again skips max-a
        // and tries the other two.
        olderLoads(2000);
        ads.loadAd("max_native");
        idle(Duration.ZERO);
        assertEquals(Map.of("max-a", 10, "max-b", 2, "max-c", 2), fails);
    }

    /**
     * Runs the splash until it starts the next screen and returns that intent, which the tests
     * then use to set up MainActivity.
     */
    private Intent startFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Builds a new AdsActivity, which must finish at once. It returns the class name of the screen
     * that activity started and takes that start off the queue.
     */
    private static String adsActivityStarts() {
        AdsActivity ads = Robolectric.buildActivity(AdsActivity.class).setup().get();
        assertTrue(ads.isFinishing());
        return shadowOf(ads).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Appends a hand-made ad to AdManager's buffer. Its uuid joins type and impression count, so
     * two ads of one type with equal counts share a uuid, and fields not set here keep AdsBuffer's
     * defaults.
     */
    private static AdsBuffer add(String type, int impressions) throws Exception {
        AdsBuffer ad = new AdsBuffer();
        ad.type = type;
        ad.impressions = impressions;
        ad.uuid = type + impressions;
        all().add(ad);
        return ad;
    }

    /**
     * Returns a new list filtered by type, in buffer order. Changing the list does not touch
     * AdManager, but changing the ads in it does.
     */
    private static List<AdsBuffer> buffer(String type) throws Exception {
        List<AdsBuffer> out = new ArrayList<>();
        for (AdsBuffer ad : all()) if (ad.type.equals(type)) out.add(ad);
        return out;
    }

    private static List<String> types() throws Exception {
        List<String> out = new ArrayList<>();
        for (AdsBuffer ad : all()) out.add(ad.type);
        return out;
    }

    /**
     * Returns AdManager's adsBuffer list itself, not a copy.
     */
    private static List<AdsBuffer> all() throws Exception {
        return stat("adsBuffer");
    }

    @SuppressWarnings("unchecked")
    private static <T> T stat(String name) throws Exception {
        Field f = AdManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(null);
    }

    /** Makes every recorded load time this much older (AdManager throttles by the wall clock). */
    private static void olderLoads(long millis) throws Exception {
        Map<String, Long> lastTime = stat("lastTime");
        // The same amount is taken off every type's time, so their order is unchanged.
        lastTime.replaceAll((type, time) -> time - millis);
    }

    private static void idle(Duration time) {
        // Unlike run, this does not sleep. Only the looper clock moves, so the tasks that complete
        // are those already queued or posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
