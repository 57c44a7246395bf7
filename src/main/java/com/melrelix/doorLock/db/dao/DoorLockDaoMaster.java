/*
 * Builds greenDAO's central registry for the door lock database. The constructor registers the
 * three DAO classes, so their configs go into the shared daoConfigMap. newSession hands that map
 * to DoorLockDaoSession, which builds the actual DAOs. OpenHelper creates every table through
 * createAllTables when Android first creates the database file.
 */
package com.melrelix.doorLock.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
*/
public class DoorLockDaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        LockEntityDao.createTable(db, ifNotExists);
        LockTempPswEntityDao.createTable(db, ifNotExists);
        UnlockRecordDao.createTable(db, ifNotExists);
    }
    
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passing false gives a plain CREATE TABLE, which suits this call because onCreate
            // runs only on a new, empty database.
            createAllTables(db, false);
        }
    }

    public DoorLockDaoMaster(SQLiteDatabase db) {
        // Wraps the raw Android handle in greenDAO's Database interface so that both constructors
        // take one path.
        this(new StandardDatabase(db));
    }

    public DoorLockDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(LockEntityDao.class);
        registerDaoClass(LockTempPswEntityDao.class);
        registerDaoClass(UnlockRecordDao.class);
    }
    
    public DoorLockDaoSession newSession() {
        // Session scope keeps one cached object per key for the life of the session, so loading
        // the same key twice gives the same instance.
        return new DoorLockDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DoorLockDaoSession newSession(IdentityScopeType type) {
        return new DoorLockDaoSession(db, type, daoConfigMap);
    }
    
}
