/*
 * Holds one kiosk app configuration and moves it between three forms: a database row read through
 * a Cursor, an MDM policy plist dictionary, and ContentValues for writing back. Both enums are
 * persisted by ordinal, so the cursor constructor and toContentValues must agree on column names
 * and on enum order. equals and hashCode look only at the mode flag, kiosk type and package name,
 * so configs that differ only in state or update settings count as equal.
 */
package app.kiosk;

import android.content.ContentValues;
import android.database.Cursor;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import app.database.DbUtils;

public class KioskAppConfig {
	// all fields here must be non-null, or equals must handle outside
	
	private static final String DEFAULT_PACKAGE_NAME = "";
	private static final String DEFAULT_UPDATE_TIME = "02:00:00";
	/**
	 * Stored by ordinal in the kiosktype column, so reordering or inserting constants changes how
	 * existing rows are read back.
	 */
	public static enum KioskType{
		DEFAULT,
		MDM,
		CUSTOM
	}
	/**
	 * Stored by ordinal in the state column, so the same ordering rule as KioskType applies.
	 */
	public static enum AppState{
		PENDING,
		APPLIED,
		ERROR,
		NEW,
		DELETE,
		UPDATE
	}
	public boolean kioskModeEnabled;
	public KioskType kioskType = KioskType.DEFAULT;
	public String packageName = DEFAULT_PACKAGE_NAME;
	public AppState state;
	public boolean disableUpdate;
	public String appUpdateTime;
	
	/**
	 * Matches case-insensitively against CUSTOM, then MDM. Any other text, such as "kiosk", yields
	 * DEFAULT. A null name throws NullPointerException.
	 */
	private KioskType parseKioskType(String kioskTypeName) {
		if (kioskTypeName.equalsIgnoreCase(KioskType.CUSTOM.toString())) {
			return KioskType.CUSTOM;
		} else if (kioskTypeName.equalsIgnoreCase(KioskType.MDM.toString())) {
			return KioskType.MDM;
		}
		return KioskType.DEFAULT;
	}
	
	public KioskAppConfig(Cursor cursor) {
		state = AppState.NEW;
		appUpdateTime = DEFAULT_UPDATE_TIME;
		kioskModeEnabled = cursor.getInt(DbUtils.getColumnIndex(cursor, "kioskmode")) != 0;
		int kioskTypeValue = cursor.getInt(DbUtils.getColumnIndex(cursor, "kiosktype"));
		// An ordinal outside the enum range, for example 3 for KioskType, throws
		// ArrayIndexOutOfBoundsException.
		kioskType = KioskType.values()[kioskTypeValue];
		packageName = cursor.getString(DbUtils.getColumnIndex(cursor, "package"));
		disableUpdate =  cursor.getInt(DbUtils.getColumnIndex(cursor, "disableUpdate")) != 0;
		appUpdateTime = cursor.getString(DbUtils.getColumnIndex(cursor, "appUpdateTime"));
		int value = cursor.getInt(DbUtils.getColumnIndex(cursor, "state"));
		state = AppState.values()[value];
	}
	
	/**
	 * Starts from defaults and overrides them only from keys that are present. Nothing beyond
	 * kioskModeEnabled is read unless that flag is true.
	 */
	public KioskAppConfig(NSDictionary mdmPolicy) {
		kioskModeEnabled = false;
		kioskType = KioskType.DEFAULT;
		packageName = DEFAULT_PACKAGE_NAME;
		disableUpdate = false;
		appUpdateTime = DEFAULT_UPDATE_TIME;
		state = AppState.NEW;
		NSObject kioskModeEnabledObj = mdmPolicy.objectForKey("kioskModeEnabled");
		// The kioskMode policy value must be valid
		if (kioskModeEnabledObj != null) {
			// The value must be a NSNumber, or the cast throws ClassCastException.
			kioskModeEnabled = ((NSNumber)kioskModeEnabledObj).boolValue();
			// Kiosk policy disabled by server policy, ignore other policy values
			if (kioskModeEnabled) {
				NSObject disableUpdateObj = mdmPolicy.objectForKey("kioskDisableAutoUpdate");
				if (disableUpdateObj != null) {
					disableUpdate = ((NSNumber)disableUpdateObj).boolValue();
				}
				// Kiosk auto update disabled by server policy, ignore its time policy
				if (!disableUpdate) {
					NSObject appUpdateTimeObj = mdmPolicy.objectForKey("kioskAppUpdateTime");
					if (appUpdateTimeObj != null) {
						appUpdateTime = appUpdateTimeObj.toString();
					}
				}
				// MDM points the kiosk at this application's own package. CUSTOM takes
				// kioskPackageName if given, otherwise the package stays empty. DEFAULT leaves it
				// empty.
				NSObject kioskTypeObj = mdmPolicy.objectForKey("kioskType");
				if (kioskTypeObj != null) {
					kioskType = parseKioskType(kioskTypeObj.toString());
					if (kioskType == KioskType.MDM) {
						IdentityApplication app = IdentityApplication.getInstance();
						packageName = app.getPackageName();
					}else if(kioskType == KioskType.CUSTOM) {
						NSObject packgeNameObj = mdmPolicy.objectForKey("kioskPackageName");
						if (packgeNameObj != null) {
							packageName = packgeNameObj.toString();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Column names and ordinal encodings mirror the cursor constructor, so a saved row reads back
	 * into an equal config.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("kioskmode", kioskModeEnabled?1:0);
		values.put("kiosktype", kioskType.ordinal());
		values.put("package", packageName);
		values.put("state", state.ordinal());
		values.put("disableUpdate", disableUpdate);
		values.put("appUpdateTime",appUpdateTime);
		return values;
	}
	
	@Override
	public boolean equals(Object o) {
		// null or different object type				
		if (o == null) return false;
		if (o instanceof KioskAppConfig) {
			KioskAppConfig anotherConfig = (KioskAppConfig) o;
			if(this.kioskModeEnabled == anotherConfig.kioskModeEnabled
				&& this.kioskType.ordinal() == anotherConfig.kioskType.ordinal()
				&& this.packageName.equals(anotherConfig.packageName)){
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Hashes the same three fields that equals compares, so equal objects get equal hashes; for
	 * example true, CUSTOM and "pkg" hash as the string "trueCUSTOMpkg".
	 */
	@Override
	public int hashCode() {
		// Calculate hashcode just on object's fields
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.kioskModeEnabled);
		buffer.append(this.kioskType.toString());
		buffer.append(this.packageName);
		return buffer.toString().hashCode();
	}
}
