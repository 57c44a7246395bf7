/*
 * Holds the per-lock state that scanning, connecting and the lock commands read and write:
 * identity, bound and connection status, readings such as open state, battery and firmware, and
 * the pending operation together with its callback. Equality and hash use only the MAC, so a
 * module built from a scan result and one loaded from storage are interchangeable in list lookups.
 * The request queue is created once per module and returned by reference, so callers add to it and
 * poll it directly.
 */
package com.melrelix.doorLock.bluetooth;

import com.melrelix.doorLock.bluetooth.enums.ConnectionState;
import com.melrelix.doorLock.bluetooth.interfaces.LockOperationCallback;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 一把锁：名称、MAC 地址、绑定和连接的状态。两个对象的 MAC 相同即视为同一把锁，
 * 所以不同来源的列表之间可以用 contains/remove 比较。
 */
public class MLockModule {

    private String lockName;
    /**
     * equals and hashCode dereference it, so a module built with a null MAC throws in either.
     */
    private final String macAddress;
    /**
     * Set by the scanner from advertisement service data: true when another phone has bound the
     * lock.
     */
    private boolean binded;
    /**
     * Bind password sent with the "H" bind-password commands, for example when LockBleUtils
     * unbinds.
     */
    private String password;
    /**
     * Starts disconnected; MLockBLEManager sets Connecting and Disconnect itself.
     */
    private ConnectionState connectionState = ConnectionState.DeviceLinkStatus_Disconnect;
    private boolean open;
    /**
     * Battery percentage read from the lock; it stays 0 until a reading is stored.
     */
    private int electricQuantity;
    private String firmwareVersion;
    /**
     * Receives the outcome of the operation named by operateType.
     */
    private LockOperationCallback operationCallback;
    /**
     * Pending BLE requests for this lock, always the same queue instance for the module's whole
     * life.
     */
    private final Queue<BaseBleManager.BleRequest> queue = new LinkedList<>();
    private long connectTime;
    /**
     * Set to true by the scanner when it connects this bound lock during an auto-connect scan.
     */
    private boolean autoConn;
    private String operateType; // "Aut" 认证, "UpT" 绑定, "UnT" 解绑
    private String identity;
    private boolean justScanBinded; // 临时开锁页扫描到的锁
    private long openLockTime;
    private long bindTime;

    public MLockModule(String lockName, String macAddress) {
        this.lockName = lockName;
        this.macAddress = macAddress;
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public boolean isBinded() {
        return binded;
    }

    public void setBinded(boolean binded) {
        this.binded = binded;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public int getElectricQuantity() {
        return electricQuantity;
    }

    public void setElectricQuantity(int electricQuantity) {
        this.electricQuantity = electricQuantity;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public LockOperationCallback getOperationCallback() {
        return operationCallback;
    }

    public void setOperationCallback(LockOperationCallback operationCallback) {
        this.operationCallback = operationCallback;
    }

    public Queue<BaseBleManager.BleRequest> getQueue() {
        return queue;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public boolean isAutoConn() {
        return autoConn;
    }

    public void setAutoConn(boolean autoConn) {
        this.autoConn = autoConn;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public boolean isJustScanBinded() {
        return justScanBinded;
    }

    public void setJustScanBinded(boolean justScanBinded) {
        this.justScanBinded = justScanBinded;
    }

    public void setOpenLockTime(long openLockTime) {
        this.openLockTime = openLockTime;
    }

    public long getBindTime() {
        return bindTime;
    }

    /**
     * Name, bound flag and connection state are ignored, so two modules with the same MAC but
     * different names are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof MLockModule && macAddress.equals(((MLockModule) o).macAddress);
    }

    @Override
    public int hashCode() {
        return macAddress.hashCode();
    }
}
