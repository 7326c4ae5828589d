package com.brivono.sysestoque.view

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import com.brivono.sysestoque.R
import com.brivono.sysestoque.view.formulario.FormularioProdutoFragment
import app.model.Medicine

/**
 * Silences warnings for the deprecated getParcelable(String) and onActivityResult calls used here.
 */
@Suppress("DEPRECATION")
class Formulario : BaseActivity() {

    /**
     * Spinner entries. An empty array hides the spinner. The array is saved in the instance bundle
     * so recreation shows the same list.
     */
    private lateinit var array: Array<out String>

    /* _____________________________________________________________________________________________________

    Apresentar ou ocultar o spinner de seleção

       ___________________________________________________________________________________________________ */

    fun hideSpinner() {
        findViewById<Spinner>(R.id.spinner)
            .visibility = View.GONE
    }

    fun showSpinner() {
        findViewById<Spinner>(R.id.spinner)
            .visibility = View.VISIBLE
    }

    fun getSelectedSpinnerValue(): String {
        return findViewById<Spinner>(R.id.spinner)
            .selectedItem
            .toString()
    }

    /* _____________________________________________________________________________________________________

    Retorna para a tela principal

       ___________________________________________________________________________________________________ */

    private fun returnSelectedProduct() {

        // Obtem a referência do formulário carregado
        val fragmento = supportFragmentManager
            .findFragmentByTag(getString(R.string.fragment_produto)) as FormularioProdutoFragment

        // Retorna todos os dados do formulário para a tela principal através da variável global
        (application as ApplicationSysEstoque).setEditedProduct(fragmento.produto)

        // fecha o formulário
        finish()
    }

    /** _____________________________________________________________________________________________________

     * Método padrão do Android
     * @param requestCode código do evento
     * @param resultCode código da confirmação emitida pela chamada do outro activity
     * @param data referência do objeto passado como parâmetro
     *
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results are forwarded to the product fragment found by tag. When that fragment is not
        // attached they are dropped.
        val fragmento =
            supportFragmentManager.findFragmentByTag(getString(R.string.fragment_produto))
        fragmento?.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * super is not called here. The product is published through the application object and finish
     * closes the screen.
     */
    override fun onBackPressed() {
        // Retorna para a tela principal com os dados do produto carregado
        returnSelectedProduct()
    }

    /**
     * Keeps the chosen position in the application object so it outlives this activity. The
     * spinner also reports its initial item here once laid out, so a position is stored even
     * without a user choice.
     */
    class SpinnerSelectionListener(private val estoque: ApplicationSysEstoque) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            estoque.selectedIndex = position
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
            TODO("not implemented")
        }
    }

    companion object {
        private val ARRAY_KEY = "array"
        fun getArrayKey(): String {
            return ARRAY_KEY
        }
    }

    /** _____________________________________________________________________________________________
     * Método principal do Android
     * @param savedInstanceState referencia
     * _________________________________________________________________________________________   */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Layout
        setContentView(R.layout.layout_formulario)

        // Apresenta o número do produto no subtítulo
        intent.extras?.let {
            // The subtitle is set only when the extras carry a product. That product must be a
            // Medicine or the cast throws.
            if (it.containsKey(getString(R.string.produto))) {
                val produto = it.getParcelable<Parcelable>(getString(R.string.produto)) as Medicine
                findViewById<Toolbar>(R.id.toolbar).subtitle =
                    "Produto nº ${produto.id}"
            }
        }
        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.app_name)

        // Toolbar
        setSupportActionBar(findViewById(R.id.toolbar))

        // ActionBar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Inicializa o formulário para o cadastro do produto
        if (supportFragmentManager.findFragmentByTag(getString(R.string.fragment_produto)) == null)
            // Added only when no fragment with this tag exists. After recreation the restored
            // fragment is kept and no second one is stacked on top.
            supportFragmentManager.beginTransaction().add(
                R.id.layout, FormularioProdutoFragment().apply {
                    arguments = intent.extras
                }, getString(R.string.fragment_produto)
            ).commit()

        val estoque = application as ApplicationSysEstoque

        // Inicialização - spinner
        array = if (savedInstanceState == null) {
            // On a fresh start the full movement list is offered only to a stock admin. Otherwise
            // the spinner is hidden.
            if (estoque.isStockAdmin()) {
                resources.getStringArray(R.array.mov_estoque_full)
            } else {
                arrayOf()
            }
        } else {
            // onSaveInstanceState always stores this key, so any bundle passed here holds it.
            savedInstanceState.getStringArray(ARRAY_KEY) as Array<String>
        }

        // Apresentação
        when {
            array.isEmpty() -> hideSpinner()
            else -> {
                ArrayAdapter(this, R.layout.my_spinner_item, array).apply {
                    setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item
                    )
                }.let {
                    findViewById<Spinner>(R.id.spinner).adapter = it

                    findViewById<Spinner>(R.id.spinner).onItemSelectedListener = SpinnerSelectionListener(estoque)

                    // Restores the earlier choice. The listener is already attached, so this also
                    // writes the same index back.
                    if (estoque.hasSelection()) {
                        findViewById<Spinner>(R.id.spinner).setSelection(estoque.selectedIndex, true)
                    }

                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        // Home behaves like back. Returning true for every item means none falls through to other
        // handlers.
        when (item?.itemId) {
            android.R.id.home -> returnSelectedProduct()
        }
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArray(ARRAY_KEY, array)
    }
}
