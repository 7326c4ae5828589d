/*
 * Holds stand-alone helpers that share no state. They delete files whose names start with a
 * yyyyMMdd date once those files pass a day limit, wait for a barcode scanner view to be shown,
 * and set its flash on devices that report one. The rest read the screen size from an Activity and
 * hide the soft keyboard.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.View
import android.view.inputmethod.InputMethodManager
import org.joda.time.DateTime
import org.joda.time.Days
import me.dm7.barcodescanner.zxing.ZXingScannerView
import java.io.File
import java.util.Calendar
import java.util.Date
import kotlin.concurrent.thread

/**
 * Deletes old files from the specified directory.
 * File names are expected to start with a yyyyMMdd date.
 *
 * @param dir The directory to delete old files from.
 * @param maxDays The number of days after which files should be deleted.
 */
fun deleteOldFiles(dir: File, maxDays: Int = 15) {

    if (!dir.isDirectory) {
        return
    }

    val list: Array<String>? = dir.list()
    // A null listing counts as empty, so the range 0..-1 runs no iterations.
    val size: Int = if (list == null) 0 else list.size
    var file: File;
    var filename: String;

    for (i in 0..(size - 1)) {

        // A name shorter than eight characters or with non-digits throws here, and the empty catch
        // skips that file; a failed deletion is skipped the same way.
        try {

            // Grabs the file name.
            filename = list!![i];

            val year = filename.substring(0, 4);
            val month = filename.substring(4, 6);
            val day = filename.substring(6, 8);

            val calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, Integer.parseInt(year));
            // Calendar months are zero-based, hence the minus one.
            calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));

            val fileDate = DateTime(calendar);

            val nowDate = DateTime(Date());

            // Only the date fields were set, so the calendar keeps the current time of day and the
            // gap counts whole days. With maxDays 15, a file 15 days old is kept and one 16 days
            // old is deleted.
            val duration = Days.daysBetween(fileDate, nowDate);

            // Delete files older than maxDays days.
            if (duration.days <= maxDays) {
                continue;
            }

            file = File(dir, filename);
            file.delete();

        } catch (e: Exception) {
        }
    }
}

fun ZXingScannerView.callWhenCameraReady(callback: () -> Unit) {
    // Checks isShown once a second on a new background thread, so the callback runs off the main
    // thread and only after the view is shown.
    thread {
        while (!isShown) {
            SystemClock.sleep(1000);
        }

        callback();
    }
}

fun ZXingScannerView.isFlashSupported(context: Context): Boolean {
    // Asks whether the device has a camera flash; the scanner view itself is not consulted.
    val pm: PackageManager = context.packageManager;
    return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
}

fun ZXingScannerView.enableFlash(context: Context, scannerView: ZXingScannerView, enable: Boolean) {
    if (scannerView.isFlashSupported(context)) {
        scannerView.setFlash(enable);
    }
}

fun getScreenWidth(context: Context): Int {
    // The context must be an Activity, or the cast throws ClassCastException; the result is in
    // pixels of the default display.
    val displayMetrics = DisplayMetrics();
    (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics);

    return displayMetrics.widthPixels;
}

fun getScreenHeight(context: Context): Int {
    val displayMetrics = DisplayMetrics();
    (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics);

    return displayMetrics.heightPixels;
}

fun Context.hideKeyboard(view: View) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
    imm.hideSoftInputFromWindow(view.windowToken, 0);
}
