/*
 * Shared base for the app's activities: it shows alert, error and no-internet dialogs, starts
 * background requests as RequestTask instances and handles runtime permissions. executeTask calls
 * solicitarRegistro first. While BancoDados reports the device unregistered, that call starts a
 * registration task and returns it instead of the caller's task. The single task field keeps
 * whichever task started last, so onDestroy can cancel it. checkAndRequestPermission stores a
 * permission name and an action, and onRequestPermissionsResult runs that action when the matching
 * request comes back granted. Error dialogs can pass the error to composeErrorEmail, which builds
 * a support email with device and app details.
 */
package com.brivono.sysestoque.view

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.transition.Explode
import android.transition.Fade
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import app.callbacks.Payload
import app.callbacks.TaskCallback
import app.network.NetworkException
import app.util2.DialogUtils
import app.util2.NetworkUtil
import app.util2.RequestTask
import app.rpc.JsonParseException
import com.brivono.sysestoque.model.dados.BancoDados
import app.estoque.remote.UserAccount
import app.util.getScreenHeight
import app.util.getScreenWidth
import com.brivono.sysestoque.R
import com.brivono.sysestoque.view.dialog.AlertDialogFragment
import com.brivono.sysestoque.view.dialog.NoInternetDialogFragment
import java.io.Serializable

open class BaseActivity : AppCompatActivity(), Serializable {
    /**
     * Most recent task started by executeTask or solicitarRegistro; each new start overwrites it,
     * so onDestroy only reaches the last one.
     */
    private var task: RequestTask? = null
    /**
     * Set by checkAndRequestPermission and run from onRequestPermissionsResult; being lateinit, it
     * must be assigned before a result for permissionRequestCode arrives.
     */
    private lateinit var pendingAction: () -> Unit
    /**
     * When true, which is the default, executeTask checks registration before running the caller's
     * task; setRegistroRequired turns this off.
     */
    private var registroRequired = true
    /**
     * Decides whether onDestroy cancels a task that is still running.
     */
    private var taskCancelable = true
    /**
     * Permission last passed to checkAndRequestPermission; only the grant result for this name,
     * compared ignoring case, triggers pendingAction.
     */
    private var permissionName = ""

    companion object {
        /**
         * Tags the permission requests made here so that onRequestPermissionsResult ignores
         * results for other request codes.
         */
        private val permissionRequestCode = 465
    }

    fun showAlert(message: String) {
        showAlertDialog(message)
    }

    /**
     * Also used by showAlert, which passes no callback, so the confirm button then carries no
     * extra action.
     */
    private fun showAlertDialog(message: String, callback: AlertDialogFragment.ButtonCallback? = null) {
        val alertDialog = AlertDialogFragment()
        alertDialog.setMessage(message)
        alertDialog.setPositiveButton(R.string.entendi, callback)
        alertDialog.show(supportFragmentManager, "DialogAlert")
    }

