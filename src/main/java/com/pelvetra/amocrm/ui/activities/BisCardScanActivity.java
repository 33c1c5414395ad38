/*
 * Camera screen that photographs a business card and saves the central 9:5 band of the picture as
 * a private JPEG file. From API 21, capture and file writing go through CameraPreviewV21, which is
 * handed the output file. On older versions the legacy Camera is opened into the preview frame.
 * Its picture bytes are then decoded, rotated, cropped and written by a background task, which
 * closes the screen with RESULT_OK. Two masking views above and below the preview are sized so the
 * uncovered gap has the same 9:5 shape as the crop. The legacy camera is released on pause and
 * destroy and reopened on resume.
 */
package com.pelvetra.amocrm.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.AutoFitTextureView;
import com.pelvetra.amocrm.custom_views.CameraPreview;
import com.pelvetra.amocrm.custom_views.CameraPreviewV21;
import com.pelvetra.amocrm.utils.Utils;

import java.io.IOException;
import java.io.FileOutputStream;

public class BisCardScanActivity extends ActionBarActivity implements View.OnClickListener {
    /**
     * Name of the file in app-private storage that receives the cropped picture on both camera
     * paths.
     */
    public static final String FILE_NAME = "bis_card_picture";
    private Camera mCamera;
    private CameraPreview mPreview;
    private View mCameraView;
    private int mTopViewHeight;
    private CameraPreviewV21 mCameraPreviewV21;
    /**
     * Fixed once per instance; chooses between the CameraPreviewV21 path and the legacy Camera
     * path in every method below.
     */
    private boolean mIsLollipopOrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    public Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Decoding, cropping and writing the JPEG run off the UI thread in a task.
            ProcessImageAsyncTask imageAsyncTask = new ProcessImageAsyncTask();
            imageAsyncTask.execute(data);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bis_card_scan);

        View container = findViewById(R.id.container);
        if (mIsLollipopOrHigher) {
            openCameraV21(container);
        } else {
            safeCameraOpenInView(container);
        }

        resizeTopAndBottomView();

        // On the legacy path a tap does nothing when the camera could not be opened.
        Button captureButton = (Button) findViewById(R.id.btn_take_picture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsLollipopOrHigher) {
                    mCameraPreviewV21.takePicture();
                } else if (mCamera != null) {
                    mCamera.takePicture(null, null, mPicture);
                }
            }
        });
    }

    /**
     * Open Camera using Lollipop+ API
     * @param view parent View
     */
    private void openCameraV21(View view) {
        AutoFitTextureView autoFitTextureView = new AutoFitTextureView(this);
        FrameLayout preview = (FrameLayout) view.findViewById(R.id.sv_camera);
        preview.addView(autoFitTextureView);

        // The preview writes its picture to the same private file the legacy path uses.
        mCameraPreviewV21 = new CameraPreviewV21(this, getFileStreamPath(FILE_NAME), autoFitTextureView);
    }

    /**
     * Resize top and bottom view according to cropped Image size
     */
    private void resizeTopAndBottomView() {
        final View topView = findViewById(R.id.top_view);
        ViewTreeObserver viewTree = topView.getViewTreeObserver();
        // The listener stays attached and runs before every draw. It resizes only when the
        // computed height differs, and the resulting layout pass brings it back with an equal
        // value.
        viewTree.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int topViewWidth = topView.getMeasuredWidth();
                // The card band is 5/9 of the width, e.g. width 1080 gives 600. With a screen
                // height of 1920, each mask then gets (1920-600)/2 = 660 pixels.
                final Float bizCardViewHeight = topViewWidth * 5 / 9f;

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int screenHeight = metrics.heightPixels;

                mTopViewHeight = (screenHeight - bizCardViewHeight.intValue()) / 2;

                // If we change the height, then we will get called again
                // So no need to worry about infinite loop
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topView.getLayoutParams();
                if(params.height != mTopViewHeight) {
                    params.height = mTopViewHeight;
                    topView.setLayoutParams(params);
                    // The bottom mask gets the same height so the band stays vertically centred.
                    View bottomView = findViewById(R.id.bottom_view);
                    RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
                    bottomParams.height = mTopViewHeight;
                    bottomView.setLayoutParams(bottomParams);
                }
                // Returning true lets the current draw go ahead.
                return true;
            }
        });
    }

    /** Opens the camera and attaches its preview to the given view. */
    private boolean safeCameraOpenInView(View view) {
        boolean opened = false;
        // Any earlier camera is released first, since the legacy camera can be held open by only
        // one client.
        releaseCameraAndPreview();
        mCamera = getCameraInstance();
        mCameraView = view;
        // When no camera could be opened, no preview is added and false is returned. The view is
        // still remembered so onResume can retry.
        opened = (mCamera != null);

        if(opened){
            mPreview = new CameraPreview(BisCardScanActivity.this, mCamera,view);
            FrameLayout preview = (FrameLayout)view.findViewById(R.id.sv_camera);
            preview.addView(mPreview);
            mPreview.startCameraPreview();
        }
        return opened;
    }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(){
        Camera camera = null;
        try {
            camera = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return camera; // returns null if camera is unavailable
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The API 21 preview handles its own pause and resume. The legacy path reopens only when
        // onPause has released the camera and cleared mCamera.
        if (mCameraPreviewV21 != null) {
            mCameraPreviewV21.onResume();
        } else if (mCamera == null) {
            // the camera released at pause opens again, with a new preview in place of the old one
            ((FrameLayout) mCameraView.findViewById(R.id.sv_camera)).removeView(mPreview);
            safeCameraOpenInView(mCameraView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCameraPreviewV21 != null) {
            mCameraPreviewV21.onPause();
        } else {
            // other apps can use the camera while this screen is in the background
            releaseCameraAndPreview();
        }
    }

    /**
     * onDestroy of Activity release camera and preview
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // After onPause this finds mCamera already null and only clears the preview's reference
        // again.
        releaseCameraAndPreview();
    }

    private void releaseCameraAndPreview() {
        if (mCamera != null) {
            // The preview is stopped before release, and the field is cleared so later checks see
            // no camera.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mPreview != null) {
            mPreview.destroyDrawingCache();
            // The preview view may still be in the layout, so its camera reference is dropped.
            mPreview.mCamera = null;
        }
    }

    @Override
    public void onClick(View view) {

    }

    private class ProcessImageAsyncTask extends AsyncTask<byte[], String, Void> {

        /**
         * The dialog is built with the activity as its context when the task object is created.
         */
        private ProgressDialog dialog = new ProgressDialog(BisCardScanActivity.this);

        public ProcessImageAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.image_processing));
            // Non-cancellable, so the user waits until the file is written and the screen closes.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }


        @Override
        protected Void doInBackground(byte[]... bytes) {
            byte[] data = bytes[0];

            Log.d("Log", "onPictureTaken - wrote bytes: " + data.length);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // The whole decoded picture is rotated first, then the crop takes the band from its
            // middle.
            bitmap = rotateBitmap(BisCardScanActivity.this, bitmap);
            try {
                cropBitmapAndWriteToFile(BisCardScanActivity.this, FILE_NAME, bitmap);
            } catch (IOException e) {
                if (com.pelvetra.amocrm.utils.log.Log.Enabled()){com.pelvetra.amocrm.utils.log.Log.W(e);}
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String stage = values[0];
            dialog.setMessage(stage);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();
            // Set successful result
            setResult(RESULT_OK);
            finish();
        }
    }



    /**
     * Uses the current display rotation. ROTATION_0 gets one Utils.rotateBitmap call with 0,
     * ROTATION_270 gets two successive calls with 1, and any other rotation returns the bitmap
     * unchanged.
     */
    public static Bitmap rotateBitmap(Context context, Bitmap bitmap) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();

        switch(rotation){
            case Surface.ROTATION_0:
                bitmap = Utils.rotateBitmap(bitmap, context, 0);
                break;
            case Surface.ROTATION_270:
                bitmap = Utils.rotateBitmap(Utils.rotateBitmap(bitmap, context, 1), context, 1);
                break;
        }
        return bitmap;
    }


    /**
     * Keeps a vertically centred band of height width*5/9 and writes it as JPEG at quality 80;
     * MODE_PRIVATE replaces any earlier file. For example, a 1080x1920 bitmap gives a band of 600,
     * a cut of (int)(1920-600) = 1320, a top offset of 660 and a kept height of 1920-1320 = 600.
     * With an odd cut such as 1321, the offset is 660 and one extra row is kept, giving 601.
     */
    public static void cropBitmapAndWriteToFile(Context context, String fileName, Bitmap srcBitmap) throws IOException {
        FileOutputStream outStream = context.openFileOutput (fileName,
                Context.MODE_PRIVATE);

        Float cropHeight = srcBitmap.getWidth() * (5f/9f);
        int totalCropHeight = (int) (srcBitmap.getHeight() - cropHeight);
        int totalCropY = totalCropHeight / 2;

        Bitmap croppedBitmap = Bitmap.createBitmap(srcBitmap, 0, totalCropY, srcBitmap.getWidth(), srcBitmap.getHeight() - (totalCropY * 2));
        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
        outStream.close();
    }
}
