/*
 * Handles GATT callbacks for door-lock modules and moves each lock through its connection steps:
 * connect, discover services, write the authentication code, read battery, firmware and lock
 * status, write the bind or auth password, then write temporary passwords one after another. It
 * shares state with its creator through moduleMap, connectStates and boundModules. All three are
 * matched by device MAC address and are changed here on success, on failure and on unbind.
 * Notifications on the unlock-record and lock-status characteristics become listener calls. The
 * last status seen for each address is kept in lockStatusMap, so a repeated report can be told
 * apart from a real change. Results go out through six optional listeners. Calls to
 * connectListener and tempPswWriteListener are skipped for any address found in bindedModules.
 */
package com.melrelix.doorLock.bluetooth.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.melrelix.doorLock.bluetooth.BaseBleManager;
import com.melrelix.doorLock.bluetooth.BluetoothException;
import com.melrelix.doorLock.bluetooth.MLockModule;
import com.melrelix.doorLock.bluetooth.MLockModuleOperate;
import com.melrelix.doorLock.bluetooth.constants.BleUuids;
import com.melrelix.doorLock.bluetooth.model.RawUnlockRecord;
import com.melrelix.doorLock.bluetooth.utils.LockBleUtils;
import com.melrelix.doorLock.bluetooth.enums.ConnectionState;
import com.melrelix.doorLock.bluetooth.interfaces.BluetoothListener;
import com.melrelix.doorLock.bluetooth.interfaces.LockConnectListener;
import com.melrelix.doorLock.bluetooth.interfaces.LockModuleConnChange;
import com.melrelix.doorLock.bluetooth.interfaces.LockOperationCallback;
import com.melrelix.doorLock.bluetooth.interfaces.LocksManagerListener;
import com.melrelix.doorLock.bluetooth.interfaces.OnReadUnlockRecordListener;
import com.melrelix.doorLock.bluetooth.interfaces.OnTempPswWriteListener;
import com.melrelix.doorLock.bluetooth.interfaces.OnUnlockListener;
import com.melrelix.doorLock.util.LockUtils;
import com.melrelix.doorLock.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

//BluetoothListener：主要监测蓝牙属性改变情况
public class LockConnectionManager implements BluetoothListener {

    private Context context;

    /**
     * Modules keyed by MAC address. This is the creator's own map. Entries are removed on
     * disconnect, failed connect, unbind and failed writes, after which later callbacks for that
     * address are ignored.
     */
    private ArrayMap<String, MLockModule> moduleMap;
    /**
     * Link state per address, using the int codes below. Only stateConnected (2) is checked. It
     * decides whether a dropped link counts as a disconnect or as a failed connect.
     */
    private ArrayMap<String, Integer> connectStates;
    /**
     * The creator's list of bound modules. It is passed whole to every onUpdateConnectionState
     * call. onDeviceConnected appends to it and an unbind removes from it.
     */
    private ArrayList<MLockModule> boundModules;
    /**
     * A private list, filled with a copy of boundModules when the object is built and extended by
     * addBindedModules. Addresses found here mute connectListener and tempPswWriteListener. They
     * are also required by the auto-connect path in handleAuthSuccess.
     */
    private ArrayList<MLockModule> bindedModules;
    /**
     * Temporary passwords for each address. A new list replaces the old one on each successful
     * bind or auth, and the list is read while the passwords are written one by one.
     */
    private HashMap<String, ArrayList<String>> passwordMap; // <mac地址  密码集合>
    private final String stateKey = "connect_state";
    /**
     * Codes stored in connectStates. handleDisconnect and handleConnectFailed store a code, then
     * remove the entry before they return.
     */
    private int stateConnecting = 1;
    private int stateConnected = 2;
    private int stateDisconnected = -1;
    private int stateConnectFailed = -2;

    private int recordCount = 0;
    /**
     * Index of the temporary password being written. One index serves every address. It is reset
     * to 0 on each bind or auth success and moves up one on each successful write.
     */
    private int passwordIndex = 0;
    private String tempPassword;

    /**
     * Static, so it is shared by all instances. A failed write to the unlock-record characteristic
     * is reported only while this equals "NOTIFY_unlock_record".
     */
    public static String currentNotifyType;

    /**
     * Last hex status seen for each address: the open value, the closed value, or
     * "lock_status_exception" for an unknown value read. It lets onCharacterChanged tell a
     * repeated report apart from a change.
     */
    private ArrayMap<String, String> lockStatusMap;

    /**
     * All listeners are optional. Each call is null-checked, so an unset listener just drops that
     * event.
     */
    private LockConnectListener connectListener;
    private LockModuleConnChange connChangeListener;
    private LocksManagerListener locksManagerListener;
    private OnReadUnlockRecordListener unlockRecordListener;
    private OnTempPswWriteListener tempPswWriteListener;
    private OnUnlockListener unlockListener;


