package com.alrabex.coincounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CoinCounterActivityTest {
    static final int ONE_EURO = 6, PLUS = 15, SUB = 16;

    private ActivityController<CoinCounterActivity> controller;
    private CoinCounterActivity activity;

    /** Starts the launcher with EUR stored, as a user opening the app. */
    static ActivityController<CoinCounterActivity> startList(String currency) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("selected_currency", currency).commit();
        return Robolectric.buildActivity(CoinCounterActivity.class).setup();
    }

    static View row(CoinCounterActivity activity, int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.coin_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() {
        controller = startList("EUR");
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (CurrencyCoins.getInstance() != null) {
            CurrencyCoins.getInstance().reset();
        }
    }

    @Test
    public void listShowsTheStoredCurrencysTable() {
        assertEquals(17, ((RecyclerView) activity.findViewById(R.id.coin_list)).getAdapter().getItemCount());
        assertEquals("0.00 €", text(activity.getWindow().getDecorView(), R.id.grand_total_tv));
        View euro = row(activity, ONE_EURO);
        assertEquals(View.VISIBLE, euro.findViewById(R.id.scan_image_view).getVisibility());
        assertEquals(View.GONE, row(activity, 9).findViewById(R.id.scan_image_view).getVisibility());
    }

    private Dialog openEditor(int index) {
        row(activity, index).findViewById(R.id.coin_count_et).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void coinEditorSetsTheCountAndTotalsFollow() {
        Dialog dialog = openEditor(ONE_EURO);
        assertTrue(dialog instanceof CoinEditorDialog);
        dialog.findViewById(R.id.plus_10_button).performClick();
        dialog.findViewById(R.id.plus_1_button).performClick();
        dialog.findViewById(R.id.minus_1_buttom).performClick();
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.isShowing());
        View euro = row(activity, ONE_EURO);
        assertEquals("10", text(euro, R.id.coin_count_et));
        assertEquals("10.00", text(euro, R.id.count_value));
        assertEquals("10.00 €", text(activity.getWindow().getDecorView(), R.id.grand_total_tv));

        // OK with 0 and Cancel leave the row as it is.
        dialog = openEditor(ONE_EURO);
        dialog.findViewById(R.id.minus_10_buttom).performClick();
        dialog.findViewById(R.id.minus_1_buttom).performClick();
        assertEquals("0", ((EditText) dialog.findViewById(R.id.coin_count_et)).getText().toString());
        dialog.findViewById(R.id.ok_button).performClick();
        dialog = openEditor(ONE_EURO);
        dialog.findViewById(R.id.plus_10_button).performClick();
        dialog.findViewById(R.id.cancel_button).performClick();
        assertEquals("10", text(row(activity, ONE_EURO), R.id.coin_count_et));
        assertEquals("10.00 €", text(activity.getWindow().getDecorView(), R.id.grand_total_tv));
    }

    @Test
    public void plusAndSubRowsAddAndTakeAwayAndResetClears() {
        // A decimal being typed: the point alone counts as nothing yet.
        ((EditText) row(activity, PLUS).findViewById(R.id.coin_count_et)).setText(".");
        assertEquals("0.00", text(row(activity, PLUS), R.id.count_value));
        ((EditText) row(activity, PLUS).findViewById(R.id.coin_count_et)).setText("2.5");
        ((EditText) row(activity, SUB).findViewById(R.id.coin_count_et)).setText("1");
        assertEquals("-1.00", text(row(activity, SUB), R.id.count_value));
        assertEquals("1.50 €", text(activity.getWindow().getDecorView(), R.id.grand_total_tv));

        View reset = row(activity, PLUS).findViewById(R.id.reset_count_iv);
        assertEquals(View.VISIBLE, reset.getVisibility());
        reset.performClick();
        assertEquals(View.GONE, reset.getVisibility());
        assertEquals("-1.00 €", text(activity.getWindow().getDecorView(), R.id.grand_total_tv));
    }

    @Test
    public void countsSurviveTheActivityBeingRecreated() {
        ((EditText) row(activity, PLUS).findViewById(R.id.coin_count_et)).setText("4");
        controller.pause().stop().destroy();
        CurrencyCoins.getInstance().reset();

        CoinCounterActivity again = Robolectric.buildActivity(CoinCounterActivity.class).setup().get();
        assertEquals("4.0", text(row(again, PLUS), R.id.coin_count_et));
        assertEquals("4.00 €", text(again.getWindow().getDecorView(), R.id.grand_total_tv));
    }

    @Test
    public void scanIconStartsMainActivityForThatRow() {
        row(activity, 2).findViewById(R.id.scan_image_view).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("pos", -1));
        assertTrue(started.getBooleanExtra("showTips", false));
    }
}
