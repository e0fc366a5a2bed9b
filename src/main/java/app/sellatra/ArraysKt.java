/*
 * Static forwarding facade for Kotlin array helpers: each method passes its arguments unchanged to
 * ArraysKt___ArraysJvmKt or ArraysKt___ArraysKt and returns that result. The class also inherits
 * the latter's static members.
 */
package app.sellatra;

import java.util.List;

import kotlin.ranges.IntRange;

public final class ArraysKt extends ArraysKt___ArraysKt {
   public static List asList(Object[] array) {
      return ArraysKt___ArraysJvmKt.asList(array);
   }

   /**
    * Copies source elements from startIndex up to but not including endIndex into destination at
    * destinationOffset, and returns destination.
    */
   public static byte[] copyInto(byte[] source, byte[] destination, int destinationOffset, int startIndex, int endIndex) {
      return ArraysKt___ArraysJvmKt.copyInto(source, destination, destinationOffset, startIndex, endIndex);
   }

   /**
    * The $default forms follow Kotlin's default-argument convention, where set bits in mask mark
    * the arguments to replace with their defaults.
    */
   public static byte[] copyInto$default(byte[] source, byte[] destination, int destinationOffset, int startIndex, int endIndex, int mask, Object marker) {
      return ArraysKt___ArraysJvmKt.copyInto$default(source, destination, destinationOffset, startIndex, endIndex, mask, marker);
   }

   public static Object[] copyInto$default(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex, int mask, Object marker) {
      return ArraysKt___ArraysJvmKt.copyInto$default(source, destination, destinationOffset, startIndex, endIndex, mask, marker);
   }

   public static byte[] copyOfRange(byte[] array, int fromIndex, int toIndex) {
      return ArraysKt___ArraysJvmKt.copyOfRange(array, fromIndex, toIndex);
   }

   public static void fill(Object[] array, Object element, int fromIndex, int toIndex) {
      ArraysKt___ArraysJvmKt.fill(array, element, fromIndex, toIndex);
   }

   public static void fill$default(Object[] array, Object element, int fromIndex, int toIndex, int mask, Object marker) {
      ArraysKt___ArraysJvmKt.fill$default(array, element, fromIndex, toIndex, mask, marker);
   }

   public static List filterNotNull(Object[] array) {
      return ArraysKt___ArraysKt.filterNotNull(array);
   }

   public static IntRange getIndices(Object[] array) {
      return ArraysKt___ArraysKt.getIndices(array);
   }

   /**
    * Returns the size minus one, so -1 for an empty array.
    */
   public static int getLastIndex(Object[] array) {
      return ArraysKt___ArraysKt.getLastIndex(array);
   }

   /**
    * Throws unless the array holds exactly one element.
    */
   public static char single(char[] array) {
      return ArraysKt___ArraysKt.single(array);
   }

   public static Object single(Object[] array) {
      return ArraysKt___ArraysKt.single(array);
   }

   public static List toList(Object[] array) {
      return ArraysKt___ArraysKt.toList(array);
   }

   /**
    * toMutableList returns a new list that can change without touching the array, unlike asList,
    * whose list is backed by the array.
    */
   public static List toMutableList(Object[] array) {
      return ArraysKt___ArraysKt.toMutableList(array);
   }
}
