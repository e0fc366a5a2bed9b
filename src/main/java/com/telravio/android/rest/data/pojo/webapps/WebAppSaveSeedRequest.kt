/*
 * Gson request body for saving a seed, keyed as totpSecret, appkey, digits, type, issuer,
 * algorithm and period.
 */
package com.telravio.android.rest.data.pojo.webapps

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * Digits and period travel as strings, with period defaulting to "30"; only appkey is a var, so it
 * can be set after construction.
 */
@Keep
data class WebAppSaveSeedRequest(
        @SerializedName("totpSecret") val totpSecret: String = "",
        @SerializedName("appkey") var appkey: String = "",
        @SerializedName("digits") val digits: String = "",
        @SerializedName("type") val type: String = "",
        @SerializedName("issuer") val issuer: String = "",
        @SerializedName("algorithm") val algorithm: String = "",
        @SerializedName("period") val period: String = "30"
)
