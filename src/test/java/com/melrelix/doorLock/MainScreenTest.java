/*
 * Robolectric tests of the main screen. Each test sets up the Bluetooth adapter, the package
 * manager's BLE feature or a stored lock through shadows, then starts MainActivity with AppTest's
 * startMain. Checks go through toasts, the activity's requests for a result, menu and key
 * handling, and the texts the screen shows. One test opens the naming screen alongside a running
 * MainActivity and checks that the new name reaches both the shown list and LockEntityManager's
 * stored row.
 */
package com.melrelix.doorLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.melrelix.doorLock.db.manager.LockEntityManager;
import com.melrelix.doorLock.view.activity.MainActivity;
import com.melrelix.doorLock.view.activity.SetLockNameActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowInstrumentation;

public class MainScreenTest extends AppTest {

    @Test
    public void bluetoothOffIsRequestedAndRequestedAgainWhenDeclined() {
        // The adapter is turned off before startMain, so the activity finds Bluetooth disabled
        // while it starts and asks to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ShadowActivity main = shadowOf(startMain());
        IntentForResult request = main.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Pins the request code the activity uses for its enable request.
        assertEquals(13, request.requestCode);
        // The shadow finds the earlier request by its intent and delivers the cancel to the
        // activity's onActivityResult. The activity is expected to toast and then ask again.
        main.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("蓝牙已关闭", toast());
        request = main.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // accepted: nothing more is asked
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is on before the OK result arrives, so no further request should follow;
        // null from getNextStartedActivityForResult shows that none was started.
        main.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertNull(main.getNextStartedActivityForResult());
    }

    @Test
    public void phoneWithoutBleIsToldAndTheAppCloses() {
        // Removing the LE feature before start makes the activity's support check fail.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity main = startMain();
        assertEquals("本机不支持低功耗蓝牙", toast());
        // isFinishing is true once the activity has called finish().
        assertTrue(main.isFinishing());
    }

    /** The naming screen as ScanActivity starts it, given a name and closed with its "complete". */
    private static void name(String typed) {
        // The extra keys must stay in step with the ones the naming screen reads, or it gets no
        // MAC and no old name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetLockNameActivity.class)
                .putExtra("macAddress", MAC).putExtra("lockName", "Lock A");
        SetLockNameActivity naming = Robolectric.buildActivity(SetLockNameActivity.class, intent).setup().get();
        ((EditText) naming.findViewById(R.id.et_set_lock_name)).setText(typed);
        naming.findViewById(R.id.tv_set_lock_name).performClick();
        idle(100);
        // The screen finishing shows that the click was handled as a completed rename.
        assertTrue(naming.isFinishing());
    }

    @Test
    public void nameReachesTheListAndTheDatabaseAndEmptyGivesDoorLock() {
        // The stored name matches the "Lock A" the naming helper passes as the old name, so the
        // test can check that it is replaced.
        storeLock("Lock A", MAC, "123456");
        MainActivity main = startMain();
        // MainActivity is already running and is not restarted, so the new name must reach its
        // list while it stays open.
        name("Front door");
        List<String> shown = texts(main);
        assertTrue(shown.contains("Front door"));
        assertFalse(shown.contains("Lock A"));
        assertEquals("Front door", LockEntityManager.getInstance().queryByMacAddress(MAC).get(0).getLockName());
        // A whitespace-only name is expected to fall back to "Door_lock" in both the list and the
        // database.
        name("  ");
        assertTrue(texts(main).contains("Door_lock"));
        assertEquals("Door_lock", LockEntityManager.getInstance().queryByMacAddress(MAC).get(0).getLockName());
    }

    @Test
    public void addItemToastsAndBackMovesTheAppToTheBackground() {
        // a phone's screen is in touch mode: no view holds the focus that would take the key
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        MainActivity main = startMain();
        // clickMenuItem returns true only when the item exists and the click was handled.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_add));
        assertEquals("tianjia", toast());
        // Both the down and up events are sent because Activity's default back handling acts on
        // the up event of a tracked down event.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(main).isTaskMovedToBack());
        // The activity is moved to the background rather than finished.
        assertFalse(main.isFinishing());
    }
}
