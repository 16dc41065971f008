// Stand-in for Play Billing (not served here): receives the outcome of every purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    /**
     * purchases is null when the flow did not end with a purchase (e.g. USER_CANCELED).
     */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
