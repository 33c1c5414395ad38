/*
 * Runs a Camera2 camera that does not face the user for the business card screen. onResume starts
 * a background handler thread and opens the camera once the texture view has a surface. The open
 * callback then builds a session holding the preview surface and a one-image JPEG reader, and
 * starts a repeating preview request. takePicture sends a still request to the reader, and the
 * reader's listener saves the picture and finishes the activity. onPause tears everything down,
 * and the camera callbacks and the image listener run on the background thread.
 */
package com.pelvetra.amocrm.custom_views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.pelvetra.amocrm.ui.activities.BisCardScanActivity;
import com.pelvetra.amocrm.utils.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Camera2 preview and capture for the business card screen. The picture is rotated and cropped
 * as on the old camera path, written to the file, and the activity finishes with RESULT_OK.
 * The activity calls onResume/onPause from its own.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraPreviewV21 {
    private final Activity mActivity;
    private final File mFile;
    private final AutoFitTextureView mTextureView;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mSession;
    private ImageReader mImageReader;
    private Size mPreviewSize;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    public CameraPreviewV21(Activity activity, File file, AutoFitTextureView textureView) {
        mActivity = activity;
        mFile = file;
        mTextureView = textureView;
    }

    public void onResume() {
        // The camera state callback, the session callbacks and the image listener are all posted
        // to this thread, so decoding the picture stays off the UI thread.
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        // When the texture is already available, no availability callback will come, so the camera
        // is opened directly.
        if (mTextureView.isAvailable())
            openCamera();
        else
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
    }

    public void onPause() {
        // Each field is set to null so that takePicture and onConfigured see the camera as closed.
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        // quitSafely lets messages already queued run before the looper stops. This needs a prior
        // onResume, because the thread is dereferenced without a check.
        mBackgroundThread.quitSafely();
        mBackgroundThread = null;
        mBackgroundHandler = null;
    }

    /**
     * Does nothing until the preview runs.
     */
    public void takePicture() {
        // mSession is set only in onConfigured, so null means the preview is not running yet, or
        // has failed or been closed.
        if (mSession == null)
            return;
        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the reader's surface is a target, so the still frame reaches
            // mOnImageAvailableListener and not the preview.
            builder.addTarget(mImageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            mSession.capture(builder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            if (Log.Enabled()) Log.W(e);
        }
    }

    /**
     * Opens the first camera that does not face the user, with JPEG pictures of its largest size.
     */
    private void openCamera() {
        CameraManager manager = (CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A null LENS_FACING counts as not front-facing, so back and external cameras are
                // both accepted.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT)
                    continue;
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size largest = null;
                // The size with the most pixels wins. For example, 4000x3000 (12,000,000) beats
                // 4608x2592 (11,943,936).
                for (Size size : map.getOutputSizes(ImageFormat.JPEG)) {
                    if (largest == null || size.getWidth() * size.getHeight() > largest.getWidth() * largest.getHeight())
                        largest = size;
                }
                // With maxImages 1 the reader holds one image at a time, and the listener frees it
                // by closing it after copying its bytes.
                mImageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 1);
                mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
                // The preview has the same shape as the picture, so what the preview shows matches
                // the framing of the saved picture.
                mPreviewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class), largest);
                // sensor sizes are landscape, the screen is portrait
                mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
                // Opening is asynchronous: onOpened receives the device on the background thread
                // and starts the preview. The return stops at the first suitable camera.
                manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
                return;
            }
        } catch (CameraAccessException e) {
            if (Log.Enabled()) Log.W(e);
        }
    }

    /**
     * The widest size of the picture's shape that is at most 1920x1080, else the first one.
     */
    private static Size choosePreviewSize(Size[] choices, Size picture) {
        // Sizes are compared by cross-multiplying. For a 4000x3000 picture, 1440x1080 matches
        // (1440*3000 = 1080*4000 = 4,320,000), while 1920x1080 does not (5,760,000).
        Size best = null;
        for (Size size : choices) {
            if (size.getWidth() <= 1920 && size.getHeight() <= 1080
                    && size.getWidth() * picture.getHeight() == size.getHeight() * picture.getWidth()
                    && (best == null || size.getWidth() > best.getWidth()))
                best = size;
        }
        return best != null ? best : choices[0];
    }

    private void startPreview() {
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        // The texture's buffers get the preview size, whose swapped shape the view was already
        // given in openCamera.
        texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        final Surface surface = new Surface(texture);
        try {
            // A request can only target surfaces named here, so both are listed: the preview
            // surface for the repeating request and the reader for stills.
            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // the camera may have been closed meanwhile
                            if (mCameraDevice == null)
                                return;
                            mSession = session;
                            try {
                                CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                builder.addTarget(surface);
                                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                // This request repeats until the session is closed and keeps the
                                // texture view updated.
                                session.setRepeatingRequest(builder.build(), null, mBackgroundHandler);
                            } catch (CameraAccessException e) {
                                if (Log.Enabled()) Log.W(e);
                            }
                        }

                        // When configuring fails, mSession stays null, so takePicture keeps doing
                        // nothing.
                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                        }
                    }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            if (Log.Enabled()) Log.W(e);
        }
    }

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Clearing the field makes a later onConfigured return without starting the preview on
            // a closed device.
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            mCameraDevice = null;
        }
    };

    /**
     * Runs on the camera thread: the picture is processed there, then the activity finishes.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // The image is closed right after its bytes are copied, which frees the reader's
            // single slot.
            Image image = reader.acquireNextImage();
            // A JPEG image has one plane that holds the compressed file bytes.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            image.close();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            bitmap = BisCardScanActivity.rotateBitmap(mActivity, bitmap);
            try {
                BisCardScanActivity.cropBitmapAndWriteToFile(mActivity, mFile.getName(), bitmap);
            } catch (IOException e) {
                if (Log.Enabled()) Log.W(e);
            }
            // setResult and finish run on the UI thread. RESULT_OK is sent even when writing the
            // file threw, because the catch only logs.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.setResult(Activity.RESULT_OK);
                    mActivity.finish();
                }
            });
        }
    };
}
