package com.telravio.android.rest.data.pojo.userdirectory

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

// Paging, sorting and limit arguments for a user directory services query
@Keep
data class Args(
    // The number of items to be shown on each page
    @SerializedName("PageSize")
    val pageSize: Int = 100000,
    @SerializedName("Caching")
    val caching: Int = -1,
    @SerializedName("PageNumber")
    val pageNumber: Int = 1,
    @SerializedName("SortBy")
    val sortBy: String = "",
    @SerializedName("Limit")
    val limit: Int = 100000
)
