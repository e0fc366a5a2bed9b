/*
 * Wraps a Runnable so any Exception it throws is logged and then rethrown unchanged.
 */
package app.task2;

import app.log.LogUtil;

public class LoggingRunnable implements Runnable {
  private Runnable delegate;

  public LoggingRunnable(Runnable delegate) {
    this.delegate = delegate;
  }

  @Override
  public void run() {
    try {
      delegate.run();
    } catch (Exception e) {
      LogUtil.errorException("RunnableWrapper", e);
      throw e;
    }
  }
}
