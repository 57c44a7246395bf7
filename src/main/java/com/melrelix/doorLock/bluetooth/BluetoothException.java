package com.melrelix.doorLock.bluetooth;

/**
 * A Bluetooth failure with the code that tells it apart, e.g. 6200 disconnect, 6201 connect fail.
 */
public class BluetoothException extends Exception {

    public BluetoothException(int code, String message) {
        // Message starts with the code, e.g. "6201 connect fail".
        super(code + " " + message);
    }
}
