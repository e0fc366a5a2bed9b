package splash;

import android.app.Activity;
import android.os.Build;

/**
 * The system starting screen (Android 12 and later) of the screens that set the starting theme:
 * once the screen has drawn, the starting screen is removed without an exit animation.
 */
public final class StartupScreen {

    private StartupScreen() {
    }

    public static void install(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.getSplashScreen().setOnExitAnimationListener(view -> view.remove());
        }
    }
}
