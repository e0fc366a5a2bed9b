package app.policy7;

import app.knox.ContainerManagerBase;
import app.knox.SeLinuxManagerHolder;
import app.log.LogUtil;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;

import com.telravio.mdm.samsung.R;

/**
 * The state of the Knox container that the agent manages, as the app screens need it, and its
 * removal from the settings screen. Container status 91 is active, -1 means no container.
 */
public final class KnoxContainerRemover {
    private static final String TAG = "KnoxContainerRemover";

    private KnoxContainerRemover() {
    }

    private static ContainerManagerBase container() {
        return SeLinuxManagerHolder.getInstance();
    }

    public static boolean isContainerActive() {
        return container().getContainerState() == 91;
    }

    /** 0 when apps in the container can be started, else the message (string id) to show. */
    public static int getContainerAccessibleCode() {
        int state = container().getContainerState();
        if (state == -1) {
            return R.string.appdetails_dialog_container_does_not_exist;
        }
        return state == 91 ? 0 : R.string.appdetails_dialog_container_not_accessible;
    }

    /** The name an app has inside the container, as the agent's start call takes it. */
    public static String containerPackageName(String packageName) {
        return packageName;
    }

    public static void removeContainer() {
        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            @BackgroundTask
            public void run() {
                int code = container().removeContainerCode();
                LogUtil.info(TAG, "remove container result " + code);
            }
        });
    }
}
