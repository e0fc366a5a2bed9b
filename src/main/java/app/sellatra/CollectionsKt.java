/*
 * Static forwarding facade for Kotlin collection helpers: every method hands its arguments to one
 * of the CollectionsKt__ or CollectionsKt___ classes and returns the result unchanged, so each
 * behaves as the Kotlin standard function of the same name.
 */
package app.sellatra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public final class CollectionsKt extends CollectionsKt___CollectionsKt {
   /**
    * last and first throw NoSuchElementException on an empty list.
    */
   public static Object last(List list) {
      return CollectionsKt___CollectionsKt.last(list);
   }

   public static Comparable max(Iterable iterable) {
      return CollectionsKt___CollectionsKt.max(iterable);
   }

   /**
    * plus and plusElement build a new list and leave collection unchanged.
    */
   public static List plus(Collection collection, Iterable elements) {
      return CollectionsKt___CollectionsKt.plus(collection, elements);
   }

   public static List plusElement(Collection collection, Object element) {
      return CollectionsKt___CollectionsKt.plusElement(collection, element);
   }

   /**
    * Throws unless the iterable has exactly one element.
    */
   public static Object single(Iterable iterable) {
      return CollectionsKt___CollectionsKt.single(iterable);
   }

   public static List toList(Iterable iterable) {
      return CollectionsKt___CollectionsKt.toList(iterable);
   }

   public static List toMutableList(Collection collection) {
      return CollectionsKt___CollectionsKt.toMutableList(collection);
   }

   public static Set toSet(Iterable iterable) {
      return CollectionsKt___CollectionsKt.toSet(iterable);
   }

   /**
    * Pairs elements by position and stops at the shorter input; for example, three and two
    * elements give two pairs.
    */
   public static List zip(Iterable iterable, Iterable other) {
      return CollectionsKt___CollectionsKt.zip(iterable, other);
   }

   public static List listOf(Object element) {
      return CollectionsKt__CollectionsJVMKt.listOf(element);
   }

   public static ArrayList arrayListOf(Object... elements) {
      return CollectionsKt__CollectionsKt.arrayListOf(elements);
   }

   public static int binarySearch$default(List list, Comparable element, int fromIndex, int toIndex, int mask, Object marker) {
      return CollectionsKt__CollectionsKt.binarySearch$default(list, element, fromIndex, toIndex, mask, marker);
   }

   public static List emptyList() {
      return CollectionsKt__CollectionsKt.emptyList();
   }

   public static int lastIndex(List list) {
      return CollectionsKt__CollectionsKt.lastIndex(list);
   }

   public static List listOf(Object... elements) {
      return CollectionsKt__CollectionsKt.listOf(elements);
   }

   /**
    * Null elements are dropped, so listOfNotNull(null) is empty.
    */
   public static List listOfNotNull(Object... elements) {
      return CollectionsKt__CollectionsKt.listOfNotNull(elements);
   }

   public static List mutableListOf(Object... elements) {
      return CollectionsKt__CollectionsKt.mutableListOf(elements);
   }

   /**
    * Returns an empty list for size zero, a single-element list for size one, and the list itself
    * otherwise.
    */
   public static List optimizeReadOnlyList(List list) {
      return CollectionsKt__CollectionsKt.optimizeReadOnlyList(list);
   }

   /**
    * Throws ArithmeticException, for when an index count passes Int.MAX_VALUE.
    */
   public static void throwIndexOverflow() {
      CollectionsKt__CollectionsKt.throwIndexOverflow();
   }

   /**
    * Returns the size when iterable is a Collection, otherwise defaultSize, for use as an initial
    * capacity.
    */
   public static int collectionSizeOrDefault(Iterable iterable, int defaultSize) {
      return CollectionsKt__IterablesKt.collectionSizeOrDefault(iterable, defaultSize);
   }

   /**
    * Sorts the list in place by natural order.
    */
   public static void sort(List list) {
      CollectionsKt__MutableCollectionsJVMKt.sort(list);
   }

   public static boolean addAll(Collection collection, Iterable elements) {
      return CollectionsKt__MutableCollectionsKt.addAll(collection, elements);
   }

   public static boolean addAll(Collection collection, Object[] elements) {
      return CollectionsKt__MutableCollectionsKt.addAll(collection, elements);
   }

   public static Sequence asSequence(Iterable iterable) {
      return CollectionsKt___CollectionsKt.asSequence(iterable);
   }

   /**
    * Returns a new list without the last count elements; a negative count throws
    * IllegalArgumentException.
    */
   public static List dropLast(List list, int count) {
      return CollectionsKt___CollectionsKt.dropLast(list, count);
   }

   public static Object first(List list) {
      return CollectionsKt___CollectionsKt.first(list);
   }

   /**
    * Appends elements to buffer between prefix and postfix; once limit elements are written,
    * truncated is appended instead of the rest.
    */
   public static Appendable joinTo$default(Iterable iterable, Appendable buffer, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask, Object marker) {
      return CollectionsKt___CollectionsKt.joinTo$default(iterable, buffer, separator, prefix, postfix, limit, truncated, transform, mask, marker);
   }
}
