/*
 * Holds one sharing permission entry that Gson maps from JSON, with view and edit flags, the
 * principal and optional start and end times.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SharedPermissionsItem(
    @SerializedName("ViewPassword")
    val viewPassword: Boolean = false,
    @SerializedName("EditPassword")
    val editPassword: Boolean = false,
    @SerializedName("Permission")
    val permission: String = "",
    @SerializedName("PrincipalType")
    val principalType: String = "",
    @SerializedName("None")
    val none: Boolean = false,
    @SerializedName("Principal")
    val principal: String = "",
    @SerializedName("Name")
    val name: String = "",
    @SerializedName("EndTime")
    var endTime: String?= "",
    @SerializedName("StartTime")
    var startTime:String?= ""
){
    /**
     * Declared in the body, so it is left out of equals, hashCode, copy and toString.
     */
    var itemType : String? = ""
}
