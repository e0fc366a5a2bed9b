/*
 * Gson request body that carries a single appkey, empty by default.
 */
package com.telravio.android.rest.data.pojo.webapps

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class WebAppFetchSeedInfoRequest(@SerializedName("appkey") val appkey: String = "")
