/*
 * Handles taps on app notifications: the body, the positive button and the negative button.
 * onStart checks the keyguard. If the device is locked, it asks for dismissal and dispatches only
 * after dismissal succeeds; otherwise it dispatches at once. handleNotifications cancels the
 * record notification and then routes the tap. If the app lock applies, it opens the main screen,
 * as a body tap does; otherwise it chooses a handler from the click-action extra. Button handlers
 * act by notification type and then finish the activity. After any routed tap, the status bar
 * panel is collapsed through reflection.
 */
package com.telravio.directcontrol.notification;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.log.LogUtil;
import app.mfa.MfaNotificationUtil;
import app.notification.NotificationController;
import app.policy6.IdentityNotificationManager;
import app.util.AppLockUtils;
import activity.behavior.AppLockBaseActivity;
import notification.AlertPayload;
import notification.DeviceNotificationPayload;
import notification.MfaNotification;
import notification.BaseNotification;

import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.enrollment.announcement.EnrollmentAnnouncementService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

/**
 * @brief This Activity is used to handle all the notification presentation actions.
 */
public class NotificationClickHandlerActivity extends AppLockBaseActivity {

    /**
     * Log tag taken from the runtime class, so a subclass logs under its own name.
     */
    String tag = this.getClass().getSimpleName();

    /**
     * Static bridge that lets the keyguard callback call the private handleNotifications with the
     * given context and intent.
     */
    static void dispatchNotification(NotificationClickHandlerActivity activity, Context context, Intent intent) {
        activity.handleNotifications(context, intent);
    }

    /**
     * Opens MainDrawerActivity with the OPEN_NOTIFICATION action, copying every incoming extra and
     * adding a flag that marks this origin. NEW_TASK with CLEAR_TASK replaces the existing task,
     * so the main screen starts fresh. This path also runs whenever the app lock applies, so
     * button actions are skipped while locked.
     */
    private void handleBodyClick(Context context, Intent intent) {
        LogUtil.debug(tag, "handleBodyClickAction: ");
        Intent startMainActivity = new Intent(context,
                MainDrawerActivity.class)
                .setAction("com.telravio.directcontrol.action.OPEN_NOTIFICATION")
                .putExtras(intent.getExtras())
                .putExtra("from_notification_click_activity", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(startMainActivity);
        finish();
    }

    /**
     * AlertPayload opts out of admin location and removes the notification. MfaNotification goes
     * to openNotificationAction2, and DeviceNotificationPayload goes to the enrollment
     * announcement handler. Other types, or no notification, do nothing before the activity
     * finishes.
     */
    private void handleNegativeAction(Context context, Intent intent) {
        BaseNotification notification = intent.getParcelableExtra("NOTIFICATION");
        LogUtil.debug(tag, "handleNegativeAction " + notification);
        if (notification instanceof AlertPayload) {
            AppLockUtils.setAdminLocationOptIn(false);
            NotificationController.getInstance().removeNotification(notification);
        } else if (notification instanceof MfaNotification) {
            MfaNotificationUtil.openNotificationAction2(context, (MfaNotification) notification);
        } else if (notification instanceof  DeviceNotificationPayload) {
            EnrollmentAnnouncementService.handleEnrollmentAnnouncement((DeviceNotificationPayload)notification);
        }
        finish();
    }

    private void handleNotificationClick(Context context, Intent intent) {
        LogUtil.debug(tag, "handleNotificationClick: ");
        // A null intent or any other action falls through to the body-click path.
        String action = intent != null ? intent.getAction() : null;
        if (StringUtils.equals("com.telravio.directcontrol.notification.action.ACTION_NOTIFICATION_CLICKED", action)) {

            // 0: notification body, 1: positive button, 2: negative button
            int clickAction = intent.getIntExtra("com.telravio.directcontrol.notification.extra.EXTRA_ACTION", 0);
            // Any value other than 0, 1 or 2 matches no case, so no handler runs and the activity
            // is not finished here.
            switch (clickAction) {
                case 1:
                    handlePositiveAction(context, intent);
                    break;
                case 2:
                    handleNegativeAction(context, intent);
                    break;
                case 0:
                    handleBodyClick(context, intent);
                    break;
            }

        } else {
            handleBodyClick(context, intent);
        }
        // Runs after whichever handler ran, so the notification shade closes too.
        collapseStatusBar(context);
    }

    private void handleNotifications(Context context, Intent intent) {
        LogUtil.debug(tag, "handleNotifications: ");

        final BaseNotification notification = intent.getParcelableExtra("NOTIFICATION");
        // The record notification is cancelled before routing, whether or not the app lock
        // applies.
        IdentityNotificationManager.getInstance().cancelRecordNotification(notification);
        if (AppLockUtils.shouldLockApp()) {
            handleBodyClick(context, intent);
        } else {
            handleNotificationClick(context, intent);
        }
    }

    /**
     * AlertPayload opts in to admin location and removes the notification. MfaNotification goes to
     * openNotificationAction1. DeviceNotificationPayload is only removed.
     */
    private void handlePositiveAction(Context context, Intent intent) {
        BaseNotification notification = intent.getParcelableExtra("NOTIFICATION");
        LogUtil.debug(tag, "handlePositiveAction " + notification);
        if (notification instanceof AlertPayload) {
            AppLockUtils.setAdminLocationOptIn(true);
            NotificationController.getInstance().removeNotification(notification);
        } else if (notification instanceof MfaNotification) {
            MfaNotificationUtil.openNotificationAction1(context, (MfaNotification) notification);
        } else if (notification instanceof DeviceNotificationPayload) {
            NotificationController.getInstance().removeNotification(notification);
        }

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.debug(tag, "onActivityResult: " + requestCode + "   " + resultCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.debug(tag, "onResume: ");

    }

    /**
     * Calls the hidden StatusBarManager.collapsePanels by reflection on the "statusbar" system
     * service. Each caught reflection failure is only printed, and the tap handling is unaffected.
     */
    private void collapseStatusBar(Context context) {
        Object statusBarService = context.getApplicationContext().getSystemService("statusbar");
        Class<?> statusBarManager;
        try {
            statusBarManager = Class.forName("android.app.StatusBarManager");
            Method collapse = statusBarManager.getMethod("collapsePanels");
            collapse.invoke(statusBarService);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }


    /**
     * Dispatch lives in onStart, which runs each time the activity becomes visible again, not once
     * as onCreate does.
     */
    @Override
    protected void onStart() {
        super.onStart();
        KeyguardManager manager = null;
        // When locked, handling is deferred to onDismissSucceeded. The cancelled and error
        // callbacks only call super, so in those cases the notification is not handled and the
        // activity does not finish.
        if (isPhoneLocked(this)) {
            LogUtil.debug(tag, "onCreate: phone is locked");
            final NotificationClickHandlerActivity self = this;
            manager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
            manager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissCancelled() {
                    super.onDismissCancelled();
                }

                @Override
                public void onDismissError() {
                    super.onDismissError();
                }

                @Override
                public void onDismissSucceeded() {
                    super.onDismissSucceeded();
                    LogUtil.debug(tag, "onDismissSucceeded: ");
                    // The intent is read when dismissal succeeds and passed on with self as the
                    // context.
                    dispatchNotification(NotificationClickHandlerActivity.this, self, getIntent());
                }
            });
        } else {
            handleNotifications(this, this.getIntent());
        }
    }

    /**
     * True exactly when the keyguard reports that it is locked.
     */
    public boolean isPhoneLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.isKeyguardLocked()) {
            return true;
        }
        return false;
    }
}
