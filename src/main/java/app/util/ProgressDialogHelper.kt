/*
 * Shows and dismisses a single progress dialog keyed by one fixed tag. Because showProgressDialog
 * registers under that tag, dismissProgressDialog can find the dialog later, and a second show
 * replaces an earlier one.
 */
package app.util

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class ProgressDialogHelper private constructor() {
    companion object {
        private const val TAG = "PROGRESS_DIALOG"
        fun getTag(): String = TAG
        fun dismissProgressDialog(activity : AppCompatActivity ) {
            val manager = activity.supportFragmentManager;
            val fragment = manager.findFragmentByTag(getTag())
            // Does nothing when no DialogFragment is registered under the tag.
            if (fragment is DialogFragment) {
                fragment.dismiss()
            }
        }
        fun showProgressDialog(msg : String, supportFragmentManager: FragmentManager ){
            val progressDialog = ProgressDialogFragment()
            progressDialog.setMessage(msg)
            progressDialog.show(supportFragmentManager, getTag())
        }
    }
}
