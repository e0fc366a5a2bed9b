/*
 * Exposes application-policy operations by forwarding each call to a remote AgentService binder:
 * package and signature allow and block lists, notification, widget, force-stop and permission
 * lists, install and uninstall modes, and enabling or disabling apps. The class is a lazily
 * created singleton. getInstance also reloads the shared static remoteService from the agent
 * manager on every call, so each forwarding method uses whatever service the latest getInstance
 * call obtained. Most methods log a begin line, call the service, turn an absent service or a
 * RemoteException into false or null, and log the outcome. Two phone package names in the
 * home-shortcut methods skip the service and are handled locally through PackageManager and
 * ShortcutSyncProvider.
 */
package app.policy4;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import app.knox.aidl.AgentService;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;
import app.shortcut.ShortcutSyncProvider;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.appstore.DownloadService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds no per-instance state beyond three fixed component names. All remote work goes through the
 * static remoteService, so every reference returned by getInstance behaves identically.
 */
public final class ApplicationPolicyManagerImpl implements ApplicationPolicyManager {
    private static final String TAG = "ApplicationPolicyManager";

    /**
     * Built on the first getInstance call and reused afterwards; the private constructor leaves
     * getInstance as the only way to obtain it.
     */
    private static ApplicationPolicyManagerImpl instance;
    /**
     * Static, and replaced on every getInstance call even when the instance already exists. While
     * it is null, the forwarding methods return false, or null for array results, without making
     * any remote call.
     */
    private static AgentService remoteService;
    /**
     * Second candidate tried when the generic contacts phone package is requested. It shares its
     * package with dialerActivityName but names a different activity class.
     */
    private final ComponentName contactsActivityName = new ComponentName("com.android.contacts",
                    "com.android.contacts.activities.DialtactsActivity");
    /**
     * First candidate for the generic contacts phone shortcut; if it resolves, the search stops
     * before the other two are looked at.
     */
    private final ComponentName dialerActivityName = new ComponentName("com.android.contacts",
                    "com.android.dialer.DialtactsActivity");
    /**
     * Same activity class as dialerActivityName, but in a different package. It is the only
     * candidate for one phone package name and the last fallback for the other.
     */
    private final ComponentName samsungDialerActivityName = new ComponentName("com.samsung.android.contacts",
                    "com.android.dialer.DialtactsActivity");

    private ApplicationPolicyManagerImpl() {
    }

    /**
     * Internal method for adding known shortcut
     *
     * @param componentNames Component name list, the first one that resolves is used
     * @return Always true
     */
    private boolean addShortcut(ComponentName... componentNames) {
        // On a device without voice telephony nothing is added, yet true is returned, so
        // addHomeShortcut reports success for the phone package names there.
        if (!isPhoneSupported()) {
            // do nothing when does not support call function
            return true;
        }

        // The same PackageManager resolves the candidates and then loads the icon and label of the
        // one that matched, so both always describe the chosen component.
        PackageManager packageManager = IdentityApplication.getInstance().getPackageManager();
        ResolveInfo resolveInfo = null;
        Intent matchedIntent = null;

        // An explicit null array skips the search, and an empty argument list never enters the
        // loop; both end with no shortcut and a true result.
        if (componentNames != null) {
            for (ComponentName componentName : componentNames) {
                // Each candidate gets a fresh explicit intent. resolveActivity with flags 0
                // returns null when that component is not installed, so the first installed
                // candidate wins. Example: if dialerActivityName is missing but
                // contactsActivityName exists, the second pass resolves and the loop stops there.
                matchedIntent = new Intent().setComponent(componentName);
                resolveInfo = packageManager.resolveActivity(matchedIntent, 0);
                if (resolveInfo != null) {
                    break;
                }
            }
        }

        // When every candidate fails, matchedIntent still holds the last one tried but resolveInfo
        // is null, so nothing is added and the method still returns true.
        if (resolveInfo != null && matchedIntent != null) {
            Drawable resolveIcon = resolveInfo.loadIcon(packageManager);
            Bitmap shortcutIcon = null;
            // Only bitmap-backed icons are passed along. Any other drawable leaves shortcutIcon
            // null, and the shortcut is added without an image.
            if (resolveIcon instanceof BitmapDrawable) {
                shortcutIcon = ((BitmapDrawable) resolveIcon).getBitmap();
            }
            // A null label is passed on as a null name; the check only keeps toString from being
            // called on null.
            CharSequence label = resolveInfo.loadLabel(packageManager);
            // ACTION_MAIN is set after resolution, on the same intent object. The stored shortcut
            // therefore carries both the resolved component and the main action.
            ShortcutSyncProvider.getInstance().addPhoneShortcut(label != null ? label.toString() : null,
                            matchedIntent.setAction(Intent.ACTION_MAIN), shortcutIcon);
        }

        return true;
    }

