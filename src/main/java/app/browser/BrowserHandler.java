/*
 * Lists the apps that can view the configured pod URL and lets the user pick one as the default or
 * for a single launch. The built-in browser is always entered first, followed by external handlers
 * that pass the export and label checks, keeping one per package. buildLabels fills the shared
 * browsers list and may move selectedIndex, so it must run before getSelectedInfo reads that
 * index. The default is the built-in browser while kiosk mode is on; otherwise it is a flattened
 * component name kept in preferences. A chosen component goes to the listener as a ComponentName.
 */
package app.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import app.kiosk.DeviceKioskManager;
import app.log.LogUtil;
import app.policy6.MdmSettings;
import app.prefs.PrefUtils;
import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;

import com.telravio.directcontrol.lightning.BrowserActivity;
import com.telravio.mdm.samsung.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BrowserHandler {
    private Activity activity;
    private PackageManager packageManager;
    private ComponentListener listener;
    private String defaultUrl;
    private Intent browserIntent;
    /**
     * Index into browsers for the current dialog choice, where -1 means no choice; it is only
     * valid for the list built by the most recent buildLabels call.
     */
    private int selectedIndex;
    /**
     * Rebuilt by each buildLabels call and read by getSelectedInfo, so it always matches the rows
     * of the dialog on screen.
     */
    private List<ResolveInfo> browsers;

    public interface ComponentListener {
        void onComponentSelected(ComponentName component);
    }

    public BrowserHandler(Activity activity) {
        this.activity = activity;
        this.packageManager = activity.getPackageManager();
        this.defaultUrl = MdmSettings.getInstance(activity.getApplicationContext()).podUrl;
        // Using the pod URL as the intent data makes queryIntentActivities return only activities
        // able to view that URL.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(defaultUrl));
        this.browserIntent = intent;
    }

    public void setListener(ComponentListener listener) {
        this.listener = listener;
    }

    public void showDefaultBrowserDialog() {
        // Arguments are evaluated left to right, so buildLabels runs before selectedIndex is read
        // and can replace -1 with the saved default's row.
        selectedIndex = -1;
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.default_browser_title)
                .setPositiveButton(android.R.string.ok, this::onConfirmSaved)
                .setNegativeButton(android.R.string.cancel, BrowserHandler::onDialogCancelled)
                .setSingleChoiceItems(buildLabels(), selectedIndex, this::onChoiceChanged)
                .show();
        // OK starts enabled only when a saved default was found among the rows; onChoiceChanged
        // enables it later.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(selectedIndex >= 0);
    }

    /**
     * Returns the "none" string when no default resolves, the built-in string when the default
     * belongs to this package, and otherwise the other app's label.
     */
    public String getDefaultBrowserName() {
        ActivityInfo defaultBrowserApp = getDefaultBrowserInfo();
        String result = activity.getResources().getString(R.string.default_browser_none);
        if (defaultBrowserApp != null) {
            if (defaultBrowserApp.packageName.equals(activity.getPackageName())) {
                result = activity.getResources().getString(R.string.default_browser_built_in);
            } else {
                result = packageManager.getApplicationLabel(defaultBrowserApp.applicationInfo).toString();
            }
        }

        return result;
    }

    /**
     * With a resolvable default the listener is told directly; otherwise the user picks from the
     * chooser.
     */
    public void launchDefaultBrowser() {
        ActivityInfo info = getDefaultBrowserInfo();
        if (info != null) {
            notifySelected(info);
        } else {
            showChooserDialog();
        }
    }

    private void showChooserDialog() {
        // Row 0 is always the built-in entry, because queryBrowsers inserts it first and a
        // LinkedHashMap keeps insertion order even when a key's value is replaced.
        selectedIndex = 0;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.packer_complete_action)
                .setPositiveButton(R.string.packer_always, this::onAlwaysSelected)
                .setNegativeButton(R.string.packer_once, this::onOnceSelected)
                .setSingleChoiceItems(buildLabels(), selectedIndex, this::onItemSelected)
                .show();
    }

    /**
     * Always saves the choice and launches it, while Once only launches it.
     */
    private void onAlwaysSelected(DialogInterface dialog, int which) {
        ActivityInfo info = getSelectedInfo();
        saveDefaultBrowser(info);
        notifySelected(info);
    }

    private void onOnceSelected(DialogInterface dialog, int which) {
        ActivityInfo info = getSelectedInfo();
        notifySelected(info);
    }

    private void onItemSelected(DialogInterface dialog, int which) {
        selectedIndex = which;
    }

    /**
     * Builds the component from the application's package and the activity class name; a null info
     * produces only an error log.
     */
    private void notifySelected(ActivityInfo info) {
        if (info != null) {
            LogUtil.debug("BrowserHandler", "browser pkg: " + info.applicationInfo.packageName + " class: " + info.name);
            if (listener != null) {
                listener.onComponentSelected(
                        new ComponentName(info.applicationInfo.packageName, info.name));
            }
        } else {
            LogUtil.error("BrowserHandler", "shouldn't be here, info is null");
        }
    }

    private void onConfirmSaved(DialogInterface dialog, int which) {
        ActivityInfo defaultBrowserApp = getSelectedInfo();
        saveDefaultBrowser(defaultBrowserApp);
    }

    /**
     * Returns null for a null name and for a component the package manager cannot find.
     */
    private ActivityInfo findActivityInfo(ComponentName name) {
        ActivityInfo activityInfo = null;
        try {
            if(name != null)
                activityInfo = packageManager.getActivityInfo(name, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.debugWithCause("BrowserHandler", "getActivityInfo", e);
        }
        return activityInfo;
    }

    private static void onDialogCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onChoiceChanged(DialogInterface dialog, int which) {
        selectedIndex = which;
        AlertDialog alertDialog = (AlertDialog) dialog;
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(selectedIndex >= 0);
    }

    /**
     * Has side effects: it replaces browsers and may set selectedIndex to the row whose package
     * matches the current default.
     */
    private CharSequence[] buildLabels() {
        browsers = queryBrowsers();
        int size = browsers.size();

        CharSequence[] labels = new CharSequence[size];
        ActivityInfo defaultBrowserApp = getDefaultBrowserInfo();

        for (int i = 0; i < size; i++) {
            String pkg = browsers.get(i).activityInfo.packageName;
            // Our own package is shown with the built-in string instead of its app label.
            if (StringUtils.equals(activity.getPackageName(), pkg)) {
                labels[i] = activity.getResources().getString(R.string.default_browser_built_in);
            } else {
                labels[i] = browsers.get(i).loadLabel(packageManager);
            }

            if (defaultBrowserApp != null && StringUtils.equals(defaultBrowserApp.packageName, pkg)) {
                selectedIndex = i;
            }
        }
        return labels;
    }

    private List<ResolveInfo> queryBrowsers() {
        // Keyed by package, so each app appears once. For example, two activities from one package
        // with priorities 0 and 5 leave only the priority-5 entry. A query result from this app
        // replaces the built-in entry only if its priority is higher.
        LinkedHashMap<String, ResolveInfo> resultMap = new LinkedHashMap<>();

        resultMap.put(activity.getPackageName(), builtInResolveInfo());

        List<ResolveInfo> infoList = packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_ALL);
        if (infoList != null) {
            for (ResolveInfo info : infoList) {
                if (isBrowserCandidate(info)) {
                    String pkg = info.activityInfo == null? null: info.activityInfo.packageName;
                    ResolveInfo old = resultMap.get(pkg);
                    if (old != null) {
                        if (info.priority > old.priority) {
                            resultMap.put(pkg, info);
                        }
                    } else {
                        resultMap.put(pkg, info);
                    }
                }
            }
        } else {
            LogUtil.info("BrowserHandler", "getBrowserList is null");
        }

        // The list comes out in insertion order, with the built-in entry first and then external
        // browsers in query order.
        return new ArrayList<>(resultMap.values());
    }

    /**
     * A candidate needs an activity that passes the export and permission check, that is not
     * excluded by the flag test, and that has a non-blank label.
     */
    private boolean isBrowserCandidate(ResolveInfo info) {
        return isExportedAllowed(info.activityInfo) && !isExcluded(info.activityInfo) &&
                StringUtils.isNotBlank(info.loadLabel(packageManager));
    }

    /**
     * Returns null when nothing is selected, when the list has not been built yet, or when the
     * index is out of range for the current list.
     */
    private ActivityInfo getSelectedInfo() {
        int size = browsers == null ? 0 : browsers.size();

        if (selectedIndex < 0 || selectedIndex >= size) {
            LogUtil.warn("BrowserHandler", "getSelectedInfo selected: " + selectedIndex + " size: " + size);
            return null;
        }

        return browsers.get(selectedIndex).activityInfo;
    }

    private ActivityInfo builtInActivityInfo() {
        ComponentName componentName = new ComponentName(activity.getApplicationContext(), BrowserActivity.class);
        return findActivityInfo(componentName);
    }

    private ResolveInfo builtInResolveInfo() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = builtInActivityInfo();
        info.resolvePackageName = activity.getPackageName();
        return info;
    }

    /**
     * A non-exported activity is rejected. An exported activity with no permission is accepted. An
     * exported activity that requires a permission is accepted only if this package holds that
     * permission.
     */
    private boolean isExportedAllowed(ActivityInfo info) {
        if (info == null) {
            return false;
        }

        boolean exported = info.exported;
        String permission = info.permission;
        if (permission == null || !exported) {
            return exported;
        }

        boolean allowed = packageManager.checkPermission(permission, activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        LogUtil.debug("BrowserHandler", info.name + " required permission: " + info.permission + " grant: " + allowed);
        return allowed;
    }

    private boolean isExcluded(ActivityInfo info) {
        // Excludes an entry only when its application flags have the 0x40000000 bit set.
        return info != null && (info.applicationInfo.flags & 0x40000000) > 0;
    }

    private ActivityInfo getDefaultBrowserInfo() {
        ActivityInfo defaultBrowserApp = null;
        AbstractPolicyController controller = PolicyManagerHolder.getManager()
                .getPolicy("com.telravio.mobile.kiosk");
        // Kiosk mode counts as on only when the policy registered under the kiosk key is a
        // DeviceKioskManager with its launcher enabled; it then overrides any saved preference.
        boolean isKioskEnabled = controller instanceof DeviceKioskManager
                && ((DeviceKioskManager) controller).isMdmLauncherEnabled();
        LogUtil.debug("BrowserHandler", "getDefaultBrowserApp: Kiosk mode enabled:" + isKioskEnabled);
        if (isKioskEnabled) {
            defaultBrowserApp = builtInActivityInfo();
        } else {
            String defaultBrowserName = PrefUtils.getString("prefs_default_browser_key", null);
            if (defaultBrowserName != null) {
                // A malformed stored string unflattens to null, which findActivityInfo turns into
                // a null result.
                defaultBrowserApp = findActivityInfo(ComponentName.unflattenFromString(defaultBrowserName));
            }
        }
        return defaultBrowserApp;
    }

    private void saveDefaultBrowser(ActivityInfo info) {
        if (info != null) {
            // Stored in the flattened package/class form that getDefaultBrowserInfo unflattens.
            String flatName = new ComponentName(info.applicationInfo.packageName, info.name).flattenToString();
            LogUtil.info("BrowserHandler", "saveDefaultBrowser " + flatName);
            PrefUtils.setString("prefs_default_browser_key", flatName);
        } else {
            LogUtil.error("BrowserHandler", "info is null can't save the default browser");
        }
    }

}
