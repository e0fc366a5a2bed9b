package crash;

import android.app.Application;
import android.content.Intent;

import app.log.LogUtil;
import app.util.AppLockUtils;

import com.telravio.directcontrol.activity.SendLogActivity;

/**
 * Catches uncaught exceptions: the crash is logged, its time is kept (AppLockUtils), and the
 * send-log screen is opened in a new process before the previous handler ends this one.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    private Application application;
    private Thread.UncaughtExceptionHandler previousHandler;

    /**
     * Returns false when this process was started for the send-log screen of an earlier crash:
     * that screen handles it, and the rest of the application start is skipped.
     */
    public boolean handleCrash(Application application) {
        this.application = application;
        if (AppLockUtils.isCrashLogActivityRunning(application)) {
            return false;
        }
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        return true;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LogUtil.errorWithCause(TAG, "Uncaught exception in thread " + thread.getName(), throwable);
        AppLockUtils.setAppCrashTimestamp(System.currentTimeMillis());
        try {
            Intent intent = new Intent(application, SendLogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            application.startActivity(intent);
        } catch (RuntimeException e) {
            LogUtil.errorWithCause(TAG, "Cannot open the send-log screen", e);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
