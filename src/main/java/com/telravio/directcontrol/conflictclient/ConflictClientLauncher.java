/*
 * Opens the conflict-handling screen only when it is needed. Nothing happens if the stored STATUS
 * preference equals "LOGGED IN SETTINGS", or if the registry finds no installed conflict target.
 */
package com.telravio.directcontrol.conflictclient;

import android.content.Context;
import android.content.Intent;

import app.prefs.PrefUtils;

import com.telravio.directcontrol.IdentityApplication;

/**
 * Singleton responsible for launching the conflicting client handling screen
 * Determines if a screen needs to be launched in the first place
 */
public final class ConflictClientLauncher {
    private static ConflictClientLauncher instance;

    private ConflictClientLauncher() {}

    public static ConflictClientLauncher getInstance() {
        if (instance == null) instance = new ConflictClientLauncher();
        return instance;
    }

    /**
     * The callback goes to the activity through a static setter before the launch. It is not
     * called at all when either early return is taken. FLAG_ACTIVITY_NEW_TASK is needed because
     * the context is the application and not an activity.
     */
    public void showConflictHandling(ConflictCallback callback) {
        Context context = IdentityApplication.getInstance();

        if (PrefUtils.getString("STATUS", "")
                        .equals("LOGGED IN SETTINGS")) return;
        if (!ConflictAppRegistry.getInstance().hasConflictTargets()) return;

        ConflictClientHandlingActivity.setPendingCallback(callback);
        Intent intent = new Intent(context, ConflictClientHandlingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public interface ConflictCallback {
        void onConflictHandled();
    }
}
