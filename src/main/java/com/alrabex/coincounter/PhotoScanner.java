/*
 * Shows a coin photo (the last saved capture or a bundled drawable), takes new photos through the
 * system camera, and on the test button finds coins as circles with OpenCV Hough detection. Photos
 * come back in onActivityResult either as a full-size file at photoPath (request code 2) or as a
 * thumbnail in the result extras (request code 3), and both become the ImageView's bitmap.
 * detectCoins reads that bitmap, merges new detections into the circles list kept across runs,
 * filters them against averageRadius, then draws them and fills the result text. circles and
 * scaled are reset when a new photo is requested by the foto_2 button or received at full size,
 * while averageRadius is never reset.
 */
package com.alrabex.coincounter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class PhotoScanner extends android.support.v7.app.AppCompatActivity {

    ImageView imageView;
    String photoPath;
    Button testButton;
    Button takePhotoButton;
    TextView resultText;
    private com.google.android.gms.common.api.GoogleApiClient client;
    /**
     * Logs a successful asynchronous OpenCV load started from onResume; any other status is passed
     * to BaseLoaderCallback's own handling.
     */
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
     * Kept across detectCoins runs and cleared by the foto_2 button and a new full-size photo.
     * Each entry stores radius in xPos, centre x in yPos and centre y in zPos.
     */
    Vector<Vector3> circles = new Vector<Vector3>();
    /**
     * True once detectCoins has halved the displayed bitmap; the halved copy goes back into the
     * ImageView at the end of detectCoins, so later runs work on it without shrinking it again.
     * Example: a 1600x1200 photo becomes 800x600 on the first run and stays 800x600 after that.
     */
    boolean scaled = false;
    /**
     * Mean radius of the stored circles, rebuilt whenever a new detection is compared with a
     * non-empty list and carried into the next run, where it sets the Hough centre distance and
     * radius limits. While it is 0, both radius limits passed to HoughCircles are 0 and the
     * minimum centre distance falls back to 25.
     */
    float averageRadius = 0;

    /**
     * Launches the camera without an output file, so the result comes back as a thumbnail bitmap
     * under request code 3. If no app can handle the capture intent, nothing happens.
     */
    private void startCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        int sizeLimit = 900000;
        cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) sizeLimit);
        if(cameraIntent.resolveActivity(getPackageManager()) != null){
            startActivityForResult(cameraIntent, 3);
        }
    }


    /**
     * Asks the camera to write a full-size JPEG to the fixed file from createImageFile and to
     * answer with request code 2; onActivityResult then decodes that file. A failure while
     * preparing the file is only printed, and no camera is launched.
     */
    private void capturePhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        int sizeLimit = 900000;
        cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) sizeLimit);
        if(cameraIntent.resolveActivity(getPackageManager()) != null){
            try {
                File photoFile = createImageFile();
                if (photoFile != null) {
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(cameraIntent, 2);
                }
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    /**
     * Besides returning the file, it stores the file's "file:" URI string in photoPath, which
     * onActivityResult and deleteTempFile parse back into a path.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "temp_ficha_image_file";
        File fileDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Always the same name, the one onCreate looks for, so the last capture is found again at
        // the next start and after the activity is recreated while the camera app is open.
        File imageFile = new File(fileDirectory, imageFileName + ".jpg");
        photoPath = "file:" + imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * Removes the capture file after a cancelled or failed full-size capture. photoPath is cleared
     * in finally, even when deletion throws, so it must be set again by createImageFile or
     * onCreate before the next full-size result is read.
     */
    private void deleteTempFile() {
        try {
            File fdelete = new File(Uri.parse(photoPath).getPath());
            if (fdelete.exists()) {
                fdelete.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            photoPath = null;
        }
    }


    /**
     * Pipeline: grayscale, 9x9 Gaussian blur, HoughCircles, then merging into circles, size
     * filtering, grouping by radius and drawing. The ImageView must hold a BitmapDrawable, since
     * its drawable is cast directly.
     */
    public void detectCoins(){

        // Loads the OpenCV native code in-process; a failure is only logged and the method carries
        // on.
        if (!OpenCVLoader.initDebug()) {
            Log.e(PhotoScanner.class.toString(), "Cannot connect to OpenCV Manager");
        }

        Bitmap inputBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
        if(!scaled){
            Matrix matrix = new Matrix();
            // Maps the full bitmap rectangle onto one of half the width and height with uniform
            // CENTER fitting, so the scale is 0.5 on both axes.
            matrix.setRectToRect(new RectF(0,0,inputBitmap.getWidth(),inputBitmap.getHeight()),
                    new RectF(0, 0, inputBitmap.getWidth()/2, inputBitmap.getHeight()/2),
                    Matrix.ScaleToFit.CENTER);
            inputBitmap = Bitmap.createBitmap(inputBitmap , 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), matrix, true);
            scaled = true;
        }
        Mat inputMat = new Mat(inputBitmap.getWidth(), inputBitmap.getHeight(), org.opencv.core.CvType.CV_8UC1);
        Utils.bitmapToMat(inputBitmap, inputMat);

        Mat processedMat = new Mat(inputBitmap.getWidth(), inputBitmap.getHeight(), org.opencv.core.CvType.CV_8UC1);
        Utils.bitmapToMat(inputBitmap, inputMat);

        // Utils.bitmapToMat yields a four-channel RGBA Mat, so the RGBA2GRAY branch is the one
        // normally taken; the blur that follows damps pixel noise before the gradient-based circle
        // search.
        Imgproc.cvtColor(inputMat, processedMat, inputMat.channels()==3 ? Imgproc.COLOR_BGR2GRAY : inputMat.channels()==4 ? Imgproc.COLOR_RGBA2GRAY : Imgproc.COLOR_BGRA2BGR);
        Imgproc.GaussianBlur(processedMat, processedMat, new Size(9, 9), 2, 2);

        // Example: averageRadius 40 gives a minimum centre distance of 20, minRadius 20 and
        // maxRadius 80; with averageRadius 0 the distance is 25 and both radius limits are 0.
        double minDistance = averageRadius > 0 ? averageRadius * 0.5 : 25;

        int minRadius = (int) (averageRadius * 0.5);
        int maxRadius = (int) (averageRadius * 2);


        Mat circleMat = new Mat();

        // After the method come the inverse accumulator resolution 1.2, the minimum centre
        // distance, the upper Canny threshold 50 and the accumulator vote threshold 60; a higher
        // vote threshold returns fewer, stronger circles.
        Imgproc.HoughCircles(processedMat, circleMat, Imgproc.HOUGH_GRADIENT, 1.2, minDistance, 50, 60, minRadius, maxRadius);

        // HoughCircles returns one row with one column per circle, each holding x, y and radius;
        // an empty result has no rows.
        int circleCount = circleMat.rows() == 0 ? 0 : circleMat.cols();

        resultText.setText("Encontrados " + circleCount + " circulos\n");
        for (int i=0; i<circleCount; i++) {

            double[] point = circleMat.get(0, i);
            int x = (int)point[0];
            int y = (int)point[1];
            // Fields are reordered on storage: radius in xPos and centre in yPos and zPos, the
            // layout every later step reads.
            Vector3 foundCircle = new Vector3();
            foundCircle.xPos = point[2];
            foundCircle.yPos = x;
            foundCircle.zPos = y;

            double radius = point[2];

            // The first circle is stored without a size check; the pass below the loop filters it
            // later, once there is an average to compare with.
            if(circles.size() == 0){
                circles.add(foundCircle);
            } else {
                boolean notIntersects = true;
                // averageRadius is rebuilt from scratch for each new detection by summing radius
                // divided by count over the stored circles. Example: stored radii 30 and 50 give
                // 15 + 25 = 40.
                averageRadius = 0.0f;
                for (Vector3 current : circles) {
                    averageRadius += current.xPos / circles.size();
                    double xd = current.yPos - x;
                    double yd = current.zPos - y;
                    double distance = Math.sqrt(xd * xd + yd * yd);
                    // A new circle passes only if, for every stored circle, the centre distance
                    // exceeds both the stored radius and the new radius, so neither centre lies
                    // inside the other circle; once false, the flag stays false. Example: centres
                    // 30 apart with radii 40 and 25 fail on 40 < 30, and the circle is dropped.
                    notIntersects = notIntersects ? current.xPos < distance : false;
                    notIntersects = notIntersects ? foundCircle.xPos < distance: false;
                }
                // add only if it does not overlap other circles
                if(notIntersects) {
                    // With averageRadius 40, radii of 80 or more and of 16 or less are rejected;
                    // only sizes strictly between 0.4 and 2 times the average are stored.
                    if(radius >= averageRadius * 2){
                        Log.e(PhotoScanner.class.toString(), "Skipped ");
                    } else if(radius <= averageRadius * 0.4){
                        Log.e(PhotoScanner.class.toString(), "Skipped ");
                    } else {
                        circles.add(foundCircle);
                    }
                }
            }
        }
        HashMap<Integer, ArrayList<Vector3>> groupedCoins = new HashMap<Integer, ArrayList<Vector3>>();
        // Walks backwards so that remove(i) shifts only entries already visited. It applies the
        // same size bounds to all stored circles, including the first one kept unchecked and those
        // from earlier runs, against the latest averageRadius. The upper bound is skipped while
        // averageRadius is 0, and the lower bound then removes only radii of 0 or less.
        for(int i = circles.size() - 1; i >= 0; i--){
            if(averageRadius > 0 && circles.get(i).xPos >= averageRadius * 2){
                Log.e(PhotoScanner.class.toString(), "Skipped ");
                circles.remove(i);
            } else if(circles.get(i).xPos <= averageRadius * 0.4){
                Log.e(PhotoScanner.class.toString(), "Skipped ");
                circles.remove(i);
            } else {
                // Circles are grouped by radius truncated to an int, so 30.2 and 30.9 share key 30
                // while 30.9 and 31.1 do not.
                if(groupedCoins.containsKey((int)circles.get(i).xPos)){
                    groupedCoins.get((int)circles.get(i).xPos).add(circles.get(i));
                } else {
                    ArrayList<Vector3> group = new ArrayList<Vector3>();
                    group.add(circles.get(i));
                    groupedCoins.put((int) circles.get(i).xPos, group);
                }
            }
        }

        Scalar greenColor = new Scalar(0, 255, 0);
        int coinNumber = 0;
        int groupNumber = 0;
        // Group numbers follow HashMap iteration order, which is not sorted by radius, so the G
        // label only shows which drawn coins share a truncated radius.
        for(ArrayList<Vector3> coinGroup : groupedCoins.values()) {
            for(Vector3 coin : coinGroup) {
                Point pt = new Point(coin.yPos, coin.zPos);
                // Draws on the colour inputMat rather than the blurred gray copy, so the shown
                // picture is the photo with the circles over it.
                Imgproc.circle(inputMat, pt, (int) coin.xPos, greenColor, 4);
                Imgproc.putText(inputMat, "G:" + groupNumber, pt, Imgproc.FONT_HERSHEY_SIMPLEX, 1.0, greenColor);
                resultText.append("moneda: "+coinNumber+" radio: "+(int)coin.xPos+"\n");
                coinNumber++;
            }
            groupNumber++;
        }
        // Writes the annotated Mat back into the bitmap it came from, which then replaces the
        // ImageView content; this is the halved bitmap that the scaled flag relies on.
        Utils.matToBitmap(inputMat, inputBitmap);
        imageView.setImageBitmap(inputBitmap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) { // full-size photo written to photoPath
            if (resultCode == RESULT_OK) {
                // Decodes the file named by photoPath, which createImageFile set before the camera
                // was launched.
                File file = new File(Uri.parse(photoPath).getPath());
                String path = file.getAbsolutePath();
                Bitmap bitmap= BitmapFactory.decodeFile(path);
                imageView.setImageBitmap(bitmap);
                // A new photo starts fresh, as the foto_2 button does for a thumbnail.
                circles.removeAllElements();
                scaled = false;
            } else {
                deleteTempFile();
            }
        } else if(requestCode == 3){ // thumbnail returned in the result extras
            if (resultCode == RESULT_OK) {
                // Without EXTRA_OUTPUT the camera returns a small bitmap under the "data" extra.
                // circles is not cleared here because the foto_2 button already cleared it before
                // launching.
                Bitmap bm = (Bitmap) data.getExtras().get("data");
                imageView.setImageBitmap(bm);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_scanner);

        imageView = (ImageView) findViewById(R.id.image_preview);
        photoPath = "file:" + Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/temp_ficha_image_file.jpg";
        File file = new File(Uri.parse(photoPath).getPath());
        if(file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            imageView.setImageBitmap(bitmap);
        } else {
            Bitmap bitmap= BitmapFactory.decodeResource(getResources(), R.drawable.monedas_buena);
            imageView.setImageBitmap(bitmap);
        }
        testButton = (Button) findViewById(R.id.test_button);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detectCoins();
            }
        });
        resultText = (TextView) findViewById(R.id.textView);
        takePhotoButton = (Button) findViewById(R.id.take_photobutton);

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capturePhoto();
            }
        });

        findViewById(R.id.foto_2_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the detection state before requesting a thumbnail, so detection on the
                // new image starts with no stored circles and a fresh halving.
                circles.removeAllElements();
                scaled = false;
                startCameraIntent();
            }
        });

        // The client is used only for the app-indexing view action started in onStart and ended in
        // onStop.
        client = new com.google.android.gms.common.api.GoogleApiClient.Builder(this).addApi(com.google.android.gms.appindexing.AppIndex.API).build();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_coin_counter, menu);
        return true;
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
    protected void onResume() {
        super.onResume();
        // Requests OpenCV through the OpenCV Manager on each resume, with the result going to
        // openCVCallback; detectCoins also calls initDebug itself.
        OpenCVLoader.initAsync("3.0.0", this, openCVCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
        // connect comes before AppIndexApi.start, and onStop calls end before disconnect, so each
        // view action is reported while the client is connected.
        client.connect();
        com.google.android.gms.appindexing.Action viewAction = com.google.android.gms.appindexing.Action.newAction(
                "http://schema.org/ViewAction",
                "PhotoScanner Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.example.coincounter/http/host/path")
        );
        com.google.android.gms.appindexing.AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        com.google.android.gms.appindexing.Action viewAction = com.google.android.gms.appindexing.Action.newAction(
                "http://schema.org/ViewAction",
                "PhotoScanner Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.example.coincounter/http/host/path")
        );
        com.google.android.gms.appindexing.AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }
}
