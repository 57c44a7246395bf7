/*
 * Callback for a single lock's connection state change, passing the lock and its new
 * ConnectionState.
 */
package com.melrelix.doorLock.bluetooth.interfaces;

import com.melrelix.doorLock.bluetooth.MLockModule;
import com.melrelix.doorLock.bluetooth.enums.ConnectionState;

/**
 * 单个锁是否处理了这个连接状态变化的回调接口
 */
public interface LockModuleConnChange {
    void onLockConnChange(MLockModule lock, ConnectionState state);
}
