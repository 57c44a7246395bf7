/*
 * Single-method callback reporting an operation's success flag together with a BluetoothException.
 */
package com.melrelix.doorLock.bluetooth.interfaces;

import com.melrelix.doorLock.bluetooth.BluetoothException;

public interface LockOperationCallback {
    void onOperation(boolean isSucceed, BluetoothException exception);
}
