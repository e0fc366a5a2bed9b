/*
 * Wraps a server reply about one secured item: error details (id, code, message, exception text),
 * a success flag and the parsed Result. It implements AdapterItemBase through an id whose setter
 * is private.
 */
package com.telravio.android.rest.data.pojo.alrovan

import androidx.annotation.Keep
import com.telravio.android.rest.data.AdapterItemBase
import com.google.gson.annotations.SerializedName

@Keep
data class SecureItem(
        @field:SerializedName("ErrorID")
        val errorID: String? = null,

        @field:SerializedName("IsSoftError")
        val isSoftError: Boolean = false,

        @field:SerializedName("Message")
        val message: String? = null,

        @field:SerializedName("success")
        val success: Boolean = false,

        @field:SerializedName("ErrorCode")
        val errorCode: Int? = null,

        @field:SerializedName("Exception")
        val exception: String? = null,

        @field:SerializedName("InnerExceptions")
        val innerExceptions: String? = null,

        @field:SerializedName("Result")
        val result: Result? = null,

        @field:SerializedName("MessageID")
        val messageID: String? = null,

        ) : AdapterItemBase {
        /**
         * Declared in the body, not the constructor, so it is left out of equals, hashCode, copy
         * and toString.
         */
        var credentials: Credentials? = null
        /**
         * Starts at 0, and the private setter means only code inside this class can change it.
         */
        override var id: Long = 0
                private set
}
