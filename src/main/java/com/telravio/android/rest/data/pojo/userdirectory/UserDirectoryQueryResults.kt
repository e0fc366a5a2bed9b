/*
 * Wraps a directory query reply in a response envelope: a success flag, error and exception
 * details, and the payload in result.
 */
package com.telravio.android.rest.data.pojo.userdirectory

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Kotlin makes a no-arg constructor that Gson can use; absent
 * keys then keep these defaults, such as false for success.
 */
@Keep
data class UserDirectoryQueryResults(
    @SerializedName("ErrorID") val errorID: String? = null,
    @SerializedName("IsSoftError") val isSoftError: Boolean? = false,
    @SerializedName("Message") val message: String? = null,
    @SerializedName("success") val success: Boolean? = false,
    @SerializedName("ErrorCode") val errorCode: String? = null,
    @SerializedName("Exception") val exception: String? = null,
    @SerializedName("InnerExceptions") val innerExceptions: String? = null,
    @SerializedName("Result") val result: UserDirectoryQResult? = null,
    @SerializedName("MessageID") val messageID: String? = null
)
