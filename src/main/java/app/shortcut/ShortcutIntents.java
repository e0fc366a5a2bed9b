/*
 * Builds the launch intents that shortcuts carry, all aimed at the Identity activity with new-task
 * and clear-top flags. Bookmark intents put the URL in the intent data with the name as an extra,
 * while web-app intents carry the row key and description only as extras.
 */
package app.shortcut;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.appmanager.WebApp;
import app.bookmarks.Bookmark;

import com.telravio.directcontrol.Identity;

import java.util.Arrays;
import java.util.List;

public class ShortcutIntents {
    private static final List<String> launcherPackages = Arrays.asList("com.android.launcher");

    private static Intent buildLaunchIntent(Context context, String title, String url) {
        Intent intent = new Intent(context.getApplicationContext(), Identity.class)
                .setAction("com.telravio.directcontrol.lightning.action.ACTION_LAUNCH_URL_SHORTCUT")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("EXTRA_APPLICATION_NAME", title)
                .setData(Uri.parse(url));

        // FLAG_ACTIVITY_NEW_DOCUMENT lets each bookmark launch open as its own document task in
        // recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return intent;
    }

    public static Intent bookmarkIntent(Context context, Bookmark bookmark) {
        return buildLaunchIntent(context, bookmark.getName(), bookmark.getUrl());
    }

    /**
     * Create an intent to WebApp, ready to use by shortcuts.
     */
    private static Intent buildWebAppIntent(Context context, String rowkey, String description) {
        // No data is set, so web-app launches are identified only by their extras.
        return new Intent(context.getApplicationContext(), Identity.class)
                .setAction("com.telravio.directcontrol.action.ACTION_WEBAPP_SHORTCUT_LAUNCH")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // run in a new task of the stack.
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) // clear the activities above the target.
                .putExtra("EXTRA_APPLICATION_ID", rowkey)
                .putExtra("EXTRA_APPLICATION_NAME", description);
    }

    public static Intent webAppIntent(Context context, WebApp webApp) {
        return buildWebAppIntent(context, webApp.rowKey, webApp.description);
    }
}
