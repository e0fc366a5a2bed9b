/*
 * Carries the roles query result: its rows, its column definitions, a returned ID, an aggregate
 * flag, and two separate counts read from Count and FullCount.
 */
package com.telravio.android.rest.data.pojo.userdirectory

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Results and Columns have no defaults, so no no-arg constructor exists, and an absent IsAggregate
 * can end up null rather than false.
 */
@Keep
data class UserDirectoryQRoles(

    @field:SerializedName("FullCount")
    val fullCount: Int? = null,

    @field:SerializedName("IsAggregate")
    val isAggregate: Boolean? = false,

    @field:SerializedName("Results")
    val results: List<UserDirectoryResultsItem>?,

    @field:SerializedName("ReturnID")
    val returnID: String? = null,

    @field:SerializedName("Columns")
    val columns: List<ColumnsItem>?,

    @field:SerializedName("Count")
    val count: Int? = null
)
