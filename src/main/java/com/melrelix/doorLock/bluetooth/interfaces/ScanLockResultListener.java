package com.melrelix.doorLock.bluetooth.interfaces;

import com.melrelix.doorLock.bluetooth.MLockModule;

import java.util.List;

/**
 * The listener interface for receiving scanResult events.
 * The class that is interested in processing a scanResult
 * event implements this interface, and the object created
 * with that class is passed to a method that registers it.
 */
public interface ScanLockResultListener {
    /**
     * On go to scan result.
     *
     * @param modules the modules
     */
    void onScanLockResult(List<MLockModule> modules);
}
