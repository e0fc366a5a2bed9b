/*
 * Runs a task only while its Activity is still reachable and not finishing. A finishing Activity
 * counts as cleared, so work queued from a closing screen is logged and dropped instead of run.
 */
package app.task2;

import android.app.Activity;

import java.lang.ref.WeakReference;

import app.log.LogUtil;

public class ActivityTask extends WeakContextTask<Activity> {

  public ActivityTask(Activity activity, Runnable task) {
    super(activity, task);
  }

  @Override
  protected boolean isContextCleared(WeakReference<Activity> contextRef) {
    Activity activity = contextRef.get();
    if(activity == null) {
      LogUtil.debug("WeakActivityRunnable", "checkActivityReferenceNull");
      return true;
    } else if(activity.isFinishing()) {
      LogUtil.debug("WeakActivityRunnable", "checkActivityIsFinishing");
      return true;
    } else {
      return false;
    }
  }
}
