/*
 * Lets the user edit a newly bound lock's name, pre-filled from the "lockName" extra. The chosen
 * name and the "macAddress" extra are posted together as a StringPair on the default EventBus, and
 * the screen then finishes.
 */
package com.melrelix.doorLock.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melrelix.doorLock.R;
import com.melrelix.doorLock.base.BaseActivity;
import com.melrelix.doorLock.model.bean.StringPair;
import com.melrelix.doorLock.view.widget.MaxTextLengthFilter;

import org.greenrobot.eventbus.EventBus;

/**
 * 设置锁名称
 */
public class SetLockNameActivity extends BaseActivity {

    /**
     * Kept in a field so the click listener can send it with the name.
     */
    private String macAddress;

    @Override
    protected void initView() {
        EditText et_name = findViewById(R.id.et_set_lock_name);
        TextView tv_next = findViewById(R.id.tv_set_lock_name);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.set_lock_name));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String lockName = null;
        macAddress = null;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            macAddress = bundle.getString("macAddress");
            lockName = bundle.getString("lockName");
        }

        et_name.setText(lockName);
        // The cursor is placed after the pre-filled name, ready for editing.
        et_name.setSelection(lockName.length());
        // Typed input passes through MaxTextLengthFilter with a limit of 18.
        et_name.setFilters(new InputFilter[]{new MaxTextLengthFilter(18)});
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed, and a blank one falls back to "Door_lock"; for example,
                // three spaces trim to "" and become "Door_lock".
                String name = et_name.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    name = "Door_lock";
                }
                // Subscribers receive the name as the first value of the pair and the MAC address
                // as the second.
                EventBus.getDefault().post(new StringPair(name, macAddress));
                finish();
            }
        });
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_lock_name;
    }
}
