/*
 * Gives the app one shared, writable SQLite database and a set of read and write helpers for its
 * tables, such as policy profiles, client policies, VPN and Wi-Fi settings, Knox commands and
 * status, certificates, apps and pending notifications. Callers get the single instance through
 * getInstance or getInstanceForContext. The first call opens the database through DatabaseHelper
 * and keeps it in static fields that every later call uses. Read helpers run a query, turn each
 * row into a model object through its cursor constructor or ParserUtils, close the cursor, and
 * return a list or map, which is empty when nothing matches. Writes go through shared insert,
 * update and delete helpers, many of which replace on conflict. Most methods are synchronized on
 * the instance, so calls that nest inside one another re-enter the same lock.
 */
package app.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import app.appmanager.MobileApp;
import app.appmanager.WebApp;
import app.browser.CbeUtils;
import app.device.model.DeviceInfo;
import app.knox.cert.KnoxCertificateRecord;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import app.notification.NotificationController;
import app.otp.OtpAccountManager;
import app.policy.AppPolicyEntry;
import app.policy2.Policy;
import app.policy6.BuildInfo;
import app.policy6.MdmSettings;
import app.policy7.ContainerAppRegistry;
import app.sso.SsoAppRecords;
import app.util.SimplePolicy;
import app.vpn.VpnConfiguration;
import app.vpn4.GenericVpnProfile;
import app.wifi.WifiConfig;
import afw.certificate.AfwCert;
import email.EmailAccount;
import exchange.ExchangeAccount;
import notification.BaseNotification;
import policy.handler.ZsoConfig;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.db.DefaultConfigProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Each read helper closes its cursor before returning, except queryCursor, queryTable,
 * queryWithBuilder and getKioskCursor, which hand an open cursor to the caller.
 */
public final class DBAdapter
{
	/**
	 * Set once by the first getInstance or getInstanceForContext call and never cleared, so every
	 * caller shares one adapter.
	 */
	private static DBAdapter    Instance = null;
	/**
	 * Static, so the open database outlives any one context. It stays null if the constructor
	 * could not resolve a context.
	 */
	private static SQLiteDatabase   m_DBInstance;
	private static DatabaseHelper   m_DBOpenHelper;

	/**
	 * Opens the database only while either static field is still null, so a second construction
	 * reuses the open handle instead of opening another.
	 */
	private DBAdapter(Context context)
	{
		if (m_DBOpenHelper == null || m_DBInstance == null) {
			if (context == null) {
				// With no caller context, the application singleton supplies one. If that is also
				// null, the fields below are left unset.
				context = IdentityApplication.getInstance();
			} else if (context.getApplicationContext() != null) {
				// Keeps the application-wide context rather than the caller's, so the helper does
				// not hold on to an Activity or Service.
				context = context.getApplicationContext();
			}

			if (context != null) {

				m_DBOpenHelper = new DatabaseHelper(context);
				// Opened once and then used for every query, insert, update, delete and
				// transaction in this class.
				m_DBInstance   = m_DBOpenHelper.getWritableDatabase();
			}
		}
	}
	
	 
	/**
	 * The first call wins and passes a null context, so the constructor falls back to the
	 * application instance.
	 */
	public static synchronized DBAdapter getInstance()
	{
		if (Instance == null) {
			Instance = new DBAdapter(null);
		}
		return Instance;
	}

	/**
	 * The context is used only when no instance exists yet. Once one exists, the argument is
	 * ignored and the existing adapter is returned.
	 */
	public static synchronized DBAdapter getInstanceForContext(Context context)
	{
		if (Instance == null) {
			Instance = new DBAdapter(context);
		}
		return Instance;
	}

	 
	/**
	 * Static and does not use m_DBInstance. The enrollment state is written as a
	 * config_key/config_value row through a content provider insert, and the state number is
	 * stored as its string form.
	 */
	public static synchronized void saveEnrollmentType(Context context)
	{
		ContentValues cv = new ContentValues();
		cv.put("config_key", "ENROLLMENT_TYPE");
		cv.put("config_value", String.valueOf(MdmSettings.getInstance(context).getEnrollmentState()));

		// Debug builds go through ConfigProvider and other builds through DefaultConfigProvider,
		// so the row lands in whichever provider the build type exposes.
		if(BuildInfo.isDebugBuild()){
			IdentityApplication.getInstance().getContentResolver().insert(ConfigProvider.getConfigAllUri(), cv);
		}else{
			IdentityApplication.getInstance().getContentResolver().insert(DefaultConfigProvider.getConfigAllUri(), cv);
		}

	}

	 
	/**
	 * Matches on policykey only, so a key stored under several profiletype values has all of those
	 * rows updated. Returns the number of rows changed, 0 when the key is absent.
	 */
	public synchronized int updatePolicy(int key, ContentValues values)
	{
		LogUtil.debug("DBAdapter", "Policy update called on key value"+key);
		int rows = m_DBInstance.update("profile", values, "policykey=?", new String[]{String.valueOf(key)});
		LogUtil.debug("DBAdapter", "Policy table update called and rows affected are :"+rows);
		return rows;
		
	}
	
	 
	/**
	 * Range lint is suppressed because getColumnIndex results are used directly, so each named
	 * column must exist in app_whitelist.
	 */
	@SuppressLint("Range")
	public synchronized List<ContainerAppRegistry.AppEntry> getWhitelistedApps(Integer appSource)
	{
		// Rows with status 2 are always excluded, whatever source is asked for.
		String condition = "status<> 2";

		String[] conditionArgs  = null;
		// A null appSource returns entries from every source. Otherwise the source=? filter is
		// added, for example appSource 1 gives "status<> 2 and source=?" with arg "1".
		if (appSource != null) {
			condition   = condition + " and source=?";
			conditionArgs = new String[] {appSource.toString()};
		}

		List<ContainerAppRegistry.AppEntry> list = new ArrayList<ContainerAppRegistry.AppEntry>();
		Cursor cur = m_DBInstance.query("app_whitelist", null, condition, conditionArgs, null, null, null);
		if (cur != null) {
			if (cur.moveToFirst()) {	
				do {
					ContainerAppRegistry.AppEntry appEntry = new ContainerAppRegistry.AppEntry();
					appEntry.packageName = cur.getString(cur.getColumnIndex("package_name"));
					appEntry.appName = cur.getString(cur.getColumnIndex("app_name"));
                    // Empty or null app names fall back to the package name, so a row ("com.x",
                    // "") yields appName "com.x".
                    if (TextUtils.isEmpty(appEntry.appName)) {
                        appEntry.appName = appEntry.packageName;
                    }
					appEntry.source = cur.getInt(cur.getColumnIndex("source"));
					list.add(appEntry);
				} while (cur.moveToNext());
			}
			if (!cur.isClosed()) {
				cur.close();
			}
		}
		return list;
	}

	 
	/**
	 * A null rowKey returns 0 without touching the database. Otherwise it returns the number of
	 * webapp rows updated.
	 */
	public synchronized long updateWebAppUserAgent(String rowKey, boolean userAgent)
	{
		long result = 0;
		if (rowKey != null) {
			ContentValues cv = new ContentValues();
			cv.put("user_agent", CbeUtils.boolToInt(userAgent));
			result = updateTable("webapp", cv, "rowkey=?", new String[]{rowKey});
		}
		return result;
	}

	 
	public synchronized long updateNotification(ContentValues cv)
	{
		// Replaces any row that conflicts with the new one. insertWithConflict turns a failure
		// into -1 instead of an exception.
		long result = insertWithConflict("pending_notification_table", cv, SQLiteDatabase.CONFLICT_REPLACE);
		LogUtil.debug("DBAdapter", "updateNotification: "+result);
		return result;
	}

