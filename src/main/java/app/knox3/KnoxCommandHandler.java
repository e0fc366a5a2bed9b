/*
 * Runs pending container commands from the provider store against the container controller, gated
 * by the container's current state. loadConfig copies the pending commands into a
 * KnoxCommandPolicy, and apply reads that policy back. apply stops early when the store is empty,
 * refreshes the ApplicationPolicy from the container manager, and then dispatches each command by
 * id. isCommandAllowed checks each id against the state table built in the constructor, plus an
 * SSO check for flagged ids. A command leaves the store only after this class has handled it, so
 * skipped, audit-log and unknown commands stay pending for a later apply.
 */
package app.knox3;

import app.knox.KnoxConfigCloningController;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.telravio.agent.samsung.knox.auditlog.AuditLogCommandController;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.settings.SettingsTask;
import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;
import knox.provider.PolicyReporter;

public final class KnoxCommandHandler extends BasePolicy<KnoxConfigCloningController> {
    /**
     * Maps a command id to the container states it may run in; an id with no entry is never
     * allowed.
     */
    private static Map<Integer, Set<Integer>> allowedStates;
    /**
     * Ids mapped to true get the extra SSO check in isCommandAllowed; only 40 is put here.
     */
    private static Map<Integer, Boolean> ssoCommands;
    /**
     * Refreshed by apply only when the container manager is non-null; while it is null, the start,
     * stop and uninstall helpers report false without calling anything.
     */
    private ApplicationPolicy appPolicy;

    @SuppressLint("UseSparseArrays")
    public KnoxCommandHandler(KnoxConfigCloningController controller) {
        super(controller);
        allowedStates = new HashMap<Integer, Set<Integer>>();
        ssoCommands = new HashMap<Integer, Boolean>();

        // Command id -> container states in which the command may be sent
        allowCommandState(1, 91);
        allowCommandState(1, 90);
        allowCommandState(1, 95);

        allowCommandState(2, 91);
        allowCommandState(2, 90);
        allowCommandState(2, 95);

        allowCommandState(30, 91);
        allowCommandState(31, 91);
        allowCommandState(32, 91);
        allowCommandState(33, 91);
        allowCommandState(34, 91);

        allowCommandState(40, 91);
        allowCommandState(40, 90);
        allowCommandState(40, 95);

        allowCommandState(41, 91);
        allowCommandState(41, 90);
        allowCommandState(41, 95);

        allowCommandState(42, 91);
        allowCommandState(42, 90);
        allowCommandState(42, 95);
        // Only command 42 also accepts states -1, 94 and 93, so it can run where every other
        // command is skipped.
        allowCommandState(42, -1);
        allowCommandState(42, 94);
        allowCommandState(42, 93);

        ssoCommands.put(40, true);
    }

    /**
     * Adds one state to a command's set, creating the set on first use; adding the same pair again
     * leaves the set unchanged.
     */
    private void allowCommandState(int cmdId, int state) {
        Set<Integer> set = allowedStates.get(cmdId);
        if (set != null) {
            set.add(state);
        } else {
            set = new HashSet<Integer>();
            set.add(state);
            allowedStates.put(cmdId, set);
        }
    }

    /**
     * Splits on a literal '|' with String.split, which drops trailing empty fields: "a|b" gives
     * two fields, "a|" gives one. A null value throws.
     */
    private String[] splitParams(String value) {
        return value.split("\\|");
    }

    /**
     * The first field is the path and the third, when present, the last argument; the id passed is
     * fixed at 0, so a second field has no effect. For example, "p|7|x" calls
     * installApplication("p", 0, "x").
     */
    private synchronized void installApp(KnoxCommand cmd) {
        String[] params = splitParams(cmd.param);
        String path = params[0];
        int id = 0;
        String iconj = params.length >= 3 ? params[2] : null;
        getController().installApplication(path, id, iconj);
    }

    /**
     * Reports true only when resetContainerPassword returns true. Any exception is logged and
     * reported as false.
     */
    private void resetPassword() {
        LogUtil.info(tag, "resetContainerPassword--->Begin :container status ="
                + getController().getContainerState());
        boolean result = false;
        try {
            boolean resetFlag = getController().resetContainerPassword();
            if (resetFlag) {
                result = true;
                LogUtil.debug(tag, "Resetting password.");
            }
        } catch (SecurityException e) {
            LogUtil.warn(tag, "SecurityException: " + e);
        } catch (Exception e) {
            LogUtil.warn(tag, "Exception: " + e);
        }
        PolicyReporter.report("reset_container_password", result);
        LogUtil.info(tag, "resetContainerPassword--->End :result = " + result);
    }

    private void startApp(KnoxCommand cmd) {
        boolean result = false;
        String[] params = splitParams(cmd.param);
        String iconType = null;
        // An icon type is passed only with exactly two fields and a non-empty second one;
        // "pkg|x|y" starts pkg with a null icon type.
        if (params.length == 2 && !TextUtils.isEmpty(params[1])) {
            iconType = params[1];
        }

        try {
            if (appPolicy != null) {
                result = appPolicy.startApp(params[0], iconType);
            }
        } catch (Exception e) {
            LogUtil.warn(tag, "Exception: " + e);
        }
        LogUtil.info(tag, "Start app " + params[0] + ", result=" + result);
        PolicyReporter.report("knox_start_app", result);
    }

