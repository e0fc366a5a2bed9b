/*
 * Response envelope for Gson. Result, Message, ErrorID and ErrorCode bind by their SerializedName
 * keys, but success binds only to a key named success.
 */
package com.telravio.android.rest.data

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
class AlroVanReponse {
    @SerializedName("Result")
    var result: AlroVanResult? = null
    var success = false
    @SerializedName("Message")
    var message: String? = ""
    @SerializedName("ErrorID")
    var errorId: String? = ""
    @SerializedName("ErrorCode")
    var errorCode: String? = ""
}
