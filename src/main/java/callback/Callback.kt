/*
 * Single-method contract for signalling that an operation has completed.
 */
package callback

interface Callback {
    fun onComplete()
}
