/*
 * Per-lock callbacks, keyed by MAC, for starting, succeeding and failing temporary password
 * writes, and for overall completion.
 */
package com.melrelix.doorLock.bluetooth.interfaces;

/**
 * 临时密码的配置回调
 */
public interface OnTempPswWriteListener {

    void onAllWriteSuccess(String mac);
    void onStartWriteTempPsw(String mac);
    void onWritePswSuccess(String mac, String... tempPsw);
    void onWritePswFailure(String mac, String psw);
}
