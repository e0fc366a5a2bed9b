/*
 * Gson-mapped request body for one secured item; name and type come through the constructor, and
 * the other properties are mutable and set after construction.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AddSecureItemRequest(
    @SerializedName(value = "Name") val name: String = "",
    @SerializedName(value = "SecuredItemType") var securedItemType: String = "") {
    /**
     * Properties declared in the body are left out of the generated equals, hashCode, toString and
     * copy, which use only name and securedItemType.
     */
    @SerializedName(value = "Notes")
    var notes: String? = null

    @SerializedName(value = "Password")
    var password: String? = null

    @SerializedName(value = "IV")
    var symmetricIV: String? = null

    @SerializedName(value = "SymmetricKey")
    var symmetricKey: String? = null

    @SerializedName(value = "Username")
    var username: String? = null

    /**
     * Lists start empty rather than null, so unless reassigned they serialize as empty JSON
     * arrays.
     */
    @SerializedName(value = "SharedPermissions")
    var sharedPermissions: List<SharedPermissionsItem>? = ArrayList()

    @SerializedName(value = "CustomFields")
    var customFields: List<CustomFieldsItem>? = ArrayList()

    @SerializedName(value = "Description")
    var description: String = ""

    @SerializedName(value = "tagnames")
    var tagnames: List<String>? = ArrayList()

}
