package com.alrabex.coincounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final int ONE_EURO = 6;

    private CoinCounterActivity list;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        list = CoinCounterActivityTest.startList("EUR").get();
        startFromScanIcon();
    }

    @After
    public void tearDown() {
        if (CurrencyCoins.getInstance() != null) {
            CurrencyCoins.getInstance().reset();
        }
    }

    /** Taps the 1 € row's scan icon and starts what it asks for; the loader then starts the camera. */
    private void startFromScanIcon() {
        CoinCounterActivityTest.row(list, ONE_EURO).findViewById(R.id.scan_image_view).performClick();
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Camera camera() {
        return ((MyCameraView) main.findViewById(R.id.HelloOpenCvView)).getCamera();
    }

    /** A 640x480 NV21 frame: dark, with two filled bright circles of radius 80, 300 px apart. */
    static byte[] twoCoinFrame() {
        int w = 640, h = 480;
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean coin = Math.hypot(x - 170, y - 240) <= 80 || Math.hypot(x - 470, y - 240) <= 80;
                nv21[y * w + x] = (byte) (coin ? 220 : 30);
            }
        }
        java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        return nv21;
    }

    /** Record, one frame, stop: leaves a pending count of 2 with add and clear shown. */
    private void countTwoCoins() throws InterruptedException {
        View record = main.findViewById(R.id.record_button);
        record.performClick();
        shadowOf(camera()).invokePreviewCallback(twoCoinFrame());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.detected_coins, 2), text(R.id.monedas_text));
        record.performClick();
        for (int i = 0; i < 500 && main.findViewById(R.id.add_button).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.add_button).getVisibility());
    }

    /** Robolectric's camera lists no flash modes; a phone with a flash lists these. */
    static void torchModes(Camera camera) {
        Shadow.<ShadowCamera.ShadowParameters>extract(camera.getParameters())
                .setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private View logRow(int index) {
        RecyclerView log = (RecyclerView) main.findViewById(R.id.detection_log);
        log.measure(0, 0);
        log.layout(0, 0, 300, 2000);
        return log.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Hands MainActivity's result back to the list, as the system does. */
    private void returnToList() {
        assertTrue(main.isFinishing());
        shadowOf(list).receiveResult(shadowOf(list).peekNextStartedActivity(),
                shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
    }

    @Test
    public void countsCoinsFromTheListAndAddsThemToTheCoin() throws InterruptedException {
        assertNotNull("the loader callback starts the camera", camera());
        countTwoCoins();
        main.findViewById(R.id.add_button).performClick();
        assertEquals("+ 2", ((TextView) logRow(0).findViewById(R.id.count_value_tv)).getText().toString());
        assertEquals("2", text(R.id.total_count_tv));

        main.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals(ONE_EURO, shadowOf(main).getResultIntent().getIntExtra("pos", -1));
        assertFalse("the tip was shown", shadowOf(main).getResultIntent().getBooleanExtra("showTips", true));
        returnToList();
        assertEquals("2", CoinCounterActivityTest.text(CoinCounterActivityTest.row(list, ONE_EURO), R.id.coin_count_et));
        assertEquals("2.00 €", CoinCounterActivityTest.text(list.getWindow().getDecorView(), R.id.grand_total_tv));
        assertFalse(list.showTips);
    }

    @Test
    public void aFrameWithNoCoinCountsNoneAndOffersNothingToAdd() throws InterruptedException {
        View record = main.findViewById(R.id.record_button);
        record.performClick();
        shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.detected_coins, 0), text(R.id.monedas_text));
        record.performClick();
        for (int i = 0; i < 500 && main.processing; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(main.processing);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.add_button).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.clear_button).getVisibility());
    }

    @Test
    public void backWithAPendingCountAsksWhetherToAddIt() throws InterruptedException {
        countTwoCoins();
        main.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2.0, CurrencyCoins.getInstance().getCoins().get(ONE_EURO).getQuantitySum(), 0);
        assertTrue(main.isFinishing());

        startFromScanIcon();
        countTwoCoins();
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2.0, CurrencyCoins.getInstance().getCoins().get(ONE_EURO).getQuantitySum(), 0);
        assertTrue(main.isFinishing());

        startFromScanIcon();
        countTwoCoins();
        main.findViewById(R.id.clear_button).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.add_button).getVisibility());
        main.onBackPressed();
        assertTrue("nothing pending, no question", main.isFinishing());
        assertEquals(2.0, CurrencyCoins.getInstance().getCoins().get(ONE_EURO).getQuantitySum(), 0);
    }

    @Test
    public void removingALogEntryUpdatesTheTotal() throws InterruptedException {
        countTwoCoins();
        main.findViewById(R.id.add_button).performClick();
        countTwoCoins();
        main.findViewById(R.id.add_button).performClick();
        assertEquals("4", text(R.id.total_count_tv));
        View remove = logRow(1).findViewById(R.id.count_value_remove_iv);
        remove.performClick();
        remove.performClick(); // a second tap while the row goes away
        assertEquals("2", text(R.id.total_count_tv));
        assertEquals(1, CurrencyCoins.getInstance().getCoins().get(ONE_EURO).getCountArray().size());
    }

    @Test
    public void flashButtonSwitchesTheTorchAndIsSavedForTheNextStart() {
        torchModes(camera());
        FloatingActionButtonIcon icon = new FloatingActionButtonIcon(main);
        assertEquals(R.drawable.flash_on_50, icon.resource());
        main.findViewById(R.id.flash_button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertEquals(R.drawable.flash_off_50, icon.resource());
        main.findViewById(R.id.flash_button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        main.findViewById(R.id.flash_button).performClick();
        main.onBackPressed();

        startFromScanIcon();
        assertEquals(R.drawable.flash_off_50, new FloatingActionButtonIcon(main).resource());
    }

    @Test
    public void rotationButtonFlipsTheTurnAndItIsSavedOnPause() {
        main.findViewById(R.id.rotation_button).performClick();
        assertEquals(180, main.userRotation);
        controller.pause();
        assertEquals(180, main.getSharedPreferences("coinCounter.shprf", 0).getInt("userRotation", -1));
        controller.resume();
        assertNotNull("the preview is back", camera());
        main.findViewById(R.id.rotation_button).performClick();
        assertEquals(0, main.userRotation);
    }

    @Test
    public void longPressOnRecordShowsTheHelp() {
        assertTrue(main.findViewById(R.id.record_button).performLongClick());
        android.app.Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertTrue(help instanceof android.support.v7.app.AlertDialog);
    }

    /** Reads which drawable the flash button shows. */
    static class FloatingActionButtonIcon {
        private final View button;

        FloatingActionButtonIcon(MainActivity main) {
            button = main.findViewById(R.id.flash_button);
        }

        int resource() {
            return shadowOf(((android.widget.ImageView) button).getDrawable()).getCreatedFromResId();
        }
    }
}
