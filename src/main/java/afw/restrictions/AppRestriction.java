/*
 * Holds one row of the afw_apprestrictions table, read column by column from a cursor positioned
 * on that row.
 */
package afw.restrictions;

import android.database.Cursor;

import org.apache.commons.lang3.StringUtils;

import app.database.DbUtils;

public class AppRestriction {

	String packageName;
	String appName;
	String restrictions;
	String errorKeys = "";

	/**
	 * Reads the cursor's current row only; the caller moves the cursor. Overwrites the "" default
	 * of errorKeys, possibly with null.
	 */
	public AppRestriction(Cursor cursor) {
		this.packageName = cursor.getString(DbUtils.getColumnIndex(cursor, "packagename"));
		this.appName = cursor.getString(DbUtils.getColumnIndex(cursor, "app_name"));
		this.restrictions = cursor.getString(DbUtils.getColumnIndex(cursor, "restrictions"));
		this.errorKeys = cursor.getString(DbUtils.getColumnIndex(cursor, "error_keys"));
	}

	/**
	 * True only for non-null, non-blank error text; the "" written when every key applied counts
	 * as no errors.
	 */
	public boolean hasErrors() {
		return errorKeys != null && !StringUtils.isBlank(errorKeys);
	}
}
