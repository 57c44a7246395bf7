/*
 * Robolectric tests of how MainActivity deals with a refused coarse location permission, and of
 * how PermissionHelper sorts permission results. Helpers deny location before start, set what the
 * shadow package manager reports for shouldShowRequestPermissionRationale, and feed the activity's
 * last request back through onRequestPermissionsResult. They then check and click the latest
 * AlertDialog. The rationale flag decides which dialog appears: with it, the refuse dialog leads
 * to a new request; without it, the manual-open dialog leads to a request with code 401. Cancel on
 * either dialog closes the app, and a grant starts one LE scan.
 */
package com.melrelix.doorLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.melrelix.doorLock.util.PermissionHelper;
import com.melrelix.doorLock.view.activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

public class PermissionTest extends AppTest {

    private static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Same values as PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
     */
    private static final int GRANTED = 0;
    private static final int DENIED = -1;

    private static MainActivity startRefused() {
        // Location is denied before startMain, so the activity's check at startup fails.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        return startMain();
    }

    private static void rationale(String permission, boolean show) {
        // Sets what shouldShowRequestPermissionRationale returns for this permission, and so which
        // dialog the activity shows after a denial.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(permission, show);
    }

    /** Answers the activity's last permission request as the system does. */
    private static PermissionsRequest answer(MainActivity main, int result) {
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Only one result is passed, so this fits requests for a single permission.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        return request;
    }

    /** Checks the shown dialog's text, then clicks one of its buttons. */
    private static void click(int message, int button) {
        // The cast means the activity's dialog must be the support AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(android.R.id.message);
        // The message resource is compared as its string, so a change of wording in the resource
        // still passes.
        assertEquals(RuntimeEnvironment.getApplication().getString(message), text.getText().toString());
        dialog.getButton(button).performClick();
        idle(0);
    }

    @Test
    public void refusedLocationIsAskedAgainThenManuallyAndScansOnceGranted() {
        MainActivity main = startRefused();
        assertEquals("扫描蓝牙门锁需要定位权限，请允许", toast());
        // Rationale is true when the denial arrives, so the activity should show the refuse
        // dialog.
        rationale(LOCATION, true);
        PermissionsRequest first = answer(main, DENIED);
        assertEquals(400, first.requestCode);
        click(R.string.permission_location_refuse, DialogInterface.BUTTON_POSITIVE);
        // A different request object shows that the positive button issued a fresh permission
        // request.
        assertNotSame(first, shadowOf(main).getLastRequestedPermission());
        // Without rationale, the next denial is treated as final and the manual-open dialog
        // appears.
        rationale(LOCATION, false);
        answer(main, DENIED);
        click(R.string.permission_manual_open, DialogInterface.BUTTON_POSITIVE);
        // Code 401 tells this request apart from the first request's 400.
        assertEquals(401, shadowOf(main).getLastRequestedPermission().requestCode);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // No scan may start while location is still refused.
        assertTrue(scanner.getScanCallbacks().isEmpty());
        answer(main, GRANTED);
        idle(1000);
        // Exactly one scan callback, so granting starts a single scan.
        assertEquals(1, scanner.getScanCallbacks().size());
    }

    @Test
    public void cancelOnEitherPermissionDialogClosesTheApp() {
        // Each pass starts a fresh activity. Rationale is true only for the refuse dialog's pass,
        // which selects the dialog that gets cancelled.
        for (int message : new int[]{R.string.permission_location_refuse, R.string.permission_manual_open}) {
            MainActivity main = startRefused();
            rationale(LOCATION, message == R.string.permission_location_refuse);
            answer(main, DENIED);
            click(message, DialogInterface.BUTTON_NEGATIVE);
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void helperSortsResultsIntoGrantedDeniedAndRefusedForGood() {
        // A plain Activity is enough because the helper only checks and requests permissions
        // through it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        PermissionHelper helper = PermissionHelper.getInstance();
        helper.setCallback(new PermissionHelper.Callback() {
            @Override
            public void onGranted(int requestCode, String[] permissions) {
                calls.add("granted " + requestCode);
            }

            @Override
            public void onDenied(int requestCode, String[] permissions, String[] deniedPermissions) {
                calls.add("denied " + Arrays.toString(deniedPermissions));
            }

            @Override
            public void onPermanentDenied(int requestCode, String[] permissions, String[] deniedPermissions, String[] refusedPermissions) {
                calls.add("refused " + Arrays.toString(deniedPermissions) + Arrays.toString(refusedPermissions));
            }
        });
        String camera = Manifest.permission.CAMERA;
        String[] both = {LOCATION, camera};
        // location is granted, the camera is not: asked for both, nothing decided yet
        helper.checkPermissions(activity, both, 7, R.string.permission_need_open);
        // Camera is missing, so the helper makes a request with code 7, and no callback fires
        // until a result comes in.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(calls.isEmpty());
        // Both granted gives onGranted with the request code.
        helper.handleResult(7, both, new int[]{GRANTED, GRANTED});
        rationale(LOCATION, true);
        rationale(camera, true);
        // Camera is denied but still has rationale, so it is only denied: onDenied lists just the
        // camera.
        helper.handleResult(7, both, new int[]{GRANTED, DENIED});
        rationale(camera, false);
        // Both denied, with rationale true for location and false for camera. deniedPermissions
        // holds both, and refusedPermissions holds only the camera, so onPermanentDenied fires.
        helper.handleResult(7, both, new int[]{DENIED, DENIED});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        // With both permissions now held, checkPermissions calls onGranted(8) directly and makes
        // no request.
        helper.checkPermissions(activity, both, 8, R.string.permission_need_open);
        // The list's order proves one callback per step, in the order the steps ran.
        assertEquals(Arrays.asList("granted 7", "denied [" + camera + "]",
                "refused [" + LOCATION + ", " + camera + "][" + camera + "]", "granted 8"), calls);
    }
}
