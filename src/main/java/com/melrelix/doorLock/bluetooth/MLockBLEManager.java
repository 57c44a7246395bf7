/*
 * Keeps one process-wide entry point for lock Bluetooth. A filtered BLE scan sorts each
 * advertisement either into the bound-lock list or into the list of nearby unbound locks, and
 * connect and disConnect drive BaseBleManager. The module map, the state map and the bound list
 * are handed to a single LockConnectionManager at construction, so both objects work on the same
 * collections, and the listener setters only forward to that manager. Each scan call overwrites
 * the scan mode fields and the listener that every later scan result reads. A scan recognises only
 * locks that are already in the bound list, so setConnectedList has to come before startbyEnqueue
 * for auto-connect to find them.
 */
package com.melrelix.doorLock.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.support.v4.util.ArrayMap;

import com.melrelix.doorLock.bluetooth.connection.LockConnectionManager;
import com.melrelix.doorLock.bluetooth.constants.BleUuids;
import com.melrelix.doorLock.bluetooth.enums.ConnectionState;
import com.melrelix.doorLock.bluetooth.interfaces.LockConnectListener;
import com.melrelix.doorLock.bluetooth.interfaces.LockModuleConnChange;
import com.melrelix.doorLock.bluetooth.interfaces.LocksManagerListener;
import com.melrelix.doorLock.bluetooth.interfaces.OnReadUnlockRecordListener;
import com.melrelix.doorLock.bluetooth.interfaces.OnTempPswWriteListener;
import com.melrelix.doorLock.bluetooth.interfaces.OnUnlockListener;
import com.melrelix.doorLock.bluetooth.interfaces.ScanLockResultListener;
import com.melrelix.doorLock.bluetooth.utils.LockBleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * App 使用蓝牙的入口：扫描门锁、连接和断开，保存已绑定的锁，
 * 连接后的事件由 LockConnectionManager 处理。
 */
public class MLockBLEManager {

    /**
     * Created lazily on the first getInstance; later calls ignore their context argument.
     */
    private static MLockBLEManager instance;

    /**
     * The application context, not the caller's, is what the singleton keeps.
     */
    private final Context context;
    /**
     * MAC to module for locks that connect was called on; disConnect removes the entry.
     */
    private final ArrayMap<String, MLockModule> moduleMap = new ArrayMap<>();
    /**
     * MAC to state code. An entry means a connect was started and not closed through disConnect,
     * which is what stops onLockFound from auto-connecting the same lock twice.
     */
    private final ArrayMap<String, Integer> connectStates = new ArrayMap<>();
    private final ArrayList<MLockModule> connectedList = new ArrayList<>(); // 已绑定的锁
    /**
     * Filled from scan results; a lock leaves this list as soon as a scan sees it and it is in the
     * bound list.
     */
    private final List<MLockModule> scanResultList = new ArrayList<>(); // 附近未在本机绑定的锁
    private final LockConnectionManager lockBleConnect;

    private ScanLockResultListener scanListener;
    /**
     * Copied into each unbound module found, and set again by every scan call.
     */
    private boolean justScan;
    private boolean autoConnect;

    /**
     * One callback instance, so that stopScan and the restart in scan cancel exactly the scan that
     * was started with it.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onLockFound(result);
        }
    };

    private MLockBLEManager(Context context) {
        this.context = context.getApplicationContext();
        // Passes the live collections rather than copies, so state and module changes made by the
        // connection manager show up here.
        lockBleConnect = new LockConnectionManager(this.context, moduleMap, connectStates, connectedList);
    }

    public static MLockBLEManager getInstance(Context context) {
        if (instance == null) {
            instance = new MLockBLEManager(context);
        }
        return instance;
    }

    public List<MLockModule> getConnectedList() {
        return connectedList;
    }

    /**
     * Refills the existing list object, keeping it shared with LockConnectionManager, and hands
     * the manager its own copy of the new locks.
     */
    public void setConnectedList(List<MLockModule> list) {
        connectedList.clear();
        connectedList.addAll(list);
        lockBleConnect.addBindedModules(new ArrayList<>(list));
    }

    public List<MLockModule> getScanResultList() {
        return scanResultList;
    }

    public void startScan(ScanLockResultListener listener) {
        startScan(false, listener);
    }

    /**
     * 扫描附近带门锁服务、未在本机绑定的锁；justScan 表示是临时开锁页的扫描
     */
    public void startScan(boolean justScan, ScanLockResultListener listener) {
        scan(justScan, false, listener);
    }

