/*
 * Serializable holder pairing an optional name with string key-value attributes.
 */
package app.adapter

import java.io.Serializable

class ItemAttributes : Serializable {
    var name : String? = null
    var attributes : HashMap<String,String>? = null
}
