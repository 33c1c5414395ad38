/*
 * Shows the old camera API's preview on a surface view and ties it to the surface's life. The
 * holder callbacks start the preview when the surface appears, stop it and pick a new preview size
 * when the surface changes, and stop it when the surface goes. The camera is passed in by the
 * owner, and a null camera turns every step into a no-op.
 */
package com.pelvetra.amocrm.custom_views;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.pelvetra.amocrm.utils.log.Log;

import java.io.IOException;

/**
 * Preview of the old camera API. The preview runs while the surface exists; its size is the
 * supported one closest in shape to the container.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    public Camera mCamera;
    private final View mContainer;

    public CameraPreview(Context context, Camera camera, View container) {
        super(context);
        mCamera = camera;
        mContainer = container;
        getHolder().addCallback(this);
    }

    /**
     * Starts the preview once the surface is there; until then surfaceCreated starts it.
     */
    public void startCameraPreview() {
        // An invalid surface means surfaceCreated has not run yet, and it will call this method
        // again.
        if (mCamera == null || !getHolder().getSurface().isValid())
            return;
        try {
            mCamera.setDisplayOrientation(getDisplayOrientation());
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            if (Log.Enabled()) Log.W(e);
        }
    }

    /**
     * Reads camera 0's sensor orientation. For example, a sensor at 90 with the screen at
     * ROTATION_0 gives (90 - 0 + 360) % 360 = 90, and with the screen at ROTATION_90 it gives 0.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startCameraPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null)
            return;
        // The preview size is changed only while the preview is stopped, so it is stopped before
        // the new parameters are set.
        mCamera.stopPreview();
        // camera sizes are landscape; the container's longer side is matched to their width
        float ratio = (float) Math.max(mContainer.getWidth(), mContainer.getHeight())
                / Math.min(mContainer.getWidth(), mContainer.getHeight());
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size best = null;
        // The ratio that comes closest wins, and on a tie the earlier size stays. For example, a
        // 1080x1920 container gives about 1.78, so 1280x720 (1.78) beats 640x480 (1.33).
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || Math.abs((float) size.width / size.height - ratio)
                    < Math.abs((float) best.width / best.height - ratio))
                best = size;
        }
        parameters.setPreviewSize(best.width, best.height);
        mCamera.setParameters(parameters);
        startCameraPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null)
            mCamera.stopPreview();
    }
}
