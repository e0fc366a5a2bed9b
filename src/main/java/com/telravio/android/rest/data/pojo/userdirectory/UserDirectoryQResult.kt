/*
 * Groups a directory answer into a group, a user and the roles query result; the roles value is
 * read from the lowercase JSON key "roles".
 */
package com.telravio.android.rest.data.pojo.userdirectory

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class UserDirectoryQResult(

    @field:SerializedName("Group")
    val group: Group?,

    @field:SerializedName("User")
    val user: User?,

    @field:SerializedName("roles")
    val roles: UserDirectoryQRoles?
)
