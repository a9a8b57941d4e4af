package com.welvetix.zoopandroidsdk.commons;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/***********************************************************************
 * Parameter handler
 */
public abstract class ZoopParameters {

	/**
	 * parameterSetId is static, so every subclass instance shares one current set. When it is
	 * null, reads and writes use only the global rows (setId null).
	 */
	protected static String parameterSetId = null;
	SQLiteDatabase db;

	// retrieve the saved values
	public int getIntParameter(int iParameterKey) {
		// The parameter must exist and hold an integer. A missing row hands null to
		// Integer.parseInt, which throws NumberFormatException.
		return Integer.parseInt(getDatabaseParameterAsString(Integer.toString(iParameterKey), false));
	}

	/**
	 * Only a missing row falls back to defaultValue. A stored value that is not an integer still
	 * throws.
	 */
	public int getIntParameter(int iParameterKey, int defaultValue) {
		String temp = getDatabaseParameterAsString(Integer.toString(iParameterKey), false);
		if (temp != null) {
			Integer parameterValue = Integer.parseInt(temp);
			defaultValue = parameterValue;
		}
		return defaultValue;
	}

	/*** Internal Parameter Registry */
	public int getIntParameter(String parameterKey) {
		return Integer.parseInt(getDatabaseParameterAsString(parameterKey, false));
	}

	public int getIntParameter(String parameterKey, int defaultValue) {
		String temp = getDatabaseParameterAsString((parameterKey), false);
		if (temp != null) {
			Integer parameterValue = Integer.parseInt(temp);
			defaultValue = parameterValue;
		}
		return defaultValue;
	}

	public boolean getBooleanParameter(int iParameterKey, boolean defaultValue) {
		return getBooleanParameter(Integer.toString(iParameterKey), defaultValue);
	}

	public boolean getBooleanParameter(int iParameterKey) {
		return getBooleanParameter(Integer.toString(iParameterKey));
	}

	/*** Internal Parameter Registry */
	public boolean getBooleanParameter(String parameterKey, boolean defaultValue) {
		String temp = getDatabaseParameterAsString(parameterKey, false);
		if (temp != null) {
			int booleanValue = Integer.parseInt(temp);
			defaultValue = (booleanValue != 0);
		}
		return defaultValue;
	}

	/*** Internal Parameter Registry */
	public Long getLongParameter(String parameterKey) {
		// Unlike the int getters, a missing or unparsable value returns null instead of throwing.
		Long l = null;
		try {
			Long parameterValue = Long.parseLong(getDatabaseParameterAsString(parameterKey, false));
			l = parameterValue.longValue();
		} catch (Exception e) {
			// ignore
		}
		return l;
	}

	/*** Internal Parameter Registry */
	public Long getLongParameter(int iParameterKey) {
		return getLongParameter(Integer.toString(iParameterKey));
	}

	/*** Internal Parameter Registry */
	public long getLongParameter(String parameterKey, long defaultValue) {
		String temp = getDatabaseParameterAsString(parameterKey, false);
		if (temp != null) {
			Long parameterValue = Long.parseLong(temp);
			defaultValue = parameterValue;
		}
		return defaultValue;
	}

	/*** Internal Parameter Registry */
	public boolean getBooleanParameter(String parameterKey) {
		int booleanValue = Integer.parseInt(getDatabaseParameterAsString(parameterKey, false));
		return (booleanValue != 0);
	}

	/*** Internal Parameter Registry */
	public BigDecimal getBigDecimalParameter(String parameterKey) {
		// A missing parameter passes null to new BigDecimal, which throws.
		String parameterValue = getDatabaseParameterAsString(parameterKey, false);
		return new BigDecimal(parameterValue);
	}

	/*** Internal Parameter Registry */
	public String getStringParameter(String parameterKey) {
		return getDatabaseParameterAsString(parameterKey, false);
	}

	/*** Internal Parameter Registry */
	public String getStringParameter(int iParameterKey) {
		return getDatabaseParameterAsString(Integer.toString(iParameterKey), false);
	}

