/*
 * Robolectric tests that start SplashActivity with view intents for SERVER/share/... links, as the
 * system would, and follow it into MainActivity. They check which screen, tab and list requests
 * each link leads to, and the vote and event requests the server logs. openLink runs the splash
 * and sets up MainActivity from the intent it asks for. started and nextScreen then take later
 * intents from the application's queue, passing over ad screens. Request checks read the server's
 * log from a mark taken with requestCount, so only requests made after the mark count.
 */
package com.bridera.popwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkDispatcher;
import com.bridera.popwallpaper.Activitys.InstallActivity;
import com.bridera.popwallpaper.Activitys.MainActivity;
import com.bridera.popwallpaper.Activitys.OpenPreviewActivity;
import com.bridera.popwallpaper.Activitys.SearchActivity;
import com.bridera.popwallpaper.Activitys.SplashActivity;
import com.bridera.popwallpaper.Activitys.ViewActivity;
import com.bridera.popwallpaper.Fragments.PlayersFragment;
import com.bridera.popwallpaper.Fragments.WallpapersFragment;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.Utils.Constant;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Deep links (SplashActivity started with a share link) and the tracking requests. */
public class DeepLinkTest extends AppTest {

    @Test
    public void shareLinksOpenTheirScreenFromMain() throws Exception {
        // The first path part picks the screen: search opens SearchActivity without a type extra,
        // search-player and search-generated set type, and background opens ViewActivity with the
        // item as content.
        Intent search = started(openLink("search/aurora"));
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("aurora", search.getStringExtra("search"));
        assertFalse(search.hasExtra("type"));
        Intent player = started(openLink("search-player/cat"));
        assertEquals(SearchActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("player", player.getStringExtra("type"));
        assertEquals("cat", player.getStringExtra("search"));
        Intent generated = started(openLink("search-generated/fox"));
        assertEquals("generated", generated.getStringExtra("type"));
        assertEquals("fox", generated.getStringExtra("search"));
        Intent item = started(openLink("background/bg-nebula"));
        assertEquals(ViewActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("bg-nebula", ((Content) item.getSerializableExtra("content")).uuid);

        // Too few parts: ignored, no event and no screen.
        int mark = requestCount();
        // Waiting for the Players list gives the link's handling time to run, so the checks below
        // are not made too early.
        waitForPlayers(openLink("cat"));
        assertNull(nextScreen());
        assertFalse(requestsSince(mark).toString().contains("DynamicLink"));

        // A keyword link shows the Wallpapers tab with the keyword's wallpapers first, and asks for no
        // item; the lists also carry the screen aspect.
        mark = requestCount();
        MainActivity main = openLink("keyword/city");
        WallpapersFragment wallpapers = fragment(main, WallpapersFragment.class);
        waitFor("the wallpapers", () -> !wallpapers.arrayList.isEmpty());
        waitForPlayers(main);
        // Page 1 of the main pager is the Wallpapers tab; page 0 is Players.
        assertEquals(1, currentPage(main));
        assertEquals("bg-city-lights", wallpapers.arrayList.get(0).uuid);
        assertNull(nextScreen());
        // The query order follows Constant.buildUrls: ver, then aspect and open, then keyword,
        // with the list's page added last.
        waitForRequest(mark, "GET /api/backgrounds?ver=273&aspect=16x9&open=d0&keyword=city&page=0");
        waitForRequest(mark, "GET /api/players?ver=273&aspect=16x9&open=d0&keyword=city&page=0");
        // promo carries aspect and open but no keyword. It needs an exact match because no page is
        // appended.
        assertTrue(requestsSince(mark).contains("GET /api/promo?ver=273&aspect=16x9&open=d0"));
        assertFalse(requestsSince(mark).toString().contains("/api/id"));

        // A keyword-player link shows the Players tab with the keyword's players first.
        main = openLink("keyword-player/cat");
        PlayersFragment players = waitForPlayers(main);
        assertEquals(0, currentPage(main));
        assertEquals("pl-cat", players.arrayList.get(0).uuid);
        assertNull(nextScreen());
    }

    @Test
    public void votesAndEventsReachTheApiWithTheirParameters() throws Exception {
        loadConfig();
        Constant.DATA_USER_UUID = "local-user-0001"; // signed in: events name the user
        int mark = requestCount();
        // The event's data joins DynamicLink and each path part with dashes, giving
        // DynamicLink-search-player-robot.
        Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(SERVER + "share/search-player/robot"))).setup();
        waitForRequest(mark, "GET /api/event/simple?do=1&app=herowallpaper&uuid=local-user-0001"
                + "&type=install_referer&data=DynamicLink-search-player-robot");

        // Opening a player from the carousel counts a download; installing counts each part. Votes
        // and events go through the app's one queue: no dispatcher threads are started for them.
        long dispatchers = dispatcherThreads();
        Content player = new Content(item("pl-robot"));
        Robolectric.buildActivity(OpenPreviewActivity.class,
                new Intent(app, OpenPreviewActivity.class).putExtra("content", player)).setup();
        waitForRequest(mark, "GET /api/vote/download/pl-robot?type=player&app=herowallpaper");
        // InstallActivity gets a wallpaper, an effect and a player. Each sends its own install
        // vote, typed background, vfx_particle and player.
        Robolectric.buildActivity(InstallActivity.class, new Intent(app, InstallActivity.class)
                .putExtra("wallpaper", new Content(item("bg-forest-path")).dataWallpaper)
                .putExtra("vfxParticle", new Content(item("fx-snow")).dataEffect).putExtra("player", player.dataPlayer)).setup();
        waitForRequest(mark, "GET /api/vote/install/bg-forest-path?type=background&app=herowallpaper");
        waitForRequest(mark, "GET /api/vote/install/fx-snow?type=vfx_particle&app=herowallpaper");
        waitForRequest(mark, "GET /api/vote/install/pl-robot?type=player&app=herowallpaper");
        assertEquals(dispatchers, dispatcherThreads());
    }

