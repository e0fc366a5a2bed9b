/*
 * Wraps the user directory services response: a success flag, error and exception text, a message
 * and the Result payload, each read by Gson from the JSON key in its @SerializedName.
 */
package com.telravio.android.rest.data.pojo.userdirectory

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Only the success key is lowercase in the JSON. Every field, result included, is nullable, so
 * callers must check for null.
 */
@Keep
data class GetUserDirectoryServices(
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
    @SerializedName("InnerExceptions")
    val innerExceptions: String? = null,
    @SerializedName("Result")
    val result: Result?,

    @SerializedName("MessageID")
    val messageID: String? = null
)
