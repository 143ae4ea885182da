/*
 * Counts coins of one selected kind by finding circles in live camera frames. onCreate wires the
 * buttons and starts the OpenCV camera view, either directly or from the OpenCV loader callback.
 * The record button attaches this activity as the frame listener, so onCameraFrame runs
 * processFrame on each frame until the button is pressed again. processFrame posts the number of
 * accepted circles to messageHandler, which stores it in pendingCoins and shows it. The add button
 * moves pendingCoins into logAdapter, and closing returns the coin position and the tips flag to
 * the caller.
 */
package com.alrabex.coincounter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.Vector;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements SensorEventListener, org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2 {

    //UI variables
    private MyCameraView cameraView;
    /**
     * Running log of added counts; receives pendingCoins from the add button or from the exit
     * dialog.
     */
    private CountAdapter logAdapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView logView;
    private TextView totalCountText;
    private AdView adView;
    /**
     * Set once in onCreate from the package manager; when false the flash button is hidden.
     */
    boolean hasFlash;
    FloatingActionButton okButton;
    FloatingActionButton flashButton;
    ProgressBar progressBar;
    TextView countText;
    /**
     * Comes from the "showTips" extra, defaulting to true. It chooses whether OpenCV is loaded
     * through the loader, is cleared after the first recording, and is handed back in the result.
     */
    boolean showTips;

    //attributes
    int coinPosition;
    /**
     * Starts at -1, which no rotation in degrees matches, so the first sensor event always applies
     * the rotation.
     */
    int lastRotation;

    /**
     * Circles found in the latest processed frame that are not yet in the log; zero hides the add
     * and clear buttons.
     */
    int pendingCoins;
    /**
     * While true, onCameraFrame runs detection instead of passing frames through unchanged.
     */
    boolean recording;
    boolean processing;
    /**
     * Tracks onResume/onPause so the loader callback does not start the camera while the activity
     * is paused.
     */
    boolean resumed;
    boolean initialized;
    boolean flashOn;
    /**
     * Extra rotation in degrees, 0 or 180, added to the display rotation; saved in onPause and
     * restored in onResume.
     */
    int userRotation;
    /**
     * Current guess of a coin's radius in pixels, which sets the Hough distance and radius limits;
     * set to 100 when recording starts.
     */
    double estimatedRadius;

    //opencv attributes
    double scale = 1;
    /**
     * Gray buffer reused across frames; it is allocated on the first multi-channel frame.
     */
    Mat grayMat;
    /**
     * Selects preprocessing in processFrame: 0 is a light blur, 1 a stronger blur, 2 a fixed
     * binary threshold.
     */
    int filterMode = 0;
    int counter;
    Mat processedFrame;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * both cases touch views safely. Message 1 carries the Integer circle count from processFrame.
     * Message 2 comes from the stop thread once the camera view is disabled, and it hides the
     * progress bar and restores the buttons.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                case 1:
                    if (inputMessage.obj != null) {
                        pendingCoins = (Integer) inputMessage.obj;
                        countText.setText(getResources().getString(R.string.detected_coins, pendingCoins));
                    }
                    break;
                case 2:
                    progressBar.setVisibility(View.GONE);
                    setButtonsVisible(true);
                    processing = false;
                    break;
                default:
                    super.handleMessage(inputMessage);
                    break;
            }
        }
    };

    /**
     * Shows the add and clear buttons only when visible is requested and pendingCoins is nonzero.
     * For example, stopping with 0 coins keeps both hidden.
     */
    private void setButtonsVisible(boolean visible){
        if (!visible || pendingCoins == 0){
            findViewById(R.id.clear_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.add_button).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.clear_button).setVisibility(View.VISIBLE);
            findViewById(R.id.add_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests RGBA frames, so processFrame normally sees 4-channel input. The initial rotation
     * includes userRotation through getDisplayRotation.
     */
    private void startCamera() {
        cameraView = (MyCameraView) findViewById(R.id.HelloOpenCvView);
        cameraView.SetCaptureFormat(org.opencv.android.CameraBridgeViewBase.RGBA);
        cameraView.setVisibility(View.VISIBLE);
        cameraView.disableFpsMeter();
        cameraView.setUserRotation(getDisplayRotation(this));
        cameraView.enableView();
    }

    private void updateFlashIcon(){
        if (flashOn){
            flashButton.setImageResource(R.drawable.flash_on_50);
        } else {
            flashButton.setImageResource(R.drawable.flash_off_50);
        }
    }

    /**
     * Used only when onCreate loads OpenCV through the loader; on success it starts the camera
     * only if the activity is still resumed.
     */
    private org.opencv.android.BaseLoaderCallback mLoaderCallback = new org.opencv.android.BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                // library loaded successfully
                case org.opencv.android.LoaderCallbackInterface.SUCCESS:
                    if(resumed) {
                        Log.i("test", "OpenCV loaded successfully");
                        if (showTips){
                            Toast.makeText(MainActivity.this, R.string.keep_eye_pressed, Toast.LENGTH_LONG).show();
                        }
                        startCamera();
                    }
                    break;
                default:
                    super.onManagerConnected(status);
                    break;
            }
        }
    };
    private SensorManager sensorManager;
    /**
     * Accelerometer events are used only as a trigger to re-check the display rotation.
     */
    private Sensor orientationSensor;

    public MainActivity() {
        initialized = true;

        flashOn = false;
        coinPosition = -1;
        counter = 0;
        lastRotation = -1;
        recording = false;
        // processing starts true and is cleared only by message 2 after a recording stops.
        processing = true;
        resumed = false;
        userRotation = 0;
        pendingCoins = 0;
        grayMat = null;
        estimatedRadius = 0;
    }

    /**
     * Maps the Surface rotation constant to degrees, adds userRotation and wraps at 360. For
     * example, ROTATION_270 with userRotation 180 gives 450 % 360 = 90. Any unlisted value is
     * treated as 270.
     */
    public int getDisplayRotation(Context c) {
        int rotation = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
            default:
                rotation = 270;
                break;
        }
        rotation += userRotation;
        rotation = rotation % 360;
        return rotation;
    }

    @Override
    public Mat onCameraFrame(org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        return recording ? (processedFrame = processFrame(inputFrame.rgba())) : inputFrame.rgba();
    }

    public Mat processFrame(Mat mat) {
        System.out.println("init");
        Log.e(PhotoScanner.class.toString(), "media: " + estimatedRadius);
        // A single-channel input is used directly, so the filters below modify the caller's frame
        // in place.
        if (mat.channels() == 1) {
            grayMat = mat;
        } else {
            if(grayMat == null) {
                grayMat = new Mat(mat.rows(),mat.cols(), org.opencv.core.CvType.CV_8UC1);
            }
            // conversion code to gray depends on the number of channels
            int conv = mat.channels() == 3 ? Imgproc.COLOR_BGR2GRAY
                    : mat.channels() == 4 ? Imgproc.COLOR_RGBA2GRAY : Imgproc.COLOR_BGRA2BGR;
            Imgproc.cvtColor(mat, grayMat, conv);
        }
        // Any filterMode other than 0, 1 or 2 skips preprocessing.
        switch (filterMode) {
            case 0:
                // Do Gaussian Blur
                Imgproc.GaussianBlur(grayMat, grayMat, new org.opencv.core.Size(9, 9), 2, 2);
                break;
            case 1:
                Imgproc.GaussianBlur(grayMat, grayMat, new org.opencv.core.Size(11, 11), 4, 4);
                break;
            case 2:
                Imgproc.threshold(grayMat, grayMat, 123, 255,
                        Imgproc.THRESH_BINARY);
                break;
        }

        // Centres must be at least one estimated radius apart, with 25 used while the estimate is
        // not positive. Radii are limited to 0.6–1.9 times the estimate, so an estimate of 100
        // allows 60 to 190 pixels.
        final double minDistance = estimatedRadius > 0 ? estimatedRadius : 25;
        final int minRadius = (int)(estimatedRadius*0.6);
        final int maxRadius = (int)(estimatedRadius*1.9);

        Mat circles = new Mat();

        /// Apply the Hough Transform to find the circles
        Imgproc.HoughCircles(grayMat, circles, Imgproc.HOUGH_GRADIENT,1.2,minDistance,50,60, minRadius, maxRadius);
        /// Draw the circles detected
        int nrOfCircles = circles.rows() == 0 ? 0 : circles.cols();
        // With no circles the estimate shrinks by 5 each frame, and once it drops below 25 it
        // restarts at 100. For example, 30 becomes 25, which is kept, and then 20, which resets to
        // 100. Together these steps sweep the radius range until coins are found.
        if (nrOfCircles == 0){
            estimatedRadius -= 5;
        }
        if (estimatedRadius < 25){
            estimatedRadius = 100;
        }
        Vector<Vector3> actualCircles = new Vector<Vector3>();
        Vector<Vector3> foundCircles = new Vector<Vector3>();
        for( int i = 0; i < nrOfCircles; i++ ) {
            double[] d = circles.get(0, i);

            int x = (int)d[0];
            int y = (int)d[1];
            // Packs the radius into xPos and the centre into yPos and zPos.
            Vector3 vec = new Vector3();
            vec.xPos = d[2];
            vec.yPos = x;
            vec.zPos = y;
            org.opencv.core.Point center = new org.opencv.core.Point(x, y);
            int r = (int)(d[2]);
            double radius = d[2];
            boolean notIntersects = true;
            // The first candidate is always accepted and becomes the reference for the rest.
            if(foundCircles.size() == 0){
                foundCircles.add(vec);
            } else {
                // Rebuilt as the mean radius of the circles accepted so far. Because it is a
                // field, it carries over to the next frame's Hough limits.
                estimatedRadius = 0;
                for(Vector3 v : foundCircles){
                    estimatedRadius += v.xPos / foundCircles.size();
                    // A candidate is kept only if the centre distance exceeds both radii and 0.9
                    // times their sum. For example, two radius-40 circles 70 apart fail because 72
                    // is not less than 70, while 75 apart they pass.
                    double dist = Math.sqrt((v.yPos -x)*(v.yPos -x) + (v.zPos -y)*(v.zPos -y));
                    if(notIntersects){
                        notIntersects = v.xPos < dist;
                    }
                    if(notIntersects){
                        notIntersects = vec.xPos < dist;
                    }
                    if(notIntersects){
                        notIntersects = (v.xPos + vec.xPos)*0.9 < dist;
                    }
                }
                // Overlapping candidates are skipped before drawing, so only accepted circles are
                // outlined.
                if (!notIntersects){continue;}
                // With a mean of 50, only radii strictly between 20 and 100 pass these two checks.
                if ( radius >= 2*estimatedRadius){
                    Log.e(PhotoScanner.class.toString(), "Skipped " );
                    continue;
                }
                if ( radius <= 0.4*estimatedRadius){
                    Log.e(PhotoScanner.class.toString(), "Skipped " );
                    continue;
                }
                foundCircles.add(vec);
            }
            // Draws a green outline of thickness 5 on the frame that the camera view displays.
            Imgproc.circle(mat, center, r, new org.opencv.core.Scalar(0, 255, 0), 5);
        }
        // Hands the count to the UI thread, because this method is called from the camera view's
        // frame callback.
        messageHandler.sendMessage(Message.obtain(messageHandler, 1, foundCircles.size()));

        System.out.println("end");
        return mat;
    }

    @Override
    public void onCameraViewStarted(int pWidth, int pHeight) {

    }

    /**
     * The flash state goes to the activity's own preferences, not the "coinCounter.shprf" file
     * used for rotation. If coins are still pending, the dialog lets the user add or drop them
     * before closing.
     */
    public void saveAndExit(){
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("flash_last_status", flashOn);
        // commit writes synchronously, so the value is stored before the activity finishes.
        editor.commit();

        if (pendingCoins != 0){
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(R.string.pending_coins_to_add)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            logAdapter.addCount(pendingCoins);
                            pendingCoins = 0;
                            closeActivity();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            closeActivity();
                        }
                    })
                    .show();
        } else {
            closeActivity();
        }
    }

    public void closeActivity(){
        // The camera is released on its own thread and finish() does not wait for it. Before
        // OpenCV has loaded there is no camera view yet.
        new Thread(){
            @Override
            public void run() {
                super.run();
                if (cameraView != null)
                    cameraView.releaseCamera();
            }
        }.start();
        // The ad view is destroyed here as well as in onDestroy; both calls check for null.
        if (adView != null){adView.destroy();}
        Intent intent=new Intent();
        Coin coin = CurrencyCoins.getInstance().getCoins().get(coinPosition);
        // The caller receives the same position it sent, plus the possibly cleared tips flag.
        intent.putExtra("pos",coinPosition);
        intent.putExtra("showTips",showTips);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCameraViewStopped() {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracyInt) {

    }

    @Override
    public void onBackPressed() {
        // Routes back through saveAndExit so that pending coins trigger the add prompt.
        saveAndExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen awake while the camera is in use.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        adView = (AdView)findViewById(R.id.adView);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        showTips = getIntent().getBooleanExtra("showTips", true);
        progressBar = (ProgressBar) findViewById(R.id.recordingProgressBar);
        progressBar.setVisibility(View.GONE);
        Intent intent = getIntent();
        if (intent != null){
            coinPosition = intent.getIntExtra("pos", -1);
        }

        // Queried from the package manager rather than the open camera, so it is known before the
        // camera starts.
        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        countText = (TextView) findViewById(R.id.monedas_text);
        countText.setTextColor(Color.WHITE);
        countText.setShadowLayer(20, 0, 0, Color.BLACK);
        countText.setTypeface(null, Typeface.BOLD);
        countText.setVisibility(View.GONE);

        // Pending coins are 0 at this point, so the add and clear buttons start hidden.
        setButtonsVisible(false);

        findViewById(R.id.rotation_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between 0 and 180. It is applied at once only when a camera is open;
                // otherwise it takes effect through getDisplayRotation.
                userRotation += 180;
                userRotation %= 360;
                if (cameraView != null && cameraView.getCamera() != null) {
                    cameraView.setUserRotation(userRotation);
                }
            }
        });

        flashButton = (FloatingActionButton) findViewById(R.id.flash_button);
        if (!hasFlash){
            flashButton.setVisibility(View.INVISIBLE);
        } else {
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            // Defaults to on when no state has been saved yet.
            flashOn = preferences.getBoolean("flash_last_status", true);
            updateFlashIcon();
        }
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashOn = !flashOn;
                // Any exception from the camera view, including when no view exists yet, is
                // ignored so the icon still toggles.
                try {
                    cameraView.setupCameraFlashLight(flashOn);
                } catch (Exception e){

                }
                updateFlashIcon();
            }
        });

        findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.clear_button).setVisibility(View.INVISIBLE);
                findViewById(R.id.add_button).setVisibility(View.INVISIBLE);
                // Commits the pending count to the log and re-enables the view for the next
                // recording.
                logAdapter.addCount(pendingCoins);
                pendingCoins = 0;
                countText.setVisibility(View.GONE);
                cameraView.enableView();
            }
        });

        okButton = (FloatingActionButton) findViewById(R.id.ok_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndExit();
            }
        });
        findViewById(R.id.clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops the pending count without logging it.
                pendingCoins = 0;
                countText.setVisibility(View.GONE);
                cameraView.enableView();
                findViewById(R.id.clear_button).setVisibility(View.INVISIBLE);
                findViewById(R.id.add_button).setVisibility(View.INVISIBLE);
            }
        });
        final FloatingActionButton recordButton = (FloatingActionButton) findViewById(R.id.record_button);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until OpenCV has loaded there is no camera view to record from.
                if (cameraView == null) return;
                if (!recording){
                    // Attaching the listener is what routes frames through onCameraFrame; the stop
                    // branch detaches it again.
                    cameraView.setCvCameraViewListener(MainActivity.this);
                    okButton.setVisibility(View.GONE);
                    countText.setVisibility(View.VISIBLE);
                    setButtonsVisible(false);
                    countText.setText(R.string.processing);
                    pendingCoins = 0;
                    recording = true;
                    // Restarts the radius search from 100 pixels for each recording.
                    estimatedRadius = 100;
                    progressBar.setVisibility(View.VISIBLE);
                    cameraView.enableView();
                    processing = true;
                    if (flashOn){
                        // The torch is reapplied here because the camera may have been reopened
                        // since it was last set.
                        cameraView.setupCameraFlashLight(true);
                    }
                    recordButton.setImageResource(R.drawable.ic_action_stop);
                    if (showTips){
                        Toast.makeText(MainActivity.this, R.string.press_stop_button, Toast.LENGTH_LONG).show();
                        showTips = false;
                    }
                } else {
                    recording = false;
                    cameraView.setCvCameraViewListener((org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2)null);
                    cameraView.disableView();
                    // A nonzero count stays on screen so the user can add or clear it.
                    if (pendingCoins == 0){countText.setVisibility(View.GONE);}
                    okButton.setVisibility(View.VISIBLE);
                    // The view is disabled again on a background thread, and message 2 then
                    // updates the UI once that returns.
                    new Thread(){
                        @Override
                        public void run() {
                            cameraView.disableView();
                            messageHandler.sendEmptyMessage(2);
                        }
                    }.start();
                    recordButton.setImageResource(R.drawable.eye_white_50);
                }

            }
        });

        recordButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The long press shows a help dialog; returning true consumes the event so the
                // normal click does not fire.
                new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.use_change)
                        .setMessage(R.string.use_change_text)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return true;
            }
        });

        // Throws if coinPosition is not a valid index into the coin list.
        Coin coin = CurrencyCoins.getInstance().getCoins().get(coinPosition);
        ImageView iv = (ImageView)findViewById(R.id.current_coin_iv);
        iv.setImageResource(coin.getCoinIconResId());

        totalCountText = (TextView)findViewById(R.id.total_count_tv);
        // Reverse layout with stack-from-end keeps the list anchored at the bottom.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        logAdapter = new CountAdapter(CurrencyCoins.getInstance().getCoins().get(coinPosition), totalCountText, layoutManager);

        logView = (RecyclerView) findViewById(R.id.detection_log);
        logView.setHasFixedSize(true);
        logView.setLayoutManager(layoutManager);
        logView.setAdapter(logAdapter);

        // With tips on, OpenCV is loaded through the loader and the camera starts in
        // mLoaderCallback; otherwise the camera starts right away.
        if (showTips){
            if (!OpenCVLoader.initAsync("3.0.0", this, mLoaderCallback)) {
                Log.e(PhotoScanner.class.toString(), "Cannot connect to OpenCV Manager");
            }
        } else {
            startCamera();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraView != null)
            cameraView.disableView();
        if (adView != null){adView.destroy();}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Turns the camera off, stops rotation updates and saves userRotation for the next
        // onResume.
        super.onPause();
        resumed = false;
        if (cameraView != null)
            cameraView.disableView();
        if (adView != null){adView.pause();}
        sensorManager.unregisterListener(this);

        //save state
        SharedPreferences sharedPreferences = getSharedPreferences("coinCounter.shprf", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("userRotation", userRotation);
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = getSharedPreferences("coinCounter.shprf", Context.MODE_PRIVATE);
        // Restored before the camera is re-enabled, so the next rotation computation includes it.
        userRotation = sharedPreferences.getInt("userRotation", 0);

        resumed = true;
        // onPause turned the camera off; before the first start, the loader callback turns it on.
        if (cameraView != null)
            cameraView.enableView();

        if (adView != null){adView.resume();}
        // Registration is paired with unregisterListener in onPause.
        sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each accelerometer event recomputes the rotation, but the camera is updated only when
        // the value changes.
        int rotation = getDisplayRotation(this);
        if (lastRotation != rotation){
            if (cameraView != null && cameraView.getCamera() != null){
                cameraView.setUserRotation(rotation);
            }
            lastRotation = rotation;
        }
    }
}
