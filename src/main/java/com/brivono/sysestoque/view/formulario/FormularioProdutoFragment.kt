/*
 * Shows one product in an edit form, locks or hides fields according to the application's
 * permission checks, and saves edits plus an optional stock movement through EstoqueService in a
 * background transaction. onActivityCreated sets up the views and then calls bindProduto, which
 * copies a Medicine into them. A tap on the fab validates the fields, writes them into produto,
 * and then either shows a stock preview (confirmarMovimento) or starts the transaction directly.
 * The fragment is itself the TaskCallback: execute makes the service calls, and onError(null)
 * handles success. GradesTask loads grades the same way, and produto is the state they all share.
 */
package com.brivono.sysestoque.view.formulario

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.santalu.maskara.widget.MaskEditText
import com.brivono.sysestoque.R
import com.brivono.sysestoque.view.ApplicationSysEstoque
import com.brivono.sysestoque.view.EscaneiaCodigo
import com.brivono.sysestoque.view.Formulario
import com.brivono.sysestoque.view.ListaGrade
import com.brivono.sysestoque.view.ListaProduto
import com.brivono.sysestoque.view.WebSNGPC
import com.brivono.sysestoque.view.dialog.AlertDialogFragment
import com.brivono.sysestoque.view.dialog.CalculatorDialog
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.callbacks.TaskCallback
import app.estoque.remote.EstoqueService
import app.model.Additive
import app.model.Medicine
import app.util2.DialogUtils
import app.util2.MoneyUtil
import com.santalu.maskara.Mask
import com.santalu.maskara.MaskChangedListener
import com.brivono.sysestoque.model.dados.BancoDados
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/** Formulário do produto: edição dos dados e movimentação de estoque. */
class FormularioProdutoFragment : TransactionFragment(), TaskCallback, View.OnClickListener {

    /**
     * The product being edited. It is assigned by bindProduto and by the product returned from the
     * grade list (request 123). onClick writes the form values into this same object before the
     * transaction, so it is what execute sends to the service. Handlers that read it without the
     * isInitialized check expect a product to have been bound.
     */
    lateinit var produto: Medicine
    /**
     * The primary text color, loaded in onActivityCreated before any field uses it. It is
     * reapplied to locked fields so their values keep the same color as the editable ones.
     */
    private var corTexto: Int = 0
    /**
     * Request code for the barcode scanner started by openBarcodeScanner. onActivityResult matches
     * it alongside 123, the grade list code.
     */
    private val requestScan = 2
    private var dialogAlerta: AlertDialog? = null

    /**
     * setHasOptionsMenu(true) lets this fragment take part in the host's options menu. The layout
     * is inflated without attaching it, as a fragment's onCreateView needs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.formulario, container, false)
    }

    /**
     * Setup order matters. Permission locks and module rules come first, then both spinner
     * adapters, then the product binding, then click listeners and grade loading. The stock
     * adapter must exist before bindProduto, because bindProduto selects position 0 and reads
     * selectedItem.
     */
    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

        // The non-null cast throws if the fragment has no activity or the application is not
        // ApplicationSysEstoque.
        val aplicacao = activity?.application as ApplicationSysEstoque

        corTexto = resources.getColor(R.color.primary_text)

        // These four fields (max discount, group, brand, section) are read-only for every user,
        // whatever permissions are set.
        requireView().findViewById<TextInputEditText>(R.id.edit_desconto_max).isEnabled = false
        requireView().findViewById<TextInputEditText>(R.id.edit_grupo).isEnabled = false
        requireView().findViewById<TextInputEditText>(R.id.edit_marca).isEnabled = false
        requireView().findViewById<TextInputEditText>(R.id.edit_secao).isEnabled = false

        requireView().findViewById<TextInputEditText>(R.id.edit_desconto_max).isFocusableInTouchMode = false
        requireView().findViewById<TextInputEditText>(R.id.edit_grupo).isFocusableInTouchMode = false
        requireView().findViewById<TextInputEditText>(R.id.edit_marca).isFocusableInTouchMode = false
        requireView().findViewById<TextInputEditText>(R.id.edit_secao).isFocusableInTouchMode = false

        requireView().findViewById<TextInputEditText>(R.id.edit_desconto_max).setTextColor(corTexto)
        requireView().findViewById<TextInputEditText>(R.id.edit_grupo).setTextColor(corTexto)
        requireView().findViewById<TextInputEditText>(R.id.edit_marca).setTextColor(corTexto)
        requireView().findViewById<TextInputEditText>(R.id.edit_secao).setTextColor(corTexto)

