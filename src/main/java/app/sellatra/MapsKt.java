/*
 * Forwards Kotlin map helpers to MapsKt__MapsJVMKt and MapsKt__MapsKt.
 */
package app.sellatra;

import java.util.Map;

public final class MapsKt extends MapsKt___MapsKt {
   /**
    * Returns a HashMap capacity that holds expectedSize entries without resizing at the default
    * load factor.
    */
   public static int mapCapacity(int expectedSize) {
      return MapsKt__MapsJVMKt.mapCapacity(expectedSize);
   }

   public static Map emptyMap() {
      return MapsKt__MapsKt.emptyMap();
   }

   public static Map toMap(Iterable pairs) {
      return MapsKt__MapsKt.toMap(pairs);
   }

   public static Map toMap(Map map) {
      return MapsKt__MapsKt.toMap(map);
   }

   public static Map toMutableMap(Map map) {
      return MapsKt__MapsKt.toMutableMap(map);
   }
}
