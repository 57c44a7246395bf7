/*
 * Reports whether the phone can use BLE. A missing adapter or a missing LE feature is checked
 * first and wins over the on/off state, so a phone without LE support reports BLE_NOT_SUPPORT even
 * with Bluetooth switched on.
 */
package com.melrelix.doorLock.bluetooth.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.melrelix.doorLock.bluetooth.enums.BluetoothState;

public class BluetoothStateChecker {

    /**
     * 检测手机是否支持BLE，以及蓝牙是否打开
     */
    public static BluetoothState checkState(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BluetoothState.BLE_NOT_SUPPORT;
        }
        return adapter.isEnabled() ? BluetoothState.BLUETOOTH_ON : BluetoothState.BLUETOOTH_OFF;
    }
}
