package com.melrelix.doorLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import android.support.v7.widget.RecyclerView;

import com.melrelix.doorLock.db.entity.LockEntity;
import com.melrelix.doorLock.db.entity.LockTempPswEntity;
import com.melrelix.doorLock.db.manager.LockEntityManager;
import com.melrelix.doorLock.db.manager.LockTempPswManager;
import com.melrelix.doorLock.view.activity.MainActivity;
import com.melrelix.doorLock.view.activity.ScanActivity;
import com.melrelix.doorLock.view.activity.SetLockNameActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandInLock;

public class BindTest extends AppTest {

    /**
     * Clicks the scan icon and returns the ScanActivity that this click started, so callers can
     * work on its list; next() must find that activity as the one started after the click.
     */
    private ScanActivity openScan(MainActivity main) {
        main.findViewById(R.id.iv_scan_device).performClick();
        return next(main, ScanActivity.class);
    }

    @Test
    public void newLockIsBoundWithItsPasswordAndTemporaryPasswordsThenNamed() {
        // a stored lock reconnects first: the new lock gets a password set of its own
        storeLock("Front door", "AA:BB:CC:DD:EE:02", "222222");
        lock("Front door", "AA:BB:CC:DD:EE:02", "222222");
        StandInLock lock = lock("New door", MAC, null);
        MainActivity main = startMain();
        ScanActivity scan = openScan(main);
        RecyclerView list = scan.findViewById(R.id.rv_scan_list);
        assertEquals("New door", texts(list).get(0));

        // The first attempt types "123", three characters; the expected length toast and the null
        // bind password on the lock show that a short entry is stopped before anything is written.
        clickRow(list, 0);
        enter("123");
        assertEquals(scan.getString(R.string.input_bind_psw_length), toast());
        assertNull(lock.getBindPassword());

        clickRow(list, 0);
        enter("123456");
        assertEquals("123456", lock.getBindPassword());
        // get(0) takes the first row stored for MAC, so the test fails with an index error if the
        // bind saved nothing.
        LockEntity stored = LockEntityManager.getInstance().queryByMacAddress(MAC).get(0);
        assertEquals("123456", stored.getBindPsw());
        List<String> temp = new ArrayList<>();
        LockTempPswEntity entity;
        // Removes the stored temporary passwords for MAC one by one until the manager returns
        // null; the list keeps the order they came out in and no row is left behind for that lock.
        while ((entity = LockTempPswManager.getInstance().removeByMacAddress(MAC)) != null) {
            temp.add(entity.getTempOpenPsw());
        }
        // Comparing two lists checks both the passwords and their order against what the lock was
        // given.
        assertEquals(lock.getTempPasswords(), temp);
        // After a successful bind, the next started activity must be the naming screen.
        next(scan, SetLockNameActivity.class);
    }

    @Test
    public void scanScreenLeftAtOnceStartsNoScan() {
        MainActivity main = startMain();
        main.findViewById(R.id.iv_scan_device).performClick();
        // Builds the scan activity from the intent the click started, then pauses and stops it
        // straight after setup, before any delay passes.
        Robolectric.buildActivity(ScanActivity.class, shadowOf(main).getNextStartedActivity()).setup().pause().stop();
        // Lets 1.5 s pass so that any scan scheduled during setup would already have begun.
        idle(1500);
        // No scan may still be active on the default adapter's LE scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void lockBoundElsewhereAsksAgainAfterAWrongPassword() {
        lock("Their door", MAC, "654321");
        ScanActivity scan = openScan(startMain());
        RecyclerView list = scan.findViewById(R.id.rv_scan_list);
        clickRow(list, 0);
        // "111111" differs from the lock's "654321", so the bind-error toast is expected rather
        // than the length toast.
        enter("111111");
        assertEquals(scan.getString(R.string.input_bind_psw_error), toast());
        // The same prompt is expected to take a second entry; the correct password ends up stored
        // as the lock's bind password.
        enter("654321");
        assertEquals("654321", LockEntityManager.getInstance().queryByMacAddress(MAC).get(0).getBindPsw());
    }
}
