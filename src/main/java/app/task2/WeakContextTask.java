/*
 * Holds its context only weakly, so a queued task does not keep it alive, and runs the wrapped
 * task only while isContextCleared reports it still present.
 */
package app.task2;

import android.content.Context;

import java.lang.ref.WeakReference;

import app.log.LogUtil;

public class WeakContextTask<T extends Context> implements Runnable {
  private final WeakReference<T> contextRef;
  private final Runnable task;

  public WeakContextTask(T context, Runnable task) {
    this.contextRef = new WeakReference<T>(context);
    this.task = task;
  }

  /**
   * Subclasses can widen this check; a null context always counts as cleared.
   */
  protected boolean isContextCleared(WeakReference<T> contextRef) {
    return contextRef.get() == null;
  }

  @Override
  public void run() {
    if (isContextCleared(contextRef)) {
      LogUtil.debug("WeakRunnable", "checkContextReferenceNull");
    } else {
      LogUtil.debug("WeakRunnable", "checkRunInnerRunnable");
      task.run();
    }
  }
}
