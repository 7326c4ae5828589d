/*
 * Base fragment that gives subclasses alert dialogs, keyboard hiding, activity launches with scene
 * transitions, permission requests and background requests run through RequestTask. Before running
 * a request, executeTransaction makes sure the device is registered: if requestRegistration starts
 * a registration task, the requested transaction is dropped. The task field holds only the latest
 * RequestTask. requestRegistration and both executeTransaction overloads overwrite it, and
 * onDestroy cancels it if it is still running.
 */
package com.brivono.sysestoque.view.formulario

import android.content.Intent
import android.os.AsyncTask
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.callbacks.Payload
import app.callbacks.TaskCallback
import app.estoque.remote.UserAccount
import app.network.NetworkException
import app.util.hideKeyboard as hideKeyboardView
import app.util2.DialogUtils
import app.util2.NetworkUtil
import app.util2.RequestTask
import com.brivono.sysestoque.model.dados.BancoDados
import com.brivono.sysestoque.R
import com.brivono.sysestoque.view.BaseActivity
import com.brivono.sysestoque.view.ApplicationSysEstoque
import com.brivono.sysestoque.view.Configuracoes
import com.brivono.sysestoque.view.Registro
import com.brivono.sysestoque.view.dialog.AlertDialogFragment
import com.brivono.sysestoque.view.dialog.NoInternetDialogFragment
import java.io.Serializable

open class TransactionFragment : Fragment(), Serializable {
    /**
     * Only the most recent request is kept, so starting another one replaces the reference and
     * onDestroy can cancel only that last one.
     */
    private var task: RequestTask? = null
    /**
     * Nothing in this class sets this to false, so every executeTransaction call checks
     * registration first.
     */
    private var requiresRegistration = true

    private fun showAlertDialog(message: String, callback: AlertDialogFragment.ButtonCallback? = null) {
        val alertDialog = AlertDialogFragment()
        alertDialog.setMessage(message)
        alertDialog.setPositiveButton(R.string.entendi, callback)
        // Showing through parentFragmentManager needs the fragment to be attached, so a detached
        // fragment shows nothing.
        if (isAdded) alertDialog.show(parentFragmentManager, "DialogAlert")
    }

    protected fun showMessage(dialogMessage: String) {
        showAlertDialog(dialogMessage)
    }


    /**
     * requireActivity throws if the fragment is detached, and the cast assumes the host is a
     * BaseActivity.
     */
    protected fun showError(dialogMessage: String, e: Exception) {
        (requireActivity() as BaseActivity).showErrorDialog(dialogMessage, e)
    }

    protected fun showNoInternetDialog() {
        val dialogFragment = NoInternetDialogFragment()
        if (isAdded) dialogFragment.show(parentFragmentManager, NoInternetDialogFragment.tag)
    }

    protected fun hideKeyboard() {
        // Needs both a view and an attached activity, otherwise it does nothing.
        view?.let { v -> activity?.let { it.hideKeyboardView(v) } }
    }


    protected fun startActivityWithTransition(intent: Intent) {
        // On newer platforms the launch goes through the host activity with a scene transition
        // bundle, and nothing starts if the fragment is detached. Older platforms fall back to a
        // plain launch.
        val isAtLeastLollipop = NetworkUtil.isAtLeastLollipop()
        if (isAtLeastLollipop) {
            val activity = activity
            if (activity != null) {
                val options = ActivityOptionsCompat
                    .makeSceneTransitionAnimation(activity)

                // start the new activity
                ContextCompat.startActivity(activity, intent, options.toBundle())
            }
        } else {
            startActivity(intent)
        }
    }

    protected fun startActivityForResultWithTransition(intent: Intent, requestCode: Int) {
        val isAtLeastLollipop = NetworkUtil.isAtLeastLollipop()
        if (isAtLeastLollipop) {
            val activity = activity
            if (activity != null) {
                val options = ActivityOptionsCompat
                    .makeSceneTransitionAnimation(activity)

                // start the new activity for result
                ActivityCompat.startActivityForResult(
                    activity,
                    intent,
                    requestCode,
                    options.toBundle()
                )
            }
        } else {
            startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Returns null without running transacao when registration was just started, for example on an
     * unregistered device where requestRegistration returns its own task. It also returns null
     * when detached, since task becomes null.
     */
    protected fun executeTransaction(transacao: TaskCallback, mensagem: String): Payload? {
        if (requiresRegistration && requestRegistration() != null) return null
        task = activity?.let {
            RequestTask(it, transacao, mensagem, getString(R.string.app_name))
        }
        task?.execute()
        return task
    }

    /**
     * This overload hands the fragment itself and a progress bar id to RequestTask instead of a
     * message.
     */
    protected fun executeTransaction(transacao: TaskCallback, progressBarId: Int) {
        if (requiresRegistration && requestRegistration() != null) return
        task = RequestTask(this, transacao, progressBarId, getString(R.string.app_name))
        task!!.execute()
    }

    /**
     * Its execute asks the application to check the license. A non-null error is shown, while a
     * null one opens the Registro screen and forwards usuario when present.
     */
    private inner class RegistrationCallback internal constructor(private val usuario: UserAccount?) :
        TaskCallback {
        override fun execute() {
            (activity?.application as ApplicationSysEstoque).apply { checkLicense() }
        }

        override fun onError(e: Exception?) {
            if (e != null) {
                showError("erro ao procurar chave", e)
            } else {
                val intent = Intent(activity, Registro::class.java)
                if (usuario != null) intent.putExtra(getString(R.string.usuario), usuario)
                startActivityWithTransition(intent)
            }
        }

    }

    /**
     * Returns null when already registered, so callers go ahead, and also after a
     * NetworkException. Otherwise it returns the registration task it started.
     */
    protected fun requestRegistration(usuario: UserAccount? = null): Payload? {
        activity?.let { if (BancoDados.isRegistered(it)) return null }
        try {
            activity?.let {
                BancoDados.iniciarRegistro(it)
                task = RequestTask(
                    it, RegistrationCallback(usuario),
                    it.getString(R.string.solicitando_registro), it.getString(R.string.app_name)
                )
                task!!.execute()
            }
        } catch (e: NetworkException) {
            // On a NetworkException from the block above, the message is shown and the user is
            // sent to Configuracoes.
            DialogUtils.showAlert(activity, e.message)
            startActivityWithTransition(Intent(activity, Configuracoes::class.java))
            return null
        }
        return task
    }


    /**
     * Delegates to the host BaseActivity, which runs onGranted once the permission is available.
     */
    protected fun checkAndRequestPermission(message: String?, permission: String?, onGranted: () -> Unit) {
        (requireActivity() as BaseActivity).checkAndRequestPermission(message, permission, onGranted)
    }

    override fun onDestroy() {
        super.onDestroy()
        task?.let {
            // Cancelling with interruption and hiding the progress keeps a running request from
            // outliving the fragment with its progress still on screen.
            if (it.status == AsyncTask.Status.RUNNING) {
                it.cancel(true)
                it.hideProgress()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
