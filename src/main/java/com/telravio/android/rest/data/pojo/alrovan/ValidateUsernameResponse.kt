/*
 * Gson model of the reply to a user name check, with non-null defaults: empty message and false
 * flags.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ValidateUsernameResponse(
    @SerializedName("Message")
    val message: String = "",
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("Result")
    val result: Boolean = false
)
