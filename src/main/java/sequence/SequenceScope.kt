package sequence

/**
 * Builder for [Sequence] [buildSequence] and for [Iterator] [buildIterator].
 */
public abstract class SequenceScope<in T> {
    /**
     * Yields a value to the [Iterator] being built and suspends until the next value is requested.
     */
    public abstract suspend fun yieldValue(value: T)
}
