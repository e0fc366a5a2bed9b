/*
 * Exposes three int constants, fixed once in a static initializer, for other code to read.
 */
package app.safe.res;

public final class ResourceIds {
  public static final int firstResourceId;

  public static final int secondResourceId;

  public static final int thirdResourceId;

  static {
    firstResourceId = 2130969556;
    secondResourceId = 2130969940;
    thirdResourceId = 2130969942;
  }
}
