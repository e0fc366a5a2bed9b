/*
 * Gson-mapped response envelope like AddSecureItemResponse, except that Result is a nested
 * CredentialsResult object.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * result has no default, so there is no no-argument constructor, and Gson leaves absent keys null
 * instead of applying these defaults.
 */
@Keep
data class Credentials(

    @SerializedName(value = "ErrorID") val errorID: String? = null,

    @SerializedName(value = "IsSoftError") val isSoftError: Boolean? = false,

    @SerializedName(value = "Message") val message: String? = null,

    @SerializedName(value = "success") val success: Boolean? = false,

    @SerializedName(value = "ErrorCode") val errorCode: String? = null,

    @SerializedName(value = "Exception") val exception: String? = null,

    @SerializedName(value = "Result") val result: CredentialsResult?,

    @SerializedName(value = "MessageID") val messageID: String? = null
)
