package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.LogUtil;

/**
 * Receiver base: logs each broadcast under the subclass's name (tag) and hands it to
 * handleReceive.
 */
public abstract class BaseReceiver extends BroadcastReceiver {
    protected final String tag = getClass().getSimpleName();

    @Override
    public final void onReceive(Context context, Intent intent) {
        LogUtil.info(tag, "onReceive: " + (intent == null ? null : intent.getAction()));
        if (intent != null) {
            handleReceive(context, intent);
        }
    }

    public abstract void handleReceive(Context context, Intent intent);
}
