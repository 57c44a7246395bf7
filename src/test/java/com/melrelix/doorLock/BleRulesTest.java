package com.melrelix.doorLock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;

import com.melrelix.doorLock.bluetooth.BaseBleManager;
import com.melrelix.doorLock.bluetooth.MLockBLEManager;
import com.melrelix.doorLock.bluetooth.MLockModule;
import com.melrelix.doorLock.bluetooth.constants.BleUuids;
import com.melrelix.doorLock.bluetooth.enums.ConnectionState;
import com.melrelix.doorLock.bluetooth.interfaces.BluetoothListener;
import com.melrelix.doorLock.bluetooth.interfaces.LockConnectListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandInLock;

public class BleRulesTest extends AppTest {

    /**
     * The second lock's address; MAC is the first.
     */
    private static final String MAC2 = "AA:BB:CC:DD:EE:02";
    /**
     * Answers in arrival order. JUnit builds a new test instance for each test method, so every
     * test starts with an empty list.
     */
    private final List<String> answers = new ArrayList<>();

    /** Records what reaches BaseBleManager's listener: connection states and write answers. */
    private final BluetoothListener recorder = new BluetoothListener() {
        public void onConnectStateChange(BluetoothGatt gatt, int status, int newState) {
            // A connected state starts service discovery so the link can carry writes; every other
            // new state is recorded only as "disconnected".
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else {
                answers.add("disconnected");
            }
        }

        public void onCharacterWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Decodes the written value with the default charset, the same one write() encodes
            // with, so an answer reads e.g. "R0 0".
            answers.add(new String(characteristic.getValue()) + " " + status);
        }

