/*
 * Holds an error-and-result envelope whose result is a plain string.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep

@Keep
data class DeleteSecItem(
    val errorID: String? = null,
    val isSoftError: Boolean = false,
    val message: String? = null,
    val success: Boolean = false,
    val errorCode: String? = null,
    val exception: String? = null,
    val innerExceptions: String? = null,
    val result: String? = null,
    val messageID: String? = null
)
