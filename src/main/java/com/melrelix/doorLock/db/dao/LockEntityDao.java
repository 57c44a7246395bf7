/*
 * Maps LockEntity objects to rows of the LOCK_ENTITY table for greenDAO. Properties gives each
 * field an ordinal that is both its cursor offset and, plus one, its statement bind position.
 * createTable, the two bindValues overloads and both readEntity methods must list the eleven
 * columns in that same order. On insert greenDAO binds values through bindValues and hands the new
 * row id to updateKeyAfterInsert, and loads go through readKey and readEntity.
 */
package com.melrelix.doorLock.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.melrelix.doorLock.db.entity.LockEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The Long key type lets a null id mean the entity has not been stored yet.
 */
public class LockEntityDao extends AbstractDao<LockEntity, Long> {

    public static final String TABLENAME = "LOCK_ENTITY";

    /**
     * Properties of entity LockEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only id is flagged as primary key, by the fourth argument, and it maps to the _id
         * column.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property macAddress = new Property(1, String.class, "macAddress", false, "MAC_ADDRESS");
        /**
         * connectTime, openLockTime, bindTime and the two booleans use primitive types, so they
         * can never be null and their columns are declared NOT NULL.
         */
        public final static Property connectTime = new Property(2, long.class, "connectTime", false, "CONNECT_TIME");
        public final static Property openLockTime = new Property(3, long.class, "openLockTime", false, "OPEN_LOCK_TIME");
        public final static Property identity = new Property(4, String.class, "identity", false, "IDENTITY");
        public final static Property bindPsw = new Property(5, String.class, "bindPsw", false, "BIND_PSW");
        public final static Property isOpen = new Property(6, boolean.class, "isOpen", false, "IS_OPEN");
        public final static Property isBinded = new Property(7, boolean.class, "isBinded", false, "IS_BINDED");
        public final static Property lockName = new Property(8, String.class, "lockName", false, "LOCK_NAME");
        public final static Property firmwareVersion = new Property(9, String.class, "firmwareVersion", false, "FIRMWARE_VERSION");
        public final static Property bindTime = new Property(10, long.class, "bindTime", false, "BIND_TIME");
    }


    public LockEntityDao(DaoConfig config, DoorLockDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement gets "IF NOT EXISTS " and skips an existing table;
        // with false, SQLite raises an error if the table is already there.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"LOCK_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"MAC_ADDRESS\" TEXT," + // 1: macAddress
                "\"CONNECT_TIME\" INTEGER NOT NULL ," + // 2: connectTime
                "\"OPEN_LOCK_TIME\" INTEGER NOT NULL ," + // 3: openLockTime
                "\"IDENTITY\" TEXT," + // 4: identity
                "\"BIND_PSW\" TEXT," + // 5: bindPsw
                "\"IS_OPEN\" INTEGER NOT NULL ," + // 6: isOpen
                "\"IS_BINDED\" INTEGER NOT NULL ," + // 7: isBinded
                "\"LOCK_NAME\" TEXT," + // 8: lockName
                "\"FIRMWARE_VERSION\" TEXT," + // 9: firmwareVersion
                "\"BIND_TIME\" INTEGER NOT NULL );"); // 10: bindTime
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LockEntity entity) {
        // Clearing first means any position skipped below for a null field ends up bound as NULL
        // instead of keeping an earlier value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves the _id slot NULL, so SQLite assigns the next rowid for this INTEGER
        // PRIMARY KEY column.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String macAddress = entity.getMacAddress();
        if (macAddress != null) {
            stmt.bindString(2, macAddress);
        }
        stmt.bindLong(3, entity.getConnectTime());
        stmt.bindLong(4, entity.getOpenLockTime());

        String identity = entity.getIdentity();
        if (identity != null) {
            stmt.bindString(5, identity);
        }

        String bindPsw = entity.getBindPsw();
        if (bindPsw != null) {
            stmt.bindString(6, bindPsw);
        }
        // Booleans are stored as 1 or 0; for example, isOpen true binds 1L at position 7, which
        // readEntity turns back into true through getShort(offset + 6) != 0.
        stmt.bindLong(7, entity.getIsOpen() ? 1L : 0L);
        stmt.bindLong(8, entity.getIsBinded() ? 1L : 0L);

        String lockName = entity.getLockName();
        if (lockName != null) {
            stmt.bindString(9, lockName);
        }

        String firmwareVersion = entity.getFirmwareVersion();
        if (firmwareVersion != null) {
            stmt.bindString(10, firmwareVersion);
        }
        stmt.bindLong(11, entity.getBindTime());
    }

    /**
     * Makes the same bindings as the DatabaseStatement overload, for a raw Android
     * SQLiteStatement, so both must stay in step with the column order.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, LockEntity entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String macAddress = entity.getMacAddress();
        if (macAddress != null) {
            stmt.bindString(2, macAddress);
        }
        stmt.bindLong(3, entity.getConnectTime());
        stmt.bindLong(4, entity.getOpenLockTime());

        String identity = entity.getIdentity();
        if (identity != null) {
            stmt.bindString(5, identity);
        }

        String bindPsw = entity.getBindPsw();
        if (bindPsw != null) {
            stmt.bindString(6, bindPsw);
        }
        stmt.bindLong(7, entity.getIsOpen() ? 1L : 0L);
        stmt.bindLong(8, entity.getIsBinded() ? 1L : 0L);

        String lockName = entity.getLockName();
        if (lockName != null) {
            stmt.bindString(9, lockName);
        }

        String firmwareVersion = entity.getFirmwareVersion();
        if (firmwareVersion != null) {
            stmt.bindString(10, firmwareVersion);
        }
        stmt.bindLong(11, entity.getBindTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column; offset lets the entity's columns start later in a wider
        // cursor, such as one from a joined query.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public LockEntity readEntity(Cursor cursor, int offset) {
        // Nullable columns go through isNull first so a SQL NULL becomes a Java null instead of 0
        // or an empty value, while NOT NULL columns are read directly.
        LockEntity entity = new LockEntity( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // macAddress
                cursor.getLong(offset + 2), // connectTime
                cursor.getLong(offset + 3), // openLockTime
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // identity
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // bindPsw
                cursor.getShort(offset + 6) != 0, // isOpen
                cursor.getShort(offset + 7) != 0, // isBinded
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // lockName
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // firmwareVersion
                cursor.getLong(offset + 10) // bindTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LockEntity entity, int offset) {
        // Refills an existing entity in place, using the same offset arithmetic as the
        // constructing overload above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMacAddress(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setConnectTime(cursor.getLong(offset + 2));
        entity.setOpenLockTime(cursor.getLong(offset + 3));
        entity.setIdentity(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setBindPsw(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setIsOpen(cursor.getShort(offset + 6) != 0);
        entity.setIsBinded(cursor.getShort(offset + 7) != 0);
        entity.setLockName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setFirmwareVersion(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setBindTime(cursor.getLong(offset + 10));
    }

    @Override
    protected final Long updateKeyAfterInsert(LockEntity entity, long rowId) {
        // Copies the rowid that SQLite assigned into the entity, so later update and delete calls
        // can find the row by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(LockEntity entity) {
        // Returns null both for a null entity and for an entity that has not been inserted yet.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LockEntity entity) {
        // Unlike getKey, this dereferences entity directly, so it needs a non-null argument.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Declares that entities have setters, which the in-place readEntity overload relies on.
        return true;
    }

}
