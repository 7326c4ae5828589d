/*
 * Runs a camera barcode scanner that hands the first decoded code back to the calling activity as
 * a result, then finishes. The on/off state of the lock, flashlight and orientation-lock buttons
 * lives in each ImageButton's tag as a Boolean. Those tags get defaults in onCreate, are saved in
 * onSaveInstanceState and are re-applied in onResume after setupScanner starts the camera. Each
 * validar method flips its tag first and then applies the new state. So to re-apply a state,
 * onResume first inverts a true tag to false and lets the method flip it back. Locking the scanner
 * also forces the flash off and disables the flash button.
 */
package com.brivono.sysestoque.view

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageButton
import app.util.callWhenCameraReady
import app.util.enableFlash
import app.util.isFlashSupported
import app.util2.DialogUtils
import app.util2.OrientationUtil
import com.google.zxing.Result
import com.brivono.sysestoque.R
import me.dm7.barcodescanner.core.CameraUtils
import me.dm7.barcodescanner.zxing.ZXingScannerView

class EscaneiaCodigo : BaseActivity(), ZXingScannerView.ResultHandler {

    /**
     * Bundle keys for the three button tags, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private val lockKey = "is_locked"
    private val flashKey = "is_flash"
    private val orientationKey = "is_locked_orientation"

    /**
     * Sets the lock tag to true so that validarBloqueio flips it to false and takes the unlock
     * path, which resumes the preview and re-enables the flash button.
     */
    private fun forceUnlock() {
        val buttonLock = findViewById<ImageButton>(R.id.button_lock)
        buttonLock.tag = true
        validarBloqueio()
    }

    /**
     * Called from every onResume and paired with stopCamera in onPause, so the camera is reopened
     * each time the activity comes back.
     */
    private fun setupScanner() {
        val zxingScanner = findViewById<ZXingScannerView>(R.id.zxing_scanner)
        // When the camera reports no flash support, the flash button is removed from the layout.
        if (!zxingScanner.isFlashSupported(this)) {
            findViewById<ImageButton>(R.id.button_flashlight).visibility = View.GONE
        }
        findViewById<ZXingScannerView>(R.id.zxing_scanner).setResultHandler(this)
        // The manufacturer is matched case-insensitively, and only those devices get the looser
        // 0.5 aspect tolerance.
        if (Build.MANUFACTURER.equals("HUAWEI", true)) {
            findViewById<ZXingScannerView>(R.id.zxing_scanner).setAspectTolerance(0.5f)
        }
        findViewById<ZXingScannerView>(R.id.zxing_scanner).setBorderColor(Color.BLUE)
        findViewById<ZXingScannerView>(R.id.zxing_scanner).setLaserColor(Color.RED)
        findViewById<ZXingScannerView>(R.id.zxing_scanner).startCamera()
    }

    override fun handleResult(rawResult: Result?) {

        // A null result only shows an alert and returns without setting a result, so the activity
        // stays open.
        if (rawResult == null) {
            DialogUtils.showAlert(this, getString(R.string.unrecognized_code))
            return
        }

        Log.i(getString(R.string.app_name), "Conteúdo do código lido: ${rawResult.text}")
        Log.i(getString(R.string.app_name), "Formato do código lido: ${rawResult.barcodeFormat?.name}")

        findViewById<ZXingScannerView>(R.id.zxing_scanner).resumeCameraPreview(this)

        // Retornar o código lido para a activity
        val resultIntent = Intent().apply {
            // The extra keys come from string resources, so the receiving side must read them with
            // the same strings. The format is stored as the BarcodeFormat enum, which goes in as a
            // Serializable.
            putExtra(getString(R.string.ean), rawResult.text)
            putExtra(getString(R.string.formato_ean), rawResult.barcodeFormat)
        }
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * forceUnlock runs after super, so the preview is resumed and the flash button re-enabled
     * before the cancelled result is set.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        forceUnlock()
        setResult(Activity.RESULT_CANCELED, Intent());
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.zxing)

        // Inicializa o estado dos botões
        findViewById<ImageButton>(R.id.button_lock).tag =
            findViewById<ImageButton>(R.id.button_lock).tag as Boolean? ?: false
        findViewById<ImageButton>(R.id.button_flashlight).tag =
            findViewById<ImageButton>(R.id.button_flashlight).tag as Boolean? ?: false

        // Bloqueado
        findViewById<ImageButton>(R.id.button_lock_orientation).tag =
            findViewById<ImageButton>(R.id.button_lock_orientation).tag as Boolean? ?: true

        // Saved values replace the defaults. With the defaults, the orientation tag starts as
        // true, so the first onResume locks the screen to its current orientation.
        if (savedInstanceState != null) {
            findViewById<ImageButton>(R.id.button_lock).tag = savedInstanceState.getBoolean(lockKey)
            findViewById<ImageButton>(R.id.button_flashlight).tag = savedInstanceState.getBoolean(flashKey)
            findViewById<ImageButton>(R.id.button_lock_orientation).tag =
                savedInstanceState.getBoolean(orientationKey)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the camera started in setupScanner, then releases the instance CameraUtils
        // returns, if it is not null.
        findViewById<ZXingScannerView>(R.id.zxing_scanner).stopCamera()
        CameraUtils.getCameraInstance()?.release()
    }

