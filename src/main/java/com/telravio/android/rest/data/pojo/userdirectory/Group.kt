/*
 * Gson fills this from a JSON object, matching each field to its SerializedName key.
 */
package com.telravio.android.rest.data.pojo.userdirectory

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Columns and results have no default, so there is no no-arg constructor, and Gson leaves absent
 * keys null instead of using these defaults.
 */
@Keep
data class Group(
	@SerializedName("FullCount")
	val fullCount: Int? = 0,

	@SerializedName("IsAggregate")
	val isAggregate: Boolean? = false,

	@SerializedName("ReturnID")
	val returnID: String? = null,

	@SerializedName("Columns")
	val columns: List<UserDirectoryQColumnsItem>?,

	@SerializedName("Count")
	val count: Int? = null,

	@SerializedName("Results")
	val results: List<UserDirectoryResultsItem>
)
