/*
 * Gson request body wrapping Args with role, user and group filters and an optional list of
 * directory services.
 */
package com.telravio.android.rest.data.pojo.userdirectory

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * Filters left out default to empty strings, not null.
 */
@Keep
data class UsersQueryRequest(
    @SerializedName("Args") val args: Args,
    @SerializedName("roles") val roles: String = "",
    @SerializedName("user") val user: String = "",
    @SerializedName("directoryServices") val directoryServices: List<String>?,
    @SerializedName("group") val group: String = ""
)
