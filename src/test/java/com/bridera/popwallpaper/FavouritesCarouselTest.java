/*
 * Robolectric tests for favourites, the full-screen carousel and the magic action, plus direct
 * checks of DBHelper's favourite, purchased and opened tables. Lists are reached through
 * mainOnTab, which waits until a tab's RecyclerView has children, and listOf, which finds a tab's
 * list through the pager's FragmentPagerAdapter. DBHelper keys items as the uuid, two colons, then
 * the type, and favourites are also expected in a per-user Firestore document, read back by
 * firestoreFavourites. Carousels are built from intents that carry an item array, a request URL, a
 * page and a type. Magic passes through an offer dialog, a rewarded ad activity and its result
 * before the server call.
 */
package com.bridera.popwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.bridera.popwallpaper.Activitys.AdsRewardActivity;
import com.bridera.popwallpaper.Activitys.CarouselActivity;
import com.bridera.popwallpaper.Activitys.MainActivity;
import com.bridera.popwallpaper.Activitys.OpenPreviewActivity;
import com.bridera.popwallpaper.Activitys.ViewActivity;
import com.bridera.popwallpaper.Fragments.CustomFragment;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.Models.Wallpaper;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.DBHelper;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Favourites, the carousel and magic; the favourites / purchased / opened tables. */
public class FavouritesCarouselTest extends AppTest {

