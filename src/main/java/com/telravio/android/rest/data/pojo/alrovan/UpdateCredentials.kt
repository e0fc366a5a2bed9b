/*
 * Carries item credential updates that Gson serializes under the annotated JSON keys.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Properties are mutable and nullable so they can be set one at a time; symmetricIV is written
 * under the key IV.
 */
@Keep
data class UpdateCredentials(
    @SerializedName("sItemkey")
    var sItemkey: String? = null,
    @SerializedName("Notes")
    var notes: String? = null,
    @SerializedName("CustomFields")
    var customFields: List<CustomFieldsItem>? = null,
    @SerializedName("Username")
    var userName: String? = null,
    @SerializedName("Password")
    var password: String? = null,
    @SerializedName("SymmetricKey")
    var symmetricKey: String? = null,
    @SerializedName("IV")
    var symmetricIV: String? = null
)
