/*
 * Yields the underlying sequence without its first count elements. Each iterator discards them
 * lazily on its first hasNext or next call, and drop merges further skips into one counter.
 */
package sequence

class TakeSequence<T>(private val sequence: Sequence<T>, private val count: Int) : Sequence<T>, DroppableSequence<T> {

    init {
        require(count >= 0) { "count must be non-negative, but was $count." }
    }

    override fun iterator(): Iterator<T> {
        return object : Iterator<T> {
            private val iterator = sequence.iterator()
            private var remaining = count

            // Skips the elements that are still to be dropped.
            private fun skip() {
                while (remaining > 0 && iterator.hasNext()) {
                    iterator.next()
                    remaining--
                }
            }

            override fun hasNext(): Boolean {
                skip()
                return iterator.hasNext()
            }

            override fun next(): T {
                skip()
                return iterator.next()
            }
        }
    }

    override fun drop(n: Int): Sequence<T> {
        val count = count + n
        // If count + n is negative, as when Int.MAX_VALUE + 1 overflows, n is applied as a
        // separate wrapper around this sequence instead of being summed.
        return if (count < 0) TakeSequence<T>(this, n) else TakeSequence(sequence, count)
    }
}
