/*
 * Control screen for one lock: it shows the connection state, the battery level and a lock icon,
 * and sends a lock or unlock command when the icon is tapped. The address comes from the
 * "lock_data" extra and selects a module from the BLE manager's connected list; that module is
 * kept in a field for later taps and events. Command results come back through an OnUnlockListener
 * installed on the manager, while connection changes and renames arrive as EventBus events on the
 * main thread. The bus registration and the listener are both removed in onDestroy, and the screen
 * finishes when DeviceInfoActivity returns result 88 for request 19.
 */
package com.melrelix.doorLock.view.activity;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrelix.doorLock.R;
import com.melrelix.doorLock.base.BaseActivity;
import com.melrelix.doorLock.bluetooth.MLockBLEManager;
import com.melrelix.doorLock.bluetooth.MLockModule;
import com.melrelix.doorLock.bluetooth.MLockModuleOperate;
import com.melrelix.doorLock.bluetooth.utils.LockBleUtils;
import com.melrelix.doorLock.bluetooth.enums.ConnectionState;
import com.melrelix.doorLock.bluetooth.interfaces.OnUnlockListener;
import com.melrelix.doorLock.model.bean.ConnectionStateEvent;
import com.melrelix.doorLock.model.bean.StringPair;
import com.melrelix.doorLock.util.LogUtils;
import com.melrelix.doorLock.util.ToastUtils;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LockDetailActivity extends BaseActivity implements View.OnClickListener{

    private TextView batteryText, stateText;
    private ImageView lockIcon;
    // 用户操作界面，点击了开关锁
    private String pendingAction;
    /**
     * The two command names that a tap on the icon stores in pendingAction, matching the direction
     * sent to the lock.
     */
    private final String unlockCommand = "unlock";
    private final String lockCommand = "lock";
    /**
     * Live module for this screen's address, looked up once in initListener; the command callbacks
     * update its open-lock time, and connection events read its isOpen flag.
     */
    private MLockModule module;
    private String macAddress;
    private LoadingDialog loadingDialog;

    /**
     * Builds a new LoadingDialog for each command and stores it in the field, so the listener
     * callbacks close the dialog of the latest command.
     */
    private void showLoading(String message) {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setLoadingText(message)
                .setInterceptBack(false)
                .setLoadSpeed(LoadingDialog.Speed.SPEED_TWO)
                .show();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LockDetailActivity.this.finish();
            }
        });
    }

    private void registerUnlockListener() {
        // Each callback is run through runOnUiThread because it touches views, toasts and the
        // loading dialog.
        MLockBLEManager.getInstance(this).setOnUnlockListener(new OnUnlockListener() {

            @Override
            public void unlockSuccess(String macAddress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.close();
                        ToastUtils.showToast(getString(R.string.open_lock_success));
                        // 确保开锁的时候已经在连接状态，所以这时锁的状态不会是 "close"
                        lockIcon.setBackground(
                                ContextCompat.getDrawable(LockDetailActivity.this, R.drawable.unlock_connect)
                        );
                        // 开锁以后，更新上次开锁的时间
                        module.setOpenLockTime(System.currentTimeMillis());
                    }
                });
            }

            @Override
            public void unlockFailure(String macAddress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.close();
                        ToastUtils.showToast(getString(R.string.open_lock_fail));
                    }
                });
            }

            @Override
            public void lockSuccess(String macAddress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.close();
                        ToastUtils.showToast(getString(R.string.close_lock_success));
                        // 确保关锁的时候已经在连接状态，所以这时锁的状态不会是 "close"
                        lockIcon.setBackground(
                                ContextCompat.getDrawable(LockDetailActivity.this, R.drawable.open)
                        );
                        // 关锁以后，更新上次原来的时间
                        module.setOpenLockTime(System.currentTimeMillis());
                    }
                });
            }

            @Override
            public void lockFailure(String macAddress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.close();
                        ToastUtils.showToast(getString(R.string.close_lock_failure));
                    }
                });
            }

            @Override
            public void getLockStatus(String sLockMac, boolean isLockON) {
                // 锁状态改变了
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.logTagged("LockDetail",
                                "锁状态变化"
                                        + (isLockON ? "变为开锁" : "变为合锁"));
                    }
                });
            }
        });
    }

    // override methods
    @Override
    protected void initView() {
        initToolbar();
        RelativeLayout recordLayout = findViewById(R.id.rl_lock_detail_record);
        RelativeLayout longUnlockLayout = findViewById(R.id.rl_lock_detail_long);
        RelativeLayout infoLayout = findViewById(R.id.rl_lock_detail_info);
        batteryText = findViewById(R.id.tv_lock_detail_conn_battery);
        stateText = findViewById(R.id.tv_lock_detail_conn_state);
        lockIcon = findViewById(R.id.imageView);

        recordLayout.setOnClickListener(this);
        longUnlockLayout.setOnClickListener(this);
        infoLayout.setOnClickListener(this);
        lockIcon.setOnClickListener(this);

        // 注册eventBus
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initListener() {
        // 接收相关的参数
        Intent intent = getIntent();
        macAddress = intent.getStringExtra("lock_data");
        List<MLockModule> list = MLockBLEManager.getInstance(this).getConnectedList();
        module = LockBleUtils.findModule(list, macAddress);
        // Disconnect, Connecting or ConnectFailed show the close icon; any other state picks by
        // isOpen. For example, a Connected module with isOpen false shows R.drawable.open, and
        // with isOpen true shows unlock_connect.
        if (module.getConnectionState().equals(ConnectionState.DeviceLinkStatus_Disconnect) ||
                module.getConnectionState().equals(ConnectionState.DeviceLinkStatus_Connecting) ||
                module.getConnectionState().equals(ConnectionState.DeviceLinkStatus_ConnectFailed)) {
            lockIcon.setBackground(
                    ContextCompat.getDrawable(LockDetailActivity.this, R.drawable.close)
            );
        }else {
            if (module.isOpen()) {
                lockIcon.setBackground(
                        ContextCompat.getDrawable(LockDetailActivity.this, R.drawable.unlock_connect)
                );
            }else {
                lockIcon.setBackground(
                        ContextCompat.getDrawable(LockDetailActivity.this, R.drawable.open)
                );
            }
        }
        getSupportActionBar().setTitle(module.getLockName());
        // The battery line is the localized label followed by the module's value and a percent
        // sign, so a value of 80 shows the label then "80%".
        batteryText.setText(getString(R.string.electricQuantity) + module.getElectricQuantity() + "%");
        stateText.setText(module.getConnectionState().getStateText());

        // 注册监听开关锁状态
        registerUnlockListener();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lock_detail;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 19 is the request code used below to open DeviceInfoActivity, and 88 is the result that
        // activity sets after a successful unbind, so the detail screen of an unbound lock closes
        // too.
        if (requestCode == 19 && resultCode == 88) {
            LogUtils.logMessage("解绑成功");
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Shared intent for the record and remote-unlock screens; the info screen gets its own
        // intent because it is started for a result.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.rl_lock_detail_record:
                intent.setClass(this, UnlockRecordListActivity.class);
                intent.putExtra("macAddress", macAddress);
                startActivity(intent);
                break;
            case R.id.rl_lock_detail_long:
                intent.setClass(this, RemoteUnlockActivity.class);
                intent.putExtra("macAddress", macAddress);
                startActivity(intent);
                break;
            case R.id.rl_lock_detail_info:
                Intent infoIntent = new Intent();
                infoIntent.setClass(this, DeviceInfoActivity.class);
                infoIntent.putExtra("macAddress", macAddress);
                this.startActivityForResult(infoIntent, 19);
                break;
            case R.id.imageView:
                // 先检查锁的状态
                switch (module.getConnectionState()) {
                    case DeviceLinkStatus_Connected:
                    case DeviceLinkStatus_WriteTempPassword:
                    case DeviceLinkStatus_WriteTempPasswordComplete:
                        // 根据状态，判断接下来开锁还是关锁
                        String status = MLockBLEManager.getInstance(this).getLockStatus().get(macAddress);
                        if (status.equals("323436383A3C")) {
                            LogUtils.logTagged("LockDetail", "去合锁");
                            MLockModuleOperate.unlock("H", "UpLoCk", 255, "H", module.getPassword(), macAddress);
                            pendingAction = lockCommand;
                            // The loading dialog opens after the command is sent; the listener's
                            // matching success or failure callback closes it.
                            showLoading(getString(R.string.locking));
                        }else if (status.equals("222426282A2C")) {
                            LogUtils.logTagged("LockDetail", "去开锁");
                            MLockModuleOperate.unlock("H", "UnLoCk", 255, "H", module.getPassword(), macAddress);
                            pendingAction = unlockCommand;
                            showLoading(getString(R.string.unlocking));
                        }else {
                            ToastUtils.showToast(getString(R.string.lock_status_exception));
                        }
                        break;
                    case DeviceLinkStatus_Disconnect:
                        ToastUtils.showToast(getString(R.string.lock_disconnect_text));
                        break;
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnStateChange(ConnectionStateEvent connectionState) {
        // 匹配MacAddress
        if (macAddress.equals(connectionState.getMacAddress())) {
            stateText.setText(connectionState.getStateText());
            batteryText.setText(getString(R.string.electricQuantity) + connectionState.getBattery() + "%");

            // post 过来的event肯定是最新状态，所以判断连接状态
            if (connectionState.getStateText().
                    equals(ConnectionState.DeviceLinkStatus_Connecting.getStateText()) ||
                    connectionState.getStateText().
                    equals(ConnectionState.DeviceLinkStatus_ConnectFailed.getStateText())||
                    connectionState.getStateText().
                    equals(ConnectionState.DeviceLinkStatus_Disconnect.getStateText())) {
                lockIcon.setBackground(
                        ContextCompat.getDrawable(LockDetailActivity.this, R.drawable.close)
                );
            } else {
                lockIcon.setBackground(ContextCompat.getDrawable(LockDetailActivity.this,
                        module.isOpen() ? R.drawable.unlock_connect : R.drawable.open));
            }
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered here to match the registration in initView, so the bus keeps no reference
        // to a destroyed screen; the manager's unlock listener is cleared for the same reason.
        EventBus.getDefault().unregister(this);
        MLockBLEManager.getInstance(this).setOnUnlockListener(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onModifyLockName(StringPair stringPair) {
        // 匹配mac
        if (macAddress.equals(stringPair.getSecond())) {
            getSupportActionBar().setTitle(stringPair.getFirst());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen comes to the foreground it sets the connection's current notify
        // type to "ADD_unlock_record".
        MLockBLEManager.getInstance(this).
                getLockBleConnect().setCurrentNotifyType("ADD_unlock_record");

    }
}