    /**
     * Counts live Volley NetworkDispatcher threads in the whole JVM, not only the app's.
     */
    private static long dispatcherThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** Starts the app from a share link as the system does, and MainActivity as the splash asks. */
    private MainActivity openLink(String path) {
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(SERVER + "share/" + path))).setup();
        // The one-element array lets the lambda keep the intent it found. Intents for other
        // screens are taken off the queue and passed over until MainActivity's comes.
        Intent[] main = new Intent[1];
        waitFor("MainActivity", () -> (main[0] = nextScreen()) != null
                && main[0].getComponent().getClassName().equals(MainActivity.class.getName()));
        return Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
    }

    private Intent started(MainActivity main) {
        Intent[] screen = new Intent[1];
        // Waits for the first non-ad screen started after the link and returns its intent.
        waitFor("the screen of the link", () -> (screen[0] = nextScreen()) != null);
        return screen[0];
    }

    /** The next screen started, ads passed over. */
    private Intent nextScreen() {
        // Each call takes intents off the application's queue, so any ad intents passed over here
        // are gone for later calls.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (!i.getComponent().getClassName().startsWith("com.google.android.gms.ads.")) return i;
        }
        return null;
    }

    private static PlayersFragment waitForPlayers(MainActivity main) {
        PlayersFragment list = fragment(main, PlayersFragment.class);
        // Waits for exactly three players, the size these tests expect from the server. It then
        // runs 300 ms more so work started by the load can settle.
        waitFor("the players", () -> list.arrayList.size() == 3);
        run(300);
        return list;
    }

    private static int currentPage(MainActivity main) {
        // Reads the page index of MainActivity's tab pager.
        return ((ViewPager) main.findViewById(R.id.vp_horizontal_ntb)).getCurrentItem();
    }
}
