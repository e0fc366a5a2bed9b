/*
 * Describes one column of a directory query result, read by Gson. It carries titles, a
 * description, a format, data-dictionary names, the owning table and its keys, a width and a
 * hidden flag.
 */
package com.telravio.android.rest.data.pojo.userdirectory

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor that Gson can use; an absent
 * IsHidden then stays false, and other absent keys stay null.
 */
@Keep
data class UserDirectoryQColumnsItem(

    @field:SerializedName("IsHidden")
    val isHidden: Boolean? = false,

    @field:SerializedName("TableName")
    val tableName: String? = null,

    @field:SerializedName("Type")
    val type: Int? = null,

    @field:SerializedName("Description")
    val description: String? = null,

    @field:SerializedName("Format")
    val format: String? = null,

    @field:SerializedName("DDName")
    val dDName: String? = null,

    @field:SerializedName("Title")
    val title: String? = null,

    @field:SerializedName("DDTitle")
    val dDTitle: String? = null,

    @field:SerializedName("TableKey")
    val tableKey: String? = null,

    @field:SerializedName("ForeignKey")
    val foreignKey: String? = null,

    @field:SerializedName("Width")
    val width: Int? = null,

    @field:SerializedName("Name")
    val name: String? = null
)
