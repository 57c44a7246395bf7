/*
 * Pairs a lock MAC address with a temporary open password under a nullable Long id. The fields are
 * set by the three-argument constructor or the setters and read back unchanged.
 */
package com.melrelix.doorLock.db.entity;

public class LockTempPswEntity {
    /**
     * Public as well as reachable through getId and setId.
     */
    public Long id;
    private String macAddress;
    private String tempOpenPsw;
    public LockTempPswEntity() {
    }
    public LockTempPswEntity(Long id, String macAddress, String tempOpenPsw) {
        this.id = id;
        this.macAddress = macAddress;
        this.tempOpenPsw = tempOpenPsw;
    }
    public Long getId() {
        return this.id;
    }
    public String getMacAddress() {
        return this.macAddress;
    }
    public String getTempOpenPsw() {
        return this.tempOpenPsw;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
    public void setTempOpenPsw(String tempOpenPsw) {
        this.tempOpenPsw = tempOpenPsw;
    }
}
