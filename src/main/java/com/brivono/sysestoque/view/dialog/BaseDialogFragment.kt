/*
 * Ties background work to a dialog and makes sure the device is registered before any transaction
 * runs. executeTransaction first calls solicitarRegistro. When the device is unregistered, that
 * starts a registration RequestTask in place of the caller's one; otherwise the caller's
 * TaskCallback is started in a RequestTask. Whichever task starts is stored in currentTask, and
 * that is the task onDestroy may cancel. Clicks on R.id.button_cancelar dismiss the dialog.
 */
package com.brivono.sysestoque.view.dialog

import android.app.Dialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.fragment.app.DialogFragment
import app.network.NetworkException
import app.callbacks.Payload
import app.callbacks.TaskCallback
import app.util2.DialogUtils
import app.util2.OrientationUtil
import app.util2.RequestTask
import com.brivono.sysestoque.R
import com.brivono.sysestoque.view.BaseActivity
import com.brivono.sysestoque.view.ApplicationSysEstoque
import com.brivono.sysestoque.view.Configuracoes
import com.brivono.sysestoque.view.Registro
import com.brivono.sysestoque.model.dados.BancoDados
import app.estoque.remote.UserAccount

/**
 * Locks orientation while progress is shown, runs work through RequestTask, and cancels a running
 * task in onDestroy.
 */
open class BaseDialogFragment : DialogFragment(), View.OnClickListener {

    private var currentTask: RequestTask? = null
    /**
     * This flag is read in both onCreateDialog and onDestroy, so changing it between those calls
     * leaves the lock and the unlock unpaired.
     */
    var locksOrientation = false
    /**
     * It is never changed in this class, so every executeTransaction call checks registration
     * first.
     */
    private var checkRegistration = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // locksOrientation must be set before the dialog is created; it locks the activity to
        // whichever orientation it is in now.
        if (locksOrientation) {
            lockOrientation()
        }

        val dialog = super.onCreateDialog(savedInstanceState)
        // FEATURE_NO_TITLE has to be requested before the dialog's content is set, which is why it
        // is requested straight after creation.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    /**
     * The host is cast to BaseActivity, so any other host activity throws ClassCastException.
     */
    protected fun showError(dialogMessage: String, e: Exception) {
        (requireActivity() as BaseActivity).showErrorDialog(dialogMessage, e)
    }

    /**
     * The activity is locked to the orientation it has now, and nothing happens when no activity
     * is attached.
     */
    protected fun lockOrientation() {
        val activity = activity
        if (activity != null) {
            if (OrientationUtil.isPortrait(activity)) {
                OrientationUtil.lockPortrait(activity)
            }
            else {
                OrientationUtil.lockLandscape(activity)
            }
        }
    }

    protected fun unlockOrientation() {
        val activity = activity
        if (activity != null) {
            OrientationUtil.unlockOrientation(activity)
        }
    }

    /**
     * If registration was started, that task is returned and the caller's transaction does not run
     * on this call. If registration failed and solicitarRegistro returned null, the transaction
     * still runs.
     */
    protected fun executeTransaction(transacao: TaskCallback, mensagem: String?): Payload? {
        if (checkRegistration) {
            val registration = solicitarRegistro()
            if (registration != null) {
                return registration
            }
        }

        currentTask = RequestTask(requireActivity(), transacao, mensagem, getString(R.string.app_name)).also {
            it.execute()
        }
        return currentTask
    }

    /**
     * Returns null when the device is already registered or when a call in the try block throws
     * NetworkException; in the latter case it shows the message and opens Configuracoes. Otherwise
     * it returns the started registration task.
     */
    protected fun solicitarRegistro(user: UserAccount? = null): Payload? {
        if (BancoDados.isRegistered(requireActivity())) {
            return null
        }

        try {
            BancoDados.iniciarRegistro(requireActivity())
            currentTask = RequestTask(requireActivity(), RegistrationTransaction(user), getString(R.string.solicitando_registro), getString(R.string.app_name))
            currentTask?.execute()
            return currentTask
        }
        catch(e: NetworkException) {
            DialogUtils.showAlert(requireActivity(), e.message)
            startActivity(Intent(requireActivity(), Configuracoes::class.java))
        }
        return null
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.button_cancelar -> {
                dismiss()
            }
        }
    }

    override fun onDestroy() {
        if (locksOrientation) {
            unlockOrientation()
        }

        // Only a RUNNING task is cancelled and has its progress hidden; pending or finished tasks
        // are left alone.
        currentTask?.also { task ->
            if (task.status == AsyncTask.Status.RUNNING) {
                task.cancel(true)
                task.hideProgress()
            }
        }
        super.onDestroy()
    }

    /**
     * execute calls the application's checkLicense. onError shows a non-null exception through
     * showError. When onError gets null, it opens Registro instead, adding user under the
     * R.string.usuario key when one was given.
     */
    private inner class RegistrationTransaction(private val user: UserAccount?): TaskCallback {

        override fun execute() {
            val context = activity
            val app = context?.application as ApplicationSysEstoque
            app.checkLicense()
        }

        override fun onError(e: Exception?) {
            if (e != null) {
                showError("erro ao procurar chave", e)
            }
            else {
                val intent = Intent(activity, Registro::class.java)
                if (user != null) {
                    intent.putExtra(getString(R.string.usuario), user)
                }
                activity?.startActivity(intent)
            }
        }

    }

}