        // Without expiry permission, the date field is locked and its picker button is hidden. A
        // bias of 0.999 moves the field's layout to the end side of its horizontal constraints
        // once the button is gone.
        if (!aplicacao.isExpiryAdmin()) {
            requireView().findViewById<MaskEditText>(R.id.edit_validade).setEnabled(false)
            requireView().findViewById<MaskEditText>(R.id.edit_validade).isFocusableInTouchMode = false
            requireView().findViewById<MaskEditText>(R.id.edit_validade).setTextColor(corTexto)
            val expira = requireView().findViewById<TextInputLayout>(R.id.text_edit_validade)
            val expiraParams = expira.layoutParams as ConstraintLayout.LayoutParams
            expiraParams.horizontalBias = 0.999f
            expira.layoutParams = expiraParams
            requireView().findViewById<AppCompatImageButton>(R.id.button_validade).visibility = View.GONE
        }

        // Same pattern for the EAN: the field is locked and the scan button is hidden, so barcode
        // scanning is only reachable with EAN permission.
        if (!aplicacao.isEanAdmin()) {
            requireView().findViewById<TextInputEditText>(R.id.edit_ean).setEnabled(false)
            requireView().findViewById<TextInputEditText>(R.id.edit_ean).isFocusableInTouchMode = false
            requireView().findViewById<TextInputEditText>(R.id.edit_ean).setTextColor(corTexto)
            requireView().findViewById<AppCompatImageButton>(R.id.button_search_ean).visibility = View.GONE
            val eanLayout = requireView().findViewById<TextInputLayout>(R.id.text_edit_ean)
            val eanParams = eanLayout.layoutParams as ConstraintLayout.LayoutParams
            eanParams.horizontalBias = 0.999f
            eanLayout.layoutParams = eanParams
        }

        // Without price permission, both price fields and both calculator buttons are locked or
        // hidden. With it, the else branch lets the user tap the product name to see the cost
        // price.
        if (!aplicacao.isPriceAdmin()) {
            requireView().findViewById<TextInputEditText>(R.id.edit_preco1).setEnabled(false)
            requireView().findViewById<TextInputEditText>(R.id.edit_preco2).setEnabled(false)
            requireView().findViewById<TextInputEditText>(R.id.edit_preco1).isFocusableInTouchMode = false
            requireView().findViewById<TextInputEditText>(R.id.edit_preco2).isFocusableInTouchMode = false
            requireView().findViewById<TextInputEditText>(R.id.edit_preco1).setTextColor(corTexto)
            requireView().findViewById<TextInputEditText>(R.id.edit_preco2).setTextColor(corTexto)
            requireView().findViewById<AppCompatImageButton>(R.id.button_calc1).visibility = View.GONE
            requireView().findViewById<AppCompatImageButton>(R.id.button_calc2).visibility = View.GONE
            val preco1Layout = requireView().findViewById<TextInputLayout>(R.id.text_edit_preco1)
            val preco1Params = preco1Layout.layoutParams as ConstraintLayout.LayoutParams
            preco1Params.horizontalBias = 0.999f
            preco1Layout.layoutParams = preco1Params
            val preco2Layout = requireView().findViewById<TextInputLayout>(R.id.text_edit_preco2)
            val preco2Params = preco2Layout.layoutParams as ConstraintLayout.LayoutParams
            preco2Params.horizontalBias = 0.999f
            preco2Layout.layoutParams = preco2Params
        } else {
            // produto is read when the name is tapped, not here, so the message shows the cost of
            // whichever product is bound at that moment.
            requireView().findViewById<AppCompatTextView>(R.id.text_produto).setOnClickListener {
                DialogUtils.showMessage(
                    activity,
                    "Preço de custo: R$" + MoneyUtil.formatMoney(produto.costPrice)
                )
            }
        }

        // Only the reference field is locked here. Whether the registry search button shows is
        // decided by the module check below.
        if (!aplicacao.isReferenceAdmin()) {
            requireView().findViewById<MaskEditText>(R.id.edit_referencia).setEnabled(false)
            requireView().findViewById<MaskEditText>(R.id.edit_referencia).isFocusableInTouchMode = false
            requireView().findViewById<MaskEditText>(R.id.edit_referencia).setTextColor(corTexto)
        }

