package sequence

/**
 * A sequence which returns the results of applying the given [transformer] function
 * to the values in the underlying [sequence].
 * The operation is _intermediate_ and _stateless_.
 */
class TransformingSequence<T, R>
constructor(private val sequence: Sequence<T>, private val transformer: (T) -> R) : Sequence<R> {
    /**
     * Every iterator() opens a new underlying iterator.
     */
    override fun iterator(): Iterator<R> = object : Iterator<R> {
        private val iterator = sequence.iterator()
        override fun next(): R {
            // transformer runs once per next() call, and never in hasNext, so results are not
            // cached.
            return transformer(iterator.next())
        }

        override fun hasNext(): Boolean {
            return iterator.hasNext()
        }
    }
}
