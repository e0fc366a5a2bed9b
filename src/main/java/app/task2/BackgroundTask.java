/*
 * Marks run for the thread pool; TaskExecutor reads delay as milliseconds and autoCancel as tying
 * the task to its context.
 */
package app.task2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface BackgroundTask {
   int delay() default 0;
   boolean autoCancel() default false;
}
