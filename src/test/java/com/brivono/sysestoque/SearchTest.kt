/*
 * SearchScreenTest gives the search, scan and list tests their shared steps. These are a login
 * that fills the application's user and lookup lists, a Menu opened after it, and a search that
 * types text and presses the button. It also reads the alert dialog's message and the product
 * carried by an intent. SearchTest uses these steps on the menu's search. One hit by code or EAN
 * opens Formulario, and several hits open ListaProduto with the products. The brand, group,
 * supplier and stock-sign filters narrow the search, and the history keeps distinct searches.
 * Empty text, no network and a stopped server each end in a message.
 */
package com.brivono.sysestoque

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.estoque.remote.EstoqueService
import app.model.Medicine
import com.brivono.sysestoque.model.dados.BancoDados
import com.brivono.sysestoque.view.ApplicationSysEstoque
import com.brivono.sysestoque.view.Formulario
import com.brivono.sysestoque.view.ListaProduto
import com.brivono.sysestoque.view.Menu
import com.brivono.sysestoque.view.dialog.NoInternetDialogFragment
import com.brivono.sysestoque.view.formulario.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The search screen as a logged-in user reaches it; the base of the search, scan and list tests. */
abstract class SearchScreenTest : AppTest() {
    /** Logs in as the login screen does: the user and the lists it loads into the application. */
    fun logIn() {
        // Sets the application's user and lists straight from EstoqueService calls, without going
        // through the login screen.
        val app = context as ApplicationSysEstoque
        val servico = EstoqueService(context)
        app.loggedUser = servico.login("MARIA SILVA", "1234")
        app.warehouses = servico.listarArmazens()
        app.suppliers = servico.listarFornecedores()
        app.groups = servico.listarGrupos()
        app.brands = servico.listarMarcas()
    }

    /** Menu with its search form, after the login. */
    fun openMenu(): Menu {
        logIn()
        // idle lets the menu finish setting up its search form before a test types into it.
        return Robolectric.buildActivity(Menu::class.java).setup().get().also { idle() }
    }

    /** Types [text] in the search form and presses the search button. */
    fun search(menu: Menu, text: String): Intent? {
        // setText replaces the text an earlier search left, so several searches can follow one
        // another on the same menu.
        menu.findViewById<AutoCompleteTextView>(R.id.autocompletePesquisa).setText(text)
        menu.findViewById<View>(R.id.fabPesquisa).performClick()
        idle()
        // Pops the next started activity. Null means the search opened nothing.
        return shadowOf(menu).nextStartedActivity
    }

    /** The message of the alert the screen shows, or null. */
    fun alertMessage(activity: FragmentActivity): String? {
        // When no fragment has the DialogAlert tag, the lookup casts to null and the function
        // returns null.
        val dialog = activity.supportFragmentManager
            .findFragmentByTag("DialogAlert") as DialogFragment? ?: return null
        return dialog.requireView().findViewById<TextView>(R.id.alert_message).text.toString()
    }

    /**
     * Reads the product extra; the !! fails when the intent carries none.
     */
    fun Intent.produto(): Medicine = getParcelableExtra<Medicine>(context.getString(R.string.produto))!!
}

class SearchTest : SearchScreenTest() {

    /**
     * Selects the first position whose item text equals name; first throws if no item matches.
     */
    private fun select(menu: Menu, spinner: Int, name: String) {
        val s = menu.findViewById<Spinner>(spinner)
        s.setSelection((0 until s.count).first { s.getItemAtPosition(it).toString() == name })
    }

    /**
     * Sets the positive and negative stock-sign checkboxes that the search takes into account.
     */
    private fun check(menu: Menu, positive: Boolean, negative: Boolean) {
        menu.findViewById<CheckBox>(R.id.radioPositivo).isChecked = positive
        menu.findViewById<CheckBox>(R.id.radioNegativo).isChecked = negative
    }

    /**
     * Names of the products the intent carries for ListaProduto, in their order.
     */
    private fun names(intent: Intent): List<String> =
        intent.getParcelableArrayListExtra<Medicine>(context.getString(R.string.key_produtos))!!.map { it.name }

    @Test
    fun textSearchWithSeveralHitsOpensTheListAndIsRemembered() {
        val menu = openMenu()
        val intent = search(menu, "agua")!!
        assertEquals(ListaProduto::class.java.name, intent.component!!.className)
        // Two hits on "agua", so the list opens instead of a form.
        assertEquals(listOf("AGUA MINERAL 1,5L", "AGUA SANITARIA 2L"), names(intent))
        val lista = Robolectric.buildActivity(ListaProduto::class.java, intent).setup().get()
        assertEquals("2 produtos encontrados", lista.findViewById<Toolbar>(R.id.toolbar).subtitle)
        // The query is saved to the history, and the menu's suggestions show it first.
        assertEquals(listOf("agua"), BancoDados.loadHistory(context))
        val suggestions = menu.findViewById<AutoCompleteTextView>(R.id.autocompletePesquisa).adapter
        assertEquals("agua", suggestions.getItem(0))
    }