    override fun onResume() {
        super.onResume()

        setupScanner()

        // Each true tag is set to false so that the following validar call flips it back to true
        // and re-applies its effect. For example, a flash tag of true becomes false, then
        // validarLuzflash makes it true and turns the flash on.
        if (findViewById<ImageButton>(R.id.button_flashlight).tag as Boolean) {
            findViewById<ImageButton>(R.id.button_flashlight).tag =
                !(findViewById<ImageButton>(R.id.button_flashlight).tag as Boolean)
            validarLuzflash()
        }

        // Lock runs after flash. If the lock is restored as on, validarBloqueio sets the flash tag
        // to true and validarLuzflash flips it to false, so the flash ends up off even when it was
        // restored as on.
        if (findViewById<ImageButton>(R.id.button_lock).tag as Boolean) {
            findViewById<ImageButton>(R.id.button_lock).tag =
                !(findViewById<ImageButton>(R.id.button_lock).tag as Boolean)
            validarBloqueio()
        }

        if (findViewById<ImageButton>(R.id.button_lock_orientation).tag as Boolean) {
            findViewById<ImageButton>(R.id.button_lock_orientation).tag =
                !(findViewById<ImageButton>(R.id.button_lock_orientation).tag as Boolean)
            validarBloqueioRotacao()
        }

    }

    /**
     * All three tags must already hold Booleans here, or the casts throw; onCreate gives each one
     * a value.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(
            lockKey, findViewById<ImageButton>(R.id.button_lock).tag as Boolean
        )
        outState.putBoolean(
            flashKey, findViewById<ImageButton>(R.id.button_flashlight).tag as Boolean
        )

        outState.putBoolean(
            orientationKey, findViewById<ImageButton>(R.id.button_lock_orientation).tag as Boolean
        )
    }

    /**
     * The View parameter is not read; its null default lets code call these toggles with no
     * argument.
     */
    fun validarBloqueio(v: View? = null) {

        findViewById<ImageButton>(R.id.button_lock).tag = !(findViewById<ImageButton>(R.id.button_lock).tag as Boolean)

        if (findViewById<ImageButton>(R.id.button_lock).tag as Boolean) {

            // Setting the tag to true before validarLuzflash makes that call flip it to false,
            // turning the flash off whatever its previous state.
            findViewById<ImageButton>(R.id.button_flashlight).tag = true
            validarLuzflash()
            findViewById<ZXingScannerView>(R.id.zxing_scanner).stopCameraPreview()
            findViewById<ImageButton>(R.id.button_lock).setImageResource(R.drawable.ic_lock_white_24dp)
            findViewById<ImageButton>(R.id.button_flashlight).setEnabled(false)

        } else {

            findViewById<ZXingScannerView>(R.id.zxing_scanner).resumeCameraPreview(this)
            findViewById<ImageButton>(R.id.button_lock).setImageResource(R.drawable.ic_lock_open_white_24dp)
            findViewById<ImageButton>(R.id.button_flashlight).setEnabled(true)

        }
    }

    /**
     * Locking fixes the screen to the orientation it has now; unlocking waits until the camera is
     * ready before allowing full-sensor rotation.
     */
    fun validarBloqueioRotacao(v: View? = null) {

        // alterna a trava da orientação
        findViewById<ImageButton>(R.id.button_lock_orientation).tag = !(findViewById<ImageButton>(R.id.button_lock_orientation).tag as Boolean)

        if (findViewById<ImageButton>(R.id.button_lock_orientation).tag as Boolean) {
            // Trava na orientação atual
            if (OrientationUtil.isPortrait(this)) OrientationUtil.lockPortrait(this) else OrientationUtil.lockLandscape(this)
            // Botão ativo
            findViewById<ImageButton>(R.id.button_lock_orientation)
                .setImageResource(R.drawable.ic_screen_rotation_lock_white_24dp)
        } else {
            // Esperar primeiro a camera para depois destravar a orientação
            findViewById<ZXingScannerView>(R.id.zxing_scanner).callWhenCameraReady {
                // The callback is moved onto the UI thread before requestedOrientation is changed.
                runOnUiThread {
                    // Quando a câmera estiver pronta desbloquear a orientação
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                }
            }
            // Botão inativo
            findViewById<ImageButton>(R.id.button_lock_orientation)
                .setImageResource(R.drawable.ic_screen_rotation_white_24dp)
        }
    }

    /**
     * Flips the flash tag and passes the new state to enableFlash, then sets the icon to match.
     */
    fun validarLuzflash(v: View? = null) {

        findViewById<ImageButton>(R.id.button_flashlight).tag =
            !(findViewById<ImageButton>(R.id.button_flashlight).tag as Boolean)

        if (findViewById<ImageButton>(R.id.button_flashlight).tag as Boolean) {
            findViewById<ZXingScannerView>(R.id.zxing_scanner).enableFlash(
                this,
                findViewById<ZXingScannerView>(R.id.zxing_scanner),
                true
            )
            // Botão ativo
            findViewById<ImageButton>(R.id.button_flashlight)
                .setImageResource(R.drawable.ic_flashlight_white_24dp)
        } else {
            findViewById<ZXingScannerView>(R.id.zxing_scanner).enableFlash(
                this,
                findViewById<ZXingScannerView>(R.id.zxing_scanner),
                false
            )
            // Botão inativo
            findViewById<ImageButton>(R.id.button_flashlight)
                .setImageResource(R.drawable.ic_flashlight_off_white_24dp)
        }
    }
}
