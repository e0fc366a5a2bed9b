/*
 * Describes one secured item parsed by Gson from the JSON keys named in each SerializedName. It
 * also has three mutable fields without SerializedName (imageUrl, customFieldsCount, shareCount),
 * which Gson matches by their own field names.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Keep stops code shrinking from removing or renaming the fields Gson reads by reflection. Because
 * sharedPermissions has no default, the class has no no-arg constructor, so keys missing from the
 * JSON may leave fields at null or zero instead of the Kotlin defaults.
 */
@Keep
data class Result(

	@field:SerializedName("IconPath")
	val iconPath: String? = null,

	@field:SerializedName("Description")
	val description: String? = "",

	@field:SerializedName("SharedWithMe")
	val sharedWithMe: Boolean = false,

	@field:SerializedName("CanEditCredentials")
	val canEditCredentials: Boolean = false,

	@field:SerializedName("SecuredItemType")
	val securedItemType: String? = "",

	@field:SerializedName("Name")
	val name: String? = "",

	@field:SerializedName("IsShareable")
	val isShareable: Boolean = false,

	@field:SerializedName("SharedPermissions")
	var sharedPermissions: List<SharedPermissionsItem>?,

	@field:SerializedName("_RowKey")
	val RowKey: String? = "",

	@field:SerializedName("ItemKey")
	val itemKey: String? = "",

	@field:SerializedName("DisplayName")
	val displayName: String? = "",

	@field:SerializedName("Icon")
	val icon: String? = null,

	@field:SerializedName("SharedByMe")
	val sharedByMe: Boolean = false,

	@field:SerializedName("CanModifyItem")
	val canModifyItem: Boolean = false,

	@field:SerializedName("Tags")
	val tags: List<String>? = emptyList(),

	var imageUrl: String? = null,

	var customFieldsCount: Int = 0,

	var shareCount: Int = 0
)
