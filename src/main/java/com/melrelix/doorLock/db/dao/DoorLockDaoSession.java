/*
 * Holds the three DAOs for one session. The constructor copies each DAO's config out of the map
 * built by DoorLockDaoMaster and gives the copy its own identity scope. It then builds the DAO on
 * that copy and registers the DAO under its entity class, so the session's generic entity calls
 * reach the right table.
 */
package com.melrelix.doorLock.db.dao;

import com.melrelix.doorLock.db.entity.LockEntity;
import com.melrelix.doorLock.db.entity.LockTempPswEntity;
import com.melrelix.doorLock.db.entity.UnlockRecord;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Session holding the DAOs of the door lock schema.
 */
public class DoorLockDaoSession extends AbstractDaoSession {

    private final DaoConfig lockEntityConfig;
    private final DaoConfig lockTempPswConfig;
    private final DaoConfig unlockRecordConfig;

    private final LockEntityDao lockEntityDao;
    private final LockTempPswEntityDao lockTempPswEntityDao;
    private final UnlockRecordDao unlockRecordDao;

    public DoorLockDaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold an entry for each of the three DAO classes, or get returns null and
        // the clone call throws. Cloning keeps this session's identity cache apart from other
        // sessions built from the same map.
        lockEntityConfig = daoConfigMap.get(LockEntityDao.class).clone();
        lockEntityConfig.initIdentityScope(type);

        lockTempPswConfig = daoConfigMap.get(LockTempPswEntityDao.class).clone();
        lockTempPswConfig.initIdentityScope(type);

        unlockRecordConfig = daoConfigMap.get(UnlockRecordDao.class).clone();
        unlockRecordConfig.initIdentityScope(type);

        // Each DAO is built on its config only after initIdentityScope has run, so the DAO starts
        // with the scope type chosen for this session.
        lockEntityDao = new LockEntityDao(lockEntityConfig, this);
        lockTempPswEntityDao = new LockTempPswEntityDao(lockTempPswConfig, this);
        unlockRecordDao = new UnlockRecordDao(unlockRecordConfig, this);

        registerDao(LockEntity.class, lockEntityDao);
        registerDao(LockTempPswEntity.class, lockTempPswEntityDao);
        registerDao(UnlockRecord.class, unlockRecordDao);
    }

    public LockEntityDao getLockEntityDao() {
        return lockEntityDao;
    }

    public LockTempPswEntityDao getLockTempPswEntityDao() {
        return lockTempPswEntityDao;
    }

    public UnlockRecordDao getUnlockRecordDao() {
        return unlockRecordDao;
    }

}
