/*
 * Header type and title with a mutable count; defaults are empty strings and zero.
 */
package app.device.model

data class AlroVanHeaderInfo
(
    val type: String = "",
    val title: String = "",
    var count: Int = 0
)
