package org.opencv.android;

/**
 * Stand-in for the OpenCV Android layer (its served builds need Android's native library, which
 * cannot load here): the callback that hears whether the OpenCV natives are loaded.
 */
public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    /**
     * OpenCV's own interface also declares onPackageInstall; this stub does not.
     */
    void onManagerConnected(int status);
}
