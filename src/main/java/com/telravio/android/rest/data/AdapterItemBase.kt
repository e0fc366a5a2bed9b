/*
 * Gives list item models a common Long id that @Keep preserves.
 */
package com.telravio.android.rest.data

import androidx.annotation.Keep

@Keep
interface AdapterItemBase {
    val id: Long
}
