/*
 * Keeps the device in or out of a single-app kiosk mode described by a cloud payload, and applies
 * a small set of kiosk restrictions, through a remote agent service. Payloads, reapply requests,
 * removals and app upgrades become QueuedEvent entries. processQueue starts only the head event.
 * Each handler either finishes that event with pollEvent and moves on through advanceQueue, or
 * leaves it in a WAITING state until handleEnableKioskCallBack or handleDisableKioskCallBack
 * reports the agent's result. The kiosk configuration lives in currentPolicy and its database
 * table, and its AppState decides which step runs next and how compliance and payload results are
 * reported. Restriction entries are SimplePolicy rows of category 25 that are merged on each
 * payload, applied by setPolicyValue and reset to allowed on removal.
 */
package app.kiosk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.RemoteException;

import app.knox.aidl.AgentService;
import app.appmanager.AppsManager;
import app.policy4.ApplicationPolicyController;
import app.bookmarks.BookmarksPolicy;
import app.broadcast.LocalBroadcaster;
import app.database.DBAdapter;
import app.di2.ComponentHolder;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import policy.AbstractPolicyController;
import policy.CachedPolicyController;
import policy2.PolicyManagerHolder;
import app.policy6.MdmSettings;
import app.policy6.ProfileController;
import app.policy6.SamsungAgentManager;
import app.util.GenericUtil;
import app.util.SimplePolicy;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.kiosk.DeviceKioskService;
import com.telravio.mdm.samsung.R;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceKioskManager extends CachedPolicyController {
   /**
    * Cached copy of the kiosk configuration row. getKioskPolicy hands out this same object and
    * setPolicyState changes it in place, so a caller holding it sees state changes made further
    * down the call chain. Null means no configuration is stored, which also makes saveKioskPolicy
    * insert instead of update.
    */
   private KioskAppConfig currentPolicy;
   /**
    * Both counters are recomputed from scratch by countCompliant and are only read through
    * hasPolicies and getCompliantCount.
    */
   private boolean mDoesPolicyExist;
   private int mNonCompliantPolicyNumber;
   /**
    * Only the head event is ever worked on. A head that waits for an agent callback stays in the
    * queue and holds back later events until a callback, the upgrade timeout or the error handler
    * removes it.
    */
   private LinkedList<DeviceKioskManager.QueuedEvent> eventQueue;
   /**
    * Tracks whether this class last enabled the launcher alias component. It is set from the
    * stored configuration at construction and cleared whenever the alias is disabled.
    */
   private boolean mdmLauncherEnabled;
   /**
    * Maps a payload type to a map from restriction name to policy key; filled in the constructor
    * and read through getPolicyIndex.
    */
   private Map<String, Map<String, Integer>> policyMap = new HashMap<>();
   // policy name, policy key, label resource
   private static Object[][] policyTable = new Object[][]{{"AllowMultiWindowMode", 1202, R.string.multi_window_mode}, {"NavigationBarVisibility", 1204, R.string.nav_bar_visibility}, {"AllowTaskManagerAccess", 1203, R.string.task_manager_access}, {"StatusBarVisibility", 1205, R.string.status_bar_visibility}};

   /**
    * Every payload passes the base class precondition check.
    */
   @Override
   protected boolean checkPrecondition(NSDictionary payload) {
      return true;
   }

   /**
    * Kinds of queued work; handleKioskModePolicy dispatches on these.
    */
   private enum EventType {
      INSTALL_PROFILE,
      REMOVE_PROFILE,
      REAPPLY_CUSTOMKIOSK,
      KIOSK_UPGRADE,
      REAPPLY_KIOSK
   }

   /**
    * Re-applies the stored restriction entries and saves their new results. Only supported entries
    * whose last result was not a success are retried. Example: stored 1204 false and 1205 true
    * give navBarAllowed false, so on a device at exactly the minimum API level setPolicyValue is
    * also called with key 1206 and false.
    */
   public void loadSafeRestrictionPolicies() {
      LogUtil.debug("DeviceKioskManager", "loadSafeKioskRestrictionPolicies-begin");
      DBAdapter adapter = DBAdapter.getInstance();
      List<SimplePolicy> policies = adapter.getPolicyList(25);
      this.checkPolicyForSupport(policies);
      boolean navBarAllowed = true;
      boolean statusBarAllowed = true;

      for(SimplePolicy policy : policies) {
         // Boolean.valueOf gives false for any text other than a case-insensitive true, including
         // null.
         boolean value = Boolean.valueOf(policy.policyValue);
         int key = policy.policyKey;
         if(key == 1204) {
            navBarAllowed = value;
         } else if(key == 1205) {
            statusBarAllowed = value;
         }

         // Unsupported entries are skipped, and entries that already succeeded keep their true
         // result.
         if(policy.policySupported && !policy.policyResult) {
            policy.policyResult = this.setPolicyValue(key, value);
         }
      }

      MdmSettings.getInstance(this.context);
      // The two bar keys are combined only at exactly the minimum API level, where setPolicyValue
      // also routes 1204 and 1205 to the system bar call.
      if(KnoxApiLevel.isApiLevelExactlyMinApi() && (!navBarAllowed || !statusBarAllowed)) {
         LogUtil.debug("DeviceKioskManager", "loadSafeKioskRestrictionPolicies-for V3 device,isNavBarAllow:" + navBarAllowed + ":isStatusBarAllow:" + statusBarAllowed);
         LogUtil.debug("DeviceKioskManager", "loadSafeKioskRestrictionPolicies-for V3: system bar result :" + this.setPolicyValue(1206, false));
      }

      // The updated policyResult flags are written back so countCompliant sees them.
      adapter.insertPolicies("profile", policies);
      Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
      intent.putExtra("content type", 24);
      LocalBroadcaster.getInstance(IdentityApplication.getAppContext()).sendBroadcast(intent);
      LogUtil.debug("DeviceKioskManager", "loadSafeKioskRestrictionPolicies-begin");
   }

   @Override
   protected Map<String, Integer> getPolicyIndex(String payloadType) {
      return this.policyMap.get(payloadType);
   }

   /**
    * Runs only for the primary user. It queues an INSTALL_PROFILE event and then records the
    * payload's KioskMode dictionary through syncPolicyWithCloud, which sets the AppState that
    * installKioskPolicy later acts on. A payload without KioskMode passes null, which marks a
    * stored configuration for deletion. The queue is not started here.
    */
   private void queueKioskPolicy(NSDictionary payload) {
      if(ComponentHolder.getComponent().getDeviceInfo().isPrimaryUser()) {
         LogUtil.info("DeviceKioskManager", "Primary user, kiosk mode supported.");
         DeviceKioskManager.QueuedEvent event = new DeviceKioskManager.QueuedEvent(DeviceKioskManager.EventState.IN_QUEUE, DeviceKioskManager.EventType.INSTALL_PROFILE, payload);
         this.eventQueue.add(event);
         NSDictionary kioskMode = PListUtils.getDictionary(payload, "KioskMode");
         KioskAppConfig kioskPolicy;
         if(kioskMode != null) {
            kioskPolicy = new KioskAppConfig(kioskMode);
         } else {
            kioskPolicy = null;
         }

         LogUtil.info("DeviceKioskManager", "sync with cloud");
         this.syncPolicyWithCloud(kioskPolicy);
      }

   }

   /**
    * Scans policyTable linearly and returns the label resource for a known key, or 0 otherwise;
    * 1206, for example, is not in the table and gives 0.
    */
   public static int getResourceIdForKey(int policyKey) {
      for(int index = 0; index < policyTable.length; ++index) {
         if(((Integer)policyTable[index][1]).intValue() == policyKey) {
            return ((Integer)policyTable[index][2]).intValue();
         }
      }

      return 0;
   }

   /**
    * Returns the agent's answer, or false when the agent is missing or the remote call throws.
    */
   private boolean enableKioskMode(String kioskPackage) {
      boolean result = false;
      try {
         AgentService agentService = SamsungAgentManager.getInstance().getAgentService();
         if(agentService == null) {
            LogUtil.warn("DeviceKioskManager", "agentService is null");
            return false;
         }

         result = agentService.enableKioskMode(kioskPackage);
      } catch (RemoteException e) {
         LogUtil.error("DeviceKioskManager", "RemoteException" + e);
      }

      return result;
   }

   /**
    * Returns the head without removing it, or null on an empty queue.
    */
   private QueuedEvent peekEvent() {
      return !this.eventQueue.isEmpty() ? this.eventQueue.getFirst() : null;
   }

   /**
    * Maps a policy key to one agent call and returns that call's result. An unknown key or a
    * RemoteException gives false. On devices at exactly the minimum API level, both bar keys go to
    * the combined system bar call.
    */
   private boolean setPolicyValue(int policyKey, boolean allow) {
      LogUtil.debug("DeviceKioskManager", "setPolicyValue:" + policyKey + ":" + allow);
      AgentService agentService = SamsungAgentManager.getInstance().getAgentService();
      MdmSettings.getInstance(this.context);
      boolean result = false;

      try {
         switch(policyKey) {
         case 1202:
            result = agentService.allowMultiWindowMode(allow);
            break;
         case 1203:
            result = agentService.allowTaskManagerAccess(allow);
            break;
         case 1204:
            result = KnoxApiLevel.isApiLevelExactlyMinApi() ? agentService.allowSystemBarVisibility(!allow) : agentService.allowNavigationBarVisibility(!allow);
            break;
         case 1205:
            result = KnoxApiLevel.isApiLevelExactlyMinApi() ? agentService.allowSystemBarVisibility(!allow) : agentService.allowStatusBarVisibility(!allow);
            break;
         case 1206:
            result = agentService.allowSystemBarVisibility(!allow);
            break;
         default:
            LogUtil.debug("DeviceKioskManager", "policyKey=" + policyKey + "not found!");
            break;
         }
      } catch (RemoteException e) {
         LogUtil.debugException("DeviceKioskManager", e);
      }

      return result;
   }

   /**
    * Merges the payload's restriction entries into the stored ones. Entries present in both keep
    * their row, stored entries missing from the payload are dropped, and payload-only entries are
    * added. The category's rows are then deleted and rewritten, so the table ends with exactly the
    * merged list. Example: stored 1202 and 1203 with payload 1203 and 1205 keeps 1203, resets and
    * drops 1202, and adds 1205.
    */
   private void storeRestrictionPolicy(NSDictionary payload) {
      LogUtil.debug("DeviceKioskManager", "storeKioskRestrictionPolicy-->begin");
      DBAdapter adapter = DBAdapter.getInstance();
      List<SimplePolicy> storedPolicies = adapter.getPolicyList(25);
      ArrayList<SimplePolicy> newPolicies = this.buildPolicyEntries(payload);
      Iterator<SimplePolicy> iterator = storedPolicies.iterator();

      while(iterator.hasNext()) {
         SimplePolicy policy = iterator.next();
         if(!this.mergeRestrictionEntry(policy, newPolicies)) {
            iterator.remove();
            if(policy.policySupported) {
               // A dropped restriction is undone by calling setPolicyValue with true.
               this.setPolicyValue(policy.policyKey, true);
            }
         }
      }

      // mergeRestrictionEntry has removed every matched entry from newPolicies, so only keys new
      // to the table remain here.
      storedPolicies.addAll(newPolicies);
      adapter.deleteRows("profile", "profiletype=?", new String[]{String.valueOf(25)});
      adapter.insertPolicies("profile", storedPolicies);
      LogUtil.debug("DeviceKioskManager", "storeKioskRestrictionPolicy-->end");
   }

   /**
    * Compares the stored configuration with the payload's. If they are equal and the stored one is
    * neither ERROR nor PENDING, only disableUpdate and appUpdateTime are checked: no change means
    * nothing is saved and the state stays, and a change gives UPDATE. If they differ, or the
    * stored one failed or is unfinished, the state becomes NEW so it is applied again. A new
    * configuration with no stored one is saved in the state it was built with. A stored one with
    * no new one is marked DELETE. If both are null, nothing happens.
    */
   private synchronized void syncPolicyWithCloud(KioskAppConfig newPolicy) {
      KioskAppConfig storedPolicy = this.getKioskPolicy();
      if(storedPolicy != null && newPolicy != null) {
         if(storedPolicy.equals(newPolicy) && storedPolicy.state.ordinal() != KioskAppConfig.AppState.ERROR.ordinal()
               && storedPolicy.state.ordinal() != KioskAppConfig.AppState.PENDING.ordinal()) {
            // appUpdateTime is compared with equals, so it must be non-null on the stored
            // configuration.
            if(storedPolicy.disableUpdate == newPolicy.disableUpdate && storedPolicy.appUpdateTime.equals(newPolicy.appUpdateTime)) {
               LogUtil.debug("DeviceKioskManager", "syncPolicyWithCloud not changed");
            } else {
               newPolicy.state = KioskAppConfig.AppState.UPDATE;
               LogUtil.debug("DeviceKioskManager", "syncPolicyWithCloud updated " + this.saveKioskPolicy(newPolicy));
            }
         } else {
            newPolicy.state = KioskAppConfig.AppState.NEW;
            LogUtil.debug("DeviceKioskManager", "syncPolicyWithCloud updated to new " + this.saveKioskPolicy(newPolicy));
         }
      } else if(newPolicy != null) {
         LogUtil.debug("DeviceKioskManager", "syncPolicyWithCloud insert New: " + this.saveKioskPolicy(newPolicy));
      } else if(storedPolicy != null) {
         this.setPolicyState(KioskAppConfig.AppState.DELETE);
         LogUtil.debug("DeviceKioskManager", "syncPolicyWithCloud mark to delete");
      }
   }

   /**
    * When a configuration is cached, updates every row of the kiosk table; otherwise inserts one
    * row. It then caches the given object and returns whatever the database call returned.
    * deleteKioskPolicy clears the cache, so the first save after a deletion inserts.
    */
   private synchronized long saveKioskPolicy(KioskAppConfig policy) {
      long result;
      if(this.currentPolicy != null) {
         result = this.database.updateTable("kiosk", policy.toContentValues(), null, null);
         LogUtil.debug("DeviceKioskManager", "updateKioskPolicy existing policy: " + result);
      } else {
         result = this.database.insertRow("kiosk", policy.toContentValues());
         LogUtil.debug("DeviceKioskManager", "insert new policy: " + result);
      }

      this.currentPolicy = policy;
      return result;
   }

   /**
    * Changes the state on the cached object itself and persists it. With nothing cached it only
    * logs a warning, so calls after deleteKioskPolicy have no effect.
    */
   private synchronized void setPolicyState(KioskAppConfig.AppState state) {
      if(this.currentPolicy != null) {
         LogUtil.debug("DeviceKioskManager", "updateKioskPolicy new state: " + state);
         KioskAppConfig policy = this.currentPolicy;
         policy.state = state;
         this.saveKioskPolicy(policy);
      } else {
         LogUtil.warn("DeviceKioskManager", "updateKioskPolicy is null: " + state);
      }
   }

   /**
    * Reads the keys written by requestKioskUpgrade. If the device is in kiosk mode for this
    * package and the configuration does not disable updates, or forceUpdate is set, kiosk mode is left
    * first. The event then stays at the head, and the disable and enable callbacks carry out the
    * install. Otherwise, including when the agent is missing or throws, the event is removed and
    * the app is installed at once.
    */
   private void upgradeKioskApp(QueuedEvent event) {
      LogUtil.debug("DeviceKioskManager", "upgradeKioskApp-->begin");
      // Events made by requestKioskUpgrade carry all three keys. app_force_update holds an
      // NSNumber because NSDictionary.put wraps the Boolean.
      String packageName = event.payload.objectForKey("app_pkg_name").toString();
      boolean forceUpdate = ((NSNumber)event.payload.objectForKey("app_force_update")).boolValue();
      boolean kioskEnabled = false;
      String kioskPackage;
      try {
         AgentService agentService = SamsungAgentManager.getInstance().getAgentService();
         if(agentService == null) {
            LogUtil.warn("DeviceKioskManager", "agentService is null");
            // Without the agent, kioskEnabled stays false, so the upgrade installs at once.
            kioskPackage = "";
         } else {
            kioskEnabled = agentService.isKioskModeEnabled();
            kioskPackage = agentService.getKioskHomePackage();
         }
      } catch (RemoteException e) {
         LogUtil.error("DeviceKioskManager", "RemoteException" + e);
         kioskPackage = "";
      }

      KioskAppConfig kioskPolicy = this.getKioskPolicy();
      // Kiosk mode is left only when the running kiosk app is the one being upgraded. Example:
      // kiosk enabled on that package with disableUpdate true and forceUpdate false takes the else
      // branch and installs without leaving kiosk mode.
      if(kioskEnabled && StringUtils.equals(kioskPackage, packageName) && kioskPolicy != null && (!kioskPolicy.disableUpdate || forceUpdate)) {
         // leave kiosk mode first; a timeout alarm guards the upgrade
         Intent intent = new Intent(this.context, DeviceKioskService.class);
         intent.setAction("com.telravio.directcontrol.action.KIOSK_APP_UPDATE_TIMEOUT");
         PendingIntent timeoutIntent;
         // Above R the PendingIntent is created immutable. On older levels FLAG_UPDATE_CURRENT
         // reuses an existing one with request code 0, which is what cancelAlarm matches.
         if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            timeoutIntent = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
         } else {
            timeoutIntent = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
         }

         Calendar calendar = Calendar.getInstance();
         // Ten minutes from now. RTC_WAKEUP makes the timeout fire even while the device sleeps.
         calendar.add(Calendar.MINUTE, 10);
         ((AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), timeoutIntent);
         // The head's state is not changed, so upgradeKioskAppTimedOut can still find it as a
         // started KIOSK_UPGRADE event.
         this.disableKioskMode();
      } else {
         // The head is removed before installing, so the advanceQueue call in
         // handleKioskModePolicy starts the next event.
         this.pollEvent();
         String filePath = event.payload.objectForKey("app_file_path").toString();
         AppsManager.getInstance(this.context).installAppSilently(filePath);
      }

      LogUtil.debug("DeviceKioskManager", "upgradeKioskApp-->end");
   }

   /**
    * Adds the kiosk result to a result JSON that evaluate has already built. The configuration
    * state picks the group: NEW, DELETE, UPDATE and PENDING give Pending, APPLIED gives Success,
    * any other state gives Failure, and no configuration gives NotValid. Each key of the KioskMode
    * dictionary is then listed in that group; for example, state ERROR with keys A and B puts A
    * and B under Failure. Nothing happens when the payload has no KioskMode.
    */
   private void fillPayloadResult(NSDictionary payload, JSONObject result) throws JSONException {
      NSDictionary kioskMode = PListUtils.getDictionary(payload, "KioskMode");
      if(kioskMode != null) {
         // getJSONObject throws JSONException when a level is missing. The evaluated result must
         // therefore contain this payload entry, a NotRecognized group and the chosen status
         // group.
         JSONObject payloadResult = result.getJSONObject("Payloads").getJSONObject("com.telravio.mobile.kiosk.payload");
         JSONObject resultGroups = payloadResult.getJSONObject("Result");
         KioskAppConfig kioskPolicy = this.getKioskPolicy();
         String status;
         if(kioskPolicy != null) {
            switch(kioskPolicy.state) {
            case NEW:
            case DELETE:
            case UPDATE:
            case PENDING:
               status = "Pending";
               break;
            case APPLIED:
               status = "Success";
               break;
            default:
               status = "Failure";
               break;
            }
         } else {
            status = "NotValid";
         }

         resultGroups.getJSONObject("NotRecognized").remove("KioskMode");
         for(String key : kioskMode.keySet()) {
            resultGroups.getJSONObject(status).put(key, new JSONObject());
         }

         // The summary and the overall status are recomputed after the groups change.
         this.summarizeResult(payloadResult);
         this.computeStatusFromPayloads(result);
      }
   }

   /**
    * Acts only on an MDM-type configuration: it disables the launcher alias component and clears
    * mdmLauncherEnabled. Other types and null are ignored.
    */
   private void revokeMdmLauncher(KioskAppConfig kioskPolicy) {
      if(kioskPolicy != null && kioskPolicy.kioskType.ordinal() == KioskAppConfig.KioskType.MDM.ordinal()) {
         LogUtil.info("DeviceKioskManager", "remove MDM home screen launcher capability on enable MDM kiosk mode failure ");
         Context appContext = IdentityApplication.getAppContext();
         ComponentName alias = new ComponentName(appContext, "com.telravio.directcontrol.TelravioAlias");
         appContext.getPackageManager().setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
         this.mdmLauncherEnabled = false;
      }

   }

   /**
    * Undoes every supported restriction by setting it to allowed, then deletes all rows of the
    * category. Support is computed again first so that keys the device cannot handle are not sent
    * to the agent.
    */
   private void clearSafeRestrictions() {
      LogUtil.debug("DeviceKioskManager", "clearSafeKioskRestrictionPolicy-begin");
      DBAdapter adapter = DBAdapter.getInstance();
      List<SimplePolicy> policies = adapter.getPolicyList(25);
      this.checkPolicyForSupport(policies);
      Iterator<SimplePolicy> iterator = policies.iterator();

      while(iterator.hasNext()) {
         SimplePolicy policy = iterator.next();
         if(policy.policySupported) {
            this.setPolicyValue(policy.policyKey, true);
         }
      }

      adapter.deleteRows("profile", "profiletype=?", new String[]{String.valueOf(25)});
      LogUtil.debug("DeviceKioskManager", "safe: map.size() = " + adapter.getPolicyValueMap(25).size());
      LogUtil.debug("DeviceKioskManager", "clearSafeKioskRestrictionPolicy-end");
   }

   /**
    * Synchronized so that readers see the configuration most recently saved or deleted.
    */
   public synchronized KioskAppConfig getKioskPolicy() {
      return this.currentPolicy;
   }

   /**
    * Returns true when newPolicies holds an entry with the same key. A value that differs,
    * ignoring case, replaces the stored value and clears policyResult, so
    * loadSafeRestrictionPolicies applies it again; an equal value keeps the earlier result. The
    * matched entry is removed from newPolicies, and returning at once means the iterator is not
    * used after that removal.
    */
   private boolean mergeRestrictionEntry(SimplePolicy storedPolicy, List<SimplePolicy> newPolicies) {
      Iterator<SimplePolicy> iterator = newPolicies.iterator();

      while(iterator.hasNext()) {
         SimplePolicy newPolicy = iterator.next();
         if(newPolicy.policyKey == storedPolicy.policyKey) {
            if(!newPolicy.policyValue.equalsIgnoreCase(storedPolicy.policyValue)) {
               storedPolicy.policyValue = newPolicy.policyValue;
               storedPolicy.policyResult = false;
            }

            newPolicies.remove(newPolicy);
            return true;
         }
      }

      return false;
   }

   /**
    * Loads the stored configuration into currentPolicy first. A stored state of NEW, DELETE or
    * UPDATE means work was left unfinished, so an INSTALL_PROFILE event without a payload is
    * queued; installKioskPolicy reads only the cached configuration. The queue is not started
    * here.
    */
   public DeviceKioskManager() {
      KioskAppConfig kioskPolicy = this.loadKioskPolicyFromDb();
      this.eventQueue = new LinkedList<>();
      if(kioskPolicy != null) {
         if(kioskPolicy.kioskModeEnabled && kioskPolicy.kioskType.ordinal() == KioskAppConfig.KioskType.MDM.ordinal()) {
            this.mdmLauncherEnabled = true;
         }

         LogUtil.debug("DeviceKioskManager", "kioskMode status: " + kioskPolicy.state);
         switch(kioskPolicy.state) {
         case NEW:
         case DELETE:
         case UPDATE:
            this.eventQueue.add(new DeviceKioskManager.QueuedEvent(DeviceKioskManager.EventState.IN_QUEUE, EventType.INSTALL_PROFILE, null));
            break;
         default:
            break;
         }
      }

      // Holds the same names and keys as policyTable, stored under the kiosk payload type for
      // getPolicyIndex.
      Map<String, Integer> policyKeys = new HashMap<>();
      policyKeys.put("AllowMultiWindowMode", Integer.valueOf(1202));
      policyKeys.put("NavigationBarVisibility", Integer.valueOf(1204));
      policyKeys.put("AllowTaskManagerAccess", Integer.valueOf(1203));
      policyKeys.put("StatusBarVisibility", Integer.valueOf(1205));
      this.policyMap.put("com.telravio.mobile.kiosk.payload", policyKeys);
   }

   /**
    * Appends to the tail and starts the queue; if another event is at the head, this one waits its
    * turn.
    */
   public synchronized void requestCustomReapply() {
      LogUtil.info("DeviceKioskManager", "reapplyCustomKioskPolicy called");
      DeviceKioskManager.QueuedEvent event = new DeviceKioskManager.QueuedEvent(DeviceKioskManager.EventState.IN_QUEUE, EventType.REAPPLY_CUSTOMKIOSK, null);
      this.eventQueue.add(event);
      this.processQueue();
   }

   /**
    * Removes and returns the head, or returns null on an empty queue.
    */
   private DeviceKioskManager.QueuedEvent pollEvent() {
      return !this.eventQueue.isEmpty() ? this.eventQueue.removeFirst() : null;
   }

   /**
    * Category 25 is the profile type used for every restriction row in this class.
    */
   @Override
   protected int getTableId() {
      return 25;
   }

   /**
    * Asks the agent to leave kiosk mode and returns the agent's answer. It returns false when the
    * agent is missing, kiosk mode is already off or a RemoteException occurs.
    */
   private boolean disableKioskMode() {
      LogUtil.debug("DeviceKioskManager", "disableKioskMode-->begin");
      AgentService agentService = SamsungAgentManager.getInstance().getAgentService();
      if(agentService == null) {
         LogUtil.warn("DeviceKioskManager", "mAgentService is null");
         return false;
      } else {
         boolean result = false;
         try {
            if(agentService.isKioskModeEnabled()) {
               Context appContext = IdentityApplication.getAppContext();
               // When this app is the kiosk home, its launcher alias is disabled before kiosk mode
               // is left.
               if(StringUtils.equals(agentService.getKioskHomePackage(), appContext.getPackageName())) {
                  ComponentName alias = new ComponentName(appContext, "com.telravio.directcontrol.TelravioAlias");
                  appContext.getPackageManager().setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                  this.mdmLauncherEnabled = false;
               }

               result = agentService.disableKioskMode();
               LogUtil.info("DeviceKioskManager", "disable kiosk mode result=" + result);
            } else {
               // With kiosk mode already off, the agent is not asked. A head in
               // WAITING_KIOSK_DISABLE_RESULT is therefore removed here rather than left for
               // handleDisableKioskCallBack, which is why removeKioskProfile sets that state
               // before calling.
               DeviceKioskManager.QueuedEvent event = this.peekEvent();
               if(event != null && event.state == DeviceKioskManager.EventState.WAITING_KIOSK_DISABLE_RESULT) {
                  this.pollEvent();
               }
            }
         } catch (RemoteException e) {
            LogUtil.error("DeviceKioskManager", "RemoteException" + e);
         }

         LogUtil.debug("DeviceKioskManager", "disableKioskMode-->end");
         return result;
      }
   }

   /**
    * Moves the device toward the given configuration and records in the event what it now waits
    * for. A configuration with kiosk mode off finishes at once with APPLIED when kiosk mode is
    * already off; otherwise it asks to leave kiosk mode and sets PENDING. kioskPolicy must not be
    * null. Without the agent, neither the state nor the event changes.
    */
   private void applyKioskPolicy(KioskAppConfig kioskPolicy, QueuedEvent event) {
      LogUtil.debug("DeviceKioskManager", "applyKioskPolicy-->begin");
      AgentService agentService = SamsungAgentManager.getInstance().getAgentService();
      if(agentService == null) {
         LogUtil.warn("DeviceKioskManager", "agentService is null");
      } else {
         try {
            boolean kioskEnabled = agentService.isKioskModeEnabled();
            if(!kioskPolicy.kioskModeEnabled) {
               event.state = DeviceKioskManager.EventState.WAITING_KIOSK_DISABLE_RESULT;
               LogUtil.info("DeviceKioskManager", "Disbale Kiosk Mode policy sent from cloud ");
               if(kioskEnabled) {
                  this.disableKioskMode();
                  this.setPolicyState(KioskAppConfig.AppState.PENDING);
               } else {
                  // Kiosk mode is already off, so the configuration is met at once; the caller
                  // sees APPLIED and removes the event.
                  this.setPolicyState(KioskAppConfig.AppState.APPLIED);
               }

               return;
            }

            event.state = DeviceKioskManager.EventState.WAITING_KIOSK_ENABLE_RESULT;
            if(kioskEnabled) {
               // the running kiosk is left first; the disable callback continues applying
               this.disableKioskMode();
               this.setPolicyState(KioskAppConfig.AppState.PENDING);
               return;
            }

            if(kioskPolicy.kioskType == KioskAppConfig.KioskType.MDM) {
               Context appContext = IdentityApplication.getAppContext();
               ComponentName alias = new ComponentName(appContext, "com.telravio.directcontrol.TelravioAlias");
               // The alias lets this app act as the home screen launcher in MDM kiosk mode.
               appContext.getPackageManager().setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
               this.mdmLauncherEnabled = true;
            }

            boolean result = agentService.enableKioskMode(kioskPolicy.packageName);
            // The state is PENDING whatever enableKioskMode returned; handleEnableKioskCallBack
            // sets the final APPLIED or ERROR.
            this.setPolicyState(KioskAppConfig.AppState.PENDING);
            LogUtil.debug("DeviceKioskManager", " enableKioskMode result=" + result);
         } catch (RemoteException e) {
            LogUtil.error("DeviceKioskManager", "RemoteException" + e);
            // ERROR makes installKioskPolicy and the reapply handlers remove the event.
            this.setPolicyState(KioskAppConfig.AppState.ERROR);
         }

         LogUtil.debug("DeviceKioskManager", "applyKioskPolicy-->end");
      }
   }

   /**
    * Reads every row of the kiosk cursor and keeps the last one, closes the cursor and caches the
    * result. A null or empty cursor gives null.
    */
   private KioskAppConfig loadKioskPolicyFromDb() {
      DBAdapter adapter = DBAdapter.getInstance();
      Cursor cursor = adapter.getKioskCursor();
      KioskAppConfig kioskPolicy = null;
      if(cursor != null) {
         if(cursor.moveToFirst()) {
            do {
               kioskPolicy = new KioskAppConfig(cursor);
            } while(cursor.moveToNext());
         }

         if(!cursor.isClosed()) {
            cursor.close();
         }
      }

      this.currentPolicy = kioskPolicy;
      LogUtil.debug("DeviceKioskManager", "getKioskPolicyFromDb --> kioskMode" + kioskPolicy);
      return kioskPolicy;
   }

   /**
    * Only names from policyTable that appear in the payload become entries. Each value must be a
    * plist boolean NSNumber, or the cast throws. policySupported starts true and is corrected
    * by checkPolicyForSupport when the entries are applied.
    */
   private ArrayList<SimplePolicy> buildPolicyEntries(NSDictionary payload) {
      ArrayList<SimplePolicy> policies = new ArrayList<>();

      for(int index = 0; index < policyTable.length; ++index) {
         String policyName = (String)policyTable[index][0];
         int policyKey = ((Integer)policyTable[index][1]).intValue();
         if(payload.objectForKey(policyName) != null) {
            LogUtil.debug("DeviceKioskManager", "policyName:" + policyName + "  policyKey:" + policyKey);
            boolean value = ((NSNumber)payload.objectForKey(policyName)).boolValue();
            SimplePolicy policy = new SimplePolicy();
            policy.policyKey = policyKey;
            policy.policyValue = String.valueOf(value);
            policy.policyCategory = 25;
            policy.policySupported = true;
            policy.policyResult = false;
            policies.add(policy);
         }
      }

      return policies;
   }

   /**
    * Queues a REAPPLY_KIOSK event and starts the queue; handleReapplyKiosk runs it once it reaches
    * the head.
    */
   public synchronized void requestKioskReapply() {
      LogUtil.info("DeviceKioskManager", "reapplyKioskPolicy called");
      DeviceKioskManager.QueuedEvent event = new DeviceKioskManager.QueuedEvent(DeviceKioskManager.EventState.IN_QUEUE, EventType.REAPPLY_KIOSK, null);
      this.eventQueue.add(event);
      this.processQueue();
   }

   /**
    * Packs the arguments into a payload with the three keys that upgradeKioskApp and the callbacks
    * read, then queues it and starts the queue.
    */
   public synchronized void requestKioskUpgrade(String filePath, String packageName, boolean forceUpdate) {
      LogUtil.info("DeviceKioskManager", "upgradeKioskApp called");
      NSDictionary payload = new NSDictionary();
      payload.put("app_file_path", filePath);
      payload.put("app_pkg_name", packageName);
      payload.put("app_force_update", Boolean.valueOf(forceUpdate));
      DeviceKioskManager.QueuedEvent event = new DeviceKioskManager.QueuedEvent(DeviceKioskManager.EventState.IN_QUEUE, EventType.KIOSK_UPGRADE, payload);
      this.eventQueue.add(event);
      this.processQueue();
   }

   /**
    * Cancels the upgrade timeout alarm set in upgradeKioskApp, matched by component, action and
    * request code 0. Up to R, FLAG_NO_CREATE returns null when no such PendingIntent exists, and
    * then nothing is cancelled.
    */
   public synchronized void cancelAlarm() {
      LogUtil.debug("DeviceKioskManager", "cancelAlarm-begin");
      Intent intent = new Intent(this.context, DeviceKioskService.class);
      intent.setAction("com.telravio.directcontrol.action.KIOSK_APP_UPDATE_TIMEOUT");
      PendingIntent service;
      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
         service = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
      } else {
         service = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_NO_CREATE);
      }

      AlarmManager alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
      if(service != null) {
         LogUtil.debug("DeviceKioskManager", "cancelAlarm");
         alarmManager.cancel(service);
         service.cancel();
      }

      LogUtil.debug("DeviceKioskManager", "cancelAlarm-end");
   }

   /**
    * Dispatches the head event to its handler and then calls advanceQueue. If the handler removed
    * the event, the next one starts. If the event is still at the head waiting for a callback,
    * processQueue finds it is not IN_QUEUE and does nothing.
    */
   private void handleKioskModePolicy(DeviceKioskManager.QueuedEvent event) {
      LogUtil.debug("DeviceKioskManager", "handleKioskModePolicy-->begin");
      switch(event.type) {
      case INSTALL_PROFILE:
         this.installKioskPolicy(event);
         break;
      case REMOVE_PROFILE:
         this.removeKioskProfile(event);
         break;
      case REAPPLY_CUSTOMKIOSK:
         this.handleReapplyCustomKiosk(event);
         break;
      case KIOSK_UPGRADE:
         this.upgradeKioskApp(event);
         break;
      case REAPPLY_KIOSK:
         this.handleReapplyKiosk(event);
         break;
      // Only a type without a case reaches this branch, and it is dropped.
      default:
         LogUtil.warn("DeviceKioskManager", "Unknown policy event :" + event.type);
         this.pollEvent();
         break;
      }

      this.advanceQueue();
   }

   /**
    * Deletes the stored configuration and clears the restrictions at once, without waiting for the
    * disable result. The event waits for handleDisableKioskCallBack, or disableKioskMode removes
    * it when kiosk mode is already off. With no configuration left, the callback changes no state
    * and only removes the waiting event.
    */
   private void removeKioskProfile(DeviceKioskManager.QueuedEvent event) {
      LogUtil.debug("DeviceKioskManager", "removeKioskPolicy-->begin");
      event.state = DeviceKioskManager.EventState.WAITING_KIOSK_DISABLE_RESULT;
      this.disableKioskMode();
      this.deleteKioskPolicy();
      this.clearSafeRestrictions();
      LogUtil.debug("DeviceKioskManager", "removeKioskPolicy-->end");
   }

   /**
    * Sets a one-shot alarm for the next occurrence of a time given as hours:minutes:seconds, with
    * the upgrade arguments as extras. Any other number of parts uses 02:00:00, and a non-numeric
    * part makes Integer.parseInt throw. Example: 01:30:00 at 14:00 lands before now, so one day is
    * added and the alarm fires tomorrow; 18:00:00 at 14:00 fires today.
    */
   public synchronized void scheduleKioskUpgradeTimer(String filePath, String packageName, String time, boolean forceUpdate) {
      LogUtil.info("DeviceKioskManager", "Setting kiosk upgrade timer");
      String[] parts = StringUtils.split(time, ":");
      int hour = 2;
      int minute;
      int second;
      if(parts.length == 3) {
         hour = Integer.parseInt(parts[0]);
         minute = Integer.parseInt(parts[1]);
         second = Integer.parseInt(parts[2]);
      } else {
         second = 0;
         minute = 0;
      }

      Date now = new Date();
      Calendar triggerTime = Calendar.getInstance();
      Calendar currentTime = Calendar.getInstance();
      currentTime.setTime(now);
      triggerTime.setTime(now);
      // Calendar fields 11, 12, 13 and 5 are HOUR_OF_DAY, MINUTE, SECOND and DATE; milliseconds
      // keep their current value.
      triggerTime.set(11, hour);
      triggerTime.set(12, minute);
      triggerTime.set(13, second);
      if(triggerTime.before(currentTime)) {
         triggerTime.add(5, 1);
      }

      Intent intent = new Intent(this.context, DeviceKioskService.class);
      intent.putExtra("app_pkg_name", packageName);
      intent.putExtra("app_file_path", filePath);
      intent.putExtra("app_force_update", forceUpdate);
      intent.setAction("com.telravio.directcontrol.action.KIOSK_APP_UPDATE_TIMER");
      int apiLevel = Build.VERSION.SDK_INT;
      PendingIntent timerIntent;
      if(apiLevel > Build.VERSION_CODES.R) {
         timerIntent = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      } else {
         // Request code 0 with this action is what cancelAutoAppUpdateTimer matches. On both
         // branches FLAG_UPDATE_CURRENT puts the new extras on an existing pending timer.
         timerIntent = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      }

      AlarmManager alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
      LogUtil.info("DeviceKioskManager", "the current api level is: " + apiLevel);
      LogUtil.debug("DeviceKioskManager", "we use doze alarm");
      // RTC does not wake the device. allowWhileIdle lets the alarm run during
      // Doze. Setting an alarm with an equal PendingIntent replaces the earlier one.
      alarmManager.setAndAllowWhileIdle(AlarmManager.RTC, triggerTime.getTimeInMillis(), timerIntent);
   }

   /**
    * Drops the head event whatever its type or state. For a stored configuration it removes the
    * launcher alias of an MDM configuration and marks the configuration ERROR. It then moves on to
    * the next event.
    */
   public void handleUnexpectedKioskError(int errorCode) {
      LogUtil.debug("DeviceKioskManager", "handleUnexpectedKioskError-begin");
      KioskAppConfig kioskPolicy = this.getKioskPolicy();
      if(this.peekEvent() != null) {
         this.pollEvent();
      }

      if(kioskPolicy != null) {
         this.revokeMdmLauncher(kioskPolicy);
         this.setPolicyState(KioskAppConfig.AppState.ERROR);
      }

      this.advanceQueue();
      LogUtil.debug("DeviceKioskManager", "handleUnexpectedKioskError-end");
   }

   /**
    * Acts on the cached configuration's state, which syncPolicyWithCloud or the constructor set;
    * the event's payload is not read.
    */
   private void installKioskPolicy(DeviceKioskManager.QueuedEvent event) {
      KioskAppConfig kioskPolicy = this.getKioskPolicy();
      if(kioskPolicy == null) {
         LogUtil.warn("DeviceKioskManager", "deviceKioskMode is null");
         this.pollEvent();
      } else {
         switch(kioskPolicy.state) {
         // applyKioskPolicy changes the cached object's state in place. APPLIED or ERROR means no
         // callback is awaited, so the event ends here; PENDING leaves it waiting.
         case NEW:
            this.applyKioskPolicy(kioskPolicy, event);
            if(kioskPolicy.state.ordinal() == KioskAppConfig.AppState.APPLIED.ordinal() || kioskPolicy.state.ordinal() == KioskAppConfig.AppState.ERROR.ordinal()) {
               this.pollEvent();
            }
            break;
         // The configuration row and the cache are removed right away. The event waits for the
         // disable result, or disableKioskMode removes it when kiosk mode was already off.
         case DELETE:
            LogUtil.debug("DeviceKioskManager", "handleKioskModePolicy-->KioskMode dict not found");
            event.state = DeviceKioskManager.EventState.WAITING_KIOSK_DISABLE_RESULT;
            this.disableKioskMode();
            this.deleteKioskPolicy();
            break;
         // syncPolicyWithCloud sets UPDATE only when the configurations are equal but
         // disableUpdate or appUpdateTime changed, so kiosk mode is not touched here. A scheduled
         // upgrade timer is cancelled and the configuration is marked APPLIED.
         case UPDATE:
            this.cancelAutoAppUpdateTimer();
            this.setPolicyState(KioskAppConfig.AppState.APPLIED);
            this.pollEvent();
            break;
         // The event is neither applied nor removed.
         case PENDING:
            LogUtil.warn("DeviceKioskManager", "installKioskPolicy shouldn't in pending status: " + kioskPolicy.state);
            break;
         // APPLIED, ERROR and any other state need no work, so the event is removed.
         default:
            LogUtil.info("DeviceKioskManager", "installKioskPolicy: " + kioskPolicy.state);
            this.pollEvent();
            break;
         }

      }
   }

   /**
    * Handles the agent's result for leaving kiosk mode; resultCode 0 means success. On success the
    * head decides the next step. A head waiting for enable continues applyKioskPolicy. A
    * KIOSK_UPGRADE head asks to enable kiosk mode with an empty package, so the enable callback
    * can install. Otherwise a configuration with kiosk mode off is marked APPLIED. On failure an
    * upgrade is abandoned without installing, and any other case marks the configuration ERROR.
    */
   public synchronized void handleDisableKioskCallBack(int resultCode) {
      // Used only in the log line; stays -1 when there is no configuration.
      int kioskTypeOrdinal = -1;
      LogUtil.debug("DeviceKioskManager", "handleDisableKioskCallBack-begin");
      KioskAppConfig kioskPolicy = this.getKioskPolicy();
      QueuedEvent event = this.peekEvent();
      if(resultCode == 0) {
         LogUtil.info("DeviceKioskManager", "Kiosk mode is disabled");
         if(event != null && event.state == DeviceKioskManager.EventState.WAITING_KIOSK_ENABLE_RESULT) {
            if(kioskPolicy != null) {
               kioskTypeOrdinal = kioskPolicy.kioskType.ordinal();
            }

            LogUtil.info("DeviceKioskManager", "Continue to apply kiosk mode selected:" + kioskTypeOrdinal);
            this.applyKioskPolicy(kioskPolicy, event);
            // Only an ERROR result ends the event here; after a successful request the event waits
            // for handleEnableKioskCallBack.
            if(kioskPolicy != null && kioskPolicy.state == KioskAppConfig.AppState.ERROR) {
               this.pollEvent();
               this.advanceQueue();
            }
            return;
         }

         if(event != null && event.type == DeviceKioskManager.EventType.KIOSK_UPGRADE) {
            // The upgrade event is not removed; handleEnableKioskCallBack installs the app and
            // removes it.
            this.setPolicyState(KioskAppConfig.AppState.PENDING);
            this.enableKioskMode("");
            return;
         }

         if(kioskPolicy != null && !kioskPolicy.kioskModeEnabled) {
            this.setPolicyState(KioskAppConfig.AppState.APPLIED);
         }
      } else {
         LogUtil.error("DeviceKioskManager", "Error occured when disabling kiosk");
         if(event != null && event.type == DeviceKioskManager.EventType.KIOSK_UPGRADE) {
            LogUtil.error("DeviceKioskManager", "Could not switch out of kiosk mode to go ahead with upgrade");
            this.pollEvent();
            this.advanceQueue();
            return;
         }

         this.setPolicyState(KioskAppConfig.AppState.ERROR);
      }

      // Every path that reaches this point recounts compliance and notifies listeners.
      this.countCompliant();
      LocalBroadcaster.getInstance(this.context).sendBroadcast(new Intent("ACTION_POLICY_UPDATE"));
      // An event waiting for this result, or for an enable that this failure stops, is finished
      // here. Other heads are left for their own paths.
      if(event != null && (event.state == DeviceKioskManager.EventState.WAITING_KIOSK_DISABLE_RESULT || event.state == DeviceKioskManager.EventState.WAITING_KIOSK_ENABLE_RESULT)) {
         this.pollEvent();
         this.advanceQueue();
      }

      LogUtil.debug("DeviceKioskManager", "handleDisableKioskCallBack-end");
   }

   /**
    * Handles the agent's result for entering kiosk mode; resultCode 0 means success. For a
    * KIOSK_UPGRADE head, the app file is installed whether or not enabling worked, and the event
    * ends. Otherwise success marks the configuration APPLIED, and failure removes the MDM launcher
    * alias and marks it ERROR. The head is removed only when it was waiting for this result.
    */
   public synchronized void handleEnableKioskCallBack(int resultCode) {
      LogUtil.debug("DeviceKioskManager", "handleEnableKioskCallBack-begin");
      KioskAppConfig kioskPolicy = this.getKioskPolicy();
      QueuedEvent event = this.peekEvent();
      if(resultCode == 0) {
         LogUtil.info("DeviceKioskManager", "Kiosk mode enabled!!!!");
         if(kioskPolicy != null) {
            KioskAppConfig.KioskType kioskType = kioskPolicy.kioskType;
            KioskAppConfig.KioskType defaultType = KioskAppConfig.KioskType.DEFAULT;
            // For a DEFAULT kiosk, the application and bookmark controllers reload their policies
            // once kiosk mode is on.
            if(kioskType == defaultType) {
               ProfileController policyManager = PolicyManagerHolder.getManager();
               AbstractPolicyController appController = policyManager.getPolicy("com.telravio.mobile.app.safe");
               if(appController instanceof ApplicationPolicyController) {
                  ((ApplicationPolicyController)appController).loadPolicies();
               }

               // The configuration is read again after the application reload, and bookmarks
               // reload only if it is still present and still DEFAULT.
               KioskAppConfig latestPolicy = this.getKioskPolicy();
               if(latestPolicy != null && latestPolicy.kioskType == defaultType) {
                  AbstractPolicyController bookmarksController = policyManager.getPolicy("com.telravio.mobile.bookmarks.safe");
                  if(bookmarksController instanceof BookmarksPolicy) {
                     LogUtil.info("DeviceKioskManager", "Reload Bookmark policies when kiosk mode enabled");
                     ((BookmarksPolicy)bookmarksController).loadPolicies();
                  }
               }
            }
         }

         if(event != null && event.type == DeviceKioskManager.EventType.KIOSK_UPGRADE) {
            String filePath = event.payload.objectForKey("app_file_path").toString();
            AppsManager.getInstance(this.context).installAppSilently(filePath);
            this.pollEvent();
            this.advanceQueue();
            return;
         }

         this.setPolicyState(KioskAppConfig.AppState.APPLIED);
      } else {
         LogUtil.error("DeviceKioskManager", "Enabling kiosk mode failed");
         if(event != null && event.type == DeviceKioskManager.EventType.KIOSK_UPGRADE) {
            LogUtil.error("DeviceKioskManager", "Could not switch to default kiosk during upgrade app, but going ahead with app installation");
            String filePath = event.payload.objectForKey("app_file_path").toString();
            AppsManager.getInstance(this.context).installAppSilently(filePath);
            this.pollEvent();
            this.advanceQueue();
            return;
         }

         this.revokeMdmLauncher(kioskPolicy);
         this.setPolicyState(KioskAppConfig.AppState.ERROR);
      }

      this.countCompliant();
      LocalBroadcaster.getInstance(this.context).sendBroadcast(new Intent("ACTION_POLICY_UPDATE"));
      if(event != null && event.state == DeviceKioskManager.EventState.WAITING_KIOSK_ENABLE_RESULT) {
         this.pollEvent();
         this.advanceQueue();
      }

      LogUtil.debug("DeviceKioskManager", "handleEnableKioskCallBack-end");
   }

   /**
    * Gives up on an upgrade that has started: a KIOSK_UPGRADE head that is no longer IN_QUEUE is
    * removed. A REAPPLY_KIOSK event is then queued and run, which applies the configuration again
    * if it is not APPLIED, for example when the disable step left it PENDING.
    */
   public synchronized void upgradeKioskAppTimedOut() {
      LogUtil.info("DeviceKioskManager", "upgradeKioskAppTimedOut called");
      QueuedEvent event = this.peekEvent();
      if(event != null && event.type == DeviceKioskManager.EventType.KIOSK_UPGRADE && event.state != DeviceKioskManager.EventState.IN_QUEUE) {
         this.pollEvent();
      }

      this.requestKioskReapply();
   }

   /**
    * Retries only an enabled CUSTOM configuration that ended in ERROR; any other case removes the
    * event at once. After a retry, the event stays only while the apply waits for a callback.
    */
   private void handleReapplyCustomKiosk(DeviceKioskManager.QueuedEvent event) {
      LogUtil.debug("DeviceKioskManager", "reapplyCustomKioskPolicy-->begin");
      KioskAppConfig kioskPolicy = this.getKioskPolicy();
      if(kioskPolicy != null && kioskPolicy.kioskModeEnabled && kioskPolicy.kioskType == KioskAppConfig.KioskType.CUSTOM && kioskPolicy.state == KioskAppConfig.AppState.ERROR) {
         this.applyKioskPolicy(kioskPolicy, event);
         if(kioskPolicy.state == KioskAppConfig.AppState.ERROR) {
            this.pollEvent();
         }
      } else {
         this.pollEvent();
      }

      LogUtil.debug("DeviceKioskManager", "reapplyCustomKioskPolicy-->end");
   }

   /**
    * Applies again any stored configuration not in APPLIED, whatever its type. The event is
    * removed when nothing needs doing, or when the apply finished at once with APPLIED or ERROR.
    */
   private void handleReapplyKiosk(DeviceKioskManager.QueuedEvent event) {
      LogUtil.debug("DeviceKioskManager", "reapplyCustomKioskPolicy-->begin");
      KioskAppConfig kioskPolicy = this.getKioskPolicy();
      if(kioskPolicy != null && kioskPolicy.state != KioskAppConfig.AppState.APPLIED) {
         this.applyKioskPolicy(kioskPolicy, event);
         if(kioskPolicy.state == KioskAppConfig.AppState.APPLIED || kioskPolicy.state == KioskAppConfig.AppState.ERROR) {
            this.pollEvent();
         }
      } else {
         this.pollEvent();
      }

      LogUtil.debug("DeviceKioskManager", "reapplyCustomKioskPolicy-->end");
   }

   /**
    * Clears the kiosk table and the cache together, so getKioskPolicy returns null and the next
    * save inserts a row.
    */
   private synchronized void deleteKioskPolicy() {
      int count = this.database.deleteAll("kiosk");
      this.currentPolicy = null;
      LogUtil.debug("DeviceKioskManager", "deleteKioskPolicy " + count);
   }

   /**
    * Cancels the timer set by scheduleKioskUpgradeTimer. PendingIntent matching ignores extras, so
    * component, action and request code 0 are enough to find it. Up to R, a missing timer gives
    * null and nothing is cancelled.
    */
   public synchronized void cancelAutoAppUpdateTimer() {
      LogUtil.debug("DeviceKioskManager", "cancelAutoAppUpdateTimer-begin");
      Intent intent = new Intent(this.context, DeviceKioskService.class);
      intent.setAction("com.telravio.directcontrol.action.KIOSK_APP_UPDATE_TIMER");
      PendingIntent service;
      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
         service = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
      } else {
         service = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_NO_CREATE);
      }

      AlarmManager alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
      if(service != null) {
         LogUtil.debug("DeviceKioskManager", "cancelAutoAppUpdateTimer active");
         alarmManager.cancel(service);
         service.cancel();
      }

      LogUtil.debug("DeviceKioskManager", "cancelAutoAppUpdateTimer-end");
   }

   /**
    * Reflects the alias component as this class last set it, not as read from the package manager.
    */
   public boolean isMdmLauncherEnabled() {
      return this.mdmLauncherEnabled;
   }

   /**
    * IN_QUEUE events have not started. processQueue moves the head to PROCESSING before dispatch,
    * and the two WAITING states mark a head that the enable or disable callback looks for.
    */
   private enum EventState {
      IN_QUEUE,
      PROCESSING,
      WAITING_KIOSK_DISABLE_RESULT,
      WAITING_KIOSK_ENABLE_RESULT
   }

   @Override
   public JSONObject evaluatePolicy(NSObject policy, String payloadType) throws JSONException {
      // The base evaluation runs first; the first payload of the content array then adds its kiosk
      // result groups.
      JSONObject result = this.evaluate(policy, payloadType);
      NSDictionary payload = (NSDictionary)((NSArray)((NSDictionary)policy).objectForKey("content")).getArray()[0];
      this.fillPayloadResult(payload, result);
      return result;
   }

   /**
    * The queue is cleared first so the REMOVE_PROFILE event added by applyRemovals becomes the head
    * and runs at once in processQueue. Both alarms are cancelled so no upgrade or timeout fires
    * after removal.
    */
   @Override
   public void reset() {
      Context appContext = IdentityApplication.getAppContext();
      ComponentName alias = new ComponentName(appContext, "com.telravio.directcontrol.TelravioAlias");
      // The launcher alias is disabled whatever the configuration type.
      appContext.getPackageManager().setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
      this.mdmLauncherEnabled = false;
      this.cancelAutoAppUpdateTimer();
      this.cancelAlarm();
      this.eventQueue.clear();
      this.applyRemovals("com.telravio.mobile.kiosk");
      this.processQueue();
   }

   @Override
   public synchronized void applyRemovals(String payloadType) {
      DeviceKioskManager.QueuedEvent event = new DeviceKioskManager.QueuedEvent(DeviceKioskManager.EventState.IN_QUEUE, DeviceKioskManager.EventType.REMOVE_PROFILE, null);
      this.eventQueue.add(event);
      this.setPolicyState(KioskAppConfig.AppState.DELETE);
   }

   @Override
   public synchronized boolean apply(NSDictionary policy) {
      LogUtil.debug("DeviceKioskManager", "savePolicy-->begin");
      if(!this.isSupported()) {
         LogUtil.info("DeviceKioskManager", "the safe entitlment is false");
         return false;
      } else {
         NSObject[] content = ((NSArray)policy.objectForKey("content")).getArray();
         if(content.length > 0) {
            NSDictionary payload = (NSDictionary)content[0];
            this.queueKioskPolicy(payload);
            this.storeRestrictionPolicy(payload);
         }

         LogUtil.debug("DeviceKioskManager", "savePolicy-->end");
         return true;
      }
   }

   /**
    * Sets policySupported from the device's API level for the four restriction keys; other keys
    * keep their earlier value. Task manager access needs at least the minimum level and, from
    * level 17, a specific package installed. An unsupported entry always gets policyResult false,
    * so countCompliant does not count it and loadSafeRestrictionPolicies does not retry it.
    */
   private void checkPolicyForSupport(List<SimplePolicy> policies) {
      Iterator<SimplePolicy> iterator = policies.iterator();

      while(iterator.hasNext()) {
         SimplePolicy policy = iterator.next();
         switch(policy.policyKey) {
         case 1202:
            policy.policySupported = KnoxApiLevel.isApiLevelAtLeast6();
            break;
         case 1203:
            policy.policySupported = KnoxApiLevel.isApiLevelAtLeastMinApi();
            if(policy.policySupported && KnoxApiLevel.isApiLevelAtLeast17()) {
               policy.policySupported = GenericUtil.isPackageInstalled("com.sec.android.app.taskmanager");
            }
            break;
         case 1204:
         case 1205:
            policy.policySupported = KnoxApiLevel.isApiLevelAtLeastMinApi();
            break;
         default:
            break;
         }

         if(!policy.policySupported) {
            policy.policyResult = false;
         }

         LogUtil.debug("DeviceKioskManager", "checkPolicyForSupport: " + policy.toString());
      }

   }

   /**
    * Starts the head event only if it is still IN_QUEUE. Marking it PROCESSING first means a
    * nested call, such as advanceQueue after a handler, does not start the same event twice.
    * Handlers that finish their event call back into this method, so a run of events that finish
    * at once is worked through as nested calls on one thread. Java monitors are reentrant, so
    * those nested synchronized calls do not block.
    */
   public synchronized void processQueue() {
      if(this.eventQueue.isEmpty()) {
         LogUtil.debug("DeviceKioskManager", "loadKioskModePolicy-->no policy to be applied");
         return;
      }

      LogUtil.info("DeviceKioskManager", "Kiosk policies received, total queued policy:" + this.eventQueue.size());
      DeviceKioskManager.QueuedEvent event = this.peekEvent();
      if(event != null && event.state == DeviceKioskManager.EventState.IN_QUEUE) {
         event.state = DeviceKioskManager.EventState.PROCESSING;
         this.handleKioskModePolicy(event);
      }
   }

   /**
    * Continues with the next event after the head has been removed or left waiting.
    */
   private void advanceQueue() {
      this.processQueue();
   }

   @Override
   public synchronized void checkPolicy() {
      this.processQueue();
      this.loadSafeRestrictionPolicies();
      this.countCompliant();
   }

   @Override
   public void countCompliant() {
      LogUtil.info("DeviceKioskManager", "checkPolicyCompliance-begin");
      this.mDoesPolicyExist = false;
      this.mNonCompliantPolicyNumber = 0;
      if(SamsungAgentManager.getInstance().isSafeAgentReady()) {
         DBAdapter adapter = DBAdapter.getInstance();
         List<SimplePolicy> policies = adapter.getPolicyList(25);
         if(policies.size() > 0) {
            this.mDoesPolicyExist = true;
            Iterator<SimplePolicy> iterator = policies.iterator();

            while(iterator.hasNext()) {
               SimplePolicy policy = iterator.next();
               if(!policy.policyResult && policy.policySupported) {
                  ++this.mNonCompliantPolicyNumber;
               }
            }
         }

         KioskAppConfig kioskPolicy = this.getKioskPolicy();
         if(kioskPolicy != null) {
            this.mDoesPolicyExist = true;
            if(kioskPolicy.state.ordinal() != KioskAppConfig.AppState.APPLIED.ordinal()) {
               ++this.mNonCompliantPolicyNumber;
            }
         }
      }

      LogUtil.info("DeviceKioskManager", "mDoesPolicyExist: " + this.mDoesPolicyExist + " mNonCompliantPolicyNumber: " + this.mNonCompliantPolicyNumber);
   }

   @Override
   public boolean hasPolicies() {
      return this.mDoesPolicyExist;
   }

   @Override
   public int getCompliantCount() {
      return this.mNonCompliantPolicyNumber;
   }

   // a queued kiosk request and its processing state
   class QueuedEvent {
      /**
       * Null for events built in the constructor and for reapply and removal events. Install
       * events from apply carry the profile payload, and upgrade events carry the three upgrade
       * keys.
       */
      public NSDictionary payload;
      public DeviceKioskManager.EventState state;
      public DeviceKioskManager.EventType type;

      public QueuedEvent(DeviceKioskManager.EventState state, DeviceKioskManager.EventType type, NSDictionary payload) {
         this.state = state;
         this.type = type;
         this.payload = payload;
      }
   }
}
