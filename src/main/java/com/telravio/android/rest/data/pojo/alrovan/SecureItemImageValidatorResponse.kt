/*
 * Holds the server reply to an image validation request, mapped by Gson from the JSON keys named
 * in each annotation.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Since result has no default there is no no-argument constructor, so Gson leaves absent fields
 * null instead of these defaults.
 */
@Keep
data class SecureItemImageValidatorResponse(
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
    val result: ImageResult?,
    @SerializedName("MessageID")
    val messageID: String? = null
)
