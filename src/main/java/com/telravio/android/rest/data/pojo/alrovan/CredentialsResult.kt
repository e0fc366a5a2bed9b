/*
 * Gson-mapped Result object for Credentials, with short JSON keys and a nested CustomFieldsItem
 * list under "ce".
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class CredentialsResult(
  @SerializedName(value = "p") var p: String? = "",
  @SerializedName(value = "ce") var ce: List<CustomFieldsItem>?,
  @SerializedName(value = "e") val e: String? = null,
  @SerializedName(value = "u") val u: String? = "",
  @SerializedName(value = "ne") val ne: String? = null,
  @SerializedName(value = "n") var n: String? = null,
  @SerializedName(value = "skey") val secureKey: String? = "",
  @SerializedName(value = "iv") val vector: String? = "",
  var decrP: String? = ""
)
