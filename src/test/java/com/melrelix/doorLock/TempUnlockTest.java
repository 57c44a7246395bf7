/*
 * Runs a temporary unlock end to end against a StandInLock. A bound lock's detail screen is opened
 * first, then the second page of vp_main lists nearby locks, and passwords are typed for the row.
 * A wrong password leaves the lock shut. A right one opens it and is used up. A repeat reports the
 * lock already open without using the remaining password.
 */
package com.melrelix.doorLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.melrelix.doorLock.bluetooth.BaseBleManager;
import com.melrelix.doorLock.view.activity.LockDetailActivity;
import com.melrelix.doorLock.view.activity.MainActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import standin.StandInLock;

public class TempUnlockTest extends AppTest {

    @Test
    public void temporaryPasswordOpensANearbyLockOnce() {
        StandInLock lock = new StandInLock("Their door", MAC, "654321", 80, "V1.0.2",
                Collections.<StandInLock.Record>emptyList(), Arrays.asList("111111", "222222"));
        // a bound lock's detail screen was opened first; it sets its own unlock listener
        storeLock("Front door", "AA:BB:CC:DD:EE:02", "123456");
        lock("Front door", "AA:BB:CC:DD:EE:02", "123456");
        MainActivity main = startMain();
        clickRow((RecyclerView) main.findViewById(R.id.rv_content_list), 0);
        next(main, LockDetailActivity.class);
        ((ViewPager) main.findViewById(R.id.vp_main)).setCurrentItem(1);
        idle(1000);
        RecyclerView list = main.findViewById(R.id.rv_scan_list);
        assertEquals("Their door", texts(list).get(0));

        clickRow(list, 0);
        enter("999999");
        assertEquals(main.getString(R.string.open_lock_fail), toast());
        assertFalse(lock.isOpen());

        clickRow(list, 0);
        enter("222222");
        assertEquals(main.getString(R.string.open_lock_success), toast());
        assertTrue(lock.isOpen());
        // Of "111111" and "222222", only the password that opened the lock is removed.
        assertEquals(Collections.singletonList("111111"), lock.getTempPasswords());
        // No connection to the lock's MAC is left in BaseBleManager.gatts after the unlock.
        assertFalse(BaseBleManager.gatts.containsKey(MAC));

        clickRow(list, 0);
        enter("111111");
        assertEquals(main.getString(R.string.lock_already_open), toast());
        // The list is unchanged, so no unlock command with "111111" reached the lock.
        assertEquals(Collections.singletonList("111111"), lock.getTempPasswords());
    }
}
