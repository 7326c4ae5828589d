/*
 * Shows Medicine objects in a vertical RecyclerView. A tap or long press opens the chosen product
 * in one of two places: the FormularioProdutoFragment already on screen in large landscape
 * layouts, or the Formulario activity otherwise. The list is read from saved state if present,
 * else from the fragment arguments, and is written back to saved state under the same key. Edits
 * return through ApplicationSysEstoque: opening a row stores its index there, and onResume calls
 * refreshAdapter, which puts editedProduct back at that index. produtos is lateinit and set only
 * in onActivityCreated, so the click handlers and onSaveInstanceState rely on that having run
 * first.
 */
package com.brivono.sysestoque.view.formulario

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.ItemListener
import app.model.Medicine
import app.util2.RecyclerItemClickListener
import com.brivono.sysestoque.R
import com.brivono.sysestoque.view.ApplicationSysEstoque
import com.brivono.sysestoque.view.Formulario
import com.brivono.sysestoque.view.ProductAdapter

/**
 * Lists products and opens one for editing. The tapped index is kept in the application's
 * editedPosition so the edited product can be put back at that row on return.
 */
class ProdutoListFragment : TransactionFragment(), ItemListener {
    /**
     * Passed to ProductAdapter, indexed by the click handlers and saved under key_produtos.
     */
    private lateinit var produtos: ArrayList<Medicine>
    /**
     * Index of the last tapped row, copied into editedPosition by openProdutoDetail.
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

    private fun openProdutoDetail(produto: Medicine) {
        val application = activity?.application as ApplicationSysEstoque
        // Must be set before the detail opens: refreshAdapter later uses this index to choose
        // which row to replace with editedProduct.
        application.editedPosition = position
        val extras = Bundle()
        // The product goes under the R.string.produto key, whether it is delivered as fragment
        // arguments or as intent extras.
        extras.putParcelable(getString(R.string.produto), produto)
        // In the large landscape layout the form sits beside the list in the same activity. The
        // existing fragment, found by tag, is rebound instead of starting a new activity.
        if (isLargeLandscapeLayout) {
            val formulario = fragmentManager?.findFragmentByTag(
                getString(R.string.fragment_produto)
            ) as FormularioProdutoFragment
            formulario.arguments = extras
            formulario.bindProduto(produto)
            val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
            // For example, product id 12 gives the subtitle "Produto nº 12".
            toolbar?.subtitle = "Produto nº " + produto.id
        } else {
            val intent = Intent(activity, Formulario::class.java)
            intent.putExtras(extras)
            startActivityWithTransition(intent)
        }
    }

    /**
     * True only when both boolean resources are true for the current configuration.
     */
    private val isLargeLandscapeLayout: Boolean
        get() = resources.getBoolean(R.bool.large_layout)
            &&
            resources.getBoolean(R.bool.land_layout)

    override fun onResume() {
        super.onResume()
        // Returning from Formulario passes through here, so this is where a pending edit reaches
        // the list.
        refreshAdapter()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written under key_produtos, the key onActivityCreated checks first.
        outState.putParcelableArrayList(getString(R.string.key_produtos), produtos)
    }

    /**
     * Does nothing until the view exists and editedProduct is set. Both values are cleared
     * afterwards, so a later resume does not apply the same edit twice.
     */
    fun refreshAdapter() {
        val application = activity?.application as ApplicationSysEstoque
        if (view?.findViewById<RecyclerView>(R.id.recycler_view) != null
            && application.editedProduct != null
        ) {
            val recyclerView =requireView().findViewById<RecyclerView>(R.id.recycler_view)
            val adapter = recyclerView.adapter as ProductAdapter
            // The row index is the one stored when the item was opened. For example, tapping row 3
            // and coming back with editedProduct set replaces the item at index 3.
            adapter.replaceProduct(application.editedProduct, application.editedPosition)
            application.editedProduct = null
            application.editedPosition = -1
        }
    }

    override fun onItemClick(view: View, position: Int) {
        this.position = position
        val produto = produtos.get(position)
        openProdutoDetail(produto)
    }

    override fun onItemLongClick(view: View, position: Int) {
        this.position = position
        // A long press does the same as a tap.
        val produto = produtos.get(position)
        openProdutoDetail(produto)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)

       requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(
            DividerItemDecoration(
                context, DividerItemDecoration.VERTICAL
            )
        )

       // This fragment is passed as the ItemListener, which is how touches reach onItemClick and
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
        val key = getString(R.string.key_produtos)
        // Saved state takes priority, so a recreated fragment keeps the list it had. With neither
        // saved state nor arguments, the list starts empty.
        produtos = if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
            savedInstanceState.getParcelableArrayList(key)!!
        } else {
            val args = arguments
            args?.getParcelableArrayList(key) ?: arrayListOf()
        }

        // The adapter is attached only when a context is available.
        context?.also { contexto ->
            requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter =
                ProductAdapter(contexto, produtos)
        }

        val empty = requireView().findViewById<TextView>(R.id.text_lista_vazia)
        // Visibility is decided once here from the initial list size. Replacements made later by
        // refreshAdapter do not update it.
        empty.visibility = if (produtos.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
