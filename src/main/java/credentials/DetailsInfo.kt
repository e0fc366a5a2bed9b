package credentials

import java.io.Serializable

/**
 * The notes of a secure item, as edited by the notes editor.
 */
data class DetailsInfo(var notes: String?) : Serializable
