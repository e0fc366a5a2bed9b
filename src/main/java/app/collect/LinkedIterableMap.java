/*
 * Keeps entries in insertion order on a doubly linked list with linear key lookup, and put never
 * replaces a stored value. remove notifies every registered iterator before unlinking, so each can
 * step past the node through its still-intact links. Ascending and descending iterators fix their
 * last node at creation and skip later appends; ListingIterator follows live links and sees them.
 */
package app.collect;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.WeakHashMap;

/**
 * A doubly-linked collection of key-value entries that keeps insertion order.
 * Its iterators stay usable when entries are removed while iterating: every
 * live iterator is notified of a removal and moves past the removed node.
 */
public class LinkedIterableMap<K, V> implements Iterable<Entry<K, V>> {

    Node<K, V> head;
    private Node<K, V> tail;
    /**
     * Weak keys let iterators that callers drop be collected and stop receiving removal callbacks.
     */
    private final WeakHashMap<RemovalListener<K, V>, Boolean> iterators = new WeakHashMap<>();
    private int size = 0;

    /**
     * Returns null when the map is empty; newest likewise.
     */
    public Entry<K, V> eldest() {
        return head;
    }

    public Entry<K, V> newest() {
        return tail;
    }

    @Override
    public Iterator<Entry<K, V>> iterator() {
        // An empty map gives a null cursor, so hasNext is false at once.
        AscendingIterator<K, V> iterator = new AscendingIterator<>(head, tail);
        iterators.put(iterator, false);
        return iterator;
    }

    public Iterator<Entry<K, V>> descendingIterator() {
        DescendingIterator<K, V> iterator = new DescendingIterator<>(tail, head);
        iterators.put(iterator, false);
        return iterator;
    }

    public ListingIterator listingIterator() {
        ListingIterator iterator = new ListingIterator();
        iterators.put(iterator, false);
        return iterator;
    }

