/*
 * Drives the lock, unlock and purchase paths through CarouselActivity, WallpaperPreviewActivity,
 * MainActivity and BillingActivity under Robolectric. Items come from the first page of
 * backgrounds with bg-broken left out, so position 2 is premium and position 3 is premium lock. A
 * store purchase started from the screens ends canceled, seen only as a log line, so nothing is
 * bought there. Paid results are fed straight into BillingManager.onPurchasesUpdated. Unlocks are
 * read from DBHelper.isPurchased and PrefManager. Tests change static flags in Constant, Config
 * and BillingManager and restore them in finally blocks, because those flags outlive a test.
 */
package com.bridera.popwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.bridera.popwallpaper.Activitys.AdsRewardActivity;
import com.bridera.popwallpaper.Activitys.BillingActivity;
import com.bridera.popwallpaper.Activitys.CarouselActivity;
import com.bridera.popwallpaper.Activitys.MainActivity;
import com.bridera.popwallpaper.Activitys.OpenPreviewActivity;
import com.bridera.popwallpaper.Activitys.WallpaperPreviewActivity;
import com.bridera.popwallpaper.Adapters.AdapterContent;
import com.bridera.popwallpaper.Adapters.AdapterContentCarousel;
import com.bridera.popwallpaper.Adapters.AdapterVFX;
import com.bridera.popwallpaper.Models.Content;
import com.bridera.popwallpaper.Utils.BillingManager;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.DBHelper;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Unlocking a locked item and premium; the lock, premium and purchase rules. */
public class UnlockPremiumTest extends AppTest {

    /**
     * The uuid_type values of two wallpapers, in the form Content builds them and
     * DBHelper.isPurchased is asked with.
     */
    private static final String RED = "bg-red-planet::background", STAR = "bg-star-field::background";

