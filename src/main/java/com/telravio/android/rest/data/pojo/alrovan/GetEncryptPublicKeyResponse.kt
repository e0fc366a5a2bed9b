/*
 * Maps a JSON envelope of error fields plus a PublicKeyResponse result; the keys are PascalCase
 * except the lowercase success.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Because result has no default, there is no no-argument constructor, so fields missing from
 * Gson's input come out null, not the declared defaults.
 */
@Keep
data class GetEncryptPublicKeyResponse(
    @SerializedName("ErrorID") val errorID: String? = "",
    @SerializedName("IsSoftError") val isSoftError: Boolean? = false,
    @SerializedName("Message") val message: String? = "",
    @SerializedName("success") val success: Boolean? = false,
    @SerializedName("ErrorCode") val errorCode: String? = "",
    @SerializedName("Exception") val exception: String? = "",
    @SerializedName("InnerExceptions") val innerExceptions: String? = "",
    @SerializedName("Result") val result: PublicKeyResponse?,
    @SerializedName("MessageID") val messageID: String? = null
)
