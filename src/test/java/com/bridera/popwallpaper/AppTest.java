package com.bridera.popwallpaper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Network;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.bridera.popwallpaper.Activitys.MyApplication;
import com.bridera.popwallpaper.Utils.AdManager;
import com.bridera.popwallpaper.Utils.AppManager;
import com.bridera.popwallpaper.Utils.BillingManager;
import com.bridera.popwallpaper.Utils.DBHelper;
import com.bridera.popwallpaper.Utils.FirestoreDB;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.bridera.popwallpaper.host.ApiServerProcess;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: the stand-in API server runs, the app's singletons start afresh for each test
 * (Robolectric makes a new Application, files and database per test, statics stay), and the main
 * looper is run with the real time that the server's answers need.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    protected static final String SERVER = "http://localhost:8731/";
    protected Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        ApiServerProcess.start();
    }

    @Before
    public void freshApp() throws Exception {
        for (Class<?> c : new Class<?>[]{DBHelper.class, PrefManager.class, AdManager.class,
                BillingManager.class, AppManager.class, FirestoreDB.class}) {
            Field instance = c.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
    }

    /** Fills Config from the server's config and stores it as SplashActivity does. */
    protected JSONObject loadConfig() throws Exception {
        JSONObject config = new JSONObject(get("config"));
        Config.setConfigs(config);
        PrefManager prf = PrefManager.getInstance(app);
        prf.setString("API_CONF", config.toString());
        prf.setString("VR_PARAMS", config.getString("vr.params_v3"));
        prf.setString("APP_ADS", config.getString("app.ads"));
        prf.setString("API_URL_SYNC_DOWN", Config.API_URL_RESOURCES);
        return config;
    }

    /** Runs the main looper for about this long, letting background work and the server answer. */
    protected static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper until the condition holds; fails after 20 s of real time. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Number of requests the server has received so far; pass it to requestsSince. */
    protected static int requestCount() throws Exception {
        return new JSONArray(get("_log")).length();
    }

    /** "METHOD /path?query" of each request received after the mark, with its body when it has one. */
    protected static List<String> requestsSince(int mark) throws Exception {
        JSONArray log = new JSONArray(get("_log"));
        List<String> out = new ArrayList<>();
        for (int i = mark; i < log.length(); i++) {
            JSONObject r = log.getJSONObject(i);
            String query = r.optString("query");
            String body = r.optString("body");
            out.add(r.getString("method") + " " + r.getString("path") + (query.isEmpty() ? "" : "?" + query)
                    + (body.isEmpty() ? "" : " " + body));
        }
        return out;
    }

    /** Waits until a request whose line starts with the prefix reached the server since the mark. */
    protected static String waitForRequest(int mark, String prefix) {
        String[] found = new String[1];
        waitFor("a request " + prefix, () -> {
            try {
                for (String r : requestsSince(mark)) if (r.startsWith(prefix)) found[0] = r;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The server's JSON of one item, as the app's item request gets it. */
    protected static JSONObject item(String uuid) throws Exception {
        return new JSONObject(get("api/id?ver=273&uuid=" + uuid));
    }

    /** The last value the Unity player stand-in received for this method, null for none. */
    protected static String sent(String method) {
        String value = null;
        for (String[] m : UnityPlayer.sentMessages()) if (m[1].equals(method)) value = m[2];
        return value;
    }

    /** Plays the network of the app's Volley queue from now on; returns the queue it replaces. */
    protected static RequestQueue network(Network network) throws Exception {
        RequestQueue queue = new RequestQueue(new NoCache(), network);
        queue.start();
        return useQueue(queue);
    }

    /** Makes this the app's Volley queue; returns the queue it replaces. */
    protected static RequestQueue useQueue(RequestQueue queue) throws Exception {
        assertNotNull(MyApplication.getInstance());
        Field field = MyApplication.class.getDeclaredField("mRequestQueue");
        field.setAccessible(true);
        RequestQueue before = (RequestQueue) field.get(MyApplication.getInstance());
        field.set(MyApplication.getInstance(), queue);
        return before;
    }

    /**
     * From now on the AI tools' result polls wait for the latch and then fail as a dropped
     * connection; every other request reaches the server. Returns the number of polls sent.
     */
    protected static AtomicInteger holdResultPolls(CountDownLatch release) throws Exception {
        AtomicInteger polls = new AtomicInteger();
        Network server = new BasicNetwork(new HurlStack());
        network(request -> {
            if (!request.getUrl().contains("&mode=result")) return server.performRequest(request);
            polls.incrementAndGet();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new VolleyError(e);
            }
            throw new NoConnectionError();
        });
        return polls;
    }

    /** The first fragment of this type that the screen holds. */
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The file URI of a path under the app's files folder. */
    protected String file(String path) {
        return "file://" + app.getFilesDir() + "/" + path;
    }

    protected static String get(String path) throws Exception {
        try (InputStream in = new URL(SERVER + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
