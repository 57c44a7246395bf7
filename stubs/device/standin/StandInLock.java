/*
 * Stand-in for the door lock, a Bluetooth LE device that is not rebuilt here. It plays one lock on
 * Robolectric's Bluetooth shadows: it advertises its service and name to the phone's LE scanner,
 * takes each connection the app opens to it, and answers the app's writes and reads from its own
 * state (bind password, temporary passwords, open or closed, battery, firmware, unlock records),
 * in the plain protocol described at the top of the app's MLockModuleOperate. Like a real stack it
 * answers later, on the main looper, never inside the app's call, and says nothing after close().
 * Bluetooth must be on before one is made.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.melrelix.doorLock.bluetooth.constants.BleUuids;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInLock {

    public static final int UP_TO_DATE = 0x80;
    public static final int NO_RECORDS = 0x81;
    public static final int WRONG_PASSWORD = 0x82;
    public static final int REFUSED = 0x83;
    private static final int CONNECTION_TIMEOUT = 0x08;
    private static final int CONNECT_ERROR = 0x85;
    private static final byte[] OPEN = {0x32, 0x34, 0x36, 0x38, 0x3A, 0x3C};
    private static final byte[] CLOSED = {0x22, 0x24, 0x26, 0x28, 0x2A, 0x2C};

    /** One unlock record: "H" bluetooth, any other type a key; the time in milliseconds. */
    public static class Record {
        public final String userType;
        public final long time;

        public Record(String userType, long time) {
            this.userType = userType;
            this.time = time;
        }
    }

    private final String mac;
    private String bindPassword;
    private final List<String> tempPasswords;
    private boolean open;
    private final int battery;
    private final String firmware;
    private final List<Record> records;
    private boolean inRange = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Link link;

    /**
     * @param bindPassword null for a lock that no phone has bound; the advertisement tells which
     */
    public StandInLock(String name, String mac, String bindPassword, int battery, String firmware,
                       List<Record> records, List<String> tempPasswords) {
        this.mac = mac;
        this.bindPassword = bindPassword;
        this.battery = battery;
        this.firmware = firmware;
        this.records = new ArrayList<>(records);
        this.tempPasswords = new ArrayList<>(tempPasswords);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement(name)), -50, System.nanoTime()));
    }

    public String getBindPassword() {
        return bindPassword;
    }

    public List<String> getTempPasswords() {
        return new ArrayList<>(tempPasswords);
    }

    public boolean isOpen() {
        return open;
    }

    public List<Record> getRecords() {
        return new ArrayList<>(records);
    }

    /** Someone sets a new bind password on the lock itself. */
    public void resetBindPassword(String password) {
        bindPassword = password;
    }

    /** The lock goes out of range: its link drops, and connections to it fail. */
    public void leaveRange() {
        inRange = false;
        if (link != null && !link.shadow.isClosed()) {
            Link dropped = link;
            later(dropped, () -> {
                dropped.app.onConnectionStateChange(dropped.gatt, CONNECTION_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED);
                dropped.dropped = true;
            });
        }
    }

    // flags, complete name, 16-bit service UUID, service data: 1 when a phone has bound the lock
    private byte[] advertisement(String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        int uuid16 = (int) (BleUuids.SERVICE.getMostSignificantBits() >>> 32) & 0xFFFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        out.write(nameBytes.length + 1); out.write(0x09); out.write(nameBytes, 0, nameBytes.length);
        out.write(3); out.write(0x03); out.write(uuid16 & 0xFF); out.write(uuid16 >> 8);
        out.write(4); out.write(0x16); out.write(uuid16 & 0xFF); out.write(uuid16 >> 8);
        out.write(bindPassword == null ? 0 : 1);
        return out.toByteArray();
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        link = new Link(gatt, shadow, shadow.getGattCallback());
        shadow.setGattCallback(link);
        if (!inRange) {
            Link failed = link;
            later(failed, () -> failed.app.onConnectionStateChange(gatt, CONNECT_ERROR, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        BluetoothGattService service = new BluetoothGattService(BleUuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : Arrays.asList(BleUuids.AUTHENTICATION, BleUuids.BIND_PASSWORD, BleUuids.TEMP_PASSWORD,
                BleUuids.LOCK_OPERATION, BleUuids.LOCK_STATUS, BleUuids.UNLOCK_RECORD,
                BleUuids.ELECTRIC_QUANTITY, BleUuids.FIRMWARE_VERSION)) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(new byte[0]); // the shadow answers no read of a null value
            characteristic.addDescriptor(new BluetoothGattDescriptor(BleUuids.NOTIFY_DESCRIPTOR,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadow.allowCharacteristicNotification(characteristic);
        }
        shadow.addDiscoverableService(service);
        shadow.notifyConnection(mac);
    }

    // nothing more comes over a closed or dropped link
    private void later(Link target, Runnable answer) {
        // Here every answer goes through the main looper. Android itself calls a
        // BluetoothGattCallback on a Binder thread unless connectGatt was given a Handler.
        handler.post(() -> {
            if (!target.shadow.isClosed() && !target.dropped) {
                answer.run();
            }
        });
    }

    private static String text(byte[] value, int from) {
        return new String(value, from, value.length - from, StandardCharsets.US_ASCII);
    }

    /** Answers one write from the lock's state; returns the status the app gets. */
    private int write(Link link, BluetoothGattCharacteristic characteristic, byte[] value) {
        UUID uuid = characteristic.getUuid();
        String command = text(value, 0);
        if (uuid.equals(BleUuids.AUTHENTICATION)) {
            link.authenticated = command.equals("AUTH" + mac);
            return link.authenticated ? BluetoothGatt.GATT_SUCCESS : REFUSED;
        }
        if (!link.authenticated) {
            return REFUSED;
        }
        if (uuid.equals(BleUuids.BIND_PASSWORD)) {
            return bindPassword(link, command.substring(1, 4), command.substring(4));
        } else if (uuid.equals(BleUuids.TEMP_PASSWORD)) {
            if (!link.authorized) {
                return REFUSED;
            }
            int colon = command.indexOf(':');
            if (colon > 0 && command.substring(0, colon).equals("0")) {
                tempPasswords.clear();
            }
            tempPasswords.addAll(Arrays.asList(command.substring(colon + 1).split(",")));
            return BluetoothGatt.GATT_SUCCESS;
        } else if (uuid.equals(BleUuids.LOCK_OPERATION)) {
            return operate(link, command.substring(0, 1), command.substring(1, 7), command.substring(11));
        } else if (uuid.equals(BleUuids.UNLOCK_RECORD)) {
            return unlockRecord(link, characteristic, command);
        }
        return REFUSED;
    }

    private int bindPassword(Link link, String operateType, String password) {
        boolean right = password.equals(bindPassword);
        if (operateType.equals("UpT") && bindPassword == null) {
            bindPassword = password;
            right = true;
        } else if (operateType.equals("UnT") && right) {
            bindPassword = null;
            tempPasswords.clear();
        } else if (!operateType.equals("UpT") && !operateType.equals("Aut")) {
            return REFUSED;
        }
        link.authorized = right && bindPassword != null;
        return right ? BluetoothGatt.GATT_SUCCESS : WRONG_PASSWORD;
    }

    private int operate(Link link, String userType, String operate, String password) {
        boolean allowed = userType.equals("H") ? password.equals(bindPassword)
                : userType.equals("S") && tempPasswords.remove(password);
        if (!allowed || !(operate.equals("UnLoCk") || operate.equals("UpLoCk"))) {
            return REFUSED;
        }
        open = operate.equals("UnLoCk");
        notifyApp(link, BleUuids.LOCK_STATUS, open ? OPEN : CLOSED);
        return BluetoothGatt.GATT_SUCCESS;
    }

    private int unlockRecord(Link link, BluetoothGattCharacteristic characteristic, String command) {
        if (command.startsWith("A")) {
            records.add(new Record(command.substring(1, 2), Long.parseLong(command.substring(2))));
            return BluetoothGatt.GATT_SUCCESS;
        }
        int stored = Integer.parseInt(command.substring(1));
        if (records.isEmpty()) {
            return NO_RECORDS;
        }
        if (stored >= records.size()) {
            return UP_TO_DATE;
        }
        for (int i = stored; i < records.size(); i++) {
            byte[] text = (records.get(i).userType + records.get(i).time).getBytes(StandardCharsets.US_ASCII);
            byte[] value = Arrays.copyOf(text, text.length + 1);
            value[text.length] = (byte) (i == records.size() - 1 ? 0 : 1);
            notifyApp(link, BleUuids.UNLOCK_RECORD, value);
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    private byte[] read(UUID uuid) {
        if (uuid.equals(BleUuids.ELECTRIC_QUANTITY)) {
            return new byte[]{(byte) battery};
        } else if (uuid.equals(BleUuids.FIRMWARE_VERSION)) {
            return firmware.getBytes(StandardCharsets.US_ASCII);
        } else if (uuid.equals(BleUuids.LOCK_STATUS)) {
            return open ? OPEN : CLOSED;
        }
        return new byte[0];
    }

    // sent after the answer to the write that caused it, and only when the app enabled it
    private void notifyApp(Link link, UUID uuid, byte[] value) {
        link.pending.add(() -> {
            if (link.notifying.contains(uuid)) {
                BluetoothGattCharacteristic characteristic = link.gatt.getService(BleUuids.SERVICE).getCharacteristic(uuid);
                characteristic.setValue(value);
                link.app.onCharacteristicChanged(link.gatt, characteristic);
            }
        });
    }

    /**
     * Sits between the gatt's shadow, which answers at once, and the app's callback: it works out
     * the lock's answer and hands it to the app later.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final Set<UUID> notifying = new HashSet<>();
        final List<Runnable> pending = new ArrayList<>();
        boolean authenticated;
        boolean authorized;
        boolean dropped;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(this, () -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(this, () -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            int result = write(this, characteristic, characteristic.getValue());
            later(this, () -> app.onCharacteristicWrite(g, characteristic, result));
            for (Runnable notification : pending) {
                later(this, notification);
            }
            pending.clear();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = read(characteristic.getUuid());
            later(this, () -> {
                characteristic.setValue(value);
                app.onCharacteristicRead(g, characteristic, BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(descriptor.getCharacteristic().getUuid());
            } else {
                notifying.remove(descriptor.getCharacteristic().getUuid());
            }
            later(this, () -> app.onDescriptorWrite(g, descriptor, status));
        }

    }
}
