/*
 * Gson root grouping the period, secret, digits, label and issuer rules. Unlike the nested
 * classes, its fields have no defaults.
 */
package com.telravio.directcontrol.webapps.Utils

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class WebAppTOTPJSONModel(
    @SerializedName("period")
    val period: Period,
    @SerializedName("totpSecret")
    val totpSecret: TotpSecret,
    @SerializedName("digits")
    val digits: Digits,
    @SerializedName("label")
    val label: Label,
    @SerializedName("issuer")
    val issuer: Issuer
)
