/*
 * Launches ClipImageActivity from the given activity with both paths and the fixed value 3.
 */
package com.welvitor.clipimage;

import android.app.Activity;

public class Helper {

    public void jump(Activity mActivity, String filePath, String outPutPath){
        ClipImageActivity.startActivity(mActivity, filePath, outPutPath, 3);
    }


}
