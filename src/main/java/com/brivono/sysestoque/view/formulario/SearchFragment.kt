/*
 * A product search screen where the user either searches by text and filters or scans a barcode.
 * For a text search, onClick validates the input, saves it to the search history, copies the
 * spinner and checkbox choices into fields, hides the form, and runs the fragment itself as a
 * task. The task's execute reads those fields and fills products, and onError then restores the
 * form and opens Formulario for one result or ListaProduto for several. A barcode scan goes
 * through a camera permission check, then EscaneiaCodigo, then onActivityResult, and finally
 * EanLookupTask, which opens Formulario for the matched product.
 */
package com.brivono.sysestoque.view.formulario

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.brivono.sysestoque.R
import com.brivono.sysestoque.view.ApplicationSysEstoque
import com.brivono.sysestoque.view.EscaneiaCodigo
import com.brivono.sysestoque.view.Formulario
import com.brivono.sysestoque.view.ListaProduto

import com.brivono.sysestoque.R.id as ViewIds
import com.brivono.sysestoque.model.dados.BancoDados
import app.estoque.remote.EstoqueService
import app.estoque.remote.LabelEntry
import app.estoque.remote.LabelItem
import app.estoque.remote.LabelRecord

import app.callbacks.TaskCallback
import app.model.Product
import app.util2.DialogUtils
import app.util2.NetworkUtil

/**
 * The fragment is also the TaskCallback for the text search, so execute and onError here belong to
 * that search, while barcode lookups use the separate EanLookupTask.
 */
class SearchFragment : TransactionFragment(), View.OnClickListener, TaskCallback {
    /**
     * Lets onActivityResult recognise the result coming back from the scanner started in
     * startScanner.
     */
    private val scanRequestCode = 2
    /**
     * These three are null when the matching spinner is at position 0, meaning no filter. They are
     * set in onClick just before the task runs and read by execute.
     */
    private var selectedSupplier: LabelItem? = null
    private var selectedGroup: LabelEntry? = null
    private var selectedBrand: LabelRecord? = null
    private var dialog: AlertDialog? = null
    /**
     * Snapshot of the two checkboxes taken at click time and passed unchanged to
     * pesquisarProdutos.
     */
    private var positiveFilter = false
    private var negativeFilter = false
    /**
     * Assigned only by execute, so the success branch of onError relies on execute having
     * completed first.
     */
    private lateinit var products: ArrayList<Product>

    @Throws(Exception::class)
    override fun execute() {
        // Without an attached context the search stops with the restart message instead of
        // querying.
        val ctx = context ?: throw Exception(getString(R.string.erro_reinicie))
        val application = activity?.application as ApplicationSysEstoque
        val estoqueService = EstoqueService(ctx)
        val search = requireView().findViewById<AutoCompleteTextView>(ViewIds.autocompletePesquisa)
        // A null result from the service becomes an exception, so products is only ever given a
        // non-null list.
        products = estoqueService.pesquisarProdutos(
            search.text.toString(),
            selectedSupplier,
            selectedGroup, selectedBrand,
            positiveFilter,
            negativeFilter,
            application.warehouses
        )
            ?: throw Exception(getString(R.string.erro_reinicie))
    }

    override fun onStop() {
        super.onStop()
        dialog?.dismiss()
    }

