/*
 * Checks the two database managers directly. LockEntityManager saves a lock or updates the row
 * with the same MAC, and removes one row per call, returning it or null. LockTempPswManager keeps
 * each password once per lock and hands them out one at a time in insertion order, per the
 * expected results.
 */
package com.melrelix.doorLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melrelix.doorLock.db.entity.LockEntity;
import com.melrelix.doorLock.db.entity.LockTempPswEntity;
import com.melrelix.doorLock.db.manager.LockEntityManager;
import com.melrelix.doorLock.db.manager.LockTempPswManager;

import org.junit.Test;

public class DatabaseTest extends AppTest {

    @Test
    public void locksAreSavedOrUpdatedByMacAndRemovedOneRowAtATime() {
        LockEntityManager locks = LockEntityManager.getInstance();
        storeLock("Front door", MAC, "123456");
        LockEntity stored = locks.queryByMacAddress(MAC).get(0);
        stored.setLockName("Back door");
        // Saving the entity loaded for MAC updates its row instead of adding one, so the table
        // still holds one lock.
        locks.saveOrUpdate(stored);
        assertEquals(1, locks.loadAll().size());
        assertEquals("Back door", locks.queryByMacAddress(MAC).get(0).getLockName());

        storeLock("Garage", "AA:BB:CC:DD:EE:02", "222222");
        // The first remove for MAC returns the renamed row, the second finds none and returns
        // null; the garage row is untouched.
        assertEquals("Back door", locks.removeByMacAddress(MAC).getLockName());
        assertNull(locks.removeByMacAddress(MAC));
        assertEquals(1, locks.loadAll().size());
    }

    @Test
    public void temporaryPasswordsAreKeptOncePerLockAndTakenOneAtATime() {
        LockTempPswManager passwords = LockTempPswManager.getInstance();
        // insertIfAbsent returns true when it adds a row and false for a MAC and password pair
        // already present.
        assertTrue(passwords.insertIfAbsent(new LockTempPswEntity(null, MAC, "111111")));
        assertFalse(passwords.insertIfAbsent(new LockTempPswEntity(null, MAC, "111111")));
        // The same password under another MAC, or another password under the same MAC, counts as
        // new.
        assertTrue(passwords.insertIfAbsent(new LockTempPswEntity(null, "AA:BB:CC:DD:EE:02", "111111")));
        assertTrue(passwords.insertIfAbsent(new LockTempPswEntity(null, MAC, "222222")));

        // Removes for MAC return "111111" then "222222", the order they were inserted, then null;
        // the other lock's password is still there afterwards.
        assertEquals("111111", passwords.removeByMacAddress(MAC).getTempOpenPsw());
        assertEquals("222222", passwords.removeByMacAddress(MAC).getTempOpenPsw());
        assertNull(passwords.removeByMacAddress(MAC));
        assertEquals("111111", passwords.removeByMacAddress("AA:BB:CC:DD:EE:02").getTempOpenPsw());
    }
}
