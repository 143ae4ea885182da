/*
 * Drives the settings screen, its currency choice and the tutorial through Robolectric, then
 * checks what the user sees. The currency test builds the coin list with CoinCounterActivityTest's
 * helpers and opens the settings through the list's own menu. It then feeds each choice to the
 * preference the way its dialog would, pausing the list before each choice and resuming it after.
 * The CurrencyCoins instance is shared and outlives a single test, so it is reset after every
 * test.
 */
package com.alrabex.coincounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndTutorialTest {

    @After
    public void tearDown() {
        // Resetting the shared coins after each test keeps one test's counts and currency out of
        // the next.
        if (CurrencyCoins.getInstance() != null) {
            CurrencyCoins.getInstance().reset();
        }
    }

    /** Opens the settings from the list's menu, then the General header's page. */
    private ListPreference openCurrency(CoinCounterActivity list) {
        shadowOf(list).clickMenuItem(R.id.action_settings);
        // The menu click only records the intent it would start. The intent is taken here and used
        // to build the SettingsActivity, so the settings get exactly what the list sent.
        Intent settingsIntent = shadowOf(list).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        // There are two headers, General then About. Index 0 is the header whose page holds the
        // currency preference.
        assertEquals(2, settings.getListAdapter().getCount());
        PreferenceActivity.Header general = (PreferenceActivity.Header) settings.getListAdapter().getItem(0);
        assertEquals("General", general.getTitle(settings.getResources()));
        assertEquals("About", ((PreferenceActivity.Header) settings.getListAdapter().getItem(1)).getTitle(settings.getResources()));

        settings.onHeaderClick(general, 0);
        // The header click does not show its page at once, so the main looper is idled before the
        // fragment manager is read. Otherwise getFragments could still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        return (ListPreference) fragment.findPreference("selected_currency");
    }

    /** Picks a currency as the list preference's dialog does. */
    private static void choose(ListPreference currency, String code) {
        // The value is stored only when the change listener accepts it, as in the dialog, so the
        // app's own reaction to a choice always runs first.
        if (currency.getOnPreferenceChangeListener().onPreferenceChange(currency, code)) {
            currency.setValue(code);
        }
    }

    @Test
    public void choosingAnotherCurrencyResetsTheListAndTheSameKeepsIt() {
        ActivityController<CoinCounterActivity> controller = CoinCounterActivityTest.startList("EUR");
        CoinCounterActivity list = controller.get();
        ((EditText) CoinCounterActivityTest.row(list, 15).findViewById(R.id.coin_count_et)).setText("3");

        ListPreference currency = openCurrency(list);
        assertEquals("Euro (EUR)", currency.getSummary());
        // The list is paused while a choice is made and resumed after, as when the user leaves for
        // the settings and comes back. The list's reaction is checked only after it resumes.
        controller.pause();
        choose(currency, "EUR");
        controller.resume();
        // Choosing the currency already in use keeps the typed count, so the total still shows
        // 3.00 €.
        assertEquals("3.00 €", CoinCounterActivityTest.text(list.getWindow().getDecorView(), R.id.grand_total_tv));

        controller.pause();
        // A different code changes the summary at once. After the list resumes, the coins are
        // rebuilt for dollars.
        choose(currency, "USD");
        assertEquals("US dollar (USD)", currency.getSummary());
        controller.resume();
        // The dollar list has 15 coins, and the entry at index 13 is named by R.string.plus. Row
        // 13's count is empty and the total is 0.00 $, so the earlier count of 3 did not carry
        // over.
        assertEquals(15, CurrencyCoins.getInstance().getCoins().size());
        assertEquals(list.getString(R.string.plus), CurrencyCoins.getInstance().getCoins().get(13).getName());
        assertEquals("", CoinCounterActivityTest.text(CoinCounterActivityTest.row(list, 13), R.id.coin_count_et));
        assertEquals("0.00 $", CoinCounterActivityTest.text(list.getWindow().getDecorView(), R.id.grand_total_tv));
    }

    @Test
    public void upClosesTheSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // android.R.id.home is the id of the Up button. The settings must report the item as
        // handled and also start finishing.
        assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void tutorialShowsSixSlidesAndClosesOnSkipAndDone() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        // The pager holds six pages, indexed 0 to 5. The Skip and Done captions come from the
        // intro library's layout.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("Skip", ((TextView) tutorial.findViewById(com.github.paolorotolo.appintro.R.id.skip)).getText().toString());
        assertEquals("Done", ((TextView) tutorial.findViewById(com.github.paolorotolo.appintro.R.id.done)).getText().toString());
        // Skip closes the tutorial from its first page.
        tutorial.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
        assertTrue(tutorial.isFinishing());

        // A fresh tutorial is built, so Done is checked on an activity that has not started
        // finishing.
        tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        pager = (ViewPager) tutorial.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        // Jumping without animation to index 5, the last page, lets Done be pressed. Idling runs
        // the pager's page change, and the tutorial must stay open until Done is clicked.
        pager.setCurrentItem(5, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tutorial.isFinishing());
        tutorial.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertTrue(tutorial.isFinishing());
    }
}
