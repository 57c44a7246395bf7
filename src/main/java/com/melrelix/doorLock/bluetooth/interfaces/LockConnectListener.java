package com.melrelix.doorLock.bluetooth.interfaces;

import com.melrelix.doorLock.bluetooth.MLockModule;

/**
 * The listener interface for receiving lockConnect events.
 * The class that is interested in processing a lockConnect
 * event implements this interface, and the object created
 * with that class is passed to a method that registers it.
 * <p>
 * <p>
 * 电子锁链接变化回调
 */
public interface LockConnectListener {
    /**
     * Called when authentication of the given lock changes; isAuth tells whether the lock is now
     * authenticated.
     */
    void onAuthStateChange(boolean isAuth, MLockModule lock);

    /**
     * On bind lock.
     */
    void bindSetting(MLockModule lock);

    /**
     * Disconnect.
     */
    void disConnect();

    /**
     * Called with only the lock's MAC when writing the bind password fails.
     */
    void bindPswFail(String mac);
}
