/*
 * Lists nearby door locks found by a Bluetooth scan, connects to the one the user taps, asks for a
 * bind or authorization password, and saves the bound lock in the local database. Scan results
 * reach scanListener, which appends new locks to lockModules and tells the adapter. A tap stops
 * scanning, stores selectedModule and connects with connectListener, whose callbacks switch to the
 * UI thread. After binding, the temporary-password listener saves each written password and, once
 * all are written, opens SetLockNameActivity and finishes. Scanning starts one second after each
 * onResume and stops in onStop.
 */
package com.melrelix.doorLock.view.activity;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.melrelix.doorLock.R;
import com.melrelix.doorLock.base.BaseActivity;
import com.melrelix.doorLock.base.BaseRecyclerViewAdapter;
import com.melrelix.doorLock.bluetooth.MLockBLEManager;
import com.melrelix.doorLock.bluetooth.MLockModule;
import com.melrelix.doorLock.bluetooth.MLockModuleOperate;
import com.melrelix.doorLock.bluetooth.enums.ConnectionState;
import com.melrelix.doorLock.bluetooth.interfaces.LockConnectListener;
import com.melrelix.doorLock.bluetooth.interfaces.LockModuleConnChange;
import com.melrelix.doorLock.bluetooth.interfaces.OnTempPswWriteListener;
import com.melrelix.doorLock.bluetooth.interfaces.ScanLockResultListener;
import com.melrelix.doorLock.callback.ResultListener;
import com.melrelix.doorLock.db.entity.LockEntity;
import com.melrelix.doorLock.db.entity.LockTempPswEntity;
import com.melrelix.doorLock.db.manager.LockEntityManager;
import com.melrelix.doorLock.db.manager.LockTempPswManager;
import com.melrelix.doorLock.util.DialogUtils;
import com.melrelix.doorLock.util.LockUtils;
import com.melrelix.doorLock.util.LogUtils;
import com.melrelix.doorLock.util.MultipleStatusView;
import com.melrelix.doorLock.util.ToastUtils;
import com.melrelix.doorLock.view.adapter.OfficialLockScanListAdapter;
import com.melrelix.doorLock.view.widget.RecycleViewDivider;
import com.melrelix.doorLock.viewmodel.NewLockViewModel;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class ScanActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private OfficialLockScanListAdapter adapter;
    /**
     * Handed to the adapter as its item list; scan results are appended here and the adapter is
     * told which range was inserted.
     */
    private List<MLockModule> lockModules;
    /**
     * Replaced by a new instance at each stage (connecting, authorizing, writing temporary
     * passwords); callbacks close or fail whichever instance is current.
     */
    private LoadingDialog loadingDialog;
    //SDK 相关
    private MLockBLEManager bleManager;
    private ScanLockResultListener scanListener;
    private LockConnectListener connectListener;
    /**
     * Lock chosen by the last tap; the password dialog reads it, and onAllWriteSuccess only
     * navigates while it is non-null.
     */
    private MLockModule selectedModule;
    /**
     * Position of the tapped item, -1 until the first tap.
     */
    private int selectedIndex = -1;
    /**
     * Created in initView and used to delay scan starts.
     */
    private Handler handler;
    private MultipleStatusView statusView;

    protected NewLockViewModel viewModel;

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getSupportActionBar().setTitle(getString(R.string.scan_device));
    }


    private void initRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new RecycleViewDivider(this,
                LinearLayoutManager.VERTICAL));
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // One-second add and remove animations apply to every scan result inserted into the list.
        itemAnimator.setAddDuration(1000);
        itemAnimator.setRemoveDuration(1000);
        recyclerView.setItemAnimator(itemAnimator);
        lockModules = new ArrayList<>();
        adapter = new OfficialLockScanListAdapter(this, lockModules, R.layout.item_scan_list);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds both lock listeners and registers the temporary-password and connection-state
     * listeners with bleManager; connectListener and scanListener are only stored here and handed
     * to bleManager later, by the click handler and by startScan.
     */
    private void initListeners() {
        adapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                //连接选中的锁
                selectedIndex = position;
                // Scanning stops before connecting, so no new results change the list while the
                // tapped lock connects.
                bleManager.stopScan();
                selectedModule = lockModules.get(position);
                // connectListener is assigned further down in this method, so it is already set by
                // the time any item can be clicked.
                bleManager.connect(selectedModule, connectListener);
                loadingDialog = new LoadingDialog(ScanActivity.this);
                loadingDialog.setLoadingText(getString(R.string.connecting))
                        .setSuccessText(getString(R.string.connect_success))
                        .setFailedText(getString(R.string.connect_failed))
                        .setInterceptBack(false)
                        .setLoadSpeed(LoadingDialog.Speed.SPEED_TWO)
                        .show();
            }
        });
        //连接监听
        connectListener = new LockConnectListener() {
            @Override
            public void bindPswFail(String macAddress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(getString(R.string.input_bind_psw_error));
                        showPasswordDialog();
                    }
                });
            }

            @Override
            public void bindSetting(MLockModule module) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        //判断数据库
                        List<LockEntity> queryByMac = LockEntityManager.getInstance().queryByMacAddress(module.getMacAddress());

                        if (LockUtils.isNotEmpty(queryByMac)) {
                            LockEntity lockEntity = queryByMac.get(0);
                            lockEntity.setConnectTime(System.currentTimeMillis());
                            lockEntity.setBindPsw(module.getPassword());
                            lockEntity.setIdentity("H");

                            //绑定信息
                            lockEntity.setIsBinded(true);
                            lockEntity.setIdentity(module.getIdentity());
                            lockEntity.setMacAddress(module.getMacAddress());
                            lockEntity.setLockName(module.getLockName());
                            lockEntity.setFirmwareVersion(module.getFirmwareVersion());

                            LockEntityManager.getInstance().update(lockEntity);
                        } else {
                            LockEntity lockEntity = new LockEntity();
                            lockEntity.setConnectTime(System.currentTimeMillis());
                            lockEntity.setBindPsw(module.getPassword());
                            lockEntity.setIdentity("H");
                            //绑定信息
                            lockEntity.setIsBinded(true);
                            lockEntity.setIdentity(module.getIdentity());
                            lockEntity.setMacAddress(module.getMacAddress());
                            lockEntity.setLockName(module.getLockName());
                            lockEntity.setFirmwareVersion(module.getFirmwareVersion());
                            lockEntity.setBindTime(module.getBindTime());

                            LockEntityManager.getInstance().saveOrUpdate(lockEntity);
                        }

                        ToastUtils.showToast(getString(R.string.connect_success));
                        //自动去除
                        adapter.getData().remove(module);
                        adapter.notifyDataSetChanged();


                        // For the same activity, ViewModelProviders returns the instance already
                        // created in initView, so the lock is added to that view model.
                        viewModel = ViewModelProviders.of(ScanActivity.this).get(NewLockViewModel.class);
                        viewModel.addLock(module);

                    }
                });
            }

            @Override
            public void disConnect() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //断开连接事件触发
                        loadingDialog.loadFailed();
                        ToastUtils.showToast(getString(R.string.disconnected));
                    }
                });
            }

            @Override
            public void onAuthStateChange(boolean isAuth, final MLockModule lock) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //权限状态修改.提示用户输入密码
                        if (isAuth) {
                            showPasswordDialog();
                        }
                    }
                });

            }
        };

        //扫描监听
        scanListener = new ScanLockResultListener() {
            @Override
            public void onScanLockResult(List<MLockModule> locks) {
                refreshLayout.setRefreshing(false);
                if (LockUtils.isNotEmpty(locks)) {
                    statusView.showContent();
                }
                // An empty result passes this check too, so an empty scan changes neither the list
                // nor the status view.
                if (lockModules.containsAll(locks)) {
                    return;
                }
                int counter = 0;
                for (MLockModule lock : locks) {
                    if (!lockModules.contains(lock)) {
                        lockModules.add(lock);
                        counter++;
                    }
                }
                adapter.notifyItemRangeInserted(lockModules.size() - counter, counter);
            }
        };
        bleManager.setOnTempPswWriteListener(new OnTempPswWriteListener() {
            @Override
            public void onStartWriteTempPsw(final String macAddress) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Stored temporary passwords for this lock are deleted first, so the ones
                        // saved in onWritePswSuccess replace earlier ones instead of adding to
                        // them.
                        LockTempPswManager.getInstance().deleteByMacAddress(macAddress);
                        // The connecting or authorizing dialog closes before the writing dialog
                        // opens, so only one shows at a time.
                        loadingDialog.close();
                        loadingDialog = new LoadingDialog(ScanActivity.this);
                        loadingDialog.setInterceptBack(false)
                                .setLoadingText(getString(R.string.write_temp_password))
                                .setLoadSpeed(LoadingDialog.Speed.SPEED_TWO)
                                .show();
                    }
                });

            }

            @Override
            public void onWritePswSuccess(String macAddress, String... psw) {
                //保存临时密码
                for (String pw : psw) {
                    LockTempPswEntity lockTempPswEntity = new LockTempPswEntity();
                    lockTempPswEntity.setMacAddress(macAddress);
                    lockTempPswEntity.setTempOpenPsw(pw);
                    LockTempPswManager.getInstance().insertIfAbsent(lockTempPswEntity);
                }
            }

            @Override
            public void onWritePswFailure(String macAddress, String newPsw) {

            }

            @Override
            public void onAllWriteSuccess(final String macAddress) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.logObject(this, macAddress + " 写入临时密码全部完成");
                        if (selectedModule != null) {
                            loadingDialog.close();
                            Intent intent = new Intent(ScanActivity.this, SetLockNameActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("macAddress", macAddress);
                            bundle.putString("lockName", selectedModule.getLockName());
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        }

                    }
                });

            }
        });


        // Any state other than connected marks the current dialog failed, including states reached
        // while writing passwords.
        bleManager.setLockModuleConnChange(new LockModuleConnChange() {
            @Override
            public void onLockConnChange(MLockModule lock, final ConnectionState connectionState) {
                //断开连接事件触发
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (connectionState != ConnectionState.DeviceLinkStatus_Connected) {

                            loadingDialog.loadFailed();
                        }
                    }
                });
            }
        });


    }


    /**
     * 展示密码输入框
     */
    private void showPasswordDialog() {
        // The current dialog closes before the input dialog opens; the title asks for the
        // authorization password if the lock is already bound, otherwise for the bind password.
        loadingDialog.close();

        int inputTitle = selectedModule.isBinded() ? R.string.input_auth_psw_text : R.string.input_bind_psw_text;
        DialogUtils.showEditTextDialog(this, getString(inputTitle), getString(inputTitle), false, new ResultListener() {
            @Override
            public void onCancel() {
                //关闭连接
                bleManager.disConnect(selectedModule);
            }

            @Override
            public void onResult(String psw) {
                // Example: "12345" has 5 characters, so it is rejected and the connection dropped;
                // "123456" is accepted.
                if (TextUtils.isEmpty(psw) || psw.length() < 6) {
                    ToastUtils.showToast(getString(R.string.input_bind_psw_length));
                    bleManager.disConnect(selectedModule);
                } else {
                    loadingDialog = new LoadingDialog(ScanActivity.this);
                    loadingDialog.setInterceptBack(false)
                            .setLoadingText(getString(R.string.authing))
                            .setLoadSpeed(LoadingDialog.Speed.SPEED_TWO)
                            .show();
                    // The password is kept on the module so bindSetting can save it as the lock's
                    // bind password.
                    selectedModule.setPassword(psw);
                    //判断是否绑定设置绑定/权限的操作类型
                    if (selectedModule.isBinded()) {
                        selectedModule.setOperateType("Aut");
                        MLockModuleOperate.writeBindPsw(selectedModule.getMacAddress(),
                                "H", // 固定H
                                "Aut",
                                psw);
                    } else {
                        selectedModule.setOperateType("UpT");
                        MLockModuleOperate.writeBindPsw(selectedModule.getMacAddress(),
                                "H", // 固定H
                                "UpT",
                                psw);
                    }


                }
            }
        });


    }


    private void startScan() {
        bleManager.startScan(scanListener);
    }

    /**
     * After stopping, the status view shows the list if any lock was found and the empty view
     * otherwise.
     */
    private void stopScanning() {
        bleManager.stopScan();
        if (LockUtils.isNotEmpty(lockModules)) {
            statusView.showContent();
        } else {
            statusView.showEmpty();
        }
    }

    @Override
    public void onRefresh() {
        stopScanning();
        lockModules.clear();
        adapter.notifyDataSetChanged();
        bleManager.getScanResultList().clear();
        statusView.showEmpty();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScan();
            }
        }, 200);
    }

    @Override
    protected void initView() {
        initToolbar();
        viewModel = ViewModelProviders.of(this).get(NewLockViewModel.class);
        handler = new Handler();
        bleManager = MLockBLEManager.getInstance(this);
        loadingDialog = new LoadingDialog(this);
        recyclerView = findViewById(R.id.rv_scan_list);
        refreshLayout = findViewById(R.id.srl_scan_refresh);
        statusView = findViewById(R.id.msv_scan);
        refreshLayout.setOnRefreshListener(this);
        statusView.showEmpty();
        initRecyclerView();
        initListeners();
    }

    @Override
    protected void initListener() {
        bleManager = MLockBLEManager.getInstance(this);
        // The same notify type string is set before unlock records are requested in
        // UnlockRecordListActivity.
        bleManager.getLockBleConnect().setCurrentNotifyType("NOTIFY_unlock_record");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scan;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bleManager.setOnTempPswWriteListener(null);
        connectListener = null;
        scanListener = null;
        bleManager.setLockModuleConnChange(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.logObject(this, "onResume");

        //延迟开启扫描
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScan();
            }
        }, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.logObject(this, "onStop");
        // A delayed start still pending is dropped; onResume posts a new one.
        handler.removeCallbacksAndMessages(null);
        stopScanning();
    }

}
