/*
 * Gson decodes a JSON query result into this: rows as ResultsItem, plus columns, counts and return
 * ID.
 */
package com.telravio.android.rest.data.pojo.userdirectory

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Results and columns have no default, so there is no no-arg constructor; Gson then skips these
 * defaults, leaving absent keys null, 0 or false.
 */
@Keep
data class Result(

	@SerializedName("FullCount")
	val fullCount: Int = 0,

	@SerializedName("IsAggregate")
	val isAggregate: Boolean = false,

	@SerializedName("Results")
	val results: List<ResultsItem>?,

	@SerializedName("ReturnID")
	val returnID: String = "",

	@SerializedName("Columns")
	val columns: List<ColumnsItem>?,

	@SerializedName("Count")
	val count: Int = 0
)
