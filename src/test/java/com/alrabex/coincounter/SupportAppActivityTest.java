/*
 * Exercises the screen that sells the support tiers, with StandInBillingService bound as the
 * store's billing service. registerBillingService must run before the activity is built, because
 * the screen checks for the store while it is set up. The test that skips the registration shows
 * what the screen does when no store can be bound. Purchases are either tried through the price
 * list, which the service always answers unpaid, or reported straight to the activity's purchase
 * callback.
 */
package com.alrabex.coincounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SupportAppActivityTest {

    /** Plays the host: registers the stand-in Play billing service with the four tiers. */
    private static void registerBillingService() {
        // A LinkedHashMap keeps the tiers in insertion order, cheapest first. The prices are the
        // texts the list is expected to show.
        Map<String, String> catalog = new LinkedHashMap<String, String>();
        catalog.put(SupportAppActivity.tier1Sku, "0,99 €");
        catalog.put(SupportAppActivity.tier2Sku, "1,99 €");
        catalog.put(SupportAppActivity.tier3Sku, "4,99 €");
        catalog.put(SupportAppActivity.tier4Sku, "9,99 €");
        // The bind intent names the store's billing action and package. The package manager is
        // taught to resolve it, and binding it hands back the given service object, so the billing
        // library finds a store.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "StandInBillingService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "StandInBillingService"), new StandInBillingService(catalog));
    }

    private static boolean adsRemoved() {
        // Only the presence of the key is tested, so any stored value counts as ads removed.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("adsRemoved");
    }

    @Test
    public void listsTheTiersWithTheirPricesAndAPurchaseIsNotPaid() throws InterruptedException {
        registerBillingService();
        SupportAppActivity activity = Robolectric.buildActivity(SupportAppActivity.class).setup().get();
        ListView prices = (ListView) activity.findViewById(R.id.support_prices);
        // The library loads the purchase history in the background before it calls back.
        for (int i = 0; i < 500 && prices.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // There are four rows in tier order. Row 0 formats 0,99 € and row 3 formats 9,99 € through
        // R.string.prices_list.
        assertEquals(4, prices.getAdapter().getCount());
        assertEquals(activity.getString(R.string.prices_list, "0,99 €"), prices.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.prices_list, "9,99 €"), prices.getAdapter().getItem(3));

        // Clicking the second row (1,99 €) tries a purchase. The service answers every purchase
        // with user cancelled, so nothing is stored and no further screen starts.
        prices.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adsRemoved());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPurchaseStoresAdsRemovedAndTheThanksCloseTheScreen() {
        registerBillingService();
        SupportAppActivity activity = Robolectric.buildActivity(SupportAppActivity.class).setup().get();
        // The purchase callback is called directly with tier 2 and no purchase details. That alone
        // makes the activity store adsRemoved as 1 and show the thanks dialog.
        activity.onProductPurchased(SupportAppActivity.tier2Sku, null);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("adsRemoved", 0));
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.thanks_text), shadowOf(thanks).getMessage().toString());
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets any work the button click posted run before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutGooglePlayAToastSaysSoAndErrorsShowTheirMessage() {
        // No billing service is registered here, so setting the screen up ends in a toast that
        // says Google Play is not available.
        ActivityController<SupportAppActivity> controller = Robolectric.buildActivity(SupportAppActivity.class).setup();
        assertEquals(controller.get().getString(R.string.no_google_play_available), ShadowToast.getTextOfLatestToast());

        // For a billing error, the toast shows Error: followed by the exception's message, so
        // error 6 with store broke gives Error: store broke.
        controller.get().onBillingError(6, new Exception("store broke"));
        assertEquals("Error: store broke", ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }
}
