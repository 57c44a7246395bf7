/*
 * Turns lock replies into values and app data into command strings. Lookup by MAC ties scan
 * results to stored locks, the parsers decode bytes the lock sends, and the password helpers
 * produce five codes that are then written in two parts. Only the random generator is kept between
 * calls.
 */
package com.melrelix.doorLock.bluetooth.utils;

import android.text.TextUtils;

import com.melrelix.doorLock.bluetooth.BaseBleManager;
import com.melrelix.doorLock.bluetooth.MLockModule;
import com.melrelix.doorLock.bluetooth.MLockModuleOperate;
import com.melrelix.doorLock.bluetooth.constants.BleUuids;
import com.melrelix.doorLock.bluetooth.interfaces.LockOperationCallback;
import com.melrelix.doorLock.bluetooth.model.RawUnlockRecord;
import com.melrelix.doorLock.db.entity.UnlockRecord;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 锁协议的解析和拼装（协议见 MLockModuleOperate）
 */
public class LockBleUtils {

    /**
     * Five codes: buildPasswordString sends two in the first write and the remaining three in the
     * second.
     */
    private static final int TEMP_PASSWORD_COUNT = 5;
    /**
     * One shared SecureRandom, so every code comes from a cryptographically strong source.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * 按 MAC 找锁，没有时返回 null
     */
    public static MLockModule findModule(List<MLockModule> list, String mac) {
        // A null list or MAC gives null rather than throwing; the MAC comparison is
        // case-sensitive.
        if (list == null || mac == null) {
            return null;
        }
        for (MLockModule module : list) {
            if (mac.equals(module.getMacAddress())) {
                return module;
            }
        }
        return null;
    }

    /**
     * 大写十六进制，例如开锁状态 "323436383A3C"
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // Null input gives an empty string.
        if (bytes != null) {
            for (byte b : bytes) {
                // Masking to 0..255 makes negative bytes print as two digits; for example, (byte)
                // -1 gives "FF".
                builder.append(String.format("%02X", b & 0xFF));
            }
        }
        return builder.toString();
    }

    public static String parseFirmwareVersion(byte[] bytes) {
        // trim strips spaces and control bytes such as trailing NULs around the version text.
        return new String(bytes, StandardCharsets.US_ASCII).trim();
    }

    /**
     * userType(1) + 时间(毫秒) + 结尾字节，结尾字节为 0 是最后一条
     */
    public static RawUnlockRecord parseUnlockRecord(String mac, byte[] bytes) {
        // Byte 0 is the user type and bytes 1 to length-2 are the decimal time; the last byte, the
        // more-records flag, is skipped. For example, "H1000" plus a flag byte gives type H and
        // time 1000. Input shorter than 3 bytes, or a time that isn't digits, throws.
        String userType = new String(bytes, 0, 1, StandardCharsets.US_ASCII);
        long time = Long.parseLong(new String(bytes, 1, bytes.length - 2, StandardCharsets.US_ASCII));
        return new RawUnlockRecord(mac, userType, time);
    }

    /**
     * 五个六位数字的临时密码
     */
    public static ArrayList<String> generateTempPasswords() {
        ArrayList<String> passwords = new ArrayList<>();
        for (int i = 0; i < TEMP_PASSWORD_COUNT; i++) {
            // nextInt(1000000) gives 0..999999, and %06d keeps leading zeros, so 42 becomes
            // "000042". Codes can repeat.
            passwords.add(String.format(Locale.US, "%06d", random.nextInt(1000000)));
        }
        return passwords;
    }

    /**
     * 第 0 次写 list[0..1]，第 1 次写 list[2..4]，例如 "0:123456,654321"
     */
    public static String buildPasswordString(int index, List<String> list) {
        // Any index other than 0 takes from item 2 to the end, so index 1 with five codes gives
        // "1:c3,c4,c5". The list needs at least 2 items or subList throws.
        List<String> part = index == 0 ? list.subList(0, 2) : list.subList(2, list.size());
        return index + ":" + TextUtils.join(",", part);
    }

    /**
     * 用绑定密码解绑，结果回调到 module 的 operationCallback
     */
    public static void unbindModule(MLockModule module, LockOperationCallback callback) {
        // Stored on the module before the write, because the result arrives later through its
        // operationCallback.
        module.setOperateType("UnT");
        module.setOperationCallback(callback);
        MLockModuleOperate.writeBindPsw(module.getMacAddress(), "H", "UnT", module.getPassword());
    }

    /**
     * 向锁请求本地还没有保存的（更新的）开锁记录
     */
    public static void requestUnlockRecords(String mac, List<UnlockRecord> stored) {
        // Sends the count already stored so that the lock replies with only newer records; null
        // counts as zero, and 12 stored records send "R12".
        int count = stored == null ? 0 : stored.size();
        BaseBleManager.getInstance().writeCharacteristic(mac, BleUuids.SERVICE, BleUuids.UNLOCK_RECORD,
                ("R" + count).getBytes(StandardCharsets.US_ASCII));
    }
}
