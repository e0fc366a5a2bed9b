/*
 * Gson-mapped response envelope with a success flag, error details (ID, code, message, exception,
 * soft-error flag) and a plain string Result.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor.
 */
@Keep
data class AddSecureItemResponse(

    @SerializedName(value = "ErrorID") val errorID: String? = null,

    @SerializedName(value = "IsSoftError") val isSoftError: Boolean? = false,

    @SerializedName(value = "Message") val message: String? = null,

    @SerializedName(value = "success") val success: Boolean? = false,

    @SerializedName(value = "ErrorCode") val errorCode: String? = null,

    @SerializedName(value = "Exception") val exception: String? = null,

    @SerializedName(value = "Result") val result: String? = "",

    @SerializedName(value = "MessageID") val messageID: String? = null
)
