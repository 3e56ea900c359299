/*
 * Runs as a picker without its own layout. show() bundles the options into intent extras and
 * starts this activity. onCreate then launches either the album picker or a camera.
 * onActivityResult passes the returned image to a crop or compress step that writes to the
 * caller's output path, and onFinish reports that path, or "" on failure, through a static
 * callback before finishing. The callback is static because show() runs on an instance the caller
 * creates, while the system creates the running activity, so show() must be called first.
 */
package com.welvitor.camera.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qianqi.fs.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImagePickerActivity extends Activity {

    /**
     * Request codes told apart in onActivityResult. Any other code is passed to the superclass.
     */
    public static final int REQUEST_CODE_PICK_PHOTO = 1;
    public static final int REQUEST_CODE_TAKE_PHOTO = 2;
    public static final int REQUEST_CODE_CROP_PHOTO = 3;

    /**
     * Width and height in pixels asked of the crop activity.
     */
    private static final int OUTPUT_AVATAR_SIZE = 300;
    /**
     * Longest side, in pixels, that the compress step aims for when it picks a sample size.
     */
    private static final int PICK_IMAGE_MAX_SIZE = 1024;
    /**
     * JPEG quality, 0 to 100, used when the compressed image is written.
     */
    private static final int COMPRESS_RATE = 50;
	/**
	 * Shared between the instance show() is called on and the started activity, and read in
	 * onFinish.
	 */
	private static ImagePickFinishCallBack callBack;
    private static final String BOOL_ARG_STATE_SAVED = "state_saved";
    private static final String STR_ARG_SELECTOR_TITLE = "selector_title";
    private static final String INT_ARG_FURTHER_ACTION = "further_action";
    private static final String BOOL_ARG_CAPTURE_PHOTO = "capture_photo";
    /**
     * Extra key for the caller's output path, read by getImageFile.
     */
    private static final String IMAGE_FILE_PATH = "imageFilePath";
    private static final String IMAGE_CONTENT_TYPE = "image/*";
    private static final String EXTRA_KEY_RETURN_DATA = "return-data";
    /**
     * Lives in the public Pictures directory. It is the system camera's output for flags 2 and 3,
     * and the source for crop or compress when no URI comes back.
     */
    private static final String	IMAGE_TEMP_FILE_NAME = "image_temp.jpg";
    
    public static final int FURTHER_ACTION_CROP = 1;
    public static final int FURTHER_ACTION_COMPRESS = 2;
    private static final int SHOW_TIP_DIALOG = 0;
    
    private static final String TAG = "ImagePickerNoAspectFragment";
    
    /**
     * Resolved once, when the class is loaded.
     */
    private static final File DEFAULT_DIRECTORY = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    
    /**
     * Flags 0 and 1 go to CameraActivity. Flags 2 and 3 go to the system camera with a tip
     * overlay, and flag 2 picks the first tip layout.
     */
    public static final String IMAGE_FLAG = "image_flag";
	public static final int IMAGE_FLAG_FRONT = 0;
	public static final int IMAGE_FLAG_BACK = 1;
	public static final int IMAGE_FLAG_HAND_FRONT = 2;
	public static final int IMAGE_FLAG_HAND_BACK = 3;

	// Shows the photo tip overlay for the image flag carried in the message data.
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The tip is posted here rather than shown inline, so it is added after
			// startActivityForResult has returned.
			if (msg.what == SHOW_TIP_DIALOG) {
				int imgFlag = msg.getData().getInt("imgFlag");
				// The application context supplies the window manager and inflater for the
				// overlay.
				showtakePhotoDialogTip(getApplicationContext(), imgFlag);
			}
			super.handleMessage(msg);
		}
	};

    /**
     * Starts a separate activity and does not run the picker itself. The callback is stored even
     * when activity is null, and then nothing is started.
     */
    public void show(Activity activity, int furtherAction, boolean capturePhoto,int imgFlag, String intoPath,ImagePickFinishCallBack callBack){
    	this.callBack = callBack;
        if (activity == null) {
            return;
        }

        final Intent intent = new Intent(activity, ImagePickerActivity.class);
        final Bundle args = new Bundle();
        args.putString(STR_ARG_SELECTOR_TITLE, activity.getString(capturePhoto ?
                R.string.capture_new_photo : R.string.pick_album_image));
        args.putInt(INT_ARG_FURTHER_ACTION,furtherAction);
        args.putBoolean(BOOL_ARG_CAPTURE_PHOTO, capturePhoto);
        args.putString(IMAGE_FILE_PATH, intoPath);
        args.putInt(IMAGE_FLAG, imgFlag);
        intent.putExtras(args);
        activity.startActivity(intent);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker starts only on a fresh launch. After a recreation the first launch's result
        // still arrives in onActivityResult.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(BOOL_ARG_STATE_SAVED)) {
            if (getIntent().getBooleanExtra(BOOL_ARG_CAPTURE_PHOTO, false)) {
                takePhoto();
            } else {
                pickPhoto();
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Remember that the state has been saved, so the picker is not
        // launched again when the activity is recreated.
        outState.putBoolean(BOOL_ARG_STATE_SAVED, true);
    }
    
    /**
     * The picker only calls onFinish(true) for OK or onFinish(false) for a failure or cancel, so
     * the callback fires for every handled result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_CROP_PHOTO &&
                requestCode != REQUEST_CODE_PICK_PHOTO &&
                requestCode != REQUEST_CODE_TAKE_PHOTO) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_PHOTO) {
                // From the album, the picked image's URI is the source.
                executeFurtherAction(data.getData());
                return;
            } else if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
                // A null source makes the next step read the temporary file.
                executeFurtherAction(null);
                return;
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            Log.e(TAG, "Failed on Request:" + requestCode + " with ResultCode:" + resultCode);
        }

        // A crop with RESULT_OK reaches this line as a success, because the crop activity has
        // already written to the output file. A cancel or failure reports "".
        onFinish(resultCode == Activity.RESULT_OK);
    }

    /**
     * The action defaults to compress when the extra is missing. Any other value reports success
     * without writing the output file.
     */
    private void executeFurtherAction(Uri sourceUri) {
        final int furtherAction = getIntent().getIntExtra(INT_ARG_FURTHER_ACTION,
                FURTHER_ACTION_COMPRESS);
        if (furtherAction == FURTHER_ACTION_CROP) {
            if (sourceUri != null) {
                cropImage(sourceUri);
            } else {
                // The camera's temporary file becomes the crop source.
                cropImage(Uri.fromFile(getTempImageFile()));
            }
        } else if (furtherAction == FURTHER_ACTION_COMPRESS) {
            if (sourceUri != null) {
                onFinish(compressImage(getFilePathFrom(sourceUri)));
            } else {
                onFinish(compressImage(getTempImageFile().getPath()));
            }
        } else {
            onFinish(true);
        }
    }

    /**
     * On success the reported path is the caller's output path from the intent, not the source
     * image. The callback runs before finish().
     */
    private void onFinish(boolean isSuccess) {
    	if (callBack != null){
    		callBack.onPickFinish(isSuccess ? getImageFile().getPath() : "");
    	}
       finish();
    }
    private void onActivityNotFound(Intent intent) {
        Log.e(TAG, "ActivityNotFoundException occurs on intent:" + intent.getAction());
        onFinish(false);
    }

    /**
     * Any launch failure is reported as a failed pick.
     */
    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_CONTENT_TYPE);
        intent.putExtra(EXTRA_KEY_RETURN_DATA, false);
        try {
            startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
        } catch (ActivityNotFoundException e) {
            onActivityNotFound(intent);
        }
    }

    private void takePhoto() {
    	// Flags 0 and 1 use CameraActivity. Flags 2 and 3 use the system camera, writing to the
    	// temporary file, with the tip overlay over it. Other values start nothing. A camera that
    	// cannot be started ends the picker as a failure.
    	switch(getIntent().getIntExtra(IMAGE_FLAG, IMAGE_FLAG_FRONT)){
    	case IMAGE_FLAG_FRONT:
    	case IMAGE_FLAG_BACK:
    		Intent intent1 = new Intent(this, CameraActivity.class);
    		// Forwards the same flag to CameraActivity.
    		intent1.putExtra(IMAGE_FLAG, getIntent().getIntExtra(IMAGE_FLAG, IMAGE_FLAG_FRONT));
            try {
                startActivityForResult(intent1, REQUEST_CODE_TAKE_PHOTO);
            } catch (ActivityNotFoundException e) {
                onActivityNotFound(intent1);
            }
    		
    		break;
    	case IMAGE_FLAG_HAND_FRONT:
    	case IMAGE_FLAG_HAND_BACK:
    		 Intent  intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
 	        // The full-size photo is written to the temporary file, and the result intent's data
 	        // is not read.
 	        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempImageFile()));
 	        intent.putExtra(EXTRA_KEY_RETURN_DATA, false);
	        try {
	            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
	        } catch (ActivityNotFoundException e) {
	            onActivityNotFound(intent);
	            return;
	        } catch (Exception e) {
	            onFinish(false);
	            return;
	        }
 	        // Queued only after the camera launched successfully.
 	        Message tip = mHandler.obtainMessage(SHOW_TIP_DIALOG);
 	        tip.getData().putInt("imgFlag", getIntent().getIntExtra(IMAGE_FLAG, IMAGE_FLAG_FRONT));
 	        mHandler.sendMessage(tip);
		}
    }
    
    /**
     * Adds a full-screen translucent window over the display, sized from the display metrics and
     * anchored at the top-left. The flags let the window report touches outside it without
     * blocking them for other windows.
     */
    private void showtakePhotoDialogTip(Context context,int imgFlag){
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ll = new LinearLayout(context);
		if (imgFlag == IMAGE_FLAG_HAND_FRONT)
			inflater.inflate(R.layout.take_photo_tip_dialog, ll);
		else
			inflater.inflate(R.layout.take_photo_tip_dialog2, ll);
		ImageView btn = (ImageView) ll.findViewById(R.id.take_photo_tip_dialog_btn);
		View.OnClickListener l = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The only place the overlay is removed, so it stays until its button is tapped.
				wm.removeView(ll);
			}
		};
		btn.setOnClickListener(l);
		WindowManager.LayoutParams llParams = new WindowManager.LayoutParams();
		llParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		llParams.format  = PixelFormat.TRANSLUCENT;
		llParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		llParams.gravity = Gravity.TOP|Gravity.LEFT;

		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);

		llParams.x = 0;
		llParams.y = 0;
		llParams.width = dm.widthPixels;
		llParams.height = dm.heightPixels;
		
		wm.addView(ll, llParams);
	}

    /**
     * The crop activity writes straight to the caller's output path. No data is returned, and the
     * result is handled as a success in onActivityResult.
     */
    private void cropImage(Uri sourceUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(sourceUri, IMAGE_CONTENT_TYPE);
        intent.putExtra("aspectX", 85);
        intent.putExtra("aspectY", 54);
        intent.putExtra("outputX", OUTPUT_AVATAR_SIZE);
        intent.putExtra("outputY", OUTPUT_AVATAR_SIZE);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra(EXTRA_KEY_RETURN_DATA, false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getImageFile()));
        try {
            startActivityForResult(intent, REQUEST_CODE_CROP_PHOTO);
        } catch (ActivityNotFoundException e) {
            onActivityNotFound(intent);
        }
    }

    /**
     * The path comes from the extras set in show(), so the output location is the same on every
     * step.
     */
    private File getImageFile() {
        return new File(getIntent().getStringExtra(IMAGE_FILE_PATH));
    }

    public static File getTempImageFile() {
        return new File(DEFAULT_DIRECTORY, IMAGE_TEMP_FILE_NAME);
    }

	/**
	 * Each side is ceiling-divided by PICK_IMAGE_MAX_SIZE and the larger quotient is used. For
	 * 3000 by 2000: the width gives 3000/1024 = 2 with a remainder, so 3, and the height gives 2,
	 * so the result is 3. A side of 1024 gives 1 and a side of 1025 gives 2. If the bounds decode
	 * failed, outHeight and outWidth are -1, the result is 0, and the decoder treats that as 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int heightSample = height / PICK_IMAGE_MAX_SIZE;
		if (height % PICK_IMAGE_MAX_SIZE > 0) {
			heightSample += 1;
		}
		int widthSample = width / PICK_IMAGE_MAX_SIZE;
		if (width % PICK_IMAGE_MAX_SIZE > 0) {
			widthSample += 1;
		}
		return Math.max(widthSample, heightSample);
	}

    /**
     * Resolves a content URI to a file path through the DATA column. A null cursor falls back to
     * the URI's own path, and an empty cursor yields null, which compressImage rejects.
     */
    private String getFilePathFrom(Uri uri) {
        final String[] projection = { MediaStore.Images.Media.DATA };
        String res = null;
        final ContentResolver cr = getContentResolver();
        final Cursor cursor = cr.query(uri, projection, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        }

        // Index 0 is valid because the projection has a single column.
        final int indexData = 0;
        try {
            if (cursor.moveToFirst()) {
                res = cursor.getString(indexData);
            }
        } finally {
            cursor.close();
        }

        return res;
    }

    /**
     * Two decode passes. The first reads only the bounds to choose the sample size, and the second
     * decodes the scaled bitmap. The bitmap is then written as JPEG at quality 50. Returns false
     * for an empty path, a file that does not decode, or an output file that cannot be written.
     */
    private boolean compressImage(String sourceFilePath) {
        if (TextUtils.isEmpty(sourceFilePath)) {
            return false;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, decode returns no bitmap and only fills outWidth and outHeight for
        // the sample-size choice.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourceFilePath, options);
        options.inSampleSize = calculateInSampleSize(options);
        // Must be cleared, or the second decode would also return no bitmap.
        options.inJustDecodeBounds = false;
        final Bitmap bitmap = BitmapFactory.decodeFile(sourceFilePath, options);
        if (bitmap == null) {
            return false;
        }

        // The stream overwrites any existing file at the output path and is closed even if writing
        // throws.
        try (FileOutputStream out = new FileOutputStream(getImageFile())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_RATE, out);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to compress image while writing it.");
        }

        return false;
    }
}