    /**
     * The three collections are stored as references, not copies, so changes made here show up for
     * the caller. bindedModules holds only the modules in boundModules at this moment.
     */
    public LockConnectionManager(Context context, ArrayMap<String, MLockModule> moduleMap,
                                 ArrayMap<String, Integer> connectStates,
                                 ArrayList<MLockModule> boundModules) {
        this.context = context;
        this.moduleMap = moduleMap;
        this.connectStates = connectStates;
        this.boundModules = boundModules;

        bindedModules = new ArrayList<>();
        bindedModules.addAll(boundModules);
        passwordMap = new HashMap<>();
        lockStatusMap = new ArrayMap<>();
    }

    /**
     * Sorts link changes into connected, disconnected or failed. A success status with
     * STATE_CONNECTED starts service discovery. Any other outcome is sent to handleDisconnect or
     * handleConnectFailed.
     */
    @Override
    public void onConnectStateChange(BluetoothGatt gatt, int status, int newState) {
        LogUtils.logTagged(stateKey, "onConnectStateChange " + gatt.getDevice().getAddress() +
                " " + status + " " +
                newState);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            //就可以发现服务
            LogUtils.logTagged(stateKey, "onConnectStateChange  BluetoothGatt.GATT_SUCCESS");
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtils.logTagged(stateKey, "onConnectStateChange  BluetoothGatt.GATT_SUCCESS " +
                        "BluetoothProfile.STATE_CONNECTED");
                // The address is marked connected before discovery so that a later drop is treated
                // as a disconnect, not as a failed connect.
                connectStates.put(gatt.getDevice().getAddress(), stateConnected);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtils.logTagged("MLockBle", "onConnectStateChange STATE_DISCONNECTED");
                // Only an address stored as stateConnected counts as a drop. For example, if the
                // stored value is 1 (connecting) or the entry is missing, the same event is
                // handled as a connect failure.
                if (Integer.valueOf(stateConnected).equals(connectStates.get(gatt.getDevice().getAddress()))) {
                    handleDisconnect(gatt.getDevice().getAddress(), new BluetoothException(
                            6200, "disconnect"
                    ));
                } else {
                    handleConnectFailed(gatt.getDevice().getAddress(), new BluetoothException(
                            6201, "connect fail"
                    ));
                }
            }
        } else {
            // For a non-success status the same split applies, whatever newState is.
            LogUtils.logTagged(stateKey, "onConnectStateChange STATE_CONNECTFAILED " + status + "  " + newState);
            if (Integer.valueOf(stateConnected).equals(connectStates.get(gatt.getDevice().getAddress()))) {
                handleDisconnect(gatt.getDevice().getAddress(), new BluetoothException(
                        6200, "disconnect"
                ));
            } else {
                handleConnectFailed(gatt.getDevice().getAddress(), new BluetoothException(
                        6201, "connect fail"
                ));
            }
            // Only this error path calls connectListener.disConnect, and only for addresses not
            // found in bindedModules.
            if (null != connectListener) {
                if (LockBleUtils.findModule(bindedModules, gatt.getDevice().getAddress()) != null) {
                    return;
                }
                connectListener.disConnect();
            }
        }
    }

    /**
     * Next step after discovery: write the authentication code. The status is not checked. The
     * write result comes back in onCharacterWrite under the AUTHENTICATION UUID.
     */
    @Override
    public void onServiceDiscover(BluetoothGatt gatt, int status) {
        //服务已发现，准备写入认证码
        LogUtils.logTagged(stateKey, "ServiceDiscovered");
        MLockModuleOperate.writeAuthenticationForConnect(
                moduleMap.get(gatt.getDevice().getAddress())
        );
    }

    /**
     * Handles notifications: a stream of unlock records and lock-status changes. Events for
     * addresses no longer in moduleMap are ignored.
     */
    @Override
    public void onCharacterChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        LogUtils.logTagged(stateKey, "CharacteristicChanged");
        MLockModule module = moduleMap.get(gatt.getDevice().getAddress());
        if (module == null) {
            return;
        }

        if (characteristic.getUuid().equals(BleUuids.UNLOCK_RECORD)) {
            LogUtils.logTagged(stateKey, "能获取到的开锁记录如下：" +
                    Arrays.toString(characteristic.getValue()));
            byte[] data = characteristic.getValue();
            // An empty or null payload is dropped and not counted.
            if (null == data || data.length == 0) {
                return;
            }
            RawUnlockRecord lockRecord = LockBleUtils.parseUnlockRecord(gatt.getDevice().getAddress(), data);
            recordCount++;

            if (null != unlockRecordListener) {
                // A last byte of 0 marks the final record of a read. For example, a payload ending
                // in 0 goes to readRecordComplete, and any other last byte goes to
                // readUnlockRecord.
                if (data[data.length - 1] == 0) {
                    unlockRecordListener.readRecordComplete(lockRecord);
                } else {
                    unlockRecordListener.readUnlockRecord(lockRecord);
                }
            }

        } else if (characteristic.getUuid().equals(BleUuids.LOCK_STATUS)) {
            // The payload is turned into hex and compared as a whole string against the two known
            // status values.
            String status = LockBleUtils.bytesToHex(characteristic.getValue());

            String address = gatt.getDevice().getAddress();

            LogUtils.logTagged(
                    stateKey, address + " 通知锁状态结果更改，数据：" + Arrays.toString(characteristic.getValue()) + "  " + status
            );

            // Status cached from the previous read or notification for this address. It may be
            // null if none was seen yet.
            String lockStatus = lockStatusMap.get(address);

            // Open value. If the cache already holds the open value, the report counts as a failed
            // unlock. Otherwise the module is marked open, success is reported and an unlock
            // record is written back with MLockModuleOperate.sUnlockType. Everything in this
            // branch runs only when unlockListener is set.
            if (status.equals("323436383A3C")) { //开锁
                if (null != unlockListener) {
                    if (status.equals(lockStatus)) {
                        unlockListener.unlockFailure(module.getMacAddress());
                    } else {
                        module.setOpen(true);
                        unlockListener.unlockSuccess(module.getMacAddress());
                        //app端也要写入开锁记录
                        MLockModuleOperate.writeUnlockRecord(address, MLockModuleOperate.sUnlockType);
                    }
                    unlockListener.getLockStatus(address, true);
                }
            } else if (status.equals("222426282A2C")) { //合锁/  上锁
                if (null != unlockListener) {
                    if (status.equals(lockStatus)) {
                        unlockListener.lockFailure(module.getMacAddress());
                    } else {
                        module.setOpen(false);
                        unlockListener.lockSuccess(module.getMacAddress());
                    }
                    unlockListener.getLockStatus(address, false);
                }
            } else {
            // An unknown value returns before the cache is updated, so the last known status stays
            // cached.
            return;
        }

        // The cache is updated after the comparison so the next notification is checked against
        // this one.
        lockStatusMap.put(gatt.getDevice().getAddress(), status);
        }
    }

    /**
     * Results of the three reads sent after authentication. Failed reads are only logged.
     */
    @Override
    public void onCharacterRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        LogUtils.logTagged(stateKey, "onCharacterRead " + characteristic.getUuid().toString() + " status = " + status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(BleUuids.ELECTRIC_QUANTITY)) {
                LogUtils.logTagged(stateKey, "读取电量成功 " + Arrays.toString(characteristic.getValue()));
                MLockModule module = moduleMap.get(gatt.getDevice().getAddress());
                if (null == characteristic.getValue()) {
                    return;
                }
                if (characteristic.getValue().length == 0) {
                    return;
                }
                // Only the first byte of the payload is kept as the battery level.
                module.setElectricQuantity(characteristic.getValue()[0]);
            } else if (characteristic.getUuid().equals(BleUuids.FIRMWARE_VERSION)) {
                MLockModule module = moduleMap.get(gatt.getDevice().getAddress());
                if (null == characteristic.getValue()) {
                    return;
                }
                if (characteristic.getValue().length == 0) {
                    return;
                }
                String firmwareVersion = LockBleUtils.parseFirmwareVersion(characteristic.getValue());

                LogUtils.logTagged(stateKey, "读取固件版本：" + firmwareVersion);

                module.setFirmwareVersion(firmwareVersion);

            } else if (characteristic.getUuid().equals(BleUuids.LOCK_STATUS)) {


                // Reading the lock status turns on its notifications, so later changes arrive
                // through onCharacterChanged. This runs before the module null check.
                MLockModuleOperate.setCharacteristicNotification(
                        gatt,
                        gatt.getService(BleUuids.SERVICE).getCharacteristic(BleUuids.LOCK_STATUS),
                        true);
                MLockModule module = moduleMap.get(gatt.getDevice().getAddress());
                String lockStatus = LockBleUtils.bytesToHex(characteristic.getValue());

                LogUtils.logTagged(
                        stateKey, "当前锁状态，" + Arrays.toString(characteristic.getValue()) + "  " + lockStatus);

                if (null == module) {
                    return;
                }

                // Fills the cache with the state read. A first notification with the same value is
                // then treated as a failed operation.
                if (lockStatus.equals("222426282A2C")) { //合锁
                    LogUtils.logTagged(stateKey, "合锁状态");
                    module.setOpen(false);
                    if (null != unlockListener) {
                        unlockListener.getLockStatus(module.getMacAddress(), false);
                    }
                    lockStatusMap.put(gatt.getDevice().getAddress(), "222426282A2C");
                } else if (lockStatus.equals("323436383A3C")) { //开锁
                    LogUtils.logTagged(stateKey, "开锁状态");
                    module.setOpen(true);
                    if (null != unlockListener) {
                        unlockListener.getLockStatus(module.getMacAddress(), true);
                    }
                    lockStatusMap.put(gatt.getDevice().getAddress(), "323436383A3C");
                } else {
                    // An unknown read value is stored as a sentinel that matches neither known
                    // value. The next known notification is therefore treated as a change.
                    lockStatusMap.put(gatt.getDevice().getAddress(), "lock_status_exception");
                }


            }
        } else {
            LogUtils.logTagged(stateKey, characteristic.getUuid().toString() + " 读取失败");
        }

    }

    /**
     * Main handler for write results. A successful write moves the sequence forward. A failed
     * write is sent to the handler for its characteristic.
     */
    @Override
    public void onCharacterWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        MLockModule module = moduleMap.get(gatt.getDevice().getAddress());
        LogUtils.logTagged(stateKey, "onCharacterWrite status = " + status);
        if (module == null) {
            LogUtils.logTagged(stateKey, "指定的MLockModule对象为null");
            return;
        }

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(BleUuids.AUTHENTICATION)) {
                // The three reads are queued before handleAuthSuccess sends the bind or auth
                // password. Their results arrive in onCharacterRead.
                MLockModuleOperate.readElectricQuantity(gatt.getDevice().getAddress()); //读取电量
                MLockModuleOperate.readFirmwareVersion(gatt.getDevice().getAddress()); //读取固件版本
                MLockModuleOperate.readLockStatus(gatt.getDevice().getAddress()); //读取锁状态

                handleAuthSuccess(module, gatt, characteristic);
            } else if (characteristic.getUuid().equals(BleUuids.BIND_PASSWORD)) {
                handleOperateSuccess(module, gatt, characteristic);
            } else if (characteristic.getUuid().equals(BleUuids.TEMP_PASSWORD)) {
                LogUtils.logTagged(stateKey, "设置临时密码成功" +
                        gatt.getDevice().getAddress() + " 密码是：" +
                        passwordMap.get(gatt.getDevice().getAddress()).get(passwordIndex)
                );
                // Each successful temporary-password write moves on to the next password or
                // finishes the sequence.
                continueTempPswWrite(module, gatt);
            } else if (characteristic.getUuid().equals(BleUuids.UNLOCK_RECORD)) {
                LogUtils.logTagged(stateKey, "开锁记录写入成功 " + Arrays.toString(characteristic.getValue()));
            } else if (characteristic.getUuid().equals(BleUuids.LOCK_OPERATION)) { //开锁命令写成功
                LogUtils.logTagged(stateKey, "锁操作命令写入成功 " + Arrays.toString(characteristic.getValue()));
            }
        } else {
            // A failed lock command fails the module's operation callback. It then reports
            // unlockFailure or lockFailure based on the shared MLockModuleOperate.lockOperateType
            // string, "UnLoCk" or "UpLoCk".
            if (characteristic.getUuid().equals(BleUuids.LOCK_OPERATION)) { //开锁命令写入失败
                LogUtils.logTagged(stateKey, "开锁命令写入失败 " + Arrays.toString(characteristic.getValue()));
                LockOperationCallback callback = module.getOperationCallback();
                if (null != callback) {
                    callback.onOperation(false, null);
                }

                if (MLockModuleOperate.lockOperateType.equals("UnLoCk")) {  //开锁失败
                    LogUtils.logTagged(stateKey, "开锁失败");
                    if (null != unlockListener) {
                        unlockListener.unlockFailure(module.getMacAddress());
                    }
                } else if (MLockModuleOperate.lockOperateType.equals("UpLoCk")) {//合锁失败
                    LogUtils.logTagged(stateKey, "合锁失败");
                    if (null != unlockListener) {
                        unlockListener.lockFailure(module.getMacAddress());
                    }
                }
            } else if (characteristic.getUuid().equals(BleUuids.UNLOCK_RECORD)) {//开锁记录写失败
                LogUtils.logTagged(stateKey, BleUuids.UNLOCK_RECORD.toString() + "失败 " + Arrays.toString(characteristic.getValue()));
                // While reading records, status 0x80 is reported as newestUnlockRecord and 0x81 as
                // emptyUnlockRecord. Other statuses are only logged.
                if (currentNotifyType.equals("NOTIFY_unlock_record")) {
                    if (status == 0x80) {
                        LogUtils.logTagged(stateKey, "当前记录已经是最新记录");
                        if (null != unlockRecordListener) {
                            unlockRecordListener.newestUnlockRecord();
                        }
                    } else if (status == 0x81) {
                        LogUtils.logTagged(stateKey, "没有开锁记录");
                        if (null != unlockRecordListener) {
                            unlockRecordListener.emptyUnlockRecord();
                        }
                    }
                }
            } else if (characteristic.getUuid().equals(BleUuids.TEMP_PASSWORD)) {
                LogUtils.logTagged(stateKey, "设置临时密码失败 或需要重新写入，该密码是：" +
                        passwordMap.get(gatt.getDevice().getAddress()).get(passwordIndex)
                        + " " + passwordIndex
                );
                // The failure is reported only for addresses not found in bindedModules.
                if (null != tempPswWriteListener) {
                    if (LockBleUtils.findModule(bindedModules, gatt.getDevice().getAddress()) == null) {
                        tempPswWriteListener.onWritePswFailure(gatt.getDevice().getAddress(),
                                passwordMap.get(gatt.getDevice().getAddress()).get(passwordIndex)
                        );
                    }
                }
                // Writes the list element at the current passwordIndex again. This happens while
                // the index is below the list size, and passwordIndex is not changed.
                if (passwordIndex < passwordMap.get(gatt.getDevice().getAddress()).size()) {
                    MLockModuleOperate.writeTempUnlockPsw(
                            module.getMacAddress(),
                            passwordMap.get(gatt.getDevice().getAddress()).get(passwordIndex)
                    );
                }
            } else if (characteristic.getUuid().equals(BleUuids.BIND_PASSWORD)) {//绑定/认证密码写失败

                // Handling of a failed bind or auth password depends on whether the address is
                // found in bindedModules.
                MLockModule bindedModule = LockBleUtils.findModule(bindedModules, gatt.getDevice().getAddress());
                if (null == bindedModule) {
                    // For modules not found in bindedModules, only status 0x82 leads to
                    // bindPswFail. Other statuses do nothing.
                    if (status == 0x82) {
                        LogUtils.logTagged(stateKey, "输入绑定/认证密码错误，需要重新输入");
                        if (null != connectListener) {
                            LogUtils.logTagged(stateKey, "验证绑定/认证密码失败");
                            if (LockBleUtils.findModule(bindedModules, gatt.getDevice().getAddress()) != null) {
                                return;
                            }
                            connectListener.bindPswFail(module.getMacAddress());
                        }
                        if (null == locksManagerListener) {
                            return;
                        }
                    }
                } else {

                    //修改连接状态为绑定密码写入失败
                    if (bindedModule.getMacAddress().equals(gatt.getDevice().getAddress())) {
                        bindedModule.setConnectionState(
                                bindedModule.isBinded() ?
                                        ConnectionState.DeviceLinkStatus_WriteAuthPasswordFailed :
                                        ConnectionState.DeviceLinkStatus_WriteBindPasswordFailed
                        );
                    }
                    // 解绑密码被拒绝：告诉等待解绑结果的界面
                    LockOperationCallback operationCallback = bindedModule.getOperationCallback();
                    // A rejected unbind ("UnT") fails the waiting operation callback.
                    if ("UnT".equals(bindedModule.getOperateType()) && null != operationCallback) {
                        operationCallback.onOperation(false, null);
                    }

                    // The manager listener is told WriteAuthPasswordFailed in both the auth and
                    // bind cases.
                    if (null != locksManagerListener) {
                        locksManagerListener.onUpdateConnectionState(
                                boundModules, gatt.getDevice().getAddress(),
                                ConnectionState.DeviceLinkStatus_WriteAuthPasswordFailed
                        );
                    }
                }

            } else if (characteristic.getUuid().equals(BleUuids.AUTHENTICATION)) {
                // A failed authentication drops the module and disconnects it first.
                // handleConnectFailed then no longer finds it in moduleMap, so its listener
                // notices are skipped, and the explicit onUpdateConnectionState above is what
                // reports ConnectFailed.
                removeModule(module);

                if (null != locksManagerListener) {
                    locksManagerListener.onUpdateConnectionState(
                            boundModules, module.getMacAddress(),
                            ConnectionState.DeviceLinkStatus_ConnectFailed
                    );
                }
                handleConnectFailed(gatt.getDevice().getAddress(), null);

                if (null != connectListener) {
                    if (LockBleUtils.findModule(bindedModules, gatt.getDevice().getAddress()) != null) {
                        return;
                    }
                    connectListener.onAuthStateChange(false, module);
                }
            } else {
                // Any other failed write ends the link: the module is removed and disconnected,
                // and connectListener gets disConnect.
                LogUtils.logTagged(stateKey, "写入失败——" + characteristic.getUuid().toString() + "  status:"
                        + status + " " + characteristic.describeContents());
                removeModule(module);
                if (null != connectListener) {
                    if (LockBleUtils.findModule(bindedModules, gatt.getDevice().getAddress()) != null) {
                        return;
                    }
                    connectListener.disConnect();
                }
            }
        }

    }

    /**
     * The descriptor, RSSI and reliable-write callbacks below only log and change no state.
     */
    @Override
    public void onDescripterWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        LogUtils.logTagged(stateKey, "onDescripterWrite  " + Arrays.toString(descriptor.getValue()));
    }

    @Override
    public void onDescripterRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        LogUtils.logTagged(stateKey, "onDescripterRead");
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        LogUtils.logTagged(stateKey, "onReadRemoteRssi");
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        LogUtils.logTagged(stateKey, "onReliableWriteCompleted");
    }

    /*-----------------------------------------------------------------------*/
    private void onDeviceConnected(BluetoothGatt gatt, String address) {
        // Runs at the end of a successful bind or auth. It turns on unlock-record notifications,
        // stores stateConnected, stamps the connect time and tells both listeners. A module not
        // yet in boundModules (per LockUtils.containsItem) is appended and marked bound.
        MLockModuleOperate.setCharacteristicNotification(
                gatt,
        gatt.getService(BleUuids.SERVICE).getCharacteristic(BleUuids.UNLOCK_RECORD),
                true);

        connectStates.put(address, stateConnected); //配置好连接状态
        MLockModule module = moduleMap.get(address);
        module.setConnectionState(ConnectionState.DeviceLinkStatus_Connected); //配置好mlockmodule里的状态

        if (module != null) {
            if (LockUtils.containsItem(boundModules, module)) {
                module.setConnectionState(ConnectionState.DeviceLinkStatus_Connected);
            } else {
                boundModules.add(module);
                module.setBinded(true);
            }
            module.setConnectTime(System.currentTimeMillis());
            module.setConnectionState(ConnectionState.DeviceLinkStatus_Connected);
            if (null != connChangeListener) {
                Log.e(stateKey, address + " 连接成功");
                connChangeListener.onLockConnChange(module, ConnectionState.DeviceLinkStatus_Connected);
            }

            if (null != locksManagerListener) {
                //修改连接状态
                if (module.isAutoConn()) { //写临时密码
                    module.setConnectionState(ConnectionState.DeviceLinkStatus_WriteTempPassword);
                    locksManagerListener.onUpdateConnectionState(
                            boundModules, module.getMacAddress(),
                            ConnectionState.DeviceLinkStatus_WriteTempPassword
                    );
                } else {
                    module.setConnectionState(ConnectionState.DeviceLinkStatus_Connected);
                    locksManagerListener.onUpdateConnectionState(
                            boundModules, module.getMacAddress(),
                            ConnectionState.DeviceLinkStatus_Connected
                    );
                }
            }
        }
    }

    //回调上一组临时密码写入成功，并继续写入下一组临时密码
    private void continueTempPswWrite(MLockModule module, BluetoothGatt gatt) {
        // Runs after each successful temporary-password write. It reports the password just
        // written, then writes the next one or finishes. With tempPswWriteListener set and the
        // address not found in bindedModules, pswList needs at least five elements, since index 4
        // is read.
        ArrayList<String> pswList = passwordMap.get(gatt.getDevice().getAddress());
        if (null != tempPswWriteListener && LockBleUtils.findModule(bindedModules, gatt.getDevice().getAddress()) == null) {
            // Index 0 reports elements 0 and 1. Any later index reports elements 2, 3 and 4.
            if (passwordIndex == 0) {
                tempPswWriteListener.onWritePswSuccess(gatt.getDevice().getAddress(),
                        pswList.get(0), pswList.get(1));
            } else {
                tempPswWriteListener.onWritePswSuccess(gatt.getDevice().getAddress(),
                        pswList.get(2), pswList.get(3), pswList.get(4));
            }
        }
        passwordIndex++;
        // Writes continue while passwordIndex < (size - 1) / 2. For example, with size 5 the bound
        // is 2: index 0 is written in handleOperateSuccess, index 1 after the first success, and
        // the second success finishes.
        if (passwordIndex < (pswList.size() - 1) / 2) {
            // buildPasswordString decides which elements make up the password string for the
            // current index.
            tempPassword = LockBleUtils.buildPasswordString(passwordIndex, pswList);
            LogUtils.logTagged(stateKey, "写入的密码字符串是" + tempPassword + " " + passwordIndex);
            MLockModuleOperate.writeTempUnlockPsw(module.getMacAddress(), tempPassword);
        } else {
            // Completion: onAllWriteSuccess is sent for addresses not found in bindedModules. An
            // auto-connect module returns to Connected, others move to WriteTempPasswordComplete,
            // and the full list goes to onTempPswAllWriteComplete.
            LogUtils.logTagged(stateKey, "写入临时密码 完成");
            if (null != tempPswWriteListener) {
                if (LockBleUtils.findModule(bindedModules, gatt.getDevice().getAddress()) == null) {
                    tempPswWriteListener.onAllWriteSuccess(gatt.getDevice().getAddress());
                }
            }

            if (null != locksManagerListener) {
                //修改连接状态为连接并写密码完成
                if (module.isAutoConn()) {
                    Log.e(stateKey, gatt.getDevice().getAddress() + " 自动重连连接成功");
                    module.setConnectionState(ConnectionState.DeviceLinkStatus_Connected);
                    locksManagerListener.onUpdateConnectionState(
                            boundModules, module.getMacAddress(),
                            ConnectionState.DeviceLinkStatus_Connected
                    );
                } else {
                    module.setConnectionState(ConnectionState.DeviceLinkStatus_WriteTempPasswordComplete);
                    locksManagerListener.onUpdateConnectionState(
                            boundModules, module.getMacAddress(),
                            ConnectionState.DeviceLinkStatus_WriteTempPasswordComplete
                    );
                }
                LogUtils.logTagged(stateKey, "其他界面密码全部写入成功 " + pswList.size());
                locksManagerListener.onTempPswAllWriteComplete(
                        gatt.getDevice().getAddress(), pswList
                );
            }
        }
    }

    /**
     * Handles a successful authentication write. On auto-connect, a bound module found in
     * bindedModules gets its stored password written as "Aut", and that write's result arrives as
     * a BIND_PASSWORD success in handleOperateSuccess. The auto-connect path expects the address
     * to be in bindedModules. On a manual connect, connectListener gets onAuthStateChange(true).
     */
    private void handleAuthSuccess(MLockModule module, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        LogUtils.logTagged(stateKey, "认证码认证成功 " + Arrays.toString(characteristic.getValue())
                + " isAutoConn " + module.isAutoConn());

        if (module.isAutoConn()) { //自动连接
            MLockModule bindedModule = LockBleUtils.findModule(bindedModules, module.getMacAddress());
            LogUtils.logTagged(stateKey, "认证码认证成功 binded " + module.isBinded());

            if (bindedModule.isBinded()) {//已绑定的锁, 发送认证密码
                bindedModule.setOperateType("Aut");
                MLockModuleOperate.writeBindPsw(
                        bindedModule.getMacAddress(),
                        "H",
                        "Aut",
                        bindedModule.getPassword()
                );
            } else {
                if (null != connectListener) {
                    if (LockBleUtils.findModule(bindedModules, gatt.getDevice().getAddress()) != null) {
                        return;
                    }
                    connectListener.onAuthStateChange(true, bindedModule);
                }
            }

        } else { //手动连接
            if (null != connectListener) {
                if (LockBleUtils.findModule(bindedModules, gatt.getDevice().getAddress()) != null) {
                    return;
                }
                connectListener.onAuthStateChange(true, module);
            }
        }
    }

    /**
     * Handles a successful bind-password write, based on operateType. "Aut" and "UpT" finish
     * binding and start the temporary passwords. "UnT" completes an unbind. Any other type does
     * nothing.
     */
    private void handleOperateSuccess(MLockModule module, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        //准备发送临时密码
        if (
                module.getOperateType().equals("Aut") ||
                        module.getOperateType().equals("UpT")
        ) {
            LogUtils.logTagged(stateKey, "绑定/认证——成功 " + gatt.getDevice().getAddress());
            // Connect time and bound state are set again on every bind or auth success, not only
            // the first.
            module.setConnectTime(System.currentTimeMillis()); //每次绑定/认证成功获得连接时间
            module.setConnectionState(ConnectionState.DeviceLinkStatus_Connected);
            module.setIdentity("self");
            module.setBinded(true);
            // A new password list replaces any earlier one for this address, and the shared index
            // restarts at 0.
            passwordMap.put(gatt.getDevice().getAddress(), LockBleUtils.generateTempPasswords()); //每次绑定/认证成功获得临时密码
            passwordIndex = 0; //新的一组密码从第0个开始写
            LogUtils.logTagged(stateKey, "验证绑定/认证密码成功");

            if (null != connectListener) {
                LogUtils.logTagged(stateKey, "验证绑定/认证密码成功 mLockConnectListener");
                if (LockBleUtils.findModule(bindedModules, gatt.getDevice().getAddress()) == null) {
                    connectListener.bindSetting(module);
                }
            }

            // A module bound by a scan only (isJustScanBinded) skips every temporary-password
            // write, so continueTempPswWrite never runs for it.
            if (!module.isJustScanBinded()) { //非临时扫描方式才写入临时密码

                LogUtils.logTagged(stateKey, "临时扫描设备方式不写入临时密码");
                if (null != tempPswWriteListener) {
                    LogUtils.logTagged(stateKey, "开始写入临时密码 " + gatt.getDevice().getAddress());
                    if (LockBleUtils.findModule(bindedModules, gatt.getDevice().getAddress()) == null) {
                        tempPswWriteListener.onStartWriteTempPsw(gatt.getDevice().getAddress());
                    }
                }
                // The write of password 0 starts the chain. Each success calls
                // continueTempPswWrite through onCharacterWrite.
                tempPassword = LockBleUtils.buildPasswordString(0, passwordMap.get(gatt.getDevice().getAddress()));
                LogUtils.logTagged(stateKey, "写入的密码字符串是" + tempPassword + " " + 0); //写第0个密码
                MLockModuleOperate.writeTempUnlockPsw(module.getMacAddress(), tempPassword);

                //修改连接状态为写临时密码
                if (null != locksManagerListener) {
                    // Only the first entry in boundModules with this address is updated and
                    // reported.
                    for (MLockModule bindedModule : boundModules) {
                        if (
                                bindedModule.getMacAddress().equals(gatt.getDevice().getAddress())
                                ) {
                            bindedModule.setConnectionState(ConnectionState.DeviceLinkStatus_WriteTempPassword);
                            LogUtils.logTagged(stateKey, "更新状态：" + bindedModule.getMacAddress() +
                                    " " + ConnectionState.DeviceLinkStatus_WriteTempPassword.getStateText());
                            locksManagerListener.onUpdateConnectionState(
                                    boundModules, gatt.getDevice().getAddress(),
                                    ConnectionState.DeviceLinkStatus_WriteTempPassword
                            );
                            break;
                        }
                    }
                }
            }
            // Runs in both cases, after the first password write has been queued.
            onDeviceConnected(gatt, gatt.getDevice().getAddress());
        } else if (module.getOperateType().equals("UnT")) { //解绑
            // The unbind callback is told of success before the module leaves every collection and
            // is disconnected.
            LockOperationCallback operationCallback = module.getOperationCallback();

            if (null != operationCallback) {
                operationCallback.onOperation(true, null);
            }

            moduleMap.remove(module.getMacAddress());
            connectStates.remove(module.getMacAddress());
            boundModules.remove(module);
            removeModule(module);
            if (null != locksManagerListener) {
                LogUtils.logTagged(stateKey, "更新锁密码，具体操作是" + module.getOperateType());
                locksManagerListener.onUpdateBindLocks(module, module.getOperateType(), true);
            }
        }
    }

    /**
     * Removes the address from both shared maps and disconnects it. boundModules, lockStatusMap
     * and passwordMap are left as they are.
     */
    private void removeModule(MLockModule module) {
        connectStates.remove(module.getMacAddress());
        moduleMap.remove(module.getMacAddress());
        BaseBleManager.getInstance().disconnect(module.getMacAddress());
    }


    /*-----------------------------------------------------------------------*/

    private void handleDisconnect(String address, BluetoothException exception) {
        // After it returns, the address has no entry in connectStates or moduleMap. The
        // stateConnected check in onConnectStateChange will not match for it until it connects
        // again.
        Log.e(stateKey, address + " 连接断开");
        connectStates.put(address, stateDisconnected);
        BaseBleManager.getInstance().disconnect(address);
        MLockModule module = moduleMap.get(address);
        moduleMap.remove(address);
        connectStates.remove(address);

        if (module != null) {
            // Commands still queued on the module are dropped before listeners hear of the
            // disconnect.
            module.getQueue().clear();
            module.setConnectionState(ConnectionState.DeviceLinkStatus_Disconnect);
            if (null != connChangeListener) {
                connChangeListener.onLockConnChange(module, ConnectionState.DeviceLinkStatus_Disconnect);
            }
            if (null != locksManagerListener) {
                locksManagerListener.onUpdateConnectionState(
                        boundModules, address,
                        ConnectionState.DeviceLinkStatus_Disconnect
                );
            }
        }
    }

    /**
     * Same clean-up as handleDisconnect, but reports ConnectFailed. The exception argument is not
     * used in the shown code.
     */
    private void handleConnectFailed(String address, BluetoothException exception) {
        Log.e(stateKey, address + " 连接失败");
        connectStates.put(address, stateConnectFailed);
        BaseBleManager.getInstance().disconnect(address);
        MLockModule module = moduleMap.get(address);
        moduleMap.remove(address);
        connectStates.remove(address);
        if (module != null) {
            // Listener notices go out only if the module was still in moduleMap, so a module
            // already removed by removeModule gets none.
            module.getQueue().clear();
            module.setConnectionState(ConnectionState.DeviceLinkStatus_ConnectFailed);
            if (null != connChangeListener) {
                connChangeListener.onLockConnChange(module, ConnectionState.DeviceLinkStatus_ConnectFailed);
            }
            if (null != locksManagerListener) {
                locksManagerListener.onUpdateConnectionState(
                        boundModules, address,
                        ConnectionState.DeviceLinkStatus_ConnectFailed
                );
            }
        }
    }

    /*-------------------------------------------------------------------------------------*/

    public ArrayMap<String, String> getLockStatusMap() {
        // Returns the live map, not a copy. Changes made by either side are seen by the other.
        return lockStatusMap;
    }

    public void setConnectListener(LockConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setConnChangeListener(LockModuleConnChange connChangeListener) {
        this.connChangeListener = connChangeListener;
    }

    public void setLocksManagerListener(LocksManagerListener locksManagerListener) {
        this.locksManagerListener = locksManagerListener;
    }

    public void setUnlockRecordListener(OnReadUnlockRecordListener unlockRecordListener) {
        this.unlockRecordListener = unlockRecordListener;
    }

    public void setTempPswWriteListener(OnTempPswWriteListener tempPswWriteListener) {
        this.tempPswWriteListener = tempPswWriteListener;
    }

    public void setUnlockListener(OnUnlockListener unlockListener) {
        this.unlockListener = unlockListener;
    }

    public void setCurrentNotifyType(String currentNotifyType) {
        // Writes the static field, so the value applies to every instance.
        LockConnectionManager.currentNotifyType = currentNotifyType;
    }

    public void addBindedModules(ArrayList<MLockModule> bindedModules) {
        // Appends without removing duplicates. Only the first match found by
        // LockBleUtils.findModule counts.
        this.bindedModules.addAll(bindedModules);
    }
}
