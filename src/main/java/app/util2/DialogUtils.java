/*
 * Shows toasts for a text or a string resource, both for the long duration, and alerts that have a
 * single OK button.
 */
package app.util2;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Short messages as toasts, and alerts the user closes with OK.
 */
public final class DialogUtils {

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showMessage(Context context, @StringRes int message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Because the listener is null, OK only dismisses the dialog, and no action runs after the
     * alert closes.
     */
    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
