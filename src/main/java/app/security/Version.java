/*
 * Parses version strings into a tree of items and orders them. Runs of digits become
 * arbitrary-precision integers, runs of other characters become qualifiers, and a hyphen after
 * digits that is followed by a digit opens a nested list. compareTo walks two item lists in step,
 * padding the shorter one with null, and each item type compares against null as if against the
 * plain release value. Across types, integers rank above nested lists, which rank above
 * qualifiers. equals and hashCode use the canonical printed tree, so "1.0" equals "1", while
 * toString returns the input unchanged.
 */
package app.security;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Stack;

public class Version implements Comparable<Version> {

    /**
     * Type tags returned by Item.getType; each compare method switches on them.
     */
    private static final int ITEM_TYPE_INT = 0;
    private static final int ITEM_TYPE_STRING = 1;
    private static final int ITEM_TYPE_LIST = 2;

    private String original;
    /**
     * canonical is the printed tree, for example "(1,(2))" for "1-2", and drives equals and
     * hashCode; original is kept only for toString.
     */
    private String canonical;
    private ItemList items;

    public Version(String version) {
        parse(version);
    }

    /**
     * Digit runs become IntItems. Other runs become qualifiers not marked as followed by a digit,
     * so single letters here are not expanded.
     */
    private static Item parseItem(boolean isNumeric, String substring) {
        if (isNumeric) {
            return new IntItem(substring);
        }
        return new StringItem(substring, false);
    }

    @Override
    public int compareTo(Version other) {
        return this.items.compare(other.items);
    }

    // Splits the version into numeric and qualifier items; a '-' followed by a digit opens a nested list.
    public final void parse(String version) {
        this.original = version;
        this.items = new ItemList();
        // Lowercasing makes qualifiers case-insensitive, so "RC" and "rc" compare equal.
        version = version.toLowerCase(Locale.ENGLISH);
        ItemList items = this.items;
        // The stack records every list opened so the final loop can trim each of them. items
        // always points at the newest list and the parser never returns to an outer one, so
        // "1-2.3" parses as (1,(2,3)).
        Stack listStack = new Stack();
        listStack.push(items);
        // i marks the start of the pending token, and isNumeric says whether that token consists
        // of digits.
        int i = 0;
        boolean isNumeric = false;
        for (int k = 0; k < version.length(); ++k) {
            char charAt = version.charAt(k);
            if (charAt == '.') {
                // An empty token between separators, as in "1..2", becomes a zero placeholder,
                // giving (1,0,2).
                if (k == i) {
                    items.add(IntItem.NULL);
                } else {
                    items.add(parseItem(isNumeric, version.substring(i, k)));
                }
                i = k + 1;
            } else if (charAt == '-') {
                if (k == i) {
                    items.add(IntItem.NULL);
                } else {
                    items.add(parseItem(isNumeric, version.substring(i, k)));
                }
                i = k + 1;
                // After a numeric token, trailing zeros in the current list are dropped before a
                // nested list opens, so "1.0-2" becomes (1,(2)).
                if (isNumeric) {
                    items.trimTrailingNulls();
                    if ((i < version.length()) && (Character.isDigit(version.charAt(i)))) {
                        ItemList childList = new ItemList();
                        items.add(childList);
                        listStack.push(childList);
                        items = childList;
                    }
                }
            } else if (Character.isDigit(charAt)) {
                // A switch from letters to digits closes a qualifier. Marking it as followed by a
                // digit lets single letters expand, so "1a1" yields (1,alpha,1).
                if ((!isNumeric) && (k > i)) {
                    items.add(new StringItem(version.substring(i, k), true));
                    i = k;
                }
                isNumeric = true;
            } else {
                // A switch from digits to letters closes the numeric token without a separator, so
                // "2rc" yields (2,rc).
                if ((isNumeric) && (k > i)) {
                    items.add(parseItem(true, version.substring(i, k)));
                    i = k;
                }
                isNumeric = false;
            }
        }
        // Flushes the last token, which no separator closes.
        if (version.length() > i) {
            items.add(parseItem(isNumeric, version.substring(i)));
        }
        // Trims the nested lists first and the root last, since the root sits at the bottom of the
        // stack. "1.0.final" thus reduces to (1) and equals "1".
        while (!listStack.isEmpty()) {
            ((ItemList) listStack.pop()).trimTrailingNulls();
        }
        this.canonical = this.items.toString();
    }

