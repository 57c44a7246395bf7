/*
 * Keeps the locks added during binding in a ViewModel, so the list survives configuration changes
 * such as rotation.
 */
package com.melrelix.doorLock.viewmodel;

import android.arch.lifecycle.ViewModel;

import com.melrelix.doorLock.bluetooth.MLockModule;

import java.util.ArrayList;
import java.util.List;

/**
 * 新绑定的锁，随界面一起保存
 */
public class NewLockViewModel extends ViewModel {

    private final List<MLockModule> newLocks = new ArrayList<>();

    public void addLock(MLockModule module) {
        newLocks.add(module);
    }
}
