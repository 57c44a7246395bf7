/*
 * Database open helper for the greenDAO-generated schema; the constructor passes the context and
 * database name straight to DoorLockDaoMaster.OpenHelper.
 */
package com.melrelix.doorLock.db;

import android.content.Context;

import com.melrelix.doorLock.db.dao.DoorLockDaoMaster;

import org.greenrobot.greendao.database.Database;

/**
 * GreenDao固定模式，重写onUpgrade方法，其他使用父类代码不用改变
 *
 */

public class DbOpenHelper extends DoorLockDaoMaster.OpenHelper {

    public DbOpenHelper(Context context, String name) {
        super(context, name);
    }

    /**
     * With an empty body, a change of schema version runs no migration statements.
     */
    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
    }
}