	/*** Internal Parameter Registry */
	public String getStringParameter(int iParameterKey, String fallbackValue) {
		return getStringParameter(Integer.toString(iParameterKey), fallbackValue);
	}

	/*** Internal Parameter Registry */
	public String getStringParameter(String parameterKey, String fallbackValue) {
		String parameterValue = getDatabaseParameterAsString(parameterKey, false);
		return (parameterValue != null) ? parameterValue : fallbackValue;
	}

	/*** Internal Parameter Registry */
	public String getGlobalStringParameter(String parameterKey) {
		// Global reads look only at rows with a null setId, even when a current set is active.
		return getDatabaseParameterAsString(parameterKey, true);
	}

	/*** Internal Parameter Registry */
	public String getGlobalStringParameter(int iParameterKey) {
		return getDatabaseParameterAsString(Integer.toString(iParameterKey), true);
	}

	/*** Internal Parameter Registry */
	public String getGlobalStringParameter(int iParameterKey, String fallbackValue) {
		return getGlobalStringParameter(Integer.toString(iParameterKey), fallbackValue);
	}

	/*** Internal Parameter Registry */
	public String getGlobalStringParameter(String parameterKey, String fallbackValue) {
		String parameterValue = getDatabaseParameterAsString(parameterKey, true);
		return (parameterValue != null) ? parameterValue : fallbackValue;
	}

	/*** Internal Parameter Registry */
	public BigDecimal getBigDecimalParameter(int iParameterKey) {
		return getBigDecimalParameter(Integer.toString(iParameterKey));
	}

	/*** Internal Parameter Registry */
	public BigDecimal getBigDecimalParameter(String parameterKey, BigDecimal decimal) {
		String parameterValue = getDatabaseParameterAsString(parameterKey, false);
		return (parameterValue != null) ? new BigDecimal(parameterValue) : decimal;
	}

	public void addParameterComment(String parameterKey, String comment) {
	}

	public void putBooleanParameter(int iParameterKey, boolean booleanValue) {
		putBooleanParameter(Integer.toString(iParameterKey), booleanValue);
	}

	/*** Internal Parameter Registry */
	public void putBooleanParameter(String parameterKey, boolean booleanValue) {
		// The value is written as "1" or "0" so the boolean getters can read it back with
		// Integer.parseInt.
		if (true == booleanValue) {
			updateOrInsertParameterWithTimestamp(parameterKey,
					"1", currentTimestamp(), false, false);
		} else {
			updateOrInsertParameterWithTimestamp(parameterKey,
					"0", currentTimestamp(), false, false);
		}
	}

	public void putLongParameter(int iParameterKey, long longValue) {
		putLongParameter(Integer.toString(iParameterKey), longValue);
	}

	/*** Internal Parameter Registry */
	public void putLongParameter(String parameterKey, long longValue) {
		updateOrInsertParameterWithTimestamp(parameterKey,
				String.valueOf(longValue), currentTimestamp(), false, false);
	}

	/*** Internal Parameter Registry */
	public void putStringParameter(String parameterKey, String parameterValue) {
		updateOrInsertParameterWithTimestamp(parameterKey,
				parameterValue, currentTimestamp(), false, false);
	}

	/*** Internal Parameter Registry */
	public void putGlobalStringParameter(String parameterKey, String parameterValue) {
		updateOrInsertParameterWithTimestamp(parameterKey,
				parameterValue, currentTimestamp(), true, false);
	}

	/*** Internal Parameter Registry */
	public void putParameter(String parameterKey,
							 String parameterValueRepresentedAsString) {
		updateOrInsertParameterWithTimestamp(parameterKey,
				parameterValueRepresentedAsString, currentTimestamp(), false, false);
	}

