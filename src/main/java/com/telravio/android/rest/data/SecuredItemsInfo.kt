/*
 * Holds one secured item from a SecuredItems response. Gson fills the annotated fields from the
 * JSON keys. id, isSeeAllElement and imageUrl have no SerializedName, so they keep their defaults
 * unless code or a same-named key sets them.
 */
package com.telravio.android.rest.data

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

@Keep
class SecuredItemsInfo : AdapterItemBase {
    @SerializedName("CanModifyItem")
    var canModifyItem: Boolean? = null
    @SerializedName("Description")
    var description: String? = null
    @SerializedName("DisplayName")
    var displayName: String? = null
    @SerializedName("Icon")
    var icon: String? = null
    @SerializedName("IconPath")
    var iconPath: String? = null
    @SerializedName("IsShareable")
    var IsShareable: Boolean? = null

    @SerializedName("ItemKey")
    var itemKey: String? = null
    @SerializedName("Name")
    var name: String? = null
    @SerializedName("_RowKey")
    var rowKey: String? = null

    @SerializedName("SecuredItemType")
    var securedItemType: String? = null
    @SerializedName("SharedWithMe")
    var sharedWithMe: Boolean? = false
    @SerializedName("Tags")
    var tags = ArrayList<String>()
    /**
     * Code outside this class cannot change id, so it stays 0 unless this class or reflection sets
     * it.
     */
    override var id: Long = 0
        private set

    var isSeeAllElement: Boolean = false

    var imageUrl: String =""

}
