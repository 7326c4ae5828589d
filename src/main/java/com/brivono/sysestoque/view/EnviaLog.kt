/*
 * Dumps the device's logcat output into a timestamped text file with a header (company, user,
 * device, app version), then offers it as an attachment through a send chooser. The send button
 * runs the permission check and then enviarLogFile, which calls createLogFile and builds an
 * ACTION_SEND intent from the file's FileProvider URI. The exit button and the back key both end
 * the whole process. createLogFile returns null when write permission is missing or any step
 * fails, and enviarLogFile shows an error message in that case.
 */
package com.brivono.sysestoque.view

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Window
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.brivono.sysestoque.model.dados.BancoDados
import app.util.deleteOldFiles
import com.brivono.sysestoque.R
import app.util2.DialogUtils
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.system.exitProcess

class EnviaLog : BaseActivity() {

    /**
     * Dismissed in onDestroy if it is set, so an open dialog is not left attached to a destroyed
     * window.
     */
    private var dialog: androidx.appcompat.app.AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Touching outside the window does not close it; the screen is left only through the exit
        // button or back, and both kill the process.
        setFinishOnTouchOutside(false)
        setContentView(R.layout.envia_log)
        findViewById<AppCompatButton>(R.id.btnEnviarLog).setOnClickListener {
            checkAndRequestPermission(
                getString(R.string.permissao_criar_log),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) {
                enviarLogFile()
            }
        }
        findViewById<AppCompatButton>(R.id.btnSair).setOnClickListener {
            killApplication()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        dialog?.dismiss()
    }

    /**
     * Back never just finishes the activity; it ends the process the same way the exit button
     * does.
     */
    override fun onBackPressed() {
        killApplication()
    }

    /**
     * The return type is Nothing, so callers know this never returns: the task is moved back, the
     * process kills itself by PID, and exitProcess(1) is the last step.
     */
    private fun killApplication(): Nothing {
        moveTaskToBack(true)
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(1)
    }

    /**
     * A thrown exception shows its message to the user, while a null result shows only the generic
     * text.
     */
    private fun enviarLogFile() {
        val file : File?
        try {
            file = createLogFile()
        } catch (e: Exception) {
            DialogUtils.showMessage(
                this,
                "Erro ao criar o log, por favor, reinicie o aplicativo.\n\n" + e.message
            )
            return
        }

        if (file == null) {
            DialogUtils.showMessage(this, "Erro ao criar o log, por favor, reinicie o aplicativo.")
            return
        }

        // The authority must match a provider declared as packageName + ".provider", or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.provider", file)

        val usuario = (application as ApplicationSysEstoque).loggedUser

        // An empty company name becomes "?" in the message body; the file header still writes the
        // raw value.
        val empresa = BancoDados.getNomeEmpresa(this).let {
            if(it.isEmpty()) "?" else it
        }

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "plain/text"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("suporte@empresa.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Arquivo de log SysEstoque")
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.putExtra(Intent.EXTRA_TEXT, "Arquivo de log anexado de ${usuario?.name} da empresa $empresa.")

        val chooser = Intent.createChooser(intent, "Enviar log para a EmpresaExemplo")

        // The chooser starts only if some activity can resolve the intent; otherwise nothing
        // happens and no message is shown.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(chooser)
        }
    }

    private fun createLogFile(): File? {

        // The runtime grant is checked only on API 23 and above; returning null here leads to the
        // generic error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }

        val appName = getString(R.string.app_name)
        // The stamp is fourteen digits, from year to second, so the names sort in creation order.
        // A second log made within the same second overwrites the first.
        val timeStamp = SimpleDateFormat("yyyyMMddHHmmss").format(Date())

        val directory =
            File(Environment.getExternalStorageDirectory(), "/EmpresaExemplo/" + appName)
        deleteOldFiles(directory)

        if (!directory.exists()) {
            directory.mkdirs()
        }
        var deviceName = Build.MODEL
        val manufacturer = Build.MANUFACTURER

        // The manufacturer is added only if the model does not already start with it, and the
        // check is case-sensitive. For example, "Tab 8" from "Maker" becomes "Maker Tab 8".
        if (!deviceName.startsWith(manufacturer))
            deviceName = manufacturer + " " + deviceName

        val filepath = "/" + timeStamp + ".txt"

        var process: Process? = null
        var writer: FileWriter? = null
        var isr: InputStreamReader? = null

        try {
            // -d dumps the current buffer and exits, so the read loop below reaches end of stream.
            // -v time prefixes each line with its timestamp.
            var cmds = "logcat -d -v time"

            // até a API 15 o logcat é filtrado por tags
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                // Keeps MyApp, dalvikvm and System.err at verbose level; *:s silences every other
                // tag.
                cmds = "logcat -d -v time MyApp:v dalvikvm:v System.err:v *:s"

            process = Runtime.getRuntime().exec(cmds)
            isr = InputStreamReader(process.inputStream)

            val versionCode = PackageInfoCompat.getLongVersionCode(
                packageManager.getPackageInfo(
                    packageName,
                    0
                )
            )
            val versionName = packageManager.getPackageInfo(packageName, 0).versionName

            val usuario = (application as ApplicationSysEstoque).loggedUser

            val logf = File(directory, filepath)
            writer = FileWriter(logf)

            writer.write(appName)
            writer.write("\nEmpresa: " + BancoDados.getNomeEmpresa(this))
            writer.write("\nCNPJ: " + BancoDados.getCnpj(this))
            writer.write("\nColaborador: " + usuario?.name)
            writer.write("\nAndroid version: " + Build.VERSION.SDK_INT)
            writer.write("\nDevice: $deviceName")
            writer.write("\nApp version: $versionName ($versionCode)")
            writer.write("\n\n")

            // Copies in chunks of at most 10000 chars until read returns -1 at the end of the
            // process output.
            val buffer = CharArray(10000)
            var len: Int

            do {
                len = isr.read(buffer, 0, 10000)

                if (len == -1)
                    break

                writer.write(buffer, 0, len)
            } while (true)

        } catch (e: Exception) {
            return null
        } finally {
            // Each close has its own try, so a failing writer close still lets the reader close
            // and the process be destroyed.
            if (writer != null)
                try {
                    writer.close()
                } catch (e: IOException) {
                }
            if (isr != null)
                try {
                    isr.close()
                } catch (ex: IOException) {
                }
            // Ends the dump process and closes its other streams.
            process?.destroy()
        }
        return File(directory, filepath)
    }

}
