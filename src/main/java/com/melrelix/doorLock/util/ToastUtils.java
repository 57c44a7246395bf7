/*
 * Shows short toasts through a single cached Toast, so repeated calls update its text and show it
 * again instead of creating new toasts.
 */
package com.melrelix.doorLock.util;

import android.widget.Toast;

import com.melrelix.doorLock.LockApp;

public class ToastUtils {

    private static Toast toast;

    public static void showToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(LockApp.getInstance(), msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }
}
