package org.opencv.android;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Stand-in for the OpenCV Android layer: reads NV21 preview frames from android.hardware.Camera and
 * delivers each one as an RGBA Mat.
 */
public class JavaCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {
    protected Camera mCamera;

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Opens mCameraIndex, or the default camera for CAMERA_ID_ANY, with the largest preview size
     * within mMaxWidth x mMaxHeight when those are set.
     */
    @Override
    protected boolean connectCamera(int width, int height) {
        synchronized (this) {
            if (mCamera != null) {
                return true;
            }
            try {
                mCamera = mCameraIndex == CAMERA_ID_ANY ? Camera.open() : Camera.open(mCameraIndex);
            } catch (RuntimeException e) {
                return false;
            }
            if (mCamera == null) {
                return false;
            }
            Camera.Parameters params = mCamera.getParameters();
            if (mMaxWidth > 0 && mMaxHeight > 0 && params.getSupportedPreviewSizes() != null) {
                Camera.Size best = null;
                for (Camera.Size size : params.getSupportedPreviewSizes()) {
                    if (size.width <= mMaxWidth && size.height <= mMaxHeight
                            && (best == null || size.width * size.height > best.width * best.height)) {
                        best = size;
                    }
                }
                if (best != null) {
                    params.setPreviewSize(best.width, best.height);
                }
            }
            params.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(params);
            Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
            mFrameWidth = previewSize.width;
            mFrameHeight = previewSize.height;
            // Frames come through setPreviewCallback and are converted and drawn on the callback's
            // thread. OpenCV uses buffered callbacks and a worker thread of its own.
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
            return true;
        }
    }

    /**
     * Stops the preview and releases the camera; harmless when none is open.
     */
    @Override
    protected void disconnectCamera() {
        synchronized (this) {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Each frame allocates two new Mats, which OpenCV's view keeps and reuses across frames.
        Mat yuv = new Mat(mFrameHeight + mFrameHeight / 2, mFrameWidth, CvType.CV_8UC1);
        yuv.put(0, 0, data);
        final Mat rgba = new Mat();
        Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        deliverAndDrawFrame(new CvCameraViewFrame() {
            @Override
            public Mat rgba() {
                return rgba;
            }
        });
    }
}
