package com.melrelix.doorLock.bluetooth.interfaces;

/**
 * The listener interface for receiving onUnlock events.
 * The class that is interested in processing a onUnlock
 * event implements this interface, and the object created
 * with that class is passed to a method that registers it.
 * <p>
 * <p>
 * 开锁的回调
 */
public interface OnUnlockListener {

    /**
     * @param mac the mac of lock
     */
    void lockSuccess(String mac);

    /**
     * @param mac the mac of lock
     */
    void lockFailure(String mac);

    /**
     * @param mac the mac of lock
     */
    void unlockSuccess(String mac);

    /**
     * @param mac the mac of lock
     */
    void unlockFailure(String mac);

    /**
     * 读取锁的开关状态
     *
     * @param mac    the mac of lock
     * @param isOpen 开关状态
     */
    void getLockStatus(String mac, boolean isOpen);
}
