/*
 * Gson reads a JSON result into this: nullable rows, columns, counts and return ID.
 */
package com.telravio.android.rest.data.pojo.userdirectory

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Results and columns lack defaults, so there is no no-arg constructor, and Gson decodes absent
 * keys to null rather than these defaults.
 */
@Keep
data class User(
	@SerializedName("FullCount")
	val fullCount: Int? = null,

	@SerializedName("IsAggregate")
	val isAggregate: Boolean? = false,

	@SerializedName("Results")
	val results: List<UserDirectoryResultsItem>?,

	@SerializedName("ReturnID")
	val returnID: String? = null,

	@SerializedName("Columns")
	val columns: List<ColumnsItem>?,

	@SerializedName("Count")
	val count: Int? = null
)
