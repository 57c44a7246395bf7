/*
 * Shows one lock's stored details and lets the user rename or unbind it. The lock is picked by the
 * "macAddress" intent extra, which is the key for both the local LockEntity lookup and the search
 * in the BLE manager's connected-module list. A rename updates the database row and posts a
 * StringPair of the new name and the address on EventBus, so other open screens can change their
 * title. A successful unbind finishes with result code 88, which LockDetailActivity, having
 * started this screen with request code 19, reads to close itself as well.
 */
package com.melrelix.doorLock.view.activity;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrelix.doorLock.R;
import com.melrelix.doorLock.base.BaseActivity;
import com.melrelix.doorLock.bluetooth.BluetoothException;
import com.melrelix.doorLock.bluetooth.MLockBLEManager;
import com.melrelix.doorLock.bluetooth.MLockModule;
import com.melrelix.doorLock.bluetooth.utils.LockBleUtils;
import com.melrelix.doorLock.bluetooth.enums.ConnectionState;
import com.melrelix.doorLock.bluetooth.interfaces.LockOperationCallback;
import com.melrelix.doorLock.model.bean.StringPair;
import com.melrelix.doorLock.callback.ResultListener;
import com.melrelix.doorLock.db.entity.LockEntity;
import com.melrelix.doorLock.db.manager.LockEntityManager;
import com.melrelix.doorLock.util.DialogUtils;
import com.melrelix.doorLock.util.LockUtils;
import com.melrelix.doorLock.util.LogUtils;
import com.melrelix.doorLock.util.TimeFormatter;
import com.melrelix.doorLock.util.ToastUtils;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DeviceInfoActivity extends BaseActivity implements View.OnClickListener{

    private TextView deviceNameText, deviceTypeText, bindTimeText, firmwareVersionText;
    private ImageView renameIcon;
    private Button unbindButton;
    /**
     * Address of the lock shown here, read from the intent in initListener; the database queries,
     * the module lookup, the unbind and the rename event all use it as their key.
     */
    private String macAddress;
    /**
     * Created once in initView and reused for each unbind attempt; it is closed on the UI thread
     * when the unbind callback arrives.
     */
    private LoadingDialog loadingDialog;

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfoActivity.this.finish();
            }
        });
        getSupportActionBar().setTitle(getString(R.string.device_info));
    }

    /**
     * Looks up the live module for this address and goes on only while its link is Connected or
     * WriteTempPasswordComplete; any other state, WriteTempPassword included, gets a "not
     * connected" toast and returns before the dialog is shown.
     */
    private void unbindDevice() {
        List<MLockModule> list = MLockBLEManager.getInstance(this).getConnectedList();
        MLockModule module = LockBleUtils.findModule(list, macAddress);
        if (!module.getConnectionState().equals(ConnectionState.DeviceLinkStatus_Connected) &&
                !module.getConnectionState().equals(ConnectionState.DeviceLinkStatus_WriteTempPasswordComplete)) {
            ToastUtils.showToast(getString(R.string.device_not_conn));
            return;
        }
        // The unbind request is sent only when the module holds a password, and only then is the
        // loading dialog shown.
        if (!TextUtils.isEmpty(module.getPassword())) {
            loadingDialog.setInterceptBack(false).setLoadSpeed(LoadingDialog.Speed.SPEED_TWO).show();
            LockBleUtils.unbindModule(module, new LockOperationCallback() {
                @Override
                public void onOperation(boolean success, BluetoothException exception) {
                    // The result is handled inside runOnUiThread because it closes a dialog, shows
                    // toasts and finishes the activity, all of which belong on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.close();
                            LogUtils.logMessage("unbind " + success);
                            // A refused unbind leaves the lock bound and this screen open.
                            if (!success) {
                                ToastUtils.showToast(getString(R.string.unbind_failure));
                                return;
                            }
                            ToastUtils.showToast(getString(R.string.unbind_success));
                            // 88 is the result code that LockDetailActivity checks, together with
                            // its request code 19, to finish itself once the lock is unbound.
                            DeviceInfoActivity.this.setResult(88);
                            DeviceInfoActivity.this.finish();
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void initView() {
        // 可以在这里初始化界面
        initToolbar();
        deviceNameText = findViewById(R.id.tv_device_name);
        deviceTypeText = findViewById(R.id.tv_device_type);
        bindTimeText = findViewById(R.id.tv_bind_time);
        firmwareVersionText = findViewById(R.id.tv_firmware_version);
        renameIcon = findViewById(R.id.iv_device_name_change);
        unbindButton = findViewById(R.id.btn_unbind_device);
        unbindButton.setOnClickListener(this);
        deviceNameText.setOnClickListener(this);
        renameIcon.setOnClickListener(this);

        loadingDialog = new LoadingDialog(this);
    }

    @Override
    protected void initListener() {
        // initListener does the data binding: it reads the address, then fills the views from the
        // first LockEntity whose address matches; with no match the views keep their layout
        // defaults.
        Intent intent = getIntent();
        macAddress = intent.getStringExtra("macAddress");

        List<LockEntity> list = LockEntityManager.getInstance().queryByMacAddress(macAddress);
        if (LockUtils.isNotEmpty(list)) {
            bindTimeText.setText(TimeFormatter.format(list.get(0).getConnectTime()));
            deviceNameText.setText(list.get(0).getLockName());

            // The firmware version comes from the database first; when it is null or empty, the
            // value reported by the connected module with the same address is shown instead.
            String versionText = list.get(0).getFirmwareVersion();
            if (TextUtils.isEmpty(versionText)) {
                MLockBLEManager manager = MLockBLEManager.getInstance(this);
                List<MLockModule> modules = manager.getConnectedList();
                MLockModule module = LockBleUtils.findModule(modules, macAddress);
                versionText = module.getFirmwareVersion();
            }
            firmwareVersionText.setText(versionText);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_info;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_device_name_change:
                // The rename dialog limits input to 18 characters and is prefilled with the
                // current name, trimmed.
                DialogUtils.showEditTextDialogWithLimit(
                        this,
                        getString(R.string.modify_device_name),
                        getString(R.string.input_device_name_text),
                        18,
                        deviceNameText.getText().toString().trim(),
                        true,
                        new ResultListener() {
                            @Override
                            public void onResult(String result) {
                                // The entity is queried again when the result arrives rather than
                                // reusing the one from initListener, and an empty result is
                                // ignored, so clearing the field keeps the old name.
                                List<LockEntity> list = LockEntityManager.getInstance().queryByMacAddress(macAddress);
                                if (LockUtils.isNotEmpty(list)) {
                                    if (!TextUtils.isEmpty(result)){
                                        list.get(0).setLockName(result);
                                        deviceNameText.setText(result);
                                        LockEntityManager.getInstance().update(list.get(0));

                                        // post出去
                                        StringPair nameEvent = new StringPair(result, macAddress);
                                        EventBus.getDefault().post(nameEvent);
                                    }
                                }
                            }

                            @Override
                            public void onCancel() {
                            }
                        }
                );
                break;
            case R.id.btn_unbind_device:
                unbindDevice();
                break;
        }
    }

}
