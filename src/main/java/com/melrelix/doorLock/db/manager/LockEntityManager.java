/*
 * Lazily created singleton that wraps the app's DoorLockDaoSession for LockEntity rows and looks
 * locks up by MAC address rather than by id. saveOrUpdate, update and delete first query by the
 * entity's MAC and only touch the database when a row with that MAC exists. The write itself then
 * goes by the entity's primary key.
 */
package com.melrelix.doorLock.db.manager;

import com.melrelix.doorLock.LockApp;
import com.melrelix.doorLock.db.dao.DoorLockDaoSession;
import com.melrelix.doorLock.db.dao.LockEntityDao;
import com.melrelix.doorLock.db.entity.LockEntity;
import com.melrelix.doorLock.util.LockUtils;

import java.util.List;

public class LockEntityManager {
    private static LockEntityManager instance;
    private static DoorLockDaoSession daoSession;

    private LockEntityManager() {
    }

    public static LockEntityManager getInstance() {
        if (instance == null) {
            instance = new LockEntityManager();
            // daoSession is fetched once, when the first instance is created, and is then used by
            // every method.
            daoSession = LockApp.getInstance().getDaoSession();
        }
        return instance;
    }

    public LockEntity removeByMacAddress(String mac) {
        List<LockEntity> list = queryByMacAddress(mac);
        if (LockUtils.isNotEmpty(list)) {
            // Only the first row for the MAC is deleted and returned; null comes back when none
            // matches.
            LockEntity entity = list.get(0);
            daoSession.delete(entity);
            return entity;
        }
        return null;
    }

    public void saveOrUpdate(LockEntity entity) {
        if (LockUtils.isNotEmpty(queryByEntity(entity))) {
            // update writes by primary key, so the entity should carry the stored id even though
            // the match was made by MAC.
            daoSession.update(entity);
        } else {
            daoSession.insert(entity);
        }
    }

    public void updateBindPsw(String macAddress, String bindPsw) {
        List<LockEntity> lockEntities = queryByMacAddress(macAddress);
        // The new password goes only to the first row found for the MAC; an unknown MAC changes
        // nothing.
        if (LockUtils.isNotEmpty(lockEntities)) {
            LockEntity lockEntity = lockEntities.get(0);
            lockEntity.setBindPsw(bindPsw);
            daoSession.update(lockEntity);
        }
    }

    public List<LockEntity> loadAll() {
        return daoSession.getLockEntityDao().queryBuilder().build().list();
    }

    public List<LockEntity> queryByMacAddress(String macAddress) {

        return daoSession.getLockEntityDao().queryBuilder()
                .where(LockEntityDao.Properties
                        .macAddress.eq(macAddress)).build().list();
    }

    public void delete(LockEntity entity) {
        if (LockUtils.isNotEmpty(queryByEntity(entity))) {
            daoSession.delete(entity);
        }
    }

    public List<LockEntity> queryByEntity(LockEntity entity) {
        return daoSession.getLockEntityDao().queryBuilder()
                .where(LockEntityDao.Properties
                        .macAddress.eq(entity.getMacAddress()))
                .build().list();
    }

    public void update(LockEntity entity) {
        if (LockUtils.isNotEmpty(queryByEntity(entity))) {
            daoSession.update(entity);
        }
    }


}