        // Without stock permission, the quantity is read-only, the grade button is hidden, and the
        // parent activity's movement-type spinner is hidden. refreshQuantidade later applies the
        // same isStockAdmin test, so it keeps the spinner hidden.
        if (!aplicacao.isStockAdmin()) {
            requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).setEnabled(false)
            requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).isFocusableInTouchMode = false
            requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).setTextColor(corTexto)
            requireView().findViewById<FloatingActionButton>(R.id.fab_grades).visibility = View.GONE
            hideParentSpinner()
        }

        // With no permission flag set, the save button is removed and the form becomes view-only.
        if (aplicacao.hasNoFlagSet()) {
            requireView().findViewById<FloatingActionButton>(R.id.fab).visibility = View.GONE
        }

        // The stored module is compared with the first entry of R.array.modulos. On a match, the
        // registry search and the product-type controls are hidden. For any other module, the
        // reference gets a numeric mask.
        val modulo = BancoDados.getModulo(requireContext())
        val modulos = resources.getStringArray(R.array.modulos)

        if (modulo == modulos[0]) {
            requireView().findViewById<AppCompatImageButton>(R.id.button_search).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.text_tipo_produto).visibility = View.GONE
            requireView().findViewById<AppCompatSpinner>(R.id.spinner_tipo_produto).visibility = View.GONE
            val referenciaLayout = requireView().findViewById<TextInputLayout>(R.id.text_edit_referencia)
            val referenciaParams = referenciaLayout.layoutParams as ConstraintLayout.LayoutParams
            referenciaParams.horizontalBias = 0.999f
            referenciaLayout.layoutParams = referenciaParams
        } else {
            // The pattern takes 13 digits (1+4+4+3+1) with separators. onClick saves unMasked, so
            // only the digits are stored, while the registry search sends the masked text.
            val formatador = Mask("#.####.####.###-#")
            val valueListener = MaskChangedListener(formatador)
            requireView().findViewById<MaskEditText>(R.id.edit_referencia).addTextChangedListener(valueListener)
            requireView().findViewById<MaskEditText>(R.id.edit_referencia).inputType = InputType.TYPE_CLASS_NUMBER
        }

        // The positions must follow the declaration order of Medicine.MedicineType. bindProduto
        // selects by type.ordinal, and onClick maps positions 1, 2 and 3 back to types, with
        // anything else becoming COMUM.
        val adapterTipo = ArrayAdapter(
            requireActivity(),
            android.R.layout.simple_spinner_item,
            arrayOf("Comum", "Medicamento", "Antibiótico", "Psicotrópico")
        )
        adapterTipo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<AppCompatSpinner>(R.id.spinner_tipo_produto).adapter = adapterTipo

        // The stock spinner lists the application's warehouses. Casts elsewhere in this class
        // treat each selected item as an Additive.
        val adapter = ArrayAdapter(
            requireActivity(),
            android.R.layout.simple_spinner_item,
            aplicacao.warehouses
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinnerEstoques = requireView().findViewById<AppCompatSpinner>(R.id.spinner_estoque)
        spinnerEstoques.adapter = adapter
        // Changing the stock shows the product's quantity for that stock, rounded by
        // roundToCents.
        spinnerEstoques.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // This reads produto, so a selection made while a product is bound shows that
            // product's quantity for the newly chosen stock.
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                val itemSelecionado = adapterView.getItemAtPosition(position) as? Additive
                requireView().findViewById<TextInputEditText>(R.id.edit_quantidade)
                    .setText(
                        MoneyUtil.roundToCents(
                            produto.getStockIn(itemSelecionado)
                        ).toString()
                    )
            }
            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }

        // Without arguments, only the placeholder text is shown and produto stays uninitialized.
        // That is why the grade block below checks isInitialized.
        if (arguments == null) {
            requireView().findViewById<AppCompatTextView>(R.id.text_nenhum_produto).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.layout_formulario).visibility = View.GONE
        } else {
            // A missing parcel gives null, and bindProduto then falls into its empty-state branch.
            val produtoRecebido = requireArguments().getParcelable<Medicine>(getString(R.string.produto))
            bindProduto(produtoRecebido)
        }

        // All seven buttons share one listener. onClick tells them apart by comparing the tapped
        // view with each button it looks up.
        requireView().findViewById<AppCompatImageButton>(R.id.button_calc1).setOnClickListener(this)
        requireView().findViewById<AppCompatImageButton>(R.id.button_calc2).setOnClickListener(this)
        requireView().findViewById<AppCompatImageButton>(R.id.button_search).setOnClickListener(this)
        requireView().findViewById<AppCompatImageButton>(R.id.button_search_ean).setOnClickListener(this)
        requireView().findViewById<AppCompatImageButton>(R.id.button_validade).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.fab_grades).setOnClickListener(this)

        // Reads produto, so it runs only when bindProduto assigned it above. Grades are loaded
        // in the background only when none are held yet. Otherwise the quantity state is refreshed
        // right away.
        if (this::produto.isInitialized && BancoDados.usaGrade(aplicacao)) {
            if (produto.grades.isNullOrEmpty()) {
                val mensagemCarregando = getString(R.string.aguarde)
                executeTransaction(GradesTask(), mensagemCarregando)
            } else {
                refreshQuantidade()
            }
        } else {
            // This branch runs when no product is bound or grades are not in use. It hides the
            // product-type controls and the grade button regardless of the module check above.
            requireView().findViewById<AppCompatTextView>(R.id.text_tipo_produto).visibility = View.GONE
            requireView().findViewById<AppCompatSpinner>(R.id.spinner_tipo_produto).visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.fab_grades).visibility = View.GONE
        }
    }

    /**
     * Runs as the transaction body. The product is saved only when some flag is set. The stock
     * movement runs only in pending mode and only for a product without grades. Both use
     * loggedUser, which must be non-null then. A non-numeric quantity or a missing stock
     * selection throws here and reaches onError.
     */
    override fun execute() {
        // If the fragment has no activity, the whole body is skipped and no service call is made.
        activity?.let {
            val aplicacao = it.application as ApplicationSysEstoque

            // The product update is sent for any permission flag. The stock movement below needs
            // isStockAdmin and an empty grade list.
            if (aplicacao.hasAnyFlagSet()) {
                val estoqueService = EstoqueService(it)
                estoqueService.editarProduto(aplicacao.loggedUser!!, produto)
            }

            if (aplicacao.isStockAdmin()) {
                if (produto.grades.isNullOrEmpty()) {
                    val tipo = this.getTipoMovimento()
                    val additive = requireView().findViewById<AppCompatSpinner>(R.id.spinner_estoque).selectedItem as? Additive
                    // The quantity is read again from the field. It is the same value that onClick
                    // validated and confirmarMovimento previewed.
                    val quantidade = requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).text.toString().toDouble()

                    val estoqueService = EstoqueService(it)
                    // The movement type comes from getTipoMovimento, so it is whatever the parent
                    // activity's spinner shows when the transaction runs.
                    estoqueService.movimentarEstoque(aplicacao.loggedUser!!, produto, additive!!, quantidade, tipo)
                }
            }

            // The warehouses' quantities are reset after the service calls.
            aplicacao.resetWarehouseQuantities()
        }
    }

    /**
     * On success, the quantity field is redrawn from produto for the selected stock and a message
     * is shown. A two-pane layout keeps this form open and refreshes the list; otherwise the
     * screen is closed with a back press.
     */
    override fun onError(e: Exception?) {
        if (e != null) {
            showError("erro ao salvar o produto", e)
        } else {
            val additive = requireView().findViewById<AppCompatSpinner>(R.id.spinner_estoque).selectedItem as? Additive
            requireView().findViewById<TextInputEditText>(R.id.edit_quantidade)
                .setText(MoneyUtil.roundToCents(produto.getStockIn(additive)).toString())
            DialogUtils.showMessage(requireContext(), "Produto salvo com sucesso!")
            if (isTwoPaneLayout()) {
                val application = activity?.application as ApplicationSysEstoque
                application.setEditedProduct(produto)
                // The cast to a non-null type throws if no ProdutoListFragment is registered under
                // the fragment_lista tag, so the two-pane layout needs that fragment present.
                val listaFragment = fragmentManager?.findFragmentByTag(getString(R.string.fragment_lista)) as ProdutoListFragment
                listaFragment.refreshAdapter()
            } else {
                activity?.onBackPressed()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        dialogAlerta?.dismiss()
    }

    /**
     * Returns the movement-type text from the parent activity's spinner. Any activity that is not
     * ListaProduto is cast to Formulario, and the cast throws for other hosts. Callers only use
     * the first character.
     */
    fun getTipoMovimento(): String {
        return if (activity is ListaProduto) {
            (activity as ListaProduto).getSelectedSpinnerItem()
        } else {
            (activity as Formulario).getSelectedSpinnerValue()
        }
    }

    /**
     * Builds a text preview of every stock after the movement and asks for confirmation. Only OK
     * starts the transaction. On cancel nothing is sent, but onClick has already written the form
     * values into produto.
     */
    private fun confirmarMovimento() {
        val tipo = this.getTipoMovimento()
        val additive = requireView().findViewById<AppCompatSpinner>(R.id.spinner_estoque).selectedItem as? Additive
        val quantidade = requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).text.toString().toDouble()

        // When the selected stock is not among the product's stocks, posicao is -1 and the
        // current quantity stays 0.0. The new entry is then listed first, ahead of the existing
        // ones.
        var posicao = produto.stocks.indexOf(additive)
        var quantidadeAtual = 0.0

        if (posicao > -1) {
            quantidadeAtual = produto.stocks[posicao].quantity
        }

        // Throws if the spinner has no Additive selected. The preview works on this copy, so
        // produto.stocks is not changed before the user confirms.
        val additiveSessao = Additive(additive?.id!!, additive.name)
        additiveSessao.quantity = quantidadeAtual

        var titulo = ""
        // tipo[0] throws on an empty string. With a current quantity of 10 and a typed 3: 'E'
        // gives 13, 'A' gives 3, 'S' gives 7. Any other letter leaves 10 and an empty title.
        when (tipo[0]) {
            'E' -> {
                additiveSessao.quantity = additiveSessao.quantity + quantidade
                titulo = "Confirma a entrada?"
            }
            'A' -> {
                additiveSessao.quantity = quantidade
                titulo = "Confirma o acerto?"
            }
            'S' -> {
                additiveSessao.quantity = additiveSessao.quantity - quantidade
                titulo = "Confirma a saída?"
            }
        }

        // The total adds the previewed stock to every other stock with a positive quantity.
        // Example: stocks A=5, B=0, C=-2 and an entrada of 4 into a new stock D list D=4.0 and
        // A=5.0, with a total of 9.0.
        var total = 0.0
        var mensagem = "O estoque será:\n\n"

        if (posicao < 0) {
            mensagem += additiveSessao.name + " = " + additiveSessao.quantity + "\n"
            total += additiveSessao.quantity
            for (estoque in produto.stocks) {
                if (estoque.quantity > 0) {
                    mensagem += estoque.name + " = " + estoque.quantity + "\n"
                    total += estoque.quantity
                }
            }
        } else {
            // For an existing stock, the preview replaces the matching entry in place, matched by
            // id, so the product's stock order is kept. The previewed entry is always listed, even
            // when it is zero or negative.
            for (estoque in produto.stocks) {
                if (estoque.id == additiveSessao.id) {
                    mensagem += additiveSessao.name + " = " + additiveSessao.quantity + "\n"
                    total += additiveSessao.quantity
                } else {
                    if (estoque.quantity > 0) {
                        mensagem += estoque.name + " = " + estoque.quantity + "\n"
                        total += estoque.quantity
                    }
                }
            }
        }

        // The total line is added only when the sum is positive.
        if (total > 0) {
            mensagem += "\nTotal dos estoques = $total"
        }

        // OK calls showAguarde, which runs execute. A null negative callback just closes the
        // dialog.
        val dialog = AlertDialogFragment()
        dialog.setTitle(titulo)
        dialog.setMessage(mensagem)
        dialog.setPositiveButton(R.string.ok, object : AlertDialogFragment.ButtonCallback {
            override fun onConfirm() {
                showAguarde()
            }
        })
        dialog.setNegativeButton(R.string.cancelar, null)
        dialog.show(parentFragmentManager, "DialogAlert")
    }

    /**
     * Runs this fragment's execute as the transaction, with the aguarde message. The outcome comes
     * back through onError.
     */
    private fun showAguarde() {
        executeTransaction(this, R.string.aguarde)
    }

    /**
     * Two panes need both the large and the landscape resource booleans to be true.
     */
    private fun isTwoPaneLayout(): Boolean {
        return resources.getBoolean(R.bool.large_layout) && resources.getBoolean(R.bool.land_layout)
    }

    /**
     * Only ListaProduto and Formulario hosts own the movement-type spinner. Other host types are
     * ignored here and in hideParentSpinner.
     */
    private fun showParentSpinner() {
        if (activity is ListaProduto) {
            (activity as ListaProduto).showSpinner()
        }
        if (activity is Formulario) {
            (activity as Formulario).showSpinner()
        }
    }

    private fun hideParentSpinner() {
        if (activity is ListaProduto) {
            (activity as ListaProduto).hideSpinner()
        }
        if (activity is Formulario) {
            (activity as Formulario).hideSpinner()
        }
    }

    /**
     * No grades, with the movement flag (pending mode), means the quantity is edited directly and
     * the parent spinner is shown. Otherwise quantity is read-only and the parent spinner is
     * hidden. The cast below throws if the stock spinner has no Additive selected.
     */
    private fun refreshQuantidade() {
        val saldoEditavel = produto.grades.isEmpty() && (activity?.application as ApplicationSysEstoque).isStockAdmin()

        if (saldoEditavel) {
            showParentSpinner()
        } else {
            hideParentSpinner()
        }

        requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).setEnabled(saldoEditavel)
        requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).isFocusableInTouchMode = saldoEditavel

        val adicional = requireView().findViewById<AppCompatSpinner>(R.id.spinner_estoque).selectedItem as Additive
        requireView().findViewById<TextInputEditText>(R.id.edit_quantidade)
            .setText(MoneyUtil.roundToCents(produto.getStockIn(adicional)).toString())
        requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).setTextColor(corTexto)
    }

    /**
     * A null argument clears every field, resets both spinners to position 0 and shows the
     * placeholder, leaving produto as it was. A non-null argument becomes produto and fills the
     * form.
     */
    fun bindProduto(medicamento: Medicine?) {
        if (medicamento == null) {
            requireView().findViewById<AppCompatTextView>(R.id.text_nenhum_produto).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.layout_formulario).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.text_produto).text = ""
            requireView().findViewById<TextInputEditText>(R.id.edit_ean).setText(null as CharSequence?)
            requireView().findViewById<TextInputEditText>(R.id.edit_preco1).setText(null as CharSequence?)
            requireView().findViewById<TextInputEditText>(R.id.edit_preco2).setText(null as CharSequence?)
            requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).setText(null as CharSequence?)
            requireView().findViewById<MaskEditText>(R.id.edit_validade).setText(null as CharSequence?)
            requireView().findViewById<TextInputEditText>(R.id.edit_desconto_max).setText(null as CharSequence?)
            requireView().findViewById<TextInputEditText>(R.id.edit_marca).setText(null as CharSequence?)
            requireView().findViewById<TextInputEditText>(R.id.edit_secao).setText(null as CharSequence?)
            requireView().findViewById<TextInputEditText>(R.id.edit_grupo).setText(null as CharSequence?)
            requireView().findViewById<MaskEditText>(R.id.edit_referencia).setText(null as CharSequence?)
            requireView().findViewById<AppCompatSpinner>(R.id.spinner_estoque).setSelection(0, true)
            requireView().findViewById<AppCompatSpinner>(R.id.spinner_tipo_produto).setSelection(0, true)
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.text_nenhum_produto).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.layout_formulario).visibility = View.VISIBLE
            this.produto = medicamento
            requireView().findViewById<AppCompatTextView>(R.id.text_produto).text = medicamento.normalizedName
            requireView().findViewById<TextInputEditText>(R.id.edit_ean).setText(medicamento.ean)
            requireView().findViewById<TextInputEditText>(R.id.edit_preco1).setText(medicamento.price1.toString())
            requireView().findViewById<TextInputEditText>(R.id.edit_preco2).setText(medicamento.price2.toString())
            // The stock spinner is reset to its first entry, so the quantity shown after binding
            // is the stock held in that first warehouse.
            requireView().findViewById<AppCompatSpinner>(R.id.spinner_estoque).setSelection(0, true)
            val additive = requireView()
                .findViewById<AppCompatSpinner>(R.id.spinner_estoque)
                .selectedItem as? Additive
            requireView().findViewById<TextInputEditText>(R.id.edit_quantidade)
                .setText(MoneyUtil.roundToCents(medicamento.getStockIn(additive)).toString())
            val expira = medicamento.expiryDate
            if (expira == null) {
                requireView().findViewById<MaskEditText>(R.id.edit_validade).setText(null as CharSequence?)
            } else {
                // dd/MM/yyyy always gives 10 characters. onClick's length check and its split on
                // '/' expect exactly this form.
                val formato = SimpleDateFormat("dd/MM/yyyy")
                requireView().findViewById<MaskEditText>(R.id.edit_validade).setText(formato.format(expira))
            }
            // The field is read-only, so the % suffix is never parsed back into the product.
            requireView().findViewById<TextInputEditText>(R.id.edit_desconto_max).setText(medicamento.maxDiscount.toString() + "%")
            requireView().findViewById<TextInputEditText>(R.id.edit_marca).setText(medicamento.normalizedBrand)
            requireView().findViewById<TextInputEditText>(R.id.edit_secao).setText(medicamento.normalizedSection)
            requireView().findViewById<TextInputEditText>(R.id.edit_grupo).setText(medicamento.normalizedGroup)
            requireView().findViewById<MaskEditText>(R.id.edit_referencia).setText(medicamento.reference)
            // Selecting by ordinal depends on the order of the type adapter built in
            // onActivityCreated.
            requireView().findViewById<AppCompatSpinner>(R.id.spinner_tipo_produto).setSelection(medicamento.type.ordinal, true)
            // Leaves grades non-null, because refreshQuantidade calls isEmpty() on it without
            // a null check.
            if (medicamento.grades == null) {
                medicamento.grades = ArrayList()
            }
        }
    }

    /**
     * Only RESULT_OK is handled. Cancelled scans and cancelled grade edits leave the form
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // 123 is the code fab_grades uses to open ListaGrade. The returned product
                // replaces produto, and the cast throws if no product came back. refreshQuantidade
                // then applies the new grade state.
                123 -> {
                    val produtoAtualizado: Medicine? = intent?.extras?.getParcelable(getString(R.string.produto))
                    produto = produtoAtualizado as Medicine
                    refreshQuantidade()
                }
                requestScan -> {
                    var codigoEan: String? = null
                    if (intent != null) {
                        codigoEan = intent.getStringExtra(getString(R.string.ean))
                        intent.getStringExtra(getString(R.string.formato_ean))
                    }
                    // A null or empty code leaves the EAN field as it was and only shows a
                    // message.
                    if (codigoEan.isNullOrEmpty()) {
                        DialogUtils.showMessage(context, "Nenhum código foi encontrado!")
                    } else {
                        requireView().findViewById<TextInputEditText>(R.id.edit_ean).setText(codigoEan)
                    }
                }
            }
        }
    }

    override fun onClick(view: View) {
        // Buttons are matched in order and only the first match runs. Every branch except the
        // registry search reads produto.
        if (view == requireView().findViewById<AppCompatImageButton>(R.id.button_calc1)) {
            // The calculator starts from the product's cost price and writes its result into
            // preço 1. The button_calc2 branch does the same for preço 2.
            val parametros = Bundle()
            // The two calculator branches differ only in the descricao value passed and the price
            // field that receives the result.
            parametros.putString(getString(R.string.descricao), "1")
            parametros.putDouble(getString(R.string.custo), produto.costPrice)
            val calc = CalculatorDialog(object : CalculatorDialog.OnResultListener {
                override fun onResult(valor: Double) {
                    requireView().findViewById<TextInputEditText>(R.id.edit_preco1).setText(valor.toString())
                }
            })
            calc.setArguments(parametros)
            calc.locksOrientation = true
            calc.show(parentFragmentManager, CalculatorDialog.dialogTag())
        } else if (view == requireView().findViewById<AppCompatImageButton>(R.id.button_calc2)) {
            val parametros2 = Bundle()
            parametros2.putString(getString(R.string.descricao), "2")
            parametros2.putDouble(getString(R.string.custo), produto.costPrice)
            val calc2 = CalculatorDialog(object : CalculatorDialog.OnResultListener {
                override fun onResult(valor: Double) {
                    requireView().findViewById<TextInputEditText>(R.id.edit_preco2).setText(valor.toString())
                }
            })
            calc2.setArguments(parametros2)
            calc2.locksOrientation = true
            calc2.show(parentFragmentManager, CalculatorDialog.dialogTag())
        } else if (view == requireView().findViewById<AppCompatImageButton>(R.id.button_search_ean)) {
            // The scanner opens only through checkAndRequestPermission for the camera. Its code
            // comes back to onActivityResult with requestScan.
            checkAndRequestPermission(getString(R.string.solicita_permissao), Manifest.permission.CAMERA) {
                openBarcodeScanner()
            }
        } else if (view == requireView().findViewById<AppCompatImageButton>(R.id.button_search)) {
            val registro = requireView().findViewById<MaskEditText>(R.id.edit_referencia)
            // An empty registry shows a field error and stops. Otherwise WebSNGPC gets the text as
            // displayed, including the mask's separators.
            if (registro.text.toString().isEmpty()) {
                registro.error = "Digite o registro!"
            } else {
                val intent = Intent(context, WebSNGPC::class.java)
                intent.putExtra(getString(R.string.reg_medicamento), registro.text.toString())
                startActivityWithTransition(intent)
            }
        } else if (view == requireView().findViewById<AppCompatImageButton>(R.id.button_validade)) {
            val calendario = Calendar.getInstance()
            // The picker starts at today when the product has no expiry date. Calendar and
            // DatePickerDialog both count months from zero, so the values pass through unchanged.
            val dataAtual = produto.expiryDate ?: Date()
            calendario.time = dataAtual
            val ano = calendario[Calendar.YEAR]
            val mes = calendario[Calendar.MONTH]
            val dia = calendario[Calendar.DAY_OF_MONTH]
            DatePickerDialog(
                requireActivity(),
                DatePickerDialog.OnDateSetListener { _, year, month, day ->
                    val novaData = GregorianCalendar(year, month, day).time
                    // The chosen date is stored in produto at once, before saving. When expiry
                    // permission lets onClick run its date step, the field text is parsed again on
                    // save.
                    produto.expiryDate = novaData
                    val formato = SimpleDateFormat("dd/MM/yyyy")
                    requireView().findViewById<MaskEditText>(R.id.edit_validade).setText(formato.format(produto.expiryDate))
                },
                ano,
                mes,
                dia
            ).show()
        } else if (view == requireView().findViewById<FloatingActionButton>(R.id.fab)) {
            val aplicacao = activity?.application as ApplicationSysEstoque

            // Quantity is checked only when it can be moved (stock permission and no grades). A
            // negative value is thrown into the same catch, so both "-1" and "abc" show the error
            // and stop the save.
            if (aplicacao.isStockAdmin()) {
                if (produto.grades.isNullOrEmpty()) {
                    try {
                        val saldo = requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).text.toString().toDouble()
                        if (saldo < 0) throw NumberFormatException()
                    } catch (e: NumberFormatException) {
                        requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).error = "Quantidade inválida!"
                        return
                    }
                }
            }

            // Checks stop at the first invalid field. Fields assigned to produto before that point
            // stay assigned, for example price1 when preço 2 fails.
            if (aplicacao.isPriceAdmin()) {
                try {
                    // Each price parses the raw field text. A non-numeric preço 1 stops before
                    // preço 2 is read.
                    val preco = requireView().findViewById<TextInputEditText>(R.id.edit_preco1).text.toString().toDouble()
                    produto.price1 = preco
                } catch (e: NumberFormatException) {
                    requireView().findViewById<TextInputEditText>(R.id.edit_preco1).error = "Preço 1 inválido!"
                    return
                }
                try {
                    val custo = requireView().findViewById<TextInputEditText>(R.id.edit_preco2).text.toString().toDouble()
                    produto.price2 = custo
                } catch (e: NumberFormatException) {
                    requireView().findViewById<TextInputEditText>(R.id.edit_preco2).error = "Preço 2 inválido!"
                    return
                }
            }

            // With expiry permission, an empty unmasked value clears the date. A text shorter than
            // 10 characters counts as incomplete.
            if (aplicacao.isExpiryAdmin()) {
                val expira = requireView().findViewById<MaskEditText>(R.id.edit_validade)
                if (expira.unMasked.isEmpty()) {
                    produto.expiryDate = null
                } else {
                    val strData = expira.text.toString()
                    if (strData.length < 10) {
                        expira.error = "Validade inválida!"
                        return
                    }
                    // The parts are day, month and year in that order, and the month is decreased
                    // by one for GregorianCalendar. The calendar is lenient by default, so
                    // out-of-range parts roll over instead of failing.
                    val partes = strData.split("/")
                    val dia = partes[0].toInt()
                    val mes = partes[1].toInt() - 1
                    val ano = partes[2].toInt()
                    val calendario = GregorianCalendar(ano, mes, dia)
                    val novaData = calendario.time
                    produto.expiryDate = novaData
                }
            }

            if (aplicacao.isEanAdmin()) {
                // The EAN is stored as typed, which can be an empty string.
                produto.ean = requireView().findViewById<TextInputEditText>(R.id.edit_ean).text.toString()
            }

            if (aplicacao.isReferenceAdmin()) {
                // The reference is stored without mask separators.
                produto.reference = requireView().findViewById<MaskEditText>(R.id.edit_referencia).unMasked
            }

            // The product type is written for every user, with or without permissions. The
            // positions match the adapter order set in onActivityCreated.
            val tipoSelecionado = requireView().findViewById<AppCompatSpinner>(R.id.spinner_tipo_produto).selectedItemPosition
            when (tipoSelecionado) {
                1 -> produto.type = Medicine.MedicineType.MEDICAMENTO
                2 -> produto.type = Medicine.MedicineType.ANTIBIOTICO
                3 -> produto.type = Medicine.MedicineType.PSICOTROPICO
                else -> produto.type = Medicine.MedicineType.COMUM
            }

            // The quantity field is enabled only when stock can be moved directly: pending mode
            // and no grades (see refreshQuantidade). Only then does the save go through the
            // movement confirmation.
            val estaSaldoAtivo = requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).isEnabled
            if (estaSaldoAtivo) {
                this.confirmarMovimento()
            } else {
                this.showAguarde()
            }
        } else if (view == requireView().findViewById<FloatingActionButton>(R.id.fab_grades)) {
            // Opens the grade list with the current product under code 123. onActivityResult takes
            // the edited product back from it.
            val intent = Intent()
            if (context != null) {
                intent.setClass(requireContext(), ListaGrade::class.java)
                intent.putExtra(getString(R.string.produto), produto)
                startActivityForResultWithTransition(intent, 123)
            }
        }
    }

    /**
     * Started from the fragment, so the result reaches this fragment's onActivityResult under
     * requestScan.
     */
    private fun openBarcodeScanner() {
        val intent = Intent(activity, EscaneiaCodigo::class.java)
        startActivityForResult(intent, requestScan)
    }

    /**
     * Fills produto.grades with the grades for the application's warehouses. onError with null is
     * the success case and refreshes the quantity state.
     */
    private inner class GradesTask() : TaskCallback {

        /**
         * The returned grades replace the list on the same produto object. activity!! throws if
         * the fragment is detached while the task runs.
         */
        override fun execute() {
            val produtoAtual = produto
            val aplicacao = activity?.application as ApplicationSysEstoque
            val estoqueService = EstoqueService(activity!!)
            produto.grades = estoqueService.listarGrades(produtoAtual, aplicacao.warehouses)
        }

        override fun onError(e: Exception?) {
            if (e != null) {
                showError("erro ao pesquisar as grades", e)
            } else {
                refreshQuantidade()
            }
        }
    }
}
