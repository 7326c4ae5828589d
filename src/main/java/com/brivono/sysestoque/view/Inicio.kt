/*
 * Runs the login screen. onCreate shows the app version, hides the login form behind the logo and
 * runs the activity itself as a task. That task's execute pauses one second, and its onError swaps
 * the logo for the form. The enter button, or Done on the password keyboard, validates both fields
 * and, when online, runs LoginTask. LoginTask's execute logs in through EstoqueService and fetches
 * lookup lists into its own fields. Its onError then asks for registration, or on a null exception
 * stores the user and lists in ApplicationSysEstoque, opens Menu and queues the sync worker, or
 * otherwise shows the error.
 */
package com.brivono.sysestoque.view

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.pm.PackageInfoCompat
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.callbacks.TaskCallback
import app.model.Additive
import app.util2.NetworkUtil
import com.google.android.material.textfield.TextInputEditText
import com.brivono.sysestoque.R
import com.brivono.sysestoque.model.dados.BancoDados
import app.estoque.remote.EstoqueService
import app.estoque.remote.LabelEntry
import app.estoque.remote.LabelItem
import app.estoque.remote.LabelRecord
import app.estoque.remote.UserAccount

class Inicio : BaseActivity(), View.OnClickListener, TaskCallback {

    // Queues a one-time sync job that runs once a network connection is available
    private fun scheduleSync() {
        // The CONNECTED constraint makes WorkManager hold TrabalhoSincronizacao until a network is
        // available, even if the login screen is gone.
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        OneTimeWorkRequest.Builder(TrabalhoSincronizacao::class.java).run {
            setConstraints(constraints)
            // Tagging with the app name lets the queued work be looked up or cancelled by that tag
            // later.
            addTag(getString(R.string.app_name))
            build().also { workRequest ->
                WorkManager.getInstance().enqueue(workRequest)
                WorkManager.getInstance().getWorkInfoById(workRequest.id)
            }
        }
    }

    /**
     * This is the task started from onCreate. The one-second pause keeps the logo on screen before
     * onError reveals the login form.
     */
    override fun execute() {
        SystemClock.sleep(1000L)
    }

