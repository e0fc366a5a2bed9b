/*
 * A contract for producing a localized error string from a Context.
 */
package app.util

import android.content.Context

interface ErrorMessageSource {
    fun getErrorMessage(context: Context): String
}
