/*
 * Gson target for a public key reply: the key, an encryption-enforced flag and a connector id,
 * each nullable with an empty or false default.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PublicKeyResponse(

	@field:SerializedName("PublicKey")
	val publicKey: String? = "",

	@field:SerializedName("EncryptionEnforced")
	val encryptionEnforced: Boolean? = false,

	@field:SerializedName("ConnectorId")
	val connectorId: String? = ""
)
