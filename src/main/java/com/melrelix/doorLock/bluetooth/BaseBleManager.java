/*
 * Runs Bluetooth LE GATT reads and writes for all connected devices one at a time. connect stores
 * a GATT client per address in gatts. The read and write helpers resolve the service,
 * characteristic and descriptor, then enqueue a BleRequest. The head of the single queue is the
 * running request: it is started on the handler's thread, and the matching gattCallback completion
 * calls processNext to drop it and start the next one. A failed connection or disconnect closes
 * that client and purges its address's requests.
 */
package com.melrelix.doorLock.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.melrelix.doorLock.bluetooth.interfaces.BluetoothListener;
import com.melrelix.doorLock.util.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * 用requestQueue 保存请求，一次只执行一个，当完成一次请求后进行下一次请求。
 */
public class BaseBleManager {

    /**
     * Static map from device address to its open GATT client; requests whose address has no entry
     * here are skipped when they reach the head of the queue.
     */
    public static HashMap<String, BluetoothGatt> gatts = new HashMap<>();
    /**
     * The head is always the request in flight; only processNext removes it, while dropRequests
     * removes only waiting entries behind it.
     */
    private final Queue<BleRequest> requestQueue = new LinkedList<>();
    /**
     * Replaced on every connect, so all connections report to the listener given last.
     */
    private BluetoothListener listener;

    /**
     * Bound to the looper of the thread that first calls getInstance; GATT calls and deferred
     * queue steps run there.
     */
    private Handler handler = new Handler();

    private static BaseBleManager instance;

    private BaseBleManager() {
    }

    /**
     * Created lazily on first call, which also fixes the thread of the handler.
     */
    public static BaseBleManager getInstance() {
        if (instance == null) {
            instance = new BaseBleManager();
        }
        return instance;
    }


    /**
     * Inner class so execute can post to the manager's handler and call processNext.
     * Characteristic requests carry their own value; descriptor requests rely on the value already
     * set on the descriptor.
     */
    public class BleRequest {

        final RequestType requestType;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        private String address;
        private byte[] value;

        /**
         * value is null for reads and only used by WRITE_CHARACTERISTIC.
         */
        public BleRequest(RequestType requestType, BluetoothGattCharacteristic characteristic, String address, byte[] value) {
            this.requestType = requestType;
            this.characteristic = characteristic;
            this.address = address;
            this.value = value;
        }

        public BleRequest(RequestType requestType, BluetoothGattDescriptor descriptor, String address) {
            this.requestType = requestType;
            this.descriptor = descriptor;
            this.address = address;
        }

