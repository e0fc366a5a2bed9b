/*
 * Gson request body that pairs one item key with a mutable list of shared permissions to apply.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class UpdateSecureItemPermissions(
    @SerializedName("sItemkey")
    val itemKey: String = "",
    @SerializedName("SharedPermissions")
    var sharedPermissions: MutableList<SharedPermissionsItem> = mutableListOf()
)
