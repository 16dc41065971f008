/*
 * Drives the main, search and category screens under Robolectric and checks what their lists show
 * and which list requests they send. Most tests take a request mark with requestCount before an
 * action. They then use asked to keep only the later GET requests to one list endpoint that
 * contain a given text. results and adapter reach an activity's list fragment and its adapter,
 * started drains the started-activity queue to find a screen's latest intent, and pullToRefresh
 * runs a refresh directly. Every test calls loadConfig before it builds any activity.
 */
package com.bridera.popwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.bridera.popwallpaper.Activitys.CategoryActivity;
import com.bridera.popwallpaper.Activitys.MainActivity;
import com.bridera.popwallpaper.Activitys.SearchActivity;
import com.bridera.popwallpaper.Adapters.AdapterContent;
import com.bridera.popwallpaper.Fragments.CategoriesFragment;
import com.bridera.popwallpaper.Fragments.GeneratedFragment;
import com.bridera.popwallpaper.Fragments.PlayersFragment;
import com.bridera.popwallpaper.Fragments.WallpapersFragment;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.ismaeldivita.chipnavigation.ChipNavigationBar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Browsing the lists, search and category, and the paging and request rules they rest on. */
public class ListsTest extends AppTest {

    /**
     * The uuids of page 0 of the backgrounds list, in the order the wallpapers tab must show them.
     * The first test compares the whole list against this, so both order and count (nine) matter.
     */
    private static final List<String> PAGE_0 = Arrays.asList("bg-aurora-lake", "bg-aurora-peaks", "bg-red-planet",
            "bg-star-field", "bg-forest-path", "bg-nebula", "bg-moon-base", "bg-city-lights", "bg-river-bend");

    @Test
    public void mainTabsFillFromTheApiPageRefreshAndFollowTheChips() throws Exception {
        loadConfig();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayersFragment players = fragment(main, PlayersFragment.class);
        WallpapersFragment wallpapers = fragment(main, WallpapersFragment.class);
        GeneratedFragment generated = fragment(main, GeneratedFragment.class);
        CategoriesFragment categories = fragment(main, CategoriesFragment.class);
        RecyclerView promo = wallpapers.getView().findViewById(R.id.recyclerViewPromo);
        // The tab fragments start loading when the activity is set up, and no tab is tapped first.
        // Their loads finish at different times, so all four counts and both promo rows must be
        // reached before any assertion runs.
        waitFor("the first lists", () -> players.arrayList.size() == 3 && wallpapers.arrayList.size() == 9
                && categories.arrayList.size() == 3 && promo.getChildCount() == 2);
        // bg-broken, row 4 of page 0, can't be parsed: it is skipped and the other rows are listed.
        assertEquals(PAGE_0, uuids(wallpapers.arrayList));
        assertEquals(View.VISIBLE, promo.getVisibility());
        // The generated tab has not filled yet; its list only loads once its chip is tapped below.
        assertEquals(0, generated.arrayList.size());

        ViewPager pager = main.findViewById(R.id.vp_horizontal_ntb);
        ChipNavigationBar chips = main.findViewById(R.id.chipNavigation);
        // Chip item_3 maps to pager page 2, so chip ids and pages are one apart. Setting the pager
        // to 4 must select item_5, which checks the same link in the other direction.
        chips.findViewById(R.id.item_3).performClick();
        assertEquals(2, pager.getCurrentItem());
        waitFor("the generated list once shown", () -> generated.arrayList.size() == 3);
        // The mark is taken before the move to page 4, so waitForRequest can only match the POST
        // that this step sends.
        int mark = requestCount();
        pager.setCurrentItem(4);
        assertEquals(R.id.item_5, chips.getSelectedItemId());
        waitForRequest(mark, "POST /api/ids?");

        pager.setCurrentItem(1);
        assertEquals(R.id.item_2, chips.getSelectedItemId());
        mark = requestCount();
        ((RecyclerView) wallpapers.getView().findViewById(R.id.recyclerView)).scrollBy(0, 2000);
        waitFor("page 1", () -> wallpapers.arrayList.size() == 13);
        assertFalse(asked(mark, "backgrounds", "&page=1").isEmpty());
        mark = requestCount();
        // A refresh replaces the list with page 0 instead of appending to it. The count drops from
        // 13 back to 9, and a page=0 request follows the mark.
        pullToRefresh(wallpapers);
        waitFor("page 0 again", () -> wallpapers.arrayList.size() == 9);
        assertFalse(asked(mark, "backgrounds", "&page=0").isEmpty());

        // The second promo row opens search; its type and text must reach SearchActivity as the
        // "type" and "search" extras.
        promo.getChildAt(1).findViewById(R.id.image).performClick();
        Intent search = started(SearchActivity.class);
        assertEquals("generated", search.getStringExtra("type"));
        assertEquals("Fox", search.getStringExtra("search"));
    }