    /**
     * Internal method for removing known shortcut
     *
     * @param componentNames Component name list, the first one that resolves is used
     * @return Always true
     */
    private boolean removeShortcut(ComponentName... componentNames) {
        // Mirrors the guard in addShortcut: without telephony nothing is disabled, and the caller
        // still sees true.
        if (!isPhoneSupported()) {
            // do nothing when does not support call function
            return true;
        }

        PackageManager packageManager = IdentityApplication.getInstance().getPackageManager();
        ResolveInfo resolveInfo = null;
        Intent matchedIntent = null;

        // Uses the same first-match order as addShortcut, so removal targets the component
        // addShortcut would have picked, provided the installed packages have not changed in
        // between.
        if (componentNames != null) {
            for (ComponentName componentName : componentNames) {
                matchedIntent = new Intent().setComponent(componentName);
                resolveInfo = packageManager.resolveActivity(matchedIntent, 0);
                if (resolveInfo != null) {
                    break;
                }
            }
        }

        if (resolveInfo != null && matchedIntent != null) {
            // Label and intent are built exactly as in addShortcut, so disablePhoneShortcut
            // receives the same name and intent that were added; no icon is needed to disable.
            CharSequence label = resolveInfo.loadLabel(packageManager);
            ShortcutSyncProvider.getInstance().disablePhoneShortcut(label != null ? label.toString() : null,
                            matchedIntent.setAction(Intent.ACTION_MAIN));
        }

        return true;
    }

    /**
     * Returns the shared instance and, on every call, reloads remoteService from the agent
     * manager. A service that became available since the last call is picked up, and a null answer
     * clears the previous one.
     */
    public static ApplicationPolicyManagerImpl getInstance() {
        if (instance == null) {
            instance = new ApplicationPolicyManagerImpl();
        }

        SamsungAgentManager samsungAgentManager = SamsungAgentManager.getInstance();
        remoteService = samsungAgentManager.getAgentService();

        return instance;
    }

    /**
     * Support is decided only by phone type: GSM, CDMA or SIP all count, while PHONE_TYPE_NONE, as
     * on a Wi-Fi-only tablet, turns the dialer shortcut handling into a no-op.
     */
    private boolean isPhoneSupported() {
        TelephonyManager telephonyManager = (TelephonyManager) IdentityApplication
                        .getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = telephonyManager.getPhoneType();
        if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
            LogUtil.debug(TAG, "Support call");
            return true;
        }

