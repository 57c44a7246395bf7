/*
 * Runs once per process start: records the application as a static singleton, starts the Stetho
 * debugging bridge, and opens the SQLite file through a DAO master to build the one session that
 * other code reaches through getInstance().getDaoSession().
 */
package com.melrelix.doorLock;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.stetho.Stetho;
import com.melrelix.doorLock.db.DbOpenHelper;
import com.melrelix.doorLock.db.dao.DoorLockDaoMaster;
import com.melrelix.doorLock.db.dao.DoorLockDaoSession;

/**
 * Holds the single database session for the whole process; getInstance and getDaoSession return null
 * until onCreate has run.
 */
public class LockApp extends Application {

	private static LockApp instance;
	private DoorLockDaoSession daoSession;
	private final String secret="YOUR_SECRET_KEY";

	public static LockApp getInstance() {
		return instance;
	}

	private void initDatabase() {
		DbOpenHelper helper = new DbOpenHelper(this,"mlock.db");
		// getWritableDatabase creates or upgrades the database file on first use, so this runs
		// synchronously during application start.
		SQLiteDatabase db = helper.getWritableDatabase();
		DoorLockDaoMaster master=new DoorLockDaoMaster(db);
		daoSession=master.newSession();
	}

	public DoorLockDaoSession getDaoSession(){
		return daoSession;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// The instance is set before initDatabase, so code that runs during database setup can
		// already call getInstance.
		instance = this;
		Stetho.initializeWithDefaults(this);
		new com.xiasuhuei321.loadingdialog.manager.StyleManager();
		initDatabase();
	}
}
