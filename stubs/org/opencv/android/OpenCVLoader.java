package org.opencv.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the OpenCV Android layer: loads the natives of the served OpenCV Java build
 * (org.openpnp) on this host instead of Android's OpenCV library.
 */
public class OpenCVLoader {

    /**
     * Loads the natives now; returns whether that worked.
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            Log.e("OpenCV", "Cannot load the OpenCV natives", e);
            return false;
        }
    }

    /**
     * Loads the natives and posts the result to the main looper, so that, as on a phone, the
     * callback arrives after the caller's onResume.
     */
    public static boolean initAsync(String version, Context appContext, final LoaderCallbackInterface callback) {
        final int status = initDebug() ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onManagerConnected(status);
            }
        });
        // This stub always returns true and ignores version and appContext, even when loading
        // failed, unlike OpenCV's loader.
        return true;
    }
}