    @Test
    fun codeAndEanOpenTheFormAndUnknownOnesSayNoProduct() {
        val menu = openMenu()
        // "13" is matched as a product code and "7891000004074" as an EAN; each gives a single hit
        // that opens the form.
        assertEquals(13, search(menu, "13")!!.produto().id)
        val byEan = search(menu, "7891000004074")!!
        assertEquals(Formulario::class.java.name, byEan.component!!.className)
        assertEquals(11, byEan.produto().id)
        // "999" matches nothing: no activity is started, and the menu's alert says so.
        assertNull(search(menu, "999"))
        assertEquals("Nenhum produto encontrado", alertMessage(menu))
    }

    @Test
    fun filtersNarrowTheSearch() {
        val menu = openMenu()
        // text and brand: one hit opens the form
        select(menu, R.id.spinnerMarca, "Serra Azul")
        // Brand plus text leaves a single hit, product 7.
        assertEquals(7, search(menu, "agua")!!.produto().id)
        // group with only the negative stock sign, no text
        select(menu, R.id.spinnerMarca, "Marca")
        select(menu, R.id.spinnerGrupo, "Bebidas")
        check(menu, positive = false, negative = true)
        // Empty text is accepted here with a filter set, while the same empty search without
        // filters is refused in emptySearchNoTextMatchAndNoNetwork.
        assertEquals(listOf("CERVEJA LATA 350ML", "SUCO DE UVA 1L"), names(search(menu, "")!!))
        // supplier with only the positive sign
        select(menu, R.id.spinnerGrupo, "Grupo")
        select(menu, R.id.spinnerFornecedor, "Atacado Bom Preco")
        check(menu, positive = true, negative = false)
        assertEquals(
            listOf("AGUA MINERAL 1,5L", "CAFE TORRADO 500G", "OLEO DE SOJA 900ML", "REFRIGERANTE COLA 2L"),
            names(search(menu, "")!!)
        )
    }

    @Test
    fun emptySearchNoTextMatchAndNoNetwork() {
        val menu = openMenu()
        val field = menu.findViewById<AutoCompleteTextView>(R.id.autocompletePesquisa)
        // Empty text with no filter sets the field's error and starts nothing.
        assertNull(search(menu, ""))
        assertEquals("Digite sua pesquisa!", field.error)
        // the keyboard's done key searches as the button does
        field.setText("xyzzy")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertEquals("Nenhum produto encontrado", alertMessage(menu))
        // After a search that found nothing, the form is shown again and the progress view is
        // hidden.
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.layoutPesquisa).visibility)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.progress).visibility)
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // With no active network the search starts nothing, and the no-internet dialog fragment is
        // added.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertNull(search(menu, "agua"))
        assertTrue(menu.supportFragmentManager.fragments.any { it is NoInternetDialogFragment })
    }

    @Test
    fun historyKeepsDistinctSearchesUpToAHundred() {
        // Starts with 100 stored searches, the limit under test.
        BancoDados.saveHistory(context, ArrayList((0 until 100).map { "busca $it" }))
        val menu = openMenu()
        // "agua" is searched twice and "7" once. Afterwards "agua" holds the front place, appears
        // only once, and the history stays at 100 entries.
        search(menu, "agua")
        search(menu, "agua")
        search(menu, "7")
        val history = BancoDados.loadHistory(context)
        assertEquals(100, history.size)
        assertEquals("agua", history[0])
        assertEquals(1, history.count { it == "agua" })
        // A fresh Menu loads all 100 entries as suggestions.
        val again = Robolectric.buildActivity(Menu::class.java).setup().get()
        assertEquals(100, again.findViewById<AutoCompleteTextView>(R.id.autocompletePesquisa).adapter.count)
    }

    @Test
    fun serverFailureShowsTheErrorAndRestoresTheForm() {
        val menu = openMenu()
        // Stops the test base's server, so the search fails and shows an alert.
        server.stop()
        assertNull(search(menu, "agua"))
        val dialog = menu.supportFragmentManager.findFragmentByTag("DialogAlert") as DialogFragment
        val title = dialog.requireView().findViewById<TextView>(R.id.alert_title).text.toString()
        assertEquals("Opa!", title)
        assertTrue(alertMessage(menu)!!.contains("erro ao pesquisar produtos"))
        // The search button is visible again after the failure.
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.fabPesquisa).visibility)
        // a failure without a message gets the same dialog
        menu.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().single().onError(java.io.IOException())
        idle()
        assertTrue(alertMessage(menu)!!.contains("erro ao pesquisar produtos"))
    }
}
