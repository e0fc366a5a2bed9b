/*
 * Runs work on the calling thread instead of a pool. scheduleDirect runs its Runnable at once, or
 * after blocking the caller for the delay. A worker puts each task into a priority queue ordered
 * by due time and then by scheduling order, and the first caller to find the worker idle drains
 * it, so tasks scheduled from inside a running task wait their turn instead of nesting. Delayed
 * tasks are wrapped in SleepingRunnable, which sleeps on the draining thread until they are due.
 */
package scheduler;

import io.reactivex.Scheduler;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.functions.ObjectHelper;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class TrampolineScheduler extends Scheduler {

  private static final TrampolineScheduler INSTANCE = new TrampolineScheduler();

  TrampolineScheduler() {
  }

  public static TrampolineScheduler getInstance() {
    return INSTANCE;
  }

  @Override
  public Scheduler.Worker createWorker() {
    return new TrampolineWorker();
  }

  @Override
  public Disposable scheduleDirect(Runnable run) {
    RxJavaPlugins.onSchedule(run).run();
    return EmptyDisposable.INSTANCE;
  }

  @Override
  public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
    try {
      // Blocks the caller for the whole delay before running. If interrupted, the interrupt flag
      // is restored, run is skipped and the exception goes to RxJavaPlugins.onError.
      unit.sleep(delay);
      RxJavaPlugins.onSchedule(run).run();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      RxJavaPlugins.onError(e);
    }
    return EmptyDisposable.INSTANCE;
  }

  static final class TrampolineWorker extends Scheduler.Worker {

    final PriorityBlockingQueue<TimedRunnable> queue = new PriorityBlockingQueue<TimedRunnable>();

    /**
     * Counts enqueue calls the drain loop has not yet accounted for; only the caller that moves it
     * from 0 drains.
     */
    private final AtomicInteger wip = new AtomicInteger();

    /**
     * Tie-breaker stamped on each TimedRunnable so that equal due times run in scheduling order.
     */
    final AtomicInteger sequence = new AtomicInteger();

    volatile boolean disposed;

    @Override
    public Disposable schedule(Runnable run) {
      return enqueue(run, now(TimeUnit.MILLISECONDS));
    }

    @Override
    public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
      long execTime = now(TimeUnit.MILLISECONDS) + unit.toMillis(delay);

      return enqueue(new SleepingRunnable(run, this, execTime), execTime);
    }

    @Override
    public void dispose() {
      disposed = true;
    }

    @Override
    public boolean isDisposed() {
      return disposed;
    }

    Disposable enqueue(Runnable run, long execTime) {
      if (disposed) {
        return EmptyDisposable.INSTANCE;
      }

      TimedRunnable timedRunnable = new TimedRunnable(run, execTime, sequence.incrementAndGet());
      queue.add(timedRunnable);

      // Trace: an outer call moves wip from 0 to 1 and drains; a task it runs schedules again,
      // raising wip to 2 and returning at once. The loop runs that task, finds the queue empty and
      // subtracts 1 (wip 1, keep going), finds it empty again and subtracts 1 to reach 0.
      if (wip.getAndIncrement() == 0) {
        int missed = 1;
        for (;;) {
          if (disposed) {
            queue.clear();
            return EmptyDisposable.INSTANCE;
          }

          TimedRunnable polled = queue.poll();
          if (polled == null) {
            missed = wip.addAndGet(-missed);
            if (missed == 0) {
              return EmptyDisposable.INSTANCE;
            }
          } else if (!polled.disposed) {
            polled.task.run();
          }
        }
      }

      // Only non-draining callers get a disposable that can cancel their task; the draining caller
      // gets EmptyDisposable.INSTANCE.
      return Disposables.fromRunnable(new RemoveTask(timedRunnable));
    }

    final class RemoveTask implements Runnable {
      final TimedRunnable timedRunnable;

      RemoveTask(TimedRunnable timedRunnable) {
        this.timedRunnable = timedRunnable;
      }

      @Override
      public void run() {
        timedRunnable.disposed = true;
        queue.remove(timedRunnable);
      }
    }
  }

  static final class SleepingRunnable implements Runnable {
    private final Runnable task;
    private final TrampolineWorker worker;
    private final long execTime;

    SleepingRunnable(Runnable task, TrampolineWorker worker, long execTime) {
      this.task = task;
      this.worker = worker;
      this.execTime = execTime;
    }

    @Override public void run() {
      if (worker.disposed) {
        return;
      }

      long timeSpan = execTime;
      long now = worker.now(TimeUnit.MILLISECONDS);
      // Sleeps only for the remaining time: a task due at 5000 ms checked at 4200 ms sleeps 800
      // ms, and one already past due runs at once.
      if (timeSpan > now) {
        long delay = timeSpan - now;
        if (delay > 0) {
          try {
            Thread.sleep(delay);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            RxJavaPlugins.onError(e);
            return;
          }
        }
      }

      // Checked again because the worker may have been disposed while this thread slept.
      if (worker.disposed) {
        return;
      }

      task.run();
    }
  }

  static final class TimedRunnable implements Comparable<TimedRunnable> {
    final Runnable task;
    final long execTime;
    final int count;

    volatile boolean disposed;

    TimedRunnable(Runnable task, Long execTime, int count) {
      this.task = task;
      this.execTime = execTime;
      this.count = count;
    }

    @Override
    public int compareTo(TimedRunnable that) {
      // Earlier execTime first, then the lower count, so tasks stamped 3 and 4 for the same
      // millisecond run 3 then 4.
      int result = ObjectHelper.compare(execTime, that.execTime);
      if (result == 0) {
        return ObjectHelper.compare(count, that.count);
      }
      return result;
    }
  }
}
