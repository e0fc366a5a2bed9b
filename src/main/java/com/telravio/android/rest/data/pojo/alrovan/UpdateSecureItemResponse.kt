/*
 * Gson model of the reply to a secure item update, carrying success, result, soft-error and error
 * details.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so Kotlin adds a no-argument constructor and Gson leaves keys
 * absent from the JSON at these defaults.
 */
@Keep
data class UpdateSecureItemResponse(
    @SerializedName("ErrorID")
    val errorID: String? = null,
    @SerializedName("IsSoftError")
    val isSoftError: Boolean? = false,
    @SerializedName("Message")
    val message: String? = null,
    @SerializedName("success")
    val success: Boolean? = false,
    @SerializedName("ErrorCode")
    val errorCode: String? = null,
    @SerializedName("Exception")
    val exception: String? = null,
    @SerializedName("Result")
    val result: Boolean? = false,
    @SerializedName("MessageID")
    val messageID: String? = null
)
