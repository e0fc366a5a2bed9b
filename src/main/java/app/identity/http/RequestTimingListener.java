/*
 * Times each HTTP call of a client and resets the stored cloud-failure state on success. callStart
 * records a start time in this listener's single field, and responseHeadersEnd logs the elapsed
 * time from it. Once a 200 response arrives while either failure preference is set, both
 * preferences are zeroed and a resumed broadcast goes to this app only. This pairs with
 * IdentityHttpClient, which sets the failed-contact time.
 */
package app.identity.http;

import android.content.Context;
import android.content.Intent;

import java.net.HttpURLConnection;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Response;

import app.log.LogUtil;
import app.prefs.PrefUtils;

/**
 * Logs the time between callStart and responseHeadersEnd for a call. It clears the stored
 * cloud-failure times once a response whose code is 200 arrives.
 */
class RequestTimingListener extends EventListener {

    private static final String TAG = "c";

    private Context context;

    /**
     * One value per listener instance, overwritten by each callStart.
     */
    private long startTimeNanos;

    RequestTimingListener(Context context) {
        this.context = context;
    }

    private String formatElapsedTime() {
        // Nanoseconds divided by 10^9, so 1,234,000,000 ns is logged as "1.234 seconds".
        double elapsedSeconds = (double) (System.nanoTime() - startTimeNanos) / Math.pow(10, 9);
        return String.format(Locale.getDefault(), "%.3f seconds", elapsedSeconds);
    }

    @Override
    public void callStart(Call call) {
        startTimeNanos = System.nanoTime();
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        LogUtil.info(TAG, "checkSpendTime->" + formatElapsedTime() + ", Response [" +  response.request().url() + "]: " + response.code());
        // Either stored time being above 0 plus a 200 triggers the reset. Other 2xx codes leave
        // both times as they are. The broadcast goes out only when something was actually cleared.
        if ((PrefUtils.getLong("PREF_FAILED_CONTACT_CLOUD_TIME", 0L) > 0L
                || PrefUtils.getLong("PREF_SHUT_DOWN_TIME", 0L) > 0L)
                && response.code() == HttpURLConnection.HTTP_OK) {
            LogUtil.info(TAG, "remove failed contact cloud time");
            PrefUtils.setLong("PREF_FAILED_CONTACT_CLOUD_TIME", 0L);
            PrefUtils.setLong("PREF_SHUT_DOWN_TIME", 0L);
            Intent intent = new Intent("com.telravio.android.action.CONTACT_CLOUD_RESUMED");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
}
