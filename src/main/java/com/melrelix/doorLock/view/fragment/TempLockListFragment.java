/*
 * Scans for nearby locks while its page is visible and lets the user open a tapped lock with a
 * temporary password. A tap stops the scan, connects through the shared MLockBLEManager and shows
 * a connecting dialog. The auth callback then asks for the password, and the unlock result closes
 * the dialog and disconnects. Pull-to-refresh, hiding the page and onStop all stop the scan;
 * refresh restarts it after one second. selectedLock and loadingDialog are shared across these
 * callbacks, so each step relies on the previous step having set them.
 */
package com.melrelix.doorLock.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrelix.doorLock.R;
import com.melrelix.doorLock.base.BaseRecyclerViewAdapter;
import com.melrelix.doorLock.bluetooth.MLockBLEManager;
import com.melrelix.doorLock.bluetooth.MLockModule;
import com.melrelix.doorLock.bluetooth.MLockModuleOperate;
import com.melrelix.doorLock.bluetooth.interfaces.LockConnectListener;
import com.melrelix.doorLock.bluetooth.interfaces.OnUnlockListener;
import com.melrelix.doorLock.bluetooth.interfaces.ScanLockResultListener;
import com.melrelix.doorLock.callback.ResultListener;
import com.melrelix.doorLock.util.DialogUtils;
import com.melrelix.doorLock.util.LockUtils;
import com.melrelix.doorLock.util.LogUtils;
import com.melrelix.doorLock.util.MultipleStatusView;
import com.melrelix.doorLock.util.ToastUtils;
import com.melrelix.doorLock.view.adapter.OfficialLockScanListAdapter;
import com.melrelix.doorLock.view.widget.RecycleViewDivider;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class TempLockListFragment extends BasePageFragment implements SwipeRefreshLayout.OnRefreshListener {
    private TextView addDeviceText;
    private SwipeRefreshLayout refreshLayout;
    private MultipleStatusView statusView;
    private TextView scanText;
    private TextView scanLimeText;
    private ProgressBar progressBar;
    private ImageView retryView;
    private RecyclerView scanRecyclerView;
    private OfficialLockScanListAdapter scanAdapter;//适配器
    /**
     * This is also the adapter's data list, so it is changed in place and never reassigned.
     */
    private List<MLockModule> scanLocks;   //扫描到的锁模块设备集合
    private MLockBLEManager bleManager;
    private Handler handler;
    private LoadingDialog loadingDialog;
    private boolean fetching = false;
    private ScanLockResultListener scanListener;
    private LockConnectListener connectListener;
    private OnUnlockListener unlockListener;
    /**
     * Set on each tap, then used by the later connect, unlock and disconnect steps.
     */
    private MLockModule selectedLock;
    /**
     * -1 means no row has been tapped yet.
     */
    private int selectedPosition = -1;//点击条目位置
    /**
     * Holds the last open state that getLockStatus reported.
     */
    private boolean lockOpen;

    private void initViews(View rootView) {
        scanText = rootView.findViewById(R.id.tv_scan_text);
        scanLimeText = rootView.findViewById(R.id.tv_scan_lime);
        progressBar = rootView.findViewById(R.id.progressBar);
        retryView = rootView.findViewById(R.id.empty_retry_view);
        scanRecyclerView = rootView.findViewById(R.id.rv_scan_list);
        addDeviceText = rootView.findViewById(R.id.tv_click_add_device_text);
        refreshLayout = rootView.findViewById(R.id.srl_scan_refresh);
        statusView = rootView.findViewById(R.id.msv_scan);
        refreshLayout.setOnRefreshListener(this);
        // The view starts in the empty state; the first non-empty scan result switches it to
        // content.
        statusView.showEmpty();

        // The adapter must exist before setupListeners, which attaches the item click listener to
        // it.
        setupRecyclerView();

        setupListeners();
    }

    private void setupListeners() {
        scanAdapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {

                selectedPosition = position;

                // Scanning stops before the tapped lock is connected.
                bleManager.stopScan();
                MLockBLEManager.getInstance(getActivity()).getLockBleConnect().setCurrentNotifyType("ADD_unlock_record");
                selectedLock = scanLocks.get(position);
                // The unlock listener is shared with the detail screen, so it is set again here.
                bleManager.setOnUnlockListener(unlockListener);
                // connectListener is read when the tap happens. setupListeners assigns it right
                // after creating this click listener, so it is set before any tap.
                bleManager.connect(selectedLock, connectListener);

                // Each tap creates a new dialog. The callbacks act on whichever dialog the field
                // holds at that moment.
                loadingDialog = new LoadingDialog(getActivity());
                loadingDialog.setLoadingText(getString(R.string.connecting))
                        .setSuccessText(getString(R.string.connect_success))
                        .setFailedText(getString(R.string.connect_failed))
                        .setInterceptBack(false)
                        .setLoadSpeed(LoadingDialog.Speed.SPEED_TWO).show();
            }
        });

        //监听锁的连接成功或失败
        connectListener = new LockConnectListener() {
            @Override
            public void onAuthStateChange(boolean success, MLockModule connectLock) {
                // The success flag is not checked: any auth-state change, success or failure,
                // leads to the temporary password prompt.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //认证状态变化后,输入临时密码
                        showTempPasswordDialog();
                    }
                });
            }

            @Override
            public void disConnect() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the connecting dialog's failed state and tells the user the lock
                        // disconnected.
                        loadingDialog.loadFailed();
                        ToastUtils.showToast(getString(R.string.disconnected));
                    }
                });
            }

            @Override
            public void bindSetting(MLockModule bindLock) {

            }

            @Override
            public void bindPswFail(String s) {

            }
        };
        unlockListener = new OnUnlockListener() {
            @Override
            public void unlockSuccess(String lockMac) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.logMessage("开锁成功");
                        loadingDialog.close();
                        // Both unlock outcomes end with a disconnect, so each tap makes one
                        // connect, unlock and disconnect cycle.
                        bleManager.disConnect(selectedLock);
                        ToastUtils.showToast(getString(R.string.open_lock_success));
                    }
                });
            }

            @Override
            public void unlockFailure(String lockMac) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.logMessage("开锁失败");
                        loadingDialog.close();
                        bleManager.disConnect(selectedLock);
                        ToastUtils.showToast(getString(R.string.open_lock_fail));
                    }
                });
            }

            @Override
            public void getLockStatus(String lockMac, final boolean open) {
                lockOpen = open;
            }

            @Override
            public void lockSuccess(String lockMAc) {
            }

            @Override
            public void lockFailure(String lockMAc) {
            }
        };
        // Installed once at setup, and again on every row tap.
        bleManager.setOnUnlockListener(unlockListener);

        //搜索监听
        scanListener = new ScanLockResultListener() {
            @Override
            public void onScanLockResult(List<MLockModule> scanList) {
                // Any scan result, even an empty one, ends the pull-to-refresh spinner.
                refreshLayout.setRefreshing(false);
                if (LockUtils.isNotEmpty(scanList)) {
                    //显示列表
                    statusView.showContent();
                }
                // If every reported module is already listed, by MLockModule equality, the list is
                // left as it is. Otherwise it is replaced by the full scan list.
                if (scanLocks.containsAll(scanList)) {
                    return;
                }

                scanLocks.clear();
                scanLocks.addAll(scanList);
                scanAdapter.notifyItemRangeInserted(scanLocks.size(), 0);
            }
        };
    }

    /**
     * Closes the connecting dialog before the prompt. The entered text is passed to the unlock
     * command exactly as typed.
     */
    private void showTempPasswordDialog() {
        loadingDialog.close();
        DialogUtils.showEditTextDialog(getActivity(), getString(R.string.input_temp_psw_text), getString(R.string.input_temp_psw_text), false, new ResultListener() {
            @Override
            public void onCancel() {
                // Cancelling the prompt disconnects from the selected lock.
                bleManager.disConnect(selectedLock);
            }

            @Override
            public void onResult(String result) {
                selectedLock.setOperateType("Aut");
                // The manager's status map is keyed by MAC address, and the stored status is
                // compared with a fixed hex string. Only a different value sends the unlock
                // command; an equal value shows the already-open toast and disconnects.
                String openStatus = MLockBLEManager.getInstance(getActivity()).getLockStatus().get(selectedLock.getMacAddress());
                if (!openStatus.equals("323436383A3C")) {
                    LogUtils.logTagged("LockDetail", "去开锁");
                    // Passes fixed codes, the typed password and the lock's MAC to
                    // MLockModuleOperate.unlock.
                    MLockModuleOperate.unlock("S", "UnLoCk", 0x55, "S", result, selectedLock.getMacAddress());
                    // A new dialog covers the wait for the result; unlockSuccess or unlockFailure
                    // closes it.
                    loadingDialog = new LoadingDialog(getActivity());
                    loadingDialog.setInterceptBack(false).setLoadingText(getString(R.string.authing)).setLoadSpeed(LoadingDialog.Speed.SPEED_TWO).show();
                } else {
                    ToastUtils.showToast(getString(R.string.lock_already_open));
                    bleManager.disConnect(selectedLock);
                }
            }
        });
    }

    /**
     * scanLocks is created here, so anything that reads it must run after this method.
     */
    private void setupRecyclerView() {
        scanRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        scanRecyclerView.addItemDecoration(new RecycleViewDivider(getActivity(), LinearLayoutManager.VERTICAL));
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(1000);
        itemAnimator.setRemoveDuration(1000);
        scanRecyclerView.setItemAnimator(itemAnimator);
        scanLocks = new ArrayList<>();//初始化扫描到的蓝牙锁设备
        scanAdapter = new OfficialLockScanListAdapter(getActivity(), scanLocks, R.layout.item_scan_list);
        scanRecyclerView.setAdapter(scanAdapter);
    }

    private void startScan(){
        // Results arrive through scanListener's onScanLockResult.
        bleManager.startScan(true, scanListener);
    }

    private void stopScan(){
        bleManager.stopScan();
        // Stopping always resets the status view to empty, even when rows remain in the list.
        statusView.showEmpty();
    }

    @Override
    public void onPageVisible() {
        LogUtils.logObject(this, "fetchData");
        startScan();
    }

    @Override
    public void onRefresh() {
        // Stops the scan, then clears both this list and the manager's stored scan results, so the
        // next scan starts from nothing.
        stopScan();
        //清空数据源
        scanLocks.clear();
        scanAdapter.notifyDataSetChanged();
        bleManager.getScanResultList().clear();
        statusView.showEmpty();

        // The new scan starts 1000 ms later on the fragment's handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
               startScan();
            }
        }, 1000);
    }

    @Override
    public void onPageHidden() {
        LogUtils.logObject(this, "stopFetchData");
        // A pull-to-refresh start still pending is dropped; onPageVisible scans again.
        handler.removeCallbacksAndMessages(null);
        stopScan();
        fetching = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_temp_scan_lock_list, container, false);
        // Created on the main thread in onCreateView, so posted scans also start on the UI thread.
        handler = new Handler();
        bleManager = MLockBLEManager.getInstance(getActivity());
        // Makes sure loadingDialog is non-null before initViews wires up the callbacks that use
        // it.
        loadingDialog = new LoadingDialog(getActivity());
        // bleManager must be set first, because setupListeners calls setOnUnlockListener on it.
        initViews(view);
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.logObject(this, "onStop");
        // Leaving the screen stops scanning, even when this page is still the selected one.
        stopScan();
        fetching = false;
    }

}