        public void onServiceDiscover(BluetoothGatt gatt, int status) { }
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) { }
        public void onCharacterRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { }
        public void onCharacterChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) { }
        public void onDescripterRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) { }
        public void onDescripterWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) { }
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) { }
    };

    /**
     * Picks the characteristic by prefix: values starting with "AUTH" go to AUTHENTICATION,
     * anything else, such as "R0", to UNLOCK_RECORD.
     */
    private static void write(String mac, String value) {
        BaseBleManager.getInstance().writeCharacteristic(mac, BleUuids.SERVICE,
                value.startsWith("AUTH") ? BleUuids.AUTHENTICATION : BleUuids.UNLOCK_RECORD, value.getBytes());
    }

    private StandInLock connectBoth() {
        StandInLock lock = lock("A", MAC, null);
        lock("B", MAC2, null);
        BaseBleManager.getInstance().connect(RuntimeEnvironment.getApplication(), MAC, recorder);
        BaseBleManager.getInstance().connect(RuntimeEnvironment.getApplication(), MAC2, recorder);
        idle(100);
        return lock;
    }

    @Test
    public void queueRunsOneRequestAtATimeAndSkipsClosedConnections() {
        connectBoth();
        write(MAC, "AUTH" + MAC);
        write(MAC2, "AUTH" + MAC2);
        write(MAC, "R0");
        // Three requests are queued, but running a single main-looper task lets only the first
        // start, so MAC's gatt must hold the AUTH bytes as its latest write.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertArrayEquals(("AUTH" + MAC).getBytes(), shadowOf(BaseBleManager.gatts.get(MAC)).getLatestWrittenBytes());

        // MAC2 is closed by the app while its AUTH still waits in the queue; the expected answers
        // hold nothing for MAC2, not even a "disconnected".
        BaseBleManager.getInstance().disconnect(MAC2);
        idle(100);
        // The two answers come in queue order: MAC's AUTH with status 0, then the R0 read with the
        // NO_RECORDS status.
        assertEquals(Arrays.asList("AUTH" + MAC + " 0", "R0 " + StandInLock.NO_RECORDS), answers);
    }

    @Test
    public void queueDropsOnlyTheRequestsOfAConnectionThatDrops() {
        StandInLock lock = connectBoth();
        BluetoothGatt dropped = BaseBleManager.gatts.get(MAC);
        write(MAC2, "AUTH" + MAC2);
        write(MAC, "AUTH" + MAC);
        write(MAC2, "R0");
        // Lock A drops on its own while its AUTH waits between MAC2's two requests; the drop is
        // reported first, A's request vanishes and MAC2's requests still run in their order.
        lock.leaveRange();
        idle(100);
        assertEquals(Arrays.asList("disconnected", "AUTH" + MAC2 + " 0", "R0 " + StandInLock.NO_RECORDS), answers);
        // The gatt of the dropped connection must have been closed, not just left behind.
        assertTrue(shadowOf(dropped).isClosed());
    }

    @Test
    public void queueMovesOnPastARequestThatGetsNoAnswer() {
        connectBoth();
        // the stack refuses to start the write, as when it is busy
        shadowOf(BaseBleManager.gatts.get(MAC)).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // With MAC's write refused, this request never gets an answer; the MAC2 request queued
        // behind it must still run within 100 ms.
        write(MAC, "AUTH" + MAC);
        write(MAC2, "AUTH" + MAC2);
        idle(100);
        // Only MAC2's answer appears, so a refused start neither stalls the queue nor yields an
        // answer.
        assertEquals(Arrays.asList("AUTH" + MAC2 + " 0"), answers);

        // the app closes the connection whose write is running
        shadowOf(BaseBleManager.gatts.get(MAC)).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        write(MAC, "AUTH" + MAC);
        write(MAC2, "R0");
        // One task starts MAC's AUTH write; disconnecting MAC while that write is running must
        // hand the queue to MAC2's R0, with no answer for MAC.
        shadowOf(Looper.getMainLooper()).runOneTask();
        BaseBleManager.getInstance().disconnect(MAC);
        idle(100);
        assertEquals(Arrays.asList("AUTH" + MAC2 + " 0", "R0 " + StandInLock.NO_RECORDS), answers);
    }

    @Test
    public void connectingAgainClosesTheEarlierConnection() {
        connectBoth();
        BluetoothGatt first = BaseBleManager.gatts.get(MAC);
        // Connecting MAC again without idling must close the gatt it already had straight away.
        BaseBleManager.getInstance().connect(RuntimeEnvironment.getApplication(), MAC, recorder);
        assertTrue(shadowOf(first).isClosed());
    }

    @Test
    public void lostLinkIsADisconnectOrAFailedConnectByHowFarItGot() {
        StandInLock lock = lock("A", MAC, null);
        final List<String> calls = new ArrayList<>();
        // Keeps only authentication results and disconnects; the bind callbacks are not used here.
        LockConnectListener listener = new LockConnectListener() {
            public void onAuthStateChange(boolean isAuth, MLockModule module) {
                calls.add("auth " + isAuth);
            }
            public void bindSetting(MLockModule module) { }
            public void disConnect() {
                calls.add("disconnect");
            }
            public void bindPswFail(String mac) { }
        };
        // MLockBLEManager is obtained as a shared instance, so its state lives beyond a single
        // screen.
        MLockBLEManager manager = MLockBLEManager.getInstance(RuntimeEnvironment.getApplication());
        MLockModule module = new MLockModule("A", MAC);
        manager.connect(module, listener);
        idle(500);
        // After 500 ms the lock has connected and authenticated: exactly one "auth true".
        assertEquals(Arrays.asList("auth true"), calls);

        // the lock refuses an authentication that is not its own: the connection is closed
        BluetoothGatt gatt = BaseBleManager.gatts.get(MAC);
        // Sends MAC2's authentication to lock MAC, which the lock refuses.
        write(MAC, "AUTH" + MAC2);
        idle(500);
        assertEquals(Arrays.asList("auth true", "auth false"), calls);
        // The manager drops MAC from gatts when it closes the connection.
        assertFalse(BaseBleManager.gatts.containsKey(MAC));
        // the stack still reports the closed connection's end
        manager.getLockBleConnect().onConnectStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // Two disconnect reports for the same closed gatt, one with GATT_SUCCESS and one with
        // status 0x85; across both, the listener must get exactly one disconnect.
        manager.getLockBleConnect().onConnectStateChange(gatt, 0x85, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Arrays.asList("auth true", "auth false", "disconnect"), calls);

        manager.connect(module, listener);
        idle(500);
        // This link got as far as authenticating before the lock left, so the module state is
        // expected to be Disconnect.
        lock.leaveRange();
        idle(500);
        assertEquals(ConnectionState.DeviceLinkStatus_Disconnect, module.getConnectionState());

        // The lock is now out of range, so this attempt never connects: the state must be
        // ConnectFailed, and the listener's last call is still a disconnect.
        manager.connect(module, listener);
        idle(500);
        assertEquals(ConnectionState.DeviceLinkStatus_ConnectFailed, module.getConnectionState());
        assertEquals("disconnect", calls.get(calls.size() - 1));
    }
}
