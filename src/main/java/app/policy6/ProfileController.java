/*
 * Keeps the policy controllers of a PolicyControllerRegistry in line with installed profiles and
 * tracks a total non-compliance count. Profiles arrive through queueOrInstallPolicy and
 * installPolicy. Each call either acts on a controller at once and queues it in pendingPolicies,
 * or holds the payload in crossDependentProfiles when the controller's description names another
 * controller. Both calls set policyChanged. loadPolicies then settles the held pairs and loads and
 * counts each queued controller. If anything changed, it recomputes the count, updates the
 * notification, broadcasts ACTION_POLICY_UPDATE and may trigger a compliance report. Most public
 * methods synchronize on the instance, and the background work of reloadPolicies takes the same
 * lock.
 */
package app.policy6;

import app.passcode.PasscodePolicyController;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogUtil;
import policy.AbstractPolicyController;
import policy2.PolicyControllerRegistry;
import app.security.AfwUtils;
import app.security.AppUtils;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import app.util.ProfileUtils;
import app.di2.ComponentHolder;
import com.telravio.directcontrol.reporting.ReportingManager;

/**
 * This class is responsible to handle profiles and provide info of profiles to other classes
 *
 */

public final class ProfileController {
    /**
     * Set by queueOrInstallPolicy, installPolicy and the cross-dependency pass. loadPolicies reads
     * it and clears it after updating compliance.
     */
    boolean policyChanged;
    private PolicyControllerRegistry profileRepository;
    private Context appContext;
    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcaster;
    /**
     * Controllers acted on since the last loadPolicies, with no duplicates. loadPolicies loads
     * them and then empties the list.
     */
    private List<AbstractPolicyController> pendingPolicies = new ArrayList<>();
    /**
     * Payloads held for a pairing decision, keyed by profile id. A null value marks an entry
     * already settled in the current pass.
     */
    private Map<String, NSDictionary> crossDependentProfiles = new HashMap<>();
    /**
     * -1 until updateNonCompliance first runs, and again after clearPolicies.
     */
    private int nonCompliantCount = -1;

    /**
     * constructor of class ProfileController.
     */
    public ProfileController(Context context, PolicyControllerRegistry policyControllerRegistry) {
        appContext = context.getApplicationContext();
        broadcaster = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(appContext);
        profileRepository = policyControllerRegistry;
    }

    private void applyPolicies() {
        for (AbstractPolicyController policy : profileRepository.getControllers().values()) {
            policy.countCompliant();
        }
    }

    /**
     * Settles each held profile against the controller its description names. Example: A and B are
     * both held and A's description is B. If A is enabled for B, B is reset and A applied;
     * otherwise A is reset and B applied. B's entry then becomes null so the loop skips it. If B
     * is not held, A is applied when it is enabled for B or when B has no policies; otherwise A is
     * left out.
     */
    private synchronized void resolveCrossDependentPolicies() {
        LogUtil.debug("ProfileController", "handleCrossDependentPolicies " + crossDependentProfiles.size());

        // Continue other check if no CrossDependentPolicies
        if (crossDependentProfiles.isEmpty()) {
            LogUtil.info("ProfileController", "return as empty");
            return;
        }

        // Writing null for a key already present is not a structural change, so this keySet
        // iteration does not fail.
        for (String profileId : crossDependentProfiles.keySet()) {
            NSDictionary profileToHandle = this.crossDependentProfiles.get(profileId);

            // Profile already handled
            if (profileToHandle == null) {
                LogUtil.debug("ProfileController", "Skip as the profile already handled " + profileId);
                continue;
            }

            AbstractPolicyController policy = getPolicy(profileId);
            // An id with no controller is dropped and does not set policyChanged.
            if (policy != null) {
                AbstractPolicyController conflictPolicy = getPolicy(policy.getDescription());
                if (conflictPolicy != null) {
                    String conflictId = policy.getDescription();
                    NSDictionary conflictProfile = crossDependentProfiles.get(conflictId);

                    // Both conflicting profiles are pending: one is applied and the other is reset
                    if (conflictProfile != null) {
                        if (policy.isEnabled(conflictId)) {
                            conflictPolicy.reset();
                            policy.apply(profileToHandle);
                            addPendingPolicy(policy);
                        } else {
                            policy.reset();
                            conflictPolicy.apply(conflictProfile);
                            addPendingPolicy(conflictPolicy);
                        }
                        // Mark it handled
                        crossDependentProfiles.put(conflictId, null);
                    } else {
                        if (policy.isEnabled(conflictId)) {
                            conflictPolicy.reset();
                            policy.apply(profileToHandle);
                            addPendingPolicy(policy);
                        } else {
                            if (!conflictPolicy.hasPolicies()) {
                                LogUtil.debug("ProfileController", "Handle policy as dependency not exist.");
                                policy.apply(profileToHandle);
                                addPendingPolicy(policy);
                            } else {
                                LogUtil.debug("ProfileController", "skip as there is dependent policy.");
                            }
                        }
                    }
                } else {
                    policy.apply(profileToHandle);
                    addPendingPolicy(policy);
                }
                policyChanged = true;
            }
        }
        // Left-out entries are dropped as well, so a profile that lost the pairing is not retried.
        crossDependentProfiles.clear();
    }

