/*
 * Lazily created singleton that stores temporary passwords per lock MAC in LOCK_TEMP_PSW_ENTITY
 * through the app's DoorLockDaoSession. insertIfAbsent uses queryByEntity to keep each MAC and
 * password pair once. deleteByMacAddress clears every password of a lock, while removeByMacAddress
 * deletes and returns just one.
 */
package com.melrelix.doorLock.db.manager;

import com.melrelix.doorLock.LockApp;
import com.melrelix.doorLock.db.dao.DoorLockDaoSession;
import com.melrelix.doorLock.db.dao.LockTempPswEntityDao;
import com.melrelix.doorLock.db.entity.LockTempPswEntity;
import com.melrelix.doorLock.util.LockUtils;

import java.util.List;

public class LockTempPswManager {
    private static DoorLockDaoSession daoSession;
    private static LockTempPswManager instance;

    private LockTempPswManager() {
        daoSession = LockApp.getInstance().getDaoSession();
    }

    public static LockTempPswManager getInstance() {
        if (instance == null) {
            instance = new LockTempPswManager();
        }
        return instance;
    }

    public List<LockTempPswEntity> queryByEntity(LockTempPswEntity entity) {

        // The two where calls are combined with AND, so a row must match both the MAC and the
        // password.
        List<LockTempPswEntity> list = daoSession.getLockTempPswEntityDao().queryBuilder()
                .where(LockTempPswEntityDao.Properties
                        .macAddress.eq(entity.getMacAddress()))
                .where(LockTempPswEntityDao.Properties
                        .tempOpenPsw.eq(entity.getTempOpenPsw()))
                .build()
                .list();
        return list;
    }

    public void deleteByMacAddress(String mac) {
        List<LockTempPswEntity> list = daoSession.getLockTempPswEntityDao().queryBuilder()
                .where(LockTempPswEntityDao.Properties.macAddress.eq(mac)).build().list();
        // Deletes row by row by key; an empty result deletes nothing.
        for (int i = 0; i < list.size(); i++) {
            daoSession.getLockTempPswEntityDao().delete(list.get(i));
        }
    }

    public LockTempPswEntity removeByMacAddress(String mac) {
        List<LockTempPswEntity> list = daoSession.getLockTempPswEntityDao().queryBuilder()
                .where(LockTempPswEntityDao.Properties.macAddress.eq(mac))
                .build()
                .list();
        if (LockUtils.isNotEmpty(list)) {
            // Only the first matching row is deleted; any others for the same MAC stay.
            LockTempPswEntity entity = list.get(0);
            daoSession.delete(entity);
            return entity;
        }
        return null;
    }

    public boolean insertIfAbsent(LockTempPswEntity entity) {
        List<LockTempPswEntity> list = queryByEntity(entity);
        // Inserts only when no row has the same MAC and password, returning true for an insert and
        // false for a duplicate.
        if (!LockUtils.isNotEmpty(list)) {
            daoSession.getLockTempPswEntityDao().insert(entity);
            return true;
        }

        return false;
    }
}
