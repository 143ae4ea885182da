package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Mat;

/**
 * Stand-in for the OpenCV Android layer: a SurfaceView that connects a camera, hands each frame to
 * its listener and draws the Mat that the listener returns, turned by the user rotation.
 */
public abstract class CameraBridgeViewBase extends SurfaceView {
    public static final int CAMERA_ID_ANY = -1;
    public static final int RGBA = 1;

    protected int mCameraIndex = CAMERA_ID_ANY;
    protected int mMaxWidth;
    protected int mMaxHeight;
    protected int mFrameWidth;
    protected int mFrameHeight;
    protected int mPreviewFormat = RGBA;
    protected int mUserRotation;
    protected CvCameraViewListener2 mListener;
    private boolean mEnabled;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat rgba();
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    public void SetCaptureFormat(int format) {
        mPreviewFormat = format;
    }

    /**
     * The body is empty, because no FPS meter exists here to remove.
     */
    public void disableFpsMeter() {
    }

    public void setUserRotation(int userRotation) {
        mUserRotation = userRotation;
    }

    /**
     * Connects the camera, unless it is connected already.
     */
    public void enableView() {
        synchronized (this) {
            // This connects straight away with the view's current size, which is 0 x 0 before
            // layout. OpenCV instead waits until its surface exists.
            if (!mEnabled && connectCamera(getWidth(), getHeight())) {
                mEnabled = true;
                if (mListener != null) {
                    mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
                }
            }
        }
    }

    /**
     * Disconnects the camera; a second call does nothing.
     */
    public void disableView() {
        synchronized (this) {
            if (mEnabled) {
                mEnabled = false;
                disconnectCamera();
                if (mListener != null) {
                    mListener.onCameraViewStopped();
                }
            }
        }
    }

    protected abstract boolean connectCamera(int width, int height);

    protected abstract void disconnectCamera();

    /**
     * Passes the frame through the listener, then draws the result when a canvas is there.
     */
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        CvCameraViewListener2 listener = mListener;
        Mat modified = listener != null ? listener.onCameraFrame(frame) : frame.rgba();
        if (modified == null) {
            return;
        }
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            // A new bitmap is made for every frame, where OpenCV reuses one cached bitmap.
            Bitmap bitmap = Bitmap.createBitmap(modified.cols(), modified.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(modified, bitmap);
            canvas.save();
            canvas.rotate(mUserRotation, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
            canvas.drawBitmap(bitmap, (canvas.getWidth() - bitmap.getWidth()) / 2f,
                    (canvas.getHeight() - bitmap.getHeight()) / 2f, null);
            canvas.restore();
            getHolder().unlockCanvasAndPost(canvas);
        }
    }
}
