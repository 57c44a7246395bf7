package com.melrelix.doorLock.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.melrelix.doorLock.bluetooth.constants.BleUuids;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * 门锁的读写命令，都经过 BaseBleManager 的请求队列。协议是明文 ASCII：
 * <ul>
 * <li>AUTHENTICATION 写 "AUTH" + MAC：连接后的认证，锁只接受写着自己 MAC 的认证。</li>
 * <li>BIND_PASSWORD 写 userType(1) + operateType(3) + 密码。"UpT" 绑定：锁还没有密码时记下它，
 * 有密码时要相同；"Aut" 认证：要与锁的绑定密码相同；"UnT" 解绑：相同时锁清掉绑定密码。
 * 密码不对时锁回状态 0x82。</li>
 * <li>TEMP_PASSWORD 写 index + ":" + 用 "," 隔开的临时密码（LockBleUtils.buildPasswordString）；
 * index 为 0 时锁先清掉以前的临时密码。</li>
 * <li>LOCK_OPERATION 写 userType(1) + operate(6, "UnLoCk" 开锁 / "UpLoCk" 合锁) + n(3 位十进制)
 * + userType2(1) + 密码。userType "H" 用绑定密码，"S" 用临时密码（用过即作废）。
 * 成功后锁通知 LOCK_STATUS；拒绝时回状态 0x83。</li>
 * <li>LOCK_STATUS 读或通知 6 个字节：十六进制 "323436383A3C" 是开，"222426282A2C" 是合。</li>
 * <li>ELECTRIC_QUANTITY 读 1 个字节，电量百分比；FIRMWARE_VERSION 读版本号文字。</li>
 * <li>UNLOCK_RECORD 写 "A" + userType(1) + 时间(毫秒)：给锁添加一条开锁记录；
 * 写 "R" + 已保存的条数：请求更新的记录。锁没有记录回 0x81，已经是最新回 0x80，
 * 否则每条记录通知一次：userType(1) + 时间(毫秒) + 结尾字节（1 后面还有，0 最后一条）。</li>
 * </ul>
 */
public class MLockModuleOperate {

    // 最近一次锁操作："UnLoCk" 开锁, "UpLoCk" 合锁
    public static String lockOperateType = "";
    // 最近一次开锁的用户类型，开锁成功后写入开锁记录
    public static String sUnlockType = "H";

    /**
     * Non-ASCII characters are sent as '?', because that is how US_ASCII encodes them.
     */
    private static void write(String mac, UUID characteristic, String value) {
        BaseBleManager.getInstance().writeCharacteristic(mac, BleUuids.SERVICE, characteristic,
                value.getBytes(StandardCharsets.US_ASCII));
    }

    private static void read(String mac, UUID characteristic) {
        BaseBleManager.getInstance().readCharacteristic(mac, BleUuids.SERVICE, characteristic);
    }

    public static void writeAuthenticationForConnect(MLockModule module) {
        write(module.getMacAddress(), BleUuids.AUTHENTICATION, "AUTH" + module.getMacAddress());
    }

    public static void readElectricQuantity(String mac) {
        read(mac, BleUuids.ELECTRIC_QUANTITY);
    }

    public static void readFirmwareVersion(String mac) {
        read(mac, BleUuids.FIRMWARE_VERSION);
    }

    public static void readLockStatus(String mac) {
        read(mac, BleUuids.LOCK_STATUS);
    }

    /**
     * 本地打开（关闭）通知，并把开关写进特征值的通知描述符
     */
    public static void setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        // The local call only passes notifications on to the app; writing the descriptor is what
        // makes the lock send them. Both are needed.
        gatt.setCharacteristicNotification(characteristic, enable);
        BaseBleManager.getInstance().writeDescriptor(gatt.getDevice().getAddress(), BleUuids.SERVICE,
                characteristic.getUuid(), BleUuids.NOTIFY_DESCRIPTOR,
                enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    public static void writeBindPsw(String mac, String userType, String operateType, String psw) {
        write(mac, BleUuids.BIND_PASSWORD, userType + operateType + psw);
    }

    public static void writeTempUnlockPsw(String mac, String psw) {
        write(mac, BleUuids.TEMP_PASSWORD, psw);
    }

    public static void unlock(String userType, String operate, int n, String userType2, String psw, String mac) {
        // These are static, so they hold only the latest operation across all locks; they are set
        // before the write, so they are in place when the lock replies.
        lockOperateType = operate;
        sUnlockType = userType;
        // n is padded to three digits, e.g. unlock("H", "UnLoCk", 1, "H", "123456", mac) writes
        // "HUnLoCk001H123456"; from 1000 up it takes four digits and moves the later fields.
        write(mac, BleUuids.LOCK_OPERATION,
                userType + operate + String.format(Locale.US, "%03d", n) + userType2 + psw);
    }

    public static void writeUnlockRecord(String mac, String unlockType) {
        // Uses the phone's clock, e.g. "AH" followed by 13 millisecond digits.
        write(mac, BleUuids.UNLOCK_RECORD, "A" + unlockType + System.currentTimeMillis());
    }
}
