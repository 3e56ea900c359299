/*
 * Carries the picker's result, an output path or empty text, to the caller.
 */
package com.welvitor.camera.activity;

public interface ImagePickFinishCallBack {
	public void onPickFinish(String imagePath);
}
