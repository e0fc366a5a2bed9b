/*
 * Gson-mapped secret rule with min/max bounds and a default regex allowing letters, digits 2–7,
 * '=', space and '-'.
 */
package com.telravio.directcontrol.webapps.Utils

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class TotpSecret(
    @SerializedName("min")
    val min: Int = 0,
    @SerializedName("max")
    val max: Int = 0,
    @SerializedName("regex")
    val regex: String = "[A-Za-z2-7= -]+"
)
