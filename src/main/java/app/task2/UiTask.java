/*
 * Marks run for the main thread; TaskExecutor posts it after delay milliseconds, guarded by its
 * context.
 */
package app.task2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface UiTask {
  int delay() default 0;
}
