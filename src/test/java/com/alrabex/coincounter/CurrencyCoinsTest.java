package com.alrabex.coincounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CurrencyCoinsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("selected_currency", "USD").commit();
    }

    @After
    public void tearDown() {
        if (CurrencyCoins.getInstance() != null) {
            CurrencyCoins.getInstance().reset();
        }
    }

    @Test
    public void initializeBuildsTheStoredCurrencysTable() {
        CurrencyCoins coins = CurrencyCoins.initialize(activity);
        assertEquals(15, coins.getCoins().size());
        assertEquals("$", coins.symbol);
        assertEquals("Plus", coins.getCoins().get(13).getName());
        assertEquals("Sub", coins.getCoins().get(14).getName());
    }

    @Test
    public void savedCountsComeBackInANewInstance() {
        CurrencyCoins coins = CurrencyCoins.initialize(activity);
        coins.getCoins().get(3).addCount(4);
        coins.getCoins().get(3).addCount(2);
        coins.saveCounts(activity);
        coins.reset();

        CurrencyCoins restored = CurrencyCoins.initialize(activity);
        assertNotSame(coins, restored);
        assertEquals(6.0, restored.getCoins().get(3).getQuantitySum(), 0);
        assertEquals(2, restored.getCoins().get(3).getCountArray().size());
    }

    @Test
    public void countsOfATableOfAnotherSizeAreDiscarded() {
        CurrencyCoins coins = CurrencyCoins.initialize(activity);
        coins.getCoins().get(0).addCount(5);
        coins.saveCounts(activity);
        coins.reset();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("selected_currency", "GBP").commit();

        CurrencyCoins gbp = CurrencyCoins.initialize(activity);
        assertEquals(14, gbp.getCoins().size());
        assertEquals(0.0, gbp.getCoins().get(0).getQuantitySum(), 0);
    }

    @Test
    public void clearedCountsAreNotRestored() {
        CurrencyCoins coins = CurrencyCoins.initialize(activity);
        coins.getCoins().get(0).addCount(5);
        coins.saveCounts(activity);
        coins.clearSavedCounts(activity);
        coins.reset();
        assertNull(coins.getCoins());

        assertEquals(0.0, CurrencyCoins.initialize(activity).getCoins().get(0).getQuantitySum(), 0);
    }

    @Test
    public void aCanadianQuarterIsWorthAQuarter() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("selected_currency", "CAD").commit();
        Coin quarter = CurrencyCoins.initialize(activity).getCoins().get(3);
        quarter.addCount(4);
        assertEquals(1.0, quarter.getTotal(), 1e-9);
    }

    @Test
    public void aFirstRunInALocaleWithNoCountryGetsTheEuroTable() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("selected_currency").commit();
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("en"));
        try {
            assertEquals("€", CurrencyCoins.initialize(activity).symbol);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void totalIsTheValueTimesTheSumOfTheEntries() {
        Coin quarter = new Coin(0.25, "25 cnts", R.drawable.usd_coin_25c, true);
        quarter.setCount(new ArrayList<Double>());
        quarter.addCount(3);
        quarter.addCount(5);
        assertEquals(8.0, quarter.getQuantitySum(), 0);
        assertEquals(2.0, quarter.getTotal(), 1e-9);
    }
}