    private void resetPolicies() {
        for (AbstractPolicyController policy : profileRepository.getControllers().values()) {
            // Calls load with null on every controller. reloadPolicies runs this before counting.
            policy.load(null);
        }
    }

    private void addPendingPolicy(AbstractPolicyController policy) {
        // Record it for future check of policy being applied successfully or not
        if (policy != null && !pendingPolicies.contains(policy)) {
            pendingPolicies.add(policy);
        }
    }

    private void updateNonCompliance() {
        LogUtil.debug("ProfileController", "getNonCompliantPolicyNumber-begin");
        nonCompliantCount = 0;

        // Sums getCompliantCount across all controllers, starting from 0, then adds the Knox
        // count. Example: counts 0, 2 and 1 plus Knox 1 give 4, which shows the combined
        // notification. A total of 0 dismisses the secondary notification.
        nonCompliantCount = profileRepository.getControllers()
                .values()
                .stream()
                .map(AbstractPolicyController::getCompliantCount)
                .reduce(nonCompliantCount, Integer::sum);
        nonCompliantCount += PolicyComplianceChecker.checkKnoxPolicyNonCompliance();

        if (nonCompliantCount > 0) {
            IdentityNotificationManager.getInstance().showCombinedNotification();
        } else {
            IdentityNotificationManager.getInstance().dismissSecondaryNotification();
        }

        Intent intent = new Intent("ACTION_POLICY_UPDATE");
        // Local broadcast, delivered only inside this app process.
        broadcaster.sendBroadcast(intent);

        LogUtil.debug("ProfileController", "getNonCompliantPolicyNumber-end mTotalNonCompliantPolicyNumber: " + nonCompliantCount);
    }

    public int getNonCompliantCount() {
        return nonCompliantCount;
    }

    /**
     * Get the PolicyController instance of the specified policy name
     *
     * @return AbstractPolicyController - Return the profile controller object if has one, else return null
     */
    public AbstractPolicyController getPolicy(String policyName) {
        return profileRepository.getController(policyName);
    }

    /**
     * Get other information of profiles on client
     *
     * @return Return an JSONObject
     */
    public synchronized JSONObject getProfilesJson() {
        JSONObject jsonObject = new JSONObject();

        // Each readable profile file adds one entry keyed by its id. Files that fail to parse are
        // skipped, and a later file with the same id replaces the earlier entry.
        File[] profileFiles = ProfileUtils.getProfileFiles(appContext);
        for (File file : profileFiles) {
            NSDictionary dict = ProfileUtils.readProfile(file.getAbsolutePath());
            if (dict == null) {
                continue;
            }

            // Modification time in epoch milliseconds, passed to evaluatePolicy as text.
            String lastModified = String.valueOf(file.lastModified());

            String identifier = PListUtils.getString(dict, "id");

            try {
                JSONObject result;
                // An unknown id gives not-recognized. A known id with neither a regular nor a Knox
                // controller gives not-supported. A controller blocked by the one its description
                // names also gives not-supported; blocked means not enabled for it while that one
                // has policies. Otherwise the controller evaluates the profile.
                if (profileRepository.isSupported(identifier)) {
                    AbstractPolicyController policy = getPolicy(identifier);

                    if (policy == null) {
                        policy = profileRepository.getKnoxController(identifier);
                    }

                    if (policy != null) {
                        AbstractPolicyController blocking = getPolicy(policy.getDescription());

                        if (blocking != null && !policy.isEnabled(policy.getDescription()) && blocking.hasPolicies()) {
                            result = AbstractPolicyController.resultNotSupportedWithId(identifier);
                        } else {
                            result = policy.evaluatePolicy(dict, lastModified);
                        }
                    } else {
                        result = AbstractPolicyController.resultNotSupportedWithId(identifier);
                    }
                } else {
                    result = AbstractPolicyController.resultNotRecognizedWithId(identifier);
                }
                // A null evaluation leaves the profile out of the result.
                if (result != null) {
                    jsonObject.put(identifier, result);
                }
            } catch (JSONException e) {
                // A failed put loses only this profile; the loop goes on.
                LogUtil.errorException("ProfileController", e);
            }
        }
        return jsonObject;
    }

    public void reloadPolicies() {
        // Runs on the caller's thread, so the refreshed controllers exist before the background
        // task starts.
        this.profileRepository.refreshControllers(appContext);
        TaskExecutor.getInstance().submit(new Runnable() {
            @BackgroundTask
            @Override
            public void run() {
                // Locking this object keeps the reset, count and notify sequence from overlapping
                // the synchronized methods.
                synchronized (ProfileController.this) {
                    runResetPolicies(ProfileController.this);
                    runApplyPolicies(ProfileController.this);
                    runUpdateNonCompliance(ProfileController.this);
                }
            }

        });
    }

