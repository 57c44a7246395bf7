package com.melrelix.doorLock.callback;

/**
 * Reports the outcome of an operation as success or failure, with no data.
 */
public interface LockCallback {
    void onSuccess();
    void onFailure();
}
