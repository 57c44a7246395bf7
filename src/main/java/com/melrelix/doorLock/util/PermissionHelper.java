/*
 * One shared helper runs one permission request at a time. checkPermissions stores the activity,
 * permissions and request code, then either reports success at once or asks the system.
 * handleResult takes the result arrays and sorts the answer into one of the three callbacks.
 * requestAgain reuses the stored values, so it needs an earlier checkPermissions, and setCallback
 * must come first, because every path calls the callback without a null check.
 */
package com.melrelix.doorLock.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限：检查、请求，并把结果分成允许、拒绝、永久拒绝（不再询问）三种回调
 */
public class PermissionHelper {

    public interface Callback {
        void onGranted(int requestCode, String[] permissions);

        void onDenied(int requestCode, String[] permissions, String[] deniedPermissions);

        void onPermanentDenied(int requestCode, String[] permissions, String[] deniedPermissions, String[] refusedPermissions);
    }

    /**
     * Its fields hold the latest request, so a second checkPermissions replaces the first one's
     * activity and permissions.
     */
    private static PermissionHelper instance;
    private Callback callback;
    private Activity activity;
    private String[] permissions;
    private int requestCode;

    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * 都已允许时直接回调 onGranted，否则提示 rationaleRes 并请求权限
     */
    public void checkPermissions(Activity activity, String[] permissions, int requestCode, int rationaleRes) {
        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
        // Stops at the first missing permission, shows the rationale toast once and requests the
        // whole set, including permissions already granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ToastUtils.showToast(activity.getString(rationaleRes));
                requestPermissions(requestCode);
                return;
            }
        }
        // Reached only when every permission is already granted; the system is not asked.
        callback.onGranted(requestCode, permissions);
    }

    public void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        // grantResults is read at the same index, so it must be at least as long as permissions;
        // an empty permissions array ends in onGranted.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                // 拒绝后不再显示说明，说明用户选了“不再询问”
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    refused.add(permissions[i]);
                }
            }
        }
        // Priority is all granted, then denied with none permanent, then permanent. For example,
        // one permission refused for good plus one plainly denied gives onPermanentDenied, with
        // both in denied and one in refused.
        if (denied.isEmpty()) {
            callback.onGranted(requestCode, permissions);
        } else if (refused.isEmpty()) {
            callback.onDenied(requestCode, permissions, denied.toArray(new String[0]));
        } else {
            callback.onPermanentDenied(requestCode, permissions, denied.toArray(new String[0]), refused.toArray(new String[0]));
        }
    }

    public void requestAgain() {
        requestPermissions(requestCode);
    }

    /**
     * Uses the stored activity and permissions with the code passed in, not the stored code.
     */
    public void requestPermissions(int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
