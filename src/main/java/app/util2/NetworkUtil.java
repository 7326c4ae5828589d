/*
 * Reports whether the device has an active network that is connected or still connecting, and
 * whether the platform is at API level 21 or higher.
 */
package app.util2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

@SuppressWarnings("unused")
public final class NetworkUtil {

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing connectivity service counts as offline.
        if(connectivityManager == null) return false;

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }
}
