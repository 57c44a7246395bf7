/*
 * Binds each MLockModule to a list row that shows its lock name and connection-state text. Tapping
 * a row opens the lock detail screen for that row's lock.
 */
package com.melrelix.doorLock.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.melrelix.doorLock.R;
import com.melrelix.doorLock.base.BaseRecyclerViewAdapter;
import com.melrelix.doorLock.base.BaseViewHolder;
import com.melrelix.doorLock.bluetooth.MLockModule;
import com.melrelix.doorLock.view.activity.LockDetailActivity;

import java.util.List;

/*
显示绑定锁适配器
 */

public class LockListAdapter extends BaseRecyclerViewAdapter<MLockModule> {

    public LockListAdapter(Context context, List<MLockModule> data, int layoutId) {
        super(context, data, layoutId);
    }

    @Override
    protected void convert(BaseViewHolder holder, MLockModule mLockModule) {
        holder.setTextById(R.id.tv_item_lock_name, mLockModule.getLockName());
        holder.setTextById(R.id.tv_item_lock_state, mLockModule.getConnectionState().getStateText())
                .setTextColor(Color.parseColor(mLockModule.getConnectionState().getStateText().equals("断开") ? "#FF0101" : "#333333"));
        // The click listener is set again on every bind. At click time it reads the adapter's data
        // list by the clicked position, not the module passed to this call.
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(context, LockDetailActivity.class);
                // The detail screen receives only the MAC address, under the key lock_data.
                intent.putExtra("lock_data", data.get(position).getMacAddress());
                context.startActivity(intent);
            }
        });
    }

}
