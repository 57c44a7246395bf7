/*
 * Shows one lock's unlock records: first those stored in the database, then new ones read from the
 * lock over Bluetooth while it is connected. initListener reads the "macAddress" extra, registers
 * the record listener, then loads the stored records, which calls refreshRecordState. That method
 * shows the stored content or the empty view, or opens a loading dialog and requests records from
 * the lock. Each record the lock reports is converted, inserted into the database and appended to
 * the list. initView must already have created records, adapter and statusView.
 */
package com.melrelix.doorLock.view.activity;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melrelix.doorLock.R;
import com.melrelix.doorLock.base.BaseActivity;
import com.melrelix.doorLock.bluetooth.MLockBLEManager;
import com.melrelix.doorLock.bluetooth.MLockModule;
import com.melrelix.doorLock.bluetooth.enums.ConnectionState;
import com.melrelix.doorLock.bluetooth.interfaces.OnReadUnlockRecordListener;
import com.melrelix.doorLock.bluetooth.model.RawUnlockRecord;
import com.melrelix.doorLock.bluetooth.utils.LockBleUtils;
import com.melrelix.doorLock.db.entity.UnlockRecord;
import com.melrelix.doorLock.db.manager.UnlockRecordManager;
import com.melrelix.doorLock.util.LockUtils;
import com.melrelix.doorLock.util.LogUtils;
import com.melrelix.doorLock.util.MultipleStatusView;
import com.melrelix.doorLock.view.adapter.UnlockRecordAdapter;
import com.melrelix.doorLock.view.widget.RecycleViewDivider;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 开锁记录列表
 */
public class UnlockRecordListActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private UnlockRecordAdapter adapter;
    private List<UnlockRecord> records;
    private String macAddress;
    /**
     * Only created in refreshRecordState's connected branch; the record callbacks close it.
     */
    private LoadingDialog loadingDialog;
    private MultipleStatusView statusView;

    /**
     * 加载本地存储的开锁记录数据
     */
    private void loadLocalRecords() {
        List<UnlockRecord> unlockRecords = UnlockRecordManager.getInstance().queryByMacAddress(macAddress);
        if (LockUtils.isNotEmpty(unlockRecords)) {
            records.addAll(unlockRecords);
            adapter.notifyItemRangeInserted(0, unlockRecords.size());
        }

        //刷新数据
        refreshRecordState();
    }

    /**
     * Registered before loadLocalRecords, so records requested by refreshRecordState reach this
     * listener.
     */
    private void registerRecordListener() {
        MLockBLEManager instance = MLockBLEManager.getInstance(this);

        instance.setOnReadUnlockRecordListener(new OnReadUnlockRecordListener() {
            @Override
            public void readUnlockRecord(final RawUnlockRecord info) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.logTagged("开锁记录", info.toString());
                        final UnlockRecord unlockRecord = LockUtils.toUnlockRecord(info);

                        UnlockRecordManager.getInstance().insert(unlockRecord);
                        records.add(unlockRecord);
                        // The adapter is notified at the index of the item just appended.
                        adapter.notifyItemInserted(records.size() - 1);
                    }
                });

            }


            @Override
            public void readRecordComplete(final RawUnlockRecord info) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.close();
                        //插入数据并刷新页面
                        final UnlockRecord unlockRecord = LockUtils.toUnlockRecord(info);

                        UnlockRecordManager.getInstance().insert(unlockRecord);
                        records.add(unlockRecord);
                        adapter.notifyItemInserted(records.size() - 1);
                    }
                });


            }

            @Override
            public void emptyUnlockRecord() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.close();
                        statusView.showEmpty();
                    }
                });
            }

            @Override
            public void newestUnlockRecord() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.close();
                    }
                });
            }
        });
    }

    /**
     * 初始化toolbar标题栏部分
     */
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
        getSupportActionBar().setTitle(getString(R.string.unlock_record));
    }

    @Override
    protected void initView() {
        initToolbar();
        statusView = findViewById(R.id.msc_unlock_record);
        recyclerView = findViewById(R.id.rv_content_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new RecycleViewDivider(this,
                LinearLayoutManager.VERTICAL));
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(1000);
        itemAnimator.setRemoveDuration(1000);
        recyclerView.setItemAnimator(itemAnimator);
        records = new ArrayList<>();

        adapter = new UnlockRecordAdapter(this, records, R.layout.item_unlock_record_list);
        recyclerView.setAdapter(adapter);
        statusView.showContent();
    }


    @Override
    protected void initListener() {
        macAddress = getIntent().getStringExtra("macAddress");
        //监听开锁记录
        registerRecordListener();
        loadLocalRecords();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_unlock_record;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager outlives this screen, so its record listener is cleared here.
        MLockBLEManager.getInstance(this).setOnReadUnlockRecordListener(null);
    }

    /**
     * 刷新连接的设备状态
     */
    public void refreshRecordState() {
        MLockBLEManager lockBLEManager = MLockBLEManager.getInstance(this);
        MLockModule connectModule = LockBleUtils.findModule(lockBLEManager.getConnectedList(), macAddress);
        List<UnlockRecord> lockRecords = UnlockRecordManager.getInstance().queryByMacAddress(macAddress);

        ConnectionState connectionState = connectModule.getConnectionState();
        if (connectionState.equals(ConnectionState.DeviceLinkStatus_ConnectFailed)
                || connectionState.equals(ConnectionState.DeviceLinkStatus_Connecting)
                || connectionState.equals(ConnectionState.DeviceLinkStatus_Disconnect)) {
            if (LockUtils.isNotEmpty(lockRecords)) {
                statusView.showContent();
            } else {
                statusView.showEmpty();
            }
        } else if (connectionState.equals(ConnectionState.DeviceLinkStatus_Connected) || connectionState.equals(ConnectionState.DeviceLinkStatus_WriteTempPasswordComplete) || connectionState.equals(ConnectionState.DeviceLinkStatus_WriteTempPassword)) {
            // 获取操作记录
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setLoadingText(getString(R.string.loading))
                    .setSuccessText(getString(R.string.loading_completed))
                    .setInterceptBack(false)
                    .setLoadSpeed(LoadingDialog.Speed.SPEED_TWO)
                    .show();
            // The notify type is set before the request, and the stored records are passed along
            // with the MAC address.
            lockBLEManager.getLockBleConnect().setCurrentNotifyType("NOTIFY_unlock_record");
            LockBleUtils.requestUnlockRecords(macAddress, lockRecords);
        }
    }
}
