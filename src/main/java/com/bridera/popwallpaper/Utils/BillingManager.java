/*
 * Drives one Play Billing client for the app. initBilling connects and then loads product details
 * and owned purchases; purchase launches the store flow, first loading a product's details when
 * they are missing. Both onPurchasesUpdated and queryPurchases feed handlePurchase, which grants
 * premium or unlocks an item, reports new orders, and then acknowledges or consumes them. Details
 * are shared through the static billingPrices map and copied into Constant's price strings by
 * setPrices, and the query callbacks are posted to the main looper before they touch this state.
 */
package com.bridera.popwallpaper.Utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.bridera.popwallpaper.Activitys.MyApplication;
import com.bridera.popwallpaper.Config;
import com.bridera.popwallpaper.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Play Billing for the app: "premium" (one-time) and "premium_period" (subscription) make the
 * user premium, "buy" (one-time, bought again for each item) unlocks one item, and
 * Config.API_APP_PRODUCT_IN_APP, when set, is another premium product. Prices are kept in
 * billingPrices and Constant.APP_PRICE / BUY_NOW_PRICE. Only a paid purchase reported by the
 * store changes anything.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String PRODUCT_PREMIUM = "premium";
    private static final String PRODUCT_PREMIUM_PERIOD = "premium_period";
    private static final String PRODUCT_BUY = "buy";

    public static boolean isConnected = false;
    /**
     * Keyed by product id; each successful details query adds or replaces entries, and nothing
     * removes them.
     */
    public static Map<String, ProductDetails> billingPrices = new HashMap<>();

    private static BillingManager INSTANCE = null;
    private final Context ctx;
    private final PrefManager prf;
    private final BillingClient billingClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Tokens already reported and sent for acknowledge or consume in this process, so a second
     * delivery is not reported again; a failed call removes its token so a later query handles it
     * anew.
     */
    private final Set<String> handledTokens = new HashSet<>();
    /**
     * Stops a second startConnection while one is pending; both listener callbacks clear it.
     */
    private boolean connecting = false;
    // Item of the last "buy" flow, for a purchase that comes back without its profile id.
    private String buyItemUuid = "";

    private BillingManager(Context context) {
        ctx = context.getApplicationContext();
        prf = PrefManager.getInstance(ctx);
        billingClient = BillingClient.newBuilder(ctx)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Built lazily from the first caller's application context; later contexts are ignored and
     * everyone shares that one instance.
     */
    public static BillingManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new BillingManager(context);
        }
        return INSTANCE;
    }

    /**
     * Connects when not connected; once connected, loads the prices and the owned purchases
     * (so a purchase finished while the app was away is still handled).
     */
    public void initBilling() {
        // A ready client skips connecting but still reloads prices and owned purchases on every
        // call.
        if (billingClient.isReady()) {
            isConnected = true;
            queryProducts();
            queryPurchases();
            return;
        }
        if (connecting) return;
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                connecting = false;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isConnected = true;
                    queryProducts();
                    queryPurchases();
                } else {
                    isConnected = false;
                    // isConnected stays false and nothing retries here; the next initBilling or
                    // purchase call connects again.
                    Utils.eLog("billing setup: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is started from here; purchase calls initBilling when it finds the
                // client not ready.
                connecting = false;
                isConnected = false;
            }
        });
    }

    public void startPurchase(Activity activity, String productId) {
        // An empty uuid means the flow carries no profile id and handlePurchase unlocks no item.
        purchase(activity, productId, "");
    }

    /**
     * Buys productId for one item; the item uuid travels with the purchase as its obfuscated
     * profile id.
     */
    public void startPurchaseData(Activity activity, String productId, String itemUuid) {
        purchase(activity, productId, itemUuid);
    }

    private void purchase(Activity activity, String productId, String itemUuid) {
        // The user gets the error toast and a connection is started, but this purchase is not
        // resumed once connected; the user has to start it again.
        if (!billingClient.isReady()) {
            billingError(activity);
            initBilling();
            return;
        }
        ProductDetails details = billingPrices.get(productId);
        if (details != null) {
            launch(activity, details, itemUuid);
            return;
        }
        // Not loaded yet (e.g. a product named by the config after billing connected): load it,
        // then buy.
        String type = PRODUCT_PREMIUM_PERIOD.equals(productId) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
        queryDetails(Collections.singletonList(product(productId, type)), () -> {
            ProductDetails loaded = billingPrices.get(productId);
            // The details arrive asynchronously, so the activity may have closed meanwhile;
            // nothing is launched or shown for it then.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (loaded != null) {
                launch(activity, loaded, itemUuid);
            } else {
                billingError(activity);
            }
        });
    }

    private void launch(Activity activity, ProductDetails details, String itemUuid) {
        BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details);
        // A subscription flow needs an offer token; the first offer the store lists is used, and a
        // subscription with none cannot be bought.
        if (BillingClient.ProductType.SUBS.equals(details.getProductType())) {
            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) {
                billingError(activity);
                return;
            }
            productParams.setOfferToken(offers.get(0).getOfferToken());
        }
        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams.build()));
        if (!itemUuid.isEmpty()) {
            flowParams.setObfuscatedProfileId(itemUuid);
        }
        // Stored even when empty, so a later "buy" purchase without a profile id is credited to
        // this flow's item, or to no item if this flow was not for one.
        buyItemUuid = itemUuid;
        BillingResult result = billingClient.launchBillingFlow(activity, flowParams.build());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Utils.eLog("billing launch: " + result.getResponseCode() + " " + result.getDebugMessage());
            billingError(activity);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only a successful result with a list grants anything; cancels and errors are just
        // logged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Utils.eLog("billing: purchase canceled");
        } else {
            Utils.eLog("billing purchase: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        }
    }

    /**
     * Only a paid purchase counts (a pending one comes back through onPurchasesUpdated once
     * paid). A new one is reported with orderEvent and acknowledged; "buy" is consumed, so it can
     * be bought again for the next item.
     */
    private void handlePurchase(Purchase purchase) {
        // A pending purchase returns here without being granted, reported or acknowledged.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
        String token = purchase.getPurchaseToken();
        // New means unacknowledged and not yet handled here; an already acknowledged premium
        // purchase found by queryPurchases still sets IS_PREMIUM, but it is not reported or
        // acknowledged again.
        boolean isNew = !purchase.isAcknowledged() && token != null && !handledTokens.contains(token);
        boolean isBuy = false;
        boolean granted = false;

        // A purchase can list several products, and each one this app knows is granted separately.
        for (String productId : purchase.getProducts()) {
            if (PRODUCT_BUY.equals(productId)) {
                isBuy = true;
                String item = purchasedItem(purchase);
                if (!item.isEmpty()) {
                    DBHelper dbHelper = DBHelper.getInstance(ctx);
                    // Checked first so handling the same purchase again, e.g. from queryPurchases,
                    // does not call togglePurchased on an item already marked.
                    if (!dbHelper.isPurchased(item)) {
                        dbHelper.togglePurchased(item);
                    }
                }
            } else if (isPremiumProduct(productId)) {
                prf.setBoolean("IS_PREMIUM", true);
            } else {
                // Unknown products neither count as granted nor trigger orderEvent.
                continue;
            }
            granted = true;
            // For a new purchase, orderEvent fires once per granted product; it is skipped when no
            // MyApplication instance exists.
            if (isNew) {
                prf.setBoolean("APP_PURCHASED", true);
                MyApplication app = MyApplication.getInstance();
                if (app != null) {
                    app.orderEvent(productId, purchase.getOrderId(), token);
                }
            }
        }

        // A purchase of no product of this app is left alone.
        if (!isNew || !granted) return;
        // Added before the asynchronous call, so the same purchase arriving again from
        // queryPurchases and onPurchasesUpdated meanwhile is not reported twice.
        handledTokens.add(token);
        if (isBuy) {
            // "buy" is consumed rather than acknowledged: consuming also acknowledges it and lets
            // the same product be bought again for the next item.
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                    (result, purchaseToken) -> {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            // Dropping the token lets the next purchase query treat this purchase
                            // as new and try the consume again.
                            handledTokens.remove(purchaseToken);
                            Utils.eLog("billing consume: " + result.getResponseCode() + " " + result.getDebugMessage());
                        }
                    });
        } else {
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
                    result -> {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            handledTokens.remove(token);
                            Utils.eLog("billing acknowledge: " + result.getResponseCode() + " " + result.getDebugMessage());
                        }
                    });
        }
    }

    private String purchasedItem(Purchase purchase) {
        AccountIdentifiers ids = purchase.getAccountIdentifiers();
        // The profile id travels with the purchase itself, so it is preferred; buyItemUuid only
        // knows the last flow started in this process.
        if (ids != null && ids.getObfuscatedProfileId() != null && !ids.getObfuscatedProfileId().isEmpty()) {
            return ids.getObfuscatedProfileId();
        }
        return buyItemUuid;
    }

    private boolean isPremiumProduct(String productId) {
        // The emptiness check keeps an empty config value from matching an empty product id.
        return PRODUCT_PREMIUM.equals(productId)
                || PRODUCT_PREMIUM_PERIOD.equals(productId)
                || (!Config.API_APP_PRODUCT_IN_APP.isEmpty() && Config.API_APP_PRODUCT_IN_APP.equals(productId));
    }

    private void queryProducts() {
        List<QueryProductDetailsParams.Product> inApp = new ArrayList<>();
        inApp.add(product(PRODUCT_PREMIUM, BillingClient.ProductType.INAPP));
        inApp.add(product(PRODUCT_BUY, BillingClient.ProductType.INAPP));
        String extra = Config.API_APP_PRODUCT_IN_APP;
        // Skipped when it repeats a fixed id, so no product is queried twice; e.g. a config value
        // of "premium" adds nothing, and "premium_period" is never queried as one-time.
        if (!extra.isEmpty() && !extra.equals(PRODUCT_PREMIUM) && !extra.equals(PRODUCT_BUY) && !extra.equals(PRODUCT_PREMIUM_PERIOD)) {
            inApp.add(product(extra, BillingClient.ProductType.INAPP));
        }
        queryDetails(inApp, null);
        // Subscriptions go in a separate request because each list here holds one product type.
        queryDetails(Collections.singletonList(product(PRODUCT_PREMIUM_PERIOD, BillingClient.ProductType.SUBS)), null);
    }

    private void queryPurchases() {
        for (String type : new String[]{BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS}) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(),
                    (result, purchases) -> mainHandler.post(() -> {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (Purchase purchase : purchases) {
                                handlePurchase(purchase);
                            }
                        }
                    }));
        }
    }

    private void queryDetails(List<QueryProductDetailsParams.Product> products, Runnable done) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        billingClient.queryProductDetailsAsync(params, (result, detailsList) -> mainHandler.post(() -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && detailsList != null) {
                for (ProductDetails details : detailsList) {
                    billingPrices.put(details.getProductId(), details);
                }
                // Runs after every successful query, so the Constant prices follow whatever
                // details have arrived so far.
                setPrices();
            } else {
                Utils.eLog("billing details: " + result.getResponseCode() + " " + result.getDebugMessage());
            }
            // Runs on failure too, so purchase's callback can still show the error toast.
            if (done != null) done.run();
        }));
    }

    private void setPrices() {
        ProductDetails premium = billingPrices.get(PRODUCT_PREMIUM);
        // Only one-time offers carry a price here, so the subscription's price is never copied
        // into Constant.
        if (premium != null && premium.getOneTimePurchaseOfferDetails() != null) {
            Constant.APP_PRICE = premium.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
        ProductDetails buy = billingPrices.get(PRODUCT_BUY);
        if (buy != null && buy.getOneTimePurchaseOfferDetails() != null) {
            Constant.BUY_NOW_PRICE = buy.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
    }

    private static QueryProductDetailsParams.Product product(String productId, String type) {
        return QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(type)
                .build();
    }

    private void billingError(Activity activity) {
        // Uses the application context, so the toast still shows after the activity finishes.
        Toast.makeText(activity.getApplicationContext(), R.string.error_connection_billing, Toast.LENGTH_SHORT).show();
    }
}
