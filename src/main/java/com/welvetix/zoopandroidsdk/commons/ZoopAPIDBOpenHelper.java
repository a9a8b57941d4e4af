package com.welvetix.zoopandroidsdk.commons;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvetix.zoopandroidsdk.ZoopAPI;

/**
 * Singleton helper for the SDK database at schema version 5. SQLiteOpenHelper calls onUpgrade for
 * files at a lower version.
 */
public class ZoopAPIDBOpenHelper extends SQLiteOpenHelper {
	private static ZoopAPIDBOpenHelper instance = null;
	
	private ZoopAPIDBOpenHelper(Context applicationContext) {
		super(applicationContext, "zoopAPIDB_v1.1.db", null, 5);
	}
	
	/**
	 * Throws if the application context is not yet set on the first call. Later calls return the
	 * cached helper without checking the context.
	 */
	public static ZoopAPIDBOpenHelper getInstance() throws Exception{
		ZoopAPIDBOpenHelper rc = null;
		Context applicationContext = ZoopAPI.getApplicationContext();

		if (null == instance) {
			if (null == applicationContext) {
				throw new Exception("Exception Zoop 677319");
			}
			else {
				try {
					instance = new ZoopAPIDBOpenHelper(applicationContext);
					rc = instance;
				}catch (Exception e) {
					throw new Exception("Exception Zoop 677566");
				}
			}
		}
		else
			rc = instance;
		
		return rc;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A failing statement is thrown on (executeSQLScriptFromString throws while the version is
		// 0), so SQLiteOpenHelper rolls the creation back, records no version and creates the
		// database again on the next open.
		try {
			String ddlSQL = Resources.zoopapi_template_sql;
			Extras.executeSQLScriptFromString(db, ddlSQL);
			
			String populateSQL = "";
			Extras.executeSQLScriptFromString(db, populateSQL);
		}
		catch(Exception e) {
			throw e;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrade to next version of the DB. The script for version 3 brings any earlier layout up
		// to date, so it also serves versions 1 and 2.
		if (3 >= oldVersion) {
			String upgradeSQL = Resources.zoopapi_template_upgrade_sql;
			Extras.executeSQLScriptFromString(db, upgradeSQL);
		}
		// Upgrade from version 4 to version 5
		if (4 == oldVersion && 5 == newVersion ) {
			String upgradeSQL = Resources.zoopapi_upgrade_from_version_4_to_version_5;
			Extras.executeSQLScriptFromString(db, upgradeSQL);
		}
	}

	public SQLiteDatabase getDB() {
		return getWritableDatabase();
	}

	public ZoopSQLiteDatabase getZDB() {
		// A new wrapper on every call, over the helper's writable database.
		return new ZoopSQLiteDatabase(getDB());
	}

}
