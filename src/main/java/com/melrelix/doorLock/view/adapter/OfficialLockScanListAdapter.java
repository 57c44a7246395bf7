/*
 * Binds each scanned MLockModule to a row that shows its lock name and MAC address. The adapter
 * does no click handling of its own, so a tap does nothing until a caller sets a listener on it.
 */
package com.melrelix.doorLock.view.adapter;

import android.content.Context;

import com.melrelix.doorLock.R;
import com.melrelix.doorLock.base.BaseRecyclerViewAdapter;
import com.melrelix.doorLock.base.BaseViewHolder;
import com.melrelix.doorLock.bluetooth.MLockModule;

import java.util.List;

/**
 * 正式版 显示扫描蓝牙锁列表
 */
public class OfficialLockScanListAdapter extends BaseRecyclerViewAdapter<MLockModule> {
    public OfficialLockScanListAdapter(Context context, List<MLockModule> data, int layoutId) {
        super(context, data, layoutId);
    }

    @Override
    protected void convert(BaseViewHolder holder, MLockModule mLockModule) {
        holder.setTextById(R.id.tv_item_scan_lock_name, mLockModule.getLockName());
        holder.setTextById(R.id.tv_item_scan_lock_mac, mLockModule.getMacAddress());
    }
}
