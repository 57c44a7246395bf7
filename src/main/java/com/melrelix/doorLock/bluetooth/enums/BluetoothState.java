/*
 * The three outcomes of the phone Bluetooth check, ordered from unsupported to on.
 */
package com.melrelix.doorLock.bluetooth.enums;

/**
 * 手机蓝牙的状态
 */
public enum BluetoothState {
    BLE_NOT_SUPPORT,
    BLUETOOTH_OFF,
    BLUETOOTH_ON
}
