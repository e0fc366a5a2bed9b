/*
 * Holds one entity entry from the JSON response: its type, its key and whether that key is a
 * foreign key.
 */
package com.telravio.android.rest.data.pojo.userdirectory

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class EntitiesItem(

	@SerializedName("Type")
	val type: String? = null,

	@SerializedName("IsForeignKey")
	val isForeignKey: Boolean? = false,

	@SerializedName("Key")
	val key: String? = null
)
