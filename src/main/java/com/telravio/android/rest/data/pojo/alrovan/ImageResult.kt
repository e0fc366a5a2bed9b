/*
 * Wraps an optional Icon read from the JSON key Icon.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ImageResult(
    @SerializedName("Icon") val icon: Icon? = null
)
