/*
 * Displays a short-lived banner over the current activity when a notification is added. While the
 * activity is resumed, a local receiver passes each ACTION_NOTIFICATION_ADDED notification to
 * showAlert. showAlert builds a NotificationAlert window and records it in activeAlerts by command
 * id, so the same notification is not shown twice. Each alert slides in, stays for two seconds,
 * slides out, then removes itself from the window and the map. onPause unregisters the receiver
 * and tears down every visible alert, so no banner outlives the foreground activity.
 */
package app.behavior;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import activity.behavior.ActivityBehavior;
import activity.behavior.ActivityLifecycleCallbacks;
import activity.behavior.EmptyActivityCallbacks;

import app.adapter.NotificationWrapper;
import app.log.LogUtil;

import app.util.AppLockUtils;

import app.broadcast.LocalBroadcaster;

import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.NotificationActivity;
import com.telravio.mdm.samsung.R;

import notification.BaseNotification;

import ui.BehaviorFactory;

import java.util.HashMap;
import java.util.Map;

public class NotificationBehaviorHandler extends EmptyActivityCallbacks implements ActivityBehavior {

    @Override
    public int getBehaviorId() {
        return 10;
    }

    @Override
    public BehaviorFactory obtain() {
        return new NotificationBehaviorHandler();
    }

    @Override
    public ActivityLifecycleCallbacks getCallbacks() {
        return this;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        this.activity = activity;
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        LocalBroadcaster.getInstance(activity).registerReceiver(receiver,
                new IntentFilter("com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_ADDED"));
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        LocalBroadcaster.getInstance(activity).unregisterReceiver(receiver);
        // Alerts are windows attached to this activity, so they are removed when it leaves the
        // foreground.
        clearAlerts();
    }

    private void showAlert(BaseNotification notification){
        // No alert is shown for a missing notification or for an activity that is gone or
        // finishing, since the window would have no live host.
        if (notification == null || activity == null || activity.isFinishing()) {
            LogUtil.warn(TAG,"item " + notification + " mActivity " + activity);
            return;
        }
        String notificationGuid = notification.getCommandUuid();
        // HashMap accepts a null key, so notifications with no command id share one slot, and only
        // the first is shown until it is dismissed.
        NotificationAlert existingAlert = activeAlerts.get(notificationGuid);
        if (existingAlert != null) {
            LogUtil.warn(TAG, "Notification item already displayed");
            return;
        }
        NotificationAlert alert = new NotificationAlert(activity, notification);
        alert.show();
        activeAlerts.put(notificationGuid, alert);
    }

    private void clearAlerts() {
        LogUtil.debug(TAG, "removeAllNotificationAlert");
        // hide() does not touch the map and cancels each alert's pending handler posts. No
        // dismissAlert callback can therefore run during this loop or after clear().
        for (NotificationAlert alert : activeAlerts.values()) {
            alert.hide();
        }
        activeAlerts.clear();
    }

    /**
     * Removes only the map entry; the window was already taken down by hide() in the slide-out
     * callback.
     */
    private void dismissAlert(BaseNotification alertNotification) {
        if (alertNotification != null) {
            LogUtil.debug(TAG, "remove alert: " + alertNotification.getCommandUuid());
            activeAlerts.remove(alertNotification.getCommandUuid());
        }
    }

    /**
     * One banner: a notification_prompt view wrapped in a FrameLayout that is added directly to
     * the WindowManager. show() adds the container and starts the slide-in. Its end schedules the
     * slide-out after 2000 ms, and the slide-out's end posts hide() and dismissAlert. The shown
     * flag turns repeated show() or hide() calls into no-ops.
     */
    class NotificationAlert {
        boolean shown;
        BaseNotification notification;
        Handler handler;
        Animation showAnimation;
        Animation hideAnimation;
        WindowManager windowManager;
        FrameLayout container;
        View alertView;

