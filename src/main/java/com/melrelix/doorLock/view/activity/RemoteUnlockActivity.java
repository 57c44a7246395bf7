/*
 * Shows the temporary password stored for one lock so the user can read or copy it. The address
 * comes from the "macAddress" extra, and the password entity comes from LockTempPswManager's
 * removeByMacAddress; when that returns null the screen shows a toast and closes at once.
 */
package com.melrelix.doorLock.view.activity;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.melrelix.doorLock.R;
import com.melrelix.doorLock.base.BaseActivity;
import com.melrelix.doorLock.db.entity.LockTempPswEntity;
import com.melrelix.doorLock.db.manager.LockTempPswManager;
import com.melrelix.doorLock.util.ToastUtils;

public class RemoteUnlockActivity extends BaseActivity {


    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoteUnlockActivity.this.finish();
            }
        });
        getSupportActionBar().setTitle(getString(R.string.long_distance_unlock));
    }

    @Override
    protected void initView() {
        // 可以在这里初始化界面
        initToolbar();
        TextView tempKeyText = findViewById(R.id.tv_temp_key);

        Intent intent = getIntent();
        String macAddress = intent.getStringExtra("macAddress");
        LockTempPswEntity lockTempPswEntity =
                LockTempPswManager.getInstance().removeByMacAddress(macAddress);
        if (lockTempPswEntity == null) {
            ToastUtils.showToast(getString(R.string.temp_password_empty));
            finish();
        }else {
            tempKeyText.setText(lockTempPswEntity.getTempOpenPsw());
            // Selectable text lets the user copy the password with a long press.
            tempKeyText.setTextIsSelectable(true);
        }
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_remote_unlock;
    }

}
