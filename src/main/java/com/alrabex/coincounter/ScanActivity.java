/*
 * Shows a live back-camera preview in a SurfaceView, captures a still picture into an overlay
 * ImageView, and on the test button marks coins found in that picture with OpenCV Hough circles.
 * The camera is opened in surfaceCreated and released in surfaceDestroyed, and the methods that
 * use it return early or catch exceptions when it is null. photoTaken makes the scan button
 * alternate between capturing and returning to the preview, and the picture callback clears coins
 * so that processImage merges detections into a fresh list. A horizontal coin pager is stepped
 * through selectedCoin by the left and right buttons, and an orientation listener keeps the
 * preview rotation matched to the display while the activity is resumed.
 */
package com.alrabex.coincounter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import java.util.Vector;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ScanActivity extends android.support.v7.app.AppCompatActivity implements SurfaceHolder.Callback {



    /**
     * Null until surfaceCreated opens it, when opening fails, and after surfaceDestroyed releases
     * it.
     */
    Camera camera;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    Camera.PictureCallback pictureCallback;

    private RecyclerViewPager coinPager;
    private CoinAdapter coinAdapter;
    private RecyclerView.LayoutManager layoutManager;

    private OrientationEventListener orientationListener;

    /**
     * True while the captured picture is on screen instead of the preview; the scan button reads
     * it to choose between capturing and returning to the preview.
     */
    boolean photoTaken = false;
    /**
     * Set from takePicture until its picture arrives.
     */
    boolean takingPicture = false;
    /**
     * The left button keeps this at 0 or above. The right button stops it one below
     * coinAdapter.getItemCount().
     */
    int selectedCoin = 0;

    private BaseLoaderCallback openCVCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case BaseLoaderCallback.SUCCESS:
                    Log.i("test", "OpenCV loaded successfully");
                    break;
                default:
                    super.onManagerConnected(status);
            }
        }
    };

    /**
     * Gray working image reused between processImage calls; it is allocated only the first time a
     * colour input arrives, and for a one-channel input it becomes that input Mat itself.
     */
    Mat processedMat = null;
    /**
     * Starts at 25 and grows by 15 after each run that finds no circle; whenever a detection is
     * compared with stored coins it is replaced by their mean radius. It is not passed to
     * HoughCircles, only logged and used for the size bounds.
     */
    double radiusEstimate = 25;
    /**
     * Accepted detections kept across processImage calls until a new picture arrives, with radius
     * in xPos and centre in yPos and zPos.
     */
    Vector<Vector3> coins = new Vector<Vector3>();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_v2);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // The right button's upper limit comes from this adapter's getItemCount.
        coinAdapter = new CoinAdapter(this, null, null);
        coinPager = (RecyclerViewPager)findViewById(R.id.coin_list_recycler_view);
        coinPager.setHasFixedSize(true);
        coinPager.setLayoutManager(layoutManager);
        coinPager.setAdapter(coinAdapter);

        // Re-applies the display orientation on each orientation sensor change; the listener runs
        // only between onResume and onPause, and setCameraDisplayOrientation returns at once while
        // no camera is open.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL){
          @Override
          public void onOrientationChanged(int i) {
              setCameraDisplayOrientation(camera);
          }
        };


        coinPager.scrollToPosition(selectedCoin);


        // Each tap moves one position and smooth-scrolls the pager there; taps at either end are
        // ignored.
        findViewById(R.id.coin_selector_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedCoin > 0) {
                    --selectedCoin;
                    coinPager.smoothScrollToPosition(selectedCoin);
                }
            }
        });
        findViewById(R.id.coin_selector_right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedCoin < coinAdapter.getItemCount() - 1) {
                    ++selectedCoin;
                    coinPager.smoothScrollToPosition(selectedCoin);
                }
            }
        });

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Runs when the JPEG bytes from takePicture arrive; clearing takingPicture here lets
        // captureImage accept the next tap. Coins are cleared so the first processImage on this
        // picture does not merge with detections from the previous one.
        pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] bytes, Camera camera) {
                Toast.makeText(getApplicationContext(), "Picture Saved", Toast.LENGTH_LONG).show();
                photoTaken = true;
                takingPicture = false;
                clearCoins();
                ImageView testImage = ((ImageView) findViewById(R.id.test_image));
                Bitmap picture = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
                testImage.setImageBitmap(picture);
                testImage.setVisibility(View.VISIBLE);
            }
        };

        findViewById(R.id.test_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView testImage = ((ImageView) findViewById(R.id.test_image));
                // Processes the bitmap currently in the overlay and shows the result there; the
                // drawable must be a BitmapDrawable for the cast. Repeated taps work on the
                // already annotated bitmap and keep merging into coins.
                Bitmap image = ((BitmapDrawable) testImage.getDrawable()).getBitmap();
                testImage.setImageBitmap(processImage(image));
            }
        });

        findViewById(R.id.scan_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // after a photo was taken, go back to the live preview
                if (photoTaken) {
                    findViewById(R.id.test_image).setVisibility(View.GONE);
                    restartPreview();
                    photoTaken = false;
                } else {
                    captureImage(surfaceView);
                }
            }
        });

        Switch flashSwitch = ((Switch) findViewById(R.id.flash_switch));

        flashSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // No camera when it could not be opened.
                if (camera == null) return;
                // The preview is stopped around setParameters so the flash mode changes while the
                // camera is idle, and it is restarted afterwards.
                camera.stopPreview();
                Camera.Parameters parameters = camera.getParameters();
                // A camera without torch mode keeps its flash off.
                if (b && parameters.getSupportedFlashModes() != null
                        && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                camera.setParameters(parameters);
                camera.startPreview();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops orientation callbacks while paused; the camera itself is released only through
        // surfaceDestroyed.
        orientationListener.disable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        OpenCVLoader.initAsync("3.0.0", this, openCVCallback);
        // The listener is enabled only when the device can report orientation.
        if(orientationListener.canDetectOrientation()){
            orientationListener.enable();
        }
    }

    /**
     * Computes the preview rotation from the back camera's sensor orientation and the display
     * rotation. Example: a sensor mounted at 90 degrees gives 90 with the display at rotation 0,
     * and 0 with the display at rotation 90.
     */
    public void setCameraDisplayOrientation(Camera camera) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(findBackCameraId(), info);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int resultCamera;
        // Example for a front camera: sensor 270 and display 90 give (270 + 90) % 360 = 0, then
        // (360 - 0) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            resultCamera = (info.orientation + degrees) % 360;
            resultCamera = (360 - resultCamera) % 360;  // compensate the mirror
        } else {  // back-facing
            // Adding 360 before the modulo keeps the result non-negative, e.g. 90 - 270 + 360 =
            // 180.
            resultCamera = (info.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(resultCamera);
    }

    /**
     * Returns the index of the first back-facing camera, or -1 when the device has none.
     */
    private int findBackCameraId() {
        int cameraId = -1;
        // Search for the back facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * Asynchronous: the JPEG bytes arrive later in pictureCallback. Until then another tap does
     * nothing, as takePicture would throw.
     */
    public void captureImage(View v) {
        if (camera == null || takingPicture) return;
        takingPicture = true;
        //take the picture
        camera.takePicture(null, null, pictureCallback);
    }

    public void restartPreview(){
        // Returns early while the surface does not exist yet. Both steps swallow exceptions, so
        // the method does not raise when the preview is already stopped or no camera is open. It
        // is called from surfaceChanged and when the scan button leaves a shown picture.
        if (surfaceHolder.getSurface() == null){
            return;
        }
        try {
            camera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e){
            // ignore: the preview could not be restarted
        }
    }

    public void clearCoins(){
        // Empties only the accepted detections; radiusEstimate keeps its value.
        coins.removeAllElements();
    }

    /**
     * Runs Hough detection on the given bitmap, merges new circles into coins, draws the accepted
     * ones on the gray image and writes that image back into the same bitmap, which it returns.
     * The caller's bitmap is overwritten.
     */
    public Bitmap processImage(Bitmap inputBitmap) {
        if (!OpenCVLoader.initDebug()) {
            Log.e(PhotoScanner.class.toString(), "Cannot connect to OpenCV Manager");
        }

        Mat inputMat = new Mat(inputBitmap.getWidth(), inputBitmap.getHeight(), org.opencv.core.CvType.CV_8UC1);
        Log.e(PhotoScanner.class.toString(), "media: " + radiusEstimate);
        // bitmapToMat replaces inputMat with a four-channel RGBA copy of the bitmap, so the colour
        // branch below is the one normally taken.
        Utils.bitmapToMat(inputBitmap, inputMat);

        if (inputMat.channels() == 1) { //color is gray!
            processedMat = inputMat;
        } else { //color convert to gray
            if (processedMat == null) {
                processedMat = new Mat(inputMat.rows(), inputMat.cols(), org.opencv.core.CvType.CV_8UC1);
            }
            int conversionCode = inputMat.channels() == 3 ? Imgproc.COLOR_BGR2GRAY : inputMat.channels() == 4 ? Imgproc.COLOR_RGBA2GRAY : Imgproc.COLOR_BGRA2BGR;
            Imgproc.cvtColor(inputMat, processedMat, conversionCode);
        }
        // Blurs in place with a small 3x3 kernel to damp noise before the gradient-based circle
        // search.
        Imgproc.GaussianBlur(processedMat, processedMat, new Size(3, 3), 3, 3);



        Mat circles = new Mat();

        // Minimum centre distance 10, upper Canny threshold 70, vote threshold 72, and radius
        // limits of 0 at both ends.
        Imgproc.HoughCircles(processedMat, circles, Imgproc.HOUGH_GRADIENT, 1.2, 10, 70,72, 0, 0);

        int circleCount = circles.rows() == 0 ? 0 : circles.cols();
        Log.e(PhotoScanner.class.toString(), "detected circles: " + circleCount);

        if(circleCount == 0){
            // Example: from the starting 25, two empty runs in a row raise the estimate to 40 and
            // then 55.
            radiusEstimate += 15;
        }

        for (int i=0; i<circleCount; i++) {

            double[] point = circles.get(0, i);
            int x = (int)point[0];
            int y = (int)point[1];
            Vector3 foundCircle = new Vector3();
            foundCircle.xPos = point[2];
            foundCircle.yPos = x;
            foundCircle.zPos = y;

            Point pt = new Point(x, y);
            int r = (int)point[2];
            double radius = point[2];

            // The first coin is stored without checks and is then drawn like any accepted circle.
            if(coins.size() == 0){
                coins.add(foundCircle);
            } else {
                boolean notIntersects = true;
                // The mean radius is rebuilt by summing radius divided by count over the stored
                // coins.
                radiusEstimate = 0.0f;
                for (Vector3 current : coins) {
                    radiusEstimate += current.xPos / coins.size();
                    double xd = current.yPos - x;
                    double yd = current.zPos - y;
                    double distance = Math.sqrt(xd * xd + yd * yd);
                    // Only the stored radius must be smaller than the centre distance. Example:
                    // stored radius 20, new radius 40, centres 30 apart: 20 < 30 holds, so the new
                    // circle counts as not overlapping.
                    notIntersects = notIntersects ? current.xPos < distance : false;
                }
                // add only if it does not overlap other circles
                if(notIntersects) {
                    // With an estimate of 40, radii of 80 or more or of 16 or less are skipped.
                    // Each continue also skips drawing, so only stored circles are marked.
                    if(radius >= radiusEstimate * 2){
                        Log.e(PhotoScanner.class.toString(), "Skipped ");
                        continue;
                    } else if(radius <= radiusEstimate * 0.4){
                        Log.e(PhotoScanner.class.toString(), "Skipped ");
                        continue;
                    } else {
                        coins.add(foundCircle);
                    }
                } else {
                    continue;
                }
            }
            // On the one-channel image only the first value of each Scalar is used, so the ring is
            // drawn at 255 and the filled 11x11 square at the centre at 0.
            Scalar whiteColor = new Scalar(255, 255, 255);
            Imgproc.circle(processedMat, pt, r, whiteColor, 4);

            Point dot1 = new Point(x - 5, y - 5);
            Point dot2 = new Point(x + 5, y + 5);
            Scalar blueColor = new Scalar(0, 128, 255);
            Imgproc.rectangle(processedMat, dot1, dot2, blueColor, Imgproc.FILLED);
        }
        Log.e(PhotoScanner.class.toString(), "coins: "+coins.size());

        
        // matToBitmap converts the gray Mat back into the RGBA bitmap, so the returned picture is
        // gray.
        Utils.matToBitmap(processedMat, inputBitmap);

        return inputBitmap;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try{
            // On failure camera is not assigned, stays null, and the method returns.
            camera = Camera.open();
        } catch (RuntimeException re){
            System.err .println(re);
            return;
        }
        Camera.Parameters param = camera.getParameters();
        // Preview and picture sizes are both fixed at 800x480 before the preview starts on this
        // holder.
        param.setPreviewSize(800, 480);
        param.setPictureSize(800,480);
        camera.setParameters(param);
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch(Exception e){
            System.err .println(e);
            return;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Restarts the preview on each size or format change so it draws on the updated surface.
        restartPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // No camera when it could not be opened.
        if (camera == null) return;
        // Stops and releases the camera when the surface goes away; setting it to null is what the
        // null checks in the other methods rely on.
        camera.stopPreview();
        camera.release();
        camera = null;
    }
}