    @Test
    public void listsThatFailToLoadAskOnceAndPullToRefreshAsksAgain() throws Exception {
        loadConfig();
        // AtomicInteger lets the request handler count calls, because a lambda cannot assign to
        // local variables.
        AtomicInteger wallpaperAsks = new AtomicInteger(), promoAsks = new AtomicInteger();
        // Every request fails with NoConnectionError. The normal queue is returned and kept, so
        // the test can switch back to it once it goes online again.
        RequestQueue server = network(request -> { // offline
            if (request.getUrl().contains("/api/backgrounds?")) wallpaperAsks.incrementAndGet();
            if (request.getUrl().contains("/api/promo?")) promoAsks.incrementAndGet();
            throw new NoConnectionError();
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WallpapersFragment wallpapers = fragment(main, WallpapersFragment.class);
        // After the first failed load the test waits two more seconds. Over that time the
        // backgrounds list must not retry, and the promo count must not grow from whatever it had
        // reached.
        run(3000);
        assertEquals(1, wallpaperAsks.get());
        // Only the promo count's growth is checked, not its value after the first wait.
        int promos = promoAsks.get();
        run(2000);
        assertEquals(1, wallpaperAsks.get());
        assertEquals(promos, promoAsks.get());
        // The spinner must stop after a failed load, or no later pull could start a new one.
        assertFalse(((SwipeRefreshLayout) wallpapers.getView().findViewById(R.id.swipeRefreshLayout)).isRefreshing());

        useQueue(server); // online again
        pullToRefresh(wallpapers);
        waitFor("the list", () -> wallpapers.arrayList.size() == 9);
    }

    @Test
    public void searchListsResultsOfItsTypeForTheTypedText() throws Exception {
        loadConfig();
        // The "type" extra chooses which content the search lists; the request must carry
        // type=player.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(app, SearchActivity.class).putExtra("type", "player")).setup().get();
        EditText text = search.findViewById(R.id.searchText);
        int mark = requestCount();
        text.setText("cat");
        // The search starts from the keyboard's search action, not from the text change.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the results", () -> results(search).arrayList.size() == 1);
        assertEquals("pl-cat", results(search).arrayList.get(0).uuid);
        // The query carries the type, then the typed text, then page 0 for a new search.
        assertFalse(asked(mark, "search", "&type=player&search=cat&page=0").isEmpty());

        // No match: the list stays empty, the spinner stops and no next page is counted.
        text.setText("zzz");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The list size alone can't show that the zzz search ran, since it goes from 1 to 0. The
        // test waits for that single request and then for the spinner to stop.
        waitFor("the search for zzz", () -> asked(mark, "search", "&type=player&search=zzz&").size() == 1);
        waitFor("the empty result", () -> !((SwipeRefreshLayout) results(search).getView()
                .findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        assertEquals(0, results(search).arrayList.size());
        // An empty result counts no next page, so the adapter's page stays at 0.
        assertEquals(0, adapter(results(search)).page);
    }

    @Test
    public void tappedCategoryListsItsWallpapers() throws Exception {
        loadConfig();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ChipNavigationBar) main.findViewById(R.id.chipNavigation)).findViewById(R.id.item_4).performClick();
        RecyclerView list = fragment(main, CategoriesFragment.class).getView().findViewById(R.id.recyclerView);
        waitFor("the categories", () -> list.getChildCount() == 3);
        // Tapping the second category starts CategoryActivity. The intent that started finds is
        // then used to build it, so the screen reads exactly the extras the main screen sent.
        list.getChildAt(1).findViewById(R.id.box).performClick();

        // The mark is taken before CategoryActivity is built, so its first request falls after the
        // mark.
        int mark = requestCount();
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, started(CategoryActivity.class))
                .setup().get();
        waitFor("the category's wallpapers", () -> results(category).arrayList.size() == 4);
        assertEquals("Space", category.getTitle().toString());
        assertEquals(Arrays.asList("bg-red-planet", "bg-star-field", "bg-nebula", "bg-moon-base"),
                uuids(results(category).arrayList));
        // The request carries the category alias and its tags, joined by a URL-encoded comma
        // (%2C).
        assertFalse(asked(mark, "category", "&alias=space&tags=stars%2Cplanet&page=0").isEmpty());
    }

    @Test
    public void pagingAsksPagePlusOneUntilAnEmptyPage() throws Exception {
        loadConfig();
        int mark = requestCount();
        // Without extras, search has no type and empty text, so its requests contain
        // "&search=&page=".
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitFor("page 0", () -> results(search).arrayList.size() == 9);
        RecyclerView grid = results(search).getView().findViewById(R.id.recyclerView);
        // A 5000 px scroll passes the end of page 0's nine rows and asks for page 1.
        grid.scrollBy(0, 5000);
        waitFor("page 1", () -> results(search).arrayList.size() == 13);
        grid.scrollBy(0, 5000);
        View loading = results(search).getView().findViewById(R.id.relativeLayoutLoadMore);
        // Page 2 comes back empty, and the load-more footer must hide once it has been answered.
        waitFor("the empty page 2", () -> asked(mark, "search", "&search=&page=2").size() == 1
                && loading.getVisibility() == View.GONE);
        // Scrolling up and then down crosses the end of the list again, which asks for page 2 once
        // more. That makes four requests: pages 0, 1, 2 and 2.
        grid.scrollBy(0, -300);
        grid.scrollBy(0, 300);
        waitFor("the next page asked", () -> asked(mark, "search", "&search=&page=").size() == 4);

        // Each item keeps the page it came with; the empty page 2 adds nothing and is asked again.
        List<Integer> pages = new ArrayList<>();
        for (Content c : results(search).arrayList) pages.add(c.page);
        // The nine rows of page 0 and the four rows of page 1 each keep their own page number.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1), pages);
        // The empty page adds nothing and leaves the adapter at page 2, so the next scroll asks
        // for that page again.
        assertEquals(2, adapter(results(search)).page);
        List<String> numbers = new ArrayList<>();
        // The page is the last parameter, so the text after the last '=' is its number.
        for (String r : asked(mark, "search", "&search=&page=")) numbers.add(r.substring(r.lastIndexOf('=') + 1));
        assertEquals(Arrays.asList("0", "1", "2", "2"), numbers);
    }

    @Test
    public void listRequestsCarryOpenTimeAndSearchTypeAndMode() throws Exception {
        loadConfig();
        // Second start, 2.5 days after the install: open time d2 replaces the one of an earlier start.
        PrefManager prf = PrefManager.getInstance(app);
        // An earlier start is recorded both as open_time 1 and as the w1 open time set below.
        prf.setInt("open_time", 1);
        // 60 × 3600 × 1000 ms is 60 hours, the 2.5 days since install.
        prf.setString("install_date", String.valueOf(System.currentTimeMillis() - 60 * 3600 * 1000L));
        Constant.setOpenTime("w1");
        int mark = requestCount();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first list request must carry open=d2, not the earlier w1, along with page 0.
        waitForRequest(mark, "GET /api/players?ver=273&open=d2&page=0");

        // Each pair holds a mode extra and the one uuid the custom search must return for it.
        for (String[] mode : new String[][]{{"video", "cu-rain-video"}, {"image", "cu-chalk-sketch"}}) {
            SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)
                    .putExtra("type", "custom").putExtra("mode", mode[0])).setup().get();
            waitFor("custom " + mode[0], () -> results(search).arrayList.size() == 1);
            assertEquals(mode[1], results(search).arrayList.get(0).uuid);
            assertFalse(asked(mark, "search", "&type=custom&mode=" + mode[0] + "&search=&page=0").isEmpty());
        }
    }

    /** The requests to the list endpoint since the mark that contain the text. */
    private static List<String> asked(int mark, String list, String text) {
        // Matching on the endpoint prefix keeps other endpoints that contain the same text out of
        // the count.
        List<String> out = new ArrayList<>();
        try {
            for (String r : requestsSince(mark)) if (r.startsWith("GET /api/" + list + "?") && r.contains(text)) out.add(r);
        } catch (Exception e) {
            // The exception is wrapped in a RuntimeException, so asked can also be called from
            // inside the waitFor condition lambdas.
            throw new RuntimeException(e);
        }
        return out;
    }

    private static SearchActivity.ResultsFragment results(FragmentActivity activity) {
        // SearchActivity and CategoryActivity both hold their list in R.id.container. The cast
        // fails if any other fragment is there.
        return (SearchActivity.ResultsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static AdapterContent adapter(Fragment list) {
        // The adapter's page field records the last page the list asked for.
        return (AdapterContent) ((RecyclerView) list.getView().findViewById(R.id.recyclerView)).getAdapter();
    }

    private static List<String> uuids(List<Content> items) {
        List<String> out = new ArrayList<>();
        for (Content c : items) out.add(c.uuid);
        return out;
    }

    /** The last started screen of this class (ads the lists show in between are passed over). */
    private Intent started(Class<? extends Activity> type) {
        Intent found = null;
        // getNextStartedActivity removes each intent it returns. The loop therefore empties the
        // queue, keeps the last match and skips ad screens, and any later call sees only screens
        // started after this one.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) found = i;
        }
        // Fails with the screen's simple name when no intent for it was started.
        assertFalse(type.getSimpleName() + " not started", found == null);
        return found;
    }

    /** Robolectric doesn't draw, so the spinner animation that ends a pull never ends: its listener is told here. */
    private static void pullToRefresh(Fragment list) throws Exception {
        // mListener is a private field of SwipeRefreshLayout, read by reflection to reach the
        // fragment's refresh listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getView().findViewById(R.id.swipeRefreshLayout))).onRefresh();
    }
}
