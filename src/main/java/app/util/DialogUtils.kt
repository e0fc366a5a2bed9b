/*
 * Builds and immediately shows platform alert dialogs that cannot be cancelled: a two-button
 * confirm dialog and a one-button message dialog. Both take an optional title, button texts and
 * listeners. A null or empty title is left off, and empty button text falls back to the system OK
 * or Cancel string. A null listener falls back to a private handler that only dismisses the
 * dialog.
 */
package app.util

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils

object DialogUtils {
    @JvmStatic
    fun showAlertDialog(
        context: Context,
        title: String?,
        message: String,
        positiveBtnListener: DialogInterface.OnClickListener,
        listener: DialogInterface.OnClickListener?,
        positiveText: String?,
        negativeText: String?
    ) {
        // Because setCancelable(false) is set, back presses and outside taps do not close the
        // dialog, so the only way out is a button press.
        val alertDialogBuilder = AlertDialog.Builder(context).setMessage(message).setCancelable(false)
        if (!TextUtils.isEmpty(title)) {
            alertDialogBuilder.setTitle(title)
        }
        // When no negative listener is given, the Cancel button just dismisses through
        // onCancelClick.
        val negativeListener = listener ?: DialogInterface.OnClickListener { dialogInterface, i ->
            onCancelClick(dialogInterface, i)
        }
        // TextUtils.isEmpty treats null and "" alike, so either one gives the system OK label.
        val positiveButtonText = if (TextUtils.isEmpty(positiveText)) context.getString(android.R.string.ok) else positiveText
        val negativeButtonText = if (TextUtils.isEmpty(negativeText)) context.getString(android.R.string.cancel) else negativeText
        alertDialogBuilder.setPositiveButton(positiveButtonText, positiveBtnListener).setNegativeButton(negativeButtonText, negativeListener).create().show()
    }

    @JvmStatic
    fun showMessageDialog(context: Context, title: String?, message: String, listener: DialogInterface.OnClickListener?, positiveText: String?) {
        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context).setMessage(message).setCancelable(false)
        if (!TextUtils.isEmpty(title)) {
            alertDialogBuilder.setTitle(title)
        }
        // When no listener is given, the single button only dismisses the dialog through
        // onOkClick.
        val positiveListener: DialogInterface.OnClickListener = listener ?: DialogInterface.OnClickListener { dialogInterface, i ->
            onOkClick(dialogInterface, i)
        }

        val positiveBtnText = if (TextUtils.isEmpty(positiveText)) context.getString(android.R.string.ok) else positiveText
        alertDialogBuilder.setPositiveButton(positiveBtnText, positiveListener)
        alertDialogBuilder.create().show()
    }

    private fun onOkClick(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }

    private fun onCancelClick(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }
}
