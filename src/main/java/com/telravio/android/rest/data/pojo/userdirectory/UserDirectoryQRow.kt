/*
 * Holds one row of a user-directory query as Gson reads it from JSON, each property bound to the
 * key in its @SerializedName rather than to its own name, so the key "Name" fills roleName and
 * "_ID" fills roleId. Every property is nullable except rightReadOnly, so an absent key leaves a
 * null instead of failing.
 */
package com.telravio.android.rest.data.pojo.userdirectory

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class UserDirectoryQRow(
    @SerializedName("Status") val status: String? = null,
    @SerializedName("StatusEnum") val statusEnum: String? = null,
    @SerializedName("DirectoryServiceUuid") val directoryServiceUuid: String? = null,
    @SerializedName("Description") val description: String? = null,
    @SerializedName("DistinguishedName") val distinguishedName: String? = null,
    @SerializedName("EmailVerificationStatusEnum") val emailVerificationStatusEnum: String? = null,
    @SerializedName("ServiceInstance") val serviceInstance: String? = null,
    @SerializedName("Enabled") val enabled: Boolean? = false,
    @SerializedName("EMail") val eMail: String? = null,
    @SerializedName("InternalName") val internalName: String? = null,
    @SerializedName("OrgPath") val orgPath: String? = null,
    @SerializedName("Locked") val locked: Boolean? = false,
    @SerializedName("ObjectType") val objectType: String? = null,
    @SerializedName("ServiceType") val serviceType: String? = null,
    @SerializedName("ExternalUuid") val externalUuid: String? = null,
    @SerializedName("DisplayName") val displayName: String? = null,
    @SerializedName("Forest") val forest: String? = null,
    @SerializedName("SystemName") val systemName: String? = null,
    @SerializedName("EmailVerificationStatus") val emailVerificationStatus: String? = null,
    @SerializedName("ServiceInstanceLocalized") val serviceInstanceLocalized: String? = null,
    @SerializedName("RightReadOnly") val rightReadOnly: Boolean = false,
    @SerializedName("Name") val roleName: String?,
    @SerializedName("_ID") val roleId: String?
)