        /**
         * A rejected start gets no callback, so it is logged and the queue moves on to the next
         * request.
         */
        public void execute(final BluetoothGatt gatt) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean result = false;
                    String message = "";
                    switch (requestType) {
                        case READ_CHARACTERISTIC: {
                            result = gatt.readCharacteristic(characteristic);
                            if (!result) {
                                message = "Characteristic is not valid: " + characteristic.getUuid().toString();
                            }

                            break;
                        }
                        case READ_DESCRIPTOR: {
                            result =  gatt.readDescriptor(descriptor);

                            if (!result) {
                                message = "Descriptor is not valid";
                            }
                            break;
                        }
                        case WRITE_CHARACTERISTIC: {
                            // The value is applied only when the request runs, so several queued
                            // writes to the same characteristic object each send their own bytes.
                            characteristic.setValue(value);
                             result =  gatt.writeCharacteristic(characteristic);
                            if (!result) {
                                message = "Characteristic is not valid" + characteristic.getUuid().toString();
                            }

                            break;
                        }
                        case WRITE_DESCRIPTOR: {
                             result = gatt.writeDescriptor(descriptor);
                            if (!result) {
                                message = "descriptor is not valid";
                            }
                            break;
                        }
                    }
                    // On success nothing more happens here; the queue advances when the matching
                    // gattCallback method reports completion.
                    if (!result) {
                        LogUtils.logMessage(message);
                        processNext();
                    }
                }
            });
        }
    }

    private synchronized void enqueue(BleRequest request) {
        requestQueue.add(request);
        // Only the first request starts at once; any other is already waiting behind a running one
        // and will be started by processNext.
        if (requestQueue.size() == 1) {
            final BleRequest polledRequest = requestQueue.peek();
            String address = polledRequest.address;
            final BluetoothGatt gatt = gatts.get(address);
            if (gatt == null) {
                processNext();
            } else {
                polledRequest.execute(gatt);
            }
        }
    }

    /**
     * Precondition: the head is the request that has just finished or failed. Heads without a
     * client are skipped by recursion: with queue [A done, B no client, C], A is polled, B is
     * polled by the nested call, and C is executed.
     */
    private synchronized void processNext() {
        if (requestQueue.isEmpty()) {
            throw new RuntimeException("No active request in processNext()");
        }
        requestQueue.poll(); //remove this useless request
        if (!requestQueue.isEmpty()) {
            BleRequest polledRequest = requestQueue.peek();
            String address = polledRequest.address;
            BluetoothGatt gatt = gatts.get(address);
            if (gatt == null) {
                processNext();
            } else {
                polledRequest.execute(gatt);
            }
        }
    }

    /**
     * Drops the waiting requests of an address whose connection is gone. A running request for it
     * gets no completion any more, so once the current callback is done the queue moves on, unless
     * that request has completed by then.
     */
    private synchronized void dropRequests(String address) {
        // The head is kept because it is in flight; removing it here would make the next
        // processNext poll a different request.
        final BleRequest head = requestQueue.peek();
        Iterator<BleRequest> iterator = requestQueue.iterator();
        while (iterator.hasNext()) {
            BleRequest request = iterator.next();
            if (request != head && request.address.equals(address)) {
                iterator.remove();
            }
        }
        if (head != null && head.address.equals(address)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Locks the manager itself, the same monitor as its synchronized methods,
                    // since the Runnable's own this is another object.
                    synchronized (BaseBleManager.this) {
                        if (requestQueue.peek() == head) {
                            processNext();
                        }
                    }
                }
            });
        }
    }

    /**
     * One callback instance serves every connection. Only read and write completions call
     * processNext, since only those answer queued requests; each pauses 20 ms on the callback
     * thread first. A completion advances the queue whatever its status, so a failed read or write
     * does not stall it.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            listener.onCharacterChanged(gatt, characteristic);
            SystemClock.sleep(20);
        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            listener.onCharacterRead(gatt, characteristic, status);
            SystemClock.sleep(20);
            processNext();
        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            listener.onCharacterWrite(gatt, characteristic, status);
            SystemClock.sleep(20);
            processNext();
        }

        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            listener.onConnectStateChange(gatt, status, newState);
            if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothGatt.STATE_DISCONNECTED) {
                // A failure or disconnect closes this connection and drops its pending requests;
                // those for other addresses stay in the shared queue.
                disconnect(gatt.getDevice().getAddress());
            }
        }

        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            listener.onDescripterRead(gatt, descriptor, status);
            SystemClock.sleep(20);
            processNext();
        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            listener.onDescripterWrite(gatt, descriptor, status);
            SystemClock.sleep(20);
            processNext();
        }

        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            listener.onReadRemoteRssi(gatt, rssi, status);
        }

        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            listener.onReliableWriteCompleted(gatt, status);
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            listener.onServiceDiscover(gatt, status);
        }

    };

    /**
     * getRemoteDevice throws for an address that is not a valid Bluetooth address. autoConnect is
     * false, so a direct connection attempt is made.
     */
    public void connect(Context context, String address, BluetoothListener listener) {
        this.listener = listener;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // An earlier connection to this address is closed, so its client is not leaked.
        disconnect(address);
        BluetoothGatt gatt = device.connectGatt(context, false, gattCallback);
        // The client is stored before the link is up, so requests for this address can already be
        // queued.
        gatts.put(address, gatt);
        LogUtils.logMessage("connect-----" + address);
    }

    public void addCharacteristicRequest(RequestType requestType, BluetoothGattCharacteristic characteristic, String address, byte[] value) {
        BleRequest request = new BleRequest(requestType, characteristic, address, value);
        enqueue(request);
    }

    public void addDescriptorRequest(RequestType type, BluetoothGattDescriptor descriptor, String address) {
        BleRequest request = new BleRequest(type, descriptor, address);
        enqueue(request);
    }

    /**
     * Unknown addresses are ignored. The client is closed and removed from the map before purging,
     * so any queued request for it that is still reached finds no client and is skipped.
     */
    public void disconnect(String address) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatts.remove(address);
            dropRequests(address);
        }
    }

    /**
     * Each lookup step returns silently when the client, service or characteristic is not found;
     * nothing is queued and the caller is not told.
     */
    public void readCharacteristic(String address, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            return;
        }

        addCharacteristicRequest(RequestType.READ_CHARACTERISTIC, characteristic, address, null);
    }

    public void writeDescriptor(String address, UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, byte[] value) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
        if (descriptor == null) {
            return;
        }

        // Unlike characteristic writes, the descriptor's value is set now at enqueue time, not
        // when the request runs.
        descriptor.setValue(value);
        addDescriptorRequest(RequestType.WRITE_DESCRIPTOR, descriptor, address);
    }

    public void writeCharacteristic(String address, UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            return;
        }
        // The default write type asks for a response, so onCharacteristicWrite arrives and
        // advances the queue.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        addCharacteristicRequest(RequestType.WRITE_CHARACTERISTIC, characteristic, address, value);
    }


    public enum RequestType {
        READ_CHARACTERISTIC,
        READ_DESCRIPTOR,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR
    }
}
