/*
 * Drives the image picker plugin end to end under Robolectric. Each test calls pluginStartPicker
 * on the shared page and builds ImagePickerActivity from the intent awaited from main. It then
 * passes results back through the shadow activity and checks the file written at the target path
 * and the page callback. The jpeg and bounds helpers write a blank JPEG of a given size and read
 * back only its width and height, so size checks never load pixels. The tests cover album picks,
 * the hand-held card capture with its tip window, the in-app camera used for card sides and the
 * clip screen.
 */
package com.welvitor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.qianqi.fs.R;
import com.welvitor.camera.activity.CameraActivity;
import com.welvitor.camera.activity.ImagePickerActivity;
import com.welvitor.clipimage.ClipImageActivity;
import com.welvitor.clipimage.Helper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;

import testing.AppTest;
import testing.Page;

public class ImagePickerTest extends AppTest {
    /**
     * JUnit builds a new test object for each test method, so every test gets its own plugin
     * instance.
     */
    private final PlugImagePicker picker = new PlugImagePicker();

    /**
     * Creates the parent directories first so that paths under the app's files directory can be
     * written. Only the width and height of the blank JPEG matter to the assertions. The file is
     * returned so the call can sit inline.
     */
    private static File jpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight without building a
        // bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * The order is required: the plugin must first ask the page's activity to start the picker.
     * Only then is there a started intent to await, and setup() takes the picker built from it
     * through its lifecycle.
     */
    private Activity startPicker(String callbackId, boolean capture, int flag, String intoPath) throws Exception {
        // The arguments are, in order: callback id, whether to capture, image flag, and target
        // path.
        picker.pluginStartPicker(page, Page.args(callbackId, capture, flag, intoPath));
        return Robolectric.buildActivity(ImagePickerActivity.class, awaitStarted(main)).setup().get();
    }

    @Test
    public void albumImageIsScaledIntoThePath() throws Exception {
        File source = jpeg(File.createTempFile("album", ".jpg"), 3000, 1500);
        String into = new File(main.getFilesDir(), "picked.jpg").getPath();
        Activity activity = startPicker("pick", false, 0, into);
        // Without capture, the picker asks the gallery with ACTION_PICK on the external images
        // URI.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));

        // The callback JSON escapes slashes, so they are unescaped before comparing with the raw
        // path.
        assertEquals("{\"imagePath\":\"" + into + "\"}", page.callback("pick").replace("\\/", "/"));
        // The 3000x1500 source comes out as 1000x500: the width is brought to 1000 and the 2:1
        // ratio is kept, so 1500 × 1000 / 3000 = 500.
        assertEquals(1000, bounds(into).outWidth);
        assertEquals(500, bounds(into).outHeight);
        assertTrue(activity.isFinishing());

        Activity cancelled = startPicker("cancel", false, 0, into);
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick sends no callback at all, so the lookup for that id returns null.
        assertNull(page.callback("cancel"));
    }

    @Test
    public void handHeldCardPhotoShowsTheTipOverTheCamera() throws Exception {
        // Registers MediaStoreProvider under the media store authority, so the picker's call gets
        // a content URI back. The refused-camera test runs without this registration.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        String into = new File(main.getFilesDir(), "hand.jpg").getPath();
        Activity activity = startPicker("hand", true, ImagePickerActivity.IMAGE_FLAG_HAND_FRONT, into);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The provider records the path it was asked to scan, which shows the camera output goes
        // to the picker's temp file.
        assertEquals(ImagePickerActivity.getTempImageFile().getPath(), MediaStoreProvider.scanned);
        // Idling the main looper runs the posted work that adds the tip window.
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager windows = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        ViewGroup tip = null;
        // The tip is the window added with TYPE_TOAST. If none is found, tip stays null and the
        // click below throws.
        for (android.view.View view : ((ShadowWindowManagerImpl) shadowOf(windows)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_TOAST) {
                tip = (ViewGroup) view;
            }
        }
        tip.findViewById(R.id.take_photo_tip_dialog_btn).performClick();
        // Clicking the tip's button removes its view from the window manager.
        assertFalse(((ShadowWindowManagerImpl) shadowOf(windows)).getViews().contains(tip));

        // The capture result carries no data intent, so the picker reads the temp file; it must
        // exist before the result is delivered. A width of 800 is under the 1000 seen in the album
        // case, and it is kept.
        jpeg(ImagePickerActivity.getTempImageFile(), 800, 600);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(800, bounds(into).outWidth);
        assertTrue(page.callback("hand").contains("hand.jpg"));
    }

