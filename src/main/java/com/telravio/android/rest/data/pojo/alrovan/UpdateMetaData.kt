/*
 * Carries an item's new name, description and tag names for a metadata update, with Gson writing
 * tags under the key tagnames.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class UpdateMetaData(

    @SerializedName("Description")
    val description: String? = "",
    @SerializedName("Name")
    val name: String?= "",
    @SerializedName("tagnames")
    val tags: List<String>? = emptyList(),
    @SerializedName("sItemkey")
    val sItemkey : String?=""
)