	/**
	 * Returns the rowkey of every webapp row whose user_agent column is 1, or an empty list when
	 * there are none.
	 */
	@SuppressLint("Range")
	public synchronized List<String> getWebAppRowKeys()
	{
		List<String> keyList = new ArrayList<String>();

		String []columns = {"rowkey"};

		Cursor c = queryCursor("webapp",
				columns,
				"user_agent=?",
				new String[]{
					String.valueOf(1)
				}, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					String rowKey = c.getString(c.getColumnIndex("rowkey"));
					keyList.add(rowKey);
				} while(c.moveToNext());
			}
			if (!c.isClosed()) {
				c.close();
			}
		}
		return keyList;
	}

	 
	public synchronized long updateWebAppShortcut(String rowKey, boolean shortcut)
	{
		long result = 0;
		if (rowKey != null) {
			ContentValues cv = new ContentValues();
			// Unlike updateWebAppUserAgent, the Boolean goes straight into ContentValues without
			// CbeUtils.boolToInt.
			cv.put("is_shortcut_created", shortcut);
			result = updateTable("webapp", cv,
					"rowkey=?", new String[]{rowKey});
			LogUtil.debug("DBAdapter", "updateWebAppShortCut in db:"+result + shortcut);
		}
		return result;
	}

	 
	/**
	 * Not synchronized. It builds a ZsoConfig from the first row whose iscacert flag matches ("1"
	 * for CA, "0" otherwise) and returns null when no row matches.
	 */
	public ZsoConfig getZsoCert(boolean forCaCert)
	{
		ZsoConfig cliCertDef = null;
		String[] columns = null;
		String  condition = "iscacert=?";
		String  conditionArgs[] = { forCaCert ? "1" : "0" };
		Cursor cursor = m_DBInstance.query("zso_cert", columns, condition, conditionArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				cliCertDef = new ZsoConfig(cursor);
			}
			if (!cursor.isClosed()) cursor.close();
		}
		return cliCertDef;
	}

	 
	public List<ZsoConfig> getAllZsoCerts()
	{
		List<ZsoConfig> zsoCertList = new ArrayList<ZsoConfig>();
		Cursor cursor = m_DBInstance.query("zso_cert", null, null, null, null, null, null);
		if (cursor != null) {
			// moveToNext from the initial position visits every row and simply ends on an empty
			// cursor, so no separate moveToFirst check is needed.
			while (cursor.moveToNext()) {
				zsoCertList.add(new ZsoConfig(cursor));
			}
			if (!cursor.isClosed()) cursor.close();
		}
		return zsoCertList;
	}

	 
	public void saveZsoCert(ZsoConfig cliCertDef)
	{
		// The ZsoConfig's description values form the row. A conflicting row is replaced, and
		// failures are logged rather than thrown.
		insertWithConflict("zso_cert", cliCertDef.getDescription(),SQLiteDatabase.CONFLICT_REPLACE);
	}

	 
	/**
	 * Removes every zso_cert row with the given CA flag. The deleted count is only logged.
	 */
	public void deleteZsoCertsByCa(boolean ca)
	{
		StringBuilder where = new StringBuilder();
		where.append("iscacert").append("=?");
		LogUtil.debug("DBAdapter", "deleteZsoCert, number of rows deleted: "
		    +deleteRows("zso_cert", where.toString(), new String[]{ca? "1":"0"}));

	}

	 
	/**
	 * Removes at most the row with the given _id, passed as a bound string argument.
	 */
	public void deleteZsoCert(String rowId)
	{
	    StringBuilder where = new StringBuilder();
	    where.append("_id").append("=?");
	    LogUtil.debug("DBAdapter", "deleteZsoCert, number of rows deleted: "
	        +deleteRows("zso_cert", where.toString(), new String[]{rowId}));
	}

	public String getDatabasePath()
	{
		return m_DBInstance.getPath();
	}

	 
	/**
	 * Skips the insert and returns -1 when any knox_command row of this type exists, whatever its
	 * parameter, because the check passes a null param. Otherwise it returns the creation
	 * timestamp used for the row, not the row id.
	 */
	public synchronized long insertKnoxCommand(final int type)
	{
		if (hasKnoxCommand(type, null)) {
			LogUtil.debug("DBAdapter", "Duplicate command found, skipped.");
			return -1;
		}
			
		
		long created = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("time_created", created);
		long rowId = m_DBInstance.insert("knox_command", null, values);
		LogUtil.debug("DBAdapter", "Insert knox command, id:" + rowId);
		return created;
	}
	 
	/**
	 * With a null param, any row of the type counts as a duplicate. A non-null param must also
	 * match command_parameter.
	 */
	public synchronized void insertKnoxCommandWithParam(final int type, final String param)
	{
		if (hasKnoxCommand(type, param)) {
			LogUtil.debug("DBAdapter", "Duplicate command found, skipped.");
			return;
		}
		long created = System.currentTimeMillis();
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("time_created", created);
		// An empty or null param leaves command_parameter unset in the new row.
		if (!TextUtils.isEmpty(param)) {
			cv.put("command_parameter", param);
		}
		long rowId = m_DBInstance.insert("knox_command", null, cv);
		LogUtil.debug("DBAdapter", "Insert knox command, id:" + rowId + ", param=" + param);
	}


	 
	/**
	 * Stamps profiletype into the caller's ContentValues, so the passed object is changed. A
	 * conflicting row is replaced.
	 */
	public synchronized void insertProfile(String profileTableName, ContentValues cv, int type, int key)
	{
		cv.put("profiletype", type);
		m_DBInstance.insertWithOnConflict(profileTableName, null, cv,SQLiteDatabase.CONFLICT_REPLACE);
	}

	 
	/**
	 * The policy is converted with toContentValues and replaces any conflicting row. Returns the
	 * row id, or -1 if the insert threw.
	 */
	public synchronized long insertClientPolicyProfile(Policy policy)
	{
		ContentValues cv = policy.toContentValues();
		return insertWithConflict("client_policy_profile_table", cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
	/**
	 * Each policy is inserted on its own without a transaction, so if one throws, rows written
	 * before it stay.
	 */
	public synchronized void insertPolicies(String policyTableName, List<SimplePolicy> profileList)
	{
		for (SimplePolicy policy : profileList) {
			insertPolicy(policyTableName, policy);
		}
	}

	 
	/**
	 * Plain insert with no conflict clause. SQLiteDatabase.insert reports errors by returning -1.
	 */
	public synchronized long insertRow(String table, ContentValues values)
	{
		return m_DBInstance.insert(table, null, values);
	}

	 
	/**
	 * Rows with status 2 are dropped by the query. The rest are split by route type: allow_enabled
	 * true keeps vpnRouteType 0, false keeps vpnRouteType 1, and any other route type is never
	 * returned.
	 */
	public synchronized List<GenericVpnProfile> getGenericVpns(boolean allow_enabled)
	{
		List<GenericVpnProfile> list = new ArrayList<GenericVpnProfile>();
		String where = "status!=?";
		String[] whereArgs = {Integer.toString(2)};
		Cursor cursor = m_DBInstance.query("genericvpn", null,
											where,
											whereArgs, null, null, null);
		if (cursor != null) {
		  if (cursor.moveToFirst()) {
		    do {
		      GenericVpnProfile vpn = new GenericVpnProfile(cursor);
		      if (allow_enabled && vpn.profileAttributes.vpnRouteType == 0) list.add(vpn);
		      if (!allow_enabled && vpn.profileAttributes.vpnRouteType == 1) list.add(vpn);
		    } while(cursor.moveToNext());
		  }
		  if (!cursor.isClosed()) { cursor.close(); }
		}
		return list;
	}
	
	 
	/**
	 * Returns the profile built from the first row whose profile_name matches, or null when none
	 * does.
	 */
	public synchronized GenericVpnProfile getGenericVpn(String vpnName){
   
    Cursor cursor = m_DBInstance.query("genericvpn",
        null,
        "profile_name=?",
        new String[]{vpnName}, null, null, null);
    
    GenericVpnProfile vpn = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        vpn = new GenericVpnProfile(cursor);
      }
      if (!cursor.isClosed()) { cursor.close(); }
    }
    
    return vpn;
	}

  /**
   * Names of genericvpn rows whose status is not 2. repairPerAppVpnTables uses these as the valid
   * targets for the "2" per-app tables.
   */
  @SuppressLint("Range")
  private synchronized List<String> getGenericVpnProfileNames()
  {
    List<String> vpnlist = new ArrayList<String>();
    String where = "status!=?";
    String[] whereArgs = {Integer.toString(2)};
    String[] columns = { "profile_name"};
    
    Cursor cursor = m_DBInstance.query("genericvpn", columns,
        where,
        whereArgs, null, null, null);
    
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          vpnlist.add(cursor.getString(cursor
              .getColumnIndex("profile_name")));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed())
      {
        cursor.close();
      }
    }
    return vpnlist;
  }
	
	 
	/**
	 * The caller's condition and args pass straight to the query, so a null condition returns
	 * every vpn row.
	 */
	public synchronized List<VpnConfiguration> getVpns(String condition, String[] args)
	{
		LogUtil.debug("DBAdapter", "table: vpn" + "where"+ condition + "whereArgs"+ args);
		List<VpnConfiguration> list = new ArrayList<VpnConfiguration>();
		Cursor cursor = m_DBInstance.query("vpn", null, condition, args, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					VpnConfiguration vpn = new VpnConfiguration(cursor);
					list.add(vpn);
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}
		return list;
	}
	
	// wifi-network related
	 
	public synchronized List<WifiConfig> getAllWifiNetworks() {
		// No filter, sorted by the name column. DatabaseHelper.queryWifiConfigs runs the query on
		// the shared database.
		String sortBy = "name";
		return m_DBOpenHelper.queryWifiConfigs(m_DBInstance, null, null, sortBy);
	}
	 
	public synchronized List<WifiConfig> getWifiNetworks(String condition, String[] args) {
		return m_DBOpenHelper.queryWifiConfigs(m_DBInstance, condition, args, null);
	}
	
	 
	/**
	 * Keeps every target 1 network, and a target 0 network only if no target 1 row has the same
	 * name. For example, "Office" stored with target 0 and 1 yields only its target 1 row, while
	 * "Guest" stored only with target 0 is kept.
	 */
	public synchronized List<WifiConfig> getTargetWifiNetworks() {
		String condition = "target=?  OR  (target=? AND name NOT IN (SELECT name from wifi where target=?))";
		String[] params   = new String[] {String.valueOf(1)
        				 ,String.valueOf(0)
        				 ,String.valueOf(1)
	    				};
		return getWifiNetworks(condition, params);
	}
	
	 
	/**
	 * Builds a WifiConfig from the first matching wifi row, or returns null when none matches.
	 */
	public synchronized WifiConfig getWifi(String condition, String[] args) {
		WifiConfig wifiConfig = null;
		Cursor cursor = m_DBInstance.query("wifi", null, condition, args, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				wifiConfig = new WifiConfig(cursor);
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}
		return wifiConfig;
	}
	
	 
	/**
	 * Null where and args delete every row of the table and return the count deleted.
	 */
	public synchronized int deleteAll(String table)
	{
		return m_DBInstance.delete(table, null, null);
	}
	
	 
	public synchronized int deleteRows(String table, String where, String[] whereArgs)
	{
		return m_DBInstance.delete(table, where, whereArgs);
	}
	
	 
	/**
	 * Deletes the client policy rows that match the caller's condition and returns the count.
	 */
	public synchronized int deleteClientPolicyProfiles(String condition, String[] args) {
		return deleteRows("client_policy_profile_table", condition, args);
	}
	
	 
	/**
	 * Not synchronized. It reports true when at least one knox_command row matches the type and,
	 * if param is non-null, the parameter.
	 */
	public boolean hasKnoxCommand(int type, String param)
	{
		boolean found = false;
		String where = "type=? ";
		String[] args = new String[] { Integer.toString(type) };
		if (param != null) {
			where += " AND command_parameter=?";
			args = new String[] { Integer.toString(type), param };
		}

		Cursor cursor = m_DBInstance.query("knox_command", null,
		                                   where, args, null, null, null);
		if (cursor != null) {
			found = cursor.moveToFirst();
			cursor.close();
		}
		
		return found;
	}
	
	
	 
	/**
	 * The nullColumnHack column lets an empty ContentValues still insert a row, with that column
	 * set to NULL.
	 */
	public synchronized long insertRowWithNullColumn(String table, String nullColumnHack, ContentValues values)
	{
		return m_DBInstance.insert(table, nullColumnHack, values);
	}

	/**
	 * Returns null when the query gives no cursor, unlike most readers here, which return an empty
	 * collection. Apps are keyed by package name, so rows sharing a package keep the last one
	 * read.
	 */
	public synchronized HashMap<String, MobileApp> getMobileApps(String[] columns,
	                                                             String where,
	                                                             String[] whereArgs,
	                                                             String sortKey) {
		Cursor cursor = queryTable("mobileapp", columns, where, whereArgs, sortKey);
		if (cursor != null) {
			HashMap<String, MobileApp> appsMap = new HashMap<>();
			while (cursor.moveToNext()) {
				MobileApp app = ParserUtils.cursorToApp(cursor);
				appsMap.put(app.packageName, app);
			}
			cursor.close();
			return appsMap;
		} else {
			return null;
		}
	}

	 
	/**
	 * A row whose stored JSON fails to parse is logged and skipped. Rows are keyed by policy key,
	 * so a repeated key keeps the last row read.
	 */
	public synchronized Map<String, Policy> getClientPolicyMap(String condition, String[] whereArgs)
	{
		Map<String,Policy> map = new HashMap<String, Policy> ();
		Cursor cursor = queryCursor("client_policy_profile_table", null,
		                             condition,  whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
				try{
					Policy policy = new Policy(cursor);
					String policyKey = policy.getPolicyKey();
					map.put(policyKey,policy);
				} catch (JSONException e) {
					LogUtil.error("DBAdapter","format saved in db incorrect " + e);
				}

				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}
		return map;
	}
	
	 
	/**
	 * Same as getClientPolicyMap, but keyed by each policy's uuid instead of its policy key.
	 */
	public synchronized Map<String, Policy> getClientPolicyMapByKeyG(String condition, String [] whereArgs)
	{
		Map<String,Policy> map = new HashMap<String, Policy> ();
		Cursor cursor = queryCursor("client_policy_profile_table", null,
		                            condition,  whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
				try{
					
					Policy policy = new Policy(cursor);
					String uuid = policy.getUuid();
					map.put(uuid,policy);

				} catch (JSONException e) {
					LogUtil.error("DBAdapter","format saved in db incorrect " + e);
				}

				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}
		return map;
	}

	 
	/**
	 * Updates every row of the given table whose name column equals policyName and returns the
	 * count.
	 */
	public synchronized long updateByName(String policyName, String policyTable, ContentValues values)
	{
		String[] whereArgs = {policyName};
		long rows = m_DBInstance.update(policyTable, values,
										"name=?", whereArgs);
		
		return rows;
	}

	 
	public synchronized long updateRows(String table , ContentValues values, String where, String[] whereArgs)
	{
		 return m_DBInstance.update(table, values, where, whereArgs);
	}


	 
	public synchronized void saveKnoxStatus(String parent, String key, int result)
	{
		ContentValues cv = new ContentValues();
		cv.put("knox_key", key);
		// A null parent is stored as an empty string, which getTopLevelKnoxStatuses looks up.
		if (parent == null) parent = "";
		cv.put("knox_parent_key", parent);
		cv.put("knox_result", result);
		cv.put("knox_timestamp", System.currentTimeMillis());
		// Replace on conflict means a new status overwrites any row that clashes with it under the
		// table's constraints. The timestamp records the time of this save.
		Long rowID = m_DBInstance.insertWithOnConflict("knox_status", null,
												cv, SQLiteDatabase.CONFLICT_REPLACE);
		LogUtil.debug("DBAdapter", "Update Knox status for " + key + ", result="+ rowID);
	}

	@SuppressLint("Range")
	public synchronized HashMap<String, Integer> getKnoxStatusMap(String parent)
	{
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		String[] whereArgs = {parent};
		Cursor cursor = m_DBInstance.query("knox_status", null, "knox_parent_key=?", whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					map.put(cursor.getString(cursor.getColumnIndex("knox_key")),
									cursor.getInt(cursor.getColumnIndex("knox_result")));
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}
		return map;
	}

	// Statuses saved without a parent key are stored with an empty parent.
	public synchronized HashMap<String, Integer> getTopLevelKnoxStatuses()
	{
		return getKnoxStatusMap("");
	}

	 
	/**
	 * Deletes the matching accounts and inserts the new one inside a single transaction. If either
	 * step throws, endTransaction runs without success and the delete is rolled back. Returns the
	 * insert's row id.
	 */
	public synchronized long replaceExchangeAccount(ContentValues cv, String where, String[] whereArgs)
	{
		long rowID = 0;
		try {
			m_DBInstance.beginTransaction();
			int count = deleteRows("exchangeaccount", where, whereArgs);
			LogUtil.debug("DBAdapter", "delete exchange account: "+count);
			rowID = insertRow("exchangeaccount", cv);
			LogUtil.debug("DBAdapter", "insert exchange account: "+rowID);
			m_DBInstance.setTransactionSuccessful();
		} finally {
			m_DBInstance.endTransaction();
		}
		return rowID;
	}
	 
	@SuppressLint("Range")
	public synchronized HashMap<String, String> getPerAppVpnMap() {
		Cursor cursor = queryTable("per_app_vpn", null, null, null, null);

		HashMap<String, String> map = new HashMap<>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					map.put(cursor.getString(cursor.getColumnIndex("package_name")),
									cursor.getString(cursor.getColumnIndex("vpn_name")));
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}
		return map;
	}


	 
	@SuppressLint("Range")
	public synchronized HashMap<String, String> getPerAppVpn2Map() {
		Cursor cursor = queryTable("per_app_vpn2", null, null, null, null);
		
		HashMap<String, String> map = new HashMap<>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					map.put(cursor.getString(cursor.getColumnIndex("package_name")),
									cursor.getString(cursor.getColumnIndex("vpn_name")));
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}
		return map;
	}
	
	 
	@SuppressLint("Range")
	public synchronized HashMap<String, String> getPerDeviceAppVpnMap() {
		String where = "policy_status<>?";
		String[] whereArgs = {Integer.toString(1)};
		Cursor cursor = queryTable("per_device_app_vpn", null, where, whereArgs, null);
		
		HashMap<String, String> map = new HashMap<>();
		if (cursor == null) return map;
		if (cursor.moveToFirst()) {
			do {
				map.put(cursor.getString(cursor.getColumnIndex("package_name")),
								cursor.getString(cursor.getColumnIndex("vpn_name")));
			} while (cursor.moveToNext());
		}
		if (!cursor.isClosed()) { cursor.close(); }
		return map;
	}
	 
	@SuppressLint("Range")
	public synchronized HashMap<String, String> getPerDeviceAppVpn2Map() {
		String where = "policy_status<>?";
		String[] whereArgs = {Integer.toString(1)};
		Cursor cursor = queryTable("per_device_app_vpn2", null, where, whereArgs, null);
		
		HashMap<String, String> map = new HashMap<>();
		if (cursor == null) return map;
		if (cursor.moveToFirst()) {
			do {
				String pkg = cursor.getString(cursor.getColumnIndex("package_name"));
				// continue inside do/while jumps to the moveToNext condition, so skipping the "*"
				// row still advances the cursor.
				if (pkg.equals("*") && KnoxApiLevel.isApiLevelBelow11()) {
					continue;
				}
				
				map.put(cursor.getString(cursor.getColumnIndex("package_name")),
								cursor.getString(cursor.getColumnIndex("vpn_name")));
			} while (cursor.moveToNext());
		}
		if (!cursor.isClosed()) { cursor.close(); }
		return map;
	}


	/**
	 * Builds one AfwCert per row matching the caller's filter. The log prints the args array
	 * reference, not its contents.
	 */
	public synchronized List<AfwCert> getAfwCerts(String where, String[] whereArgs){
		LogUtil.debug("DBAdapter", "where" + where + "whereArgs"+ whereArgs) ;
		List<AfwCert> certList = new ArrayList<>();
		Cursor cursor = m_DBInstance.query("afw_certs", null, where, whereArgs,
										   null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					AfwCert cert = new AfwCert(cursor);
					certList.add(cert);
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}
		return certList;
	}
	 
	/**
	 * Reads afw_account_mode from the first afw_profile_new row, or returns null when the table is
	 * empty.
	 */
	public synchronized String getAfwAccountMode() {
		String afwAccMode = null;
		Cursor c = queryCursor("afw_profile_new", new String[]{"afw_account_mode"}, null, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				afwAccMode = c.getString(DbUtils.getColumnIndex(c, "afw_account_mode"));
			}
			if (!c.isClosed()) {
				c.close();
			}
		}

		return afwAccMode;
	}
	 
	/**
	 * Reads the accounts column from the first afw_profile_new row, or null. The value is logged
	 * at info level.
	 */
	public synchronized String getAfwAccounts(){
		String afwAccountsNew = null;
		Cursor c = queryCursor("afw_profile_new", new String[]{"accounts"}, null, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				afwAccountsNew = c.getString(DbUtils.getColumnIndex(c, "accounts"));
			}

			if (!c.isClosed()) {
				c.close();
			}
		}
		LogUtil.info("DBAdapter","the accounts to be configured for Google Play in AFW: "+ afwAccountsNew);
		return afwAccountsNew;
	}
	 
	/**
	 * Not synchronized. It copies four columns from the first afw_profile_new row, and returns an
	 * empty ContentValues when the table has no rows.
	 */
	public ContentValues getAfwProfileValues(){
		ContentValues values = new ContentValues();
		
		Cursor cursor = m_DBInstance.query("afw_profile_new", null, null, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				
				values.put("_id", cursor.getInt(cursor
						.getColumnIndex("_id")));
				values.put("enableAfw", cursor.getInt(cursor
						.getColumnIndex("enableAfw")));
				values.put("afw_account_mode", cursor
						.getString(cursor.getColumnIndex("afw_account_mode")));
				values.put("accounts", cursor
						.getString(cursor.getColumnIndex("accounts")));
			}
			
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}

		return values;
		
	}

	 
	@SuppressLint("Range")
	public synchronized HashMap<Integer, SimplePolicy> getProfilePolicies(int category)
	{
		// policyresult and policysupport become true only when stored as 1. Any other value reads
		// as false.
		LogUtil.debug("DBAdapter", "HashMap<String, SimplePolicyObject> getProfilePoliciesSAFE: " + category);
		HashMap<Integer, SimplePolicy> map = new HashMap<Integer, SimplePolicy>();
		Cursor cursor = null;
		// Category 3 selects every profile row
		if(category==3)
			cursor = m_DBInstance.query("profile", null,null, null,null, null, null);
		else
			cursor = m_DBInstance.query("profile", null,
					"profiletype=?",
					new String[] {String.valueOf(category)}, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					SimplePolicy policy = new SimplePolicy();
					policy.policyKey      = cursor.getInt(cursor.getColumnIndex("policykey"));
					policy.policyValue    = cursor.getString(cursor.getColumnIndex("policyvalue"));
					policy.policyResult   = cursor.getInt(cursor.getColumnIndex("policyresult")) == 1;
					policy.policyCategory = cursor.getInt(cursor.getColumnIndex("profiletype"));
					policy.policySupported = cursor.getInt(cursor.getColumnIndex("policysupport")) == 1;
					// The map is keyed by policy key. With category 3, a key present under several
					// profile types keeps only the last row read; getPolicyList returns all of
					// them.
					map.put(policy.policyKey, policy);
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}

		LogUtil.debug("DBAdapter", "Policies count returned"+ map.size());
		return map;
	}

	@SuppressLint("Range")
	public synchronized List<SimplePolicy> getPolicyList(int category)
	{
		LogUtil.debug("DBAdapter", "Policies type queries" + category);
		List<SimplePolicy> simplePolicyList = new ArrayList<SimplePolicy>();
		Cursor cursor = null;
		if(category==3)
			cursor = m_DBInstance.query("profile", null,null, null,null, null, null);
		else
			cursor = m_DBInstance.query("profile", null,
					"profiletype=?",
					new String[] {String.valueOf(category)}, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					SimplePolicy simplePolicy = new SimplePolicy();
					simplePolicy.policyKey      = cursor.getInt(cursor.getColumnIndex("policykey"));
					simplePolicy.policyValue    = cursor.getString(cursor.getColumnIndex("policyvalue"));
					simplePolicy.policyResult   = cursor.getInt(cursor.getColumnIndex("policyresult")) == 1;
					simplePolicy.policyCategory = cursor.getInt(cursor.getColumnIndex("profiletype"));
					simplePolicy.policySupported = cursor.getInt(cursor.getColumnIndex("policysupport")) == 1;
					simplePolicyList.add(simplePolicy);
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}

		LogUtil.debug("DBAdapter", "Policies count returned"+ simplePolicyList.size());
		return simplePolicyList;
	}

	 
	@SuppressLint("Range")
	public synchronized List<SimplePolicy> getPoliciesByTypeAndKey(int category, int policyKey)
	{
		LogUtil.debug("DBAdapter", "Policies type queries" + category);
		List<SimplePolicy> simplePolicyList = new ArrayList<SimplePolicy>();
		String whereClause = "profiletype=? AND policykey=?";
		String[] whereArgs = new String[] {String.valueOf(category), String.valueOf(policyKey)};
		Cursor cursor = m_DBInstance.query("profile",
										null, whereClause, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					SimplePolicy simplePolicy = new SimplePolicy();
					simplePolicy.policyKey      = cursor.getInt(cursor.getColumnIndex("policykey"));
					simplePolicy.policyValue    = cursor.getString(cursor.getColumnIndex("policyvalue"));
					simplePolicy.policyResult   = cursor.getInt(cursor.getColumnIndex("policyresult")) == 1;
					simplePolicy.policyCategory = cursor.getInt(cursor.getColumnIndex("profiletype"));
					simplePolicy.policySupported = cursor.getInt(cursor.getColumnIndex("policysupport")) == 1;
					simplePolicyList.add(simplePolicy);
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}

		LogUtil.debug("DBAdapter", "Policies count returned"+ simplePolicyList.size());
		return simplePolicyList;
	}

	 
	/**
	 * Maps policykey to policyvalue. With category 3, a key present under several types keeps the
	 * value from the last row read.
	 */
	public synchronized HashMap<Integer, String> getPolicyValueMap(int category)
	{
		LogUtil.debug("DBAdapter", "Policies type queries" + category);
		HashMap<Integer, String> policyKeyMap = new HashMap<Integer, String>();
		Cursor cursor = null;
		if(category==3)
			cursor = m_DBInstance.query("profile", null,null, null,null, null, null);
		else
			cursor = m_DBInstance.query("profile", null,
                                        "profiletype=?",
                                        new String[] {String.valueOf(category)},
		                               null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
			        int policyKey = cursor.getInt(DbUtils.getColumnIndex(cursor, "policykey"));
			        String policyValue = cursor.getString(DbUtils.getColumnIndex(cursor, "policyvalue"));
        			policyKeyMap.put(policyKey, policyValue);
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}

		LogUtil.debug("DBAdapter", "Policies count returned"+ policyKeyMap.size());
		return policyKeyMap;
	}

	 
	/**
	 * Replaces any conflicting row with the policy's values.
	 */
	public synchronized void insertPolicy(String policyTableName, SimplePolicy policy)
	{
		m_DBInstance.insertWithOnConflict(policyTableName, null,
		                policy.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
	}

	 
	public synchronized long insertPolicySubValue(ContentValues cv)
	{
		return m_DBInstance.insertWithOnConflict("policy_subValue_table", null,
		                                         cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	 
	/**
	 * Sub-values whose status is 1 are left out. The column index is looked up once, and a missing
	 * policy_subvalue column gives an empty list.
	 */
	public synchronized List<String> getPolicySubValues(int policyKey) {
		List<String> subValueList = new ArrayList<String>();
		String whereClause = "policykey=?" + " AND " + "policy_subvalue_status" + " !=?";
		String[] whereArgs = new String[] { String.valueOf(policyKey), "1"};
		Cursor cursor = m_DBInstance.query("policy_subValue_table", null,
							whereClause, whereArgs, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex("policy_subvalue");
				if (index >= 0) {
					do {
						subValueList.add(cursor.getString(index));
					} while (cursor.moveToNext());
				}
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}
		return subValueList;
	}

	 
	/**
	 * Every sub-value of the key is included regardless of status. A repeated sub-value string
	 * keeps the last status read.
	 */
	public synchronized HashMap<String, Integer> getPolicySubValueStatus(int policyKey)
	{
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		String whereClause = "policykey=?";
		String[] whereArgs = new String[] {String.valueOf(policyKey)};
		Cursor cursor = m_DBInstance.query("policy_subValue_table", null,
							whereClause, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex("policy_subvalue");
				int idxStatus = cursor.getColumnIndex("policy_subvalue_status");
				if (index >= 0 && idxStatus >= 0) {
					do {
						String tag = cursor.getString(index);
						int status = cursor.getInt(idxStatus);
						map.put(tag, status);
					} while (cursor.moveToNext());
				}
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}
		return map;
	}

	 
	/**
	 * Each item is inserted separately with replace-on-conflict, without a transaction.
	 */
	public synchronized void insertPolicySubValues(List<ContentValues> list)
	{
		for (ContentValues cv : list) {
			insertPolicySubValue(cv);
		}
	}

	 
	public synchronized int deletePolicySubValues(int policyKey)
	{
		String where = "policykey=?";
		String[] whereArgs = new String[] {String.valueOf(policyKey)};
		return deleteRows("policy_subValue_table", where, whereArgs);
	}

	 
	/**
	 * Any exception from the insert is logged and reported as -1, so callers never see it thrown.
	 */
	public synchronized long insertWithConflict(String table, ContentValues cv, int conflictAlgorithm)
	{
		long id = -1;
		try {
			id = m_DBInstance.insertWithOnConflict(table, null, cv, conflictAlgorithm);
		} catch (Exception ex) {
			LogUtil.warnWithCause("DBAdapter", "Error on DB insert", ex);
		}
		return id;
	}

	 
	/**
	 * Type 3 deletes every profile row, matching the meaning of category 3 in the profile readers.
	 * Any other type deletes only that profiletype.
	 */
	public synchronized long deleteProfiles(int type)
	{
		if (type == 3) {
			return deleteAll("profile");
		}

		String where = "profiletype=?";
		String[] whereArgs = new String[] { String.valueOf(type) };
		return deleteRows("profile", where, whereArgs);
	}

	 
	/**
	 * True when at least one profile row has both the category and the key.
	 */
	public synchronized boolean hasProfile(int category, int policyKey)
	{
		String[] whereArgs = new String[] {String.valueOf(category), String.valueOf(policyKey)};
		Cursor cursor = m_DBInstance.query("profile", null,
		                                   "profiletype=? AND policykey=?",
		                                   whereArgs, null, null, null);
		boolean has = false;
		if (cursor != null) {
			if (cursor.moveToFirst()) has = true;
			if (!cursor.isClosed()) { cursor.close(); }
		}
		return has;
	}

	 
	/**
	 * Deletes the rows with exactly this profiletype and policykey and returns the count.
	 */
	public synchronized long deleteProfile(int category, int key)
	{
		String where = "profiletype=? AND policykey=?";
		String[] whereArgs = new String[] { String.valueOf(category), String.valueOf(key) };
		return deleteRows("profile", where, whereArgs);
	}

	 
	/**
	 * Each row replaces any conflicting one. Without a transaction or catch, an exception stops
	 * the loop and leaves earlier rows written.
	 */
	public synchronized void insertAll(String policyTableName, List<ContentValues> profileList)
	{
		for (ContentValues cv : profileList) {
			m_DBInstance.insertWithOnConflict(policyTableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	// Inserts all rows in one transaction; returns false if any insert throws.
	public synchronized boolean insertAllInTransaction(String table, List<ContentValues> list)
	{
		try {
			m_DBInstance.beginTransaction();
			for (ContentValues cv : list) {
				m_DBInstance.insert(table, null, cv);
			}
			// Reached only if no insert threw. Otherwise endTransaction in finally runs without
			// success and discards every row inserted so far.
			m_DBInstance.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil.errorException("DBAdapter", e);
			return false;
		} finally {
			m_DBInstance.endTransaction();
		}
		return true;
	}

	 
	/**
	 * Each row becomes an AppPolicyEntry from policy_type and policy_value, with 0 as the third
	 * argument.
	 */
	@SuppressLint("Range")
	public synchronized List<AppPolicyEntry> getKnoxApplications(String where, String[] whereArgs) {
		List<AppPolicyEntry> list = new ArrayList<>();
		Cursor cursor = m_DBInstance.query("knox_application", null, where, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int policyType = cursor.getInt(cursor.getColumnIndex("policy_type"));
					String policyValue = cursor.getString(cursor.getColumnIndex("policy_value"));
					list.add(new AppPolicyEntry(policyType, policyValue,0));
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}
		return list;
	}
	 
	/**
	 * Rows with policy_status 1 are excluded before the entries are built.
	 */
	public synchronized List<AppPolicyEntry> getKnoxAppPolicies() {
		String where = "policy_status<>?";
		String[] whereArgs = {Integer.toString(1)};
		return getKnoxApplications(where, whereArgs);
	}

	/**
	 * One KnoxCertificateRecord per matching row. The count is logged.
	 */
	public synchronized List<KnoxCertificateRecord> getKnoxCerts(String where, String[] whereArgs)
	{
		List<KnoxCertificateRecord> certList = new ArrayList<KnoxCertificateRecord>();
		Cursor cursor = m_DBInstance.query("knox_certs", null, where, whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					certList.add(new KnoxCertificateRecord(cursor));
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}
		LogUtil.debug("DBAdapter", "getKnoxCert cert Number: " + certList.size());
		return certList;
	}

	 
	/**
	 * Lists package names of mobileapp rows whose patition_key is "global".
	 */
	@SuppressLint("Range")
	public synchronized List<String> getGlobalPackageNames() {
		List<String> pkgList = new ArrayList<String>();
		Cursor cursor = queryTable("mobileapp", new String[]{"package_name"},
		                           "patition_key=?", new String[]{"global"}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int idx = cursor.getColumnIndex("package_name");
					pkgList.add(cursor.getString(idx));
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}
		return pkgList;
	}

	 
	/**
	 * The valid VPN names and the rows to check are read once before the loops. The loops walk
	 * in-memory maps, so deleting rows during them does not change the iteration.
	 */
	public synchronized void repairPerAppVpnTables() {
		List<String> vpnList = getEnterpriseVpnNames();
		List<String> gvpnList = getGenericVpnProfileNames();
		HashMap<String, String> apps = getPerAppVpn2Map();
		for (String pkg : apps.keySet()) {
			String vpn = apps.get(pkg);
			// A mapping that points at a generic VPN already belongs in the "2" table and is kept.
			if (gvpnList.contains(vpn)) {
				// Valid.
				continue;
			}

			// Found invalid per-app-vpn map.
			LogUtil.debug("DBAdapter", "Find per-app-vpn record is not in right place, vpnName=" + vpn);
			// Example: package A mapped to "CorpVPN", a name found in enterprise_vpn but not
			// genericvpn, gets an A row in per_app_vpn and loses its per_app_vpn2 row. A name
			// found in neither list is only deleted.
			if (vpnList.contains(vpn)) {
				// Move to per-app-vpn table.
				ContentValues cv = new ContentValues();
				cv.put("package_name", pkg);
				cv.put("vpn_name", vpn);
				m_DBInstance.insert("per_app_vpn", "", cv);
				LogUtil.debug("DBAdapter", "Moving from per-app-vpn2 to per-app-vpn table");
			}
			// Remove from per-app-vpn2 table.
			String[] whereArgs = new String[] { pkg };
			m_DBInstance.delete("per_app_vpn2",
								"package_name=?",
								whereArgs);
		}


		// Rows with policy_status 1, and the "*" row on API levels below 11, are not in this map,
		// so they are never moved or deleted.
		HashMap<String, String> apps2 = getPerDeviceAppVpn2Map();
		for (String pkg : apps2.keySet()) {
			String vpn = apps2.get(pkg);
			if (gvpnList.contains(vpn)) {
				// Valid.
				continue;
			}

			// Found invalid per-device-app-vpn map.
			LogUtil.debug("DBAdapter", "Find per-device-app-vpn record is not in right place, vpnName=" + vpn);
			if (vpnList.contains(vpn)) {
				// Move to per-device-app-vpn table.
				ContentValues cv = new ContentValues();
				cv.put("package_name", pkg);
				cv.put("vpn_name", vpn);
				// Moved per-device rows start with policy_status 0, so getPerDeviceAppVpnMap
				// returns them.
				cv.put("policy_status", 0);
				m_DBInstance.insert("per_device_app_vpn", "", cv);
				LogUtil.debug("DBAdapter", "Moving from per-device-app-vpn2 to per-device-app-vpn table");
			}
			// Remove from per-device-app-vpn2 table.
			String[] whereArgs = new String[] { pkg };
			m_DBInstance.delete("per_device_app_vpn2",
									"package_name=?",
									whereArgs);
		}
	}

	 
	/**
	 * Reads any table and builds every row as an ExchangeAccount.
	 */
	public synchronized List<ExchangeAccount> getEntriesFromTable( String Table,
																String where,
																String[] whereArgs){
     
        // Works on any table whose columns the ExchangeAccount cursor constructor can read. The
        // table name is used as given, while where values are bound as arguments.
        LogUtil.debug("DBAdapter", "table: " + Table + "where"+ where + "whereArgs"+ whereArgs) ;
        List<ExchangeAccount> exchangeAccountsList = new ArrayList<ExchangeAccount>();
        Cursor cursor = m_DBInstance.query(Table, null, 
											where, 
											whereArgs, 
											null, null, null);
        if (cursor != null) {
          if (cursor.moveToFirst()) {
            do {
            	ExchangeAccount exchangeAccount = new ExchangeAccount(cursor);
              exchangeAccountsList.add(exchangeAccount);
            } while (cursor.moveToNext());
          }
          if (!cursor.isClosed()) { cursor.close(); }
        }
        return exchangeAccountsList;
	}
  
  
	 
	/**
	 * One EmailAccount per matching knox_email row. The cursor is closed once after the loop
	 * whenever it is non-null.
	 */
	public synchronized List<EmailAccount> getKnoxEmails(String where, String[] whereArgs) {
    List<EmailAccount> list = new ArrayList<EmailAccount>();
    Cursor cursor = m_DBInstance.query("knox_email", null, where, whereArgs, null, null, null);
    if(cursor!=null){
      if(cursor.moveToFirst()){
        do{
          EmailAccount account = new EmailAccount(cursor);
          list.add(account);

        }while(cursor.moveToNext());
      }
    }
    if(cursor!=null){
      cursor.close();

    }
    return  list;
  }
	
	 
	/**
	 * Each row becomes an account built from its uuid, account name and QR code URL columns. An
	 * empty table gives an empty list.
	 */
	public synchronized List<OtpAccountManager.AccountData> getOtpAccounts(){
		List<OtpAccountManager.AccountData> otpList = new ArrayList<>();
		Cursor cursor =
				m_DBInstance.query("otp_accounts", null,
						null, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				otpList.add(new OtpAccountManager.AccountData(cursor
						.getString(DbUtils.getColumnIndex(cursor, "otp_uuid")),
						cursor.getString(DbUtils.getColumnIndex(cursor, "otp_account")),
						cursor.getString(DbUtils.getColumnIndex(cursor, "otp_url_qr_code"))));
			}

			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return otpList;
	}
	
	 
	/**
	 * Not synchronized. ParserUtils turns the device into row values, and a conflicting row is
	 * replaced.
	 */
	public void saveDevice(DeviceInfo deviceInfo) {
		insertWithConflict("device",
				ParserUtils.deviceToValues(deviceInfo),SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	 
	public synchronized HashMap<String, DeviceInfo> getDevices() {
		// Sorted by name without regard to case. ParserUtils.cursorToDeviceMap receives the cursor
		// and builds the map.
		String sort = "name COLLATE NOCASE";
		Cursor cursor = queryTable("device", null, null, null, sort);
		return ParserUtils.cursorToDeviceMap(cursor);
	}

	 
	/**
	 * Fills the caller's map rather than returning one. Each row is parsed according to its
	 * operation column, rows that parse to null are skipped, and an entry with the same command
	 * uuid is overwritten.
	 */
	public synchronized void loadPendingNotifications(String condition,
	                                     String[] args,
	                                     Map<String, BaseNotification> notifyMap) {
		Cursor cursor = queryCursor("pending_notification_table",
		                            null,
		                            condition,
		                            args, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				NotificationController nc = NotificationController.getInstance();
				do {
					
					String op = cursor.getString(DbUtils.getColumnIndex(cursor, "operation"));
					BaseNotification notificationData = nc.parseFromCursor(op, cursor);
					if (notificationData != null) {
						notifyMap.put(notificationData.getCommandUuid(), notificationData);
					}
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	 
	public synchronized int deletePendingNotifications(String condition, String[] args) {
		return deleteRows("pending_notification_table", condition, args);
	}

	 
	/**
	 * Returns the int count from SQLiteDatabase.update, widened to long.
	 */
	public synchronized long updateTable(String table, ContentValues cv, String where, String[] whereArgs)
	{
		return m_DBInstance.update(table, cv, where, whereArgs);
	}

	 
	/**
	 * Returns the open cursor. The lock is released on return, so the caller reads it
	 * unsynchronized and must close it.
	 */
	public synchronized Cursor queryCursor(String table, String[] cols, String where,
										   String[] args, String groupBy, String having, String orderBy)
	{
		return m_DBInstance.query(table, cols, where, args, groupBy, having, orderBy);
	}

	 
	/**
	 * Shorthand for queryCursor with no grouping or having clause. The caller must close the
	 * returned cursor.
	 */
	public synchronized Cursor queryTable(String table, String[] cols, String where,
			String[] args, String orderBy)
	{
		return m_DBInstance.query(table, cols, where, args, null, null, orderBy);
	}
	
	 
	/**
	 * The builder supplies the tables or joins and runs against the shared database. The caller
	 * closes the cursor.
	 */
	public synchronized Cursor queryWithBuilder(SQLiteQueryBuilder builder,
	                                            String[] cols,
	                                            String where,
	                                            String[] args,
	                                            String orderBy) {
		return builder.query(m_DBInstance, cols, where, args, null, null, orderBy);
	}
	 
	/**
	 * Every kiosk row, returned open for the caller to read and close.
	 */
	public synchronized Cursor getKioskCursor(){
		return m_DBInstance.query("kiosk", null, null, null, null, null, null);
	}

	 
	/**
	 * Rows matching the rowkey are sorted by name, and the first parsed app is returned. Returns
	 * null when ParserUtils yields no list or an empty one.
	 */
	public synchronized WebApp getWebApp(String rowKey)
	{
		Cursor cursor = queryTable("webapp", null,
					"rowkey=?",
					new String[]{rowKey}, "name");
		List<WebApp> apps = ParserUtils.cursorToWebAppList(cursor);
		WebApp app = null;
		if (apps != null && apps.size() > 0) app = apps.get(0);
		return app;
	}

	 
	/**
	 * Names of enterprise_vpn rows whose status is not 2. repairPerAppVpnTables moves mappings
	 * that point at these names into the non-"2" tables.
	 */
	@SuppressLint("Range")
	private synchronized List<String> getEnterpriseVpnNames()
	{
		List<String> vpnlist = new ArrayList<String>();
		String where = "status!=?";	
		String[] whereArgs = {Integer.toString(2)};
		String[] columns = { "name"};
		
		Cursor cursor = m_DBInstance.query("enterprise_vpn", columns, 
											where, 
											whereArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					vpnlist.add(cursor.getString(cursor
							.getColumnIndex("name")));
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}
		return vpnlist;
	}

	/**
	 * Not synchronized. Only rows with allowed=1 are read, and columns are read by position, so
	 * indexes 0 to 2 must follow the projection order of package_name, reauth_minutes,
	 * last_updated. The finally block closes the cursor even if reading throws.
	 */
	public Map<String, SsoAppRecords.SsoApp> getSsoApps() {
		Map<String, SsoAppRecords.SsoApp> ssoApps = new HashMap<>();
		Cursor cursor = null;
		try {
			String where = String.format("%s=?", "allowed");
			String [] selectionArgs = new String[]{"1"};
			cursor = m_DBInstance.query("sso_apps", new String[]{"package_name"
							, "reauth_minutes", "last_updated"},
					where, selectionArgs, null, null, null);
			while(cursor.moveToNext()) {
				SsoAppRecords.SsoApp ssoApp = new SsoAppRecords.SsoApp();
				ssoApp.setPackageName(cursor.getString(0));
				ssoApp.setReauthMinutes(cursor.getInt(1));
				ssoApp.setLastUpdated(cursor.getLong(2));
				// Keyed by package name, so a repeated package keeps the last row read.
				ssoApps.put(ssoApp.getPackageName(), ssoApp);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ssoApps;
	}

}
