package ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import app.log.LogUtil;

import java.util.List;

public class TaskUtils {
    /**
     * Finishes and removes another task of this app, if one exists.
     * @param activity The current activity.
     */
    public static void finishOtherTask(Activity activity) {
        ActivityManager.AppTask otherApp = findOtherTask(activity);
        if (otherApp != null) {
            // Finishes the task's activities and removes it from the recent tasks list.
            otherApp.finishAndRemoveTask();
        }
    }

    /**
     * Finds an app task whose id differs from the task id of the given activity.
     * @param activity The current activity.
     * @return AppTask if found, otherwise return null.
     */
    public static ActivityManager.AppTask findOtherTask(Activity activity) {
        ActivityManager.AppTask other = null;

        ActivityManager activityManager =  (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
        // With no task list, or no task other than the current one, null is returned.
        if (tasks != null) {
            LogUtil.debug("TaskUtils", "task number: " + tasks.size());
            for (ActivityManager.AppTask task : tasks) {
                ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
                if (taskInfo != null) {
                    // The first listed task whose id differs from this activity's task is
                    // returned, so when several others exist only one is found.
                    int currentTaskId = activity.getTaskId();
                    int otherTaskId = taskInfo.id;
                    LogUtil.debug("TaskUtils", "currentTaskId " + currentTaskId + " otherTaskId: " + otherTaskId);
                    if (currentTaskId != otherTaskId) {
                        other = task;
                        break;
                    }
                } else {
                    // Tasks without info are skipped rather than treated as other tasks.
                    LogUtil.warn("TaskUtils", "taskInfo is null");
                }
            }
        } else {
            LogUtil.warn("TaskUtils", "tasks is null");
        }
        return other;
    }
}
