/*
 * Hands out the wrapped sequence's iterator once. getAndSet clears the reference atomically, so
 * any later or concurrent call throws.
 */
package sequence

import java.util.concurrent.atomic.AtomicReference

// Marking sequence constrained to one-time iteration.
class ConstrainedOnceSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    private val sequenceRef = AtomicReference<Sequence<T>>(sequence)

    override fun iterator(): Iterator<T> =
        sequenceRef.getAndSet(null)?.iterator() ?: throw IllegalStateException("This sequence can be consumed only once.")
}
