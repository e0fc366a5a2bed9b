/*
 * Pairs one decoded Row with an optional list of EntitiesItem, as Gson reads them from JSON.
 */
package com.telravio.android.rest.data.pojo.userdirectory

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ResultsItem(

	@SerializedName("Row")
	val row: Row,

	@SerializedName("Entities")
	val entities: List<EntitiesItem>?
)
