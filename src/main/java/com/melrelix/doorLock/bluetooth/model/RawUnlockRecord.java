/*
 * Immutable value for one record parsed from the lock, tagged with the MAC it came from. toString
 * joins the three fields with spaces, for example "AA:BB:CC:DD:EE:01 H 1000".
 */
package com.melrelix.doorLock.bluetooth.model;

/**
 * 从锁读到的一条开锁记录；userType "H" 是蓝牙开锁，其他是钥匙开锁，unlockTime 是毫秒
 */
public class RawUnlockRecord {
    private final String macAddress;
    private final String userType;
    private final long unlockTime;

    public RawUnlockRecord(String macAddress, String userType, long unlockTime) {
        this.macAddress = macAddress;
        this.userType = userType;
        this.unlockTime = unlockTime;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getUserType() {
        return userType;
    }

    public long getUnlockTime() {
        return unlockTime;
    }

    @Override
    public String toString() {
        return macAddress + " " + userType + " " + unlockTime;
    }
}
