/*
 * Describes an icon file by its content type, file name, content and size, all as nullable
 * strings.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * fileContextSize is kept as a string, so callers must parse it before any numeric use.
 */
@Keep
data class Icon(
    @SerializedName("ContentType") val contentType: String? = "",
    @SerializedName("FileContextFileName") val fileContextFileName: String? = "",
    @SerializedName("FileContext") val fileContext: String? = "",
    @SerializedName("FileContextSize") val fileContextSize: String? = ""
)