    public override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.pesquisa, container, false)

    public override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val application = activity?.application as ApplicationSysEstoque
        // The adapters are built from the same application lists that onClick indexes, so spinner
        // position i maps to list element i.
        val supplierAdapter = ArrayAdapter(requireActivity(),
            android.R.layout.simple_spinner_item, application.suppliers)
        val groupAdapter = ArrayAdapter(
            requireActivity(),
            android.R.layout.simple_spinner_item, application.groups)
        val brandAdapter = ArrayAdapter(
            requireActivity(),
            android.R.layout.simple_spinner_item, application.brands)
        supplierAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        brandAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinSupplier = requireView().findViewById<Spinner>(ViewIds.spinnerFornecedor)
        spinSupplier.adapter = supplierAdapter
        val spinGroup = requireView().findViewById<Spinner>(ViewIds.spinnerGrupo)
        spinGroup.adapter = groupAdapter
        val spinBrand = requireView().findViewById<Spinner>(ViewIds.spinnerMarca)
        spinBrand.adapter = brandAdapter

        // resetando com valores padrao
        (requireView().findViewById<View>(ViewIds.radioPositivo) as CheckBox).isChecked = true
        (requireView().findViewById<View>(ViewIds.radioNegativo) as CheckBox).isChecked = true
        val eanSearch = requireView().findViewById<FloatingActionButton>(ViewIds.fabEan)
        eanSearch.setOnClickListener(this)
        val search = requireView().findViewById<FloatingActionButton>(ViewIds.fabPesquisa)
        search.setOnClickListener(this)
        val searchEditText = requireView().findViewById<AppCompatAutoCompleteTextView>(ViewIds.autocompletePesquisa)
        // Pressing Done on the keyboard goes through the same onClick path as the search button,
        // so validation and history saving still apply.
        searchEditText.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            //perform the action you want when the DONE button is pressed
            //for example call the onClick listener of your button
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onClick(requireView().findViewById<View>(ViewIds.fabPesquisa))
                return@setOnEditorActionListener true
            }
            false
        }
        val history: ArrayList<String>? = BancoDados.loadHistory(requireContext())
        showSearchHistory(history)
    }

    /**
     * Replaces the autocomplete adapter with the given list each time, which makes newly saved
     * entries show up. Does nothing while no context is attached.
     */
    private fun showSearchHistory(history: ArrayList<String>?) {
        context?.let {
            val autoComplete = ArrayAdapter(it, android.R.layout.simple_list_item_1, history)
            val searchEditText = requireView().findViewById<AppCompatAutoCompleteTextView>(ViewIds.autocompletePesquisa)
            searchEditText.setAdapter(autoComplete)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == scanRequestCode) {
            val scanResult = data?.getStringExtra(getString(R.string.ean))
            val barcodeFormatName = data?.getStringExtra(getString(R.string.formato_ean))
            // A missing or empty barcode produces a message, and no lookup is run.
            if (scanResult == null || scanResult.isEmpty()) {
                DialogUtils.showMessage(context, "Nenhum código foi encontrado!")
            } else {
                // The lookup uses its own callback object, so this fragment's onError, which
                // restores the form and reads products, is not involved.
                executeTransaction(
                    EanLookupTask(scanResult),
                    R.id.progress
                )
            }
        }
    }

    override fun onClick(button: View?) {
        // Both buttons first require a network connection; without one only the dialog is shown.
        if (!NetworkUtil.isNetworkConnected(requireActivity())) showNoInternetDialog() else {
            //opcoes do botoes
            if (button == requireView().findViewById<View>(ViewIds.fabEan)) {
                // startScanner is handed to checkAndRequestPermission together with the CAMERA
                // permission, so the scanner is launched through that check and never directly
                // from here.
                val permissionGranted = this::startScanner
                checkAndRequestPermission(getString(R.string.solicita_permissao),
                    android.Manifest.permission.CAMERA,
                    permissionGranted
                )
            } else if (button == requireView().findViewById<View>(ViewIds.fabPesquisa)) {
                val spinSupplier = requireView().findViewById<Spinner>(ViewIds.spinnerFornecedor)
                val supplierPos = spinSupplier.selectedItemPosition
                val spinGroup = requireView().findViewById<Spinner>(ViewIds.spinnerGrupo)
                val groupPos = spinGroup.selectedItemPosition
                val spinBrand = requireView().findViewById<Spinner>(ViewIds.spinnerMarca)
                val brandPos = spinBrand.selectedItemPosition
                val pesquisa = requireView().findViewById<AutoCompleteTextView>(ViewIds.autocompletePesquisa)
                val filter = pesquisa.text.toString()

                // validando campo Pesquisa ou a selecao do spinner
                if (filter.isEmpty() && supplierPos == 0 && groupPos == 0 && brandPos == 0) {
                    pesquisa.error = "Digite sua pesquisa!"
                } else {
                    // Wrapping this in run lets return@run skip only the history saving while the
                    // search continues below.
                    run {
                        //salvando o historico da pesquisa
                        if (filter.length > 1) {
                            val ctx = context ?: return@run
                            var history: ArrayList<String>? = BancoDados.loadHistory(ctx)
                            if (history == null) history = ArrayList()
                            if (history.contains(filter)) return@run
                            // At 100 entries the first entry is overwritten instead of appending,
                            // so the list stays at 100. For example, with 100 saved searches a new
                            // "parafuso" replaces history[0].
                            if (history.size == 100) history[0] = filter else history.add(filter)
                            BancoDados.saveHistory(ctx, history)
                            showSearchHistory(history)
                        }
                    }
                    val positive = requireView().findViewById<CheckBox>(ViewIds.radioPositivo)
                    positiveFilter = positive.isChecked
                    val negative = requireView().findViewById<CheckBox>(ViewIds.radioNegativo)
                    negativeFilter = negative.isChecked
                    val application = activity?.application as ApplicationSysEstoque
                    // Indexes the application lists at the spinner position itself, matching how
                    // the adapters were built. For example, groupPos 3 gives
                    // application.groups[3].
                    selectedGroup = if (groupPos > 0) application.groups[groupPos] else null
                    selectedSupplier = if (supplierPos > 0) application.suppliers[supplierPos] else null
                    selectedBrand = if (brandPos > 0) application.brands[brandPos] else null

                    // alterando o campo de pesquisa
                    val layoutSearch = requireView().findViewById<ConstraintLayout>(ViewIds.layoutPesquisa)
                    // The form and both buttons stay hidden while the search runs, and onError
                    // makes them visible again.
                    layoutSearch
                        .isVisible = false
                    val eanSearch = requireView().findViewById<FloatingActionButton>(ViewIds.fabEan)
                    eanSearch.isVisible = false
                    val search = requireView().findViewById<FloatingActionButton>(ViewIds.fabPesquisa)
                    search.isVisible = false
                    val progressBar = requireView().findViewById<ProgressBar>(ViewIds.progress)
                    progressBar.isVisible = true
                    // Runs this fragment as the task, so execute performs the query and onError
                    // handles the outcome.
                    executeTransaction(this, R.id.progress)
                }
            }
        }
    }

    /**
     * An inner class, so it can use the fragment's context, activity and message helpers. product
     * carries the result from execute to onError.
     */
    private inner class EanLookupTask(private val ean: String) : TaskCallback {
        private var product: Product? = null
        @Throws(Exception::class)
        override fun execute() {
            if (context == null) throw Exception("Erro, reinicie o aplicativo!")
            val application = activity?.application as ApplicationSysEstoque
            val ctx = requireContext()
            val estoqueService = EstoqueService(ctx)
            // A null product means no item matched this EAN in the application's warehouses.
            product = estoqueService.findProdutoByEan(ean, application.warehouses)
        }

        override fun onError(e: Exception?) {
            if (e == null) {
                // A null exception counts as a finished lookup. With no product it shows the
                // not-found message including the code; otherwise it passes the product under the
                // R.string.produto key to Formulario.
                if (product == null) showMessage("${getString(R.string.nenhum_produto)} com o código $ean") else {
                //preparando os parametros para o Formulario
                    val argumentos = Bundle()
                    argumentos.putParcelable(getString(R.string.produto), product)
                    val it = Intent(activity, Formulario::class.java)
                    it.putExtras(argumentos)
                    startActivityWithTransition(it)
                }
            } else showError("erro ao pesquisar por EAN", e)
        }
    }

    /**
     * Handles both outcomes of the text search and restores the form and buttons first in every
     * case.
     */
    override fun onError(ex: Exception?) {
        //voltando o estado dos botoes e progresso
        val layoutSearch = requireView().findViewById<ConstraintLayout>(ViewIds.layoutPesquisa)
        layoutSearch
            .isVisible = true
        val eanSearch = requireView().findViewById<FloatingActionButton>(ViewIds.fabEan)
        eanSearch.isVisible = true
        val search = requireView().findViewById<FloatingActionButton>(ViewIds.fabPesquisa)
        search.isVisible = true
        val progressBar = requireView().findViewById<ProgressBar>(ViewIds.progress)
        progressBar.isGone = true
        if (ex != null) {
            // An exception whose message equals the nenhum_produto string is shown as a plain
            // message; any other exception is shown as an error.
            if (ex.message == getString(R.string.nenhum_produto)) showMessage(ex.message!!) else showError("erro ao pesquisar produtos", ex)
        } else {
            //retorna sem dados
            if (products.isEmpty()) DialogUtils.showMessage(
                context,
                R.string.nenhum_produto
            ) else {
                //preparando os parametros para as proximas telas
                val tmp: Intent
                val argumentos: Bundle
                // Exactly one result opens the form directly; two or more go to the list. For
                // example, 3 products start ListaProduto with the whole list under key_produtos.
                if (products.size == 1) {
                    argumentos = Bundle()
                    argumentos.putParcelable(getString(R.string.produto), products[0])
                    tmp = Intent(activity, Formulario::class.java)
                } else {
                    argumentos = Bundle()
                    argumentos.putParcelableArrayList(getString(R.string.key_produtos), products)
                    tmp = Intent(activity, ListaProduto::class.java)
                }
                tmp.putExtras(argumentos)
                startActivityWithTransition(tmp)
            }
        }
    }

    /**
     * The scan result comes back to onActivityResult tagged with scanRequestCode.
     */
    private fun startScanner() {
        startActivityForResult(
            Intent(activity, EscaneiaCodigo::class.java),
            scanRequestCode
        )
    }
}