    @Test
    public void lockedItemUnlocksByRewardedAdAndUnpaidPurchaseLeavesItLocked() throws Exception {
        // Connects billing and loads prices first, so the buy dialog below shows store prices.
        connectBilling();
        ActivityController<CarouselActivity> controller = carousel(2); // bg-red-planet, premium
        CarouselActivity carousel = controller.get();
        TextView open = carousel.findViewById(R.id.btnOpen);
        // Open on a premium item shows an offer dialog instead of starting the preview.
        open.performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.preview_body), text(offer.findViewById(R.id.body)));
        offer.findViewById(R.id.buttonMore).performClick();
        // buttonMore starts AdsRewardActivity. Coming back from it with result 3 makes the
        // carousel open the preview of RED and record RED as purchased.
        returnFrom(controller, AdsRewardActivity.class, 3);
        Intent preview = startedBy(carousel, OpenPreviewActivity.class);
        assertEquals(RED, ((Content) preview.getSerializableExtra("content")).uuid_type);
        assertTrue(DBHelper.getInstance(app).isPurchased(RED));

        ((ViewPager2) carousel.findViewById(R.id.viewPager)).setCurrentItem(3, false); // bg-star-field, premium lock
        open.performClick();
        Dialog buy = ShadowDialog.getLatestDialog();
        assertEquals("Buy now ($0.99)", text(buy.findViewById(R.id.button1)));
        assertEquals("Get premium ($4.99)", text(buy.findViewById(R.id.button2)));
        assertNull(buy.findViewById(R.id.buttonMore));
        // The log is cleared so that the wait sees only this purchase's answer.
        ShadowLog.clear();
        buy.findViewById(R.id.button1).performClick();
        // The activity is paused while the store answers, as when the store's purchase screen
        // covers it, then resumed.
        controller.pause();
        waitFor("the store's answer", () -> logged("billing: purchase canceled"));
        controller.resume();
        run(300);
        // A canceled buy leaves STAR locked and starts no screen.
        assertFalse(DBHelper.getInstance(app).isPurchased(STAR));
        assertNull(shadowOf(carousel).getNextStartedActivity());
        open.performClick();
        // A second click builds a new dialog instead of reusing the dismissed one, and its Get
        // premium button starts BillingActivity.
        assertTrue(ShadowDialog.getLatestDialog() != buy && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        startedBy(carousel, BillingActivity.class);
    }

    @Test
    public void lockedItemInPreviewListUnlocksByRewardedAd() throws Exception {
        loadConfig();
        // The first wallpaper of page 0 goes to OpenPreviewActivity. The intent it starts is then
        // used to build WallpaperPreviewActivity.
        Content wallpaper = new Content(new JSONArray(get("api/backgrounds?ver=273&page=0")).getJSONObject(0));
        Activity opener = Robolectric.buildActivity(OpenPreviewActivity.class,
                new Intent(app, OpenPreviewActivity.class).putExtra("content", wallpaper)).setup().get();
        ActivityController<WallpaperPreviewActivity> controller =
                Robolectric.buildActivity(WallpaperPreviewActivity.class, shadowOf(opener).getNextStartedActivity()).setup();
        WallpaperPreviewActivity preview = controller.get();
        RecyclerView effects = preview.findViewById(R.id.recyclerViewVFXParticles);
        // Effects load asynchronously; there are three rows, and the middle one is premium and
        // shown with its lock.
        waitFor("the effects", () -> effects.getChildCount() == 3);
        View fireflies = effects.getChildAt(1); // fx-fireflies, premium
        assertEquals(View.VISIBLE, fireflies.findViewById(R.id.locked).getVisibility());

        fireflies.findViewById(R.id.image).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.preview_ads), text(offer.findViewById(R.id.buttonMore)));
        offer.findViewById(R.id.buttonMore).performClick();
        // The unlock replaces the adapter rather than updating it, so the wait below looks for a
        // different adapter with three rows again.
        RecyclerView.Adapter<?> before = effects.getAdapter();
        returnFrom(controller, AdsRewardActivity.class, 3);
        waitFor("the unlocked effects", () -> effects.getAdapter() != before && effects.getChildCount() == 3);
        assertEquals(View.GONE, effects.getChildAt(1).findViewById(R.id.locked).getVisibility());
    }

    @Test
    public void premiumShowsStorePricesAndPurchaseGoesToStoreUnpaid() throws Exception {
        connectBilling();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // run lets delayed start-up work finish before the drawer's balance item is checked.
        run(1100);
        MenuItem balance = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_balance);
        assertTrue(balance.isVisible());
        main.findViewById(R.id.premium).performClick();
        // The premium button starts BillingActivity, which is built here from that very intent.
        ActivityController<BillingActivity> controller = Robolectric.buildActivity(BillingActivity.class,
                startedBy(main, BillingActivity.class)).setup();
        BillingActivity billing = controller.get();
        // The promo price and per-period price are the ones the store returned during
        // connectBilling.
        assertEquals("$4.99", text(billing.findViewById(R.id.BillingPricePromo)));
        assertEquals("$1.99", text(billing.findViewById(R.id.BillingPricePeriodPromo)));
        ShadowLog.clear();
        // BillingVariant starts a store purchase. Its cancellation leaves IS_PREMIUM false and
        // keeps the billing screen open.
        billing.findViewById(R.id.BillingVariant).performClick();
        controller.pause();
        waitFor("the store's answer", () -> logged("billing: purchase canceled"));
        controller.resume();
        assertFalse(PrefManager.getInstance(app).getBoolean("IS_PREMIUM"));
        assertFalse(billing.isFinishing());

        // The balance item in the drawer opens BillingActivity as well.
        main.onNavigationItemSelected(balance);
        startedBy(main, BillingActivity.class);
        // With API_APP_PRODUCT_IN_APP set, the premium button goes straight to the store purchase
        // and starts no screen.
        Config.API_APP_PRODUCT_IN_APP = "premium";
        try {
            ShadowLog.clear();
            main.findViewById(R.id.premium).performClick();
            waitFor("the store's answer", () -> logged("billing: purchase canceled"));
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            Config.API_APP_PRODUCT_IN_APP = "";
        }

        // Without a billing connection, BillingActivity shows the connection error toast and
        // finishes at once.
        BillingManager.isConnected = false;
        BillingActivity notConnected = Robolectric.buildActivity(BillingActivity.class).setup().get();
        assertEquals(app.getString(R.string.error_connection_billing), ShadowToast.getTextOfLatestToast());
        assertTrue(notConnected.isFinishing());
    }

    @Test
    public void paidPurchaseSetsPremiumAndPaidBuyMarksItemPurchased() throws Exception {
        BillingManager billing = BillingManager.getInstance(app);
        PrefManager prf = PrefManager.getInstance(app);
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // purchaseState 4, which Purchase reports as pending, grants nothing. A USER_CANCELED
        // result is ignored even though its purchase has state 0.
        billing.onPurchasesUpdated(ok, Arrays.asList(purchase("premium", 4, "pending", ""), purchase("buy", 4, "pending-buy", STAR)));
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED)
                .build(), Arrays.asList(purchase("premium", 0, "canceled", "")));
        assertFalse(prf.getBoolean("IS_PREMIUM"));
        assertFalse(DBHelper.getInstance(app).isPurchased(STAR));

        // mark comes before the paid purchases, so the order request is looked for only among
        // later requests.
        int mark = requestCount();
        billing.onPurchasesUpdated(ok, Arrays.asList(purchase("buy", 0, "paid-buy", STAR)));
        assertTrue(DBHelper.getInstance(app).isPurchased(STAR));
        assertFalse(prf.getBoolean("IS_PREMIUM"));
        billing.onPurchasesUpdated(ok, Arrays.asList(purchase("premium", 0, "paid-premium", "")));
        assertTrue(prf.getBoolean("IS_PREMIUM"));
        assertTrue(prf.isPremium());
        // The order event carries productId as code and orderId as order; the order
        // GPA.items-paid-premium comes from the token passed to purchase.
        waitForRequest(mark, "GET /api/event/order?do=1&app=herowallpaper&code=premium&order=GPA.items-paid-premium");
    }

    @Test
    public void premiumAndUnlockRules() {
        PrefManager prf = PrefManager.getInstance(app);
        // Fresh preferences: neither premium nor unlocked.
        assertEquals("premium false, unlocked false", rules(prf));
        prf.setString("APP_ADS", "1");
        assertEquals("premium false, unlocked false", rules(prf));
        prf.setString("APP_ADS", "0"); // ads off for this app: premium, but no unlock
        assertEquals("premium true, unlocked false", rules(prf));
        prf.setString("APP_ADS", "1");
        // IS_PREMIUM and IS_PREMIUM_CODE each give both premium and unlock. The flag name is the
        // assertion message, and each flag is reset before the next.
        for (String flag : new String[]{"IS_PREMIUM", "IS_PREMIUM_CODE"}) {
            prf.setBoolean(flag, true);
            assertEquals(flag, "premium true, unlocked true", rules(prf));
            prf.setBoolean(flag, false);
        }
        // IS_UNLOCK_CODE, and likewise Constant.NO_LOCK, unlock without making the user premium.
        prf.setBoolean("IS_UNLOCK_CODE", true);
        assertEquals("premium false, unlocked true", rules(prf));
        prf.setBoolean("IS_UNLOCK_CODE", false);
        Constant.NO_LOCK = true;
        try {
            assertEquals("premium false, unlocked true", rules(prf));
        } finally {
            Constant.NO_LOCK = false;
        }
    }

    @Test
    public void lockRulesOfAdaptersAndCarousel() throws Exception {
        loadConfig();
        // Three items: page index 0 is free, 2 is premium and 3 is premium lock, so the lock
        // badges start as false, true, true.
        ArrayList<Content> page = backgrounds(), items = new ArrayList<>(Arrays.asList(page.get(0), page.get(2), page.get(3)));
        AdapterContent list = new AdapterContent(app, items);
        AdapterContentCarousel pages = new AdapterContentCarousel(app, items);
        AdapterVFX locking = new AdapterVFX(app, items, false), premium = new AdapterVFX(app, items, true);
        ActivityController<CarouselActivity> controller = carousel(2);
        // BUY_NOW_PRICE is static, so it is saved and restored in finally.
        String buyPrice = Constant.BUY_NOW_PRICE;
        try {
            for (RecyclerView.Adapter<?> a : Arrays.asList(list, pages)) {
                // The list and carousel adapters follow one rule: NO_LOCK clears the premium
                // badge, and NO_ADS as well clears the premium-lock badge.
                assertEquals("[false, true, true]", locks(a));
                Constant.NO_LOCK = true;
                assertEquals("[false, false, true]", locks(a));
                Constant.NO_ADS = true;
                assertEquals("[false, false, false]", locks(a));
                Constant.NO_LOCK = Constant.NO_ADS = false;
            }
            // AdapterVFX built with true shows no locks, and built with false it locks like the
            // others. unlock(1) clears only position 1.
            assertEquals("[false, true, true]", locks(locking));
            assertEquals("[false, false, false]", locks(premium));
            locking.unlock(1);
            assertEquals("[false, false, true]", locks(locking));

            CarouselActivity carousel = controller.get();
            Constant.NO_LOCK = true; // premium opens, premium lock still asks (no buy price: premium)
            Constant.BUY_NOW_PRICE = "";
            carousel.findViewById(R.id.btnOpen).performClick();
            // The premium item opens the preview, but the premium-lock item on page 3 goes to
            // BillingActivity. Once togglePurchased marks STAR, it opens too.
            startedBy(carousel, OpenPreviewActivity.class);
            ((ViewPager2) carousel.findViewById(R.id.viewPager)).setCurrentItem(3, false);
            carousel.findViewById(R.id.btnOpen).performClick();
            startedBy(carousel, BillingActivity.class);
            DBHelper.getInstance(app).togglePurchased(STAR);
            carousel.findViewById(R.id.btnOpen).performClick();
            startedBy(carousel, OpenPreviewActivity.class);
        } finally {
            Constant.NO_LOCK = Constant.NO_ADS = false;
            Constant.BUY_NOW_PRICE = buyPrice;
        }
    }

    private void connectBilling() throws Exception {
        loadConfig();
        BillingManager.isConnected = false; // as in a new process: the store is not reached yet
        // The prices are cleared so the wait below sees only freshly loaded ones.
        BillingManager.billingPrices.clear();
        BillingManager.getInstance(app).initBilling(); // as SplashActivity does
        // The buy price key is needed, since the buy dialog shows that price.
        waitFor("the store's prices", () -> BillingManager.isConnected && BillingManager.billingPrices.containsKey("buy"));
    }

    /** CarouselActivity on the first page of wallpapers (2 premium, 3 premium lock), as the Wallpapers tab starts it. */
    private ActivityController<CarouselActivity> carousel(int position) throws Exception {
        // Passes the whole page as array along with the start position, page number, request URL
        // and type.
        return Robolectric.buildActivity(CarouselActivity.class, new Intent(app, CarouselActivity.class)
                .putExtra("array", backgrounds()).putExtra("POSITION", position).putExtra("page", 1)
                .putExtra("request", Constant.URL_API_BACKGROUNDS).putExtra("type", "wallpaper")).setup();
    }

    private static ArrayList<Content> backgrounds() throws Exception {
        JSONArray page = new JSONArray(get("api/backgrounds?ver=273&page=0"));
        ArrayList<Content> items = new ArrayList<>();
        for (int i = 0; i < page.length(); i++) {
            // Leaving bg-broken out keeps positions 2 and 3 on the premium and premium-lock
            // wallpapers.
            if (!page.getJSONObject(i).getString("uuid").equals("bg-broken")) items.add(new Content(page.getJSONObject(i)));
        }
        return items;
    }

    /** Lock badge of each item as the adapter binds it. */
    private String locks(RecyclerView.Adapter a) {
        // Casts the raw adapter to a generic holder type so that onCreateViewHolder and
        // onBindViewHolder can be called directly.
        @SuppressWarnings("unchecked") RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = a;
        ArrayList<Boolean> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder for each item keeps one binding's visibility from carrying into the
            // next.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
            adapter.onBindViewHolder(holder, i);
            shown.add(holder.itemView.findViewById(R.id.locked).getVisibility() == View.VISIBLE);
        }
        return shown.toString();
    }

    private static Intent startedBy(Activity activity, Class<?> expected) {
        // Takes the next started intent off the queue, so each call checks the following start.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    /** The started screen (for a result) closes with this result while the caller is paused. */
    private static void returnFrom(ActivityController<? extends Activity> controller, Class<?> expected, int result) {
        Intent started = startedBy(controller.get(), expected);
        controller.pause();
        // The result is delivered while the caller is paused and then the caller is resumed, as
        // when a started screen closes.
        shadowOf(controller.get()).receiveResult(started, result, new Intent());
        controller.resume();
    }

    private static String rules(PrefManager prf) {
        // One short string turns each rules check into a single comparison with a readable
        // failure.
        return "premium " + prf.isPremium() + ", unlocked " + prf.isUnlocked();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static boolean logged(String message) {
        // Billing outcomes are seen only through the DeepXDEV log tag, matched on the whole
        // message.
        return ShadowLog.getLogsForTag("DeepXDEV").stream().anyMatch(l -> l.msg.equals(message));
    }

    private static Purchase purchase(String product, int state, String token, String item) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.items-" + token + "\",\"productId\":\"" + product + "\",\"purchaseState\":"
                + state + ",\"purchaseToken\":\"" + token + "\",\"obfuscatedProfileId\":\"" + item + "\"}", "sig");
    }
}
