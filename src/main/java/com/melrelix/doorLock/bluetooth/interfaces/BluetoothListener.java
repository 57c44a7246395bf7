package com.melrelix.doorLock.bluetooth.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The listener interface for receiving callback events.
 * The class that is interested in processing a callback
 * implements this interface, and the object created
 * with that class is passed to a method that registers it.
 */
public interface BluetoothListener {
    /**
     * On go to connect succeed.
     * 调用BluetoothGatt的connect方法后，在连接成功或者失败都会回调这个方法
     *
     * @param gatt     the gatt
     * @param status   the status
     * @param newState the new state
     */
    void onConnectStateChange(BluetoothGatt gatt, int status, int newState);

    /**
     * On go to discover service succeed.
     * 在调用discoverService方法后，搜索服务成功是回调这个方法
     *
     * @param gatt   the gatt
     * @param status the status
     */
    void onServiceDiscover(BluetoothGatt gatt, int status);

    /**
     * On go to read remote rssi. 读取到remote device的rssi后会回调这个方法
     *
     * @param gatt   the gatt
     * @param rssi   the rssi
     * @param status the status
     */
    void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

    /**
     * On go to write back.
     * 在调用writeCharacteristic后，写入character成功后回调这个方法
     *
     * @param gatt           the gatt
     * @param characteristic the characteristic
     * @param status         the status
     */
    void onCharacterWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * On go to read back.
     * 在调用readCharacteristic方法后会回调这个方法进行character读取
     *
     * @param gatt           the gatt
     * @param characteristic the characteristic
     * @param status         the status
     */
    void onCharacterRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * On go to character write back.
     * 在character变化的时候回调这个方法，比如通知发生改变回调这个方法
     *
     * @param gatt           the gatt
     * @param characteristic the characteristic
     */
    void onCharacterChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * On discription read.
     *
     * @param gatt       the gatt
     * @param descriptor the descriptor
     * @param status     the status
     */
    void onDescripterRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * On discription write.
     * 在调用writeDescriptor后，descriptor写入完成后回调
     *
     * @param gatt       the gatt
     * @param descriptor the descriptor
     * @param status     the status
     */
    void onDescripterWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * On go to relibale write competed.
     *
     * @param gatt   the gatt
     * @param status the status
     */
    void onReliableWriteCompleted(BluetoothGatt gatt, int status);
}