    private void stopApp(KnoxCommand cmd) {
        boolean result = false;
        try {
            if (appPolicy != null) {
                result = appPolicy.stopApp(cmd.param);
            }
        } catch (Exception e) {
            LogUtil.warn(tag, "Exception: " + e);
        }
        LogUtil.info(tag, "Stop app " + cmd.param + ", result=" + result);
        PolicyReporter.report("knox_stop_app", result);
    }

    private void uninstallApp(KnoxCommand cmd) {
        boolean result = false;
        try {
            if (appPolicy != null) {
                result = appPolicy.uninstallApplication(cmd.param, true);
            }
        } catch (Exception e) {
            LogUtil.warn(tag, "Exception: " + e);
        }
        LogUtil.info(tag, "Uninstall app " + cmd.param + ", result=" + result);
        PolicyReporter.report("knox_uninstall_app", result);
    }

    protected boolean isEnabled() {
        return false;
    }

    /**
     * Takes a snapshot of the provider's pending commands and stores it as this handler's config;
     * apply casts that config back, so this must run first.
     */
    @Override
    public void loadConfig() {
        List<KnoxCommand> cmds = KnoxProviderUtils.getCommands();
        LogUtil.info(tag, "Pending commands:" + Arrays.toString(cmds.toArray()));
        KnoxCommandPolicy policy = new KnoxCommandPolicy();
        policy.setCommands(cmds);
        setConfig(policy);
    }

    @Override
    public synchronized void apply() {
        KnoxCommandPolicy commandPolicy = (KnoxCommandPolicy) getConfig();
        // isApplied asks the provider for its live command count, not the loaded list, so an empty
        // store ends the call even if the snapshot still holds commands.
        if (commandPolicy.isApplied()) {
            LogUtil.info(tag, "Policy was applied.");
            return;
        }

        // Before we send commands, make sure we have controller and appPolicy
        KnoxContainerManager conMgr = getController().getContainerManager();
        if (conMgr != null) {
            LogUtil.info(tag, "knox container created");
            appPolicy = conMgr.getApplicationPolicy();
        }

        for (KnoxCommand cmd : commandPolicy.getCommands()) {
            LogUtil.info(tag, "Applying command:" + cmd.id);
            // A command that fails the check stays in the store for a later apply. For example, in
            // state 90, command 30 finds the set {91} and is skipped.
            if (isCommandAllowed(cmd.id) == false) {
                LogUtil.info(tag, "Not in the right states to send command, move to next one.");
                continue;
            }
            boolean commandProcessed = true;
            switch (cmd.id) {
                case 1:
                    getController().lockContainerInternal();
                    break;
                case 2:
                    getController().unlockContainer();
                    break;
                // 40 and 34 do nothing here but still count as processed, so they are deleted.
                case 40:
                    break;
                case 34:
                    break;
                case 32:
                    installApp(cmd);
                    break;
                case 31:
                    stopApp(cmd);
                    break;
                case 30:
                    startApp(cmd);
                    break;
                case 33:
                    uninstallApp(cmd);
                    break;
                case 41:
                    resetPassword();
                    break;
                case 42:
                    AuditLogCommandController.getInstance().handleCommand(cmd);
                    // The audit-log controller receives the command, but this loop does not delete
                    // it.
                    commandProcessed = false;
                    break;
                default:
                    LogUtil.warn(tag, "Unsupported command:" + cmd.toString());
                    commandProcessed = false;
                    break;
            }

            // Deletion follows the handler call, so if a call throws out of the switch, the loop
            // ends and that command and all later ones stay in the store.
            if (commandProcessed) {
                KnoxProviderUtils.deleteCommand(cmd);
            }
        }
    }

    /**
     * True only when the id has a state set holding the controller's current state and, for
     * SSO-flagged ids, the SSO check also passes. That check fails when the controller has no
     * policy handler. Otherwise it reads pref_sso_service_setup, and when that is false it runs
     * the container policy's settings task before rejecting. So checking id 40 can call
     * runSettings even when the state check already failed.
     */
    public boolean isCommandAllowed(int cmd) {
        boolean allowed = true;
        Set<Integer> set = allowedStates.get(cmd);
        if (set != null && set.contains(getController().getContainerState())) {
            allowed = true;
        } else {
            allowed = false;
        }

        if (ssoCommands.containsKey(cmd) && ssoCommands.get(cmd).booleanValue()) {
            // We need to verify whether SSO is enabled
            boolean ssoAllowed = true;
            if (getController().hasPolicyHandler() == false) {
                LogUtil.info(tag, "SSO command found, but we no longer support SSO in "
                        + "knox 3.0 or above.");
                ssoAllowed = false;
            } else {
                ssoAllowed = PrefUtils.getBoolean("pref_sso_service_setup", false);
                if (ssoAllowed == false) {
                    // getContainerPolicy must return a SettingsTask here, or the cast throws
                    // ClassCastException.
                    SettingsTask st = (SettingsTask) getController().getContainerPolicy();
                    st.runSettings();
                }
            }
            if (allowed && ssoAllowed) {
                // Both conditions are met
            } else {
                allowed = false;
            }
        }

        return allowed;
    }
}
