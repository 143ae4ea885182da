package com.alrabex.coincounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.appindexing.AppIndex;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoAndScanTest {

    @After
    public void tearDown() {
        if (CurrencyCoins.getInstance() != null) {
            CurrencyCoins.getInstance().reset();
        }
    }

    /** A dark picture with two bright filled coins of the given radius, far apart. */
    static Bitmap twoCoins(int width, int height, int radius) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(Color.rgb(30, 30, 30));
        addCoin(picture, width / 4f, height / 2f, radius);
        return addCoin(picture, width * 3 / 4f, height / 2f, radius);
    }

    /** Draws one more bright filled coin on the picture. */
    static Bitmap addCoin(Bitmap picture, float x, float y, float radius) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(220, 220, 220));
        new Canvas(picture).drawCircle(x, y, radius, paint);
        return picture;
    }

    static int coinsListed(String result) {
        return result.split("moneda: ").length - 1;
    }

    /** PhotoScanner, with a camera app there to answer its capture intents. */
    static PhotoScanner startScanner() {
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "CameraActivity";
        PhotoScanner scanner = Robolectric.buildActivity(PhotoScanner.class).setup().get();
        shadowOf(scanner.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        return scanner;
    }

    /** Taps the thumbnail button, answers with the picture as the camera app, then Detect. */
    static String detectInThumbnail(PhotoScanner scanner, Bitmap thumbnail) {
        scanner.findViewById(R.id.foto_2_button).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        assertEquals(3, asked.requestCode);
        shadowOf(scanner).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        return detect(scanner);
    }

    /** Taps Detect and reads what PhotoScanner reports. */
    static String detect(PhotoScanner scanner) {
        scanner.findViewById(R.id.test_button).performClick();
        return ((TextView) scanner.findViewById(R.id.textView)).getText().toString();
    }

    /** Taps Scan and, acting as the camera (Robolectric's gives empty bytes), hands over a JPEG. */
    static void capture(ScanActivity scan, Bitmap picture) {
        scan.findViewById(R.id.scan_button).performClick();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        scan.pictureCallback.onPictureTaken(jpeg.toByteArray(), scan.camera);
    }

    @Test
    public void photoScannerFindsTwoCoinsInACameraThumbnail() {
        PhotoScanner scanner = startScanner();
        assertEquals("PhotoScanner Page", AppIndex.AppIndexApi.started.get(AppIndex.AppIndexApi.started.size() - 1).name);

        String result = detectInThumbnail(scanner, twoCoins(640, 480, 80));
        assertTrue(result, result.startsWith("Encontrados 2 circulos\n"));
        assertEquals(result, 2, coinsListed(result));
    }

    @Test
    public void photoScannerKeepsALoneCoinAndDropsOneFarSmallerThanTheOthers() {
        PhotoScanner scanner = startScanner();
        String result = detectInThumbnail(scanner, addCoin(twoCoins(640, 480, 0), 320, 240, 80));
        assertEquals(result, 1, coinsListed(result));

        result = detectInThumbnail(scanner, addCoin(twoCoins(1280, 960, 120), 640, 200, 40));
        assertEquals(result, 2, coinsListed(result));
        assertFalse(result, result.contains("radio: 2"));
    }

    /** Taps the full-size photo button and, as the camera app, writes the JPEG where EXTRA_OUTPUT says. */
    static ShadowActivity.IntentForResult takePhoto(PhotoScanner scanner, Bitmap photo) throws Exception {
        scanner.findViewById(R.id.take_photobutton).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(2, asked.requestCode);
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return asked;
    }

    static int shownWidth(PhotoScanner scanner) {
        return ((BitmapDrawable) ((ImageView) scanner.findViewById(R.id.image_preview)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void photoScannerShowsAFullSizePhotoAndDeletesACancelledOne() throws Exception {
        PhotoScanner scanner = startScanner();
        detectInThumbnail(scanner, twoCoins(640, 480, 80));
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        shadowOf(scanner).receiveResult(takePhoto(scanner, twoCoins(1280, 960, 80)).intent, Activity.RESULT_OK, null);
        assertEquals(1280, shownWidth(scanner));
        String result = detect(scanner);
        assertEquals("the thumbnail's coins are gone", 2, coinsListed(result));
        assertEquals("halved", 640, shownWidth(scanner));

        // The system recreates PhotoScanner while the camera app is open.
        ShadowActivity.IntentForResult asked = takePhoto(scanner, twoCoins(1000, 750, 80));
        PhotoScanner again = Robolectric.buildActivity(PhotoScanner.class).setup().get();
        assertEquals("the saved photo is shown at start", 1000, shownWidth(again));
        shadowOf(again).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(1000, shownWidth(again));

        asked = takePhoto(again, twoCoins(640, 480, 80));
        File cancelled = new File(((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(again).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertFalse(cancelled.exists());
        assertNull(again.photoPath);
    }

    @Test
    public void aPictureWithNoCoinGivesNoCoin() throws Exception {
        Bitmap empty = twoCoins(640, 480, 0);
        assertTrue(detectInThumbnail(startScanner(), empty).startsWith("Encontrados 0 circulos\n"));

        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        scan.surfaceCreated(scan.surfaceHolder);
        capture(scan, empty);
        scan.findViewById(R.id.test_button).performClick();
        assertEquals(0, scan.coins.size());
    }

    @Test
    public void scanActivityDropsACoinFarSmallerThanTheOthers() throws Exception {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        scan.surfaceCreated(scan.surfaceHolder);
        capture(scan, addCoin(twoCoins(800, 480, 80), 400, 100, 25));
        scan.findViewById(R.id.test_button).performClick();
        assertEquals(2, scan.coins.size());
    }

    @Test
    public void aScanScreenWhoseCameraDidNotOpenStaysUp() {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // surfaceCreated returns early with no camera when Camera.open() throws; here it never ran.
        ((Switch) scan.findViewById(R.id.flash_switch)).setChecked(true);
        scan.findViewById(R.id.scan_button).performClick();
        scan.surfaceDestroyed(scan.surfaceHolder);
        assertFalse(scan.photoTaken);
    }

    @Test
    public void scanActivityMarksTheCoinsOfACapturedPicture() throws Exception {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        scan.surfaceCreated(scan.surfaceHolder);
        Camera.Size preview = scan.camera.getParameters().getPreviewSize();
        assertEquals(800, preview.width);
        assertEquals(480, preview.height);

        capture(scan, twoCoins(800, 480, 80));
        ImageView picture = (ImageView) scan.findViewById(R.id.test_image);
        assertEquals(View.VISIBLE, picture.getVisibility());

        scan.findViewById(R.id.test_button).performClick();
        assertEquals(2, scan.coins.size());
        Bitmap marked = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        for (Vector3 coin : scan.coins) {
            // a black dot on the centre and a white ring on the edge
            assertEquals(Color.BLACK, marked.getPixel((int) coin.yPos, (int) coin.zPos));
            assertEquals(Color.WHITE, marked.getPixel((int) coin.yPos, (int) (coin.zPos - coin.xPos)));
        }

        scan.findViewById(R.id.scan_button).performClick();
        assertEquals(View.GONE, picture.getVisibility());
    }

    @Test
    public void pagerButtonsStayInTheListAndFlashSwitchSetsTheTorch() {
        CoinCounterActivityTest.startList("EUR");
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity scan = controller.get();
        scan.findViewById(R.id.coin_selector_left_button).performClick();
        assertEquals(0, scan.selectedCoin);
        for (int i = 0; i < 20; i++) {
            scan.findViewById(R.id.coin_selector_right_button).performClick();
        }
        assertEquals(16, scan.selectedCoin);
        scan.findViewById(R.id.coin_selector_left_button).performClick();
        assertEquals(15, scan.selectedCoin);

        scan.surfaceCreated(scan.surfaceHolder);
        Switch flash = (Switch) scan.findViewById(R.id.flash_switch);
        flash.setChecked(true);
        assertEquals("no torch mode listed", Camera.Parameters.FLASH_MODE_OFF, scan.camera.getParameters().getFlashMode());
        flash.setChecked(false);
        MainActivityTest.torchModes(scan.camera);
        flash.setChecked(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, scan.camera.getParameters().getFlashMode());
        flash.setChecked(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, scan.camera.getParameters().getFlashMode());
    }
}
