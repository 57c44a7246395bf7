/*
 * Checks that a lock stored before start is listed under the two tab titles, with the status text
 * "断开" shown right after its name.
 */
package com.melrelix.doorLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrelix.doorLock.view.activity.MainActivity;

import java.util.List;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void storedLockIsListedDisconnectedUnderTheTwoTabs() {
        storeLock("Front door", MAC, "123456");
        MainActivity main = startMain();
        List<String> shown = texts(main);
        assertTrue(shown.contains("门锁"));
        assertTrue(shown.contains("临时开锁"));
        int name = shown.indexOf("Front door");
        assertEquals("断开", shown.get(name + 1));
    }
}
