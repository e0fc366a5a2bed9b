package app.callback;

/**
 * Functional interface for integer selection logic.
 */
public interface IntSelector<T> extends Provider<T> {
  /**
   * Returns an int chosen for the given int argument.
   */
  int select(int arg);
}
