/*
 * Creates and migrates the app's SQLite database through SQLiteOpenHelper. onCreate issues the
 * full current schema in one pass, while onUpgrade runs a chain of oldVersion < N gates, so a
 * database at any older version replays every step above it in ascending order. Steps add columns
 * via addColumn or addColumnWithDefault, create tables through shared create helpers, and migrate
 * data: preferences into profile rows, renamed policy keys, copied certificate files, rewritten
 * wifi rows and credentials passed back through CipherController. Later steps rely on tables and
 * columns made by earlier ones, and four cleanup steps run last.
 */
package app.database;

import policy.handler.ZsoConfig;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import app.util.SimplePolicy;
import app.util.FileUtility;
import app.util.AppLockUtils;
import app.wifi.ProxyConfig;
import app.wifi.WifiConfig;
import app.wifi.WifiProfileManager;
import app.wifi.policy.WifiManagerUtils;
import app.vpn.VpnConfiguration;
import app.vpn4.GenericVpnProfile;
import app.policy2.Policy;
import app.policy6.MdmSettings;
import app.policy6.SamsungAgentManager;
import afw.certificate.AfwCert;
import app.prefs.PrefUtils;
import app.log.LogUtil;
import app.cipher.CipherController;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.command.payload.ClientRestriction;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each schema change needs two matching edits: the table definition used by onCreate, and a new
 * oldVersion < N block in onUpgrade with DATABASE_VERSION raised to N. A fresh install never runs
 * upgrade steps, and an upgraded device never runs onCreate, so missing either edit leaves one of
 * the two paths with a different schema.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private final static String TAG = "DBHelper";
	/**
	 * File name handed to SQLiteOpenHelper; a different name points the framework at a different
	 * file, which, when absent, is built by onCreate rather than migrated by onUpgrade.
	 */
	private static final String DATABASE_FILE_NAME = "telravio";
	/**
	 * When the stored version is lower than this, SQLiteOpenHelper calls onUpgrade with the stored
	 * value as oldVersion. Every gate there compares against that old value, so a database at 40
	 * runs only the blocks for 41 through 55 plus the helpers whose own gates it falls under.
	 */
	private static final int DATABASE_VERSION = 55;

	/**
	 * Static so the static helpers, such as updateEapProtocolTypes, and the version 18 step can
	 * reach a Context; each construction overwrites it, so the most recently built helper's
	 * context is the one used.
	 */
	private static Context appContext;


	/**
	 * Package-private; SQLiteOpenHelper defers opening until a database is first requested, which
	 * is when onCreate or onUpgrade actually runs.
	 */
	DatabaseHelper(Context context) {
		super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION);
		appContext = context;
	}


	/**
	 * Adds the username_ro column to webapp when upgrading from below version 6.
	 */
	private void addColumnsForVersionSix(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.debug(TAG, "addNewColumnsOnVersionSixPartOne-begin");
		LogUtil.debug(TAG, "oldVersion: " + oldVersion + " newVersion:" + newVersion);
		// A database below 5 receives webapp from addColumnsForVersionFivePartTwo, which onUpgrade
		// calls just before this method and which lacks username_ro, so that call order is what
		// gives this ALTER a table to work on.
		if (oldVersion < 6) {
			addColumn(db, "username_ro", "INTEGER", "webapp");
		}
		LogUtil.debug(TAG, "addNewColumnsOnVersionSixPartOne-end");
	}

	/**
	 * Has no version gate of its own and reads neither version parameter; onUpgrade calls it only
	 * inside its oldVersion < 16 block, and because it uses addColumnWithDefault, any SQLException
	 * escapes to the caller.
	 */
	private void addKnoxApplicationPolicyStatus(final SQLiteDatabase db, int oldVersion, int newVersion) {
		addColumnWithDefault(db, "policy_status", "INTEGER", "knox_application", "DEFAULT 0");
	}


	private void addShortcutAndVerifyColumns(final SQLiteDatabase db, int oldVersion) {
		// Gate below 30 covers two tables at once; the BOOLEAN defaults are the text literals
		// 'FALSE' and 'TRUE', the same form onCreate uses for these columns, so upgraded and fresh
		// rows hold the same stored text.
		if (oldVersion < 30) {
			addColumnWithDefault(db, "is_shortcut_created", "BOOLEAN", "webapp", "DEFAULT 'FALSE'");
			addColumnWithDefault(db, "verifyvpnserver", "BOOLEAN", "vpn", "DEFAULT 'TRUE'");
		}
	}


	private void addLockedReasonColumn(final SQLiteDatabase db, int oldVersion) {
		// Independent gate: a database at 19 gets only lockedreason, while one below 19 first gets
		// displayname and hide from addDisplayNameAndHideColumns, which onUpgrade calls just
		// before this.
		if (oldVersion < 20)
			addColumn(db, "lockedreason", "TEXT", "webapp");
	}

	private void addDisplayNameAndHideColumns(final SQLiteDatabase db, int oldVersion) {
		if (oldVersion < 19) {
			addColumn(db, "displayname", "TEXT", "mobileapp");
			// SQLite accepts NOT NULL on an added column only together with a non-null default,
			// which is why hide pairs NOT NULL with DEFAULT 0 and goes through
			// addColumnWithDefault; existing rows then read back 0.
			addColumnWithDefault(db, "hide", "INTEGER", "mobileapp", "NOT NULL DEFAULT 0");

			addColumn(db, "displayname", "TEXT", "webapp");
			addColumnWithDefault(db, "hide", "INTEGER", "webapp", "NOT NULL DEFAULT 0");
		}
	}


	private void addMobileAppPartitionKey(final SQLiteDatabase db, int oldVersion) {
		if (oldVersion < 21) {
			// The column is spelled patition_key here and in onCreate's mobileapp definition; any
			// query must use the same spelling.
			addColumn(db, "patition_key", "TEXT", "mobileapp");
		}
	}


	private void addPerAppVpnColumns(final SQLiteDatabase db, int oldVersion) {
		// Gate below 29; per_app_vpn and per_app_vpn2 both receive policy_status with the same
		// default 0 that their create helpers declare.
		if (oldVersion < 29) {
			addColumnWithDefault(db, "policy_status", "INTEGER", "per_app_vpn", "DEFAULT 0");
			addColumnWithDefault(db, "policy_status", "INTEGER", "per_app_vpn2", "DEFAULT 0");
		}
	}

	private void addAdminTagAndCategory(SQLiteDatabase db, int oldVersion) {
		// Both columns are plain TEXT with no default, so existing webapp rows read back null for
		// admin_tag and category until the app writes them.
		if (oldVersion < 40) {
			addColumn(db, "admin_tag", "TEXT", "webapp");
			addColumn(db, "category", "TEXT", "webapp");
		}
	}

	private void addIsNewAppColumn(final SQLiteDatabase db, int oldVersion) {
		// Gate below 32; the 'FALSE' text default matches onCreate's webapp definition.
		if (oldVersion < 32) {
			addColumnWithDefault(db, "is_new_app", "BOOLEAN", "webapp", "DEFAULT 'FALSE'");
		}
	}

	private void addAfwZsoColumns(final SQLiteDatabase db){
		// No gate; onUpgrade calls it only below 52. addColumn logs and swallows a failing ALTER,
		// which is what happens when afw_certs came from createAfwCertsTable, since that
		// definition already has all four columns.
		addColumn(db, "iszsocert", "INTEGER", "afw_certs");
		addColumn(db, "zso_host", "TEXT", "afw_certs");
		addColumn(db, "zso_port", "INTEGER", "afw_certs");
		addColumn(db, "zso_authority_name", "TEXT", "afw_certs");
	}

	/**
	 * Writes erroroccuredinconfig = 1 for every wifi row whose WifiConfig reports
	 * passwordconfigured 0 together with securityType 16, matched by ssid through
	 * updateWifiByName, so all rows sharing that name are flagged together. onUpgrade runs it only
	 * for oldVersion 2 to 4, after the columns it reads have been added.
	 */
	private static void markWifiErrorConfigs(SQLiteDatabase db) {
		List<WifiConfig> wifiList = readAllWifiConfigs(db);
		for (WifiConfig config : wifiList) {
			if (config.getPasswordConfigured() == 0 && config.securityType == 16) {
				ContentValues cv = new ContentValues();
				cv.put("erroroccuredinconfig", 1);
				updateWifiByName(db, config.getSsid(), "wifi", cv);
			}
		}
	}


	/**
	 * Adds the proxy option column to the wifi table
	 */
	private void addWifiProxyColumn(final SQLiteDatabase db) {
		LogUtil.debug(TAG, "addWifiProxyColumns");
		// Step 47 calls this, and step 48's encryptWifiProxyOptions queries proxyoption, so on
		// older databases this column has to exist before that step runs.
		addColumn(db, "proxyoption", "TEXT", "wifi");
	}


	/**
	 * Adds Smart Card column to exchangeaccount table
	 */
	private void addSmartCardColumn(final SQLiteDatabase db, int oldVersion, int newVersion) {
		// The default clause rides inside the type string, so this goes through addColumn and a
		// failing ALTER is only logged, unlike the columns added with addColumnWithDefault.
		if (oldVersion < 14) {
			addColumn(db, "smartcardauthentication", "BOOLEAN DEFAULT 'FALSE'", "exchangeaccount");
		}
	}

	/**
	 * Creates the profile table and adds the vpn, wifi and exchange columns when upgrading from below version 4.
	 *
	 * @param db
	 */
	private void addColumnsForVersionFive(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.debug(TAG, "addNewColumnsOnVersionFivePartOne-begin");
		LogUtil.debug(TAG, "oldVersion: " + oldVersion + " newVersion:" + newVersion);
		if (oldVersion < 4) {
			// profile must exist before migrateRestrictionPreferences inserts into it. policykey
			// alone is the primary key, so keys are unique across all profile types and every
			// later insert with CONFLICT_REPLACE overwrites a row with the same key regardless of
			// its type.
			db.execSQL("CREATE TABLE IF NOT EXISTS profile (" +
					"policykey INTEGER PRIMARY KEY NOT NULL, " +
					"policyvalue TEXT NOT NULL, " +
					"profiletype INTEGER NOT NULL)");

			// Copies restriction preferences as profile type 2 rows and then always continues into
			// migratePasscodePreferences for the type 1 rows.
			migrateRestrictionPreferences(db);

			addColumn(db, "vpntype", "INTEGER", "vpn");
			addColumn(db, "vpnstatus", "INTEGER", "vpn");
			addColumn(db, "rootcertpath", "TEXT", "vpn");
			addColumn(db, "rootcertname", "TEXT", "vpn");
			addColumn(db, "clientcertpath", "TEXT", "vpn");
			addColumn(db, "clientcertpassword", "TEXT", "vpn");

			addColumn(db, "eaptype", "INTEGER", "wifi");
			addColumn(db, "clientcertpath", "TEXT", "wifi");
			addColumn(db, "rootcertpath", "TEXT", "wifi");
			addColumn(db, "clientcertpassword", "TEXT", "wifi");

			// LONG is not one of SQLite's named affinity types, so accountid gets NUMERIC affinity
			// and holds integers as integers.
			addColumn(db, "accountid", "LONG", "exchangeaccount");
			addColumn(db, "clientcertpath", "TEXT", "exchangeaccount");
			addColumn(db, "clientcertpassword", "TEXT", "exchangeaccount");
			addColumn(db, "exchangetype", "INTEGER", "exchangeaccount");
			// The type string starts with a space; the concatenated statement gets a double space,
			// which SQL ignores.
			addColumn(db, "wipe", " BOOLEAN DEFAULT 'FALSE'", "exchangeaccount");

			// Runs after the new exchangeaccount columns exist and rewrites status 2 to 1 on every
			// row.
			updateExchangeAccountInfo(db);
		}
		LogUtil.debug(TAG, "addNewColumnsOnVersionFivePartOne-End");
	}

	/**
	 * Creates the webapp and mobileapp tables and adds further columns when upgrading from below version 5.
	 *
	 * @param db
	 */
	private void addColumnsForVersionFivePartTwo(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.debug(TAG, "addNewColumnsOnVersionFivePartTwo-begin");
		LogUtil.debug(TAG, "oldVersion: " + oldVersion + " newVersion:" + newVersion);

		if (oldVersion < 5) {
			// Created here with the early column set only; later gates (6, 13, 15, 19, 20, 22, 26,
			// 28, 30, 32, 40, 41, 54, 55) add the columns onCreate declares directly, so the two
			// definitions must be kept in step.
			db.execSQL("CREATE TABLE IF NOT EXISTS webapp(" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"rowkey TEXT," +
					"name TEXT," +
					"icon TEXT," +
					"description TEXT," +
					"url TEXT," +
					"username TEXT," +
					"is_password_set INTEGER," +
					"web_app_type INTEGER" +
					");");

			// mobileapp likewise gets install_target at 8, displayname and hide at 19 and
			// patition_key at 21 through the later helpers.
			db.execSQL("CREATE TABLE IF NOT EXISTS mobileapp(" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"rowkey TEXT," +
					"name TEXT," +
					"icon TEXT," +
					"description TEXT," +
					"recommended INTEGER," +
					"type INTEGER," +
					"status INTEGER," +
					"package_name TEXT," +
					"version_code INTEGER," +
					"version_name TEXT" +
					");");

			// Existing rows read NULL in these new columns, whereas onCreate gives several of them
			// BOOLEAN defaults, so readers see NULL on upgraded databases where fresh installs
			// hold the default text.
			addColumn(db, "signature", "TEXT", "exchangeaccount");
			addColumn(db, "protocolversion", "TEXT", "exchangeaccount");
			addColumn(db, "alwaysvibrateonemailnotification", "BOOLEAN", "exchangeaccount");
			addColumn(db, "silentvibrateonemailnotification", "BOOLEAN", "exchangeaccount");
			addColumn(db, "notify", "BOOLEAN", "exchangeaccount");
			addColumn(db, "tls", "BOOLEAN", "exchangeaccount");
			addColumn(db, "acceptallcertificates", "BOOLEAN", "exchangeaccount");
			addColumn(db, "peakdays", "INTEGER", "exchangeaccount");
			addColumn(db, "peakstartminute", "INTEGER", "exchangeaccount");
			addColumn(db, "peakendminute", "INTEGER", "exchangeaccount");
			addColumn(db, "peaksyncschedule", "INTEGER", "exchangeaccount");
			addColumn(db, "offpeaksyncschedule", "INTEGER", "exchangeaccount");
			addColumn(db, "roamingsyncSchedule", "INTEGER", "exchangeaccount");
			addColumn(db, "synccalendar", "INTEGER", "exchangeaccount");
			addColumn(db, "synccontacts", "INTEGER", "exchangeaccount");
			addColumn(db, "synctasks", "BOOLEAN", "exchangeaccount");
			addColumn(db, "syncnotes", "BOOLEAN", "exchangeaccount");
			addColumn(db, "target", "INTEGER", "exchangeaccount");
			addColumn(db, "retrievesize", "INTEGER", "exchangeaccount");
			addColumn(db, "periodcalendar", "INTEGER", "exchangeaccount");

			addColumn(db, "certcommonname", "TEXT", "vpn");
			addColumn(db, "certauthmode", "TEXT", "vpn");
			addColumn(db, "dnsservers", "TEXT", "vpn");
			addColumn(db, "dnsdomains", "TEXT", "vpn");
			addColumn(db, "forwardroutes", "TEXT", "vpn");
			addColumn(db, "ipsecidentifier", "TEXT", "vpn");
			addColumn(db, "allowonlysecureconnections", "BOOLEAN", "vpn");

			// profile exists at this point because addColumnsForVersionFive, called just before in
			// onUpgrade, created it for databases below 4; at exactly 4 it was already there.
			addColumn(db, "policyresult", "BOOLEAN", "profile");

			addColumn(db, "networkip", "TEXT", "wifi");
			addColumn(db, "networksubnetmask", "TEXT", "wifi");
			addColumn(db, "networkgateway", "TEXT", "wifi");
			addColumn(db, "networkprimarydns", "TEXT", "wifi");
			addColumn(db, "networksecondarydns", "TEXT", "wifi");
			addColumn(db, "wepkey1", "TEXT", "wifi");
			addColumn(db, "wepkey2", "TEXT", "wifi");
			addColumn(db, "wepkey3", "TEXT", "wifi");
			addColumn(db, "wepkey4", "TEXT", "wifi");
			addColumn(db, "networkwepkeyid", "INTEGER", "wifi");
			addColumn(db, "autojoin", "BOOLEAN", "wifi");
			addColumn(db, "target", "INTEGER", "wifi");
			LogUtil.debug(TAG, "addNewColumnsOnVersionFivePartTwo-End");
		}
	}


	/**
	 * Adds the policysupport column to the profile table when upgrading from below version 7.
	 *
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	private void addPolicySupportColumn(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 7) {
			// Added without a default, so rows written before this step read back NULL;
			// queryProfilePolicies maps anything other than 1 to policySupported false.
			addColumn(db, "policysupport", "BOOLEAN", "profile");
		}
	}

	private void addKnoxCertsTable(SQLiteDatabase db) {
		// IF NOT EXISTS lets both onCreate and the version 37 step call this without conflict.
		db.execSQL("CREATE TABLE IF NOT EXISTS knox_certs(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"name TEXT," +
				"type TEXT," +
				"alias TEXT," +
				"password TEXT," +
				"keystore INTEGER," +
				"content TEXT," +
				"status INTEGER," +
				"target INTEGER );");

	}

	/**
	 * When upgrading from below version 8
	 * Adds additional parameter installTarget in mobileapp DB table
	 * Adds additional parameter password in wifi table
	 *
	 * @param db
	 */
	private void addInstallTargetAndPassword(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 8) {
			// Both columns have no default, so existing rows read null until the app writes them.
			addColumn(db, "install_target", "INTEGER", "mobileapp");
			addColumn(db, "password", "TEXT", "wifi");
		}
	}

	/**
	 * Adds the deviceid column to the exchangeaccount table when upgrading from below version 9.
	 *
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	private void addDeviceIdColumn(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 9) {
			addColumn(db, "deviceid", "TEXT", "exchangeaccount");
		}
	}

	/**
	 * Adds the app_name and source columns to the app_whitelist DB table
	 *
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	private void addAppWhitelistColumns(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 11) {
			// app_whitelist reaches this point from createAppWhitelistTable with package_name
			// only; the version 12 step adds status and this adds app_name and source, giving the
			// four columns onCreate declares inline. source needs its non-null default because of
			// NOT NULL.
			addColumn(db, "app_name", "TEXT", "app_whitelist");
			addColumnWithDefault(db, "source", "INTEGER", "app_whitelist", "NOT NULL DEFAULT 0");
		}
	}


	/**
	 * A single UPDATE turns every exchangeaccount status 2 into status 1; the affected count is
	 * only logged. Called only from addColumnsForVersionFive, after the new columns exist.
	 */
	private void updateExchangeAccountInfo(SQLiteDatabase db) {
		LogUtil.debug(TAG, "updateExchangeAccountInfo--->Begin");
		String[] selectionArgs = new String[]{Integer.toString(2)};
		ContentValues cv = new ContentValues();
		cv.put("status", 1);

		int affectedNumber = db.update("exchangeaccount", cv, "status=?", selectionArgs);
		LogUtil.debug(TAG, "affectedNumber = " + affectedNumber);
		LogUtil.debug(TAG, "updateExchangeAccountInfo--->end");
	}


	/**
	 * Rewrites every genericvpn row: loads it into a GenericVpnProfile, sets vendorType from one
	 * of three known vendor package names, and writes the whole profile back by profile_name.
	 * Called at step 38 right after vendor_type is added; rows with any other package name are
	 * logged and still written back.
	 */
	private void updateGenericVpnVendors(SQLiteDatabase db) {
		Cursor cursor = db.query("genericvpn", null, null, null, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					GenericVpnProfile gvp = new GenericVpnProfile(cursor);

					if (StringUtils.equals("com.cisco.anyconnect.vpn.android.samsung43", gvp.vendorPackageName)) {
						gvp.vendorType = "CiscoAnyConnect";
						// Only for the first package: when status is neither 2 nor 1, the stored
						// package name is swapped for the value AppLockUtils.vpnPackageNames maps
						// to the new vendor type; rows in status 1 or 2 keep their old package
						// name.
						if (gvp.status != 2 && gvp.status != 1) {
							gvp.vendorPackageName = AppLockUtils.vpnPackageNames.get("CiscoAnyConnect");
						}
					} else if (StringUtils.equals("com.f5.edge.client_ics", gvp.vendorPackageName)) {
						gvp.vendorType = "F5";
					} else if (StringUtils.equals("net.juniper.junos.pulse.android", gvp.vendorPackageName)) {
						gvp.vendorType = "Juniper";
					} else {
						LogUtil.info(TAG, "unknown vendor pkg name:" + gvp.vendorPackageName);
					}

					// update the new type and package name to db
					String[] whereArgs = new String[]{gvp.profileName};
					// Keyed on profile_name, so every row sharing that name receives this
					// profile's values.
					long ret = db.update("genericvpn", gvp.toContentValues(), "profile_name=?", whereArgs);
					LogUtil.info(TAG, "db.update: " + ret);
				} while (cursor.moveToNext());
			}

			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Re-encrypts the six credential columns of each wifi row by passing each non-blank value
	 * through CipherController decrypt and then encrypt; null or blank values are left alone. A
	 * row is written only when at least one column changed. onUpgrade calls this at steps 46 and
	 * 48, so a database below 46 goes through the round twice.
	 */
	@SuppressLint("Range")
	private void encryptWifiCredentials(SQLiteDatabase db) {

		String where = null;
		String[] whereArgs = null;
		String[] columns = new String[]{
				"name",
				"clientcertpassword",
				"password",
				"wepkey1",
				"wepkey2",
				"wepkey3",
				"wepkey4"
		};

		Cursor cursor = db.query("wifi", columns, where, whereArgs, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				boolean needUpdate = false;
				ContentValues values = new ContentValues();

				// encrypt wifi clientcertpassword field
				String name = cursor.getString(cursor.getColumnIndex("clientcertpassword"));
				String encryptPwd = name;
				// name holds each credential value in turn, not the network name; the network name
				// is read again only for the WHERE argument of the update.
				if (StringUtils.isNotBlank(name)) {
					encryptPwd = CipherController.getInstance().decrypt(name);
					encryptPwd = CipherController.getInstance().encrypt(encryptPwd);
					values.put("clientcertpassword", encryptPwd);
					needUpdate = true;
				}

				// encrypt wifi password field
				name = cursor.getString(cursor.getColumnIndex("password"));
				if (StringUtils.isNotBlank(name)) {
					encryptPwd = CipherController.getInstance().decrypt(name);
					encryptPwd = CipherController.getInstance().encrypt(encryptPwd);
					values.put("password", encryptPwd);
					needUpdate = true;
				}

				// encrypt wifi wepkey1 field
				name = cursor.getString(cursor.getColumnIndex("wepkey1"));
				if (StringUtils.isNotBlank(name)) {
					encryptPwd = CipherController.getInstance().decrypt(name);
					encryptPwd = CipherController.getInstance().encrypt(encryptPwd);
					values.put("wepkey1", encryptPwd);
					needUpdate = true;
				}

				// encrypt wifi wepkey2 field
				name = cursor.getString(cursor.getColumnIndex("wepkey2"));
				if (StringUtils.isNotBlank(name)) {
					encryptPwd = CipherController.getInstance().decrypt(name);
					encryptPwd = CipherController.getInstance().encrypt(encryptPwd);
					values.put("wepkey2", encryptPwd);
					needUpdate = true;
				}

				// encrypt wifi wepkey3 field
				name = cursor.getString(cursor.getColumnIndex("wepkey3"));
				if (StringUtils.isNotBlank(name)) {
					encryptPwd = CipherController.getInstance().decrypt(name);
					encryptPwd = CipherController.getInstance().encrypt(encryptPwd);
					values.put("wepkey3", encryptPwd);
					needUpdate = true;
				}

				// encrypt wifi wepkey4 field
				name = cursor.getString(cursor.getColumnIndex("wepkey4"));
				if (StringUtils.isNotBlank(name)) {
					encryptPwd = CipherController.getInstance().decrypt(name);
					encryptPwd = CipherController.getInstance().encrypt(encryptPwd);
					values.put("wepkey4", encryptPwd);
					needUpdate = true;
				}

				// update the wifi record for current row of the cursor
				if (needUpdate) {
					// Matched by name, so every wifi row with this name receives this row's
					// re-encrypted values.
					long rowId = db.update("wifi", values, "name=?", new String[]{cursor.getString(cursor.getColumnIndex(
							"name"))});
					LogUtil.info(TAG, "encryptWifi: " + rowId);
				}

			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * For each wifi row with a non-empty proxyoption: parses it with ProxyConfig.parse and the
	 * flag false, serialises it to JSON, replaces a non-empty ProxyPassword with its decrypted
	 * form, reparses with the flag true and stores ProxyConfig.toJson of that result. Only step 48
	 * calls it, after step 47 added proxyoption.
	 */
	@SuppressLint("Range")
	private void encryptWifiProxyOptions(SQLiteDatabase db) {
		String where = null;
		String[] whereArgs = null;
		String[] columns = new String[]{
				"name",
				"proxyoption"
		};

		LogUtil.info(TAG, "encryptWifiProxy");

		Cursor cursor = db.query("wifi", columns, where, whereArgs, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				String option = cursor.getString(cursor.getColumnIndex("proxyoption"));
				if (!TextUtils.isEmpty(option)) {
					ProxyConfig config = ProxyConfig.parse(cursor.getString(DbUtils.getColumnIndex(cursor, "proxyoption")), false);
					try {
						JSONObject jobj = new JSONObject(ProxyConfig.toJson(config));
						// optString returns an empty string when the key is missing, so proxies
						// without a password skip the decrypt call but are still reparsed and
						// written back.
						String pwd = jobj.optString("ProxyPassword");
						if (!TextUtils.isEmpty(pwd)) {
							jobj.put("ProxyPassword", CipherController.getInstance().decrypt(pwd));
						}
						config = ProxyConfig.parse(jobj.toString(), true);

						// update the proxyoption
						ContentValues values = new ContentValues();
						values.put("proxyoption", ProxyConfig.toJson(config));
						long rowid = db.update("wifi", values, "name=?", new String[]{cursor.getString(cursor.getColumnIndex
								("name"))});
						LogUtil.info(TAG, "encryptWifiProxy: " + rowid);
					} catch (JSONException e) {
						// A JSONException is logged and only this row is skipped; the loop moves
						// on to the next row.
						LogUtil.errorException(TAG, e);
					}
				}
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Same decrypt-then-encrypt round as the wifi method, over presharedkey and
	 * clientcertpassword, matching rows on displayName; the other credential columns of vpn are
	 * not selected and stay as they are.
	 */
	@SuppressLint("Range")
	private void encryptVpnCredentials(SQLiteDatabase db) {

		Cursor cursor = db.query("vpn",
				new String[]{
						"displayName",
						"presharedkey",
						"clientcertpassword"
				},
				null,
				null,
				null,
				null,
				null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					ContentValues values = new ContentValues();
					boolean shouldSave = false;
					String encryptPwd = null;
					String name = cursor.getString(cursor.getColumnIndex("presharedkey"));
					if (StringUtils.isNotBlank(name)) {
						encryptPwd = CipherController.getInstance().decrypt(name);
						encryptPwd = CipherController.getInstance().encrypt(encryptPwd);
						values.put("presharedkey", encryptPwd);
						shouldSave = true;
					}

					name = cursor.getString(cursor.getColumnIndex("clientcertpassword"));
					if (StringUtils.isNotBlank(name)) {
						encryptPwd = CipherController.getInstance().decrypt(name);
						encryptPwd = CipherController.getInstance().encrypt(encryptPwd);
						values.put("clientcertpassword", encryptPwd);
						shouldSave = true;
					}

					if (shouldSave) {
						long rowId = db.update("vpn", values, "displayName=?", new String[]{cursor.getString(cursor.getColumnIndex
								("displayName"))});
						LogUtil.info(TAG, "encryptDeviceVpn: " + rowId);
					}
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Covers the single user_cert_password column of genericvpn, matched on profile_name; a null
	 * or blank password leaves the row unwritten.
	 */
	@SuppressLint("Range")
	private void encryptGenericVpnCredentials(SQLiteDatabase db) {

		Cursor cursor = db.query("genericvpn",
				new String[]{
						"profile_name",
						"user_cert_password"
				},
				null,
				null,
				null,
				null,
				null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String passwd = cursor.getString(cursor.getColumnIndex("user_cert_password"));
					ContentValues values = new ContentValues();
					boolean shouldSave = false;

					if (StringUtils.isNotBlank(passwd)) {
						String encryptPwd = CipherController.getInstance().decrypt(passwd);
						encryptPwd = CipherController.getInstance().encrypt(encryptPwd);
						values.put("user_cert_password", encryptPwd);
						shouldSave = true;
					}

					if (shouldSave) {
						long rowId = db.update("genericvpn", values, "profile_name=?",
						                       new String[]{cursor.getString(cursor.getColumnIndex("profile_name"))});
						LogUtil.info(TAG, "encryptWorkspaceGenericVpn: " + rowId);
					}
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Covers psk, user_cert_pwd, ca_cert_pwd and password of enterprise_vpn, matched on name.
	 * password is declared INTEGER in createEnterpriseVpnTable; under SQLite type affinity a
	 * non-numeric ciphertext is still stored as text.
	 */
	@SuppressLint("Range")
	private void encryptEnterpriseVpnCredentials(SQLiteDatabase db) {

		String where = null;
		String[] whereArgs = null;
		String[] columns = new String[]{
				"name",
				"psk",
				"user_cert_pwd",
				"ca_cert_pwd",
				"password"
		};

		Cursor cursor = db.query("enterprise_vpn", columns, where, whereArgs, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String passwd = cursor.getString(cursor.getColumnIndex("psk"));
					ContentValues values = new ContentValues();
					boolean shouldSave = false;

					if (StringUtils.isNotBlank(passwd)) {
						String encryptPwd = CipherController.getInstance().decrypt(passwd);
						encryptPwd = CipherController.getInstance().encrypt(encryptPwd);
						values.put("psk", encryptPwd);
						shouldSave = true;
					}

					passwd = cursor.getString(cursor.getColumnIndex("user_cert_pwd"));
					if (StringUtils.isNotBlank(passwd)) {
						String encryptPwd = CipherController.getInstance().decrypt(passwd);
						encryptPwd = CipherController.getInstance().encrypt(encryptPwd);
						values.put("user_cert_pwd", encryptPwd);
						shouldSave = true;
					}

					passwd = cursor.getString(cursor.getColumnIndex("ca_cert_pwd"));
					if (StringUtils.isNotBlank(passwd)) {
						String encryptPwd = CipherController.getInstance().decrypt(passwd);
						encryptPwd = CipherController.getInstance().encrypt(encryptPwd);
						values.put("ca_cert_pwd", encryptPwd);
						shouldSave = true;
					}

					passwd = cursor.getString(cursor.getColumnIndex("password"));
					if (StringUtils.isNotBlank(passwd)) {
						String encryptPwd = CipherController.getInstance().decrypt(passwd);
						encryptPwd = CipherController.getInstance().encrypt(encryptPwd);
						values.put("password", encryptPwd);
						shouldSave = true;
					}

					if (shouldSave) {
						long rowId = db.update("enterprise_vpn", values, "name=?",
						                       new String[]{cursor.getString(cursor.getColumnIndex("name"))});
						LogUtil.info(TAG, "encryptWorkspaceEnterpriseVpn: " + rowId);
					}
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Covers only clientcertpassword of exchangeaccount, matched on payloaddisplayname, which both
	 * table definitions declare NOT NULL, so every row has a value to match on.
	 */
	@SuppressLint("Range")
	private void encryptExchangeCredentials(SQLiteDatabase db) {
		Cursor cursor = db.query("exchangeaccount",
				new String[]{
						"payloaddisplayname",
						"clientcertpassword"
				},
				null,
				null,
				null,
				null,
				null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				ContentValues values = new ContentValues();
				boolean shouldSave = false;

				String certPwd = cursor.getString(cursor.getColumnIndex("clientcertpassword"));
				String encryptPwd = certPwd;
				if (StringUtils.isNotBlank(certPwd)) {
					encryptPwd = CipherController.getInstance().decrypt(certPwd);
					encryptPwd = CipherController.getInstance().encrypt(encryptPwd);
					values.put("clientcertpassword", encryptPwd);
					shouldSave = true;
				}

				if (shouldSave) {
					long rowId = db.update("exchangeaccount", values, "payloaddisplayname" + "=?", new String[]{cursor
							.getString(cursor.getColumnIndex("payloaddisplayname"))});
					LogUtil.info(TAG, "encryptExchange: " + rowId);
				}

			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}


	/**
	 * The definition already includes container_name, so for tables created by the version 23 step
	 * the version 25 addColumn of that column fails and is only logged.
	 */
	private void createContainerConfigurationTable(SQLiteDatabase db) {
		// create table if it does not exist
		db.execSQL("CREATE TABLE IF NOT EXISTS container_configuration(container_type INTEGER, container_name TEXT);");
	}

	/**
	 * UNIQUE(config_key) ON CONFLICT FAIL makes a second insert of the same key fail;
	 * SQLiteDatabase.insert catches that and returns -1, so the version 18 insert does not raise
	 * on a repeated key.
	 */
	private void createDefaultConfigTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS defaultconfigsettings (id INTEGER PRIMARY KEY, config_key TEXT, " +
				"config_value TEXT,UNIQUE(config_key) ON CONFLICT FAIL)");
	}

	/**
	 * Opens a cursor over the whole email table only to test whether it has rows, then sets target
	 * to 2 on every row with one unfiltered UPDATE; an empty table is left untouched. Called at
	 * step 24 right after target is added.
	 */
	private void updateKnoxEmailTarget(SQLiteDatabase db) {
		Cursor cursor = db.query("knox_email", null, null, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			ContentValues cv = new ContentValues();
			cv.put("target", 2);
			int count = db.update("knox_email", cv, null, null);
			LogUtil.debug(TAG, "update email table column count:" + count);
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	private void reapplyPoliciesFromStorage(int oldVer) {
		// Touches no table: below version 10, and only when isSafeDevice() is true, it sets
		// PREF_REAPPLY_GP_NETWORK, the same flag the oldVersion == 3 step sets unconditionally.
		// onUpgrade calls this last.
		LogUtil.debug(TAG, "ReapplayAllPoliciesFromStorage oldVersion: " + oldVer);
		if (oldVer < 10) {
			if (SamsungAgentManager.getInstance().isSafeDevice()) {
				PrefUtils.setBoolean("PREF_REAPPLY_GP_NETWORK", true);
			}
		}
	}


	private void removeDuplicateWifiCommonSettings(SQLiteDatabase db, int oldVer, int newVer) {
		LogUtil.debug(TAG, "removeDuplicatedWifiCommonSettings-begin oldVersion: " + oldVer + " newVersion: " + newVer);
		// Below 9 and only when isSafeDevice() is true, loads the wifi rows with target 1 and with
		// target 0 and deletes each target 0 network whose ssid also appears among the target 1
		// rows.
		boolean isSAFE = SamsungAgentManager.getInstance().isSafeDevice();
		LogUtil.debug(TAG, "isSAFE: " + isSAFE);
		// drop common (target 0) wifi entries whose ssid also exists with target 1
		if (oldVer < 9 && isSAFE) {
			String where = "target=?";
			String[] whereArgs = new String[]{Integer.toString(1)};
			List<WifiConfig> safeList = queryWifiConfigs(db, where, whereArgs, null);
			LogUtil.debug(TAG, "safeList.size(): " + safeList.size());

			whereArgs = new String[]{Integer.toString(0)};
			List<WifiConfig> commonList = queryWifiConfigs(db, where, whereArgs, null);
			LogUtil.debug(TAG, "commonList.size(): " + commonList.size());

			// An explicit Iterator lets matched entries leave commonList during the loop without a
			// ConcurrentModificationException.
			Iterator iterator = commonList.iterator();

			while (iterator.hasNext()) {
				WifiConfig common = (WifiConfig) iterator.next();
				for (WifiConfig safe : safeList) {
					// Exact, case-sensitive ssid match. Example: target 1 holds Lab, target 0
					// holds Lab and Home; the delete removes every target 0 row named Lab, Home
					// stays, and break stops scanning safeList after the first hit.
					if (common.ssid.equals(safe.ssid)) {
						String[] args = new String[]{common.ssid, Integer.toString(0)};
						int res = db.delete("wifi", "name=? AND target=?", args);
						LogUtil.debug(TAG, "whereArgs: " + args + " has been removed. result: " + res);
						iterator.remove();
						break;
					}
				}
			}
		}
		LogUtil.debug(TAG, "removeDuplicatedWifiCommonSettings-end");

	}

	/**
	 * Seeds client_policy_profile_table, created just before at step 42, with up to three
	 * restriction policies rebuilt from older storage: profile key 86 of type 2, and the
	 * DisableLocation and AdminLocationTracking preferences. Each one is marked Applied; a source
	 * that is absent adds nothing.
	 */
	private void insertRestrictionPolicies(SQLiteDatabase db) {
		List<Policy> policies = new ArrayList<>();

		SimplePolicy simplePolicy = getProfilePolicy(db, 2, 86);
		if (simplePolicy != null) {
			Policy p = new Policy("com.telravio.client.restrictions", "com.telravio.client.restrictions.payload",
			                      "AllowDeviceUnenrollmentByUser");
			// Boolean.valueOf yields true only for the text true, ignoring case; any other stored
			// value, including null, yields false.
			p.setValue(Boolean.valueOf(simplePolicy.policyValue));
			p.setResult(Policy.PolicyResult.Applied);
			policies.add(p);
		}

		if (PrefUtils.contains("DisableLocation")) {
			boolean bValue = PrefUtils.getBoolean("DisableLocation", false);
			Policy locTracking = new Policy("com.telravio.client.restrictions", "com.telravio.client.restrictions.payload",
			                                "LocationTracking");
			// The preference holds a disable flag while the policy holds an enable flag, hence the
			// negation: DisableLocation true stores LocationTracking false.
			locTracking.setValue(!bValue);
			locTracking.setResult(Policy.PolicyResult.Applied);
			policies.add(locTracking);
		}

		if (PrefUtils.contains("AdminLocationTrackingEnabled")) {
			String admin_locationvalue = PrefUtils.getString("AdminLocationTrackingEnabled",
			                                                  ClientRestriction.AdminLocationTracking.disable.name());
			Policy adminLocTracking = new Policy("com.telravio.client.restrictions", "com.telravio.client.restrictions.payload",
			                                     "AdminLocationTracking");
			adminLocTracking.setValue(admin_locationvalue);
			adminLocTracking.setResult(Policy.PolicyResult.Applied);
			policies.add(adminLocTracking);
		}

		for (Policy p : policies) {
			LogUtil.info(TAG, "policy to update: " + p.getPolicyKey() + " value: " + p.getValue());
			// client_policy_profile_table keys on policy_uuid, so CONFLICT_REPLACE overwrites an
			// existing row with the same uuid instead of failing.
			db.insertWithOnConflict("client_policy_profile_table",
			                        null,
			                        p.toContentValues(),
			                        SQLiteDatabase.CONFLICT_REPLACE);
		}
	}


	// for profile type 14: mark key 905 as not applied and delete key 904
	private void removeFirewallUrlFilterPolicy(SQLiteDatabase db, int oldVer, int newVer) {
		LogUtil.debug(TAG, "removeFirewallUrlFilterPolicy-begin oldVersion: " + oldVer + " newVersion: " + newVer);
		// Runs only below 9, and onUpgrade calls it after every schema step. removeStatus is the
		// same object as status, so the list entry itself is changed before it is reinserted with
		// CONFLICT_REPLACE, which rewrites the key 905 row with policyresult false.
		if (oldVer < 9) {
			List<SimplePolicy> policies = getPoliciesByType(db, 14);
			for (SimplePolicy status : policies) {
				if (905 == status.policyKey) {
					SimplePolicy removeStatus = status;
					removeStatus.policyResult = false;
					LogUtil.debug(TAG, "db.insertWithOnConflict rowId: " + db.insertWithOnConflict("profile",
					                                                                                null, removeStatus.toContentValues(),
					                                                                                SQLiteDatabase.CONFLICT_REPLACE));
				} else if (904 == status.policyKey) {
					// Deletes by policykey alone; policykey is the primary key of profile, so this
					// removes the single 904 row whatever its profile type.
					LogUtil.debug(TAG, "db.delete" + (long) db.delete("profile", "policykey=?", new String[]{
							String.valueOf(904)
					}) + " For key: 904");
				}
			}
		}
		LogUtil.debug(TAG, "removeFirewallUrlFilterPolicy-end");
	}


	/**
	 * We will migrate the old preference into new profile table
	 *
	 * @param db
	 */
	private void migrateRestrictionPreferences(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		// Nothing in this block is written unless RPS_DisplayName is true, and key 21 additionally
		// needs RPS_ALLOWCAMERA; the call to migratePasscodePreferences at the end runs either
		// way.
		if (PrefUtils.getBoolean("RPS_DisplayName", false)) {
			if (PrefUtils.getBoolean("RPS_ALLOWCAMERA", false)) {
				cv.put("policykey", 21);
				cv.put("policyvalue", String.valueOf(PrefUtils.getBoolean("RP_ALLOWCAMERA", false)));
				cv.put("profiletype", 2);
				db.insertWithOnConflict("profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				// cv is reused for each row, so clear() after every insert keeps one key's columns
				// from leaking into the next row.
				cv.clear();
			}

			cv.put("policykey", 22);
			cv.put("policyvalue", PrefUtils.getString("RP_DisplayName", ""));
			cv.put("profiletype", 2);
			db.insertWithOnConflict("profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			cv.clear();

			cv.put("policykey", 23);
			cv.put("policyvalue", PrefUtils.getString("RP_Identifier", ""));
			cv.put("profiletype", 2);
			db.insertWithOnConflict("profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			cv.clear();

			cv.put("policykey", 24);
			// put with an Integer stores a number into the TEXT policyvalue column; SQLite's TEXT
			// affinity converts it to its text form, e.g. 3 becomes '3'.
			cv.put("policyvalue", PrefUtils.getInt("RP_Version", 0));
			cv.put("profiletype", 2);
			db.insertWithOnConflict("profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			cv.clear();

			cv.put("policykey", 25);
			cv.put("policyvalue", String.valueOf(PrefUtils.getBoolean("RP_RemovalDisallowed", false)));
			cv.put("profiletype", 2);
			db.insertWithOnConflict("profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			cv.clear();
		}
		migratePasscodePreferences(db);
	}


	private void migratePasscodePreferences(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		// Each passcode setting is copied as a profile type 1 row only when its PPS_ flag is true,
		// with numbers stored as text, e.g. PP_PMINLENGTH 6 becomes key 11 with value '6'.
		if (PrefUtils.getBoolean("PPS_DisplayName", false)) {
			if (PrefUtils.getBoolean("PPS_MAXFPFW", false)) {
				cv.put("policykey", 12);
				cv.put("policyvalue", String.valueOf(PrefUtils.getInt("PP_MAXFPFW", 0)));
				cv.put("profiletype", 1);
				db.insertWithOnConflict("profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				cv.clear();
			}

			if (PrefUtils.getBoolean("PPS_MAXTTL", false)) {
				cv.put("policykey", 13);
				cv.put("policyvalue", String.valueOf(PrefUtils.getLong("PP_MAXTTL", 0L)));
				cv.put("profiletype", 1);
				db.insertWithOnConflict("profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				cv.clear();
			}

			if (PrefUtils.getBoolean("PPS_PMINLENGTH", false)) {
				cv.put("policykey", 11);
				cv.put("policyvalue", String.valueOf(PrefUtils.getInt("PP_PMINLENGTH", 0)));
				cv.put("profiletype", 1);
				db.insertWithOnConflict("profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				cv.clear();
			}

			if (PrefUtils.getBoolean("PPS_PEXPT", false)) {
				cv.put("policykey", 16);
				cv.put("policyvalue", String.valueOf(PrefUtils.getLong("PP_PEXPT", 0L)));
				cv.put("profiletype", 1);
				db.insertWithOnConflict("profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				cv.clear();
			}

			if (PrefUtils.getBoolean("PPS_HISTORYLEN", false)) {
				cv.put("policykey", 17);
				cv.put("policyvalue", String.valueOf(PrefUtils.getInt("PP_HISTORYLEN", 0)));
				cv.put("profiletype", 1);
				db.insertWithOnConflict("profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				cv.clear();
			}

			if (PrefUtils.getBoolean("PPS_MINSYM", false)) {
				cv.put("policykey", 15);
				cv.put("policyvalue", String.valueOf(PrefUtils.getInt("PP_MINSYM", 0)));
				cv.put("profiletype", 1);
				db.insertWithOnConflict("profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				cv.clear();
			}

			// Only two quality values map to keys: 327680 writes key 14 = true and 131072 writes
			// key 18 = true; any other value, including the default 0, writes neither.
			int pquality = PrefUtils.getInt("PP_PQUALITY", 0);
			if (pquality == 327680) {
				cv.put("policykey", 14);
				cv.put("policyvalue", "true");
				cv.put("profiletype", 1);
				db.insertWithOnConflict("profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				cv.clear();
			} else if (pquality == 131072) {
				cv.put("policykey", 18);
				cv.put("policyvalue", "true");
				cv.put("profiletype", 1);
				db.insertWithOnConflict("profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				cv.clear();
			}

			// These four keys are written whenever PPS_DisplayName is true, using empty text or 0
			// when the matching preference is missing.
			cv.put("policykey", 19);
			cv.put("policyvalue", PrefUtils.getString("PP_DisplayName", ""));
			cv.put("profiletype", 1);
			db.insertWithOnConflict("profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			cv.clear();

			cv.put("policykey", 110);
			cv.put("policyvalue", PrefUtils.getString("PP_Identifier", ""));
			cv.put("profiletype", 1);
			db.insertWithOnConflict("profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			cv.clear();

			cv.put("policykey", 111);
			cv.put("policyvalue", PrefUtils.getInt("PP_Version", 0));
			cv.put("profiletype", 1);
			db.insertWithOnConflict("profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			cv.clear();

			cv.put("policykey", 112);
			cv.put("policyvalue", String.valueOf(PrefUtils.getBoolean("PP_RemovalDisallowed", false)));
			cv.put("profiletype", 1);
			db.insertWithOnConflict("profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			cv.clear();
		}
	}

	private void createKnoxApplicationTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS knox_application(" +
				           "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				           "policy_type INTEGER," +
				           "policy_value TEXT," +
				           "policy_status INTEGER);");
	}

	private void createDravaDorPolicyTable(SQLiteDatabase db) {
		// status defaults to 1, so inserts that omit it start at 1.
		db.execSQL("CREATE TABLE IF NOT EXISTS knox_account_policy(" +
				           "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				           "status INTEGER DEFAULT 1," +
				           "type INTEGER," +
				           "list TEXT)");
	}

	private void createKnoxFirewallTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS knox_firewall(" +
				           "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				           "policy_type INTEGER," +
				           "policy_value TEXT);");
	}

	private void createKnoxCommandTable(SQLiteDatabase db) {
		// No primary key or unique constraint, so identical command rows can coexist; time_created
		// is whatever INTEGER the inserting code supplies.
		db.execSQL("CREATE TABLE IF NOT EXISTS knox_command(" +
				           "type INTEGER," +
				           "command_parameter TEXT," +
				           "time_created INTEGER" +
				           ");");
	}

	private void createKnoxStatusTable(SQLiteDatabase db) {
		// knox_key is a TEXT primary key, so there is one row per key; a plain insert of an
		// existing key fails, while CONFLICT_REPLACE overwrites it.
		db.execSQL("CREATE TABLE IF NOT EXISTS knox_status(" +
				           "knox_key TEXT PRIMARY KEY ," +
				           "knox_parent_key TEXT, " +
				           "knox_result INTEGER," +
				           "knox_timestamp INTEGER);");

	}

	private void createAppWhitelistTable(SQLiteDatabase db) {
		// Only package_name; used solely by the version 8 step, after which the version 12 step
		// and addAppWhitelistColumns add status, app_name and source.
		db.execSQL("CREATE TABLE IF NOT EXISTS app_whitelist(" +
				           "package_name TEXT);");
	}

	private void createKnoxEmailTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS knox_email(" +
				           "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				           "name TEXT," +
				           "account_id INTEGER," +
				           "email_address TEXT," +
				           "incoming_protocol TEXT," +
				           "incoming_server_address TEXT," +
				           "incoming_server_port INTEGER," +
				           "incoming_server_login TEXT," +
				           "incoming_server_password TEXT," +
				           "incoming_server_use_ssl INTEGER," +
				           "incoming_server_use_tls INTEGER," +
				           "incoming_server_accept_all_certificate INTEGER," +
				           "outgoing_protocol TEXT," +
				           "outgoing_server_address TEXT," +
				           "outgoing_server_port INTEGER," +
				           "outgoing_server_login TEXT," +
				           "outgoing_server_password TEXT," +
				           "outgoing_server_use_ssl INTEGER," +
				           "outgoing_server_use_tls INTEGER," +
				           "outgoing_server_accept_all_certificate INTEGER," +
				           "signature TEXT," +
				           "is_notify INTEGER," +
				           "is_default INTEGER," +
				           "sender TEXT," +
				           "always_vibrate INTEGER," +
				           "silent_vibrate INTEGER," +
				           "status INTEGER," +
				           "target INTEGER);");
	}

	private void createKnoxEmailPermissionTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS knox_email_permission(" +
				           "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				           "permisson_type INTEGER," +
				           "permission_value TEXT);");
	}

	private void createEnterpriseVpnTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS enterprise_vpn(" +
				           "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				           "auth_method INTEGER," +
				           "backup_server_enabled INTEGER," +
				           "backup_vpn_server TEXT," +
				           "cert_common_name TEXT," +
				           "cert_hash TEXT," +
				           "dead_peer_detect INTEGER," +
				           "forward_routes TEXT," +
				           "group_name TEXT," +
				           "host TEXT," +
				           "ipsec_id_type INTEGER," +
				           "id TEXT," +
				           "ike_version INTEGER," +
				           "is_default_troute_enabled INTEGER," +
				           "is_user_auth_enabled INTEGER," +
				           "mobike_enabled INTEGER," +
				           "name TEXT," +
				           "p1dh_group TEXT," +
				           "p1mode INTEGER," +
				           "password INTEGER," +
				           "pfs INTEGER," +
				           "psk TEXT," +
				           "split_tunnel_type INTEGER," +
				           "suite_b_type INTEGER," +
				           "type TEXT," +
				           "user_name TEXT," +
				           "cert_auth_mode TEXT," +
				           "is_smartcard_enabled INTEGER," +
				           "status INTEGER," +
				           "ca_cert_path TEXT," +
				           "ca_cert_pwd TEXT," +
				           "user_cert_path TEXT," +
				           "user_cert_pwd TEXT," +
				           "target INTEGER);");
	}

	private void createGenericVpnTable(SQLiteDatabase db) {
		// vendor_type is already declared here, so on databases that got genericvpn from the
		// version 19 step, the version 38 addColumn fails and is only logged, while that step's
		// data rewrite still runs.
		db.execSQL("CREATE TABLE IF NOT EXISTS genericvpn (" +
				           "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				           "profile_name TEXT, " +
				           "vendor_pkg_name TEXT, " +
				           "vendor_type TEXT, " +
				           "auto_retry INTEGER, " +
				           "server_cert_validation INTEGER, " +
				           "server_cert_validation_condition TEXT, " +
				           "server_cert_validation_frequency INTEGER, " +
				           "vpn_mode_of_operation INTEGER, " +
				           "status INTEGER, " +
				           "ca_cert_path TEXT, " +
				           "user_cert_path TEXT, " +
				           "user_cert_password TEXT, " +
				           "profile_json TEXT)");
	}

	private void createPerAppVpnTable(SQLiteDatabase db) {
		// per_app_vpn, per_app_vpn2, per_device_app_vpn and per_device_app_vpn2 share one column
		// layout, each with policy_status defaulting to 0.
		db.execSQL("CREATE TABLE IF NOT EXISTS per_app_vpn(" +
				           "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				           "package_name TEXT," +
				           "vpn_name TEXT," +
				           "policy_status INTEGER DEFAULT 0" + ");");
	}

	private void createPerAppVpn2Table(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS per_app_vpn2(" +
				           "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				           "package_name TEXT," +
				           "vpn_name TEXT," +
				           "policy_status INTEGER DEFAULT 0" + ");");
	}

	private void createPerDeviceAppVpnTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS per_device_app_vpn(" +
				           "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				           "package_name TEXT," +
				           "vpn_name TEXT," +
				           "policy_status INTEGER DEFAULT 0" + ");");
	}

	private void createPerDeviceAppVpn2Table(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS per_device_app_vpn2(" +
				           "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				           "package_name TEXT," +
				           "vpn_name TEXT," +
		                   "policy_status INTEGER DEFAULT 0" + ");");
	}

	private void createSsoAppsTable(SQLiteDatabase db) {
		// package_name is the primary key, so each package has at most one row.
		db.execSQL("CREATE TABLE IF NOT EXISTS sso_apps (package_name TEXT PRIMARY KEY, reauth_minutes INTEGER," +
				           "last_updated INTEGER,app_thumbprint TEXT,app_uid TEXT,allowed INTEGER)");
	}

	private void createKioskTable(SQLiteDatabase db) {
		// The defaults for disableUpdate (0) and appUpdateTime ('02:00:00') are repeated in the
		// version 27 step for kiosk tables made before these columns existed; both places must
		// agree.
		db.execSQL("CREATE TABLE IF NOT EXISTS kiosk(kioskmode INTEGER ,kiosktype INTEGER, package TEXT, " +
				           "disableUpdate INTEGER NOT NULL DEFAULT 0 , appUpdateTime TEXT NOT NULL DEFAULT '02:00:00' , " +
				           "state INTEGER);");
	}

	private void createAppSettingsTable(SQLiteDatabase db) {
		// UNIQUE(packagename, setting_key) ON CONFLICT FAIL allows one value per setting per
		// package; a repeated plain insert fails rather than overwriting.
		db.execSQL("CREATE TABLE IF NOT EXISTS appsettings (" +
				           "id INTEGER PRIMARY KEY, " +
				           "packagename TEXT, " +
				           "setting_key TEXT, " +
				           "setting_value TEXT," +
				           "UNIQUE(packagename,setting_key) ON CONFLICT FAIL)");
	}

	private void createAppCommandsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS appcommands (" +
				           "id INTEGER PRIMARY KEY, " +
				           "packagename TEXT, " +
				           "command TEXT)");
	}

	private void createClientPolicyProfileTable(SQLiteDatabase db) {
		// policy_uuid is the primary key that insertRestrictionPolicies relies on for
		// CONFLICT_REPLACE.
		db.execSQL("CREATE TABLE IF NOT EXISTS client_policy_profile_table (" +
				           "policy_uuid TEXT PRIMARY KEY NOT NULL," +
				           "profile_id TEXT NOT NULL," +
				           "payLoad_id TEXT NOT NULL," +
				           "policy_key TEXT NOT NULL," +
				           "policy_status TEXT NOT NULL" + ")");
	}

	private void createCpsResourceTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS cps_resource(_id TEXT PRIMARY KEY," +
				           "name TEXT," +
				           "ip_address TEXT," +
				           "port INTEGER," +
				           "description TEXT," +
				           "computer_class TEXT," +
				           "session_type TEXT," +
				           "agent_version TEXT," +
				           "joined BOOLEAN," +
				           "last_state TEXT," +
				           "user_id TEXT," +
				           "active_sessions INTEGER," +
				           "active_checkouts INTEGER," +
				           "proxy_user TEXT," +
				           "proxy_user_is_managed BOOLEAN," +
				           "allow_multiple_checkouts BOOLEAN," +
				           "operating_system TEXT," +
				           "fqdn TEXT," +
				           "default_checkout_time INTEGER," +
				           "is_favorite BOOLEAN," +
				           "total_checkouts_count INTEGER," +
				           "accounts TEXT" +
				           ");");
	}

	private void createAppTagTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS app_tag(_id TEXT PRIMARY KEY," +
				           "category TEXT," +
				           " type TEXT," +
				           " name TEXT," +
				           " display_name TEXT," +
				           " appKeys TEXT);");
	}

	private void createAfwProfileNewTable(SQLiteDatabase db) {
		// Takes the place of the older afw_profile table; updateAfwTable copies the old first row
		// into this one, storing accounts as JSON array text.
		db.execSQL("CREATE TABLE IF NOT EXISTS afw_profile_new(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				           "enableAfw INTEGER ," +
				           "accounts TEXT ," +
				           "afw_account_mode TEXT );");

	}

	private void createDeviceLapmTable(SQLiteDatabase db) {
		// _id is a TEXT primary key; the two flag columns default to the text 'FALSE', and the
		// LONG date columns get NUMERIC affinity in SQLite.
		db.execSQL("CREATE TABLE IF NOT EXISTS device_lapm (" +
				           "_id TEXT PRIMARY KEY NOT NULL, " +
				           "lapm_checkout_id TEXT, " +
				           "lapm_account_id TEXT, " +
				           "lapm_is_check_out BOOLEAN DEFAULT 'FALSE', " +
				           "lapm_is_allow_checkout BOOLEAN DEFAULT 'FALSE', " +
				           "lapm_due_date LONG, " +
				           "lapm_loan_date LONG, " +
				           "lapm_admin_username TEXT )");
	}

	private void createAfwCertsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS afw_certs(_id TEXT PRIMARY KEY," +
				           "certname TEXT ," +
				           "alias TEXT ," +
				           "password TEXT ," +
				           "iscacert INTEGER ," +
				           "content TEXT ," +
				           "status INTEGER ," +
				           "iszsocert INTEGER, " +
				           "zso_host TEXT, " +
				           "zso_port INTEGER, " +
				           "zso_authority_name TEXT );");
	}

	private void createAfwAppRestrictionsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS afw_apprestrictions(packagename TEXT PRIMARY KEY,app_name " +
				               "TEXT ,restrictions TEXT ,error_keys TEXT );");
	}

	/**
	 * Runs only when no database file exists and builds every table at its newest shape, so none
	 * of the upgrade steps or data migrations run on a fresh install. Every statement uses IF NOT
	 * EXISTS, so an existing table is kept as it is.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		LogUtil.info(TAG, "DBHelper onCreate Begin");
		db.execSQL("CREATE TABLE IF NOT EXISTS vpn (id INTEGER PRIMARY KEY, type TEXT NOT NULL, server TEXT NOT NULL, username TEXT NOT " +
				                       "NULL, password TEXT, status TEXT NOT NULL, domains TEXT, encryption INTEGER, secret TEXT, presharedkey TEXT, " +
				                       "usercert TEXT, cacert TEXT, displayName TEXT NOT NULL, name TEXT NOT NULL, identifier TEXT NOT NULL, version " +
				                       "INTEGER, removalDisallowed INTEGER, vpntype INTEGER, vpnstatus INTEGER," +
				                       "rootcertpath TEXT, rootcertname TEXT, clientcertpath TEXT, clientcertpassword TEXT, " +
				                       "certcommonname TEXT, certauthmode TEXT, dnsservers TEXT, dnsdomains TEXT, " +
				                       "forwardroutes TEXT, ipsecidentifier TEXT, allowonlysecureconnections BOOLEAN DEFAULT 'TRUE'," +
				                       " rootcertfilename TEXT, rootcertinstallname TEXT, usercertfilename TEXT, usercertinstallname TEXT," +
				                       " verifyvpnserver BOOLEAN DEFAULT 'TRUE')");

		// id is the only key; nothing makes name unique, and the update paths elsewhere match on
		// name, so every row sharing a name is updated together.
		db.execSQL("CREATE TABLE IF NOT EXISTS wifi (id INTEGER PRIMARY KEY, name TEXT NOT NULL, securitytype TEXT, displayName TEXT NOT NULL, username TEXT " +
				                       "NOT NULL, hidden INTEGER, ttlsinnerauthentication TEXT, outeridentity TEXT, identifier TEXT NOT NULL, version INTEGER, " +
				                       "removalDisallowed INTEGER, passwordconfigured INTEGER,protocoltype TEXT,erroroccuredinconfig INTEGER, eaptype INTEGER, clientcertpath TEXT, rootcertpath TEXT, clientcertpassword TEXT," +
				                       "networkip TEXT, networksubnetmask TEXT, networkgateway TEXT, networkprimarydns TEXT, networksecondarydns TEXT, wepkey1 " +
				                       "TEXT, wepkey2 TEXT, wepkey3 TEXT, wepkey4 TEXT, networkwepkeyid INTEGER, target INTEGER, autojoin BOOLEAN DEFAULT 'TRUE', " +
				                       "password TEXT, " + "rootcertfilename TEXT, rootcertinstallname TEXT, usercertfilename TEXT, " +
				                       "usercertinstallname TEXT, proxyoption TEXT)");

		// policykey is the sole primary key, so two profile types cannot share a key; every insert
		// with CONFLICT_REPLACE on profile in this class relies on that to overwrite.
		db.execSQL("CREATE TABLE IF NOT EXISTS profile (policykey INTEGER PRIMARY KEY NOT NULL, policyvalue TEXT NOT NULL, profiletype " +
				                       "INTEGER NOT NULL, policyresult BOOLEAN DEFAULT 'TRUE', policysupport BOOLEAN DEFAULT 'TRUE')");

		// Exchange
		db.execSQL("CREATE TABLE IF NOT EXISTS exchangeaccount (correlationid TEXT PRIMARY KEY NOT NULL, userid " +
				                       "TEXT NOT NULL, email TEXT NOT NULL, server TEXT NOT NULL, domain TEXT NOT NULL, status INTEGER, payloaddisplayname TEXT NOT NULL, preventappsheet BOOLEAN DEFAULT 'FALSE', preventmove BOOLEAN DEFAULT 'FALSE', passwordconfigured INTEGER, ssl BOOLEAN DEFAULT 'FALSE', passedsync " +
				                       "INTEGER, active BOOLEAN DEFAULT 'FALSE', accountid LONG, clientcertpath TEXT, clientcertpassword TEXT, " +
				                       "exchangetype INTEGER, wipe BOOLEAN DEFAULT 'FALSE', signature TEXT, protocolversion TEXT, " +
				                       "alwaysvibrateonemailnotification BOOLEAN DEFAULT 'FALSE', silentvibrateonemailnotification BOOLEAN DEFAULT 'FALSE', " +
				                       "notify BOOLEAN DEFAULT 'TRUE', acceptallcertificates BOOLEAN DEFAULT 'FALSE', tls BOOLEAN DEFAULT 'TRUE', " +
				                       "peakdays INTEGER, peakstartminute INTEGER, peakendminute INTEGER, peaksyncschedule INTEGER, " +
				                       "offpeaksyncschedule INTEGER, roamingsyncSchedule INTEGER, synccalendar INTEGER, synccontacts INTEGER, " +
				                       "synctasks BOOLEAN DEFAULT 'FALSE', syncnotes BOOLEAN DEFAULT 'FALSE', target INTEGER,retrievesize INTEGER,periodcalendar INTEGER,deviceid INTEGER,smartcardauthentication BOOLEAN DEFAULT 'FALSE', EnableTasks BOOLEAN DEFAULT 'FALSE', EmailMaxAttachmentSize INTEGER, SMimeSigningCertificateAlias TEXT, SMimeEncryptionCertificateAlias TEXT, LoginCertificateAlias TEXT, EnableNotes BOOLEAN DEFAULT 'FALSE')");

		// installed agent package name/servicerName
		db.execSQL("CREATE TABLE IF NOT EXISTS registration (agentpackname TEXT, agentservicename TEXT )");

		// Inline webapp definition holding every column the upgrade chain adds step by step; its
		// BOOLEAN defaults use the text 'TRUE' and 'FALSE'.
		db.execSQL("CREATE TABLE IF NOT EXISTS webapp(" +
				                       "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				                       "rowkey TEXT," +
				                       "name TEXT," +
				                       "displayname TEXT," +
				                       "icon TEXT," +
				                       "description TEXT," +
				                       "url TEXT," +
				                       "username TEXT," +
				                       "is_password_set INTEGER," +
				                       "username_ro INTEGER," +
				                       "web_app_type INTEGER, " +
				                       "showstate INTEGER," +
				                       "need_mobile_browser_plugin INTEGER," +
				                       "need_browser_extension INTEGER," +
				                       "hide INTEGER," +
				                       "lockedreason TEXT," +
				                       "min_cbe_version TEXT," +
				                       "is_unsupported_ceb_version INTEGER," +
				                       "user_agent INTEGER, " +
				                       "is_username_shared BOOLEAN DEFAULT 'FALSE', " +
				                       "base_web_app_type INTEGER DEFAULT 0 , " +
				                       "is_shortcut_created BOOLEAN DEFAULT 'FALSE', " +
				                       "is_new_app BOOLEAN DEFAULT 'FALSE', " +
				                       "admin_tag TEXT, " +
				                       "category TEXT, " +
				                       "is_derived_creds_supported BOOLEAN DEFAULT 'FALSE'" +
				                       ",CanViewCreds BOOLEAN DEFAULT 'TRUE'" +
				                       ",CanSaveCreds BOOLEAN DEFAULT 'TRUE'" +
				                       ",ISTOTPEnabled BOOLEAN DEFAULT 'FALSE'" +
				                       ");");

		db.execSQL("CREATE TABLE IF NOT EXISTS mobileapp(" +
				                       "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				                       "rowkey TEXT," +
				                       "name TEXT," +
				                       "displayname TEXT," +
				                       "icon TEXT," +
				                       "description TEXT," +
				                       "recommended INTEGER," +
				                       "type INTEGER," +
				                       "status INTEGER," +
				                       "package_name TEXT," +
				                       "version_code INTEGER," +
				                       "install_target INTEGER," +
				                       "version_name TEXT," +
				                       "hide INTEGER," +
				                       "patition_key TEXT" +
				                       ");");

		// Declared inline with all four columns rather than through createAppWhitelistTable, which
		// holds only package_name and serves the version 8 step.
		db.execSQL("CREATE TABLE IF NOT EXISTS app_whitelist(package_name TEXT, app_name TEXT, source " +
				                       "INTEGER,status INTEGER);");

		// The remaining tables come from the same create helpers the upgrade steps call, so each
		// of their definitions lives in one place, unlike the inline tables above, whose columns
		// are repeated in the upgrade path.
		createSsoAppsTable(db);

		createEnterpriseVpnTable(db);
		createKnoxEmailTable(db);
		createKnoxEmailPermissionTable(db);
		createKnoxApplicationTable(db);
		createKnoxFirewallTable(db);
		createKnoxStatusTable(db);
		createKnoxCommandTable(db);
		createPerAppVpnTable(db);
		createPerDeviceAppVpnTable(db);
		createDravaDorPolicyTable(db);
		createPolicySubValueTable(db);
		createAppCommandsTable(db);
		createAppSettingsTable(db);
		createDefaultConfigTable(db);
		createGenericVpnTable(db);
		createPerAppVpn2Table(db);
		createPerDeviceAppVpn2Table(db);
		createKioskTable(db);
		createContainerConfigurationTable(db);
		createCpsResourceTable(db);
		createAppTagTable(db);
		createAfwProfileNewTable(db);
		createAfwCertsTable(db);
		createAfwAppRestrictionsTable(db);
		createOtpAccountsTable(db);
		addKnoxCertsTable(db);
		createDcCertAuthInfoTable(db);
		createClientPolicyProfileTable(db);
		createPendingNotificationTable(db);

		createDeviceTable(db);
		createDeviceLapmTable(db);
		createZsoCertTable(db);

		LogUtil.info(TAG, "DBHelper onCreate end");
	}

	private void createDeviceTable(SQLiteDatabase db) {
		// _id is a TEXT primary key and name, type, state and model_name are NOT NULL, so inserts
		// must supply them. The version 51 step adds simple_name and phone_number through
		// addColumn, which only logs when the columns are already present, as they are here.
		db.execSQL("CREATE TABLE IF NOT EXISTS device (" +
				   "_id TEXT PRIMARY KEY NOT NULL, " +
				   "name TEXT NOT NULL, " +
				   "simple_name TEXT, " +
				   "type TEXT NOT NULL, " +
				   "state TEXT NOT NULL, " +
				   "last_seen LONG, " +
				   "model_name TEXT NOT NULL, " +
				   "capacity TEXT, " +
				   "available_capacity TEXT, " +
				   "version TEXT, " +
				   "serial TEXT, " +
				   "image_path TEXT, " +
				   "phone_number TEXT )");
	}

	/**
	 * Holds three separate status columns; migrateAfwCertsToZso fills status through
	 * ZsoConfig.setStatus rather than by naming these columns directly.
	 */
	private void createZsoCertTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS zso_cert(_id TEXT PRIMARY KEY," +
					           "certname TEXT ," +
							   "password TEXT ," +
							   "content TEXT ," +
							   "alias TEXT ," +
							   "zso_host TEXT ," +
							   "zso_port INTEGER ," +
							   "iscacert INTEGER ," +
							   "zso_authority_name TEXT ," +
							   "safe_status TEXT ," +
							   "container_status TEXT ," +
							   "afw_status TEXT);");
	}

	private void createDcCertAuthInfoTable(SQLiteDatabase db) {
		// dc_cert_thumbprint is the primary key, so one row per certificate thumbprint; alias,
		// display name and subject are NOT NULL.
		db.execSQL("CREATE TABLE IF NOT EXISTS dc_cert_auth_info(" +
				           "dc_cert_thumbprint TEXT PRIMARY KEY," +
				           "dc_cert_serial_number TEXT ," +
				           "dc_cert_alias TEXT NOT NULL," +
				           "dc_cert_display_name TEXT NOT NULL," +
				           "dc_cert_subject TEXT NOT NULL," +
				           "dc_not_before_date TEXT ," +
				           "dc_not_after_date TEXT ," +
				           "dc_cert_auth_issuer TEXT ," +
				           "status INTEGER );");

	}

	private void createOtpAccountsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS otp_accounts(" +
				           "otp_uuid TEXT PRIMARY KEY," +
				           "otp_account TEXT NOT NULL," +
				           "otp_url_qr_code TEXT, " +
				           "otp_secret_encrypt_type INTEGER);");
	}

	private void createPendingNotificationTable(SQLiteDatabase db) {
		// cmd_uid is the primary key; show_status is nullable, so rows from before the version 45
		// step read null there.
		db.execSQL("CREATE TABLE IF NOT EXISTS pending_notification_table (" +
				           "cmd_uid TEXT PRIMARY KEY NOT NULL," +
				           "udid TEXT," +
				           "operation TEXT NOT NULL," +
				           "generated_date TEXT NOT NULL," +
				           "content TEXT NOT NULL," +
				           "result TEXT NOT NULL, " +
				           "show_status TEXT)");
	}

	private void createPolicySubValueTable(SQLiteDatabase db) {
		// No key or unique constraint, so the CONFLICT_REPLACE used by insertPolicySubValues never
		// finds a conflict and every sub-value becomes a new row.
		db.execSQL("CREATE TABLE IF NOT EXISTS policy_subValue_table (" +
				           "policykey INTEGER, " +
				           "policy_subvalue TEXT," +
				           "policy_subvalue_status INTEGER)");
	}

	/**
	 * The framework calls this when the stored version is below DATABASE_VERSION, inside a
	 * transaction. Gates are cumulative, not exclusive: a database at 3 runs every block from
	 * oldVersion < 4 onward. The order inside the chain is what guarantees each data migration
	 * finds the tables and columns it reads.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {

		LogUtil.info(TAG, "DBHelper onUpgrade-Begin, oldVersion=" + oldVersion + ", newVersion=" + newVersion);

		// Only an older stored version is migrated; otherwise a warning is logged and the schema
		// is left as it is.
		if (newVersion > oldVersion) {
			if (oldVersion < 2) {
				// SQLite rejects an added NOT NULL column without a non-null default, hence
				// DEFAULT ''; passwordconfigured gives existing rows the text '1'.
				addColumnWithDefault(db, "username", "TEXT", "wifi", "NOT NULL DEFAULT ''");
				addColumn(db, "hidden", "INTEGER", "wifi");
				addColumn(db, "ttlsinnerauthentication", "TEXT", "wifi");
				addColumn(db, "outeridentity", "TEXT", "wifi");
				addColumnWithDefault(db, "passwordconfigured", "INTEGER", "wifi", "DEFAULT '1'");
				addColumn(db, "protocoltype", "TEXT", "wifi");
				addColumn(db, "erroroccuredinconfig", "INTEGER", "wifi");
				// Runs after protocoltype exists, since it writes that column for networks matched
				// against the system's configured list.
				updateEapProtocolTypes(db);
			}

			if (oldVersion < 3) {
				// Created with the early exchangeaccount columns; addColumnsForVersionFive and
				// addColumnsForVersionFivePartTwo, called next, extend this table, so the creates
				// must come first.
				db.execSQL("CREATE TABLE IF NOT EXISTS exchangeaccount (correlationid TEXT PRIMARY KEY NOT NULL, userid " +
						           "TEXT NOT NULL, email TEXT NOT NULL, server TEXT NOT NULL, domain TEXT NOT NULL, status INTEGER, payloaddisplayname TEXT NOT NULL, preventappsheet BOOLEAN DEFAULT 'FALSE', preventmove BOOLEAN DEFAULT 'FALSE', passwordconfigured INTEGER, ssl BOOLEAN DEFAULT 'FALSE', passedsync " +
						           "INTEGER, active BOOLEAN DEFAULT 'FALSE')");
				db.execSQL("CREATE TABLE IF NOT EXISTS registration (agentpackname TEXT, agentservicename TEXT )");
			}

			// These six helpers each carry their own gate (4, 5, 6, 7, 8, 9) and must run in this
			// order: the first creates profile, the second creates webapp and mobileapp and adds
			// profile columns, and the later ones alter those tables.
			addColumnsForVersionFive(db, oldVersion, newVersion);
			addColumnsForVersionFivePartTwo(db, oldVersion, newVersion);
			addColumnsForVersionSix(db, oldVersion, newVersion);
			addPolicySupportColumn(db, oldVersion, newVersion);
			addInstallTargetAndPassword(db, oldVersion, newVersion);
			addDeviceIdColumn(db, oldVersion, newVersion);

			// Exactly version 3, not below it: the target columns were just added by
			// addColumnsForVersionFivePartTwo, so every exchangeaccount and wifi row is set to
			// target 0 and PREF_REAPPLY_GP_NETWORK is set.
			if (oldVersion == 3) {
				LogUtil.debug(TAG, "Handle upgrade from 1.0.2, set all exchange accounts to TYPE_TOUCHDOWN");
				ContentValues values = new ContentValues();
				values.put("target", 0);
				db.update("exchangeaccount", values, null, null);

				PrefUtils.setBoolean("PREF_REAPPLY_GP_NETWORK", true);

				ContentValues cv = new ContentValues();
				cv.put("target", 0);
				db.update("wifi", cv, null, null);
				LogUtil.debug(TAG, "Handle upgrade from 1.0.2, set all wifi object target to TARGET_ANDROID");
			}

			// Versions 2 to 4 only: below 2 this flagging is skipped, and from 5 it is not
			// repeated.
			if (oldVersion < 5 && oldVersion >= 2) {
				markWifiErrorConfigs(db);
			}

			if (oldVersion < 7) {
				// enterprise_vpn is created for databases below 7; its credential columns are
				// later re-encrypted at steps 46 and 48 and its certificate paths filled at step
				// 27.
				createEnterpriseVpnTable(db);
			}

			if (oldVersion < 8) {
				// Creates the email, permission, application, firewall, status, whitelist, command
				// and per-app vpn tables, then moves type 8 passcode keys 91 to 101 onto 300 to
				// 310 through convertOldPasscodePolicyNames.
				createKnoxEmailTable(db);
				createKnoxEmailPermissionTable(db);
				createKnoxApplicationTable(db);
				createKnoxFirewallTable(db);
				createKnoxStatusTable(db);
				createAppWhitelistTable(db);
				createKnoxCommandTable(db);

				createPerAppVpnTable(db);
				// convert the passcode policy keys to the new ones
				convertOldPasscodePolicyNames(db);
			}

			if (oldVersion < 12) {
				// Order matters: status is added to the whitelist created at step 8, and
				// policy_subValue_table is created before insertPolicySubValues writes into it.
				addColumn(db, "status", "Integer", "app_whitelist");
				updateWifiPolicyValues(db);
				createSsoAppsTable(db);
				createPolicySubValueTable(db);
				insertPolicySubValues(db);
			}

			if (oldVersion < 13) {
				addColumn(db, "showstate", "INTEGER", "webapp");
				createDravaDorPolicyTable(db);
			}

			if (oldVersion < 15) {
				addColumn(db, "need_mobile_browser_plugin", "INTEGER", "webapp");
			}


			if (oldVersion < 16) {
				createAppCommandsTable(db);
				createAppSettingsTable(db);
				addKnoxApplicationPolicyStatus(db, oldVersion, newVersion);
			}

			if (oldVersion < 17) {
				createPerDeviceAppVpnTable(db);
			}

			if (oldVersion < 18) {
				// The table is created before the ENROLLMENT_TYPE row is inserted; the value is
				// the enrollment state read through the static appContext, stored as its decimal
				// text.
				createDefaultConfigTable(db);
				ContentValues cv = new ContentValues();
				cv.put("config_key", "ENROLLMENT_TYPE");
				cv.put("config_value", String.valueOf(MdmSettings.getInstance(appContext).getEnrollmentState()));
				db.insert("defaultconfigsettings", "", cv);
			}


			if (oldVersion < 19) {
				createGenericVpnTable(db);
				createPerAppVpn2Table(db);
				createPerDeviceAppVpn2Table(db);
			}

			if (oldVersion < 21) {
				createKioskTable(db);
			}

			if (oldVersion < 22) {
				addColumn(db, "need_browser_extension", "INTEGER", "webapp");
			}

			if (oldVersion < 23) {
				createContainerConfigurationTable(db);
			}

			if (oldVersion < 24) {
				// target must be added before the update below writes it; the change-queue table
				// is dropped with IF EXISTS, so its absence is no error.
				addColumn(db, "target", "INTEGER", "knox_email");
				updateKnoxEmailTarget(db);
				// clean changeQueue table
				dropTable(db, "appsettings_changequeue");
			}

			if (oldVersion < 25) {
				addColumn(db, "container_name", "TEXT", "container_configuration");
			}

			if (oldVersion < 26) {
				addColumn(db, "is_unsupported_ceb_version", "INTEGER", "webapp");
				addColumn(db, "user_agent", "INTEGER", "webapp");
				addColumn(db, "min_cbe_version", "TEXT", "webapp");
			}


			// Cert name columns are added to vpn and wifi before each table's migration writes
			// them. migrateVpnCerts runs before migrateWifiCerts, which matters because
			// migrateVpnCerts leaves the shared root certificate temp file in place and
			// migrateWifiCerts deletes it.
			if (oldVersion < 27) {
				// upgrade all the vpn profiles
				addCertColumns(db, "vpn");
				migrateVpnCerts(db);
				// upgrade kiosk app update settings
				if (oldVersion >= 21) {
					// Only when kiosk predates this run (oldVersion 21 to 26); below 21 the table
					// was made earlier in this run by createKioskTable, whose definition already
					// has both columns.
					addColumnWithDefault(db, "disableUpdate", "INTEGER", "kiosk", "NOT NULL DEFAULT 0");
					addColumnWithDefault(db, "appUpdateTime", "TEXT", "kiosk", "NOT NULL DEFAULT '02:00:00'");
				}
				// upgrade wifi profile
				addCertColumns(db, "wifi");
				migrateWifiCerts(db);

				// generic vpn
				migrateGenericVpnKnoxCerts(db);

				// enterprise vpn
				migrateEnterpriseVpnKnoxCerts(db);
			}


			if (oldVersion < 28) {
				addColumnWithDefault(db, "base_web_app_type", "INTEGER", "webapp", "DEFAULT 0");
				addColumnWithDefault(db, "is_username_shared", "BOOLEAN", "webapp", "DEFAULT 'FALSE'");
			}

			// These helpers carry their own gates (11, 14, 19, 20, 21, 29, 30), so their position
			// here need not follow their version numbers; each only needs its tables to exist,
			// which the earlier steps ensure.
			addAppWhitelistColumns(db, oldVersion, newVersion);
			addSmartCardColumn(db, oldVersion, newVersion);

			addDisplayNameAndHideColumns(db, oldVersion);
			addLockedReasonColumn(db, oldVersion);
			addMobileAppPartitionKey(db, oldVersion);
			addPerAppVpnColumns(db, oldVersion);
			addShortcutAndVerifyColumns(db, oldVersion);

			if (oldVersion < 31) {
				createCpsResourceTable(db);
			}

			addIsNewAppColumn(db, oldVersion);

			if (oldVersion < 33) {
				createAppTagTable(db);
			}

			// add new table schema
			if (oldVersion < 34) {
				// afw_profile_new and afw_certs are created here; step 47 later moves the old
				// afw_profile row into afw_profile_new, and step 53 moves two kinds of afw_certs
				// rows into zso_cert.
				createAfwProfileNewTable(db);
				addColumnWithDefault(db, "EnableTasks", "BOOLEAN", "exchangeaccount", "DEFAULT 'FALSE'");
				addColumn(db, "EmailMaxAttachmentSize", "INTEGER", "exchangeaccount");
				addColumn(db, "SMimeSigningCertificateAlias", "TEXT", "exchangeaccount");
				addColumn(db, "SMimeEncryptionCertificateAlias", "TEXT", "exchangeaccount");
				addColumn(db, "LoginCertificateAlias", "TEXT", "exchangeaccount");
				createAfwCertsTable(db);
				createAfwAppRestrictionsTable(db);
			}

			if (oldVersion < 35) {
				addColumnWithDefault(db, "EnableNotes", "BOOLEAN", "exchangeaccount", "DEFAULT 'FALSE'");
			}

			if (oldVersion < 36) {
				createOtpAccountsTable(db);
			}

			if (oldVersion < 37) {
				addKnoxCertsTable(db);
			}

			if (oldVersion < 38) {
				// vendor_type is added before updateGenericVpnVendors writes the vendor labels
				// back into every row.
				createDcCertAuthInfoTable(db);
				addColumn(db, "vendor_type", "TEXT", "genericvpn");
				updateGenericVpnVendors(db);
			}

			if (oldVersion < 39) {
				addColumn(db, "dc_cert_auth_issuer", "TEXT", "dc_cert_auth_info");
				addColumn(db, "dc_not_before_date", "TEXT", "dc_cert_auth_info");
				addColumn(db, "dc_not_after_date", "TEXT", "dc_cert_auth_info");
				// Also rewrites the stored value of profile key 5012, type 4, from 69632 to 65536
				// and records the change in preferences.
				updatePasswordQualityForKnox(db);
			}

			addAdminTagAndCategory(db, oldVersion);

			if (oldVersion < 41) {
				addColumnWithDefault(db, "is_derived_creds_supported", "BOOLEAN", "webapp", "DEFAULT 'FALSE'");
			}

			if (oldVersion < 42) {
				// The table must exist before insertRestrictionPolicies seeds it from profile key
				// 86 and two location preferences.
				createClientPolicyProfileTable(db);
				insertRestrictionPolicies(db);
			}

			if (oldVersion < 43) {
				createPendingNotificationTable(db);
			}

			if (oldVersion < 44) {
				addColumnWithDefault(db, "otp_secret_encrypt_type", "INTEGER", "otp_accounts", "DEFAULT 0");
			}

			if (oldVersion < 45)
			{
				addColumn(db, "show_status", "TEXT", "pending_notification_table");
			}

			if (oldVersion < 46) {
				// Both this block and the version 48 block run for databases below 46, so those
				// credentials pass through decrypt and encrypt twice; the later block also covers
				// the proxy passwords.
				encryptWifiCredentials(db);
				encryptVpnCredentials(db);
				encryptExchangeCredentials(db);
				encryptEnterpriseVpnCredentials(db);
				encryptGenericVpnCredentials(db);
			}

			if (oldVersion < 47) {
				// updateAfwTable drops afw_profile after copying its first row; addWifiProxyColumn
				// must come before step 48, which reads proxyoption.
				updateAfwTable(db);
				addWifiProxyColumn(db);
			}

			if (oldVersion < 48) {
				encryptWifiCredentials(db);
				encryptVpnCredentials(db);
				encryptExchangeCredentials(db);
				encryptEnterpriseVpnCredentials(db);
				encryptGenericVpnCredentials(db);
				encryptWifiProxyOptions(db);
			}

			if (oldVersion < 49) {
				addColumn(db, "dc_cert_serial_number", "TEXT", "dc_cert_auth_info");
			}

			if (oldVersion < 50) {
				createDeviceTable(db);
				createDeviceLapmTable(db);
			}

			if (oldVersion < 51) {
				addColumn(db, "simple_name", "TEXT", "device");
				addColumn(db, "phone_number", "TEXT", "device");
			}

			if (oldVersion < 52)
			{
				addAfwZsoColumns(db);
			}


			if (oldVersion < 53)
			{
				// zso_cert is created before migrateAfwCertsToZso inserts into it; the migration
				// then deletes the moved rows from afw_certs.
				createZsoCertTable(db);
				migrateAfwCertsToZso(db);
			}

			if(oldVersion < 54)
			{
				addColumnWithDefault(db, "CanViewCreds", "BOOLEAN", "webapp", "DEFAULT TRUE");
				addColumnWithDefault(db, "CanSaveCreds", "BOOLEAN", "webapp", "DEFAULT TRUE");
			}

			if(oldVersion < 55)
			{
				addColumnWithDefault(db, "ISTOTPEnabled", "BOOLEAN", "webapp", "DEFAULT FALSE");
			}

			// These four run after every schema step with internal gates (below 9, 9, 9 and 10):
			// duplicate target 0 networks are deleted before security types are converted, so only
			// the surviving rows are rewritten.
			removeDuplicateWifiCommonSettings(db, oldVersion, newVersion);
			migrateWifiSecurityTypes(db, oldVersion);
			removeFirewallUrlFilterPolicy(db, oldVersion, newVersion);
			reapplyPoliciesFromStorage(oldVersion);
		} else {
			LogUtil.warn(TAG, "We don't handle downgrade from " + newVersion + " to " + oldVersion);
		}

		LogUtil.info(TAG, "DBHelper onUpgrade -End");
	}

	// converts the textual wifi security types into their numeric values
	private static void migrateWifiSecurityTypes(final SQLiteDatabase db, int oldVer){
		// Below 9 only: reads every wifi row ordered by name, maps its textual securitytype,
		// refined by protocoltype, to a number, and writes it back by id through updateRecord.
		if (oldVer < 9) {
			String where = null;
			String[] whereArgs = null;

			Cursor cursor = db.query(
					"wifi",
					null,
					where,
					whereArgs,
					null,
					null,
					"name");

			if (cursor.moveToFirst()) {
				do {
					String displaySecurityType = cursor.getString(DbUtils.getColumnIndex(cursor, "securitytype"));
					String protocolType = cursor.getString(DbUtils.getColumnIndex(cursor, "protocoltype"));
					int rowId = cursor.getInt(DbUtils.getColumnIndex(cursor, "id"));
					// 2 is the starting value, so text that matches no branch and carries a
					// protocoltype other than TLS or PEAP ends up stored as 2.
					int securityType = 2;

					if (displaySecurityType.equalsIgnoreCase("None")){
						securityType = 2;
					} else if (displaySecurityType.equalsIgnoreCase("WEP")) {
						securityType = 4;
					} else if (displaySecurityType.equalsIgnoreCase("WPA")) {
						securityType = 8;
					} else if (displaySecurityType.equalsIgnoreCase("Any")
							|| displaySecurityType.equalsIgnoreCase("AnyEnterprise")) {
						securityType = 0;
					} else if (displaySecurityType.equalsIgnoreCase("WEPEnterprise")
							|| displaySecurityType.equalsIgnoreCase("WPAEnterprise")) {
						// Enterprise rows: a null protocoltype gives 16, TLS gives 64, PEAP gives
						// 16 and any other protocol gives 0; e.g. WPAEnterprise with TLS is stored
						// as 64.
						if (protocolType == null) {
							securityType = 16;
						} else {
							if (protocolType.equals("TLS")) {
								securityType = 64;
							} else if (protocolType.equals("PEAP")) {
								securityType = 16;
							} else {
								securityType = 0;
							}
						}
					} else {
						// Unrecognised text: with no protocoltype it is parsed as an integer, so
						// '8' stays 8 and 'abc' becomes 0; with TLS or PEAP it becomes 64 or 16.
						if (protocolType == null) {
							try {
								securityType = Integer.valueOf(displaySecurityType);
							} catch (NumberFormatException e) {
								LogUtil.warn(TAG, "securityType can not parse to int");
								securityType = 0;
							}
						} else {
							if (protocolType.equals("TLS")) {
								securityType = 64;
							} else if (protocolType.equals("PEAP")) {
								securityType = 16;
							}
						}
					}

					// update the security type
					ContentValues cv = new ContentValues();
					cv.put("securitytype", securityType);
					// Matched on the integer id, so rows sharing a name are rewritten one by one;
					// updateRecord swallows an update failure and returns -1.
					updateRecord(db, "wifi", cv, "id=?", new String[]{String.valueOf(rowId)});

				} while (cursor.moveToNext());
			}

			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	// moves the afw_profile row into afw_profile_new, storing the accounts as a JSON array
	@SuppressLint("Range")
	private void updateAfwTable(final SQLiteDatabase db){
		// Moves afw_profile into afw_profile_new: only the first row is read, its accounts text
		// becomes a JSON array, and afw_account_mode is set to a fixed string. An empty
		// afw_profile leaves existingValue null, so the new table stays empty.
		LogUtil.debug(TAG, "updateAfwTable-begin");
		String where = null;
		String[] whereArgs = null;
		Cursor afwCursor = db.query("afw_profile", null, where, whereArgs, null, null, null);

		ContentValues existingValue = null;
		if (afwCursor != null) {
			if (afwCursor.moveToFirst()) {
				int enableAfw = afwCursor.getInt(afwCursor.getColumnIndex("enableAfw"));
				String accountsList = afwCursor.getString(afwCursor.getColumnIndex("accounts"));
				JSONArray jsonArray = new JSONArray();
				if (StringUtils.isNotBlank(accountsList)) {
					// Strips every opening and closing bracket character, then splits on commas
					// without trimming. Example: [alpha, beta] becomes alpha, beta and then the
					// JSON array ["alpha"," beta"], keeping the leading space. A blank accounts
					// value gives an empty array.
					String replacedStr = accountsList.replaceAll("[\\p{Ps}\\p{Pe}]","");
					String[] accountArray = replacedStr.split(",");
					for (String account : accountArray) {
						jsonArray.put(account);
					}
				}
				existingValue = new ContentValues();
				existingValue.put("enableAfw", enableAfw);
				existingValue.put("accounts", jsonArray.toString());
				existingValue.put("afw_account_mode", "GoogleAccount");
			}

			if (!afwCursor.isClosed()) {
				afwCursor.close();
			}
		}

		// The drop happens only after the values are copied and the cursor closed; the new table
		// is then created if step 34 has not already done so, and the saved row, if any, is
		// inserted.
		dropTable(db, "afw_profile");
		createAfwProfileNewTable(db);
		LogUtil.debug(TAG, "existingValue " + existingValue);
		if (existingValue != null) {
			long rowId = db.insertWithOnConflict("afw_profile_new", null,
			                                     existingValue, SQLiteDatabase.CONFLICT_REPLACE);
			LogUtil.info(TAG, "new updated rowId: " + rowId);
		}
		LogUtil.debug(TAG, "updateAfwTable-end");
	}

	/**
	 * For each genericvpn row needing a CA or user certificate check, copies a shared temp
	 * certificate file to a per-profile name in the app's files directory and stores the full path
	 * in ca_cert_path or user_cert_path, matched by profile_name.
	 */
	private void migrateGenericVpnKnoxCerts(final SQLiteDatabase db) {
		Cursor cursor = db.query("genericvpn", null, null, null, null, null, null);

		if (cursor != null) {
			try {
				boolean installed = false;

				// copy initial cer ca cert data for later update
				byte[] initialCaCert = null;

				// copy initial ssl cer user cert data for later update
				byte[] initialUserCert = null;

				if (cursor.moveToFirst()) {
					do {
						GenericVpnProfile gvp = new GenericVpnProfile(cursor);
						String folder = IdentityApplication.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();
						ContentValues cv = new ContentValues();

						if (gvp.requiresCaCertCheck()) {
							String caCertFileName = "ca_cert_knox_vpn_" + gvp.profileName + ".cer";
							String caCertPath = folder + File.separator + caCertFileName;
							cv.put("ca_cert_path", gvp.caCertPath = caCertPath);
							// Lazy read: the temp file is opened only when the first row needs it,
							// and later rows reuse the same bytes.
							if (initialCaCert == null) {
								initialCaCert = FileUtility.readFileBytes("telravio_cert_knox_vpn2_ca.cer");
							}
							FileUtility.saveFile(initialCaCert, caCertFileName);
						}

						// process user certs
						if (gvp.requiresUserCertCheck()) {
							String userCertfileName = "user_cert_knox_vpn_" + gvp.profileName + ".pfx";
							String userCertPath = folder + File.separator + userCertfileName;
							cv.put("user_cert_path", gvp.userCertPath = userCertPath);
							if (initialUserCert == null) {
								initialUserCert = FileUtility.readFileBytes("telravio_cert_knox_vpn2_user.pfx");
							}
							FileUtility.saveFile(initialUserCert, userCertfileName);
						}

						// update the vpn items with the cert paths
						if (gvp.requiresCaCertCheck() || gvp.requiresUserCertCheck()) {
							String where = "profile_name=?";
							String[] whereArgs = new String[]{gvp.profileName};
							int row = db.update("genericvpn", cv, where, whereArgs);
							LogUtil.debug(TAG, "update knox vpn :" + gvp.profileName + ", ret=" + row);
							installed = true;
						}
					}
					while (cursor.moveToNext());
				}

				// delete the temp files
				if (installed) {
					// Deleted only when a row was updated; with no matching rows the temp files
					// stay in place.
					FileUtility.deleteFile("telravio_cert_knox_vpn2_ca.cer");
					FileUtility.deleteFile("telravio_cert_knox_vpn2_user.pfx");
				}
			} catch (IOException e) {
				// The catch wraps the whole loop, so one IOException stops all later rows and
				// skips the temp file deletion, while rows already updated keep their new paths;
				// the cursor is still closed below.
				LogUtil.errorException(TAG, e);
			}
			cursor.close();
		}
	}

	/**
	 * Adds four cert name columns to the given table via addColumn; step 27 calls it for vpn and
	 * wifi before their cert migrations write these columns.
	 */
	private void addCertColumns(final SQLiteDatabase db, String table) {
		addColumn(db, "rootcertfilename", "TEXT", table);
		addColumn(db, "rootcertinstallname", "TEXT", table);

		addColumn(db, "usercertfilename", "TEXT", table);
		addColumn(db, "usercertinstallname", "TEXT", table);
	}

	//process for kiosk wifi profile
	private void migrateWifiCerts(final SQLiteDatabase db) {
		// Only wifi rows with target 1 are considered; each one with bit 0x40 set in securityType
		// gets per-ssid root and user cert names written back, and the shared temp root and client
		// certificate files are copied under those names.
		String where = "target=?";
		String[] whereArgs = new String[]{String.valueOf(1)};
		Cursor cursor = db.query("wifi", null, where, whereArgs, null, null, null);

		if (cursor != null) {
			try {
				boolean installed = false;

				// copy initial cer root cert data for later update
				byte[] initRootCert = null;

				// copy initial ssl cer user cert data for later update
				byte[] initUserCert = null;

				if (cursor.moveToFirst()) {
					do {
						WifiConfig config = new WifiConfig(cursor);
						// Bit test, not equality: 64 & 0x40 is 64 and qualifies, 80 (64 + 16) also
						// qualifies, while 16 & 0x40 is 0 and is skipped.
						int securityType = config.securityType & 0x40;
						if (securityType > 0) {
							config.rootCertInstallName = "ca_cert_device_wifi_" + config.ssid;
							config.rootCertFileName = config.rootCertInstallName + ".cer";

							config.userCertInstallName = "user_cert_device_wifi_" + config.ssid;
							config.userCertFileName = config.userCertInstallName + ".pfx";

							// update the wifi items with wifi/ca path
							ContentValues cv = new ContentValues();
							cv.put("usercertfilename", config.userCertFileName);
							cv.put("usercertinstallname", config.userCertInstallName);
							cv.put("rootcertfilename", config.rootCertFileName);
							cv.put("rootcertinstallname", config.rootCertInstallName);

							String whereArgs2 = "name=? AND target=? AND securitytype=?";
							// The WHERE repeats target and securitytype, so only this kind of row
							// for the ssid is updated and other rows with the same name are left
							// alone.
							String[] whereString2 = new String[]{config.ssid, String.valueOf(1), String.valueOf(config.securityType)};
							int row = db.update("wifi", cv, whereArgs2, whereString2);
							LogUtil.debug(TAG, "update wifi :" + config.ssid + ", ret=" + row);

							if (initRootCert == null) {
								initRootCert = FileUtility.readFileBytes("telravio_cert_root.cer");
							}
							FileUtility.saveFile(initRootCert, config.rootCertFileName);

							if (initUserCert == null) {
								initUserCert = FileUtility.readFileBytes("telravio_cert_wifi_client.pfx");
							}
							FileUtility.saveFile(initUserCert, config.userCertFileName);

							installed = true;
						}
					}
					while (cursor.moveToNext());
				}

				// delete the temp files
				if (installed) {
					// Both temp files are deleted here, including the root certificate that
					// migrateVpnCerts, run earlier in step 27, read and kept.
					FileUtility.deleteFile("telravio_cert_wifi_client.pfx");
					FileUtility.deleteFile("telravio_cert_root.cer");
				}
			} catch (IOException e) {
				LogUtil.errorException(TAG, e);
			}
			cursor.close();
		}
	}

	// process upgrade need for kiosk vpn profile
	private void migrateVpnCerts(final SQLiteDatabase db) {
		// For vpn rows of the two types named in the condition, writes per-displayName user and
		// root cert names and copies the shared temp client and root certificate files under those
		// names.
		Cursor cursor = db.query("vpn", null, null, null, null, null, null);

		if (cursor != null) {
			try {
				boolean installed = false;

				// copy initial cer root cert data for later update
				byte[] initRootCert = null;

				// copy initial ssl cer user cert data for later update
				byte[] initUserCert = null;

				if (cursor.moveToFirst()) {
					do {
						VpnConfiguration vc = new VpnConfiguration(cursor);
						// vpnType is used as an index into the enum's values(), so the stored
						// integer must be a valid ordinal of VpnType.
						VpnConfiguration.VpnType vpnType = VpnConfiguration.VpnType.values()[vc.vpnType];
						if (vpnType.ordinal() == VpnConfiguration.VpnType.IPSec.ordinal() ||
								vpnType.ordinal() == VpnConfiguration.VpnType.AnyConnect.ordinal()) {
							// user cert
							vc.userCertInstallName = "user_cert_device_vpn_" + vc.displayName;
							vc.userCertFileName = vc.userCertInstallName + ".pfx";

							// root cert
							vc.rootCertInstallName = "ca_cert_device_vpn_" + vc.displayName;
							vc.rootCertFileName = vc.rootCertInstallName + ".cer";

							ContentValues cv = new ContentValues();
							cv.put("usercertfilename", vc.userCertFileName);
							cv.put("usercertinstallname", vc.userCertInstallName);
							cv.put("rootcertfilename", vc.rootCertFileName);
							cv.put("rootcertinstallname", vc.rootCertInstallName);

							// update the vpn items with the cert names
							String where2 = "displayName=?";
							String[] whereString2 = new String[]{vc.displayName};
							int row = db.update("vpn", cv, where2, whereString2);
							LogUtil.debug(TAG, "update vpn " + vc.displayName + " , ret=" + row);

							if (initUserCert == null) {
								initUserCert = FileUtility.readFileBytes("telravio_cert_vpn_client.pfx");
							}
							FileUtility.saveFile(initUserCert, vc.userCertFileName);

							if (initRootCert == null) {
								initRootCert = FileUtility.readFileBytes("telravio_cert_root.cer");
							}
							FileUtility.saveFile(initRootCert, vc.rootCertFileName);

							LogUtil.debug(TAG, "copy cert file:" + vc.rootCertFileName + ", " + vc.userCertFileName);
							installed = true;
						}
					}
					while (cursor.moveToNext());
				}

				// delete the temp file
				if (installed) {
					// Only the client certificate temp file is deleted; the root certificate temp
					// file is left for migrateWifiCerts, which runs next in step 27.
					FileUtility.deleteFile("telravio_cert_vpn_client.pfx");
				}
			} catch (IOException ex) {
				LogUtil.errorException(TAG, ex);
			}
			cursor.close();
		}

	}

	/**
	 * For each enterprise_vpn row whose auth_method is not 2, copies a shared CA temp file to a
	 * per-name .cer file and stores its full path in ca_cert_path; rows are matched on name.
	 */
	@SuppressLint("Range")
	private void migrateEnterpriseVpnKnoxCerts(final SQLiteDatabase db) {
		Cursor cursor;

		cursor = db.query("enterprise_vpn", null, null, null, null, null, null);

		if (cursor != null) {
			try {
				boolean installed = false;
				// copy initial ca cert data for later update
				byte[] initialRootCert = null;

				// copy initial user cert data for later update
				byte[] initialUserCert = null;

				if (cursor.moveToFirst()) {
					do {
						int authType = cursor.getInt(cursor.getColumnIndex("auth_method"));

						if (authType == 2) {
							// continue inside a do-while jumps to the moveToNext() condition, so
							// rows with auth_method 2 are skipped without ending the loop.
							continue;
						}

						String name = cursor.getString(cursor.getColumnIndex("name"));

						// root cert
						String rootCertFileName = "ca_cert_knox_vpn_" + name + ".cer";

						if (initialRootCert == null) {
							initialRootCert = FileUtility.readFileBytes("telravio_cert_knox_vpn_ca.pfx");
						}
						FileUtility.saveFile(initialRootCert, rootCertFileName);

						ContentValues cv = new ContentValues();
						String folder = IdentityApplication.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();
						cv.put("ca_cert_path", folder + File.separator + rootCertFileName);

						// Only auth_method 1 also gets a user certificate copy and path; any other
						// value besides 2 receives the CA path alone.
						if (authType == 1) {
							// user cert
							String userCertFileName = "user_cert_knox_vpn_" + name + ".pfx";
							cv.put("user_cert_path", folder + File.separator + userCertFileName);

							if (initialUserCert == null) {
								initialUserCert = FileUtility.readFileBytes("telravio_cert_knox_vpn_user.pfx");
							}
							FileUtility.saveFile(initialUserCert, userCertFileName);
						}

						String where = "name=?";
						String[] whereArgs = new String[]{name};
						int row = db.update("enterprise_vpn", cv, where, whereArgs);
						LogUtil.debug(TAG, "update knox vpn :" + name + ", ret=" + row);
						installed = true;
					}
					while (cursor.moveToNext());
				}

				// delete the temp files
				if (installed) {
					FileUtility.deleteFile("telravio_cert_knox_vpn_ca.pfx");
					FileUtility.deleteFile("telravio_cert_knox_vpn_user.pfx");
				}
			} catch (IOException ex) {
				LogUtil.errorException(TAG, ex);
			}
			cursor.close();
		}
	}

	//Update protocolType in wifi table for all records
	private static void updateEapProtocolTypes(final SQLiteDatabase db) {
		// Copies the EAP method of each matching system wifi network into protocoltype. It exits
		// early when WifiManagerUtils.isSupported() is false; otherwise, for each database
		// network, it scans getConfiguredNetworks() for the same SSID and reads the eap value by
		// reflection through a nested class looked up by name, writing only a String result by
		// name.
		if (!WifiManagerUtils.isSupported()) {
			LogUtil.warn(TAG, "don't support enterprise wifi, can't updateEapProtocolType");
			return;
		}

		try {
			List<WifiConfig> databaseNetworks = readAllWifiConfigs(db);

			// Uses the static appContext set by the constructor, which has run by the time
			// SQLiteOpenHelper calls onUpgrade.
			WifiManager wifiMgr = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> wifiConfigs = wifiMgr.getConfiguredNetworks();

			if (wifiConfigs != null) {
				Object EAP = null;
				Field EAPField = null;
				for (WifiConfig dbConfig : databaseNetworks) {
					for (WifiConfiguration wc : wifiConfigs) {
						// Clearing EAP on each non-matching network keeps a value read for one
						// database network from being written to the next one.
						if (!WifiProfileManager.isSameSsid(wc.SSID, dbConfig.getSsid())) {
							EAP = null;
							continue;
						}
						// read the eap value of the matching system network through the hidden EnterpriseField class
						try {
							// The nested class, the eap field and the value method are looked up
							// on every match; if the nested class is absent, control falls through
							// to EAP = null and break, so nothing is written for that network.
							Class[] wcClass = WifiConfiguration.class.getClasses();
							Class myClass = null;
							for (Class wClass : wcClass) {
								if (wClass.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField")) {
									myClass = wClass;
									break;
								}
							}
							boolean expNull = myClass == null;
							for (Field f : WifiConfiguration.class.getFields()) {
								if (f.getName().trim().equals("eap")) {
									EAPField = f;
									break;
								}
							}
							Method method = null;
							Method[] methods = expNull ? new Method[0] : myClass.getMethods();
							for (Method m : methods) {
								if (m.getName().trim().equals("value")) {
									method = m;
									break;
								}
							}
							// On success, break leaves the inner loop with EAP set, skipping the
							// EAP = null below.
							if (!expNull) {
								EAP = method.invoke(EAPField.get(wc), null);
								break;
							}
						} catch (IllegalArgumentException iae) {
							LogUtil.error(TAG, iae.getMessage());
						} catch (IllegalAccessException iaccessE) {
							LogUtil.error(TAG, iaccessE.getMessage());
						} catch (InvocationTargetException invocationTargetException) {
							LogUtil.error(TAG, invocationTargetException.getMessage());
						}
						// Reached after a reflection exception or when the nested class was not
						// found: the first matching network ends the search either way.
						EAP = null;
						break;
					}

					// instanceof already excludes null; only String values reach protocoltype.
					if (EAP != null && EAP instanceof String) {
						ContentValues cv = new ContentValues();
						cv.put("protocoltype", (String) EAP);
						updateWifiByName(db, dbConfig.getSsid(), "wifi", cv);
					}
				}
			}
		} catch (SecurityException e) {
			// A SecurityException from the system calls abandons the whole update with a warning,
			// and the upgrade continues with the next step.
			LogUtil.warn(TAG, "Problems configuring wifi list: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Loads every wifi row, ordered by name, into WifiConfig objects; an empty table yields an
	 * empty list. Static so the static markWifiErrorConfigs and updateEapProtocolTypes can use it.
	 */
	private static List<WifiConfig> readAllWifiConfigs(SQLiteDatabase db) {
		List<WifiConfig> wifiList = new ArrayList<>();

		String where = null;
		String[] whereArgs = null;

		Cursor cursor = db.query(
				"wifi",
				null,
				where,
				whereArgs,
				null,
				null,
				"name");

		if (cursor.moveToFirst()) {
			do {
				WifiConfig config = new WifiConfig(cursor);

				wifiList.add(config);

			} while (cursor.moveToNext());
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}

		return wifiList;
	}

	/**
	 * Returns all profile rows of type 11 as SimplePolicy objects, with policyresult and
	 * policysupport true only when stored as integer 1; the same mapping as queryProfilePolicies,
	 * fixed to one type.
	 */
	@SuppressLint("Range")
	private static List<SimplePolicy> getWifiPolicies(SQLiteDatabase db) {
		LogUtil.debug(TAG, "getWifiPolicies--->Begin");
		List<SimplePolicy> policies = new ArrayList<>();
		Cursor cursor = db.query("profile", null, "profiletype=?", new String[]{String.valueOf(11)}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					SimplePolicy simplePolicy = new SimplePolicy();
					simplePolicy.policyKey = cursor.getInt(cursor.getColumnIndex("policykey"));
					simplePolicy.policyValue = cursor.getString(cursor.getColumnIndex("policyvalue"));
					simplePolicy.policyResult = cursor.getInt(cursor.getColumnIndex("policyresult")) == 1;
					simplePolicy.policyCategory = cursor.getInt(cursor.getColumnIndex("profiletype"));
					simplePolicy.policySupported = cursor.getInt(cursor.getColumnIndex("policysupport")) == 1;
					policies.add(simplePolicy);
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		LogUtil.debug(TAG, "Policies count returned" + policies.size());
		return policies;
	}

	//update SSID and SecurityType for wifi policy 226 for all records
	private static void updateWifiPolicyValues(final SQLiteDatabase db) {
		// Rewrites the comma-joined value of profile key 226 as JSON. When the last part is Open
		// it is the SecurityType and everything before it is the SSID; otherwise the last part is
		// Password, the one before SecurityType and the rest SSID. Example: Home,Net,WPA,pw gives
		// SSID Home,Net, SecurityType WPA, Password pw.
		LogUtil.debug(TAG, "updateWifiPolicies--->Begin");
		List<SimplePolicy> simplePolicyList = getWifiPolicies(db);
		// One JSONObject serves the whole loop; policykey is the primary key of profile, so at
		// most one row can carry key 226.
		JSONObject jobj = new JSONObject();
		for (SimplePolicy policy : simplePolicyList) {
			if (226 == policy.policyKey) {
				StringBuilder ssidStr = new StringBuilder();
				String[] strValues = policy.policyValue.split(",");
				int count = strValues.length;

				try {

					// With a single part the loop only sets SecurityType (for Open) or Password,
					// and no SSID is written.
					if (strValues[count - 1].equals("Open")) {
						for (int i = 0; i < count; i++) {
							if (i == count - 1) {
								jobj.put("SecurityType", strValues[i]);
							} else if (i == count - 2) {
								ssidStr.append(strValues[i]);
								jobj.put("SSID", ssidStr);
							} else {
								ssidStr.append(strValues[i] + ",");
							}
						}
					} else {
						for (int i = 0; i < count; i++) {
							if (i == count - 1) {
								jobj.put("Password", strValues[i]);
							} else if (i == count - 2) {
								jobj.put("SecurityType", strValues[i]);
							} else if (i == count - 3) {
								ssidStr.append(strValues[i]);
								jobj.put("SSID", ssidStr);
							} else {
								ssidStr.append(strValues[i] + ",");
							}
						}
					}

					LogUtil.debug(TAG, "updateWifiPolicies--->jobj=" + jobj.toString());
					ContentValues cv = new ContentValues();
					cv.put("policyvalue", jobj.toString());
					updateRecord(db, "profile", cv, "policykey=?", new String[]{String.valueOf(policy.policyKey)});
					LogUtil.debug(TAG, "updateWifiPolicies--->End");
				} catch (JSONException e) {
					LogUtil.debug(TAG, e.getMessage());
				}
			}
		}
	}

	// moves passcode policies (profile type 8) from the old keys 91-101 to the new keys 300-310
	@SuppressLint("Range")
	private void convertOldPasscodePolicyNames(final SQLiteDatabase db) {
		// Reads every profile type 8 row, deletes them all, then reinserts each with keys 91 to
		// 101 moved one for one onto 300 to 310, e.g. 95 becomes 304; any other key is logged and
		// reinserted unchanged.
		LogUtil.debug(TAG, "convertOldPasscodePolicyNameToNew-begin");
		List<SimplePolicy> tempPolicies = new ArrayList<SimplePolicy>();
		String path = "profiletype=?";
		Cursor cursor = db.query("profile", null, path,
		                         new String[]{String.valueOf(8)}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					SimplePolicy simplePolicy = new SimplePolicy();
					simplePolicy.policyKey = cursor.getInt(cursor.getColumnIndex("policykey"));
					simplePolicy.policyValue = cursor.getString(cursor.getColumnIndex("policyvalue"));
					simplePolicy.policyResult = cursor.getInt(cursor.getColumnIndex("policyresult")) == 1 ? true : false;
					simplePolicy.policyCategory = cursor.getInt(cursor.getColumnIndex("profiletype"));
					simplePolicy.policySupported = cursor.getInt(cursor.getColumnIndex("policysupport")) == 1 ? true : false;
					tempPolicies.add(simplePolicy);
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}

		// The delete comes before the reinserts so no old key survives; with policykey as the
		// primary key, CONFLICT_REPLACE on reinsert overwrites any row of another type that
		// already holds the new key.
		db.delete("profile", path, new String[]{String.valueOf(8)});

		for (SimplePolicy policy : tempPolicies) {
			int key = policy.policyKey;
			if (91 == key) {
				policy.policyKey = 300;
			} else if (92 == key) {
				policy.policyKey = 301;
			} else if (93 == key) {
				policy.policyKey = 302;
			} else if (94 == key) {
				policy.policyKey = 303;
			} else if (95 == key) {
				policy.policyKey = 304;
			} else if (96 == key) {
				policy.policyKey = 305;
			} else if (97 == key) {
				policy.policyKey = 306;
			} else if (98 == key) {
				policy.policyKey = 307;
			} else if (99 == key) {
				policy.policyKey = 308;
			} else if (100 == key) {
				policy.policyKey = 309;
			} else if (101 == key) {
				policy.policyKey = 310;
			} else {
				LogUtil.debug(TAG, "unknow passcode key name: " + policy.policyKey);
			}
			//insert back
			LogUtil.debug(TAG, "insertWithOnConflict: " + db.insertWithOnConflict("profile", null, policy.toContentValues(),
			                                                                      SQLiteDatabase.CONFLICT_REPLACE));
		}
		LogUtil.debug(TAG, "convertOldPasscodePolicyNameToNew-end");
	}

	/**
	 * Moves afw_certs rows whose alias is one of two fixed names into zso_cert: each row becomes a
	 * ZsoConfig, status slot 3 inherits the AFW status for PENDING, APPLIED and ERROR, slots 1 and
	 * 2 are set to 4, and after the insert the source row is deleted by _id.
	 */
	private void migrateAfwCertsToZso(final SQLiteDatabase db) {
		String selection = "alias=? OR alias=?";
		String[] selectionArgs = new String[]{"Cloud Service ZSO CA Certificate", "Cloud Service ZSO Certificate"};

		Cursor cursor = db.query("afw_certs", null, selection, selectionArgs, null, null, null, null);
		if (cursor != null) {
			// moveToNext from the initial position before the first row visits every row, and an
			// empty result skips the loop entirely.
			while (cursor.moveToNext()) {
				AfwCert afwCert = new AfwCert(cursor);

				ZsoConfig zsoCert = new ZsoConfig(cursor, true /*fromAfw*/);

				// carry over the AFW status, only these 3 situations
				switch(afwCert.status)
				{
					// Statuses other than these three leave slot 3 at whatever ZsoConfig set when
					// it was built from the cursor.
					case PENDING:
						zsoCert.setStatus(3, 0);
						break;
					case APPLIED:
						zsoCert.setStatus(3, 1);
						break;
					case ERROR:
						zsoCert.setStatus(3, 3);
						break;
					default:
						break;
				}

				// insert into DB
				zsoCert.setStatus(1, 4);
				zsoCert.setStatus(2, 4);
				ContentValues cv = zsoCert.getDescription();
				// CONFLICT_REPLACE overwrites a zso_cert row that already has the same primary key
				// instead of failing the insert.
				db.insertWithOnConflict("zso_cert", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

				// delete AFW cert from DB
				db.delete("afw_certs", "_id=?", new String[]{afwCert.id});
			}

			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	//insert the sub-value in to the sub-table
	private void insertPolicySubValues(final SQLiteDatabase db) {
		// Only on devices where isSafeDevice() is true: splits the values of profile keys 816 and
		// 817 (type 12) on commas and stores each piece as its own policy_subValue_table row
		// carrying the parent key and its policyResult.
		if (SamsungAgentManager.getInstance().isSafeDevice()) {

			List<SimplePolicy> policyList = getPoliciesByType(db, 12);
			for (SimplePolicy policy : policyList) {
				if (816 == policy.policyKey || 817 == policy.policyKey) {
					int maxNum = 0;
					String[] subValues = null;
					// StringUtils.split treats adjacent commas as one and drops empty pieces,
					// returning null for a null value: a,b,,c yields three rows, while a null
					// value yields none.
					subValues = StringUtils.split(policy.policyValue, ",");

					if (subValues != null) {
						maxNum = subValues.length;
						LogUtil.debug(TAG, "size " + maxNum);
						for (int i = 0; i < maxNum; i++) {
							ContentValues cv = new ContentValues();
							cv.put("policykey", policy.policyKey);
							cv.put("policy_subvalue", subValues[i]);
							// policyResult is a boolean, which SQLite stores as 1 or 0 in the
							// INTEGER column.
							cv.put("policy_subvalue_status", policy.policyResult);


							//insert to sub-table
							db.insertWithOnConflict("policy_subValue_table", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
						}
					}
				}
			}
		}
	}

	/**
	 * Changes profile key 5012 of type 4 from value 69632 to 65536; the stored TEXT '69632'
	 * matches the string argument, and the new integer is stored under TEXT affinity as '65536'.
	 */
	private void updatePasswordQualityForKnox(final SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put("policyvalue", 65536);
		int cnt = db.update("profile", cv, "policykey=? AND profiletype=? AND policyvalue=?",
		                    new String[]{String.valueOf(5012), String.valueOf(4), String.valueOf(69632)});
		LogUtil.debug(TAG, "Update the password quality for knox " + cnt);
		// The flag is set only when at least one row changed, so databases without that stored
		// value leave preferences untouched.
		if (cnt > 0) {
			//means policy is changed, so set the flag for passcode trigger.
			PrefUtils.setBoolean("KNOX_PASSCODE_POLICY_CHANGED", true);
		}
	}

	private static long updateWifiByName(SQLiteDatabase db, String name, String tableName, ContentValues cv) {
		// Matches the name column of the given table and returns updateRecord's result.
		return updateRecord(db, tableName, cv, "name=?", new String[]{name});
	}

	private static long updateRecord(SQLiteDatabase db, String tableName, ContentValues cv, String path, String[] pathValues) {
		// Holds the number of rows db.update changed, or -1 when the update threw; any exception
		// is logged, not rethrown, so callers go on with the next row.
		long rowId = -1;
		try {
			rowId = db.update(tableName, cv, path, pathValues);
		} catch (Exception e) {
			LogUtil.warnWithCause(TAG, "Error on DB update", e);
		}
		return rowId;
	}

	private void addColumnWithDefault(SQLiteDatabase db, String column, String columnType, String tableName,
	                                  String defaultVal) {
		// The default clause is appended as given and nothing is caught, so an SQLException, such
		// as for a column that already exists, propagates out of onUpgrade and the framework's
		// upgrade transaction is not committed.
		db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + column + " " + columnType + " " + defaultVal + ";");
		LogUtil.debug(TAG, "adding column to " + tableName + " column name:" + column);
	}

	private void addColumn(SQLiteDatabase db, String column, String columnType, String tableName) {
		try {
			// A failing ALTER, such as for a duplicate column or a missing table, is logged as a
			// warning and ignored, so the rest of the step still runs.
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + column + " " + columnType + ";");
			LogUtil.debug(TAG, "adding column to " + tableName + " column name:" + column);
		} catch (SQLException e) {
			LogUtil.warn(TAG, e.getMessage());
		}
	}

	private void dropTable(SQLiteDatabase db, String tableName) {
		// IF EXISTS makes dropping a missing table a no-op.
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
	}

	public SimplePolicy getProfilePolicy(SQLiteDatabase db, int profileType, int policyKey) {
		// Returns the first matching row or null; policykey is the primary key, so at most one row
		// can match anyway.
		List<SimplePolicy> policies = queryProfilePolicies(db, "profiletype=? AND policykey=?",
		                                                   new String[]{String.valueOf(profileType), String.valueOf(policyKey)});
		LogUtil.debug(TAG, "getProfilePoliciesSAFE " + profileType + " name: " + policyKey + " size: " + policies.size());
		return policies.size() > 0 ? policies.get(0) : null;
	}

	public List<SimplePolicy> getPoliciesByType(SQLiteDatabase db, int profileType) {
		LogUtil.debug(TAG, "Policies type queries" + profileType);
		// Returns every profile row of one type, or an empty list when none match.
		return queryProfilePolicies(db, "profiletype=?", new String[]{String.valueOf(profileType)});
	}

	@SuppressLint("Range")
	public List<SimplePolicy> queryProfilePolicies(SQLiteDatabase db, String where, String[] whereArgs) {
		List<SimplePolicy> policies = new ArrayList<>();
		Cursor cursor = db.query("profile", null, where, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					SimplePolicy simplePolicy = new SimplePolicy();
					simplePolicy.policyKey = cursor.getInt(cursor.getColumnIndex("policykey"));
					simplePolicy.policyValue = cursor.getString(cursor.getColumnIndex("policyvalue"));
					// getInt on a NULL column yields 0, so rows without policyresult or
					// policysupport read as false; only the integer 1 counts as true.
					int result = cursor.getInt(cursor.getColumnIndex("policyresult"));
					boolean supported = false;
					simplePolicy.policyResult = result == 1;
					simplePolicy.policyCategory = cursor.getInt(cursor.getColumnIndex("profiletype"));
					if (cursor.getInt(cursor.getColumnIndex("policysupport")) == 1) {
						supported = true;
					}
					simplePolicy.policySupported = supported;
					policies.add(simplePolicy);
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		LogUtil.debug(TAG, "Policies count returned" + policies.size());
		return policies;
	}

	/**
	 * Synchronized on this helper instance; unlike readAllWifiConfigs it takes filter and order
	 * arguments and checks the cursor for null.
	 */
	synchronized List<WifiConfig> queryWifiConfigs(SQLiteDatabase db, String where, String[] whereArgs, String orderBy) {
		LogUtil.debug(TAG, "table: wifiwhere" + where + "whereArgs" + Arrays.toString(whereArgs));
		List<WifiConfig> wifiList = new ArrayList<>();
		Cursor cursor = db.query("wifi", null, where, whereArgs, null, null, orderBy);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					wifiList.add(new WifiConfig(cursor));
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return wifiList;
	}

}
