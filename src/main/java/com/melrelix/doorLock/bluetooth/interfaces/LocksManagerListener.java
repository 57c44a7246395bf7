package com.melrelix.doorLock.bluetooth.interfaces;

import com.melrelix.doorLock.bluetooth.MLockModule;
import com.melrelix.doorLock.bluetooth.enums.ConnectionState;

import java.util.ArrayList;

/**
 * 监听锁的连接状态，和绑定状态的变化
 */
public interface LocksManagerListener {
    /**
     * On go to update connect state.
     */
    void onUpdateConnectionState(ArrayList<MLockModule> lockList, String mac, ConnectionState state);

    /**
     * On update going binded locks.
     */
    void onUpdateBindLocks(MLockModule lock, String operateType, boolean delete);

    /**
     * On lock unbinded.
     */
    void onLockUnbinded(MLockModule lock);

    /**
     * Called once every temporary password queued for the lock at this MAC has been written;
     * readyWritePsw lists those passwords.
     */
    void onTempPswAllWriteComplete(String mac, ArrayList<String> readyWritePsw);
}