        public NotificationAlert(Activity activity, BaseNotification notification) {
            this.notification = notification;
            windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            alertView = inflater.inflate(R.layout.notification_prompt, null);
            // Tapping opens the notification. On tablets it goes through MainDrawerActivity with
            // OPEN_NOTIFICATION in a new task with CLEAR_TOP; on phones it goes through
            // NotificationActivity. Nothing happens if the activity is finishing or is already
            // NotificationActivity.
            alertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity == null || activity.isFinishing() || activity instanceof NotificationActivity) {
                        return;
                    }
                    if (AppLockUtils.isTablet(activity)) {
                        activity.startActivity(new Intent(activity, MainDrawerActivity.class)
                                .setAction("com.telravio.directcontrol.action.OPEN_NOTIFICATION")
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra("NOTIFICATION", notification));
                    } else {
                        activity.startActivity(new Intent(activity, NotificationActivity.class)
                                .putExtra("NOTIFICATION", notification));
                    }
                }
            });
            TextView text = (TextView)alertView.findViewById(R.id.notification_new_action_text);
            text.setText(NotificationWrapper.titleFor(notification));

            // The container, not alertView, is the window root, so the animations move alertView
            // inside a fixed window.
            container = new FrameLayout(activity);
            container.addView(alertView);
            // Bound to the constructing thread's looper; hide() clears all of its posts.
            handler = new Handler();
            showAnimation = createShowAnimation(activity);
            hideAnimation = createHideAnimation(activity);
        }

        /**
         * A failure to attach is logged rather than thrown, so showAlert still records the alert.
         */
        private void addAlertView(View view, LayoutParams layoutParams) {
            try {
                windowManager.addView(view, layoutParams);
            } catch (IllegalArgumentException e) {
                LogUtil.error(TAG, "The view already attached");
            }
        }

        private Animation createShowAnimation(Context context) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_fade_in);
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    LogUtil.debug(TAG, "start count down");
                    handler.postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            startShowAnimation();
                        }
                    }, 2000);
                }
            });
            return animation;
        }

        private Animation createHideAnimation(Context context) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_fade_out);
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Posted, so hide() and dismissAlert run in a later message, after the
                    // animation callback has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                            dismissAlert(notification);
                        }
                    });
                }
            });
            return animation;
        }

        private LayoutParams createLayoutParams() {
            // TYPE_APPLICATION makes this an ordinary window of the activity. NOT_FOCUSABLE and
            // NOT_TOUCH_MODAL let keys and touches outside the banner reach the activity beneath,
            // and TRANSLUCENT supports the fading.
            LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.TYPE_APPLICATION,
                    LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // Full width and wrapped to content height, pinned to the top centre of the screen.
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            return layoutParams;
        }

        /**
         * Starts hideAnimation, the slide-out step, once the visible period is over.
         */
        private void startShowAnimation() {
            alertView.startAnimation(hideAnimation);
        }

        private void removeAlertView(View view) {
            try {
                windowManager.removeView(view);
            } catch (IllegalArgumentException e){
                LogUtil.error(TAG, "The view is not founded");
            }
        }

        public void hide() {
            if (shown) {
                // Dropping pending posts first stops a queued slide-out or dismiss from firing
                // after the alert is removed.
                handler.removeCallbacksAndMessages(null);
                alertView.setVisibility(View.GONE);
                alertView.clearAnimation();
                removeAlertView(container);
                shown = false;
            }
        }

        public void show() {
            if (!shown) {
                addAlertView(container, createLayoutParams());
                alertView.setVisibility(View.VISIBLE);
                alertView.startAnimation(showAnimation);
                shown = true;
            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ("com.telravio.directcontrol.command.notification.ACTION_NOTIFICATION_ADDED".equals(intent.getAction())) {
                BaseNotification notification = intent.getParcelableExtra("NOTIFICATION");
                showAlert(notification);
            }
        } 
    };

    Activity activity;
    /**
     * Visible alerts by command id; entries leave through dismissAlert or clearAlerts.
     */
    Map<String, NotificationAlert> activeAlerts = new HashMap<>();

    private static final String TAG = "NotificationBehaviorHandler";
}
