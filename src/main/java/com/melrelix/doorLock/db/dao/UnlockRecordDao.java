/*
 * Maps UnlockRecord objects to rows of the UNLOCK_RECORD table. Properties fixes each field's
 * ordinal and column, and createTable lays the columns out in that order. bindValues writes an
 * entity into a prepared statement, and readRecord and fillRecord read a cursor row back, all by
 * the same ordinals. After an insert, attachKey copies the new row id into the entity so that
 * later updates and deletes can find the row by key.
 */
package com.melrelix.doorLock.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.melrelix.doorLock.db.entity.UnlockRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "UNLOCK_RECORD".
*/
public class UnlockRecordDao extends AbstractDao<UnlockRecord, Long> {

    public static final String TABLENAME = "UNLOCK_RECORD";

    /**
     * Properties of entity UnlockRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the ordinal: the bind index is ordinal + 1 and the cursor
         * column is offset + ordinal. Id is the only primary key and is stored in column _id.
         */
        public final static Property Id = new Property(0, Long.class, "Id", true, "_id");
        public final static Property UserType = new Property(1, String.class, "userType", false, "USER_TYPE");
        public final static Property UnlockTime = new Property(2, String.class, "unlockTime", false, "UNLOCK_TIME");
        public final static Property MacAddress = new Property(3, String.class, "macAddress", false, "MAC_ADDRESS");
    }

    public UnlockRecordDao(DaoConfig config, DoorLockDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "UNLOCK_RECORD"
        // (...), so calling it when the table exists does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"UNLOCK_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: Id
                "\"USER_TYPE\" TEXT," + // 1: userType
                "\"UNLOCK_TIME\" TEXT," + // 2: unlockTime
                "\"MAC_ADDRESS\" TEXT);"); // 3: macAddress
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UnlockRecord entity) {
        // Clearing first resets every parameter to NULL, so a null field stays NULL in the row
        // instead of keeping a value bound for an earlier entity on this reused statement. With a
        // null Id, the INTEGER PRIMARY KEY column gets a fresh rowid from SQLite.
        stmt.clearBindings();
 
        Long Id = entity.getId();
        if (Id != null) {
            stmt.bindLong(1, Id);
        }
 
        String userType = entity.getUserType();
        if (userType != null) {
            stmt.bindString(2, userType);
        }
 
        String unlockTime = entity.getUnlockTime();
        if (unlockTime != null) {
            stmt.bindString(3, unlockTime);
        }
 
        String macAddress = entity.getMacAddress();
        if (macAddress != null) {
            stmt.bindString(4, macAddress);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UnlockRecord entity) {
        stmt.clearBindings();
 
        Long Id = entity.getId();
        if (Id != null) {
            stmt.bindLong(1, Id);
        }
 
        String userType = entity.getUserType();
        if (userType != null) {
            stmt.bindString(2, userType);
        }
 
        String unlockTime = entity.getUnlockTime();
        if (unlockTime != null) {
            stmt.bindString(3, unlockTime);
        }
 
        String macAddress = entity.getMacAddress();
        if (macAddress != null) {
            stmt.bindString(4, macAddress);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return readRecordKey(cursor, offset);
    }

    public Long readRecordKey(Cursor cursor, int offset) {
        // isNull is checked first so that a NULL _id reads as null rather than as a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public UnlockRecord readEntity(Cursor cursor, int offset) {
        return readRecord(cursor, offset);
    }

    public UnlockRecord readRecord(Cursor cursor, int offset) {
        // Arguments follow the constructor order Id, userType, unlockTime, macAddress. With offset
        // 2, for example, Id comes from column 2 and userType from column 3.
        UnlockRecord entity = new UnlockRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // unlockTime
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // macAddress
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UnlockRecord entity, int offset) {
        fillRecord(cursor, entity, offset);
    }

    public void fillRecord(Cursor cursor, UnlockRecord entity, int offset) {
        // Overwrites every field of the given instance and sets a field to null where its column
        // is NULL, so no value from before survives.
        entity.setId(cursor.isNull(offset+ 0) ? null : cursor.getLong(offset+ 0));
        entity.setUserType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUnlockTime(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMacAddress(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(UnlockRecord entity, long rowId) {
        return attachKey(entity, rowId);
    }

    protected final Long attachKey(UnlockRecord entity, long rowId) {
        // For example, if SQLite assigns row id 7 to an insert, this sets the entity's Id to 7 and
        // returns 7 as its key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UnlockRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UnlockRecord entity) {
        return hasId(entity);
    }

    public boolean hasId(UnlockRecord entity) {
        // Unlike getKey, this calls the entity directly, so it expects a non-null entity.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
