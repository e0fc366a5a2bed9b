/*
 * Tracks one AlertDialog in a static field shared by every subclass; closeDialog dismisses it only
 * while it is showing, then clears the field.
 */
package asynctask;

import android.app.AlertDialog;
import android.preference.Preference;

import app.log.LogUtil;

public abstract class AbstractDialogPreference  implements Preference.OnPreferenceClickListener{
    protected static AlertDialog dialog;

    public static void closeDialog(){
        LogUtil.debug("AbstractDialogPreference", "closeDialog" + "-begin");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog =null;
        }
        LogUtil.debug("AbstractDialogPreference", "closeDialog" + "-end");
    }
}
