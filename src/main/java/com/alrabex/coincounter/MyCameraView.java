/*
 * Wraps OpenCV's Java camera view so that it opens the first back-facing camera. It exposes the
 * underlying Camera object and helpers for reading and changing its color effect, preview size and
 * torch. The parameter helpers dereference mCamera directly, so they require a connected camera.
 * setResolution reconnects the camera with new size limits.
 */
package com.alrabex.coincounter;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import java.util.List;

public class MyCameraView extends org.opencv.android.JavaCameraView {

    /**
     * Static, so one value is shared by every instance; it records the last torch state that was
     * requested.
     */
    private static boolean torchOn = false;
    private Context context;

    public MyCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Stays -1 when no back camera exists, which OpenCV's camera view treats as any camera.
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                Log.d("ss","Camera found");
                cameraId = i;
                break;
            }
        }
        mCameraIndex = cameraId;

        this.context = context;

    }
    /**
     * Closes the camera through the base class disconnect.
     */
    public void releaseCamera() { disconnectCamera(); }

    /**
     * Null while no camera is connected; callers check for this before using it.
     */
    public Camera getCamera(){
        return this.mCamera;
    }

    public int getCameraIndex(){
        return this.mCameraIndex;
    }

    public String getEffect() {
        return this.mCamera.getParameters().getColorEffect();
    }

    public List<String> getEffectList() {
        return this.mCamera.getParameters().getSupportedColorEffects();
    }

    public Camera.Size getResolution() {
        return this.mCamera.getParameters().getPreviewSize();
    }

    public List<Camera.Size> getResolutionList() {
        return this.mCamera.getParameters().getSupportedPreviewSizes();
    }

    public void setEffect(String effect) {
        Camera.Parameters parameters = this.mCamera.getParameters();
        parameters.setColorEffect(effect);
        this.mCamera.setParameters(parameters);
    }

    /**
     * Caps the preview at the given size and reconnects at the view's current dimensions, so the
     * preview size can change.
     */
    public void setResolution(Camera.Size resolution) {
        disconnectCamera();
        this.mMaxHeight = resolution.height;
        this.mMaxWidth = resolution.width;
        connectCamera(getWidth(), getHeight());
    }

    /**
     * Does nothing when no camera is open or it has no parameters, and leaves the torch off when
     * the camera has no torch mode; the preview is restarted after each parameter change.
     */
    public void setupCameraFlashLight(boolean bolFlashMode) {
        // Reading the field once keeps the null check and later uses on the same camera object.
        Camera camera = this.mCamera;
        if (camera != null){
            Camera.Parameters parameters = camera.getParameters();
            if(parameters != null) {
                if(bolFlashMode == false) {
                    torchOn = false;
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    camera.startPreview();
                } else if (parameters.getSupportedFlashModes() != null
                        && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    torchOn = true;
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    camera.startPreview();
                }
            }
        }
    }

    public void setupCameraOrientation(int iRotationValue) {
    }
}
