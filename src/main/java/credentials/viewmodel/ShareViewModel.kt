package credentials.viewmodel

import android.view.View

/**
 * The share screen's bound fields report focus changes here; SecureItemShareActivity implements
 * it.
 */
interface ShareViewModel {
    fun onFocusChange(view: View, hasFocus: Boolean)
}
