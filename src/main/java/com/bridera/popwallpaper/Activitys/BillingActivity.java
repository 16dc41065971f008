/*
 * Shows a purchase screen for a one-time "premium" product and a "premium_period" subscription.
 * Prices and descriptions come from BillingManager's static billingPrices map. Tapping either
 * option highlights it and starts that purchase immediately, and Continue relaunches the selected
 * one. If billing is not connected, the screen logs, shows a toast, calls initBilling and closes.
 * A missing or failing premium product also closes it, while a missing subscription only hides
 * that option. Every onResume checks IS_PREMIUM; when it is set, ads are turned off and result
 * code 2 is returned.
 */
package com.bridera.popwallpaper.Activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.ProductDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bridera.popwallpaper.R;
import com.bridera.popwallpaper.Utils.BillingManager;
import com.bridera.popwallpaper.Utils.Constant;
import com.bridera.popwallpaper.Utils.PrefManager;
import com.bridera.popwallpaper.Utils.Utils;

import java.util.List;

public class BillingActivity extends AppCompatActivity {
    BillingManager billingManager;
    PrefManager prf;
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The product id passed to startPurchase. It starts as "premium" and is changed only by the
     * two option taps.
     */
    String billingVariant = "premium";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        prf = PrefManager.getInstance(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        billingManager = BillingManager.getInstance(this);

        ((ImageView) findViewById(R.id.BillingClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((LinearLayout) findViewById(R.id.BillingVariantPeriod)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinearLayout) findViewById(R.id.BillingVariantPeriod)).setBackground(getDrawable(R.drawable.bg_billing_selected));
                ((LinearLayout) findViewById(R.id.BillingVariant)).setBackground(getDrawable(R.drawable.bg_billing_no_selected));
                billingVariant = "premium_period";

                billingManager.startPurchase(BillingActivity.this, billingVariant);
            }
        });
        ((LinearLayout) findViewById(R.id.BillingVariant)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinearLayout) findViewById(R.id.BillingVariant)).setBackground(getDrawable(R.drawable.bg_billing_selected));
                ((LinearLayout) findViewById(R.id.BillingVariantPeriod)).setBackground(getDrawable(R.drawable.bg_billing_no_selected));
                billingVariant = "premium";

                billingManager.startPurchase(BillingActivity.this, billingVariant);
            }
        });
        ((TextView) findViewById(R.id.BillingContinue)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches make the same call, so the selected id alone decides which product
                // is bought.
                if (billingVariant.equals("premium")) {
                    billingManager.startPurchase(BillingActivity.this, billingVariant);
                } else {
                    billingManager.startPurchase(BillingActivity.this, billingVariant);
                }
            }
        });
        ((TextView) findViewById(R.id.BillingLater)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // With the initial value "premium", this block does not run during create.
        if (billingVariant.equals("premium_period")) {
            ((LinearLayout) findViewById(R.id.BillingVariantPeriod)).setBackground(getDrawable(R.drawable.bg_billing_selected));
            ((LinearLayout) findViewById(R.id.BillingVariant)).setBackground(getDrawable(R.drawable.bg_billing_no_selected));
        }

        // isConnected is static BillingManager state read once here; a later reconnect does not
        // update this screen.
        if (BillingManager.isConnected) {
            try {
                // The premium price is read as a one-time purchase offer. Any exception, such as
                // missing offer details, is handled like a missing product: it logs, shows a
                // toast, hides the option and finishes.
                if (BillingManager.billingPrices.get("premium") != null) {
                    ((TextView) findViewById(R.id.BillingPricePromo)).setText(BillingManager.billingPrices.get("premium").getOneTimePurchaseOfferDetails().getFormattedPrice());
                    ((TextView) findViewById(R.id.BillingDesc)).setText(BillingManager.billingPrices.get("premium").getDescription());
                } else {
                    mFirebaseAnalytics.logEvent("error_billing_get_prices_premium", null);
                    Toast.makeText(getApplicationContext(), R.string.error_connection_billing, Toast.LENGTH_SHORT).show();
                    ((LinearLayout) findViewById(R.id.BillingVariant)).setVisibility(View.GONE);
                    // finish() does not end onCreate, so the subscription block below still runs.
                    finish();
                }
            } catch (Exception ignore) {
                mFirebaseAnalytics.logEvent("error_billing_get_prices_premium", null);
                Toast.makeText(getApplicationContext(), R.string.error_connection_billing, Toast.LENGTH_SHORT).show();
                ((LinearLayout) findViewById(R.id.BillingVariant)).setVisibility(View.GONE);
                finish();
            }

            try {
                if (BillingManager.billingPrices.get("premium_period") != null) {
                    // Only the first subscription offer is used; its pricing phases decide what is
                    // shown.
                    List<ProductDetails.PricingPhase> priceList = BillingManager.billingPrices.get("premium_period").getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();

                    // With two or more phases, for example [trial, regular], the second phase's
                    // price and period are shown. With a single phase, index 0 is used.
                    if (priceList.size() > 1) {
                        ((TextView) findViewById(R.id.BillingPricePeriodPromo)).setText(priceList.get(1).getFormattedPrice());
                        ((TextView) findViewById(R.id.BillingDescPeriod)).setText(Utils.getPeriod(priceList.get(1).getBillingPeriod()));
                    } else {
                        ((TextView) findViewById(R.id.BillingPricePeriodPromo)).setText(priceList.get(0).getFormattedPrice());
                        ((TextView) findViewById(R.id.BillingDescPeriod)).setText(Utils.getPeriod(priceList.get(0).getBillingPeriod()));
                    }

                    ((TextView) findViewById(R.id.BillingTitlePeriod)).setText(BillingManager.billingPrices.get("premium_period").getDescription());
                } else {
                    mFirebaseAnalytics.logEvent("error_billing_get_prices_premium_period", null);
                    ((LinearLayout) findViewById(R.id.BillingVariantPeriod)).setVisibility(View.GONE);
                }

            } catch (Exception ignore) {
                // Any failure reading the subscription hides only that option and keeps the screen
                // open.
                mFirebaseAnalytics.logEvent("error_billing_get_prices_premium_period", null);
                ((LinearLayout) findViewById(R.id.BillingVariantPeriod)).setVisibility(View.GONE);
            }

        } else {
            mFirebaseAnalytics.logEvent("error_billing_connected", null);
            Toast.makeText(getApplicationContext(), R.string.error_connection_billing, Toast.LENGTH_SHORT).show();
            // Asks BillingManager to reconnect before closing, so a later visit may find billing
            // connected.
            billingManager.initBilling();

            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, including the return from the purchase flow.
        if (prf.getBoolean("IS_PREMIUM")) {
            Constant.NO_ADS = true;

            // Result code 2 tells the caller that premium is active.
            setResult(2, new Intent());
            finish();
        }
    }
}
