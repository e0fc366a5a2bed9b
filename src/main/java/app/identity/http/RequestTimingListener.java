package app.identity.http;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

import jb.d0_2;
import jb.r_2;

import app.log.LogUtil;
import app.prefs.PrefUtils;

/**
 * Logs the time between e() and x() for a call. It clears the stored cloud-failure times once a
 * response whose h() is 200 arrives.
 */
class RequestTimingListener extends r_2 {

    private static final String TAG = "c";

    private Context context;

    private long startTimeNanos;

    RequestTimingListener(Context context) {
        this.context = context;
    }

    private String formatElapsedTime() {
        // For example, 1,500,000,000 ns elapsed gives "1.500 seconds".
        double elapsedSeconds = (double) (System.nanoTime() - startTimeNanos) / Math.pow(10, 9);
        return String.format(Locale.getDefault(), "%.3f seconds", elapsedSeconds);
    }

    @Override
    public void e(jb.e_2 call) {
        startTimeNanos = System.nanoTime();
    }

    @Override
    public void x(jb.e_2 call, d0_2 response) {
        LogUtil.info(TAG, "checkSpendTime->" + formatElapsedTime() + ", Response [" +  response.G().j() + "]: " + response.h());
        // The clear and broadcast happen only when a failure or shutdown time was recorded, so
        // routine successes send nothing.
        if ((PrefUtils.getLong2("PREF_FAILED_CONTACT_CLOUD_TIME", 0L) > 0L
                || PrefUtils.getLong2("PREF_SHUT_DOWN_TIME", 0L) > 0L)
                && response.h() == 200) {
            LogUtil.info(TAG, "remove failed contact cloud time");
            PrefUtils.setLong("PREF_FAILED_CONTACT_CLOUD_TIME", 0L);
            PrefUtils.setLong("PREF_SHUT_DOWN_TIME", 0L);
            Intent intent = new Intent("com.telravio.android.action.CONTACT_CLOUD_RESUMED");
            // Setting the package keeps the broadcast within this app.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
}
