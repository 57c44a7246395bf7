/*
 * Conversion and list helpers for lock data: they map raw unlock records and stored lock entities
 * into the app's record and module objects, and test lists for content and membership.
 */
package com.melrelix.doorLock.util;

import com.melrelix.doorLock.bluetooth.MLockModule;
import com.melrelix.doorLock.bluetooth.model.RawUnlockRecord;
import com.melrelix.doorLock.bluetooth.enums.ConnectionState;
import com.melrelix.doorLock.db.entity.LockEntity;
import com.melrelix.doorLock.db.entity.UnlockRecord;

import java.util.ArrayList;
import java.util.List;

public class LockUtils {

    /**
     * Copies the user type and MAC address as they are and formats the unlock time through
     * TimeFormatter.
     */
    public static UnlockRecord toUnlockRecord(RawUnlockRecord r) {
        UnlockRecord unlockRecord = new UnlockRecord();
        unlockRecord.setUserType(r.getUserType());
        unlockRecord.setUnlockTime(TimeFormatter.format(r.getUnlockTime()));
        unlockRecord.setMacAddress(r.getMacAddress());
        return unlockRecord;
    }


    /**
     * True only for a non-null list with at least one element.
     */
    public static <T> boolean isNotEmpty(List<T> list) {
        return !(list == null || list.size() == 0);
    }


    /**
     * A null or empty list gives false without touching target; otherwise target.equals is called,
     * so target must be non-null.
     */
    public static <T> boolean containsItem(List<T> items, T target) {
        if (!isNotEmpty(items)) return false;

        for (T item : items) {
            if (target.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every entity becomes a module marked bound, carrying its stored password and starting
     * disconnected; entities must be non-null.
     */
    public static List<MLockModule> toLockModules(List<LockEntity> entities) {
        List<MLockModule> list = new ArrayList<>();
        for (LockEntity entity : entities) {
            MLockModule module = new MLockModule(entity.getLockName(), entity.getMacAddress());
            module.setBinded(true);
            module.setPassword(entity.getBindPsw());
            module.setConnectionState(ConnectionState.DeviceLinkStatus_Disconnect);
            list.add(module);
        }
        return list;
    }

}
