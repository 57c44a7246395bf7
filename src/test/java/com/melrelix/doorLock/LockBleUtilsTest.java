/*
 * Checks LockBleUtils' standalone helpers: hex output, firmware and unlock-record parsing,
 * generation of five six-digit temporary passwords, and how five passwords are split across two
 * indexed strings.
 */
package com.melrelix.doorLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrelix.doorLock.bluetooth.model.RawUnlockRecord;
import com.melrelix.doorLock.bluetooth.utils.LockBleUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LockBleUtilsTest extends AppTest {

    @Test
    public void lockAnswersAreParsed() {
        assertEquals("323436383A3C", LockBleUtils.bytesToHex(new byte[]{0x32, 0x34, 0x36, 0x38, 0x3A, 0x3C}));
        // Bytes are read unsigned, in upper case, two digits each: 0 gives "00" and (byte) 0xFF
        // gives "FF".
        assertEquals("00FF", LockBleUtils.bytesToHex(new byte[]{0, (byte) 0xFF}));
        // The trailing space is trimmed off the firmware text.
        assertEquals("V1.0.2", LockBleUtils.parseFirmwareVersion("V1.0.2 ".getBytes()));
        byte[] text = "K1700000000000".getBytes();
        // copyOf adds one zero byte after the text; the parser must ignore it, taking the first
        // character as user type and the rest as milliseconds.
        byte[] last = Arrays.copyOf(text, text.length + 1);
        RawUnlockRecord record = LockBleUtils.parseUnlockRecord(MAC, last);
        assertEquals("K", record.getUserType());
        assertEquals(1700000000000L, record.getUnlockTime());
        assertEquals(MAC, record.getMacAddress());
    }

    @Test
    public void fivePasswordsAreWrittenTwoThenThree() {
        List<String> passwords = LockBleUtils.generateTempPasswords();
        assertEquals(5, passwords.size());
        for (String password : passwords) {
            // Each generated password must be exactly six digits.
            assertTrue(password.matches("\\d{6}"));
        }
        List<String> five = Arrays.asList("1", "2", "3", "4", "5");
        // Index 0 takes the first two passwords and index 1 the last three, each written as
        // "index:" followed by the passwords joined by commas.
        assertEquals("0:1,2", LockBleUtils.buildPasswordString(0, five));
        assertEquals("1:3,4,5", LockBleUtils.buildPasswordString(1, five));
    }
}
