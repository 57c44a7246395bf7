/*
 * Lazily created singleton that reads and writes UnlockRecord rows through the app's
 * DoorLockDaoSession, which the private constructor fetches. Records are listed per lock by MAC
 * address.
 */
package com.melrelix.doorLock.db.manager;

import com.melrelix.doorLock.LockApp;
import com.melrelix.doorLock.db.dao.DoorLockDaoSession;
import com.melrelix.doorLock.db.dao.UnlockRecordDao;
import com.melrelix.doorLock.db.entity.UnlockRecord;

import java.util.List;

public class UnlockRecordManager {
    private static DoorLockDaoSession daoSession;
    private static UnlockRecordManager instance;

    private UnlockRecordManager() {
        daoSession = LockApp.getInstance().getDaoSession();
    }

    public static UnlockRecordManager getInstance() {
        if (instance == null) {
            instance = new UnlockRecordManager();
        }
        return instance;
    }

    public List<UnlockRecord> queryByMacAddress(String macAddress) {
        return daoSession.getUnlockRecordDao().queryBuilder()
                .where(UnlockRecordDao.Properties
                        .MacAddress.eq(macAddress)).build().list();
    }

    public void insert(UnlockRecord entity) {
        // Inserts unconditionally, with no check for an existing equal record.
        daoSession.getUnlockRecordDao().insert(entity);
    }
}
