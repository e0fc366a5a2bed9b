/*
 * Holds one custom field (a key, a value, a hidden flag and an extra cfv_e string) for Gson and
 * Java serialization.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson reads either the long names or the short alternates but writes only the long names; only
 * customFieldsValue can change after construction.
 */
@Keep
data class CustomFieldsItem(
    @SerializedName("CustomFields_Value", alternate = ["cfv"]) var customFieldsValue: String = "",
    @SerializedName("CustomFields_Key", alternate = ["cfk"]) val customFieldsKey: String = "",
    @SerializedName("CustomFields_IsHidden", alternate = ["cfh"]) val customFieldsIsHidden: Boolean = false,
    @SerializedName("cfv_e") val cfvE: String? = null
): Serializable
