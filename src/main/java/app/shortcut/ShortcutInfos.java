/*
 * Static factories and preference helpers that build every ShortcutInfo the sync classes publish.
 * Bookmarks use their name as the id, web apps use their row key, the phone entry uses a fixed id,
 * and the notifications and MFA entries use the enum name as the id and the enum ordinal as the
 * rank. The row keys of the last two opened web apps are stored in preferences here. findBookmark
 * and isBookmarkChanged let the sync code pair pinned shortcuts with bookmarks and spot URL
 * changes.
 */
package app.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import app.appmanager.WebApp;
import app.bookmarks.Bookmark;
import app.prefs.PrefUtils;

import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.view.WebImageManager;
import com.telravio.mdm.samsung.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ShortcutInfos {
    /**
     * This id is shared by createPhoneShortcut and by the sync code that looks up or excludes the
     * phone shortcut.
     */
    public static final String PHONE_SHORTCUTINFO_ID = "Phone";

    // Bookmarks
    public static Bookmark findBookmark(List<Bookmark> bookmarks, ShortcutInfo shortcutInfo) {
        // The first bookmark whose name equals the shortcut id wins; StringUtils.equals accepts
        // nulls, and null comes back when nothing matches.
        for (Bookmark bookmark : bookmarks) {
            if (StringUtils.equals(bookmark.getName(), shortcutInfo.getId()))
                return bookmark;
        }
        return null;
    }

    public static ShortcutInfo createBookmarkShortcutInfo(Context context, Bookmark bookmark) {
        // The bookmark name is both the id and each label, which is why the sync code can match
        // shortcuts back to bookmarks by name.
        return new ShortcutInfo.Builder(context, bookmark.getName())
                .setIntent(ShortcutIntents.bookmarkIntent(context, bookmark))
                .setShortLabel(bookmark.getName())
                .setLongLabel(bookmark.getName())
                .setIcon(Icon.createWithResource(context, R.drawable.bookmark))
                .build();
    }

    // WebApps
    public static String getLastSecondWebApp() {
        // Null when never set, which the isBlank check in updateLastWebApp treats as no stored
        // app.
        return PrefUtils.getString("pref_last_second_opened_web_app", null);
    }

    public static boolean setLastSecondWebApp(String rowKey) {
        return PrefUtils.setString("pref_last_second_opened_web_app", rowKey);
    }

    public static ShortcutInfo createLastSecondWebAppShortcut(Context context, WebApp webApp) {
        // Ranks come from enum ordinals: Notifications 0, LastSecondWebApp 1, LastWebApp 2,
        // SendMFACode 3, which fixes the order of the dynamic list.
        return buildWebAppShortcut(context, webApp, ShortcutSync.ShortcutKind.LastSecondWebApp.ordinal());
    }

    public static String getLastWebApp() {
        return PrefUtils.getString("pref_last_opened_web_app", null);
    }

    public static  boolean setLastWebApp(String rowKey) {
        return PrefUtils.setString("pref_last_opened_web_app", rowKey);
    }

    public static ShortcutInfo createLastWebAppShortcut(Context context, WebApp webApp) {
        return buildWebAppShortcut(context, webApp, ShortcutSync.ShortcutKind.LastWebApp.ordinal());
    }

    // Send MFA Code
    public static ShortcutInfo createSendMfaShortcut(Context context) {
        // setFlags replaces any earlier flags, so the launch uses exactly NEW_TASK with CLEAR_TOP.
        Intent intent = new Intent(context, MainDrawerActivity.class)
                .setAction("com.telravio.directcontrol.action.SUBMIT_OTP")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return new ShortcutInfo.Builder(context, ShortcutSync.ShortcutKind.SendMFACode.name())
                .setIntent(intent)
                .setShortLabel(context.getString(R.string.app_shortcut_mfa_title))
                .setLongLabel(context.getString(R.string.app_shortcut_mfa_title))
                .setRank(ShortcutSync.ShortcutKind.SendMFACode.ordinal())
                .setIcon(Icon.createWithResource(context, R.drawable.mfa_code_ic))
                .build();
    }

    // Notifications
    public static ShortcutInfo createNotificationsShortcut(Context context) {
        Intent intent = new Intent(context, MainDrawerActivity.class)
                .setAction("com.telravio.directcontrol.action.OPEN_NOTIFICATION")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return new ShortcutInfo.Builder(context, ShortcutSync.ShortcutKind.Notifications.name())
                .setIntent(intent)
                .setShortLabel(context.getString(R.string.notification_activity_label))
                .setLongLabel(context.getString(R.string.notification_activity_label))
                .setRank(ShortcutSync.ShortcutKind.Notifications.ordinal())
                .setIcon(Icon.createWithResource(context, R.drawable.notifications_ic))
                .build();
    }

    // Phone
    public static ShortcutInfo createPhoneShortcut(Context context, String name, Intent intent, Bitmap icon) {
        return new ShortcutInfo.Builder(context, PHONE_SHORTCUTINFO_ID)
                        .setIntent(intent)
                        .setShortLabel(name)
                        .setLongLabel(name)
                        .setIcon(Icon.createWithBitmap(icon))
                        .build();
    }

    // WebApps
    public static ShortcutInfo createWebAppShortcut(Context context, WebApp webApp) {
        // A rank of -1 skips setRank in buildWebAppShortcut, so pinned web-app shortcuts get no
        // explicit rank.
        return buildWebAppShortcut(context, webApp, -1);
    }

    private static ShortcutInfo buildWebAppShortcut(Context context, WebApp webApp, int rank) {
        Icon icon;
        // When the image manager has no bitmap for the app icon, the bundled logo resource is used
        // instead.
        Bitmap iconBitmap = WebImageManager.getInstance().getIcon(webApp.icon);
        if (iconBitmap != null) {
            icon = Icon.createWithBitmap(iconBitmap);
        } else {
            icon = Icon.createWithResource(context, R.drawable.logocolored);
        }

        ShortcutInfo.Builder shortcutInfoBuilder = new ShortcutInfo.Builder(context, webApp.rowKey)
                .setIntent(ShortcutIntents.webAppIntent(context, webApp))
                .setShortLabel(webApp.description)
                .setLongLabel(webApp.description)
                .setIcon(icon);
        if (rank >= 0) {
            shortcutInfoBuilder.setRank(rank);
        }
        return shortcutInfoBuilder.build();
    }


    /**
     * whether the bookmark url differs from the shortcut's data
     */
    public static boolean isBookmarkChanged(Bookmark bookmark, ShortcutInfo shortcutInfo) {
        // A missing intent counts as null data, so only a null URL matches it. Bookmark intents
        // carry the URL as their data, so an unchanged URL compares equal and gives false.
        String data = shortcutInfo.getIntent() == null ? null : shortcutInfo.getIntent().getDataString();
        return !StringUtils.equals(bookmark.getUrl(), data);
    }
}
