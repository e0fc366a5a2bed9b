/*
 * Gson model of the seed-info Result, with string fields s, t, digits, label, issuer, algorithm
 * and period.
 */
package com.telravio.android.rest.data.pojo.webapps

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * Every field is a String, and period defaults to "30"; only algorithm is a var and can be changed
 * after parsing.
 */
@Keep
data class WebAppFetchSeedInfoResult(
    @SerializedName("s") val s: String = "",
    @SerializedName("t") val t: String = "",
    @SerializedName("digits") val digits: String = "",
    @SerializedName("label") val label: String = "",
    @SerializedName("issuer") val issuer: String = "",
    @SerializedName("algorithm") var algorithm: String = "",
    @SerializedName("period") val period: String = "30"
)
