/*
 * Builds full-screen window backgrounds from drawable resources and applies them with a
 * translucent status bar. setWindowBackground fills a static name-to-drawable cache on its first
 * call by running formatBgImage for each name in bgNameArr, then looks up the requested name.
 * formatBgImage scales a resource bitmap to the screen width and places it at the top of a
 * screen-height bitmap. The cache is built once, using the activity of that first call.
 */
package io.dcloud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.jaeger.library.StatusBarUtil;

import java.util.HashMap;

public class StatusBarTools {
	
	/**
	 * Only these names are cached; any other name yields no background.
	 */
	public static final String[] bgNameArr = new String[]{"headerbg_default", "headerbg0"};
	
	public static HashMap<String, Drawable> bgMap = new HashMap<String, Drawable>();
	
	/**
	 * Returns null for a null or empty name.
	 */
	public static Drawable formatBgImage(Activity mActivity, String bgName) {
		if (bgName == null || "".equals(bgName)) {
			return null;
		}
		//获取此bgName所对应的资源ID
		int resId = mActivity.getResources().getIdentifier( bgName , "drawable", mActivity.getPackageName());
		//根据获取的资源ID把图片读入到Bitmap中
		Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), resId);
		//创建一个DisplayMetrics对象
		DisplayMetrics metric = new DisplayMetrics();
		//给metric赋值
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);

		//启用一个矩阵用于操作Bitmap
		Matrix matrix = new Matrix();
		// Uniform scale to match screen width; a 540 px image on a 1080 px screen gives 2.0,
		// doubling height too.
		float scale = metric.widthPixels/(float)bmp.getWidth();
		//scale为缩放因子
		matrix.postScale(scale, scale);
		Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		// Screen-height canvas; rows below the scaled image stay transparent, and taller images
		// are cropped at the bottom.
		Bitmap bitmap = Bitmap.createBitmap(resizeBmp.getWidth(), metric.heightPixels, resizeBmp.getConfig()) ;
		//把缩放后的图片画到屏幕高度的bitmap上
		Paint paint = new Paint();
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(resizeBmp, 0, 0, paint);
		return new BitmapDrawable(bitmap);
	}

	public static void setWindowBackground(Activity mActivity, String bgName) {
		if (bgName == null || "".equals(bgName)) {
			return;
		}
		// Filled only while empty, so each listed name is decoded once with the first caller's
		// screen metrics.
		if (bgMap.isEmpty()) {
			for(String tempBgName : bgNameArr) {
				bgMap.put(tempBgName, formatBgImage(mActivity, tempBgName));
			}
		}
		Drawable drawable = bgMap.get(bgName);
		// Unknown names leave the window and status bar unchanged.
		if (drawable != null) {
			mActivity.getWindow().setBackgroundDrawable(drawable);
			// 100 is the status bar alpha passed to StatusBarUtil.
			StatusBarUtil.setTranslucent(mActivity, 100);
		}
	}


}
