/*
 * Reads the current screen orientation from a context's resource configuration, and sets an
 * activity's requested orientation to lock or release it.
 */
package app.util2;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

@SuppressWarnings({"unused", "ConstantConditions"})
public final class OrientationUtil {

    private static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    // Each check compares against one value, so an undefined orientation makes isLandscape and
    // isPortrait both false.
    public static boolean isLandscape(Context context) {
        return getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context) {
        return getOrientation(context) == Configuration.ORIENTATION_PORTRAIT;
    }

    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // The sensor variants lock to one axis but still follow the sensor between its two directions,
    // such as either landscape side.
    public static void lockLandscape(Activity activity) {
        activity.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public static void lockPortrait(Activity activity) {
        activity.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
}
