/*
 * Reads and writes policy, account, VPN, certificate, command and status rows held by a content
 * provider, with one static method per table operation and no row data kept between calls. Every
 * method gets the application context from SamsungAgent, builds its table Uri by appending one or
 * two path segments to baseUri, and works through the ContentResolver. Readers copy the whole
 * Cursor into lists or key-to-value maps and close it. When the provider returns no cursor or no
 * rows, they return an empty collection, null or a fixed default. A status table of boolean change
 * flags lets callers mark a policy group with a set method and later test it with the matching is
 * method; writers return the affected row count the provider reports.
 */
package knox.provider;

import app.knox.KnoxContainerController;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.email.EmailAccountData;
import app.email.PolicyItem;

import org.json.JSONArray;
import org.json.JSONException;

import app.knox5.SamsungAgent;

import app.vpn4.GenericVpnProfile;

import identity.sdk.SdkReleaseManager;

import app.policy.AppPolicyEntry;
import app.knox.cert.KnoxCertificateRecord;
import app.knox3.KnoxCommand;
import app.exchange.ExchangeAccountInfo;
import app.firewall2.PolicyEntry;
import app.vpn3.LockSetting;
import app.vpn3.VpnProfile;
import app.vpn3.WipeSetting;
import app.log.IntBoolConverter;
import app.log.LogUtil;

/**
 * Static helper with no instance state; the only shared state is the provider authority and base
 * Uri, fixed when the class is first loaded.
 */
public final class KnoxProviderUtils {

  /**
   * Resolved once during class initialisation, so SamsungAgent must already be able to supply the
   * application when any member of this class is first used, and the choice holds for the life of
   * the loaded class. Declared before baseUri because static fields initialise in textual order;
   * if the two were swapped, baseUri would be built from a null authority.
   */
  private static final String authority = resolveAuthority();
  private static final Uri baseUri = Uri.parse("content://" + authority);

