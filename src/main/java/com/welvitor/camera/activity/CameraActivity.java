/*
 * Builds its screen in code: a SurfaceView preview, a hint naming the card side, and a shutter
 * button. The camera is opened in onResume and released in onPause, while the surface arrives and
 * leaves through its own callbacks. Both onResume and surfaceCreated call startPreview, which runs
 * only once a camera and a holder are both present, whichever arrives last. The shutter's JPEG
 * callback saves the bytes and finishes.
 */
package com.welvitor.camera.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one photo of a side of an ID card, which the IMAGE_FLAG extra names. The JPEG is written to
 * ImagePickerActivity.getTempImageFile() and the result is RESULT_OK; leaving without a photo gives
 * RESULT_CANCELED.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {
    private static final String TAG = "CameraActivity";
    /**
     * Non-null only between onResume and onPause.
     */
    private Camera camera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed, so startPreview knows whether a
     * surface exists.
     */
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview);

        TextView hint = new TextView(this);
        // Any flag other than IMAGE_FLAG_BACK, or a missing extra, shows the front-side hint.
        boolean back = getIntent().getIntExtra(ImagePickerActivity.IMAGE_FLAG, ImagePickerActivity.IMAGE_FLAG_FRONT) == ImagePickerActivity.IMAGE_FLAG_BACK;
        hint.setText(back ? "请拍摄身份证反面" : "请拍摄身份证正面");
        hint.setTextColor(0xFFFFFFFF);
        hint.setBackgroundColor(0x99000000);
        hint.setPadding(24, 24, 24, 24);
        root.addView(hint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        Button shutter = new Button(this);
        shutter.setText("拍照");
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera != null) {
                    // The null check ignores taps while the camera is released; the third argument
                    // is the JPEG callback, so the image bytes arrive in onPictureTaken.
                    camera.takePicture(null, null, CameraActivity.this);
                }
            }
        });
        root.addView(shutter, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() returns null on a device with no back-facing camera, which leaves both the
        // preview and the shutter inert.
        camera = Camera.open();
        startPreview();
    }

    @Override
    protected void onPause() {
        // Releasing on pause frees the camera for others; setting null makes the shutter and
        // startPreview skip it until onResume opens it again.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        if (camera != null && holder != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                // A preview failure is only logged and the activity stays open.
                Log.e(TAG, "Failed to start the preview.", e);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        File file = ImagePickerActivity.getTempImageFile();
        // Creates the folder of the temp file when missing; if that fails, the write below throws
        // and lands in the catch.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            // Set only after the write succeeds, so a failed write finishes with the activity's
            // default RESULT_CANCELED.
            setResult(RESULT_OK);
        } catch (IOException e) {
            Log.e(TAG, "Failed to write the photo.", e);
        }
        // Runs whether or not the write worked, so one shutter press always closes the screen.
        finish();
    }
}
