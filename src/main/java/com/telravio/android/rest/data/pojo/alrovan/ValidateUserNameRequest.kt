/*
 * Gson request body carrying the single user name to be validated.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ValidateUserNameRequest(
    @SerializedName("userName")
    val userName: String = ""
)
