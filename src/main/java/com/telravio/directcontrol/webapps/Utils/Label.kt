/*
 * Gson-mapped label rule: a regex and a max, defaulting to empty and zero.
 */
package com.telravio.directcontrol.webapps.Utils

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Label(
    @SerializedName("regex")
    val regex: String = "",
    @SerializedName("max")
    val max: Int = 0
)