    public synchronized void loadPolicies() {
        // Runs first so that controllers chosen by the pairing are already in pendingPolicies when
        // the loop starts.
        resolveCrossDependentPolicies();
        LogUtil.info("ProfileController", "loadPolicy-begin: number of profiles needs to be handled: " + pendingPolicies.size());

        for (AbstractPolicyController policy : pendingPolicies) {
            if (policy instanceof PasscodePolicyController) {
                // Applies on releases after P (API 28) when AFW mode is off.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !AfwUtils.isAfwMode(appContext)) {
                    // Skips only this controller. Later controllers, the clear and the
                    // compliance update still run.
                    continue;
                }

            }
            policy.loadPolicies();
            policy.countCompliant();
        }

        // Also clears skipped passcode controllers, so the next call does not retry them.
        pendingPolicies.clear();

        // Compliance is recomputed only when something was queued or installed since the last
        // update.
        if (policyChanged) {
            updateNonCompliance();

            if (AppUtils.isSupportedVersion16_11()) {
                ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.COMPLIANCE_REPORT);
            }

            this.policyChanged = false;
        }

    }

    public synchronized void refreshPolicies(String... identifiers) {
        // A null array returns at once. An empty array changes nothing and skips the update.
        if (identifiers == null) {
            return;
        }

        for (String identifier : identifiers) {
            AbstractPolicyController policy = getPolicy(identifier);

            if (policy != null) {
                policy.loadPolicies();
                policy.countCompliant();
            }
        }

        // The update runs whenever ids were given, even if none matched a controller.
        if (identifiers.length > 0) {
            updateNonCompliance();
        }

    }

    public synchronized void checkAllPolicies() {

        for (AbstractPolicyController policy : profileRepository.getControllers().values()) {
            policy.checkPolicy();
        }

    }

    public synchronized boolean installPolicy(String policyName) {
        // Set before the lookup, so the next loadPolicies recomputes compliance even when no
        // controller matches.
        policyChanged = true;
        AbstractPolicyController policy = getPolicy(policyName);

        if (policy != null) {
            policy.applyRemovals(policyName);
            addPendingPolicy(policy);
            // True only for a regular controller. The Knox branch returns false whether or not it
            // found a Knox controller.
            return true;
        } else {
            // Knox handlers mark their stored payloads removed for the Knox side.
            AbstractPolicyController knoxPolicy = profileRepository.getKnoxController(policyName);
            if (knoxPolicy != null) {
                knoxPolicy.applyRemovals(policyName);
            }
            addPendingPolicy(knoxPolicy);
            return false;
        }

    }

    /**
     * Removes the policies of every controller (ResetUtils.resetPolicies).
     */
    public synchronized void reset() {
        for (AbstractPolicyController policy : profileRepository.getControllers().values()) {
            policy.reset();
        }
        // Leaves policyChanged and nonCompliantCount unchanged.
        pendingPolicies.clear();
        crossDependentProfiles.clear();
    }

    /**
     * Forgets every controller after unenrollment; reloadPolicies fills the table again.
     */
    public synchronized void clearPolicies() {
        // Empties the map that getControllers returns, so later loops over controllers find
        // nothing until it is filled again.
        profileRepository.getControllers().clear();
        pendingPolicies.clear();
        crossDependentProfiles.clear();
        nonCompliantCount = -1;
        policyChanged = false;
    }

    public void initRepository() {
        // Replaces the registry given to the constructor with a new one built from the device info
        // component.
        profileRepository = new PolicyControllerRegistry(ComponentHolder.getComponent().getDeviceInfo());
    }

    public synchronized boolean queueOrInstallPolicy(String policyName, NSDictionary dict) {
        AbstractPolicyController policy = getPolicy(policyName);
        boolean result;

        if (policy != null) {
            AbstractPolicyController conflictPolicy = getPolicy(policy.getDescription());

            // A controller whose description names another controller is not applied here. Its
            // payload waits for loadPolicies, and the method returns true before any apply. A
            // second payload under the same name replaces the first.
            if (conflictPolicy != null) {
                crossDependentProfiles.put(policyName, dict);
                result = true;
            } else {
                result = policy.apply(dict);
                if (result) {
                    // Record it for future check of policy being applied successfully or not
                    addPendingPolicy(policy);
                }
            }
        } else {
            // Knox handlers keep their payloads in the database for the Knox side to apply.
            AbstractPolicyController knoxPolicy = profileRepository.getKnoxController(policyName);
            // False when no Knox controller exists; addPendingPolicy then ignores the null.
            result = knoxPolicy != null && knoxPolicy.apply(dict);
            addPendingPolicy(knoxPolicy);
        }

        // Set even when apply failed, so loadPolicies still recomputes compliance.
        policyChanged = true;
        return result;
    }

    /**
     * Static entry points that the background Runnable in reloadPolicies uses to reach the private
     * steps.
     */
    static void runApplyPolicies(ProfileController profileController) {
        profileController.applyPolicies();
    }

    static void runResetPolicies(ProfileController profileController) {
        profileController.resetPolicies();
    }

    static void runUpdateNonCompliance(ProfileController profileController) {
        profileController.updateNonCompliance();
    }
}
