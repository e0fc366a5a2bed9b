/*
 * Holds one entity entry from a user directory response, with a type, a key and a foreign-key
 * flag, as Gson reads it.
 */
package com.telravio.android.rest.data.pojo.userdirectory

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class UserDirectoryEntitiesItem(

    @field:SerializedName("Type")
    val type: String? = null,

    @field:SerializedName("IsForeignKey")
    val isForeignKey: Boolean? = false,

    @field:SerializedName("Key")
    val key: String? = null
)
