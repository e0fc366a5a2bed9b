package sequence

import kotlin.coroutines.intrinsics.createCoroutineUnintercepted

/**
 * Create iterator lazily by using [builder] to yield values one by one.
 */
public fun <T> buildIterator(builder: suspend SequenceScope<T>.() -> Unit): Iterator<T> {
    val iterator = SequenceBuilderIterator<T>()
    // The same object is the scope that receives yields and the completion. The coroutine is
    // created without being started.
    iterator.setNextStep(builder.createCoroutineUnintercepted(receiver = iterator, completion = iterator))
    return iterator
}

/**
 * Create sequence lazily by using [builder] to yield values one by one.
 */
public fun <T> buildSequence(builder: suspend SequenceScope<T>.() -> Unit): Sequence<T> =
    object : Sequence<T> {
        // Each call builds a fresh coroutine, so the builder reruns for every iteration.
        override fun iterator(): Iterator<T> = buildIterator(builder)
    }