    public int size() {
        return size;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (Iterator<Entry<K, V>> iterator = iterator(); iterator.hasNext(); ) {
            builder.append(iterator.next().toString());
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Linear search for the node holding the given key.
     */
    protected Node<K, V> findNode(K k) {
        // Costs one equals call per node up to the match; equals is called on stored keys, so
        // those must be non-null.
        Node<K, V> node = head;
        while (node != null && !node.key.equals(k)) {
            node = node.next;
        }
        return node;
    }

    public V put(K key, V v) {
        Node<K, V> node = findNode(key);
        // An existing key keeps its value: put("a", 1) then put("a", 2) returns 1 and leaves 1
        // stored.
        if (node != null) {
            return node.value;
        }
        append(key, v);
        return null;
    }

    Node<K, V> append(K key, V v) {
        Node<K, V> newNode = new Node<>(key, v);
        size++;
        if (tail == null) {
            head = newNode;
            tail = newNode;
        } else {
            tail.next = newNode;
            newNode.prev = tail;
            tail = newNode;
        }
        return newNode;
    }

    public V remove(K key) {
        Node<K, V> toRemove = findNode(key);
        if (toRemove == null) {
            return null;
        }
        size--;
        // Listeners are told before unlinking because they read the removed node's prev and next
        // to move past it.
        if (!iterators.isEmpty()) {
            for (RemovalListener<K, V> iter : iterators.keySet()) {
                iter.onRemoved(toRemove);
            }
        }

        Node<K, V> prev = toRemove.prev;
        Node<K, V> next = toRemove.next;
        if (prev != null) {
            prev.next = next;
        } else {
            head = next;
        }

        if (next != null) {
            next.prev = prev;
        } else {
            tail = prev;
        }

        toRemove.next = null;
        toRemove.prev = null;
        return toRemove.value;
    }

    public abstract static class RemovalListener<K, V> {
        abstract void onRemoved(Node<K, V> node);
    }

    private static abstract class CursorIterator<K, V>
            extends RemovalListener<K, V>
            implements Iterator<Entry<K, V>> {

        /**
         * cursor is the node next returns; end is the last node to visit, and null once nothing is
         * left.
         */
        Node<K, V> cursor;
        Node<K, V> end;

        CursorIterator(Node<K, V> cursor, Node<K, V> end) {
            this.end = end;
            this.cursor = cursor;
        }

        private Node<K, V> computeNext() {
            // Stops after end: in ascending order over A, B, C with end C, the cursor goes A, B,
            // C, then null.
            if (cursor == end || end == null) {
                return null;
            }
            return stepAhead(cursor);
        }

        @Override
        public void onRemoved(Node<K, V> node) {
            // Removing the only node left to visit ends iteration; removing end pulls the bound
            // one step back; removing the cursor advances it, which works because the node is
            // still linked.
            if (end == node && node == cursor) {
                cursor = null;
                end = null;
            } else if (end == node) {
                end = stepBehind(end);
            } else if (cursor == node) {
                cursor = computeNext();
            }
        }

        @Override
        public Entry<K, V> next() {
            // Returns null instead of throwing once exhausted.
            Node<K, V> entry = cursor;
            cursor = computeNext();
            return entry;
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }

        abstract Node<K, V> stepBehind(Node<K, V> node);
        abstract Node<K, V> stepAhead(Node<K, V> node);
    }

    static class AscendingIterator<K, V> extends CursorIterator<K, V> {

        AscendingIterator(Node<K, V> cursor, Node<K, V> end) {
            super(cursor, end);
        }

        @Override
        Node<K, V> stepBehind(Node<K, V> node) {
            return node.prev;
        }

        @Override
        Node<K, V> stepAhead(Node<K, V> node) {
            return node.next;
        }
    }

    /**
     * Walks from tail to head by swapping which link counts as ahead and which as behind.
     */
    private static class DescendingIterator<K, V> extends CursorIterator<K, V> {

        DescendingIterator(Node<K, V> cursor, Node<K, V> end) {
            super(cursor, end);
        }

        @Override
        Node<K, V> stepBehind(Node<K, V> node) {
            return node.next;
        }

        @Override
        Node<K, V> stepAhead(Node<K, V> node) {
            return node.prev;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LinkedIterableMap)) {
            return false;
        }
        LinkedIterableMap other = (LinkedIterableMap) o;
        // Sizes are compared first; after that entries must match pairwise in iteration order, so
        // the same entries in a different order are unequal.
        if (size() != other.size()) {
            return false;
        }
        Iterator<Entry<K, V>> iterator1 = iterator();
        Iterator iterator2 = other.iterator();
        while (iterator1.hasNext() && iterator2.hasNext()) {
            Entry<K, V> next1 = iterator1.next();
            Object next2 = iterator2.next();
            if ((next1 == null && next2 != null) || (next1 != null && !next1.equals(next2))) {
                return false;
            }
        }
        return !iterator1.hasNext() && !iterator2.hasNext();
    }

    @Override
    public int hashCode() {
        int h = 0;
        // Sums entry hashes, so maps equal under equals share a hash, though order does not affect
        // it.
        for (Iterator<Entry<K, V>> i = iterator(); i.hasNext(); h += i.next().hashCode());
        return h;
    }

    static class Node<K, V> implements Entry<K, V> {
        final K key;
        final V value;
        Node<K, V> next;
        Node<K, V> prev;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Node)) {
                return false;
            }
            Node entry2 = (Node) o;
            // Entries match on key and value, both compared with equals, so neither may be null in
            // a stored node.
            return key.equals(entry2.key) && value.equals(entry2.value);
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V newValue) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }
    }

    /**
     * An inner class so it reads the current head; first marks that next has not yet returned
     * anything.
     */
    public class ListingIterator extends RemovalListener<K, V> implements Iterator<Entry<K, V>> {

        private boolean first = true;
        private Node<K, V> cursor;

        ListingIterator() {
        }

        @Override
        void onRemoved(Node<K, V> node) {
            if (node == cursor) {
                // Stepping back to the predecessor makes the following next return the removed
                // node's successor, since unlinking happens after this call. For A, B, C with
                // cursor on A, removing A resets first so next returns B, the new head.
                cursor = cursor.prev;
                if (cursor == null) {
                    first = true;
                }
            }
        }

        @Override
        public Entry<K, V> next() {
            if (first) {
                first = false;
                cursor = head;
            } else {
                // Reads the link at call time, so nodes appended after creation are returned too.
                cursor = cursor != null ? cursor.next : null;
            }
            return cursor;
        }

        @Override
        public boolean hasNext() {
            if (first) {
                return head != null;
            }
            // Before the first next, reports whether the map has any node; afterwards, whether the
            // cursor has a successor.
            return cursor != null && cursor.next != null;
        }

    }

}
