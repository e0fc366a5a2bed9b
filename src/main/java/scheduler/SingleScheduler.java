/*
 * Runs RxJava work on an executor built by SchedulerPoolFactory.a from the chosen ThreadFactory
 * and kept in an AtomicReference. Direct calls read that reference each time, wrap the Runnable
 * with RxJavaPlugins.u, submit it at once when the delay is zero or negative and schedule it
 * otherwise. Workers capture the executor held at their creation and keep their tasks in a
 * CompositeDisposable that disposing the worker disposes. An executor rejection is passed to
 * RxJavaPlugins.s and answered with EmptyDisposable.INSTANCE.
 */
package scheduler;

import io.reactivex.Scheduler;
import ha.RxJavaPlugins;
import o9.CompositeDisposable;
import r9.EmptyDisposable;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Scheduler that uses a single thread.
 */
public final class SingleScheduler extends Scheduler {
  /**
   * Default thread factory of the scheduler.
   */
  static final RxThreadFactory DEFAULT_FACTORY;

  /**
   * Shared executor that is already shut down.
   */
  static final ScheduledExecutorService SHUTDOWN_POOL;

  static {
    // Zero core threads and shut down at once, so this executor rejects anything handed to it.
    SHUTDOWN_POOL = Executors.newScheduledThreadPool(0);
    SHUTDOWN_POOL.shutdown();

    // The system property rx2.single-priority is clamped to 1..10 and defaults to 5: a value of 42
    // gives 10, and 0 gives 1.
    int maxPriority = Math.max(1, Math.min(10, Integer.getInteger("rx2.single-priority", 5)));

    DEFAULT_FACTORY = new RxThreadFactory("RxSingleScheduler", maxPriority, true);
  }

  final ThreadFactory threadFactory;

  final AtomicReference<ScheduledExecutorService> executor;

  static ScheduledExecutorService createExecutor(ThreadFactory threadFactory) {
    return SchedulerPoolFactory.a(threadFactory);
  }

  /**
   * Create a scheduler with default thread factory {@link #DEFAULT_FACTORY}
   */
  public SingleScheduler() {
    executor = new AtomicReference<ScheduledExecutorService>();
    threadFactory = DEFAULT_FACTORY;
    executor.lazySet(createExecutor(DEFAULT_FACTORY));
  }

  /**
   * Create a scheduler with provided thread factory
   * @param threadFactory provide thread factory
   */
  public SingleScheduler(ThreadFactory threadFactory) {
    executor = new AtomicReference<ScheduledExecutorService>();
    this.threadFactory = threadFactory;
    executor.lazySet(createExecutor(threadFactory));
  }

  @Override
  public Scheduler.Worker a() {
    // Each worker is bound to the executor the reference holds at this call.
    return new SingleWorker(executor.get());
  }

  @Override
  public o9.Disposable d(Runnable run, long delay, TimeUnit unit) {
    ScheduledDirectTask task = new ScheduledDirectTask(RxJavaPlugins.u(run));
    try {
      Future<?> f = delay <= 0 ? executor.get().submit(task) : executor.get().schedule(task, delay, unit);
      task.a(f);
    } catch (RejectedExecutionException ex) {
      RxJavaPlugins.s(ex);
      return EmptyDisposable.INSTANCE;
    }
    return task;
  }

  @Override
  public o9.Disposable e(Runnable run, long initialDelay, long period, TimeUnit unit) {
    Runnable decoratedRun = RxJavaPlugins.u(run);

    // A non-positive period goes to InstantPeriodicTask, which is given the executor itself,
    // because scheduleAtFixedRate throws IllegalArgumentException for a period of zero or less.
    if (period <= 0L) {
      ScheduledExecutorService exec = executor.get();
      InstantPeriodicTask job = new InstantPeriodicTask(decoratedRun, exec);
      try {
        Future<?> f;
        if (initialDelay <= 0L) {
          f = exec.submit(job);
        } else {
          f = exec.schedule(job, initialDelay, unit);
        }
        job.b(f);
      } catch (RejectedExecutionException ex) {
        RxJavaPlugins.s(ex);
        return EmptyDisposable.INSTANCE;
      }
      return job;
    }

    ScheduledDirectPeriodicTask task = new ScheduledDirectPeriodicTask(decoratedRun);
    try {
      Future<?> f = executor.get().scheduleAtFixedRate(task, initialDelay, period, unit);
      task.a(f);
    } catch (RejectedExecutionException ex)  {
      RxJavaPlugins.s(ex);
      return EmptyDisposable.INSTANCE;
    }
    return task;
  }

  static final class SingleWorker extends Scheduler.Worker {
    final ScheduledExecutorService executor;
    final CompositeDisposable tasks;

    volatile boolean disposed;

    SingleWorker(ScheduledExecutorService executor) {
      this.executor = executor;
      this.tasks = new CompositeDisposable();
    }

    @Override
    public o9.Disposable c(Runnable run, long delay, TimeUnit unit) {
      if (disposed) {
        return EmptyDisposable.INSTANCE;
      }

      Runnable decoratedRun = RxJavaPlugins.u(run);

      ScheduledRunnable task = new ScheduledRunnable(decoratedRun, tasks);
      tasks.c(task);
      try {
        // The Callable casts make submit and schedule pick their Callable overloads.
        Future<?> f = delay <= 0 ? executor.submit((Callable<Object>)task) : executor.schedule((Callable<Object>)task, delay, unit);
        task.a(f);
      } catch (RejectedExecutionException ex) {
        // A rejection disposes the whole worker, so later calls on it return
        // EmptyDisposable.INSTANCE at once.
        dispose();
        RxJavaPlugins.s(ex);
        return EmptyDisposable.INSTANCE;
      }
      return task;
    }

    @Override
    public void dispose() {
      // The flag check makes repeated dispose calls reach tasks.dispose only once.
      if (!disposed) {
        disposed = true;
        tasks.dispose();
      }
    }
  }
}
