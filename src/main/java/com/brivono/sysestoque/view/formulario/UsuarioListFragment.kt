/*
 * Displays UserAccount entries in a vertical RecyclerView and opens FormularioUsuario for the
 * entry that is tapped or long-pressed. The list is restored from saved state under key_usuarios,
 * otherwise taken from the arguments under that same key, and written back there on save. Before
 * the form is launched, the row index is stored in ApplicationSysEstoque.editedPosition. On
 * resume, refreshAdapter pairs that index with editedUser to replace the row through
 * UserAdapter.replaceUser. There is no two-pane path: the form is always opened as a separate
 * activity.
 */
package com.brivono.sysestoque.view.formulario

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.ItemListener
import app.util2.RecyclerItemClickListener
import app.estoque.remote.UserAccount
import com.brivono.sysestoque.R
import com.brivono.sysestoque.view.ApplicationSysEstoque
import com.brivono.sysestoque.view.FormularioUsuario
import com.brivono.sysestoque.view.UserAdapter

/**
 * Lists user accounts. The tapped index goes to the application's editedPosition so the edited account
 * can replace that row after FormularioUsuario returns.
 */
class UsuarioListFragment : TransactionFragment(), ItemListener {
    /**
     * Handed to UserAdapter and indexed by the click handlers; set only in onActivityCreated.
     */
    private lateinit var usuarios: ArrayList<UserAccount>
    /**
     * Last tapped row index, which openUsuarioForm publishes as editedPosition.
     */
    private var position = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.my_recycler_view, container, false)
    }

    private fun openUsuarioForm(usuario: UserAccount) {
        val application = activity?.application as ApplicationSysEstoque
        // Set before launching, because refreshAdapter reads this index to place editedUser.
        application.editedPosition = position
        val extras = Bundle()
        // FormularioUsuario receives the account under key_usuario, the singular key, not the list
        // key key_usuarios.
        extras.putParcelable(getString(R.string.key_usuario), usuario)
        val intent = Intent(activity, FormularioUsuario::class.java)
        intent.putExtras(extras)
        startActivityWithTransition(intent)
    }

    override fun onResume() {
        super.onResume()
        // Coming back from FormularioUsuario resumes this fragment, which applies any pending
        // edited account.
        refreshAdapter()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList(getString(R.string.key_usuarios), usuarios)
    }

    /**
     * Runs only when the view exists and editedUser is set. It then resets editedUser to
     * null and editedPosition to -1, so the edit is applied once.
     */
    fun refreshAdapter() {
        val application = activity?.application as ApplicationSysEstoque
        if (view?.findViewById<RecyclerView>(R.id.recycler_view) != null
            && application.editedUser != null
        ) {
            val recyclerView =requireView().findViewById<RecyclerView>(R.id.recycler_view)
            val adapter = recyclerView.adapter as UserAdapter
            // For example, opening row 0 and returning with editedUser set replaces the first row.
            adapter.replaceUser(application.editedUser, application.editedPosition)
            application.editedUser = null
            application.editedPosition = -1
        }
    }

    override fun onItemClick(view: View, position: Int) {
        this.position = position
        openUsuarioForm(usuarios.get(position))
    }

    override fun onItemLongClick(view: View, position: Int) {
        this.position = position
        // A long press opens the form exactly as a tap does.
        openUsuarioForm(usuarios.get(position))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)

       requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(
            DividerItemDecoration(
                context, DividerItemDecoration.VERTICAL
            )
        )

       // Registering this fragment as listener routes row touches to onItemClick and
       // onItemLongClick.
       requireView().findViewById<RecyclerView>(R.id.recycler_view).addOnItemTouchListener(
            RecyclerItemClickListener(
                context,
               requireView().findViewById(R.id.recycler_view), this
            )
        )

        val layout_vertical = LinearLayoutManager(context)
        layout_vertical.orientation = RecyclerView.VERTICAL

        requireView().findViewById<RecyclerView>(R.id.recycler_view).setLayoutManager(layout_vertical)

        // Restore state if needed
        val key = getString(R.string.key_usuarios)
        // A saved list wins over the arguments. If neither holds one, the list is empty and the
        // empty message shows.
        usuarios = if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
            savedInstanceState.getParcelableArrayList(key)!!
        } else {
            val args = arguments
            args?.getParcelableArrayList(key) ?: arrayListOf()
        }

        context?.also { contexto ->
            requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter =
                com.brivono.sysestoque.view.UserAdapter(contexto, usuarios)
        }

        val empty = requireView().findViewById<TextView>(R.id.text_lista_vazia)
        // The empty message is shown only if usuarios has no items when the view is set up.
        empty.visibility = if (usuarios.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
