/*
 * Carries a lock's MAC, connection label and battery level as one posted value; each field is set
 * only in the constructor.
 */
package com.melrelix.doorLock.model.bean;

/**
 * EventBus event: one lock's connection state text and battery level.
 */
public class ConnectionStateEvent {

    private String macAddress;
    private String stateText;
    private int battery;

    public ConnectionStateEvent(String macAddress, String stateText, int battery) {
        this.macAddress = macAddress;
        this.stateText = stateText;
        this.battery = battery;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getStateText() {
        return stateText;
    }

    public int getBattery() {
        return battery;
    }
}
