/*
 * Turns each UnlockRecord into a row of the unlock log. The record's user type chooses between the
 * Bluetooth and key label and icon, and the row then shows the stored unlock time and a fixed
 * success label.
 */
package com.melrelix.doorLock.view.adapter;

import android.content.Context;

import com.melrelix.doorLock.R;
import com.melrelix.doorLock.base.BaseRecyclerViewAdapter;
import com.melrelix.doorLock.base.BaseViewHolder;
import com.melrelix.doorLock.db.entity.UnlockRecord;

import java.util.List;

/*
显示开锁日志条目适配器
 */
public class UnlockRecordAdapter extends BaseRecyclerViewAdapter<UnlockRecord> {
    public UnlockRecordAdapter(Context context, List<UnlockRecord> data, int layoutId) {
        super(context, data, layoutId);
    }

    @Override
    protected void convert(BaseViewHolder holder, UnlockRecord unlockRecord) {

        // Only the exact user type "H" counts as a Bluetooth unlock. Any other non-null value,
        // including an empty string, takes the key branch.
        if (unlockRecord.getUserType().equals("H")){//开锁类型
            holder.setTextById(R.id.tv_item_unlock_type, context.getString(R.string.bluetooth_unlock));//蓝牙开锁
            holder.setImageById(R.id.iv_head_photo, R.drawable.bluetooth_icon);//蓝牙图标
        }else {
            holder.setTextById(R.id.tv_item_unlock_type, context.getString(R.string.key_unlock));//钥匙开锁
            holder.setImageById(R.id.iv_head_photo, R.drawable.password_icon);//钥匙图标
        }
        holder.setTextById(R.id.tv_item_unlock_time, unlockRecord.getUnlockTime());
        // The state column always shows the success string, whatever the record holds.
        holder.setTextById(R.id.tv_item_unlock_state, context.getString(R.string.success));
    }
}
