/*
 * Gson model pairing an optional list of entities with one optional row.
 */
package com.telravio.android.rest.data.pojo.userdirectory

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * A JSON object missing either key leaves that property null.
 */
@Keep
data class UserDirectoryResultsItem(
    @SerializedName("Entities") val entities: List<UserDirectoryEntitiesItem>?,
    @SerializedName("Row") val roles: UserDirectoryQRow?
)
