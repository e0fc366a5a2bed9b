/*
 * Turns an iterator into a sequence limited to one use, because the iterator itself cannot
 * restart.
 */
package sequence

public fun <T> Iterator<T>.asSequence(): Sequence<T> = object : Sequence<T> {
    override fun iterator(): Iterator<T> = this@asSequence
}.constrainOnce()


public fun <T> Sequence<T>.constrainOnce(): Sequence<T> {
    return if (this is ConstrainedOnceSequence) this else ConstrainedOnceSequence(this)
}