    /**
     * 扫描，并自动连接扫描到的已绑定的锁
     */
    public void startbyEnqueue(ScanLockResultListener listener) {
        scan(false, true, listener);
    }

    /**
     * Shared body of the three public scans; for example, startbyEnqueue passes justScan=false and
     * autoConnect=true.
     */
    private void scan(boolean justScan, boolean autoConnect, ScanLockResultListener listener) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Returning here leaves the previous listener and modes in place.
        if (scanner == null) { // 蓝牙没打开
            return;
        }
        // Stops any scan already running with this callback before the mode fields change, so a
        // second call restarts the scan instead of running two.
        scanner.stopScan(scanCallback);
        this.justScan = justScan;
        this.autoConnect = autoConnect;
        this.scanListener = listener;
        // Only advertisements carrying the lock service UUID reach onLockFound.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleUuids.SERVICE)).build();
        scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
    }

    public void stopScan() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * A MAC in the bound list is dropped from the scan results and, in auto-connect mode, is
     * connected unless connectStates already holds it. Any other MAC is added to scanResultList
     * once, found again by MAC on later results, and gets its bound flag refreshed from the
     * service data each time.
     */
    private void onLockFound(ScanResult result) {
        String mac = result.getDevice().getAddress();
        ScanRecord record = result.getScanRecord();
        MLockModule bound = LockBleUtils.findModule(connectedList, mac);
        if (bound != null) {
            scanResultList.remove(bound);
            if (autoConnect && !connectStates.containsKey(mac)) {
                bound.setAutoConn(true);
                // Starts the connection with no connect listener.
                connect(bound, null);
            }
        } else {
            MLockModule module = LockBleUtils.findModule(scanResultList, mac);
            if (module == null) {
                // Prefers the advertised name and falls back to the device's own name; both can be
                // null.
                String name = record == null ? null : record.getDeviceName();
                module = new MLockModule(name == null ? result.getDevice().getName() : name, mac);
                scanResultList.add(module);
            }
            // 广播的服务数据：1 表示锁已被别的手机绑定
            byte[] data = record == null ? null : record.getServiceData(new ParcelUuid(BleUuids.SERVICE));
            // Missing or empty service data counts as not bound; data {1} gives true, and {0} or
            // {2} gives false.
            module.setBinded(data != null && data.length > 0 && data[0] == 1);
            module.setJustScanBinded(justScan);
        }
        if (scanListener != null) {
            // The listener gets a copy, so later results don't change a list it already holds.
            scanListener.onScanLockResult(new ArrayList<>(scanResultList));
        }
    }

    /**
     * Stores the module and marks it connecting before BaseBleManager is asked to connect, so a
     * scan result arriving meanwhile sees the lock as already in progress.
     */
    public void connect(MLockModule module, LockConnectListener connectListener) {
        String mac = module.getMacAddress();
        lockBleConnect.setConnectListener(connectListener);
        moduleMap.put(mac, module);
        connectStates.put(mac, 1); // 连接中
        module.setConnectionState(ConnectionState.DeviceLinkStatus_Connecting);
        BaseBleManager.getInstance().connect(context, mac, lockBleConnect);
    }

    /**
     * 关闭连接；关闭后系统不再回调，所以这里直接清掉连接状态
     */
    public void disConnect(MLockModule module) {
        String mac = module.getMacAddress();
        BaseBleManager.getInstance().disconnect(mac);
        // Dropping the state entry lets a later auto-connect scan connect this lock again.
        moduleMap.remove(mac);
        connectStates.remove(mac);
        module.setConnectionState(ConnectionState.DeviceLinkStatus_Disconnect);
    }

    public ArrayMap<String, String> getLockStatus() {
        return lockBleConnect.getLockStatusMap();
    }

    public LockConnectionManager getLockBleConnect() {
        return lockBleConnect;
    }

    public void setOnTempPswWriteListener(OnTempPswWriteListener listener) {
        lockBleConnect.setTempPswWriteListener(listener);
    }

    public void setLockModuleConnChange(LockModuleConnChange listener) {
        lockBleConnect.setConnChangeListener(listener);
    }

    public void setLocksManagerListener(LocksManagerListener listener) {
        lockBleConnect.setLocksManagerListener(listener);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        lockBleConnect.setUnlockListener(listener);
    }

    public void setOnReadUnlockRecordListener(OnReadUnlockRecordListener listener) {
        lockBleConnect.setUnlockRecordListener(listener);
    }
}
