/*
 * Gson-mapped minimum and maximum digit count, both defaulting to zero when absent.
 */
package com.telravio.directcontrol.webapps.Utils

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Digits(
    @SerializedName("min")
    val min: Int = 0,
    @SerializedName("max")
    val max: Int = 0
)
