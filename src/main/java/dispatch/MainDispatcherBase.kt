package dispatch

import kotlinx.coroutines.Delay
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Sealed, so subclasses must live in this module and package. Implementing Delay lets it schedule
 * delays itself.
 */
sealed class MainDispatcherBase : MainCoroutineDispatcher(), Delay
