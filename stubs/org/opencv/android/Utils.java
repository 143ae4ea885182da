package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.nio.ByteBuffer;

/**
 * Stand-in for the OpenCV Android layer: copies between an ARGB_8888 Bitmap and an RGBA Mat through
 * the bitmap's pixel bytes (R, G, B, A each), which works on immutable bitmaps too.
 */
public class Utils {

    /**
     * Fills mat with the bitmap as a CV_8UC4 RGBA image of the bitmap's size.
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        // Unlike OpenCV, this never checks for an ARGB_8888 or RGB_565 config and assumes four
        // bytes per pixel.
        ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(pixels);
        mat.create(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, pixels.array());
    }

    /**
     * Writes a gray, RGB or RGBA mat of the bitmap's size into the bitmap.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        Mat rgba = mat;
        if (mat.channels() == 1) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        }
        // Unlike OpenCV, this never checks that the mat's size matches the bitmap's.
        byte[] pixels = new byte[bitmap.getByteCount()];
        rgba.get(0, 0, pixels);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
    }
}
