/*
 * Contract with two methods, reporting either an error or a cancellation.
 */
package callback

interface Listener {
    fun onError()
    fun onCancel()
}