    @Override
    public boolean equals(Object other) {
        // Compares canonical forms, so versions that parse to the same tree, like "1.0" and "1",
        // are equal and share a hash code.
        return ((other instanceof Version)) && (this.canonical.equals(((Version) other).canonical));
    }

    @Override
    public int hashCode() {
        return this.canonical.hashCode();
    }

    @Override
    public String toString() {
        return this.original;
    }

    /**
     * Numeric component held as a BigInteger, so long digit runs never overflow.
     */
    private static class IntItem implements Item {

        private final BigInteger value;

        private static final BigInteger ZERO = new BigInteger("0");

        /**
         * Shared zero placeholder for empty tokens; isNull treats it like any other zero.
         */
        public static final IntItem NULL = new IntItem();

        private IntItem() {
            this.value = ZERO;
        }

        public IntItem(String digits) {
            this.value = new BigInteger(digits);
        }

        @Override
        public int compare(Version.Item item) {
            // Against a missing counterpart, zero ties and any other number is greater, so "1.0"
            // ties "1" and "1.1" is above "1".
            if (item == null) {
                if (!ZERO.equals(this.value)) {
                    return 1;
                }
                return 0;
            }
            switch (item.getType()) {
                case Version.ITEM_TYPE_INT:
                    return this.value.compareTo(((IntItem) item).value);
                case Version.ITEM_TYPE_STRING:
                    // Numbers outrank qualifiers and nested lists: "1.1" is above both "1.rc" and
                    // "1-1".
                    return 1;
                case Version.ITEM_TYPE_LIST:
                    return 1;
            }
            throw new RuntimeException("invalid item: " + item.getClass());
        }

        @Override
        public int getType() {
            return ITEM_TYPE_INT;
        }

        @Override
        public boolean isNull() {
            return ZERO.equals(this.value);
        }

        @Override
        public String toString() {
            return this.value.toString();
        }
    }

    /**
     * Ordered sequence of items, used both as the root of a parsed version and as each nested list
     * opened by a hyphen.
     */
    private static class ItemList extends ArrayList<Version.Item> implements Item {
        ItemList( ) {
            super();
        }

        @Override
        public int compare(Version.Item item) {
            // Against a missing counterpart, an empty list ties and otherwise its first element
            // decides, so (rc) sorts below nothing and (1) above it.
            if (item == null) {
                if (size() == 0) {
                    return 0;
                }
                return get(0).compare(null);
            }
            switch (item.getType()) {
                case Version.ITEM_TYPE_INT:
                    // Lists rank below numbers and above qualifiers, matching what IntItem and
                    // StringItem return.
                    return -1;
                case Version.ITEM_TYPE_STRING:
                    return 1;
                case Version.ITEM_TYPE_LIST:
                    Iterator<Version.Item> leftIterator = iterator();
                    Iterator<Version.Item> rightIterator = ((ItemList) item).iterator();
                    // Walks both lists in step, with the shorter side supplying null. When only
                    // the right item exists, its comparison against null is negated to keep the
                    // sign from this list's side. The first non-zero result wins.
                    while ((leftIterator.hasNext()) || (rightIterator.hasNext())) {
                        Version.Item left = leftIterator.hasNext() ? leftIterator.next() : null;
                        Version.Item right = rightIterator.hasNext() ? rightIterator.next() : null;
                        int i;
                        if (left == null) {
                            i = right == null ? 0 : right.compare(left) * -1;
                        } else {
                            i = left.compare(right);
                        }
                        if (i != 0) {
                            return i;
                        }
                    }
                    return 0;
            }
            throw new RuntimeException("invalid item: " + item.getClass());

        }

        @Override
        public int getType() {
            return ITEM_TYPE_LIST;
        }

        @Override
        public boolean isNull() {
            return size() == 0;
        }

