/*
 * Base for activities whose final onCreate fixes the setup order: inflate the subclass layout,
 * apply a white status bar with dark icons, then let the subclass find its views and attach
 * listeners.
 */
package com.melrelix.doorLock.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.gyf.barlibrary.ImmersionBar;
import com.melrelix.doorLock.R;

public abstract class BaseActivity extends AppCompatActivity {

    protected abstract void initView();// 初始化控件

    protected abstract void initListener();// 初始化事件

    protected abstract int getLayoutId();

    /**
     * 沉浸式状态条
     */
    protected void initImmersionBar() {
        //设置共同沉浸式样式
        ImmersionBar.with(this)
                .fitsSystemWindows(true)       //使用该属性,必须指定状态栏颜色
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true)
                .init();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initImmersionBar();
        initView();
        initListener();
    }

}
