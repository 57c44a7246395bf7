/*
 * Home screen: it seeds the BLE manager's lock list, shows two lock-list tabs, and gates scanning
 * on location permission and Bluetooth. On each resume it checks the coarse-location permission
 * and the adapter state. A granted permission starts a scan one second later, and a refusal opens
 * a dialog that either asks again or finishes the activity. A switched-off adapter triggers the
 * system enable request, which is shown again for as long as Bluetooth stays off. The back key
 * moves the task to the background instead of finishing.
 */
package com.melrelix.doorLock.view.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.melrelix.doorLock.R;
import com.melrelix.doorLock.base.BaseActivity;
import com.melrelix.doorLock.bluetooth.MLockBLEManager;
import com.melrelix.doorLock.bluetooth.MLockModule;
import com.melrelix.doorLock.bluetooth.utils.BluetoothStateChecker;
import com.melrelix.doorLock.bluetooth.enums.BluetoothState;
import com.melrelix.doorLock.bluetooth.interfaces.ScanLockResultListener;
import com.melrelix.doorLock.callback.LockCallback;
import com.melrelix.doorLock.db.entity.LockEntity;
import com.melrelix.doorLock.db.manager.LockEntityManager;
import com.melrelix.doorLock.util.DialogUtils;
import com.melrelix.doorLock.util.LockUtils;
import com.melrelix.doorLock.util.LogUtils;
import com.melrelix.doorLock.util.PermissionHelper;
import com.melrelix.doorLock.util.ToastUtils;
import com.melrelix.doorLock.view.adapter.LockFragmentAdapter;
import com.melrelix.doorLock.view.fragment.LockListFragment;
import com.melrelix.doorLock.view.fragment.TempLockListFragment;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    private TabLayout tabLayout;
    private ImageView scanButton;
    private ViewPager viewPager;
    /**
     * Module list held by the manager; when it is empty at start, the stored locks are loaded from
     * the database and put in its place.
     */
    private List<MLockModule> connectedModules;
    private PermissionHelper permissionHelper;

    /**
     * Request codes: 13 goes with the Bluetooth enable intent and is checked in onActivityResult,
     * 400 is the regular location check, and 401 is the retry after a permanent denial.
     */
    private final int requestEnableBluetoothCode = 13;
    private final int locationPermissionCode = 400;
    private final int manualOpenPermissionCode = 401;

    /**
     * Created in initView and used only to delay the start of the scan.
     */
    private Handler handler;

    /**
     * Parallel lists: the title at index i labels the fragment at index i in the adapter.
     */
    private ArrayList<String> tabTitles = new ArrayList<>(2);
    private ArrayList<Fragment> fragments = new ArrayList<>(2);
    private LockListFragment lockListFragment;

    // debug
    private final String TAG = "MainActivity";

    @Override
    protected void initView() {
        handler = new Handler();


        // initData
        connectedModules = MLockBLEManager.getInstance(this).getConnectedList();
        // 如果没有连接，则从本地获取 LockEntity
        if (!LockUtils.isNotEmpty(connectedModules)) {
            List<LockEntity> entityList = LockEntityManager.getInstance().loadAll();
            if (LockUtils.isNotEmpty(entityList)) {
                MLockBLEManager.getInstance(this).setConnectedList(LockUtils.toLockModules(entityList));
            }
        }

        // 初始化权限回调
        initPermissions();

        // 初始化fragments和titles
        tabLayout = findViewById(R.id.tl_main);
        viewPager = findViewById(R.id.vp_main);
        scanButton = findViewById(R.id.iv_scan_device);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.startActivity(
                        new Intent(MainActivity.this, ScanActivity.class)
                );
            }
        });
        initFragments();
        setupViewPager();

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    private void initFragments() {
        // Both lists are cleared first, so a second call rebuilds the two tabs instead of
        // appending two more.
        fragments.clear();
        // 加Fragment
        lockListFragment = new LockListFragment();
        fragments.add(lockListFragment);
        fragments.add(new TempLockListFragment());

        tabTitles.clear();
        tabTitles.add(getString(R.string.lock_frag));
        tabTitles.add(getString(R.string.lock_frag_temp));
    }

    private void requestEnableBluetooth() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(intent, requestEnableBluetoothCode);
    }

    private void checkBluetoothState() {
        // 检测是否支持蓝牙，打开蓝牙
        BluetoothState bluetoothState = BluetoothStateChecker.checkState(this);
        // Only BLUETOOTH_OFF and BLE_NOT_SUPPORT lead to an action; with no BLE support the user
        // gets a toast and the activity finishes, and any other state leaves the screen as it is.
        switch (bluetoothState) {
            case BLUETOOTH_OFF:
                // 打开蓝牙
                requestEnableBluetooth();
                break;
            case BLE_NOT_SUPPORT:
                Toast.makeText(this, getString(R.string.not_suppor_ble), Toast.LENGTH_SHORT).show();
                finish();
                break;
        }
    }

    private void setupViewPager() {
        LockFragmentAdapter adapter = new LockFragmentAdapter(
                this.getSupportFragmentManager(),
                fragments,
                tabTitles
        );
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(adapter);
        // With two pages, an offscreen limit of 1 keeps both fragments alive when the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result goes on to the helper, which calls the matching method of the callback set in
        // initPermissions.
        permissionHelper.handleResult(requestCode, permissions, grantResults);
    }

    private void initPermissions() {
        // 初始化权限帮助类，并且封装回调
        permissionHelper = PermissionHelper.getInstance();
        permissionHelper.setCallback(new PermissionHelper.Callback() {
            @Override
            public void onGranted(int requestCode, String[] permissions) {
                // 开始扫描
                startScan();
            }

            @Override
            public void onDenied(int requestCode, String[] permissions, String[] deniedPermissions) {
                // 弹窗通知用户需要权限，如果用户禁止，则退出应用
                DialogUtils.showConfirmDialog(
                        MainActivity.this,
                        R.string.permission_location_refuse,
                        R.string.ok,
                        R.string.cancel,
                        new LockCallback() {
                            @Override
                            public void onSuccess() {
                                // 再次请求权限
                                permissionHelper.requestAgain();
                            }

                            @Override
                            public void onFailure() {
                                // 直接退出应用
                                MainActivity.this.finish();
                            }
                        });
            }

            @Override
            public void onPermanentDenied(int requestCode, String[] permissions, String[] deniedPermissions, String[] refusedPermissions) {
                DialogUtils.showConfirmDialog(MainActivity.this,
                        R.string.permission_manual_open,
                        R.string.ok,
                        R.string.cancel,
                        new LockCallback() {
                            @Override
                            public void onSuccess() {
                                // 用户选择"ok"，重新请求权限
                                permissionHelper.requestPermissions(manualOpenPermissionCode);
                            }

                            @Override
                            public void onFailure() {
                                // 用户选择"cancel"，直接退出应用
                                MainActivity.this.finish();
                            }
                        });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 检测权限，需要定位权限，没有则退出
        permissionHelper.checkPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                locationPermissionCode,
                R.string.permission_need_open);
        // 检测蓝牙状态
        checkBluetoothState();

    }

    private void startScan() {
        // 开始扫描
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MLockBLEManager.getInstance(MainActivity.this).startbyEnqueue(new ScanLockResultListener() {
                    @Override
                    public void onScanLockResult(List<MLockModule> list) {

                    }
                });
            }
        }, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the enable-Bluetooth request is handled: if the adapter is still off, whatever the
        // resultCode, the user gets a toast and the request is shown again.
        if (requestCode == requestEnableBluetoothCode) {
            if (BluetoothStateChecker.checkState(this) ==
                    BluetoothState.BLUETOOTH_OFF) {
                ToastUtils.showToast(getString(R.string.bluetooth_is_close));
                requestEnableBluetooth();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves the whole task behind other apps, so this activity stays alive instead of
        // being finished by the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_add) {
            // The add item only shows a short toast.
            Toast.makeText(MainActivity.this, "tianjia", Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.logTagged(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.logTagged(TAG, "onDestroy");
    }
}