        LogUtil.debug(TAG, "Does not support call");
        return false;
    }

    /**
     * Queries no admin state. It hands the context to DownloadService.startInstallRecommended and
     * returns false on every call.
     */
    @Override
    public boolean isAdminActive(final Context context) {
        DownloadService.startInstallRecommended(context);

        return false;
    }

    /**
     * Pattern shared by the forwarding methods below: log the argument, call the AgentService
     * method of the same name when one is bound, and map both an absent service and a
     * RemoteException to false. Callers cannot tell those cases apart from a refusal by the
     * service itself.
     */
    @Override
    public boolean setApplicationUninstallationEnabled(final String packageName) {
        boolean result;
        LogUtil.debug(TAG, "setApplicationUninstallationEnabled-begin packageName: " + packageName);
        if (remoteService != null) {
            try {
                result = remoteService.setApplicationUninstallationEnabled(packageName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "setApplicationUninstallationEnabled-end result: " + result);

        return result;
    }

    /**
     * Forwards a single package name for removal from the white list. False covers an unbound
     * service, a transport failure or a refusal by the service.
     */
    @Override
    public boolean removeAppPackageNameFromWhiteList(final String packageName) {
        boolean result;
        LogUtil.debug(TAG, "removeAppPackageNameFromWhiteList-begin packageName: " + packageName);
        if (remoteService != null) {
            try {
                result = remoteService.removeAppPackageNameFromWhiteList(packageName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "removeAppPackageNameFromWhiteList-end result: " + result);

        return result;
    }

    /**
     * Takes a permission string rather than a package name and forwards it unchanged for removal
     * from the permission black list.
     */
    @Override
    public boolean removeAppPermissionFromBlackList(final String permission) {
        boolean result;
        LogUtil.debug(TAG, "removeAppPermissionFromBlackList-begin appPermission: " + permission);
        if (remoteService != null) {
            try {
                result = remoteService.removeAppPermissionFromBlackList(permission);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "removeAppPermissionFromBlackList-end result: " + result);

        return result;
    }

    /**
     * The signature string goes to the service exactly as given; no format check is made on this
     * side.
     */
    @Override
    public boolean addAppSignatureToWhiteList(final String signature) {
        boolean result;
        LogUtil.debug(TAG, "addAppSignatureToWhiteList-begin appSignature: " + signature);
        if (remoteService != null) {
            try {
                result = remoteService.addAppSignatureToWhiteList(signature);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "addAppSignatureToWhiteList-end result: " + result);
        return result;
    }

    /**
     * The only list method here that also rejects a null list locally. It returns false without
     * calling the service.
     */
    @Override
    public boolean addPackagesToNotificationWhiteList(final List<String> packages) {
        boolean result;
        LogUtil.debug(TAG, "addPackagesToNotificationWhiteList-begin");
        // Example: with a bound service and packages == null, the else branch sets false, no
        // remote call happens, and the end log prints false.
        if (remoteService != null && packages != null) {
            try {
                result = remoteService.addPackagesToNotificationWhiteList(packages);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "addPackagesToNotificationWhiteList-end result: " + result);

        return result;
    }

    /**
     * The list, whether null or empty, is passed through as is; the service alone decides the
     * outcome for those inputs.
     */
    @Override
    public boolean removePackagesFromForceStopBlackList(final List<String> packages) {
        boolean result;
        LogUtil.debug(TAG, "removePackagesFromForceStopBlackList-begin");
        if (remoteService != null) {
            try {
                result = remoteService.removePackagesFromForceStopBlackList(packages);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "removePackagesFromForceStopBlackList-end result: " + result);

        return result;
    }

    /**
     * Adds packages to the force-stop white list; removePackagesFromForceStopWhiteList reverses
     * it.
     */
    @Override
    public boolean addPackagesToForceStopWhiteList(final List<String> packages) {
        boolean result;
        LogUtil.debug(TAG, "addPackagesToForceStopWhiteList-begin");
        if (remoteService != null) {
            try {
                result = remoteService.addPackagesToForceStopWhiteList(packages);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "addPackagesToForceStopWhiteList-end result: " + result);

        return result;
    }

    /**
     * Counterpart of removePackagesFromForceStopBlackList. The list is forwarded without any
     * filtering on this side.
     */
    @Override
    public boolean addPackagesToForceStopBlackList(final List<String> packages) {
        boolean result;
        LogUtil.debug(TAG, "addPackagesToForceStopBlackList-begin");
        if (remoteService != null) {
            try {
                result = remoteService.addPackagesToForceStopBlackList(packages);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "addPackagesToForceStopBlackList-end result: " + result);

        return result;
    }

    /**
     * Widget white-list addition, with the same false-on-failure contract as the other list
     * methods.
     */
    @Override
    public boolean addPackagesToWidgetWhiteList(final List<String> packages) {
        boolean result;
        LogUtil.debug(TAG, "addPackagesToWidgetWhiteList-begin");
        if (remoteService != null) {
            try {
                result = remoteService.addPackagesToWidgetWhiteList(packages);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "addPackagesToWidgetWhiteList-end result: " + result);

        return result;
    }

    /**
     * Reverses addPackagesToWidgetWhiteList for the given packages.
     */
    @Override
    public boolean removePackagesFromWidgetWhiteList(final List<String> packages) {
        boolean result;
        LogUtil.debug(TAG, "removePackagesFromWidgetWhiteList-begin");
        if (remoteService != null) {
            try {
                result = remoteService.removePackagesFromWidgetWhiteList(packages);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "removePackagesFromWidgetWhiteList-end result: " + result);

        return result;
    }

    /**
     * The int mode is forwarded without a range check, so its meaning is defined by the service;
     * the begin log records the raw value for tracing.
     */
    @Override
    public boolean setApplicationNotificationMode(final int state) {
        boolean result;
        LogUtil.debug(TAG, "setApplicationNotificationMode-begin mode: " + state);
        if (remoteService != null) {
            try {
                result = remoteService.setApplicationNotificationMode(state);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "setApplicationNotificationMode-end result: " + result);

        return result;
    }

    /**
     * The installation mode int is forwarded unchanged, as in setApplicationNotificationMode.
     */
    @Override
    public boolean setApplicationInstallationMode(final int installationMode) {
        boolean result;
        LogUtil.debug(TAG, "setApplicationInstallationMode-begin installationMode: " + installationMode);
        if (remoteService != null) {
            try {
                result = remoteService.setApplicationInstallationMode(installationMode);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "setApplicationInstallationMode-end result: " + result);

        return result;
    }

    /**
     * Uninstallation counterpart of setApplicationInstallationMode; the int is passed on
     * unchecked.
     */
    @Override
    public boolean setApplicationUninstallationMode(final int mode) {
        boolean result;
        LogUtil.debug(TAG, "setApplicationUninstallationMode-begin uninstallationMode: " + mode);
        if (remoteService != null) {
            try {
                result = remoteService.setApplicationUninstallationMode(mode);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "setApplicationUninstallationMode-end result: " + result);

        return result;
    }

    /**
     * Returns the array the service produces for the given packages and state. When the service is
     * absent or the call fails, it returns null, so callers must check for null before reading the
     * array.
     */
    @Override
    public String[] setApplicationStateList(final String[] packages, final boolean enable) {
        String[] result;
        LogUtil.debug(TAG, "setApplicationStateList-begin pkgList: " + packages + " state: " + enable);
        if (remoteService != null) {
            try {
                result = remoteService.setApplicationStateList(packages, enable);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = null;
            }
        } else {
            result = null;
        }
        LogUtil.debug(TAG, "setApplicationStateList-end result: " + result);

        return result;
    }

    /**
     * Disables one package by name; setEnableApplication is its reverse.
     */
    @Override
    public boolean setDisableApplication(final String pkgName) {
        boolean result;
        LogUtil.debug(TAG, "setDisableApplication-begin packageName: " + pkgName);
        if (remoteService != null) {
            try {
                result = remoteService.setDisableApplication(pkgName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "setDisableApplication-end result: " + result);

        return result;
    }

    /**
     * Re-enables one package by name, pairing with setDisableApplication.
     */
    @Override
    public boolean setEnableApplication(final String pkgName) {
        boolean result;
        LogUtil.debug(TAG, "setEnableApplication-begin packageName: " + pkgName);
        if (remoteService != null) {
            try {
                result = remoteService.setEnableApplication(pkgName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "setEnableApplication-end result: " + result);

        return result;
    }

    /**
     * Removes packages from the notification white list; a null list is forwarded, unlike in
     * addPackagesToNotificationWhiteList.
     */
    @Override
    public boolean removePackagesFromNotificationWhiteList(final List<String> packages) {
        boolean result;
        LogUtil.debug(TAG, "removePackagesFromNotificationWhiteList-begin");
        if (remoteService != null) {
            try {
                result = remoteService.removePackagesFromNotificationWhiteList(packages);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "removePackagesFromNotificationWhiteList-end result: " + result);

        return result;
    }

    /**
     * Removes packages from the notification black list; the list is forwarded unchanged.
     */
    @Override
    public boolean removePackagesFromNotificationBlackList(final List<String> packages) {
        boolean result;
        LogUtil.debug(TAG, "removePackagesFromNotificationBlackList-begin");
        if (remoteService != null) {
            try {
                result = remoteService.removePackagesFromNotificationBlackList(packages);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "removePackagesFromNotificationBlackList-end result: " + result);

        return result;
    }

    /**
     * Adds packages to the notification black list. The add and remove calls for one list are
     * independent remote calls with no local bookkeeping.
     */
    @Override
    public boolean addPackagesToNotificationBlackList(final List<String> packages) {
        boolean result;
        LogUtil.debug(TAG, "addPackagesToNotificationBlackList-begin");
        if (remoteService != null) {
            try {
                result = remoteService.addPackagesToNotificationBlackList(packages);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "addPackagesToNotificationBlackList-end result: " + result);

        return result;
    }

    /**
     * Force-stop white-list removal, the reverse of addPackagesToForceStopWhiteList.
     */
    @Override
    public boolean removePackagesFromForceStopWhiteList(final List<String> packages) {
        boolean result;
        LogUtil.debug(TAG, "removePackagesFromForceStopWhiteList-begin");
        if (remoteService != null) {
            try {
                result = remoteService.removePackagesFromForceStopWhiteList(packages);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "removePackagesFromForceStopWhiteList-end result: " + result);

        return result;
    }

    /**
     * Adds packages to the widget black list; the list is not checked for null here.
     */
    @Override
    public boolean addPackagesToWidgetBlackList(final List<String> packages) {
        boolean result;
        LogUtil.debug(TAG, "addPackagesToWidgetBlackList-begin");
        if (remoteService != null) {
            try {
                result = remoteService.addPackagesToWidgetBlackList(packages);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "addPackagesToWidgetBlackList-end result: " + result);

        return result;
    }

    /**
     * Widget black-list removal, reversing addPackagesToWidgetBlackList.
     */
    @Override
    public boolean removePackagesFromWidgetBlackList(final List<String> packages) {
        boolean result;
        LogUtil.debug(TAG, "removePackagesFromWidgetBlackList-begin");
        if (remoteService != null) {
            try {
                result = remoteService.removePackagesFromWidgetBlackList(packages);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "removePackagesFromWidgetBlackList-end result: " + result);

        return result;
    }


    /**
     * The permission names which list is meant, and packages are the entries to add to it. Neither
     * is checked for null locally.
     */
    @Override
    public boolean addPackagesToPermissionWhiteList(final String permission, final List<String> packages) {
        boolean result;
        LogUtil.debug(TAG, "addPackagesToPermissionWhiteList-begin permission: " + permission);
        if (remoteService != null) {
            try {
                result = remoteService.addPackagesToPermissionWhiteList(permission, packages);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "addPackagesToPermissionWhiteList-end result: " + result);

        return result;
    }

    /**
     * Black-list twin of addPackagesToPermissionWhiteList, with the same failure contract.
     */
    @Override
    public boolean addPackagesToPermissionBlackList(final String permission, final List<String> packages) {
        boolean result;
        LogUtil.debug(TAG, "addPackagesToPermissionBlackList-begin permission: " + permission);
        if (remoteService != null) {
            try {
                // Both arguments are forwarded unchanged, in the same order as in addPackagesToPermissionWhiteList.
                result = remoteService.addPackagesToPermissionBlackList(permission, packages);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "addPackagesToPermissionBlackList-end result: " + result);

        return result;
    }

    /**
     * Adds one package name to the battery optimization white list.
     */
    @Override
    public boolean addAppPackageToBatteryOptimizationWhiteList(final String pkgName) {
        boolean result;
        LogUtil.debug(TAG, "addAppPackageToBatteryOptimizationWhiteList-begin packageName: " + pkgName);
        if (remoteService != null) {
            try {
                result = remoteService.addAppPackageToBatteryOptimizationWhiteList(pkgName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "addAppPackageToBatteryOptimizationWhiteList-end result: " + result);

        return result;
    }

    /**
     * Its log lines use the name removeAppPackageNameToBatteryOptimizationWhiteList, so search for
     * that string when tracing this call.
     */
    @Override
    public boolean removeAppPackageNameFromBatteryOptimizationWhiteList(final String pkgName) {
        boolean result;
        LogUtil.debug(TAG, "removeAppPackageNameToBatteryOptimizationWhiteList-begin");
        if (remoteService != null) {
            try {
                // This is the counterpart of addAppPackageToBatteryOptimizationWhiteList and forwards to the matching battery
                // optimization remove call.
                result = remoteService.removeAppPackageNameFromBatteryOptimizationWhiteList(pkgName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "removeAppPackageNameToBatteryOptimizationWhiteList-end result: " + result);

        return result;
    }

    /**
     * Takes no arguments and asks the service to clear the permission white list. Its closing log
     * line carries no result value.
     */
    @Override
    public boolean clearPackagesFromPermissionWhiteList() {
        boolean result;
        LogUtil.debug(TAG, "clearPackagesFromPermissionWhiteList-begin");
        if (remoteService != null) {
            try {
                // False here means either that the clear failed or that the service could not be
                // reached.
                result = remoteService.clearPackagesFromPermissionWhiteList();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "clearPackagesFromPermissionWhiteList");

        return result;
    }

    /**
     * Per-package counterpart of setApplicationUninstallationEnabled, forwarded the same way.
     */
    @Override
    public boolean setApplicationUninstallationDisabled(final String pkgName) {
        boolean result;
        LogUtil.debug(TAG, "setApplicationUninstallationDisabled-begin packageName: " + pkgName);
        if (remoteService != null) {
            try {
                result = remoteService.setApplicationUninstallationDisabled(pkgName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "setApplicationUninstallationDisabled-end result: " + result);

        return result;
    }

    /**
     * Routes by package name. The two phone package names are served locally by resolving a dialer
     * activity and adding a shortcut through ShortcutSyncProvider; any other name is forwarded
     * with activityName to the service. A null pkgName returns false without any call.
     */
    @Override
    public boolean addHomeShortcut(final String pkgName, final String activityName) {
        LogUtil.debug(TAG, "addHomeShortcut-begin pkgName: " + pkgName + " homePkgName: " + activityName);
        boolean isSuccessful = false;

        if (pkgName != null) {
            // The first name has exactly one candidate, while the second tries three in order. On
            // a device where only the last component is installed, both names add the same
            // activity.
            if (pkgName.equals("com.samsung.android.contacts.phone")) {
                isSuccessful = addShortcut(samsungDialerActivityName);
            } else if (pkgName.equals("com.android.contacts.phone")) {
                isSuccessful = addShortcut(dialerActivityName, contactsActivityName, samsungDialerActivityName);
            } else {
                // activityName is used only on this branch; the local branches ignore it. A
                // missing service leaves isSuccessful false.
                if (remoteService != null) {
                    try {
                        isSuccessful = remoteService.addHomeShortcut(pkgName, activityName);
                    } catch (RemoteException e) {
                        // Logged at error level, unlike the debug level used by the single-call
                        // methods; isSuccessful keeps its initial false.
                        LogUtil.error(TAG, "Failed to addHomeShortCut: " + e.getMessage());
                    }
                }
            }
        }

        LogUtil.debug(TAG, "addHomeShortcut-end result: " + isSuccessful);

        return isSuccessful;
    }

    /**
     * Uses the same routing as addHomeShortcut, but the local branches disable the phone shortcut
     * through removeShortcut instead of adding one.
     */
    @Override
    public boolean deleteHomeShortcut(final String pkgName, final String activityName) {
        LogUtil.debug(TAG, "deleteHomeShortcut-begin pkgName: " + pkgName + " homePkgName: " + activityName);
        boolean isSuccessful = false;

        // A null pkgName skips every branch, so false is returned and nothing is touched.
        if (pkgName != null) {
            if (pkgName.equals("com.samsung.android.contacts.phone")) {
                isSuccessful = removeShortcut(samsungDialerActivityName);
            } else if (pkgName.equals("com.android.contacts.phone")) {
                isSuccessful = removeShortcut(dialerActivityName, contactsActivityName, samsungDialerActivityName);
            } else {
                if (remoteService != null) {
                    try {
                        isSuccessful = remoteService.deleteHomeShortcut(pkgName, activityName);
                    } catch (RemoteException e) {
                        LogUtil.error(TAG, "Failed to deleteHomeShortcut " + e.getMessage());
                    }
                }
            }
        }
        LogUtil.debug(TAG, "deleteHomeShortcut-end result: " + isSuccessful);

        return isSuccessful;
    }

    @Override
    public boolean isHomeShortcutExist(final String pkgName, final String activityName) {
        LogUtil.debug(TAG,
                        "isHomeShortcutExist-begin pkgName: " + pkgName + ", homePkgName: " + activityName);
        boolean isSuccessful = false;

        // Example: if getHomeShortcuts returns a list with "a" and "b" and pkgName is "b", the set
        // contains it and true is returned. A null pkgName or a missing service yields false
        // without a remote call.
        if (pkgName != null && remoteService != null) {
            try {
                // activityName is the query sent with the true flag, and pkgName is looked up in
                // what comes back. The HashSet collapses duplicates and gives a constant-time
                // membership test.
                Set<String> connectorMetaList = new HashSet<String>();
                connectorMetaList
                                .addAll(remoteService.getHomeShortcuts(activityName, true));

                isSuccessful = connectorMetaList.contains(pkgName);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "Failed to isHomeShortcutExist: " + e.getMessage());
            }
        }

        LogUtil.debug(TAG, "isHomeShortcutExist-end result: " + isSuccessful);

        return isSuccessful;
    }

    /**
     * The parameter is named pkgName, but it is forwarded as the signature to remove, and the log
     * labels it appSignature.
     */
    @Override
    public boolean removeAppSignatureFromBlackList(final String pkgName) {
        boolean result;
        LogUtil.debug(TAG,
                        "removeAppSignatureFromBlackList-begin appSignature: " + pkgName);
        if (remoteService != null) {
            try {
                result = remoteService.removeAppSignatureFromBlackList(pkgName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "removeAppSignatureFromBlackList-end result: " + result);

        return result;
    }

    /**
     * Clears the permission black list on the service; as with the white-list version, the closing
     * log omits the result.
     */
    @Override
    public boolean clearPackagesFromPermissionBlackList() {
        boolean result;
        LogUtil.debug(TAG, "clearPackagesFromPermissionBlackList-begin");
        if (remoteService != null) {
            try {
                // As with clearPackagesFromPermissionWhiteList, false can also mean that no service was available.
                result = remoteService.clearPackagesFromPermissionBlackList();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "clearPackagesFromPermissionBlackList");

        return result;
    }

    /**
     * Here result starts false and only a completed remote call overwrites it, so no else branch
     * is needed. There is no begin log, only one line after the call with the package and the
     * result.
     */
    @Override
    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        boolean result = false;
        if (remoteService != null) {
            try {
                result = remoteService.uninstallApplication(packageName, keepDataAndCache);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }
        LogUtil.debug(TAG, "uninstallApplication packageName: " + packageName + " result: " + result);
        return result;
    }

    /**
     * Adds one package name to the package white list.
     */
    @Override
    public boolean addAppPackageNameToWhiteList(final String pkgName) {
        boolean result;
        LogUtil.debug(TAG, "addAppPackageNameToWhiteList-begin packageName: " + pkgName);
        if (remoteService != null) {
            try {
                result = remoteService.addAppPackageNameToWhiteList(pkgName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "addAppPackageNameToWhiteList-end result: " + result);

        return result;
    }

    /**
     * Removes one package name from the package black list.
     */
    @Override
    public boolean removeAppPackageNameFromBlackList(final String pkgName) {
        boolean result;
        LogUtil.debug(TAG, "removeAppPackageNameFromBlackList-begin packageName: " + pkgName);
        if (remoteService != null) {
            try  {
                result = remoteService.removeAppPackageNameFromBlackList(pkgName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "removeAppPackageNameFromBlackList-end result: " + result);

        return result;
    }

    /**
     * Adds one package name to the package black list; the remove and add calls are independent
     * remote calls.
     */
    @Override
    public boolean addAppPackageNameToBlackList(final String pkgName) {
        boolean result;
        LogUtil.debug(TAG, "addAppPackageNameToBlackList-begin packageName: " + pkgName);
        if (remoteService != null) {
            try{
                result = remoteService.addAppPackageNameToBlackList(pkgName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "addAppPackageNameToBlackList-end result: " + result);

        return result;
    }

    /**
     * The parameter is named pkg but carries a permission string, which the log labels
     * appPermission.
     */
    @Override
    public boolean addAppPermissionToBlackList(final String pkg) {
        boolean result;
        LogUtil.debug(TAG, "addAppPermissionToBlackList-begin appPermission: " + pkg);
        if (remoteService != null) {
            try {
                result = remoteService.addAppPermissionToBlackList(pkg);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "addAppPermissionToBlackList-end result: " + result);

        return result;
    }

    /**
     * Marks one package as managed through the service, with the usual false-on-failure result.
     */
    @Override
    public boolean setAsManagedApp(final String pkg) {
        boolean result;
        LogUtil.debug(TAG, "setAsManagedApp-begin packageName: " + pkg);
        if (remoteService != null) {
            try {
                result = remoteService.setAsManagedApp(pkg);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "setAsManagedApp-end result: " + result);

        return result;
    }

    /**
     * The parameter named pkg carries a signature, forwarded unchanged to the signature black
     * list.
     */
    @Override
    public boolean addAppSignatureToBlackList(final String pkg) {
        boolean result;
        LogUtil.debug(TAG, "addAppSignatureToBlackList-begin appSignature: " + pkg);
        if (remoteService != null) {
            try {
                result = remoteService.addAppSignatureToBlackList(pkg);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "addAppSignatureToBlackList-end result: " + result);

        return result;
    }

    @Override
    public boolean setEnabledFlag(final String databaseName, final boolean useDb) {
        boolean result;
        LogUtil.debug(TAG, "uninstallApplication-begin packageName: " + databaseName + " keepDataAndCache: " + useDb);
        if (remoteService != null) {
            try {
                result = remoteService.uninstallApplication(databaseName, useDb);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }

        LogUtil.debug(TAG, "uninstallApplication-end result: " + result);

        return result;
    }

    /**
     * The parameter named pkgName is forwarded as the signature to remove from the white list.
     */
    @Override
    public boolean removeAppSignatureFromWhiteList(final String pkgName) {
        boolean result;
        LogUtil.debug(TAG, "removeAppSignatureFromWhiteList-begin : " + pkgName);
        if (remoteService != null) {
            try {
                result = remoteService.removeAppSignatureFromWhiteList(pkgName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = false;
            }
        } else {
            result = false;
        }
        LogUtil.debug(TAG, "removeAppSignatureFromWhiteList-end result: " + result);

        return result;
    }

    /**
     * Returns the service's array as received. Null means the service was absent or the call
     * failed, so callers should test for null before iterating.
     */
    @Override
    public String[] getAppPermissionsBlackList() {
        String[] result;
        LogUtil.debug(TAG, "getAppPermissionsBlackList-begin");
        if (remoteService != null) {
            try {
                result = remoteService.getAppPermissionsBlackList();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
                result = null;
            }
        } else {
            result = null;
        }
        LogUtil.debug(TAG, "getAppPermissionsBlackList-end result: " + result);

        return result;
    }
}
