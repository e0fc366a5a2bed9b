/*
 * Runs annotated Runnables either on a five-thread background pool or on the main thread through a
 * Handler. submitWithContext reads the annotation on run and routes the task. Pool work goes
 * through runWithContext, which adds logging and, given a context, a weak-context guard;
 * main-thread work goes through postOnMainThread. A process-wide instance comes from getInstance
 * and can be replaced by setInstance.
 */
package app.task2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Annotation;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.log.LogUtil;

public final class TaskExecutor {
  private static final TimeUnit timeUnit = TimeUnit.SECONDS;

  /**
   * Volatile so the double-checked lazy creation in getInstance publishes a fully built instance.
   */
  private static volatile TaskExecutor instance;

  private ExecutorService executor;
  private Handler mainHandler;

  private TaskExecutor() {
    this(null);
  }

  private TaskExecutor(ExecutorService executor) {
    if(executor == null) {
      this.executor = createExecutor(createThreadFactory(), createQueue());
    } else {
      this.executor = executor;
    }

    // mainHandler is still null during construction, so every instance binds a Handler to the main
    // Looper.
    if(mainHandler == null) {
      mainHandler = new Handler(Looper.getMainLooper());
    }
  }

  private BlockingQueue<Runnable> createQueue() {
    return new LinkedBlockingQueue<>();
  }

  private ExecutorService createExecutor(ThreadFactory threadFactory, BlockingQueue<Runnable> queue) {
    // Core and maximum size are both 5 with an unbounded queue, so tasks beyond five wait in the
    // queue instead of being rejected.
    return new ThreadPoolExecutor(5, 5, 1, timeUnit, queue, threadFactory);
  }

  private ThreadFactory createThreadFactory() {
    return new ThreadFactory() {

      @Override
      public Thread newThread(final Runnable r) {
        return new Thread(r) {
          @Override
          public void run() {
            // Each pool thread lowers itself to background priority before running its work.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            super.run();
          }
        };
      }
    };
  }

  public static TaskExecutor getInstance() {
    if(instance == null) {
      synchronized (TaskExecutor.class) {
        if(instance == null) {
          instance = new TaskExecutor();
        }
      }
    }

    return instance;
  }

  /**
   * A null context submits the task unguarded. An Activity gets ActivityTask and any other context
   * a WeakContextTask. The Future completes normally even when the guard skips the task.
   */
  private <V extends Context> Future<?> runWithContext(V context, Runnable runnable) {
    if (context == null) {
      LogUtil.debug("ThreadModule", "checkRunOneShotTask");
      return executor.submit(new LoggingRunnable(runnable));
    } else if(context instanceof Activity){
      LogUtil.debug("ThreadModule", "checkRunOnActivity");
      return executor.submit(new ActivityTask((Activity) context, new LoggingRunnable(runnable)));
    } else {
      LogUtil.debug("ThreadModule", "checkRunOnContext");
      return executor.submit(new WeakContextTask(context, new LoggingRunnable(runnable)));
    }
  }

  private <T extends Context> void postOnMainThread(T context, Runnable runnable, int delay) {
    if(delay > 0) {
      // delay is in milliseconds; zero or less posts at once to the end of the main queue.
      mainHandler.postDelayed(new WeakContextTask(context, runnable), delay);
    } else {
      mainHandler.post(new WeakContextTask(context, runnable));
    }
  }

  /**
   * Replacing with null makes the next getInstance build a new default instance.
   */
  public static void setInstance(TaskExecutor executor) {
    synchronized (TaskExecutor.class) {
      instance = executor;
    }
  }

  /**
   * Builds a separate TaskExecutor that is shared only if passed to setInstance; an unset executor
   * falls back to the default pool.
   */
  public static class Builder {
    private ExecutorService executor;
  
    public Builder() {}
    
    public TaskExecutor build() {
      return new TaskExecutor(executor);
    }

    public Builder withExecutor(ExecutorService executor) {
      this.executor = executor;
      return this;
    }
  }

  /**
   * Reads BackgroundTask or UiTask from the runnable's public run method and throws if neither is
   * present. Background tasks are tied to the context only when autoCancel is set. UI tasks always
   * are. UI tasks, and background tasks with a delay (handed to the pool once it has passed),
   * return no Future.
   */
  public <T extends Context> Future<?> submitWithContext(T context, Runnable runnable) {
    boolean annotationAvailable = false;
    boolean runInBackground = true;
    boolean autoCancel = false;
    int delay = 0;
    try {
      // getMethod returns the run in effect for the runtime class, so the annotation must sit on
      // that implementation.
      Annotation[] annotations = runnable.getClass().getMethod("run").getAnnotations();
      if(annotations == null) {
        LogUtil.debug("ThreadModule", "checkAnnotationNull");
      } else {
        LogUtil.debug("ThreadModule", "checkAnnotationLength->"+annotations.length);
      }
      for(Annotation annotation : annotations) {
        if(annotation instanceof BackgroundTask) {
          LogUtil.debug("ThreadModule", "checkBackgroundAnnotation");
          delay = ((BackgroundTask)annotation).delay();
          autoCancel = ((BackgroundTask)annotation).autoCancel();
          runInBackground = true;
          annotationAvailable = true;
        } else if(annotation instanceof UiTask) {
          LogUtil.debug("ThreadModule", "checkUiAnnotation");
          annotationAvailable = true;
          delay = ((UiTask)annotation).delay();
          runInBackground = false;
        }
      }

    } catch (NoSuchMethodException e) {
      LogUtil.debug("ThreadModule", "checkNoSuchMethod");
    }

    if (!annotationAvailable) {
      throw new RuntimeException("youNeedToAddAnnotation");
    } else if (runInBackground && delay > 0) {
      // Delayed background tasks wait on the main Handler before going to the pool, and the
      // captured context is held strongly until then only when autoCancel is set.
      final T owner = autoCancel ? context : null;
      mainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          runWithContext(owner, runnable);
        }
      }, delay);
      return null;
    } else if (runInBackground){
      if(autoCancel) {
        return runWithContext(context, runnable);
      } else {
        return runWithContext(null, runnable);
      }
    } else {
      postOnMainThread(context, runnable, delay);
      return null;
    }
  }

  /**
   * Same as submitWithContext with a null context, so autoCancel background tasks run without a
   * context check.
   */
  public <T extends Context> Future<?> submit(Runnable troubleTask) {
    return submitWithContext(null, troubleTask);
  }

}
