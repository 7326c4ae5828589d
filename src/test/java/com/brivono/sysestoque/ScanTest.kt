/*
 * Covers barcode scanning from the Menu. pressScan clicks the scan button and answers the camera
 * permission as the system would. scan runs the scanner activity on the intent the menu started,
 * then hands its result back. The tests check which product form, alert or toast follows. The last
 * test drives the scanner's flash, lock and orientation buttons, whose state shows in each
 * button's tag and drawable and must survive a recreation. Started intents are popped in order, so
 * each helper removes what it expects before the next check reads the queue.
 */
package com.brivono.sysestoque

import android.Manifest
import android.app.Application
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageButton
import com.brivono.sysestoque.view.EscaneiaCodigo
import com.brivono.sysestoque.view.Formulario
import com.brivono.sysestoque.view.Menu
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class ScanTest : SearchScreenTest() {

    /** Presses the scan button; answers the camera permission request as Android would. */
    private fun pressScan(menu: Menu, grant: Boolean) {
        // Checked before the click: the permission request, and the intents popped below, only
        // happen while the camera permission is not held.
        val asked = context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
        menu.findViewById<View>(R.id.fabEan).performClick()
        if (asked) {
            // Pops the permission screen from both started-intent queues, so that scan later finds
            // the scanner's intent first.
            shadowOf(menu).nextStartedActivityForResult // the system's permission screen
            shadowOf(menu).nextStartedActivity
            val request = shadowOf(menu).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
            // Granting at the application level makes later checks pass, so the next pressScan
            // skips this block.
            if (grant) shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
            val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // Delivers the answer with the same request code and permission list the menu asked
            // with.
            menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
        }
        idle()
    }

    /** Reads [code] in the scanner the menu started and hands its result back to the menu. */
    private fun scan(menu: Menu, code: String) {
        // The menu must have started EscaneiaCodigo for a result; the same intent is also popped
        // from the plain queue.
        val started = shadowOf(menu).nextStartedActivityForResult
        assertEquals(EscaneiaCodigo::class.java.name, started.intent.component!!.className)
        shadowOf(menu).nextStartedActivity
        val scanner = Robolectric.buildActivity(EscaneiaCodigo::class.java, started.intent).setup().get()
        // A decoded EAN-13 result finishes the scanner. Its result code and data are then
        // delivered to the menu as the answer to its request.
        scanner.handleResult(Result(code, null, null, BarcodeFormat.EAN_13))
        assertTrue(scanner.isFinishing)
        shadowOf(menu).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        idle()
    }

    @Test
    fun scannedCodeOpensItsProduct() {
        val menu = openMenu()
        pressScan(menu, grant = true)
        scan(menu, "7891000002964")
        val form = shadowOf(menu).nextStartedActivity
        assertEquals(Formulario::class.java.name, form.component!!.className)
        // The scanned EAN belongs to product 8, whose form the menu opens.
        assertEquals(8, form.produto().id)
    }

    @Test
    fun refusedCameraUnreadAndUnknownCodes() {
        val menu = openMenu()
        pressScan(menu, grant = false)
        assertEquals("Permissão negada!", ShadowToast.getTextOfLatestToast())
        // With the permission denied, the scanner is never started.
        assertNull(shadowOf(menu).nextStartedActivityForResult)
        // an unreadable frame keeps the scanner open with its alert
        val scanner = Robolectric.buildActivity(EscaneiaCodigo::class.java).setup().get()
        // A null result stands for an unread frame: the scanner stays open and shows an alert.
        scanner.handleResult(null)
        assertFalse(scanner.isFinishing)
        assertEquals("Código não reconhecido!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The permission is asked for again here, since the refusal left it unheld.
        pressScan(menu, grant = true)
        scan(menu, "7890000000000")
        // An unknown code starts nothing, and the menu's alert names that code.
        assertNull(shadowOf(menu).nextStartedActivity)
        assertEquals("Nenhum produto encontrado com o código 7890000000000", alertMessage(menu))
        pressScan(menu, grant = true)
        // An empty result still reaches the menu, which shows a toast.
        scan(menu, "")
        assertEquals("Nenhum código foi encontrado!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun flashLockAndOrientationToggles() {
        // Declares a camera flash so the flashlight button can be used.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val controller = Robolectric.buildActivity(EscaneiaCodigo::class.java).setup()
        var scanner = controller.get()
        // Both helpers read the current scanner variable, so after the recreation they look at the
        // new activity's views.
        fun button(id: Int) = scanner.findViewById<ImageButton>(id)
        // createdFromResId gives the drawable resource a button is showing.
        fun icon(id: Int) = shadowOf(button(id).drawable).createdFromResId
        // the orientation starts locked to the current one
        assertEquals(true, button(R.id.button_lock_orientation).tag)
        assertEquals(R.drawable.ic_screen_rotation_lock_white_24dp, icon(R.id.button_lock_orientation))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, scanner.requestedOrientation)

        // Turning the flash on sets the button's tag to true and swaps its icon.
        button(R.id.button_flashlight).performClick()
        assertEquals(true, button(R.id.button_flashlight).tag)
        assertEquals(R.drawable.ic_flashlight_white_24dp, icon(R.id.button_flashlight))

        // locking turns the flash off and disables it; unlocking enables it again
        button(R.id.button_lock).performClick()
        assertEquals(true, button(R.id.button_lock).tag)
        assertEquals(R.drawable.ic_lock_white_24dp, icon(R.id.button_lock))
        assertEquals(false, button(R.id.button_flashlight).tag)
        assertEquals(R.drawable.ic_flashlight_off_white_24dp, icon(R.id.button_flashlight))
        assertFalse(button(R.id.button_flashlight).isEnabled)
        button(R.id.button_lock).performClick()
        assertEquals(false, button(R.id.button_lock).tag)
        assertEquals(R.drawable.ic_lock_open_white_24dp, icon(R.id.button_lock))
        assertTrue(button(R.id.button_flashlight).isEnabled)

        // unlocking the orientation waits for the camera, then follows the sensor
        button(R.id.button_lock_orientation).performClick()
        assertEquals(false, button(R.id.button_lock_orientation).tag)
        assertEquals(R.drawable.ic_screen_rotation_white_24dp, icon(R.id.button_lock_orientation))
        // The sensor orientation is only applied once the camera is ready, so the loop polls for
        // up to 5 seconds, sleeping 20 ms and draining the looper each time.
        val until = System.currentTimeMillis() + 5000
        while (scanner.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR &&
            System.currentTimeMillis() < until) { Thread.sleep(20); idle() }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, scanner.requestedOrientation)

        // the states outlive a recreation
        button(R.id.button_lock).performClick()
        // recreate rebuilds the activity from its saved state, and the lock and orientation states
        // must come back from it.
        controller.recreate()
        scanner = controller.get()
        assertEquals(true, button(R.id.button_lock).tag)
        assertEquals(R.drawable.ic_lock_white_24dp, icon(R.id.button_lock))
        assertFalse(button(R.id.button_flashlight).isEnabled)
        assertEquals(false, button(R.id.button_lock_orientation).tag)
        assertEquals(R.drawable.ic_screen_rotation_white_24dp, icon(R.id.button_lock_orientation))
    }
}
