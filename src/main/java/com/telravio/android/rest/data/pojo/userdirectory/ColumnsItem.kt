/*
 * Describes one column of a user directory result: visibility, title, description, format, width,
 * DDName and DDTitle values, and its table and foreign keys. Gson fills each field from the
 * capitalized JSON key in its @SerializedName.
 */
package com.telravio.android.rest.data.pojo.userdirectory

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ColumnsItem(

	@SerializedName("IsHidden")
	val isHidden: Boolean? = false,

	@SerializedName("TableName")
	val tableName: String? = null,

	@SerializedName("Type")
	val type: Int? = 0,

	@SerializedName("Description")
	val description: String? = null,

	@SerializedName("Format")
	val format: String? = null,

	@SerializedName("DDName")
	val dDName: String? = null,

	@SerializedName("Title")
	val title: String? = null,

	@SerializedName("DDTitle")
	val dDTitle: String? = null,

	@SerializedName("TableKey")
	val tableKey: String? = null,

	@SerializedName("ForeignKey")
	val foreignKey: String? = null,

	@SerializedName("Width")
	val width: Int? = 0,

	@SerializedName("Name")
	val name: String? = null
)
