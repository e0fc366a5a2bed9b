/*
 * Lets schedulers pass through optional replacement functions kept in two static volatile fields.
 * createScheduler builds a scheduler from a Callable, either by calling it directly or by handing
 * it to the callable hook, and rejects a null result. hookScheduler passes an existing scheduler
 * through the scheduler hook, or returns it unchanged when no hook is set. Each hook is read once
 * into a local, so a concurrent change cannot swap it between the null check and the call.
 */
package app.dortetor;

import io.reactivex.Scheduler;
import io.reactivex.functions.Function;
import io.reactivex.internal.util.ExceptionHelper;

import java.util.concurrent.Callable;

public final class SchedulerHooks {
   private static volatile Function<Callable<Scheduler>, Scheduler> callableSchedulerHook;
   private static volatile Function<Scheduler, Scheduler> schedulerHook;

   /**
    * Checked exceptions from the function come back wrapped in a RuntimeException by
    * ExceptionHelper.wrapOrThrow; runtime exceptions and errors are rethrown as they are.
    */
   static <T, R> R applyHook(Function<T, R> function, T value) {
      try {
         return function.apply(value);
      } catch (Throwable e) {
         throw ExceptionHelper.wrapOrThrow(e);
      }
   }

   static Scheduler applyCallableHook(Function<Callable<Scheduler>, Scheduler> hook, Callable<Scheduler> callable) {
      Scheduler scheduler = applyHook(hook, callable);
      if (scheduler == null) {
         throw new NullPointerException("Scheduler Callable returned null");
      } else {
         return scheduler;
      }
   }

   static Scheduler callDefaultScheduler(Callable<Scheduler> callable) {
      try {
         Scheduler scheduler = callable.call();
         if (scheduler == null) {
            throw new NullPointerException("Scheduler Callable returned null");
         } else {
            return scheduler;
         }
      } catch (Throwable e) {
         throw ExceptionHelper.wrapOrThrow(e);
      }
   }

   public static Scheduler createScheduler(Callable<Scheduler> callable) {
      if (callable == null) {
         throw new NullPointerException("scheduler == null");
      } else {
         Function<Callable<Scheduler>, Scheduler> hook = callableSchedulerHook;
         return hook == null ? callDefaultScheduler(callable) : applyCallableHook(hook, callable);
      }
   }

   public static Scheduler hookScheduler(Scheduler scheduler) {
      if (scheduler == null) {
         throw new NullPointerException("scheduler == null");
      } else {
         Function<Scheduler, Scheduler> hook = schedulerHook;
         return hook == null ? scheduler : applyHook(hook, scheduler);
      }
   }
}
