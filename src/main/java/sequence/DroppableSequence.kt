package sequence

/**
 * A sequence that can skip its first [n] elements itself, without wrapping another sequence.
 */
interface DroppableSequence<T> : Sequence<T> {
    fun drop(n: Int): Sequence<T>
}