	/**
	 * The current time for vdate, in the layout of the server's "updated_at" (UTC), so that the
	 * "? > vdate" test compares it as a time.
	 */
	private static String currentTimestamp() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	// this is the internal routine used by updateOrInsertParameterWithTimestamp
	// when no existing row was updated
	private void addParameter(String parameterKey,
							  String parameterValueRepresentedAsString, boolean forceGlobalParameter) {

		// This inserts without looking for an existing row. Callers run the update first, and
		// insert only when it touched nothing.
		ZoopSQLiteDatabase zdb = new ZoopSQLiteDatabase(getParameterSQLiteDatabase());
		ContentValues cv = new ContentValues();
		cv.put("name", parameterKey);
		cv.put("value", parameterValueRepresentedAsString);
		// Rows created here always get endUserAccessType 0.
		cv.put("endUserAccessType", 0);

		// if there's a set ID and the parameter is not forced global, it goes in
		// the current parameter set; otherwise it goes in the global set.
		if ((true == forceGlobalParameter) || (parameterSetId == null))
			cv.putNull("setId");
		else
			cv.put("setId", parameterSetId);
		zdb.getDB().insert("ZoopParameters", null, cv);
	}

	// with bConsiderTimestampForUpdate, an existing row is only updated when
	// updateTimestamp is newer than its vdate.
	/*** Internal Parameter Registry */
	public void updateOrInsertParameterWithTimestamp(String parameterKey,
													 String parameterValueRepresentedAsString, String updateTimestamp,
													 boolean forceGlobalParameter, boolean bConsiderTimestampForUpdate) {

		ZoopSQLiteDatabase zdb = new ZoopSQLiteDatabase(getParameterSQLiteDatabase());

		// The global branch uses "setId is null" because "setId = ?" never matches a null column.
		if (forceGlobalParameter || (parameterSetId == null)) {
			ContentValues cv = new ContentValues();
			cv.put("value", parameterValueRepresentedAsString);
			cv.put("vdate", updateTimestamp);

			String sWhere = "name=? and setId is null";
			String[] whereArgs = {String.valueOf(parameterKey)};
			if (true == bConsiderTimestampForUpdate) {
				// The "? > vdate" test compares the values as text. Timestamps must therefore
				// share one sortable layout, the server's yyyy-MM-ddTHH:mm:ss+00:00.
				sWhere += " and ? > vdate";
				whereArgs = new String[]{String.valueOf(parameterKey), String.valueOf(updateTimestamp)};
			}

			int iNumberOfRowsAffected = zdb.getDB().update(
					"ZoopParameters", cv, sWhere, whereArgs);
			// An update count of 0 falls through to an insert into the global set.
			if (iNumberOfRowsAffected == 0) {
				// no existing global row was updated, so insert one
				addParameter(parameterKey, parameterValueRepresentedAsString,
						true);
			}
		} else {
			ContentValues cv = new ContentValues();
			cv.put("value", parameterValueRepresentedAsString);
			cv.put("vdate", updateTimestamp);

			String sWhere = "name=? and setId=?";
			String[] whereArgs = {String.valueOf(parameterKey), parameterSetId};
			if (true == bConsiderTimestampForUpdate) {
				sWhere += " and ? > vdate";
				whereArgs = new String[]{String.valueOf(parameterKey), parameterSetId, String.valueOf(updateTimestamp)};
			}

			int iNumberOfRowsAffected = zdb.getDB().update(
					"ZoopParameters", cv, sWhere, whereArgs);
			// An update count of 0 falls through to an insert into the current set.
			if (iNumberOfRowsAffected == 0) {
				// no existing row in the current parameter set was updated,
				// so insert one there
				addParameter(parameterKey, parameterValueRepresentedAsString,
						false);
			}
		}
	}

	/**
	 * Internal Parameter Registry
	 * <p>
	 * Deletes the parameter from the global parameter set.
	 */
	public void deleteGlobalParameter(String parameterKey) {
		deleteParameterInternal(parameterKey, true);
	}

	public void deleteParameter(String parameterKey) {
		deleteParameterInternal(parameterKey, false);
	}

