/*
 * A dialog fragment that the user cannot cancel, showing a progress layout with a text label. The
 * label is read from the message field when the dialog is created, so setMessage must be called
 * before show. The show override first removes any fragment already registered under the same tag.
 */
package app.util

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.telravio.mdm.samsung.R

class ProgressDialogFragment : AppCompatDialogFragment() {
    private var message = ""
    fun setMessage(text : String) {
        message = text
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        val root: View = layoutInflater.inflate(R.layout.progress_bar_layout, null)

        // The layout must contain pbText; otherwise the !! throws.
        val text : TextView = root.findViewById<TextView>(R.id.pbText)!!
        text.setText(message)
        builder.setView(root)
        // This is set on the fragment, so back presses do not dismiss the dialog.
        setCancelable(false)
        return builder.create()
    }
    override fun show(manager: FragmentManager, tag: String?) {
        // drop a previous dialog shown under the same tag
        if (tag != null) {
            val prev: Fragment? = manager.findFragmentByTag(tag)

            if (prev != null ) {
                // The removal is committed before super.show adds the new fragment under the same
                // tag.
                manager.beginTransaction().remove(prev).commit()
            }
        }
        super.show(manager, tag)
    }
}
