/*
 * Callbacks for the write steps after connecting: authentication key, bind password and temporary
 * unlock password.
 */
package com.melrelix.doorLock.bluetooth.interfaces;

/**
 * 绑定流程的回调
 */
public interface WriteAfterConnectListener {
    void writeAuthenticationKey(boolean isFirmwareValid);

    void writeBindPsw(String psw);

    void writeTempUnlockPsw(String tempPsw);
}