        /**
         * Drops null items from the end only, stopping at the first non-null one, so (1,0,2,0)
         * becomes (1,0,2).
         */
        void trimTrailingNulls() {
            ListIterator<Version.Item> iterator = listIterator(size());
            while ((iterator.hasPrevious()) && (iterator.previous().isNull())) {
                iterator.remove();
            }
        }

        @Override
        public String toString() {
            // Renders nested lists in parentheses, for example (1,(2,3)); qualifiers print their
            // normalized value.
            StringBuilder builder = new StringBuilder("(");
            Iterator<Version.Item> iterator = iterator();
            while (iterator.hasNext()) {
                builder.append(iterator.next());
                if (iterator.hasNext()) {
                    builder.append(',');
                }
            }
            builder.append(')');
            return builder.toString();
        }
    }

    /**
     * Qualifier component ordered by its position in qualifierList rather than alphabetically.
     */
    private static class StringItem implements Item {

        /**
         * aliases maps ga and final to the empty release qualifier and cr to rc before any
         * ordering is looked up.
         */
        private static final Properties aliases = new Properties();

        /**
         * Fixes the order of known qualifiers: alpha, beta, milestone, rc, snapshot, release (the
         * empty string), then sp.
         */
        private static final List<String> qualifierList = Arrays.asList(new String[]{"alpha", "beta", "milestone", "rc", "snapshot", "", "sp"});

        /**
         * Release position as a string ("5"), the reference point for comparisons against null and
         * for isNull.
         */
        private static final String releaseIndex;

        static {
            aliases.put("ga", "");
            aliases.put("final", "");
            aliases.put("cr", "rc");
            releaseIndex = String.valueOf(qualifierList.indexOf(""));
        }

        private String value;

        /**
         * The single letters a, b and m expand to alpha, beta and milestone only when a digit
         * follows. Aliases are applied afterwards, so "cr" stores "rc" and "final" stores the
         * empty string.
         */
        public StringItem(String qualifier, boolean followedByDigit) {
            String name = qualifier;
            if (followedByDigit) {
                if (qualifier.length() == 1) {
                    char c = qualifier.charAt(0);
                    switch (c) {
                        case 'a':
                            name = "alpha";
                            break;
                        case 'b':
                            name = "beta";
                            break;
                        case 'm':
                            name = "milestone";
                    }

                }
            }
            this.value = aliases.getProperty(name, name);
        }

        /**
         * Known qualifiers map to their one-digit position and unknown ones to "7-" plus the name.
         * Compared as strings, every unknown qualifier sorts after sp and unknown ones sort
         * alphabetically; "beta" gives "1" and "xyz" gives "7-xyz".
         */
        public static String indexOfQualifier(String qualifier) {
            int i = qualifierList.indexOf(qualifier);
            if (i == -1) {
                return qualifierList.size() + "-" + qualifier;
            }
            return String.valueOf(i);
        }

        @Override
        public int compare(Version.Item item) {
            if (item == null) {
                // Against a missing counterpart, a qualifier is measured against the release
                // position: "1.beta" is below "1", and "1.sp" is above it.
                return indexOfQualifier(this.value).compareTo(releaseIndex);
            }
            switch (item.getType()) {
                case Version.ITEM_TYPE_INT:
                    // Qualifiers rank below both numbers and nested lists.
                    return -1;
                case Version.ITEM_TYPE_STRING:
                    return indexOfQualifier(this.value).compareTo(indexOfQualifier(((StringItem) item).value));
                case Version.ITEM_TYPE_LIST:
                    return -1;
            }
            throw new RuntimeException("invalid item: " + item.getClass());
        }

        @Override
        public int getType() {
            return ITEM_TYPE_STRING;
        }

        @Override
        public boolean isNull() {
            // True only for the release qualifier (empty, ga or final), which lets
            // trimTrailingNulls drop it.
            return indexOfQualifier(this.value).compareTo(releaseIndex) == 0;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    /**
     * Shared contract of the three item kinds: compare against another item or against null
     * (meaning absent), report the type tag, and say whether the item counts as nothing for
     * trimming.
     */
    private interface Item {
        int compare(Item item);

        int getType();

        boolean isNull();
    }
}
