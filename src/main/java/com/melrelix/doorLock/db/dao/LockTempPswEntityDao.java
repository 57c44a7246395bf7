/*
 * Maps LockTempPswEntity objects, each pairing a lock MAC with one temporary password text, to
 * rows of LOCK_TEMP_PSW_ENTITY. The three Properties ordinals fix the column order used by
 * createTable, both bindValues overloads and both readEntity methods: id sits at offset 0 and bind
 * position 1, the MAC at 1 and 2, and the password at 2 and 3. A lock can own many rows, since the
 * schema makes nothing unique but _id.
 */
package com.melrelix.doorLock.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.melrelix.doorLock.db.entity.LockTempPswEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "LOCK_TEMP_PSW_ENTITY".
 */
public class LockTempPswEntityDao extends AbstractDao<LockTempPswEntity, Long> {

    public static final String TABLENAME = "LOCK_TEMP_PSW_ENTITY";

    /**
     * Properties of entity LockTempPswEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property macAddress = new Property(1, String.class, "macAddress", false, "MAC_ADDRESS");
        public final static Property tempOpenPsw = new Property(2, String.class, "tempOpenPsw", false, "TEMP_OPEN_PSW");
    }


    public LockTempPswEntityDao(DaoConfig config, DoorLockDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Apart from _id, both columns allow NULL, and no constraint stops the same MAC and
        // password pair being stored twice; LockTempPswManager.insertIfAbsent checks for that
        // before inserting.
        db.execSQL("CREATE TABLE " + constraint + "\"LOCK_TEMP_PSW_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"MAC_ADDRESS\" TEXT," + // 1: macAddress
                "\"TEMP_OPEN_PSW\" TEXT);"); // 2: tempOpenPsw
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LockTempPswEntity entity) {
        // Clearing first means a null MAC or password leaves its position bound as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String macAddress = entity.getMacAddress();
        if (macAddress != null) {
            stmt.bindString(2, macAddress);
        }

        String tempOpenPsw = entity.getTempOpenPsw();
        if (tempOpenPsw != null) {
            stmt.bindString(3, tempOpenPsw);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LockTempPswEntity entity) {
        // Mirrors the DatabaseStatement overload for Android's SQLiteStatement, keeping the same
        // positions 1 to 3.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String macAddress = entity.getMacAddress();
        if (macAddress != null) {
            stmt.bindString(2, macAddress);
        }

        String tempOpenPsw = entity.getTempOpenPsw();
        if (tempOpenPsw != null) {
            stmt.bindString(3, tempOpenPsw);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public LockTempPswEntity readEntity(Cursor cursor, int offset) {
        // Each column is null-checked so a SQL NULL becomes a Java null; the id in particular
        // stays null rather than 0.
        LockTempPswEntity entity = new LockTempPswEntity( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // macAddress
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // tempOpenPsw
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LockTempPswEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMacAddress(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTempOpenPsw(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(LockTempPswEntity entity, long rowId) {
        // Stores the new rowid back so the entity can later be deleted by key, as
        // LockTempPswManager does.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(LockTempPswEntity entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LockTempPswEntity entity) {
        // Expects a non-null entity; a null id means the row has not been inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
