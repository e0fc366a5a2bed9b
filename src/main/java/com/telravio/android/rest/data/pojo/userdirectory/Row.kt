/*
 * Holds one record's text fields and the Everybody flag, each read by Gson from the JSON key in
 * its SerializedName.
 */
package com.telravio.android.rest.data.pojo.userdirectory

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor that Gson calls; absent keys
 * keep these defaults, null for each string and false for everybody.
 */
@Keep
data class Row(

	@SerializedName("Status")
	val status: String? = null,

	@SerializedName("Tenant")
	val tenant: String? = null,

	@SerializedName("Description")
	val description: String? = null,

	@SerializedName("StatusDisplay")
	val statusDisplay: String? = null,

	@SerializedName("Config")
	val config: String? = null,

	@SerializedName("DisplayName")
	val displayName: String? = null,

	@SerializedName("Service")
	val service: String? = null,

	@SerializedName("Everybody")
	val everybody: Boolean? = false,

	@SerializedName("directoryServiceUuid")
	val directoryServiceUuid: String? = null,

	@SerializedName("Name")
	val name: String? = null,

	@SerializedName("DisplayNameShort")
	val displayNameShort: String? = null,

	@SerializedName("EMail")
	val eMail: String? = null
)
