/*
 * Gson model of the reply to a seed-save request; every field has a default, so a key missing from
 * the JSON leaves that default in place.
 */
package com.telravio.android.rest.data.pojo.webapps

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class WebAppSaveSeedResponse(
    @SerializedName("ErrorID")
    val errorID: String = "",

    @SerializedName("IsSoftError")
    val isSoftError: Boolean = false,

    @SerializedName("Message")
    val message: String = "",

    @SerializedName("success")
    val success: Boolean = false,

    @SerializedName("Exception")
    val exception: String = ""
)
