/*
 * Wraps the SecuredItems list. If the JSON omits it, reading securedItems throws.
 */
package com.telravio.android.rest.data

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
class AlroVanResult {
    @SerializedName("SecuredItems")
    lateinit var securedItems: List<SecuredItemsInfo>
}
