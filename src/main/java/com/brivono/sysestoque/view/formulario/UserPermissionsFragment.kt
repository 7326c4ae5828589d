/*
 * Lets a user's six permission flags be viewed and changed with switches, then saved.
 * onActivityCreated takes the UserAccount from the arguments and copies its flags into the
 * switches. The save button copies the switch states back into that same object and starts
 * executeTransaction with this fragment as callback. execute sends the change through
 * EstoqueService and updates the application's edited and logged-in users. onError then shows the
 * error, or confirms and leaves the screen.
 */
package com.brivono.sysestoque.view.formulario

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import app.callbacks.TaskCallback
import app.util2.DialogUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.brivono.sysestoque.R
import app.estoque.remote.EstoqueService
import app.estoque.remote.UserAccount
import com.brivono.sysestoque.view.ApplicationSysEstoque

class UserPermissionsFragment : TransactionFragment(), TaskCallback, View.OnClickListener {

    private lateinit var usuario: UserAccount

    /**
     * Needs app.loggedUser to be set, since both of its uses apply !!. With no activity, nothing
     * is sent or updated.
     */
    override fun execute() {
        activity?.let{
            val app = it.application as ApplicationSysEstoque
            val service = EstoqueService(it)
            service.alterarUsuario(app.loggedUser!!, usuario)
            // editedUser always takes the edited user after a save.
            app.editedUser = usuario
            // the edited user is the current one: refresh it
            if (app.loggedUser!! == usuario){
                app.loggedUser = usuario
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<FloatingActionButton>(R.id.fab_salvar).setOnClickListener(this)

        arguments?.let {
            // The arguments must hold a UserAccount under key_usuario, or !! throws. With no
            // arguments at all, usuario is never assigned.
            usuario = it.getParcelable<UserAccount>(getString(R.string.key_usuario))!!

            requireView().findViewById<SwitchCompat>(R.id.switch_usuarios)
                .isChecked = usuario.isManager
            requireView().findViewById<SwitchCompat>(R.id.switch_estoque)
                .isChecked = usuario.isStockAdmin
            requireView().findViewById<SwitchCompat>(R.id.switch_preco)
                .isChecked = usuario.isPriceAdmin
            requireView().findViewById<SwitchCompat>(R.id.switch_ean)
                .isChecked = usuario.isEanAdmin
            requireView().findViewById<SwitchCompat>(R.id.switch_validade)
                .isChecked = usuario.isExpiryAdmin
            requireView().findViewById<SwitchCompat>(R.id.switch_referencia)
                .isChecked = usuario.isReferenceAdmin

        }
    }

    override fun onClick(view: View?) {
        // Only the save button is handled, matched by comparing against a fresh findViewById
        // result. The flags are written in place on usuario before the transaction starts, so
        // execute sends them.
        when (view) {
            requireView().findViewById<FloatingActionButton>(R.id.fab_salvar) -> {
                requireView().findViewById<SwitchCompat>(R.id.switch_usuarios)
                    .also{
                        usuario.isManager = it.isChecked
                    }
                requireView().findViewById<SwitchCompat>(R.id.switch_estoque)
                    .also{
                        usuario.isStockAdmin = it.isChecked
                    }
                requireView().findViewById<SwitchCompat>(R.id.switch_preco)
                    .also{
                        usuario.isPriceAdmin = it.isChecked
                    }
                requireView().findViewById<SwitchCompat>(R.id.switch_ean)
                    .also{
                        usuario.isEanAdmin = it.isChecked
                    }
                requireView().findViewById<SwitchCompat>(R.id.switch_validade)
                    .also{
                        usuario.isExpiryAdmin = it.isChecked
                    }
                requireView().findViewById<SwitchCompat>(R.id.switch_referencia)
                    .also{
                        usuario.isReferenceAdmin = it.isChecked
                    }

                executeTransaction(this, R.string.aguarde)
            }
        }
    }

    override fun onError(e: Exception?) {
        // A null exception marks success: the code confirms, then onBackPressed leaves the screen.
        if (e != null)
            showError("erro ao salvar o usuário", e)
        else{
            DialogUtils.showMessage(requireActivity(), "Usuário salvo com sucesso!")
            activity?.onBackPressed()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // setRetainInstance(true) keeps this instance, and with it usuario, across activity
        // recreation.
        setRetainInstance(true)
        return inflater.inflate(R.layout.usuario, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
