/*
 * Carries one unlock entry with a user type, an unlock time kept as a String and a MAC address,
 * keyed by a nullable Id. UnlockRecordDao builds it through the four-argument constructor and
 * writes the row id back through setId after an insert.
 */
package com.melrelix.doorLock.db.entity;

public class UnlockRecord {
    private Long Id;
    private String userType;
    private String unlockTime;
    private String macAddress;

    public UnlockRecord(){

    }
    public UnlockRecord(Long Id, String userType, String unlockTime,
            String macAddress) {
        this.Id = Id;
        this.userType = userType;
        this.unlockTime = unlockTime;
        this.macAddress = macAddress;
    }

    public Long getId() {
        return Id;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getUnlockTime() {
        return unlockTime;
    }

    public String getUserType() {
        return userType;
    }

    public void setId(Long id) {
        // Assigns to the capitalised field Id; the parameter's lower-case name keeps the two apart
        // without this.
        Id = id;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setUnlockTime(String unlockTime) {
        this.unlockTime = unlockTime;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
