/*
 * Shows the locks that the Bluetooth manager reports as connected and keeps that list, the status
 * view and the local lock database in step with the manager's callbacks. onCreateView builds the
 * adapter over one shared lockModules list, loads that list after a short delay, and registers
 * both the manager listener and the EventBus subscriber; onDestroyView removes both. A
 * connection-state change replaces the list and is rebroadcast as a ConnectionStateEvent. A failed
 * password write instead prompts the user for a password and writes it back to the lock.
 */
package com.melrelix.doorLock.view.fragment;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrelix.doorLock.R;
import com.melrelix.doorLock.model.bean.ConnectionStateEvent;
import com.melrelix.doorLock.model.bean.StringPair;
import com.melrelix.doorLock.bluetooth.MLockBLEManager;
import com.melrelix.doorLock.bluetooth.MLockModule;
import com.melrelix.doorLock.bluetooth.MLockModuleOperate;
import com.melrelix.doorLock.bluetooth.utils.LockBleUtils;
import com.melrelix.doorLock.bluetooth.enums.ConnectionState;
import com.melrelix.doorLock.bluetooth.interfaces.LocksManagerListener;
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
import com.melrelix.doorLock.view.adapter.LockListAdapter;
import com.melrelix.doorLock.view.widget.RecycleViewDivider;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LockListFragment extends BasePageFragment {
    private RecyclerView recyclerView;
    /**
     * The same list object is handed to the adapter, so after onCreateView it is only changed in
     * place, never reassigned.
     */
    private List<MLockModule> lockModules;
    private LockListAdapter adapter;
    private MultipleStatusView statusView;

    /**
     * Installs this fragment as the singleton manager's locks listener, replacing whatever
     * listener the manager held before.
     */
    private void registerLocksListener() {
        MLockBLEManager.getInstance(getActivity()).setLocksManagerListener(new LocksManagerListener() {
            @Override
            public void onLockUnbinded(final MLockModule lockModule) {
                // Hops to the UI thread like the other callbacks.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removal uses MLockModule equality. If no equal module is in the list,
                        // nothing is removed, but the database delete below still runs.
                        lockModules.remove(lockModule);
                        adapter.notifyDataSetChanged();
                        //删除数据库里此锁
                        List<LockEntity> list = LockEntityManager.getInstance().queryByMacAddress(lockModule.getMacAddress());
                        if (LockUtils.isNotEmpty(list)) {
                            // Only the first stored row with this MAC is deleted.
                            LockEntityManager.getInstance().delete(list.get(0));
                        }
                        if (!LockUtils.isNotEmpty(lockModules)) {
                            statusView.showEmpty();
                        }
                    }
                });
            }

            @Override
            public void onTempPswAllWriteComplete(String mac, ArrayList<String> pswList) {
                // This callback does not switch to the UI thread, since it only touches the
                // database. The lock's old temporary passwords are deleted first, so the stored
                // set becomes the list just written, less any entries that insertIfAbsent skips.
                LockTempPswManager.getInstance().deleteByMacAddress(mac);
                for (String psw : pswList) {
                    LockTempPswEntity tempPsw = new LockTempPswEntity();
                    tempPsw.setMacAddress(mac);
                    tempPsw.setTempOpenPsw(psw);
                    LockTempPswManager.getInstance().insertIfAbsent(tempPsw);
                }
            }

            @Override
            public void onUpdateBindLocks(final MLockModule bindLockModule, String operateType, final boolean delete) {
                //解绑后去掉列表中
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only deletions change the list; other operate types are ignored here.
                        if (delete) {
                            lockModules.remove(bindLockModule);
                            adapter.notifyDataSetChanged();
                            //移除绑定列表下
                            LockEntityManager.getInstance().removeByMacAddress(bindLockModule.getMacAddress());
                            // Unlike onLockUnbinded, both outcomes set the status view, so a list
                            // that still has entries switches back to content.
                            if (LockUtils.isNotEmpty(lockModules)){
                                statusView.showContent();
                            }else {
                                statusView.showEmpty();
                            }

                        }
                    }
                });
            }

            @Override
            public void onUpdateConnectionState(final ArrayList<MLockModule> connectedList, final String macAddress, final ConnectionState connectionState) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed auth or bind password write does not refresh the list. Instead,
                        // a password prompt opens for each connected module whose MAC matches, and
                        // the method then stops.
                        if (connectionState.equals(ConnectionState.DeviceLinkStatus_WriteAuthPasswordFailed)
                                || connectionState.equals(ConnectionState.DeviceLinkStatus_WriteBindPasswordFailed)) {
                            for (MLockModule connectModule : connectedList) {
                                if (connectModule.getMacAddress().equals(macAddress)) {
                                    showPasswordDialog(connectModule);
                                }
                            }

                            return;
                        }
                        LogUtils.logMessage("更新锁连接状态: " + macAddress + "  " + connectionState.getStateText());
                        // A null or empty connected list clears the backing list and shows the
                        // empty state.
                        if (!LockUtils.isNotEmpty(connectedList)) {
                            lockModules.clear();//清空集合
                            statusView.showEmpty();
                        } else {
                            if (statusView.getViewStatus() != 0) {
                                statusView.showContent();
                            }
                            //重新添加集合元素
                            lockModules.clear();//清空集合
                            lockModules.addAll(connectedList);
                            adapter.notifyDataSetChanged();
                        }
                        // The event carries the electric quantity of the module with this MAC, or
                        // 0 when that lock is no longer in the connected list, for example after a
                        // disconnect.
                        MLockModule connectLock = LockBleUtils.findModule(connectedList, macAddress);
                        if (connectLock == null) {
                            EventBus.getDefault().post(new ConnectionStateEvent(macAddress, connectionState.getStateText(), 0));
                        } else {
                            EventBus.getDefault().post(new ConnectionStateEvent(macAddress, connectionState.getStateText(), connectLock.getElectricQuantity()));
                        }
                    }
                });
            }
        });
    }

    private void showPasswordDialog(final MLockModule connectModule) {
        // A bound lock asks for the auth password, and an unbound one shows the bind-password
        // error text. The same string is used both as the title suffix after the lock name and as
        // the hint.
        int resId = connectModule.isBinded() ? R.string.input_auth_psw_text : R.string.input_bind_psw_error;
        DialogUtils.showEditTextDialog(getActivity(), connectModule.getLockName() + getString(resId), getString(resId), false, new ResultListener() {
            @Override
            public void onCancel() {
                //取消输入,设置密码写入失败状态
                connectModule.setConnectionState(connectModule.isBinded()
                        ? ConnectionState.DeviceLinkStatus_WriteAuthPasswordFailed
                        : ConnectionState.DeviceLinkStatus_WriteBindPasswordFailed);
            }

            @Override
            public void onResult(String result) {
                // Input shorter than 6 characters, such as "12345", is rejected with a toast and
                // the lock is disconnected; nothing is written to the lock or the database.
                if (TextUtils.isEmpty(result) || result.length() < 6) {
                    ToastUtils.showToast(getString(R.string.input_bind_psw_length));
                    MLockBLEManager.getInstance(getActivity()).disConnect(connectModule);//认证不通过,断开
                    return;
                }
                // The password is kept on the module and saved to the database below, whether or
                // not the lock later accepts it.
                connectModule.setPassword(result);
                // A bound lock gets an "Aut" write and an unbound one gets an "UpT" write. The
                // module's operate type is set to match before each write.
                if (connectModule.isBinded()) {
                    connectModule.setOperateType("Aut");
                    MLockModuleOperate.writeBindPsw(connectModule.getMacAddress(), "H", "Aut", result);
                } else {
                    connectModule.setOperateType("UpT");
                    MLockModuleOperate.writeBindPsw(connectModule.getMacAddress(), "H", "UpT", result);
                }
                //修改数据库密码
                LockEntityManager.getInstance().updateBindPsw(connectModule.getMacAddress(), result);
            }
        });
    }

    private void loadConnectedLocks() {
        statusView.showLoading();
        // The connected list is read 500 ms later on the status view's handler. By then
        // onCreateView has finished, so the adapter that setModules notifies has been assigned.
        statusView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<MLockModule> mLockModules = MLockBLEManager.getInstance(getActivity()).getConnectedList();
                if (mLockModules.size() == 0) {
                    statusView.showEmpty();
                } else {
                    statusView.showContent();
                    setModules(MLockBLEManager.getInstance(getActivity()).getConnectedList());
                }
            }
        }, 500L);
    }

    /**
     * Copies the given modules into the backing list rather than keeping the caller's list. Later
     * changes to the caller's list do not show until the next call.
     */
    public void setModules(List<MLockModule> mLockModules) {
        lockModules.clear();
        lockModules.addAll(mLockModules);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPageVisible() {
        // Each time the page becomes visible, the rows are rebuilt from the manager's current
        // connected list. The status view is left as it is.
        List<MLockModule> list = MLockBLEManager.getInstance(getActivity()).getConnectedList();
        setModules(list);
    }

    @Override
    public void onPageHidden() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_list, container, false);

        statusView = view.findViewById(R.id.msc_lock_list);
        recyclerView = view.findViewById(R.id.rv_content_list);
        // The list must exist before loadConnectedLocks and the adapter, since both use it.
        lockModules = new ArrayList<>();
        // This is called before the adapter is created; only its delayed post lets setModules find
        // the adapter in place.
        loadConnectedLocks();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new RecycleViewDivider(getActivity(), LinearLayoutManager.VERTICAL));
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // Add and remove animations each run for 1000 ms.
        itemAnimator.setAddDuration(1000);
        itemAnimator.setRemoveDuration(1000);
        recyclerView.setItemAnimator(itemAnimator);
        adapter = new LockListAdapter(getActivity(), lockModules, R.layout.item_lock_list);
        recyclerView.setAdapter(adapter);

        // Registered only after the list and adapter exist, because every callback uses them.
        registerLocksListener();

        // Needed for onModifyLockName; onDestroyView unregisters it.
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // The manager outlives this view, so its listener is cleared with it.
        MLockBLEManager.getInstance(getActivity()).setLocksManagerListener(null);
    }

    /**
     * Delivered on the main thread, so the list and adapter change on the UI thread, as they do in
     * the listener callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onModifyLockName(StringPair namePair) {
        //修改锁名称
        for (int i = 0; i < lockModules.size(); i++) {
            MLockModule lockModule = lockModules.get(i);
            // The StringPair carries the new name first and the target MAC second.
            if (lockModule.getMacAddress().equals(namePair.getSecond())) {
                List<LockEntity> lockEntities = LockEntityManager.getInstance().queryByMacAddress(lockModule.getMacAddress());
                // Expects at least one stored row for the MAC; the first one found gets the new
                // name.
                lockEntities.get(0).setLockName(namePair.getFirst());//本地修改锁名称
                LockEntityManager.getInstance().update(lockEntities.get(0));

                lockModule.setLockName(namePair.getFirst());
                adapter.notifyItemChanged(i);
                // Only the first row with a matching MAC is renamed.
                break;
            }
        }

    }
}
