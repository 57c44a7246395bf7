/*
 * Holds one door lock's record as plain fields, each with a getter and a setter. The full
 * constructor assigns all eleven fields in its parameter order. The no-argument constructor leaves
 * id and the strings null, the long times 0 and both flags false. No method checks or changes a
 * value on the way in or out.
 */
package com.melrelix.doorLock.db.entity;

public class LockEntity {
    /**
     * Public as well as reachable through getId and setId, and a Long so it can hold null, unlike
     * the primitive time fields.
     */
    public Long id;
    private String macAddress;
    /**
     * The three time fields are primitive longs, so a time that was never set reads as 0, not
     * null.
     */
    private long connectTime;
    private long openLockTime;
    private String identity;
    private String bindPsw;
    /**
     * The boolean getters are named getIsOpen and getIsBinded rather than isOpen, matching the
     * setters setIsOpen and setIsBinded.
     */
    private boolean isOpen;
    private boolean isBinded;
    private String lockName;
    private String firmwareVersion;
    private long bindTime;
    public LockEntity() {
    }
    /**
     * Stores each argument without checks, so a null id or null strings pass through as given.
     */
    public LockEntity(Long id, String macAddress, long connectTime, long openLockTime,
            String identity, String bindPsw, boolean isOpen, boolean isBinded, String lockName,
            String firmwareVersion, long bindTime) {
        this.id = id;
        this.macAddress = macAddress;
        this.connectTime = connectTime;
        this.openLockTime = openLockTime;
        this.identity = identity;
        this.bindPsw = bindPsw;
        this.isOpen = isOpen;
        this.isBinded = isBinded;
        this.lockName = lockName;
        this.firmwareVersion = firmwareVersion;
        this.bindTime = bindTime;
    }
    public String getBindPsw() {
        return this.bindPsw;
    }
    public long getBindTime() {
        return this.bindTime;
    }
    public long getConnectTime() {
        return this.connectTime;
    }
    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }
    public Long getId() {
        return this.id;
    }
    public String getIdentity() {
        return this.identity;
    }
    public boolean getIsBinded() {
        return this.isBinded;
    }
    public boolean getIsOpen() {
        return this.isOpen;
    }
    public String getLockName() {
        return this.lockName;
    }
    public String getMacAddress() {
        return this.macAddress;
    }
    public long getOpenLockTime() {
        return this.openLockTime;
    }
    public void setBindPsw(String bindPsw) {
        this.bindPsw = bindPsw;
    }
    public void setBindTime(long bindTime) {
        this.bindTime = bindTime;
    }
    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public void setIdentity(String identity) {
        this.identity = identity;
    }
    public void setIsBinded(boolean isBinded) {
        this.isBinded = isBinded;
    }
    public void setIsOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }
    public void setLockName(String lockName) {
        this.lockName = lockName;
    }
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
    public void setOpenLockTime(long openLockTime) {
        this.openLockTime = openLockTime;
    }

}