    /** The device's media store, which scans the file handed to the system camera into a content URI. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so the test can read what the provider instance built by Robolectric received.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        /**
         * The remaining abstract provider methods return true, null or zero.
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void cameraThatCannotStartEndsThePicker() throws Exception {
        // With no media store to scan its output file into, the system camera cannot be started.
        Activity activity = startPicker("refused", true, ImagePickerActivity.IMAGE_FLAG_HAND_BACK, new File(main.getFilesDir(), "refused.jpg").getPath());
        // The picker finishes straight after starting, before any result can arrive.
        assertTrue(activity.isFinishing());
        assertNull(page.callback("refused"));
    }

    @Test
    public void cardSidePhotoGoesThroughCameraActivity() throws Exception {
        String into = new File(main.getFilesDir(), "back.jpg").getPath();
        Activity activity = startPicker("back", true, ImagePickerActivity.IMAGE_FLAG_BACK, into);
        // Card sides go to the in-app CameraActivity rather than the system capture intent.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        File photo = jpeg(File.createTempFile("shot", ".jpg"), 640, 480);
        // onPictureTaken is called directly with JPEG bytes and a null camera. It sets RESULT_OK
        // and finishes.
        camera.onPictureTaken(java.nio.file.Files.readAllBytes(photo.toPath()), null);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());

        // The camera's result code is handed to the picker by hand through receiveResult.
        shadowOf(activity).receiveResult(intent, shadowOf(camera).getResultCode(), null);
        assertEquals(640, bounds(into).outWidth);
        assertTrue(page.callback("back").contains("back.jpg"));
    }

    /** The clip screen's button: 0 cancels, 1 confirms. */
    private static android.view.View clipButton(ClipImageActivity clip, int index) {
        // Follows a fixed index path: the content view's first child, whose second child holds the
        // buttons. Any change to the layout breaks this path.
        ViewGroup root = (ViewGroup) ((ViewGroup) clip.findViewById(android.R.id.content)).getChildAt(0);
        return ((ViewGroup) root.getChildAt(1)).getChildAt(index);
    }

    @Test
    public void clipWritesTheCentreSquare() throws Exception {
        File source = jpeg(File.createTempFile("clip", ".jpg"), 400, 300);
        String out = new File(main.getFilesDir(), "clipped.jpg").getPath();
        // jump starts the clip screen for a result from main, with request code 3.
        new Helper().jump(main, source.getPath(), out);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        ClipImageActivity clip = Robolectric.buildActivity(ClipImageActivity.class, started.intent).setup().get();
        clipButton(clip, 1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(clip).getResultCode());
        assertEquals(out, shadowOf(clip).getResultIntent().getStringExtra(ClipImageActivity.OUTPUT_PATH));
        // A 400x300 source gives 300x300: the square is as wide as the shorter side, 300.
        assertEquals(300, bounds(out).outWidth);
        assertEquals(300, bounds(out).outHeight);

        // The same intent builds a second clip screen. Cancelling there leaves RESULT_CANCELED and
        // writes no result intent.
        ClipImageActivity cancelled = Robolectric.buildActivity(ClipImageActivity.class, started.intent).setup().get();
        clipButton(cancelled, 0).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }
}
