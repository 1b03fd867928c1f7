package platform;

import android.app.Activity;
import android.os.Build;

/**
 * Platform checks that depend on the Android version.
 */
public final class PlatformUtils {
    private PlatformUtils() {
    }

    /**
     * While the activity plays in picture-in-picture, a new intent is not acted on, so the
     * playing channel stays as it is.
     */
    public static boolean shouldIgnoreNewIntent(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInPictureInPictureMode();
    }
}