    override fun onClick(v: View) {
        // onEditorAction passes this same button, so pressing Done on the password field takes
        // exactly this path.
        if (v == findViewById<AppCompatButton>(R.id.button_entrar)) {
            with(findViewById<TextInputEditText>(R.id.edit_login)) {
                // Fixed admin credentials open the settings screen
                if (text.toString() == "admin" && this@Inicio.findViewById<TextInputEditText>(R.id.edit_senha).text.toString() == "admin") {
                    Intent(this@Inicio, Configuracoes::class.java).also { intent ->
                        this@Inicio.findViewById<TextInputEditText>(R.id.edit_login).setText(null)
                        this@Inicio.findViewById<TextInputEditText>(R.id.edit_senha).setText(null)
                        startActivityWithTransition(intent)
                    }
                    return
                }
                when {
                    text.toString().isEmpty() -> {
                        error = "Digite o login!"
                        requestFocus()
                    }
                    this@Inicio.findViewById<TextInputEditText>(R.id.edit_senha).text.toString().isEmpty() -> {
                        this@Inicio.findViewById<TextInputEditText>(R.id.edit_senha).apply {
                            error = "Digite a senha!"
                            requestFocus()
                        }
                    }
                    else -> {
                        // Offline, no task starts; the dialog is anchored on the logo image.
                        if (NetworkUtil.isNetworkConnected(this@Inicio)) executeTask(LoginTask(), getString(R.string.aguarde))
                        else showNoInternetDialog(this@Inicio.findViewById<AppCompatImageView>(R.id.image_logo))
                    }
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.inicio)
        findViewById<AppCompatButton>(R.id.button_entrar).setOnClickListener(this)
        setRegistroRequired(false)
        // Only IME_ACTION_DONE is consumed. Returning false for other actions leaves them to the
        // default keyboard handling.
        findViewById<TextInputEditText>(R.id.edit_senha).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        onClick(findViewById<AppCompatButton>(R.id.button_entrar))
                        return true
                    }
                    else -> return false;
                }
            }
        })
        try {
            // With versionName "1.2" and version code 34, the label reads "Versão 1.2 (34)". If
            // the package lookup throws, the label keeps its layout text.
            val versionCode = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
            val versionName: String? = packageManager.getPackageInfo(packageName, 0).versionName
            findViewById<AppCompatTextView>(R.id.text_versao).text = "Versão $versionName ($versionCode)"
        } catch (e: PackageManager.NameNotFoundException) {
        }
        // The screen starts as a splash: form hidden, logo shown, until this activity's onError
        // runs.
        findViewById<ConstraintLayout>(R.id.layout_login).visibility = View.GONE
        findViewById<View>(R.id.layout_exibi_logo).apply {
            visibility = View.VISIBLE
        }
        executeTask(this, null)
    }

    override fun onError(e: Exception?) {
        findViewById<ConstraintLayout>(R.id.layout_login).visibility = View.VISIBLE
        findViewById<View>(R.id.layout_exibi_logo).visibility = View.GONE
    }

    /**
     * execute fills these fields and onError reads them. A list stays empty when the application
     * already held one or when login stopped for registration.
     */
    private inner class LoginTask : TaskCallback {

        private var usuario: UserAccount? = null

        private var armazens = arrayListOf<Additive>()

        private var fornecedores = arrayListOf<LabelItem>()

        private var grupos = arrayListOf<LabelEntry>()

        private var marcas = arrayListOf<LabelRecord>()

        private val app = application as ApplicationSysEstoque

        override fun onError(e: Exception?) {
            findViewById<TextInputEditText>(R.id.edit_login).setText(null)
            findViewById<TextInputEditText>(R.id.edit_senha).setText(null)
            // The registration check comes before the exception check. A user returned by login on
            // an unregistered database therefore goes to solicitarRegistro whatever e holds.
            usuario.also { usuario ->
                if (null != usuario) {
                    if (!BancoDados.isRegistered(this@Inicio.baseContext)) {
                        solicitarRegistro(usuario)
                        return@also
                    }
                }
                if (null == e) {
                    usuario?.also { app.loggedUser = it }
                    // Only non-empty lists replace the application's copies, so a list skipped
                    // because it was already cached keeps its old value.
                    if (0 < armazens.size) {
                        app.setWarehouses(armazens)
                    }
                    if (0 < fornecedores.size) {
                        app.setSuppliers(fornecedores)
                    }
                    if (0 < grupos.size) {
                        app.setGroups(grupos)
                    }
                    if (0 < marcas.size) {
                        app.setBrands(marcas)
                    }
                    // This Menu is an activity class started by intent, not android.view.Menu.
                    Intent(baseContext, Menu::class.java).also { intent ->
                        startActivityWithTransition(intent)
                        // The sync job is queued only on this success path, after the user and
                        // lists are stored.
                        scheduleSync()
                    }
                } else {
                    // A message containing "Usuário inválido!" gets a plain alert with that text.
                    // Any other failure gets the generic authentication error dialog with the
                    // exception.
                    if (e.message?.contains("Usuário inválido!") == true) {
                        showAlert(e.message!!)
                    } else {
                        showErrorDialog("erro, durante a autenticação", e)
                    }
                }
            }
        }

        override fun execute() {
            val login = findViewById<TextInputEditText>(R.id.edit_login).text.toString()
            val senha = findViewById<TextInputEditText>(R.id.edit_senha).text.toString()
            EstoqueService(baseContext).run {
                // The returned user is kept even when null. A null user does not stop the grade
                // update and list fetches below.
                login(login, senha).also { user ->
                    this@LoginTask.usuario = user
                    // A logged-in user on an unprepared database must register first
                    if (null != user) {
                        if (!BancoDados.isRegistered(this@Inicio.baseContext)) {
                            // Leaving run here skips the grade update and every list fetch.
                            // onError then sees a non-null user and an unregistered database and
                            // asks for registration.
                            return@run
                        }
                    }
                }
                // Runs on every login that gets past the registration check, before any list is
                // fetched.
                atualizarEstoqueGrades()
                // Each list is fetched only when the application's copy is null or empty, so later
                // logins in the same process reuse the cached lists.
                if (app.warehouses.isNullOrEmpty()) {
                    this@LoginTask.armazens = listarArmazens()
                }
                if (app.suppliers.isNullOrEmpty()) {
                    this@LoginTask.fornecedores = listarFornecedores()
                }
                if (app.groups.isNullOrEmpty()) {
                    this@LoginTask.grupos = listarGrupos()
                }
                if (app.brands.isNullOrEmpty()) {
                    this@LoginTask.marcas = listarMarcas()
                }
            }
        }

    }

}
