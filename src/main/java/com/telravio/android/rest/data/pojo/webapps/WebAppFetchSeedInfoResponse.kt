/*
 * Gson envelope for the seed-info reply, holding an error ID, a soft-error flag, a message, a
 * success flag and a nullable Result.
 */
package com.telravio.android.rest.data.pojo.webapps

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * Only result lacks a default, so Kotlin callers must always pass it.
 */
@Keep
data class WebAppFetchSeedInfoResponse(
        @SerializedName("ErrorID") val errorID: String? = null,
        @SerializedName("IsSoftError") val isSoftError: Boolean? = false,
        @SerializedName("Message") val message: String = "",
        @SerializedName("success") val success: Boolean = false,
        @SerializedName("Result") val result: WebAppFetchSeedInfoResult?
)
