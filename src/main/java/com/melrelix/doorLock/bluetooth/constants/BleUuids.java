/*
 * Fixed UUIDs that the scan filter and every read, write and descriptor call refer to by name, so
 * the lock's GATT layout is defined in one place.
 */
package com.melrelix.doorLock.bluetooth.constants;

import java.util.UUID;

/**
 * 门锁蓝牙服务及其特征值的UUID；所有特征值都在 SERVICE 里
 */
public class BleUuids {
    /**
     * Also used as the scan filter's service UUID and as the key for the bound flag in the
     * advertised service data.
     */
    public static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID AUTHENTICATION = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID BIND_PASSWORD = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID TEMP_PASSWORD = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb");
    public static final UUID LOCK_OPERATION = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb");
    /**
     * Both read directly and delivered by notification.
     */
    public static final UUID LOCK_STATUS = UUID.fromString("0000ff05-0000-1000-8000-00805f9b34fb");
    public static final UUID UNLOCK_RECORD = UUID.fromString("0000ff06-0000-1000-8000-00805f9b34fb");
    public static final UUID ELECTRIC_QUANTITY = UUID.fromString("0000ff07-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_VERSION = UUID.fromString("0000ff08-0000-1000-8000-00805f9b34fb");
    // 打开通知要写的描述符（Client Characteristic Configuration）
    public static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
