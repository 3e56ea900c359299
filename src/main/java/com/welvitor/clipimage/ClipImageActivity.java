/*
 * Decodes the FILE_PATH image into a bitmap, draws it fitted into a custom view with a white
 * square outline, and on confirm cuts the central square out of the full-size pixels. The outline
 * and the cut follow the same rule, the shorter side centred, so the outlined area is the area
 * written. startActivity packs both paths into the intent, and the caller gets the result under
 * its requestCode.
 */
package com.welvitor.clipimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows an image with a square clip frame over its centre. Confirming writes that square as JPEG to
 * the output path and returns RESULT_OK with the path; cancelling returns RESULT_CANCELED.
 */
public class ClipImageActivity extends Activity {
    public static final String FILE_PATH = "filePath";
    public static final String OUTPUT_PATH = "outPutPath";
    private static final String TAG = "ClipImageActivity";
    private Bitmap bitmap;

    public static void startActivity(Activity activity, String filePath, String outPutPath, int requestCode) {
        Intent intent = new Intent(activity, ClipImageActivity.class);
        intent.putExtra(FILE_PATH, filePath);
        intent.putExtra(OUTPUT_PATH, outPutPath);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // decodeFile returns null for a missing or undecodable file, which the check below
        // handles.
        bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra(FILE_PATH));
        if (bitmap == null) {
            Log.e(TAG, "No image at " + getIntent().getStringExtra(FILE_PATH));
            // Finishing without setResult gives the caller RESULT_CANCELED.
            finish();
            return;
        }
        final Paint frame = new Paint();
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(4);
        frame.setColor(0xFFFFFFFF);
        View image = new View(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                // Fit-inside scale: a 1000x500 bitmap in a 400x600 view gives min(0.4, 1.2) = 0.4,
                // so it is drawn 400x200.
                float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
                float cx = getWidth() / 2f;
                float cy = getHeight() / 2f;
                // Destination rectangle centred in the view; with the example above it runs from
                // (0, 200) to (400, 400).
                canvas.drawBitmap(bitmap, null, new RectF(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2,
                        cx + bitmap.getWidth() * scale / 2, cy + bitmap.getHeight() * scale / 2), null);
                // Half the shorter side after scaling: min(1000, 500) * 0.4 / 2 = 100, so the
                // frame is a 200x200 square at the centre.
                float half = Math.min(bitmap.getWidth(), bitmap.getHeight()) * scale / 2;
                canvas.drawRect(cx - half, cy - half, cx + half, cy + half, frame);
            }
        };
        image.setBackgroundColor(0xFF000000);

        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button confirm = new Button(this);
        confirm.setText("确定");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clip();
            }
        });

        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the image view all the height the button row leaves.
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /** Writes the square under the frame as JPEG and returns its path. */
    private void clip() {
        // Works on the original bitmap, not the scaled drawing, so the output keeps full
        // resolution.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // For 1000x500 the side is 500 and the cut starts at x (1000 - 500) / 2 = 250, y 0,
        // matching the drawn frame.
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        String outPutPath = getIntent().getStringExtra(OUTPUT_PATH);
        // An unwritable path throws FileNotFoundException, an IOException, so only the log below
        // runs and the result stays RESULT_CANCELED.
        try (FileOutputStream out = new FileOutputStream(outPutPath)) {
            // JPEG at quality 90 out of 100.
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The output path is echoed back under the same OUTPUT_PATH key the caller used.
            setResult(RESULT_OK, new Intent().putExtra(OUTPUT_PATH, outPutPath));
        } catch (IOException e) {
            Log.e(TAG, "Failed to write the clipped image.", e);
        }
        // Finishes in both cases, so one confirm always closes the screen.
        finish();
    }
}
