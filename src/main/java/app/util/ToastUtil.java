/*
 * Shows long-duration toasts from either a string resource id or literal text, logging the id or
 * text at debug level before each toast.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

import app.log.LogUtil;

public class ToastUtil {
    static String TAG="ToastUtil";
    public static void showLongToast(Context context, int resourceId) {
        LogUtil.debug(TAG, "Long: "+resourceId);
        Toast.makeText(context, resourceId, Toast.LENGTH_LONG).show();
    }
    public static void showLongToast(Context context, String content) {
        LogUtil.debug(TAG, "Long: "+content);
        Toast.makeText(context, content, Toast.LENGTH_LONG).show();
    }
}
