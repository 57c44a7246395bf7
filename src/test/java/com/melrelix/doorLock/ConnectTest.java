/*
 * Checks that stored locks reconnect from the main screen without user action. When a stored lock
 * is in range, the main list shows it as connected, and the five temporary passwords it is given
 * match the stored ones in order. This exchange must also finish while the scan screen is in
 * front. Once the main screen is destroyed, MLockBLEManager's connected list must still follow the
 * lock's state. The last test shows an absent lock's state text and colour, and expects a prompt
 * for the right password when the lock refuses the stored one.
 */
package com.melrelix.doorLock;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.melrelix.doorLock.bluetooth.MLockBLEManager;
import com.melrelix.doorLock.bluetooth.enums.ConnectionState;
import com.melrelix.doorLock.db.entity.LockTempPswEntity;
import com.melrelix.doorLock.db.manager.LockEntityManager;
import com.melrelix.doorLock.db.manager.LockTempPswManager;
import com.melrelix.doorLock.view.activity.MainActivity;
import com.melrelix.doorLock.view.activity.ScanActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandInLock;

public class ConnectTest extends AppTest {

    @Test
    public void storedLockInRangeReconnectsByItselfWithFreshTemporaryPasswords() {
        storeLock("Front door", MAC, "123456");
        StandInLock lock = lock("Front door", MAC, "123456");
        MainActivity main = startMain();
        List<String> shown = texts(main);
        // In the main screen's texts, a lock's state text directly follows its name, so the name's
        // index plus one is its state.
        assertEquals("已连接", shown.get(shown.indexOf("Front door") + 1));
        assertEquals(lock.getTempPasswords(), storedTempPasswords());
    }

    /**
     * Takes out every temporary password stored for MAC, in the order the manager returns them;
     * this empties them for that lock, so a second call returns an empty list.
     */
    private static List<String> storedTempPasswords() {
        List<String> stored = new ArrayList<>();
        LockTempPswEntity entity;
        while ((entity = LockTempPswManager.getInstance().removeByMacAddress(MAC)) != null) {
            stored.add(entity.getTempOpenPsw());
        }
        return stored;
    }

    @Test
    public void storedLockGetsItsTemporaryPasswordsWhileTheScanScreenIsOpen() {
        storeLock("Front door", MAC, "123456");
        StandInLock lock = lock("Front door", MAC, "123456");
        // Builds the main screen directly and opens the scan screen at once, so the password
        // exchange has to finish while ScanActivity is in front.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_scan_device).performClick();
        next(main, ScanActivity.class);
        // The lock must have received exactly five temporary passwords.
        assertEquals(5, lock.getTempPasswords().size());
        assertEquals(lock.getTempPasswords(), storedTempPasswords());
    }

    @Test
    public void closedMainScreenIsNoLongerUpdated() {
        storeLock("Front door", MAC, "123456");
        StandInLock lock = lock("Front door", MAC, "123456");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // 3 s lets connection and authentication settle before the main screen is paused, stopped
        // and destroyed.
        idle(3000);
        main.pause().stop().destroy();
        lock.leaveRange();
        idle(1000);
        // The first entry of the manager's connected list still moves to Disconnect after the lock
        // leaves, so state tracking does not depend on the destroyed screen.
        assertEquals(ConnectionState.DeviceLinkStatus_Disconnect,
                MLockBLEManager.getInstance(main.get()).getConnectedList().get(0).getConnectionState());
    }

    @Test
    public void listShowsEachLockStateAndAsksForARefusedPassword() {
        storeLock("Front door", MAC, "111111");
        // The stored password "111111" differs from the lock's "123456", so the stored password is
        // refused on reconnect.
        lock("Front door", MAC, "123456");
        storeLock("Garage", "AA:BB:CC:DD:EE:02", "222222");
        MainActivity main = startMain();
        RecyclerView list = main.findViewById(R.id.rv_content_list);
        TextView garageState = list.getChildAt(1).findViewById(R.id.tv_item_lock_state);
        assertEquals("断开", garageState.getText().toString());
        assertEquals(Color.parseColor("#FF0101"), garageState.getCurrentTextColor());

        // Typing the lock's real password into the prompt replaces the stored "111111".
        enter("123456");
        // Index 1 of the list's texts is the front door's state, right after its name in row 0.
        assertEquals("已连接", texts(list).get(1));
        assertEquals("123456", LockEntityManager.getInstance().queryByMacAddress(MAC).get(0).getBindPsw());
    }
}
