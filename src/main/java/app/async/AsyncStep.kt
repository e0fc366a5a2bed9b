package app.async

/**
 * Accepts a value either directly or from a coroutine.
 */
interface AsyncStep {
    /**
     * Handles the given value.
     * @param data the value to handle
     */
    fun run(data: Any?)

    /**
     * Handles the given value while suspended.
     * @param data the value to handle
     */
    suspend fun runSuspend(data: Any?)
}
