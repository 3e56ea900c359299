package com.welvitor.nativeToast;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts through one reused Toast, so that quick calls replace its text rather than queue.
 */
public class BToast {
    private static Toast toast;

    public static void showText(Context context, String text) {
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }
}