    /**
     * Builds a plain-text email with the user, company, screen size, Android level and app
     * version, and opens a chooser for it only if some activity can handle ACTION_SEND.
     */
    private fun composeErrorEmail(message: String?, erro: Exception?) {
        val app = application as ApplicationSysEstoque
        val config = app.loggedUser
        // A missing or empty user name becomes ?, and the same applies to an empty company name
        // below.
        var login: String? = if (config != null) config.name else null
        if (login == null || login.isEmpty()) login = "?"
        var empresa = BancoDados.getNomeEmpresa(this)
        if (empresa.isEmpty()) empresa = "?"
        val deviceWidth = getScreenWidth(this).toString()
        val deviceHeight = getScreenHeight(this).toString()
        val pm = this.packageManager
        val pinfo: PackageInfo
        var version = 0L
        var appVersion = ""
        // If the package lookup throws, version stays 0 and appVersion stays empty, and the email
        // is still built.
        try {
            pinfo = pm.getPackageInfo(this.packageName, 0)
            version = PackageInfoCompat.getLongVersionCode(pinfo)
            appVersion = pm.getPackageInfo(this.packageName, 0).versionName
        } catch (ignored: PackageManager.NameNotFoundException) {
        }

        val modelo = Build.MODEL
        val fabricante = Build.MANUFACTURER
        // The manufacturer is prepended only when the model string does not already contain it, so
        // it is never repeated.
        val device = if (modelo.contains(fabricante)) modelo else "$fabricante $modelo"

        val iEmail = Intent(Intent.ACTION_SEND)
        iEmail.type = "text/plain"
        iEmail.putExtra(Intent.EXTRA_EMAIL, arrayOf("suporte@nortecode.example"))
        iEmail.putExtra(Intent.EXTRA_SUBJECT, "Olá Nortecode")
        iEmail.putExtra(Intent.EXTRA_TEXT, "Meu nome é $login da empresa $empresa. " +
                "Sou usuário do aplicativo SysMobile. Estou enviando um erro que ocorreu no app para análise.\n\n" +
                "Mensagem: $message\n\n" +
                "Erro: ${erro!!.message} \n\n" +
                "Device: $device \n" +
                "Device width: $deviceWidth \n" +
                "Device height: $deviceHeight \n" +
                "Android version: ${Build.VERSION.SDK_INT} \n" +
                "App version: $appVersion ($version)")
        val chooser = Intent.createChooser(iEmail, "Enviar erro para a Nortecode")
        if (iEmail.resolveActivity(packageManager) != null) {
            startActivity(chooser)
        }
    }

    /**
     * Shows a non-cancelable dialog whose text starts with Houve um plus descricao when that is
     * non-empty. When the exception has a message, the dialog offers a back button and a send
     * button that emails the error. When it has none, only an OK button appears, and confirming
     * does nothing extra.
     */
    open fun showErrorDialog(descricao: String?, exception: Exception?) {
        val erro = exception?.message
        val hasError = erro != null
        val msg = if (descricao != null && descricao.isNotEmpty()) "Houve um $descricao" else ""
        val message =
            if (msg.isNotEmpty()) "$msg\n\nEnvie o erro para o suporte:" else "Envie o erro para o suporte:"
        val alertDialog = AlertDialogFragment()
        alertDialog.setIconRes(R.drawable.ic_alert_circle_outline_black_24dp)
        alertDialog.isCancelable = false
        alertDialog.setTitle("Opa!")
        alertDialog.setMessage(message)
        alertDialog.setError(erro)
        if (hasError) alertDialog.setNegativeButton(R.string.voltar, null)
        alertDialog.setPositiveButton(
            if (hasError) R.string.enviar else R.string.ok,
            object : AlertDialogFragment.ButtonCallback {
                override fun onConfirm() {
                    // hasError implies exception is non-null, which the erro!! in composeErrorEmail
                    // depends on.
                    if (hasError) composeErrorEmail(descricao, exception)
                }
            }
        )
        alertDialog.show(supportFragmentManager, "DialogAlert")
    }

    /**
     * Shows NoInternetDialogFragment under that fragment's own tag.
     */
    protected fun showNoInternetDialog(view: View) {
        val dialog = NoInternetDialogFragment()
        dialog.show(supportFragmentManager, NoInternetDialogFragment.tag)
    }

    /**
     * Uses a scene transition animation when NetworkUtil reports Lollipop or later, and a plain
     * start otherwise.
     */
    protected fun startActivityWithTransition(intent: Intent) {
        if (NetworkUtil.isAtLeastLollipop()) {
            val activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(this)
            ContextCompat.startActivity(this, intent, activityOptions.toBundle())
        } else {
            startActivity(intent)
        }
    }

    /**
     * When registration is still pending, this returns the registration task and does not run
     * transacao. Otherwise it starts a RequestTask that shows mensagem and returns that task.
     */
    fun executeTask(transacao: TaskCallback, mensagem: String?): Payload? {
        if (registroRequired) {
            val json = solicitarRegistro()
            if (json != null)
                return json
        }
        task = RequestTask(
            this,
            transacao,
            mensagem,
            getString(R.string.app_name)
        )
        task?.execute()
        return task
    }

