/*
 * Takes every default dispatcher from DispatcherProvider without overriding any.
 */
package app.util

class DefaultDispatcherProvider : DispatcherProvider