    @Test
    public void heartStoresFavouriteCustomTabListsItAndSecondTapRemovesIt() throws Exception {
        loadConfig();
        // An installed wallpaper, stored as InstallActivity stores it.
        Wallpaper installed = new Wallpaper(new JSONObject(get("api/id?ver=273&uuid=bg-forest-path")));
        // Stored as JSON under LW_DATA so the Custom tab has an installed wallpaper to list ahead
        // of the favourites.
        PrefManager.getInstance(app).setString("LW_DATA", new Gson().toJson(installed));
        ViewPager tabs = mainOnTab(1).findViewById(R.id.vp_horizontal_ntb);
        // Set directly in Constant to count as signed in; with it set, the test expects the heart
        // to also send a like and write to this uuid's Firestore document.
        Constant.DATA_USER_UUID = "local-user-0001"; // signed in
        RecyclerView list = listOf(tabs, 1);
        ImageView heart = list.getChildAt(0).findViewById(R.id.favorites);
        int mark = requestCount();

        list.getChildAt(0).findViewById(R.id.relativeLayoutColor).performClick();
        // Favourite keys join uuid and type: here the first list item, bg-aurora-lake, on the
        // background tab.
        String id = "bg-aurora-lake::background";
        assertTrue(DBHelper.getInstance(app).isFavorite(id));
        // The heart is checked by the resource its drawable was created from: filled when the item
        // is a favourite, border when it is not.
        assertEquals(R.drawable.ic_baseline_favorite, shadowOf(heart.getDrawable()).getCreatedFromResId());
        waitForRequest(mark, "GET /api/vote/like/bg-aurora-lake?type=background");
        // Gives the Firestore write time to finish before the document is read.
        run(100);
        assertTrue(firestoreFavourites().contains(id));

        tabs.setCurrentItem(4);
        // Opening the Custom tab posts the favourite ids as one list; here the body ends with the
        // single favourite.
        assertTrue(waitForRequest(mark, "POST /api/ids").endsWith("[{\"uuid\":\"" + id + "\"}]"));
        RecyclerView custom = listOf(tabs, 4);
        // Two rows are expected: the installed wallpaper and the favourite.
        waitFor("the Custom tab's list", () -> custom.getAdapter().getItemCount() == 2);
        ArrayList<Content> shown = ((CustomFragment) ((FragmentPagerAdapter) tabs.getAdapter()).getItem(4)).arrayList;
        // The installed wallpaper is listed first and the favourite after it.
        assertEquals("bg-forest-path", shown.get(0).uuid);
        assertEquals("bg-aurora-lake", shown.get(1).uuid);

        // A second tap on the same heart removes the favourite from DBHelper and from Firestore,
        // and puts back the border icon.
        list.getChildAt(0).findViewById(R.id.relativeLayoutColor).performClick();
        run(100);
        assertFalse(DBHelper.getInstance(app).isFavorite(id));
        assertFalse(firestoreFavourites().contains(id));
        assertEquals(R.drawable.ic_baseline_favorite_border, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void carouselPagesLoadsNextPageOpensAfterDownloadAndShares() throws Exception {
        loadConfig();
        MainActivity main = mainOnTab(1);
        // Tapping the second item's image starts CarouselActivity on that item.
        listOf(main.findViewById(R.id.vp_horizontal_ntb), 1).getChildAt(1).findViewById(R.id.image).performClick();
        Intent tapped = shadowOf(main).getNextStartedActivity();
        assertEquals(CarouselActivity.class.getName(), tapped.getComponent().getClassName());
        int mark = requestCount();
        CarouselActivity carousel = Robolectric.buildActivity(CarouselActivity.class, tapped).setup().get();
        ViewPager2 pager = carousel.findViewById(R.id.viewPager);
        // The carousel holds nine pages and opens at index 1, the item that was tapped.
        assertEquals(9, pager.getAdapter().getItemCount());
        assertEquals(1, pager.getCurrentItem());

        // Paging one step at a time up to index 7 brings the pager near the end of its nine pages
        // and triggers the fetch of page 1; the substring keeps the backgrounds URL from the
        // server's final slash onward, so the path starts with /api.
        for (int i = 2; i <= 7; i++) pager.setCurrentItem(i, false);
        waitForRequest(mark, "GET " + Constant.URL_API_BACKGROUNDS.substring(SERVER.length() - 1) + "&page=1");
        // Page 1 adds four items: 9 + 4 = 13.
        waitFor("the next page", () -> pager.getAdapter().getItemCount() == 13);

        TextView open = carousel.findViewById(R.id.btnOpen);
        // A free item that has not been opened shows the download label; the first click shows a
        // dialog, and after a delay the button switches to the preview label.
        assertEquals(app.getString(R.string.down_wallpaper), open.getText().toString());
        open.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor("the download delay", () -> open.getText().toString().equals(app.getString(R.string.select_preview)));
        // The second click starts OpenPreviewActivity with the item and marks it as opened in
        // DBHelper.
        open.performClick();
        Intent preview = shadowOf(carousel).getNextStartedActivity();
        assertEquals(OpenPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("bg-city-lights", ((Content) preview.getSerializableExtra("content")).uuid);
        assertTrue(DBHelper.getInstance(app).isOpen("bg-city-lights::background"));

        carousel.findViewById(R.id.btnFavorite).performClick();
        assertTrue(DBHelper.getInstance(app).isFavorite("bg-city-lights::background"));
        carousel.findViewById(R.id.btnShare).performClick();
        // Share first sends a share vote, then starts a chooser; its link starts with the share
        // URL and carries the item's share path in its link parameter.
        waitForRequest(mark, "GET /api/vote/share/bg-city-lights?type=background");
        // Peeking leaves the intent in place, so getNextStartedActivity below can still take it.
        waitFor("the chooser", () -> shadowOf(carousel).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(carousel).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link.startsWith(Config.URL_SHARE_FIREBASE));
        assertEquals(Config.URL_SHARE + "/background/bg-city-lights", Uri.parse(link).getQueryParameter("link"));
    }

    @Test
    public void carouselWithoutItemsShowsTheFirstLoadedAndAReusedPageDropsTheOldVideo() throws Exception {
        loadConfig();
        // With no array given, the carousel loads its items from the request URL itself.
        CarouselActivity empty = Robolectric.buildActivity(CarouselActivity.class, new Intent(app, CarouselActivity.class)
                .putExtra("request", Constant.URL_API_BACKGROUNDS).putExtra("type", "wallpaper")).setup().get();
        ViewPager2 pager = empty.findViewById(R.id.viewPager);
        // Four items arrive from that first fetch.
        waitFor("the next page", () -> pager.getAdapter().getItemCount() == 4);
        // page 1 (the carousel starts after the list's page 0): its first item, free and not
        // opened yet, is set up as the shown page
        assertEquals(app.getString(R.string.down_wallpaper), ((TextView) empty.findViewById(R.id.btnOpen)).getText().toString());

        // A video item and an image item, so a single view holder can be bound to each in turn.
        ArrayList<Content> items = new ArrayList<>();
        items.add(new Content(item("cu-rain-video")));
        items.add(new Content(item("bg-city-lights")));
        CarouselActivity carousel = Robolectric.buildActivity(CarouselActivity.class,
                new Intent(app, CarouselActivity.class).putExtra("array", items).putExtra("type", "wallpaper")).setup().get();
        RecyclerView.Adapter pages = ((ViewPager2) carousel.findViewById(R.id.viewPager)).getAdapter();
        // The holder is created and bound by hand and reused for both positions, as a recycled
        // page would be; the pager's first child only serves as the parent to inflate into.
        RecyclerView.ViewHolder page = pages.onCreateViewHolder((ViewGroup) pager.getChildAt(0), 0);
        pages.onBindViewHolder(page, 0);
        assertEquals(View.VISIBLE, page.itemView.findViewById(R.id.video).getVisibility());
        pages.onBindViewHolder(page, 1);
        // Rebinding the holder to the image item hides the video view and shows the image.
        assertEquals(View.GONE, page.itemView.findViewById(R.id.video).getVisibility());
        assertEquals(View.VISIBLE, page.itemView.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void magicOnAiItemOpensResultAfterRewardedAdAndServerErrorToasts() throws Exception {
        loadConfig();
        ArrayList<Content> gallery = new ArrayList<>();
        JSONArray page = new JSONArray(get("api/generated?ver=273&page=0"));
        for (int i = 0; i < page.length(); i++) gallery.add(new Content(page.getJSONObject(i)));
        // With this uuid the second item's magic call gets an error answer from the server.
        gallery.get(1).uuid = "ai-not-on-server"; // its magic answers 404: the server error
        // As AdapterContent starts it from the Generated tab.
        ActivityController<CarouselActivity> controller = Robolectric.buildActivity(CarouselActivity.class,
                new Intent(app, CarouselActivity.class).putExtra("array", gallery).putExtra("POSITION", 0)
                        .putExtra("page", 1).putExtra("request", Constant.URL_API_GENERATED).putExtra("type", "wallpaper")).setup();
        CarouselActivity carousel = controller.get();
        int mark = requestCount();

        // Magic on the first item: after the ad, the magic request names that item's uuid and the
        // result opens in ViewActivity.
        watchRewardedAdForMagic(controller);
        assertTrue(waitForRequest(mark, "GET /api/magic").endsWith("&uuid=ai-glass-fox"));
        waitFor("ViewActivity", () -> shadowOf(carousel).peekNextStartedActivity() != null);
        Intent view = shadowOf(carousel).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("gen-result", ((Content) view.getSerializableExtra("content")).uuid);

        ((ViewPager2) carousel.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        watchRewardedAdForMagic(controller);
        waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        // On the error only a toast appears and no activity is started.
        assertNull(shadowOf(carousel).getNextStartedActivity());
    }

    @Test
    public void favouriteToggleAddsThenRemovesAndPurchasedAndOpenedMark() {
        DBHelper db = DBHelper.getInstance(app);
        // Toggling two keys adds both; toggling the first again removes it, which leaves only the
        // second.
        db.toggleFavorite("a::background");
        db.toggleFavorite("b::player");
        assertEquals(2, db.getFavorites().size());
        db.toggleFavorite("a::background");
        assertFalse(db.isFavorite("a::background"));
        assertEquals("[b::player]", db.getFavorites().toString());
        assertFalse(db.isPurchased("b::player"));
        assertFalse(db.isOpen("b::player"));

        // Two calls to togglePurchased leave the key purchased, so the second call does not clear
        // it as toggleFavorite would.
        db.togglePurchased("c::background");
        db.togglePurchased("c::background");
        assertTrue(db.isPurchased("c::background"));
        // Marks belong to the full key, so the same uuid with another type stays unmarked, and
        // each table is independent of the other two.
        assertFalse(db.isPurchased("c::player"));
        assertFalse(db.isFavorite("c::background"));
        db.setOpen("d::background");
        assertTrue(db.isOpen("d::background"));
        assertFalse(db.isPurchased("d::background"));
    }

    /** MainActivity on the given tab, once that tab's list shows items. */
    private MainActivity mainOnTab(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager tabs = main.findViewById(R.id.vp_horizontal_ntb);
        // The pager switches to the tab, but that tab's view and list may appear later, hence the
        // wait.
        tabs.setCurrentItem(tab);
        waitFor("the list of tab " + tab, () -> listOf(tabs, tab) != null && listOf(tabs, tab).getChildCount() > 0);
        return main;
    }

    private static RecyclerView listOf(ViewPager tabs, int tab) {
        // Returns null while the tab's fragment has no view yet, which mainOnTab's wait treats as
        // not ready.
        View view = ((FragmentPagerAdapter) tabs.getAdapter()).getItem(tab).getView();
        return view == null ? null : view.findViewById(R.id.recyclerView);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<String> firestoreFavourites() {
        // Reads the favourites document of the test user; a document that does not exist counts as
        // an empty list.
        DocumentSnapshot doc = FirebaseFirestore.getInstance().collection("favorites").document("local-user-0001").get().getResult();
        return doc.exists() ? (ArrayList<String>) doc.get("items") : new ArrayList<>();
    }

    /** Magic with ads on: the dialog offers premium or a video; the video is watched (result 3). */
    private void watchRewardedAdForMagic(ActivityController<CarouselActivity> controller) {
        CarouselActivity carousel = controller.get();
        carousel.findViewById(R.id.btnMagic).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The offer button shows the premium price, formatted into the preview_premium string.
        assertEquals(String.format(app.getString(R.string.preview_premium), Constant.APP_PRICE),
                ((TextView) dialog.findViewById(R.id.button)).getText().toString());
        // buttonMore is the ad option; it starts AdsRewardActivity.
        dialog.findViewById(R.id.buttonMore).performClick();
        Intent ad = shadowOf(carousel).getNextStartedActivity();
        assertEquals(AdsRewardActivity.class.getName(), ad.getComponent().getClassName());
        // The activity is paused before the ad result is delivered and resumed after, as when
        // coming back from the ad screen.
        controller.pause();
        shadowOf(carousel).receiveResult(ad, 3, new Intent());
        controller.resume();
    }
}