    fun setRegistroRequired(required: Boolean) {
        registroRequired = required
    }

    fun setTaskCancelable(cancelable: Boolean) {
        taskCancelable = cancelable
    }

    /**
     * Returns null when the device is already registered, so executeTask goes on. Otherwise it
     * marks registration as started and runs RegistroCallback in a RequestTask. A NetworkException
     * shows its message, opens Configuracoes and returns null, so executeTask then runs the
     * caller's task anyway.
     */
    protected fun solicitarRegistro(usuario: UserAccount? = null): Payload? {
        if (BancoDados.isRegistered(this)) return null

        return try {
            BancoDados.iniciarRegistro(this)
            task = RequestTask(this, RegistroCallback(usuario),
                getString(R.string.solicitando_registro), getString(R.string.app_name))
            task?.execute()
            task
        } catch (e: NetworkException) {
            DialogUtils.showMessage(this, e.message)
            startActivityWithTransition(Intent(this, Configuracoes::class.java))
            null
        }
    }

    /**
     * Does nothing if message or permission is null. Before Android M, or when the permission is
     * already granted, function runs at once. Otherwise the system request is made, preceded by a
     * non-cancelable dialog showing message whenever a rationale should be shown.
     */
    fun checkAndRequestPermission(message: String?, permission: String?, function: () -> Unit) {
        if (message == null || permission == null) return

        this.permissionName = permission
        this.pendingAction = function
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
            function.invoke()
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                val alertDialog = AlertDialogFragment()
                alertDialog.setTitle("Permissão")
                alertDialog.isCancelable = false
                alertDialog.setMessage(message)
                alertDialog.setPositiveButton(
                    R.string.entendi,
                    object : AlertDialogFragment.ButtonCallback {
                        override fun onConfirm() {
                            requestPermissions(arrayOf(permission), permissionRequestCode)
                        }
                    }
                )
                alertDialog.setNegativeButton(R.string.cancelar, null)
                alertDialog.show(supportFragmentManager, "DialogAlert")
            } else {
                requestPermissions(arrayOf(permission), permissionRequestCode)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These are set before super.onCreate so the window has its transitions before any content
        // is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.enterTransition = Explode()
            window.returnTransition = Fade()
        }
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a task whose status is RUNNING is cancelled, and only while taskCancelable is true;
        // its progress display is hidden as well.
        if (taskCancelable && task?.status == AsyncTask.Status.RUNNING) {
            task?.cancel(true)
            task?.hideProgress()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // position indexes grantResults in step with permissions, since the two arrays are
            // parallel.
            var position = 0
            for (permission in permissions) {
                if (permission.equals(permissionName, ignoreCase = true)) {
                    if (grantResults[position] == PackageManager.PERMISSION_GRANTED)
                        pendingAction.invoke()
                    else DialogUtils.showMessage(this, "Permissão negada!")
                }
                position++
            }
        }
    }

    /**
     * Callback for the registration task: execute runs the application's license check, and
     * onError handles the outcome.
     */
    private inner class RegistroCallback constructor(private val usuario: UserAccount?) : TaskCallback {
        override fun execute() {
            (application as ApplicationSysEstoque).checkLicense()
        }

        /**
         * A JsonParseException shows the erro_ip_porta message and opens Configuracoes, and any
         * other exception opens the error dialog. A null exception opens Registro, passing usuario
         * under the usuario string key when it is non-null.
         */
        override fun onError(e: Exception?) {
            if (e != null) {
                if (e is JsonParseException) {
                    DialogUtils.showMessage(baseContext, R.string.erro_ip_porta)
                    startActivityWithTransition(Intent(this@BaseActivity, Configuracoes::class.java))
                } else {
                    showErrorDialog("erro ao autenticar", e)
                }
            } else {
                val intent = Intent(this@BaseActivity, Registro::class.java)
                if (usuario != null)
                    intent.putExtra(getString(R.string.usuario), usuario)
                startActivityWithTransition(intent)
            }
        }
    }
}
