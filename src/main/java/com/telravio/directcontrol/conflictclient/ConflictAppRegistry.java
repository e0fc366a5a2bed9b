/*
 * Decides which other installed apps could clash with this agent over device admin, using a fixed
 * table keyed by the package name the running app has. The table is built once in the private
 * constructor of a lazily created singleton. getConflictTargets looks up the current package,
 * keeps only the targets that are installed on the device, and puts first those whose admin
 * receiver is already active. hasConflictTargets gives the yes/no answer from the same check.
 */
package com.telravio.directcontrol.conflictclient;

import app.util.GenericUtil;

import com.telravio.directcontrol.IdentityApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that contains information about apps that the agent can potentially conflict with
 */
public final class ConflictAppRegistry {
    /**
     * Created on the first getInstance call and reused after that for the life of the process.
     */
    private static ConflictAppRegistry instance;

    /**
     * Maps the package name this app runs under to the targets it can clash with. A package that
     * is not a key has no conflicts, and the map is filled only in the constructor.
     */
    private Map<String, ConflictTarget[]> targetsByPackage;

    private ConflictAppRegistry() {
        targetsByPackage = new HashMap<>();
        // The arguments of each target are, in order: the conflicting package, its admin receiver
        // class, the agent package and the agent receiver class. The first two keys list each
        // other, so whichever of the two is running sees the other.
        targetsByPackage.put("com.telravio.mdm.samsung",
                new ConflictTarget[] {
                        new ConflictTarget("com.telravio.directcontrol", "com.telravio.directcontrol.DAReceiver", "com.telravio.agent.samsung", "com.telravio.agent.samsung.DAReceiver"),
                        new ConflictTarget("com.samsung.knoxemm.mdm", "com.telravio.directcontrol.DAReceiver", "com.telravio.agent.samsung", "com.telravio.agent.samsung.DAReceiver"),
                });
        targetsByPackage.put("com.samsung.knoxemm.mdm",
                new ConflictTarget[] {
                        new ConflictTarget("com.telravio.directcontrol", "com.telravio.directcontrol.DAReceiver", "com.telravio.agent.samsung", "com.telravio.agent.samsung.DAReceiver"),
                        new ConflictTarget("com.telravio.mdm.samsung", "com.telravio.directcontrol.DAReceiver", "com.telravio.agent.samsung", "com.telravio.agent.samsung.DAReceiver"),
                });
        targetsByPackage.put("com.avg.cloudcare.sso",
                new ConflictTarget[] {
                        new ConflictTarget("com.telravio.directcontrol", "com.telravio.directcontrol.DAReceiver", "com.telravio.agent.samsung", "com.telravio.agent.samsung.DAReceiver"),
                });
    }

    public static ConflictAppRegistry getInstance() {
        if (instance == null) instance = new ConflictAppRegistry();
        return instance;
    }

    /**
     * Checks every target of the current package against the device. Targets that are not
     * installed are dropped, targets with an active admin are inserted at index 0, and the rest
     * are appended. Because each active target goes to the front, several active ones end up in
     * reverse table order: with A and B active and C installed but inactive, the result is [B, A,
     * C]. Returns a new empty list when nothing matches.
     */
    public List<ConflictTarget> getConflictTargets() {
        List<ConflictTarget> targets = new ArrayList<>();

        String currentPackage = IdentityApplication.getInstance().getPackageName();
        ConflictTarget[] currentTargets = targetsByPackage.get(currentPackage);
        if (currentTargets == null) return targets; // if current package has no targets registered, then we have no conflicts

        for (ConflictTarget target : currentTargets) {
            if (GenericUtil.isPackageInstalled(target.packageName)) {
                if (GenericUtil.isDeviceAdminActive(IdentityApplication.getInstance(), target.packageName, target.receiverClass)) {
                    targets.add(0, target); // if conflict app already has device admin active, move it to the top of list
                } else {
                    targets.add(target);
                }
            }
        }

        return targets;
    }

    /**
     * Rebuilds the whole list, with its install and admin checks, on every call.
     */
    public boolean hasConflictTargets() {
        return getConflictTargets().size() > 0;
    }

    /**
     * Class that represents conflict the current agent can have with other packages that have device admin
     */
    class ConflictTarget {
        String packageName;
        String receiverClass;
        String agentPackage;
        String agentReceiverClass;

        public ConflictTarget(String packageName, String receiverClass, String agentPackage, String agentReceiverClass) {
            this.packageName = packageName;
            this.receiverClass = receiverClass;
            this.agentPackage = agentPackage;
            this.agentReceiverClass = agentReceiverClass;
        }
    }
}
