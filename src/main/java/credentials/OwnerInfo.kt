package credentials

import java.io.Serializable

/**
 * The user name and password of a password item, as edited by the credentials editor.
 */
data class OwnerInfo(var userName: String?, var password: String?) : Serializable
