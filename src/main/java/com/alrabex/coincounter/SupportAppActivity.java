/*
 * Offers four in-app support tiers through the BillingProcessor library. onCreate builds the
 * processor only when the billing service is available. When the processor calls
 * onBillingInitialized, the listing details of the four SKUs fill the list with price text, and
 * tapping a row starts the purchase of the matching SKU. A completed purchase stores "adsRemoved"
 * = 1 in the default preferences, shows a thank-you dialog and closes the screen. Activity results
 * go to the processor first, and the processor is released in onDestroy.
 */
package com.alrabex.coincounter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.List;

public class SupportAppActivity extends android.support.v7.app.AppCompatActivity implements com.anjlab.android.iab.v3.BillingProcessor.IBillingHandler {
    /**
     * Passed to the BillingProcessor constructor.
     */
    public static String licenseKey = "YOUR_LICENSE_KEY";

    /**
     * The order of these four SKUs is reused by the price lookup and by the position switch in the
     * click handler.
     */
    public static String tier1Sku = "com.alrabex.coincounter.support.tier1";
    public static String tier2Sku = "com.alrabex.coincounter.support.tier2";
    public static String tier3Sku = "com.alrabex.coincounter.support.tier3";
    public static String tier4Sku = "com.alrabex.coincounter.support.tier4";

    /**
     * Stays null when the billing service is missing, and then none of the billing callbacks below
     * arrive from it.
     */
    com.anjlab.android.iab.v3.BillingProcessor billingProcessor = null;

    ListView pricesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.support_app_layout);

        pricesList = (ListView) findViewById(R.id.support_prices);

        if (com.anjlab.android.iab.v3.BillingProcessor.isIabServiceAvailable(this)) {
            // The activity serves both as the context and as the handler that receives the billing
            // callbacks.
            billingProcessor = new com.anjlab.android.iab.v3.BillingProcessor(this, licenseKey, this);
        } else {
            Toast.makeText(this, R.string.no_google_play_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when a product was purchased.
     *
     * @param productId the product ID of the item purchased.
     * @param details   the {@link com.anjlab.android.iab.v3.TransactionDetails}
     *                  object representing the transaction.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // mark ads as purchased...
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        // commit() writes the flag before returning, so it is stored before the dialog appears.
        edit.putInt("adsRemoved", 1);
        edit.commit();

        new AlertDialog.Builder(this)
                .setTitle(R.string.ads_removed_title)
                .setMessage(R.string.thanks_text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the support screen once the thank-you dialog is acknowledged.
                        finish();
                    }
                }).show();
    }

    /**
     * Called when the purchase history was restored.
     */
    @Override
    public void onPurchaseHistoryRestored() {
        // nothing here
    }

    /**
     * Called when an error occurs during purchase or billing initialization.
     *
     * @param errorCode error code
     * @param error     the error, may be null
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Errors without a message are not shown to the user.
        if (error != null && error.getLocalizedMessage() != null) {
            Toast.makeText(this, "Error: " + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when billing is initialized; loads the prices of the support tiers.
     */
    @Override
    public void onBillingInitialized() {
        ArrayList<String> skus = new ArrayList<String>();
        skus.add(tier1Sku);
        skus.add(tier2Sku);
        skus.add(tier3Sku);
        skus.add(tier4Sku);
        List<SkuDetails> prices = billingProcessor.getPurchaseListingDetails(skus);
        // One slot per tier, matching the four SKUs requested above.
        String list[] = new String[4];
        if (prices != null) {
            for (int i = 0; i < prices.size(); i++) {
                // Each row uses the prices_list string resource, with the store's price text
                // filled in as its argument.
                list[i] = getResources().getString(R.string.prices_list, prices.get(i).priceText);
            }

            ArrayAdapter<String> pricesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, list);
            pricesList.setAdapter(pricesAdapter);
            pricesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Row position selects the SKU in the order the tiers were listed.
                    switch (position) {
                        case 0:
                            billingProcessor.purchase(SupportAppActivity.this, tier1Sku);
                            break;
                        case 1:
                            billingProcessor.purchase(SupportAppActivity.this, tier2Sku);
                            break;
                        case 2:
                            billingProcessor.purchase(SupportAppActivity.this, tier3Sku);
                            break;
                        case 3:
                            billingProcessor.purchase(SupportAppActivity.this, tier4Sku);
                            break;
                    }
                }
            });
        } else {
            Toast.makeText(this, R.string.unexpected_error, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onDestroy() {
        // The null check covers devices where the processor was never created.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The processor gets the result first, and only results it does not handle reach super.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