  /**
   * Builds one AppPolicyEntry per applications row from its type, value and status columns, in
   * cursor order and with duplicates kept. Returns an empty list when the query yields no cursor
   * or no rows. The Range lint is suppressed because getColumnIndex can return -1 for a missing
   * column, and the code assumes every column exists.
   */
  @SuppressLint("Range")
  public static List<AppPolicyEntry> getApplicationPolicies() {
    Context appContext = SamsungAgent.requireApplication();
    List<AppPolicyEntry> policies = new ArrayList<>();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getApplicationsUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          policies.add(new AppPolicyEntry(
              cursor.getInt(cursor.getColumnIndex("policy_type")),
              cursor.getString(cursor.getColumnIndex("policy_value")),
              cursor.getInt(cursor.getColumnIndex("policy_status"))));
        } while (cursor.moveToNext());
      }
      // Closes the cursor once every row has been copied; the isClosed check keeps a cursor that
      // is already closed from being closed again.
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return policies;
  }

  /**
   * Reads the per-device app VPN flag through isPolicyChanged, so a missing or unreadable status
   * row reports true.
   */
  public static boolean isPerDeviceAppVpnPolicyChanged() {
    return isPolicyChanged("perdeviceappvpn_policy_changed");
  }

  /**
   * Writes account_id and status of one email account row, chosen by its rowId and not by
   * accountId. Returns the number of rows the provider updated, which is zero when no row has that
   * _id.
   */
  public static int updateEmailAccount(EmailAccountData emailAccount) {
    Context appContext = SamsungAgent.requireApplication();
    ContentValues values = new ContentValues();
    values.put("account_id", emailAccount.accountId);
    values.put("status", emailAccount.status);
    String[] selectionArgs = { String.valueOf(emailAccount.rowId) };
    return appContext.getContentResolver().update(getEmailAccountsUri(), values, "_id=?", selectionArgs);
  }

  /**
   * Collects the auditlog table into a map from integer policykey to policyvalue; when two rows
   * share a key, the later row in cursor order overwrites the earlier one.
   */
  @SuppressLint("UseSparseArrays, Range")
  public static Map<Integer, String> getAuditLogPolicies() {
    Context appContext = SamsungAgent.requireApplication();
    Map<Integer, String> restrictions = new HashMap<>();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getAuditLogUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          restrictions.put(
              cursor.getInt(cursor.getColumnIndex("policykey")),
              cursor.getString(cursor.getColumnIndex("policyvalue")));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return restrictions;
  }

  /**
   * Shared reader behind every is...PolicyChanged method. It queries the whole policies/status
   * table but reads only the named column of the first row, so that table is used as a single row
   * of flags. The result starts as true and stays true when there is no cursor or no row, so
   * callers see every policy as changed whenever the status table is empty or unavailable.
   */
  @SuppressLint("Range")
  private static boolean isPolicyChanged(String policyName) {
    Context appContext = SamsungAgent.requireApplication();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getPoliciesStatusUri(), null, null, null, null);
    boolean isPolicyChanged = true;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        int index = cursor.getColumnIndex(policyName);
        // IntBoolConverter turns the stored integer into a boolean; the set...PolicyChanged
        // writers store these flags from booleans through ContentValues.
        isPolicyChanged = IntBoolConverter.toBoolean(cursor.getInt(index));
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return isPolicyChanged;
  }

  /**
   * Updates the exchange row whose payloaddisplayname and target both match the given account,
   * writing every column that toContentValues produces. target goes through String.valueOf so it
   * can be bound as a selection argument.
   */
  public static int updateExchangeAccount(ExchangeAccountInfo account) {
    LogUtil.debug("KnoxProviderUtils", "updateExchangeAccount-Begin");
    Context appContext = SamsungAgent.requireApplication();
    String[] selectionArgs = new String[] { account.displayName, String.valueOf(account.target) };
    return appContext.getContentResolver().update(
        getExchangesUri(), account.toContentValues(), "payloaddisplayname=? AND target=?", selectionArgs);
  }

  /**
   * Same key-to-value map shape as getAuditLogPolicies, read from the browsers table; a duplicate
   * key keeps the last row.
   */
  @SuppressLint("UseSparseArrays, Range")
  public static Map<Integer, String> getBrowserPolicies() {
    Context appContext = SamsungAgent.requireApplication();
    Map<Integer, String> policies = new HashMap<>();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getBrowsersUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          policies.put(
              cursor.getInt(cursor.getColumnIndex("policykey")),
              cursor.getString(cursor.getColumnIndex("policyvalue")));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return policies;
  }

  public static boolean isPremiumVpnPolicyChanged() {
    return isPolicyChanged("premium_vpn_policy_changed");
  }

  /**
   * Sets status on every exchange row with target 2 whose status is not already 8. Rows at status
   * 8 keep their value, rows with any other target are untouched, and the count of rows changed is
   * returned.
   */
  public static int updateExchangeStatus(int status) {
    Context appContext = SamsungAgent.requireApplication();
    ContentValues values = new ContentValues();
    values.put("status", status);
    String[] whereArgs = new String[] {
        String.valueOf(8),
        String.valueOf(2) };
    return appContext.getContentResolver().update(
        getExchangesUri(), values, "status!=? AND target=?", whereArgs);
  }

  /**
   * Starts from STANDARD_CONTAINER and replaces it for each row of the container configuration
   * table, so with several rows the last one in cursor order decides the type, and with none the
   * default comes back. fromValue maps the stored integer to a ContainerType.
   */
  @SuppressLint("Range")
  public static KnoxContainerController.ContainerType getContainerType() {
    KnoxContainerController.ContainerType containerType =
        KnoxContainerController.ContainerType.STANDARD_CONTAINER;
    Context appContext = SamsungAgent.requireApplication();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getContainerConfigUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          containerType = KnoxContainerController.ContainerType.fromValue(
              cursor.getInt(cursor.getColumnIndex("container_type")));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return containerType;
  }

  /**
   * Reads restriction_policy_changed, one of the flags that setAllPolicyChanged also writes.
   */
  public static boolean isRestrictionPolicyChanged() {
    return isPolicyChanged("restriction_policy_changed");
  }

  /**
   * Sets status on genericvpns rows named profileName, skipping rows whose status is 2.
   * deleteProfile removes only rows with status 2, so for a given profile name the two methods act
   * on disjoint rows.
   */
  public static int updateProfileStatus(String profileName, int status) {
    Context appContext = SamsungAgent.requireApplication();
    ContentValues values = new ContentValues();
    values.put("status", status);
    String[] selectionArgs = new String[] {
        profileName, String.valueOf(2) };
    return appContext.getContentResolver().update(
        getGenericVpnsUri(), values, "profile_name=? AND status!=?", selectionArgs);
  }

  /**
   * Reads container_name the same way getContainerType reads its column: the last row wins, and
   * the fixed default text is returned only when there are no rows.
   */
  @SuppressLint("Range")
  public static String getContainerName() {
    String containerName = "Samsung KNOX";
    Context appContext = SamsungAgent.requireApplication();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getContainerConfigUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          containerName = cursor.getString(cursor.getColumnIndex("container_name"));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return containerName;
  }

  public static boolean isSsoPolicyChanged() {
    return isPolicyChanged("sso_policy_changed");
  }

  /**
   * Writes every column of one certificate record back to the knoxcerts row identified by its
   * rowId; returns zero if that row no longer exists.
   */
  public static int updateKnoxCert(KnoxCertificateRecord cert) {
    Context appContext = SamsungAgent.requireApplication();
    return appContext.getContentResolver().update(
        getKnoxCertsUri(), cert.toContentValues(), "_id=?",
        new String[] { String.valueOf(cert.getRowId()) });
  }

  // Picks the provider authority that matches the installed app edition.
  private static String resolveAuthority() {
    // The package checks run in this order, so a package that passes more than one test gets the
    // authority of the first check it passes. The final fallback returns the same authority as the
    // isMdmPackage branch.
    if (SdkReleaseManager.isAlternateMdmPackage(SamsungAgent.requireApplication())) {
      return "com.idaptive.mdm.providers.knox_provider";
    } else if (SdkReleaseManager.isMdmPackage(SamsungAgent.requireApplication())) {
      return "com.telravio.mdm.samsung.providers.knox_provider";
    } else if (SdkReleaseManager.isEmmPackage(SamsungAgent.requireApplication())) {
      return "com.samsung.knoxemm.mdm.providers.knox_provider";
    } else {
      return "com.telravio.mdm.samsung.providers.knox_provider";
    }
  }

  public static boolean isTimaKeystorePolicyChanged() {
    return isPolicyChanged("timakeystore_policy_changed");
  }

  /**
   * Sets policy_status on the perappvpns2 row matched by package name and VPN name from the given
   * LockSetting. The setting's own policyStatus is not part of this match, unlike in
   * deletePerAppVpn2.
   */
  public static int updatePerAppVpn2Status(LockSetting lock, int status) {
    Context appContext = SamsungAgent.requireApplication();
    ContentValues values = new ContentValues();
    values.put("policy_status", status);
    String[] selectionArgs = new String[] { lock.packageName, lock.vpnName };
    return appContext.getContentResolver().update(
        getPerAppVpns2Uri(), values, "package_name=? AND vpn_name=?", selectionArgs);
  }

  /**
   * Returns customer_id from the first userinfo row only, or null when there is no row.
   * getCompanyInfo, getUsername and getUserPassword each run their own query to read other columns
   * of that same first row.
   */
  @SuppressLint("Range")
  public static String getCustomerId() {
    String customerId = null;
    Context appContext = SamsungAgent.requireApplication();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getUserInfoUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        customerId = cursor.getString(cursor.getColumnIndex("customer_id"));
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return customerId;
  }

  public static boolean isVpnPolicyChanged() {
    return isPolicyChanged("vpn_policy_changed");
  }

  /**
   * Same update as updatePerAppVpn2Status, applied to the perappvpns table.
   */
  public static int updatePerAppVpnStatus(LockSetting lock, int status) {
    Context appContext = SamsungAgent.requireApplication();
    ContentValues values = new ContentValues();
    values.put("policy_status", status);
    String[] selectionArgs = new String[] { lock.packageName, lock.vpnName };
    return appContext.getContentResolver().update(
        getPerAppVpnsUri(), values, "package_name=? AND vpn_name=? ", selectionArgs);
  }

  /**
   * Returns a two-element array: slot 0 holds company and slot 1 holds customer_icon from the
   * first userinfo row. Both slots stay null when there is no row, so callers always get an array
   * of length 2.
   */
  @SuppressLint("Range")
  public static String[] getCompanyInfo() {
    String[] ret = new String[2];
    Context appContext = SamsungAgent.requireApplication();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getUserInfoUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        ret[0] = cursor.getString(cursor.getColumnIndex("company"));
        ret[1] = cursor.getString(cursor.getColumnIndex("customer_icon"));
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return ret;
  }

  private static Uri getKnoxCertsUri() {
    return baseUri.buildUpon().appendPath("knoxcerts").build();
  }

  /**
   * Like updatePerAppVpn2Status but for WipeSetting rows in perdeviceappvpns2. String.valueOf
   * turns a null package name into the text "null", which then only matches a row that stores that
   * text.
   */
  public static int updatePerDeviceAppVpn2Status(WipeSetting setting, int status) {
    Context appContext = SamsungAgent.requireApplication();
    ContentValues values = new ContentValues();
    values.put("policy_status", status);
    String[] whereArgs = new String[] { String.valueOf(setting.packageName), setting.vpnName };
    return appContext.getContentResolver().update(
        getPerDeviceAppVpns2Uri(), values, "package_name=? AND vpn_name =? ", whereArgs);
  }

  /**
   * The query keeps only rows whose target is 2. Each of those rows becomes an EmailAccountData
   * built from the cursor while it is positioned on that row.
   */
  public static List<EmailAccountData> getEmailAccounts() {
    Context appContext = SamsungAgent.requireApplication();
    String[] selectionArgs = new String[] { String.valueOf(2) };
    Cursor cursor = appContext.getContentResolver().query(
        getEmailAccountsUri(), null, "target=?", selectionArgs, null);
    List<EmailAccountData> emailAccounts = new ArrayList<>();
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          emailAccounts.add(new EmailAccountData(cursor));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return emailAccounts;
  }

  private static Uri getKnoxDeviceRestrictionUri() {
    return baseUri.buildUpon().appendPath("knoxdevicerestriction").build();
  }

  /**
   * Same match on package name and VPN name as updatePerDeviceAppVpn2Status, applied to the
   * perdeviceappvpns table.
   */
  public static int updatePerDeviceAppVpnStatus(WipeSetting setting, int status) {
    Context appContext = SamsungAgent.requireApplication();
    ContentValues values = new ContentValues();
    values.put("policy_status", status);
    String[] whereArgs = new String[] { String.valueOf(setting.packageName), setting.vpnName };
    return appContext.getContentResolver().update(
        getPerDeviceAppVpnsUri(), values, "package_name=? AND vpn_name =? ", whereArgs);
  }

  /**
   * Builds one PolicyItem per emailpermissions row from its type and value columns, keeping cursor
   * order and duplicates.
   */
  @SuppressLint("Range")
  public static List<PolicyItem> getEmailPermissions() {
    Context appContext = SamsungAgent.requireApplication();
    List<PolicyItem> emailPermissions = new ArrayList<>();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getEmailPermissionsUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          emailPermissions.add(new PolicyItem(
              cursor.getInt(cursor.getColumnIndex("permisson_type")),
              cursor.getString(cursor.getColumnIndex("permission_value"))));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return emailPermissions;
  }

  private static Uri getMobileAppsUri() {
    return baseUri.buildUpon().appendPath("mobileapps").build();
  }

  /**
   * The only synchronized method here, so it serialises concurrent updateProfile calls with each
   * other on the class lock. Other writers to the profile table, such as
   * updatePasscodePolicyResult, do not take that lock. The selection and its arguments come from
   * the caller unchanged.
   */
  public static synchronized int updateProfile(ContentValues values, String where, String[] conditions) {
    Context appContext = SamsungAgent.requireApplication();
    ContentResolver cr = appContext.getContentResolver();
    return cr.update(getProfileUri(), values, where, conditions);
  }

  /**
   * Same list shape as getApplicationPolicies but without a status column: one PolicyEntry per
   * firewalls row from its type and value.
   */
  @SuppressLint("Range")
  public static List<PolicyEntry> getFirewalls() {
    Context appContext = SamsungAgent.requireApplication();
    List<PolicyEntry> firewalls = new ArrayList<>();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getFirewallsUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          firewalls.add(new PolicyEntry(
              cursor.getInt(cursor.getColumnIndex("policy_type")),
              cursor.getString(cursor.getColumnIndex("policy_value"))));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return firewalls;
  }

  private static Uri getPasscodesUri() {
    return baseUri.buildUpon().appendPath("passcodes").build();
  }

  /**
   * Stores the boolean in policyresult of the profile row whose policykey is 825. The key is
   * written directly into the selection rather than bound as an argument, and zero is returned if
   * that row does not exist.
   */
  public static int updatePasscodePolicyResult(boolean applied) {
    Context appContext = SamsungAgent.requireApplication();
    ContentValues values = new ContentValues();
    values.put("policyresult", applied);
    return appContext.getContentResolver().update(
        getProfileUri(), values, "policykey = 825", null);
  }

  /**
   * One GenericVpnProfile per genericvpns row, each built from the positioned cursor. No status
   * filter is applied here, unlike deleteProfile and updateProfileStatus.
   */
  public static List<GenericVpnProfile> getGenericVpns() {
    Context appContext = SamsungAgent.requireApplication();
    List<GenericVpnProfile> genericVpnProfiles = new ArrayList<>();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getGenericVpnsUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          genericVpnProfiles.add(new GenericVpnProfile(cursor));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return genericVpnProfiles;
  }

  private static Uri getPerAppVpnsUri() {
    return baseUri.buildUpon().appendPath("perappvpns").build();
  }

  /**
   * Sets status on vpns rows with the given name unless their status is 2, mirroring
   * updateProfileStatus for the generic VPN table. deleteVpn acts only on the status 2 rows this
   * method skips.
   */
  public static int updateVpnStatus(String name, int status) {
    Context appContext = SamsungAgent.requireApplication();
    ContentValues values = new ContentValues();
    values.put("status", status);
    String[] selectionArgs = new String[] {
        name, String.valueOf(2) };
    return appContext.getContentResolver().update(
        getVpnsUri(), values, "name=? AND status!=?", selectionArgs);
  }

  /**
   * Projects only package_name and selects rows whose patition_key is the text global, so the
   * returned names come from those rows alone, with duplicates kept.
   */
  @SuppressLint("Range")
  public static List<String> getGlobalPackageNames() {
    List<String> packageList = new ArrayList<>();
    String[] columns = new String[] { "package_name" };
    String[] selectionArgs = new String[] { "global" };

    Context appContext = SamsungAgent.requireApplication();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getMobileAppsUri(), columns, "patition_key=?", selectionArgs, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          packageList.add(cursor.getString(cursor.getColumnIndex("package_name")));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return packageList;
  }

  private static Uri getPerAppVpns2Uri() {
    return baseUri.buildUpon().appendPath("perappvpns2").build();
  }

  private static Uri getUserInfoUri() {
    return baseUri.buildUpon().appendPath("userinfo").build();
  }

  /**
   * Same key-to-value map shape as the other policy maps, read from the googleplay table.
   */
  @SuppressLint("UseSparseArrays, Range")
  public static Map<Integer, String> getGooglePlayPolicies() {
    Context appContext = SamsungAgent.requireApplication();
    Map<Integer, String> googlePlayPolicies = new HashMap<>();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getGooglePlayUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          googlePlayPolicies.put(
              cursor.getInt(cursor.getColumnIndex("policykey")),
              cursor.getString(cursor.getColumnIndex("policyvalue")));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return googlePlayPolicies;
  }

  private static Uri getPerDeviceAppVpnsUri() {
    return baseUri.buildUpon().appendPath("perdeviceappvpns").build();
  }

  private static Uri getVpnsUri() {
    return baseUri.buildUpon().appendPath("vpns").build();
  }

  /**
   * The provider filters rows on target, and each match becomes a KnoxCertificateRecord built from
   * the positioned cursor. updateKnoxCert and deleteKnoxCert later find these rows again through
   * getRowId.
   */
  public static List<KnoxCertificateRecord> getKnoxCertificates(int target) {
    List<KnoxCertificateRecord> certs = new ArrayList<>();
    Context appContext = SamsungAgent.requireApplication();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(
        getKnoxCertsUri(), null, "target=?", new String[] { String.valueOf(target) }, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          certs.add(new KnoxCertificateRecord(cursor));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return certs;
  }

  private static Uri getPerDeviceAppVpns2Uri() {
    return baseUri.buildUpon().appendPath("perdeviceappvpns2").build();
  }

  /**
   * Reads knoxdevicerestriction into a policykey-to-policyvalue map; for a repeated key the last
   * row in cursor order wins.
   */
  @SuppressLint("UseSparseArrays, Range")
  public static Map<Integer, String> getKnoxDeviceRestrictions() {
    Context appContext = SamsungAgent.requireApplication();
    Map<Integer, String> knoxDeviceRestrictions = new HashMap<>();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getKnoxDeviceRestrictionUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          knoxDeviceRestrictions.put(
              cursor.getInt(cursor.getColumnIndex("policykey")),
              cursor.getString(cursor.getColumnIndex("policyvalue")));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return knoxDeviceRestrictions;
  }

  private static Uri getPoliciesStatusUri() {
    return baseUri.buildUpon().appendPath("policies").appendPath("status").build();
  }

  /**
   * The caller supplies the whole selection and its arguments. Only the first matching exchange
   * row becomes an ExchangeAccountInfo, and null is returned when nothing matches.
   */
  public static ExchangeAccountInfo getExchangeAccount(String selection, String[] selectionArgs) {
    ExchangeAccountInfo exchangeAccountInfo = null;
    Context appContext = SamsungAgent.requireApplication();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getExchangesUri(), null, selection, selectionArgs, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        exchangeAccountInfo = new ExchangeAccountInfo(cursor);
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return exchangeAccountInfo;
  }

  private static Uri getProfileUri() {
    return baseUri.buildUpon().appendPath("profile").build();
  }

  /**
   * Reads every exchange row and keeps those whose target field equals the text "2", filtering in
   * Java rather than in the query. target is compared as a String here, while
   * updateExchangeAccount converts it with String.valueOf.
   */
  public static List<ExchangeAccountInfo> getExchanges() {
    Context appContext = SamsungAgent.requireApplication();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getExchangesUri(), null, null, null, null);
    List<ExchangeAccountInfo> exchangeAccountInfoList = new ArrayList<>();
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          ExchangeAccountInfo obj = new ExchangeAccountInfo(cursor);
          if (obj.target.equals(String.valueOf(2))) {
            exchangeAccountInfoList.add(obj);
          }
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return exchangeAccountInfoList;
  }

  /**
   * Reads the list column of the first row of the given type whose status is not 4, parses it as a
   * JSON array and copies each element as a string. For example, a stored value ["a","b"] gives
   * [a, b]. Returns null, not an empty list, when there is no cursor, no matching row, or text
   * that fails to parse; a parse failure is logged as a warning.
   */
  @SuppressLint("Range")
  public static List<String> getDeviceAccountPolicyList(int accountType) {
    List<String> policies = null;
    Context appContext = SamsungAgent.requireApplication();
    ContentResolver contentResolver = appContext.getContentResolver();
    String[] columns = new String[] { "list" };
    String where = "status<>4 and type = ?";
    String[] selectionArgs = new String[] { String.valueOf(accountType) };
    Cursor cursor = contentResolver.query(getDeviceAccountPoliciesUri(), columns, where, selectionArgs, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        int listIndex = cursor.getColumnIndex("list");
        String policyListString = cursor.getString(listIndex);
        try {
          JSONArray jsonArray = new JSONArray(policyListString);
          policies = new ArrayList<>(jsonArray.length());
          for (int i = 0; i < jsonArray.length(); ++i) {
            policies.add(jsonArray.getString(i));
          }
        } catch (JSONException e) {
          LogUtil.warnException("KnoxProviderUtils", e);
        }
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return policies;
  }

  /**
   * Reads the passcodes table into a policykey-to-policyvalue map, declared as HashMap; a repeated
   * key keeps the last row.
   */
  @SuppressLint("UseSparseArrays, Range")
  public static HashMap<Integer, String> getKnoxPasscodes() {
    Context appContext = SamsungAgent.requireApplication();
    HashMap<Integer, String> passcodes = new HashMap<>();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getPasscodesUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          passcodes.put(
              cursor.getInt(cursor.getColumnIndex("policykey")),
              cursor.getString(cursor.getColumnIndex("policyvalue")));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return passcodes;
  }

  /**
   * Sets status 3 on knoxcerts rows with target 1 unless their status is 1. Rows already at status
   * 3 also match the selection and are written again with the same value.
   */
  public static int updateKnoxCertStatus() {
    ContentValues values = new ContentValues();
    values.put("status", 3);
    Context appContext = SamsungAgent.requireApplication();
    return appContext.getContentResolver().update(
        getKnoxCertsUri(), values, "target=? AND status<>?",
        new String[] {
            String.valueOf(1),
            String.valueOf(1) });
  }

  /**
   * Counts command rows by projecting a single column and calling getCount, so no row data is
   * copied. Returns zero when the provider gives no cursor, and closes the cursor right after
   * counting.
   */
  public static int getCommandCount() {
    int count = 0;
    Context appContext = SamsungAgent.requireApplication();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getCommandsUri(), new String[] { "time_created" }, null, null, null);
    if (cursor != null) {
      count = cursor.getCount();
      cursor.close();
    }
    return count;
  }

  private static Uri getRestrictionsUri() {
    return baseUri.buildUpon().appendPath("restrictions").build();
  }

  /**
   * Passes time_created as the sort order, so commands come back ordered on that column as the
   * provider sorts it. Each row becomes a KnoxCommand built from its type, parameter and creation
   * time.
   */
  @SuppressLint("Range")
  public static List<KnoxCommand> getCommands() {
    Context appContext = SamsungAgent.requireApplication();
    List<KnoxCommand> commands = new ArrayList<>();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getCommandsUri(), null, null, null, "time_created");
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          commands.add(new KnoxCommand(
              cursor.getInt(cursor.getColumnIndex("type")),
              cursor.getString(cursor.getColumnIndex("command_parameter")),
              cursor.getLong(cursor.getColumnIndex("time_created"))));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return commands;
  }

  /**
   * Flag writers like this one go through setPolicyChanged, which updates a single column of the
   * status table and leaves the other flags as they are.
   */
  public static void setGarlaRoPolicyChanged(boolean changed) {
    setPolicyChanged("garlaro_policy_changed", changed);
  }

  /**
   * One LockSetting per perappvpns row from package name, VPN name and policy status.
   * deletePerAppVpn later has to match this same policy status.
   */
  @SuppressLint("Range")
  public static List<LockSetting> getPerAppVpns() {
    Context appContext = SamsungAgent.requireApplication();
    List<LockSetting> perAppVpns = new ArrayList<>();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getPerAppVpnsUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          perAppVpns.add(new LockSetting(
              cursor.getString(cursor.getColumnIndex("package_name")),
              cursor.getString(cursor.getColumnIndex("vpn_name")),
              cursor.getInt(cursor.getColumnIndex("policy_status"))));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return perAppVpns;
  }

  /**
   * Writes all nineteen listed flags in one update of the status table, each set to the same
   * value. The per-device app VPN, premium VPN, generic VPN, device account, per-app VPN 2 and
   * per-device app VPN 2 flags are not in this set and keep what they held; only their own set
   * methods change them.
   */
  public static void setAllPolicyChanged(boolean changed) {
    Context appContext = SamsungAgent.requireApplication();
    ContentValues values = new ContentValues();
    values.put("passcode_policy_changed", changed);
    values.put("sso_policy_changed", changed);
    values.put("vpn_policy_changed", changed);
    values.put("perappvpn_policy_changed", changed);
    values.put("browser_policy_changed", changed);
    values.put("emailaccount_policy_changed", changed);
    values.put("emailpermission_policy_changed", changed);
    values.put("application_policy_changed", changed);
    values.put("restriction_policy_changed", changed);
    values.put("firewall_policy_changed", changed);
    values.put("auditlog_policy_changed", changed);
    values.put("knox_device_restriction_policy_changed", changed);
    values.put("googleplay_policy_changed", changed);
    values.put("timakeystore_policy_changed", changed);
    values.put("garlaro_policy_changed", changed);
    values.put("exchange_policy_changed", changed);
    values.put("multi_factor_authentication_policy_changed", changed);
    values.put("knox_billing_policy_changed", changed);
    values.put("knox_container_certificate_policy_changed", changed);
    appContext.getContentResolver().update(getPoliciesStatusUri(), values, null, null);
  }

  /**
   * Same construction as getPerAppVpns, read from the perappvpns2 table.
   */
  @SuppressLint("Range")
  public static List<LockSetting> getPerAppVpns2() {
    Context appContext = SamsungAgent.requireApplication();
    List<LockSetting> perDeviceAppVpns = new ArrayList<>();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getPerAppVpns2Uri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          perDeviceAppVpns.add(new LockSetting(
              cursor.getString(cursor.getColumnIndex("package_name")),
              cursor.getString(cursor.getColumnIndex("vpn_name")),
              cursor.getInt(cursor.getColumnIndex("policy_status"))));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return perDeviceAppVpns;
  }

  public static void setApplicationPolicyChanged(boolean changed) {
    setPolicyChanged("application_policy_changed", changed);
  }

  /**
   * Builds WipeSetting entries from the perdeviceappvpns table, using the same three columns as
   * the LockSetting lists.
   */
  @SuppressLint("Range")
  public static List<WipeSetting> getPerDeviceAppVpns() {
    Context appContext = SamsungAgent.requireApplication();
    List<WipeSetting> perDeviceAppVpns = new ArrayList<>();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getPerDeviceAppVpnsUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          perDeviceAppVpns.add(new WipeSetting(
              cursor.getString(cursor.getColumnIndex("package_name")),
              cursor.getString(cursor.getColumnIndex("vpn_name")),
              cursor.getInt(cursor.getColumnIndex("policy_status"))));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return perDeviceAppVpns;
  }

  public static void setAuditLogPolicyChanged(boolean changed) {
    setPolicyChanged("auditlog_policy_changed", changed);
  }

  /**
   * Same construction as getPerDeviceAppVpns, read from the perdeviceappvpns2 table.
   */
  @SuppressLint("Range")
  public static List<WipeSetting> getPerDeviceAppVpns2() {
    Context appContext = SamsungAgent.requireApplication();
    List<WipeSetting> perAppVpns = new ArrayList<>();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getPerDeviceAppVpns2Uri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          perAppVpns.add(new WipeSetting(
              cursor.getString(cursor.getColumnIndex("package_name")),
              cursor.getString(cursor.getColumnIndex("vpn_name")),
              cursor.getInt(cursor.getColumnIndex("policy_status"))));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return perAppVpns;
  }

  public static void setBrowserPolicyChanged(boolean changed) {
    setPolicyChanged("browser_policy_changed", changed);
  }

  /**
   * Finds the profile rows whose policykey equals quality. From the first one only, it returns
   * policyvalue, profiletype and policyresult as strings under those same three names. An empty
   * map means no row matched.
   */
  @SuppressLint("Range")
  public static Map<String, String> getProfileAttributes(int quality) {
    Context appContext = SamsungAgent.requireApplication();
    Map<String, String> attributes = new HashMap<>();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getProfileUri(), null, "policykey = ?", new String[] { quality + "" }, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        attributes.put("policyvalue", cursor.getString(cursor.getColumnIndex("policyvalue")));
        attributes.put("profiletype", cursor.getString(cursor.getColumnIndex("profiletype")));
        attributes.put("policyresult", cursor.getString(cursor.getColumnIndex("policyresult")));
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return attributes;
  }

  public static void setDeviceAccountPolicyChanged(boolean changed) {
    setPolicyChanged("device_account_policy_changed", changed);
  }

  private static Uri getApplicationsUri() {
    return baseUri.buildUpon().appendPath("applications").build();
  }

  /**
   * Selects profile rows by profiletype and maps each policykey to its policyvalue, so one profile
   * type yields all of its keys; a repeated key keeps the last row.
   */
  @SuppressLint("Range")
  public static Map<Integer, String> getProfilePolicyValues(int profileType) {
    Context appContext = SamsungAgent.requireApplication();
    Map<Integer, String> passcodes = new HashMap<>();
    ContentResolver resolver = appContext.getContentResolver();
    String[] selectionArgs = new String[] { String.valueOf(profileType) };
    Cursor cursor = resolver.query(getProfileUri(), null, "profiletype = ?", selectionArgs, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          passcodes.put(
              cursor.getInt(cursor.getColumnIndex("policykey")),
              cursor.getString(cursor.getColumnIndex("policyvalue")));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return passcodes;
  }

  public static void setEmailAccountPolicyChanged(boolean changed) {
    setPolicyChanged("emailaccount_policy_changed", changed);
  }

  private static Uri getAuditLogUri() {
    return baseUri.buildUpon().appendPath("auditlog").build();
  }

  @SuppressLint("UseSparseArrays, Range")
  public static Map<Integer, String> getRestrictionPolicies() {
    Context appContext = SamsungAgent.requireApplication();
    Map<Integer, String> restrictions = new HashMap<>();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getRestrictionsUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          restrictions.put(
              cursor.getInt(cursor.getColumnIndex("policykey")),
              cursor.getString(cursor.getColumnIndex("policyvalue")));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return restrictions;
  }

  public static void setEmailPermissionPolicyChanged(boolean changed) {
    setPolicyChanged("emailpermission_policy_changed", changed);
  }

  private static Uri getBrowsersUri() {
    return baseUri.buildUpon().appendPath("browsers").build();
  }

  /**
   * The argument is bound to the policykey column, not to a profile type column. It is also stored
   * as the first field of every returned SubProfileValue, which deleteSubProfileValue later sends
   * back as policyKey. Each row adds its subvalue and subvalue status, and the list size is logged
   * before returning.
   */
  @SuppressLint("Range")
  public static List<SubProfileValue> getSubProfileValues(int profileType) {
    Context appContext = SamsungAgent.requireApplication();
    String[] selectionArgs = new String[] { Integer.toString(profileType) };
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getSubProfileValueUri(), null, "policykey = ?", selectionArgs, null);
    List<SubProfileValue> policies = new ArrayList<>();
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          policies.add(new SubProfileValue(
              profileType,
              cursor.getString(cursor.getColumnIndex("policy_subvalue")),
              cursor.getInt(cursor.getColumnIndex("policy_subvalue_status"))));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    LogUtil.debug("KnoxProviderUtils", "subValue size " + policies.size());
    return policies;
  }

  public static void setExchangePolicyChanged(boolean changed) {
    setPolicyChanged("exchange_policy_changed", changed);
  }

  private static Uri getCommandsUri() {
    return baseUri.buildUpon().appendPath("commands").build();
  }

  /**
   * Reads username from the first userinfo row, or returns null when there is none.
   */
  @SuppressLint("Range")
  public static String getUsername() {
    String username = null;
    Context appContext = SamsungAgent.requireApplication();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getUserInfoUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        username = cursor.getString(cursor.getColumnIndex("username"));
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return username;
  }

  public static void setFirewallPolicyChanged(boolean changed) {
    setPolicyChanged("firewall_policy_changed", changed);
  }

  private static Uri getContainerConfigUri() {
    return baseUri.buildUpon().appendPath("containerconfiguration").build();
  }

  /**
   * Unlike getUsername and getCustomerId, the default here is an empty string, so a missing
   * userinfo row gives "" instead of null.
   */
  @SuppressLint("Range")
  public static String getUserPassword() {
    String password = "";
    Context appContext = SamsungAgent.requireApplication();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getUserInfoUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        password = cursor.getString(cursor.getColumnIndex("user_password"));
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return password;
  }

  public static void setGenericVpnPolicyChanged(boolean changed) {
    setPolicyChanged("genericvpn_policy_changed", changed);
  }

  /**
   * Deletes rows of the device account policies table whose status is 4, the status that
   * getDeviceAccountPolicyList excludes; the commands table is not touched.
   */
  public static void clearExpiredCommands() {
    Context appContext = SamsungAgent.requireApplication();
    appContext.getContentResolver().delete(
        getDeviceAccountPoliciesUri(), "status = 4", null);
  }

  /**
   * One VpnProfile per vpns row, built from the positioned cursor, with no status filter.
   */
  public static List<VpnProfile> getVpns() {
    Context appContext = SamsungAgent.requireApplication();
    List<VpnProfile> vpnProfiles = new ArrayList<>();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getVpnsUri(), null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          vpnProfiles.add(new VpnProfile(cursor));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    return vpnProfiles;
  }

  public static void setGooglePlayPolicyChanged(boolean changed) {
    setPolicyChanged("googleplay_policy_changed", changed);
  }

  /**
   * A null selection asks the provider to delete every row of the commands table; returns the
   * number of rows it reports removed.
   */
  public static int deleteAllCommands() {
    Context appContext = SamsungAgent.requireApplication();
    ContentResolver resolver = appContext.getContentResolver();
    return resolver.delete(getCommandsUri(), null, null);
  }

  private static Uri getGooglePlayUri() {
    return baseUri.buildUpon().appendPath("googleplay").build();
  }

  public static void setKnoxBillingPolicyChanged(boolean changed) {
    setPolicyChanged("knox_billing_policy_changed", changed);
  }

  /**
   * Matches the type column against the command's id field and time_created against its time
   * field. A row is deleted only when both are equal, and every row sharing that type and time is
   * deleted together.
   */
  public static int deleteCommand(KnoxCommand command) {
    Context appContext = SamsungAgent.requireApplication();
    String[] whereArgs = new String[] { String.valueOf(command.id), String.valueOf(command.time) };
    return appContext.getContentResolver().delete(getCommandsUri(), "type=? AND time_created=?", whereArgs);
  }

  public static boolean isGarlaRoPolicyChanged() {
    return isPolicyChanged("garlaro_policy_changed");
  }

  public static void setKnoxContainerCertificatePolicyChanged(boolean changed) {
    setPolicyChanged("knox_container_certificate_policy_changed", changed);
  }

  /**
   * Deletes by _id only among rows with target 2, the target getEmailAccounts reads, so an id
   * belonging to another target deletes nothing and returns zero.
   */
  public static int deleteEmailAccount(int accountId) {
    Context appContext = SamsungAgent.requireApplication();
    String[] selectionArgs = new String[] { String.valueOf(accountId), String.valueOf(2) };
    return appContext.getContentResolver().delete(getEmailAccountsUri(), "_id=? AND target=?", selectionArgs);
  }

  public static boolean isApplicationPolicyChanged() {
    return isPolicyChanged("application_policy_changed");
  }

  public static void setKnoxDeviceRestrictionPolicyChanged(boolean changed) {
    setPolicyChanged("knox_device_restriction_policy_changed", changed);
  }

  /**
   * Removes every exchange row carrying the given correlation id, whatever its target.
   */
  public static int deleteExchangeAccount(String correlationid) {
    Context appContext = SamsungAgent.requireApplication();
    String[] selectionArgs = new String[] {
        correlationid };
    return appContext.getContentResolver().delete(getExchangesUri(), "correlationid=?", selectionArgs);
  }

  public static boolean isAuditLogPolicyChanged() {
    return isPolicyChanged("auditlog_policy_changed");
  }

  public static void setMultiFactorAuthenticationPolicyChanged(boolean changed) {
    setPolicyChanged("multi_factor_authentication_policy_changed", changed);
  }

  /**
   * Removes genericvpns rows with this profile name only when their status is 2; rows in any other
   * status remain, and zero is returned for them.
   */
  public static int deleteProfile(String name) {
    Context appContext = SamsungAgent.requireApplication();
    String[] selectionArgs = new String[] { name, String.valueOf(2) };
    return appContext.getContentResolver().delete(getGenericVpnsUri(), "profile_name=? AND status=?", selectionArgs);
  }

  public static boolean isBrowserPolicyChanged() {
    return isPolicyChanged("browser_policy_changed");
  }

  public static void setPasscodePolicyChanged(boolean changed) {
    setPolicyChanged("passcode_policy_changed", changed);
  }

  /**
   * The int status is concatenated into the selection rather than bound as an argument; for
   * example, status 3 gives policy_status=3. Every application row with that status is removed.
   */
  public static int deleteAppsByPolicyStatus(int status) {
    Context appContext = SamsungAgent.requireApplication();
    ContentResolver resolver = appContext.getContentResolver();
    return resolver.delete(getApplicationsUri(), "policy_status=" + status, null);
  }

  /**
   * Reads device_account_policy_changed, a flag setAllPolicyChanged never writes, so only
   * setDeviceAccountPolicyChanged changes it.
   */
  public static boolean isDeviceAccountPolicyChanged() {
    return isPolicyChanged("device_account_policy_changed");
  }

  public static void setPerAppVpn2PolicyChanged(boolean changed) {
    setPolicyChanged("perappvpn2_policy_changed", changed);
  }

  /**
   * Deletes the knoxcerts row identified by the record's rowId, the same key updateKnoxCert
   * matches on.
   */
  public static int deleteKnoxCert(KnoxCertificateRecord certificate) {
    Context appContext = SamsungAgent.requireApplication();
    return appContext.getContentResolver().delete(
        getKnoxCertsUri(), "_id=?", new String[] { String.valueOf(certificate.getRowId()) });
  }

  public static boolean isEmailAccountPolicyChanged() {
    return isPolicyChanged("emailaccount_policy_changed");
  }

  public static void setPerAppVpnPolicyChanged(boolean changed) {
    setPolicyChanged("perappvpn_policy_changed", changed);
  }

  /**
   * Matches package name, VPN name and policy status together. The row must still hold the status
   * the LockSetting carries, as read by getPerAppVpns2, or nothing is deleted and zero is
   * returned.
   */
  public static int deletePerAppVpn2(LockSetting lock) {
    Context appContext = SamsungAgent.requireApplication();
    String[] selectionArgs = new String[] {
        lock.packageName, lock.vpnName, String.valueOf(lock.policyStatus) };
    return appContext.getContentResolver().delete(
        getPerAppVpns2Uri(), "package_name=? AND vpn_name=? AND policy_status=?", selectionArgs);
  }

  public static boolean isEmailPermissionPolicyChanged() {
    return isPolicyChanged("emailpermission_policy_changed");
  }

  public static void setPerDeviceAppVpn2PolicyChanged(boolean changed) {
    setPolicyChanged("perdeviceappvpn2_policy_changed", changed);
  }

  /**
   * Same three-column match as deletePerAppVpn2, against perappvpns and the status read by
   * getPerAppVpns.
   */
  public static int deletePerAppVpn(LockSetting lock) {
    Context appContext = SamsungAgent.requireApplication();
    String[] selectionArgs = new String[] {
        lock.packageName, lock.vpnName, String.valueOf(lock.policyStatus) };
    return appContext.getContentResolver().delete(
        getPerAppVpnsUri(), "package_name=? AND vpn_name=? AND policy_status=?", selectionArgs);
  }

  public static boolean isExchangePolicyChanged() {
    return isPolicyChanged("exchange_policy_changed");
  }

  public static void setPerDeviceAppVpnPolicyChanged(boolean changed) {
    setPolicyChanged("perdeviceappvpn_policy_changed", changed);
  }

  /**
   * Three-column delete on perdeviceappvpns2; the stored policy_status must still equal the
   * WipeSetting's policyStatus.
   */
  public static int deletePerDeviceAppVpn2(WipeSetting setting) {
    Context appContext = SamsungAgent.requireApplication();
    String[] selectionArgs = new String[] {
        setting.packageName, setting.vpnName, String.valueOf(setting.policyStatus) };
    return appContext.getContentResolver().delete(
        getPerDeviceAppVpns2Uri(), "package_name=? AND vpn_name=? AND policy_status=?", selectionArgs);
  }

  public static boolean isFirewallPolicyChanged() {
    return isPolicyChanged("firewall_policy_changed");
  }

  /**
   * Puts one boolean column and updates the status table with no selection, so the value is
   * written to every row of that table; isPolicyChanged reads back only the first row.
   */
  private static void setPolicyChanged(String column, boolean changed) {
    Context appContext = SamsungAgent.requireApplication();
    ContentValues values = new ContentValues();
    values.put(column, changed);
    appContext.getContentResolver().update(getPoliciesStatusUri(), values, null, null);
  }

  /**
   * Same three-column match as deletePerDeviceAppVpn2, against perdeviceappvpns.
   */
  public static int deletePerDeviceAppVpn(WipeSetting setting) {
    Context appContext = SamsungAgent.requireApplication();
    String[] selectionArgs = new String[] {
        setting.packageName, setting.vpnName, String.valueOf(setting.policyStatus) };
    return appContext.getContentResolver().delete(
        getPerDeviceAppVpnsUri(), "package_name=? AND vpn_name=? AND policy_status=?", selectionArgs);
  }

  /**
   * Reads genericvpn_policy_changed, another flag that setAllPolicyChanged leaves unchanged.
   */
  public static boolean isGenericVpnPolicyChanged() {
    return isPolicyChanged("genericvpn_policy_changed");
  }

  public static void setPremiumVpnPolicyChanged(boolean changed) {
    setPolicyChanged("premium_vpn_policy_changed", changed);
  }

  /**
   * Deletes the subprofilevalue row for the entry's policy key and subvalue only while its
   * subvalue status is 1; an entry in any other status stays, and zero is returned.
   */
  public static int deleteSubProfileValue(SubProfileValue entry) {
    Context appContext = SamsungAgent.requireApplication();
    String[] selectionArgs = new String[] {
        Integer.toString(entry.policyKey), entry.subValue,
        String.valueOf(1) };
    return appContext.getContentResolver().delete(
        getSubProfileValueUri(), "policykey=? AND policy_subvalue=? AND policy_subvalue_status=?", selectionArgs);
  }

  public static boolean isGooglePlayPolicyChanged() {
    return isPolicyChanged("googleplay_policy_changed");
  }

  public static void setRestrictionPolicyChanged(boolean changed) {
    setPolicyChanged("restriction_policy_changed", changed);
  }

  /**
   * Removes vpns rows with the given name only while their status is 2, the rows that
   * updateVpnStatus and updateVpnsStatus skip.
   */
  public static int deleteVpn(String name) {
    Context appContext = SamsungAgent.requireApplication();
    String[] selectionArgs = new String[] { name, String.valueOf(2) };
    return appContext.getContentResolver().delete(getVpnsUri(), "name=? AND status=?", selectionArgs);
  }

  public static boolean isKnoxBillingPolicyChanged() {
    return isPolicyChanged("knox_billing_policy_changed");
  }

  public static void setSsoPolicyChanged(boolean changed) {
    setPolicyChanged("sso_policy_changed", changed);
  }

  /**
   * Table Uri for device account policies, shared by getDeviceAccountPolicyList,
   * clearExpiredCommands and updateDeviceAccountPolicyStatus.
   */
  private static Uri getDeviceAccountPoliciesUri() {
    return baseUri.buildUpon().appendPath("deviceAccountPolicies").build();
  }

  public static boolean isKnoxContainerCertificatePolicyChanged() {
    return isPolicyChanged("knox_container_certificate_policy_changed");
  }

  public static void setTimaKeystorePolicyChanged(boolean changed) {
    setPolicyChanged("timakeystore_policy_changed", changed);
  }

  private static Uri getEmailAccountsUri() {
    return baseUri.buildUpon().appendPath("emailaccounts").build();
  }

  public static boolean isKnoxDeviceRestrictionPolicyChanged() {
    return isPolicyChanged("knox_device_restriction_policy_changed");
  }

  public static void setVpnPolicyChanged(boolean changed) {
    setPolicyChanged("vpn_policy_changed", changed);
  }

  private static Uri getEmailPermissionsUri() {
    return baseUri.buildUpon().appendPath("emailpermissions").build();
  }

  public static boolean isMultiFactorAuthenticationPolicyChanged() {
    return isPolicyChanged("multi_factor_authentication_policy_changed");
  }

  private static Uri getSsosUri() {
    return baseUri.buildUpon().appendPath("ssos").build();
  }

  private static Uri getExchangesUri() {
    return baseUri.buildUpon().appendPath("exchanges").build();
  }

  public static boolean isPasscodePolicyChanged() {
    return isPolicyChanged("passcode_policy_changed");
  }

  private static Uri getSubProfileValueUri() {
    return baseUri.buildUpon().appendPath("subprofilevalue").build();
  }

  private static Uri getFirewallsUri() {
    return baseUri.buildUpon().appendPath("firewalls").build();
  }

  public static boolean isPerAppVpn2PolicyChanged() {
    return isPolicyChanged("perappvpn2_policy_changed");
  }

  /**
   * Sets status to 1 when enabled and 0 otherwise, on email account rows with target 2 whose
   * status is not 2. Rows at status 2 are never changed here.
   */
  public static int updateEmailAccountStatus(boolean enabled) {
    Context appContext = SamsungAgent.requireApplication();
    ContentValues values = new ContentValues();
    values.put("status", enabled ? 1 : 0);
    String[] whereArgs = new String[] {
        String.valueOf(2),
        String.valueOf(2) };
    return appContext.getContentResolver().update(
        getEmailAccountsUri(), values, "status!=? AND target=?", whereArgs);
  }

  private static Uri getGenericVpnsUri() {
    return baseUri.buildUpon().appendPath("genericvpns").build();
  }

  public static boolean isPerAppVpnPolicyChanged() {
    return isPolicyChanged("perappvpn_policy_changed");
  }

  /**
   * Same 1-or-0 status write on the vpns table, skipping rows at status 2. There is no target
   * filter, so every other VPN row is updated.
   */
  public static int updateVpnsStatus(boolean enabled) {
    Context appContext = SamsungAgent.requireApplication();
    ContentValues values = new ContentValues();
    values.put("status", enabled ? 1 : 0);
    String[] selectionArgs = new String[] {
        String.valueOf(2) };
    return appContext.getContentResolver().update(getVpnsUri(), values, "status!=?", selectionArgs);
  }

  /**
   * Selects sso rows whose status is not 2, with the selection written literally and no arguments,
   * and collects package_name in cursor order. One package can appear in several rows.
   */
  @SuppressLint("Range")
  public static List<String> getSsoPackageNames() {
    Context appContext = SamsungAgent.requireApplication();
    List<String> packageNames = new ArrayList<>();
    ContentResolver resolver = appContext.getContentResolver();
    Cursor cursor = resolver.query(getSsosUri(), null, "status<> 2", null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          packageNames.add(cursor.getString(cursor.getColumnIndex("package_name")));
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    // Drop duplicates while keeping the first-seen order.
    List<String> uniquePackageNames = new ArrayList<>();
    // contains scans the growing result list once for each name, so the work grows with the square
    // of the row count. For example, [a, b, a] gives [a, b], and a null name is kept once.
    for (String name : packageNames) {
      if (!uniquePackageNames.contains(name)) {
        uniquePackageNames.add(name);
      }
    }
    return uniquePackageNames;
  }

  public static boolean isPerDeviceAppVpn2PolicyChanged() {
    return isPolicyChanged("perdeviceappvpn2_policy_changed");
  }

  /**
   * Sets status 2 when enabled and 3 otherwise, on rows of the given type whose status is not
   * already 2. For example, enabled false on rows with status 1 and 2 changes only the status 1
   * row, to 3. Once a row reaches 2, later calls for that type leave it there. Returns the number
   * of rows updated.
   */
  public static int updateDeviceAccountPolicyStatus(boolean enabled, int accountType) {
    int result = 0;
    Context appContext = SamsungAgent.requireApplication();
    int status = enabled ? 2 : 3;
    ContentValues values = new ContentValues();
    values.put("status", status);
    result = appContext.getContentResolver().update(
        getDeviceAccountPoliciesUri(), values, "status <> 2 and type = ?", new String[] { accountType + "" });
    return result;
  }

}
