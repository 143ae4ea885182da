package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the OpenCV Android layer: a loader callback that, on any status but SUCCESS, logs it
 * and finishes the activity that waits for OpenCV.
 */
public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    @Override
    public void onManagerConnected(int status) {
        // On failure this logs and finishes at once. OpenCV's callback shows a dialog first.
        if (status != SUCCESS) {
            Log.e("OpenCV", "OpenCV could not be loaded, status " + status);
            if (mAppContext instanceof Activity) {
                ((Activity) mAppContext).finish();
            }
        }
    }
}