	/*** Internal Parameter Registry */
	private void deleteParameterInternal(String parameterKey, boolean forceGlobalParameter) {

		ZoopSQLiteDatabase zdb = new ZoopSQLiteDatabase(getParameterSQLiteDatabase());

		ContentValues cv = new ContentValues();
		String sWhere = "name=?";
		String[] whereArgs;
		// With no current set, the delete goes to the global set, where the put methods wrote.
		if (!forceGlobalParameter && parameterSetId != null) {
			sWhere += " and setId = ?";
			whereArgs = new String[]{String.valueOf(parameterKey), String.valueOf(parameterSetId)};
		} else {
			sWhere += " and setId is null";
			whereArgs = new String[]{String.valueOf(parameterKey)};
		}
		zdb.getDB().delete("ZoopParameters", sWhere, whereArgs);
	}

	public abstract SQLiteDatabase getParameterSQLiteDatabase();

	/*** Internal Parameter Registry */
	public String[] getParameterNamesByString(String sParameterNameToMatch, boolean bForceGlobalParameter) {
		String sWhere;
		String[] names = null;

		try {
			db = getParameterSQLiteDatabase();

			ZoopSQLiteDatabase zdb = new ZoopSQLiteDatabase(db);

			String[] columns = {"name"};

			sWhere = "name like ?";
			String[] whereArgs;

			// Only one set is searched here. The current set does not fall back to global rows,
			// unlike getDatabaseParameterAsString.
			if ((parameterSetId != null) && !bForceGlobalParameter) {
				sWhere += " and setId = ?";
				// The match text is wrapped in % wildcards, so "abc" also matches "xabcx". A % or
				// _ inside sParameterNameToMatch also acts as a wildcard.
				whereArgs = new String[]{"%" + sParameterNameToMatch + "%", parameterSetId};
			} else {
				sWhere += " and setId is null";
				whereArgs = new String[]{"%" + sParameterNameToMatch + "%"};
			}

			Cursor cParametersMatched = zdb.getDB().query(
					"ZoopParameters", columns, sWhere, whereArgs, null, null, "setId desc, name");

			// The array is sized to the row count, so no matches gives an empty array. Any
			// exception gives null instead.
			names = new String[cParametersMatched.getCount()];
			int i = 0;
			cParametersMatched.moveToFirst();
			for (i = 0; i < cParametersMatched.getCount(); ++i) {
				names[i] = cParametersMatched.getString(0);
				cParametersMatched.moveToNext();
			}
			cParametersMatched.close();

		} catch (Exception e) {
			ZLog.exception(677127, e);
			names = null;
		}

		return names;
	}

	/*** Internal Parameter Registry */
	private String getDatabaseParameterAsString(String parameterKey, boolean bForceGlobalParameter) {
		String s;
		try {

			db = getParameterSQLiteDatabase();

			ZoopSQLiteDatabase zdb = new ZoopSQLiteDatabase(db);

			String[] columns = {"value", "setId"};
			String sWhere = "name=?";
			String[] whereArgs = {String.valueOf(parameterKey)};
			String sOrderByClause = null;

			// Both the set row and the global row can match. SQLite sorts nulls lowest, so "setId
			// desc" puts the set's own row first, and it wins over the global default.
			if ((parameterSetId != null) && !bForceGlobalParameter) {
				sWhere += " and (setId is null or setId = ?)";
				whereArgs = new String[]{String.valueOf(parameterKey), parameterSetId};
				sOrderByClause = "setId desc";
			}
			// it's possible that there's still a parameter set ID, but we're asking for the default.
			else if ((true == bForceGlobalParameter) || (parameterSetId == null)) {
				sWhere += " and setId is null ";
			}

			// Only the first column (value) of the first row is returned.
			s = zdb.getStringFromSingleRowSingleColumnQuery("ZoopParameters", columns, sWhere, whereArgs, sOrderByClause);

		} catch (Exception e) {
			// Any failure, including a database error, reads the same as a missing parameter.
			ZLog.exception(677464, e);
			s = null;
		}

		return s;
	}

	/*** Internal Parameter Registry */
	public void dumpAPISettings() {
	}

}
