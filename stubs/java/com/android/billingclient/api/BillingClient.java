// Stand-in for Play Billing (not served here): a plain billing service. It connects, answers
// product details from stubs/resources/billing_catalogue.json, answers every purchase flow
// unpaid (USER_CANCELED, no purchases) and every purchase query with none. All answers come on
// the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final String CATALOGUE = "billing_catalogue.json";
    private static List<ProductDetails> catalogue;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; Play Billing's client uses it to reach the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Connecting succeeds one main-looper turn later on every call, and
     * onBillingServiceDisconnected is never called, whereas the real service can fail to set up or
     * drop the connection.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        mainHandler.post(() -> {
            if (!ready) {
                detailsListener.onProductDetailsResponse(disconnected(), new ArrayList<>());
                return;
            }
            List<ProductDetails> found = new ArrayList<>();
            List<ProductDetails> all;
            try {
                all = loadCatalogue();
            } catch (Exception e) {
                detailsListener.onProductDetailsResponse(result(BillingResponseCode.ERROR, "catalogue: " + e.getMessage()), found);
                return;
            }
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                for (ProductDetails details : all) {
                    if (details.getProductId().equals(product.getProductId())
                            && details.getProductType().equals(product.getProductType())) {
                        found.add(details);
                    }
                }
            }
            detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found);
        });
    }

    /**
     * The flow starts (OK) when connected; its outcome, always unpaid, comes to the
     * PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity and params are ignored and no purchase screen is shown, unlike Play
        // Billing.
        if (!ready) return disconnected();
        mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null));
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        mainHandler.post(() -> purchasesListener.onQueryPurchasesResponse(
                ready ? result(BillingResponseCode.OK, "") : disconnected(), new ArrayList<>()));
    }

    /**
     * The params are ignored: acknowledging succeeds whenever connected, for any token, even one
     * that belongs to no purchase.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        mainHandler.post(() -> ackListener.onAcknowledgePurchaseResponse(
                ready ? result(BillingResponseCode.OK, "") : disconnected()));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        mainHandler.post(() -> consumeListener.onConsumeResponse(
                ready ? result(BillingResponseCode.OK, "") : disconnected(), params.getPurchaseToken()));
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
    }

    private static synchronized List<ProductDetails> loadCatalogue() throws Exception {
        if (catalogue == null) {
            InputStream in = BillingClient.class.getClassLoader().getResourceAsStream(CATALOGUE);
            if (in == null) throw new IllegalStateException(CATALOGUE + " not found");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                in.close();
            }
            JSONArray products = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("products");
            List<ProductDetails> list = new ArrayList<>();
            for (int i = 0; i < products.length(); i++) {
                list.add(new ProductDetails(products.getJSONObject(i)));
            }
            catalogue = Collections.unmodifiableList(list);
        }
        return catalogue;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A no-op here; in Play Billing this call turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }
}
