/*
 * Gson model of the reply to saving web-app credentials: the usual status fields plus an optional
 * Result object that carries a challenge id.
 */
package com.telravio.android.rest.data.pojo.webapps

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class WebAppsSaveCredentials(
    @SerializedName("ErrorID")
    val errorID: String? = "",

    @SerializedName("IsSoftError")
    val isSoftError: Boolean? = false,

    @SerializedName("Message")
    val message: String? = "",

    @SerializedName("success")
    val success: Boolean = false,

    @SerializedName("Result")
    val result: WebAppsSaveResult?
)
