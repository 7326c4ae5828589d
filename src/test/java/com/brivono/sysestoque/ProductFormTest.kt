/*
 * Tests Formulario, the product form, as a user meets it. It covers fields filled from the found
 * product, the user's flags turning fields on or off, input checks, the date picker, and saving to
 * the server. FormTest opens the form through the same service calls the app makes. It also gives
 * short helpers to type, click and read fields and dialogs. ProductFormTest uses these helpers,
 * then reads the stored product back through the service to see what a save really wrote.
 */
package com.brivono.sysestoque

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.estoque.remote.EstoqueService
import app.model.Medicine
import com.brivono.sysestoque.view.ApplicationSysEstoque
import com.brivono.sysestoque.view.Formulario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDatePickerDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat

/** What the form's tests share: the form opened as the app opens it, and what a user reads and types. */
abstract class FormTest : AppTest() {

    /** The pharmacy module, chosen in the settings: it brings grades, the product type and the SNGPC lookup. */
    fun usePharmacyModule() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.key_lista_modulos), "Farmácia").apply()
    }

    /**
     * Formulario as a search with one hit opens it: [user] logged in with the warehouses loaded,
     * the product found by its code through the service, handed over under the product key.
     */
    fun openForm(code: Int, user: String = "MARIA SILVA", password: String = "1234"): Formulario {
        val app = context as ApplicationSysEstoque
        val service = EstoqueService(context)
        app.loggedUser = service.login(user, password)
        app.warehouses = service.listarArmazens()
        // The code is searched as text and the first hit is taken. Unlike in GradesTest, the
        // intent is not parcelled here.
        val product = service.pesquisarProdutos("$code", null, null, null, false, false, app.warehouses)[0]
        val intent = Intent(context, Formulario::class.java).putExtra(context.getString(R.string.produto), product)
        // idle() lets what the form posted at start run before the test reads any field.
        return Robolectric.buildActivity(Formulario::class.java, intent).setup().get().also { idle() }
    }

    /** The product as the server now holds it. */
    fun storedProduct(code: Int): Medicine =
        EstoqueService(context).pesquisarProdutos("$code", null, null, null, false, false, ArrayList())[0] as Medicine

    fun FragmentActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()
    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** Types in a field as a user does: it takes the focus, and a new text clears its error. */
    fun FragmentActivity.type(id: Int, text: String) = findViewById<View>(android.R.id.content).type(id, text)
    fun View.type(id: Int, text: String) {
        // The error is cleared before the text is set, so any error read afterwards comes from the
        // next check.
        findViewById<EditText>(id).apply { error = null; requestFocus(); setText(text) }
    }

    /**
     * The activity versions search from the content root and hand over to the View versions.
     */
    fun FragmentActivity.click(id: Int) = findViewById<View>(android.R.id.content).click(id)
    fun View.click(id: Int) {
        findViewById<View>(id).performClick()
        // Idling after the click lets what the click posted, such as a toast or a dialog, happen
        // before the test looks.
        idle()
    }

    /**
     * Null when the field has no error set.
     */
    fun FragmentActivity.error(id: Int): String? = findViewById<TextView>(id).error?.toString()

    /** The dialog under [tag] while it shows, else null. */
    fun FragmentActivity.dialog(tag: String = "DialogAlert"): DialogFragment? =
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.takeIf { it.dialog?.isShowing == true }
}

class ProductFormTest : FormTest() {

    @Test
    fun showsTheProductAndSavesTheEdit() {
        usePharmacyModule()
        val form = openForm(15) // with grades: the save moves no stock
        assertEquals("Dipirona 500mg 10 Comp", form.text(R.id.text_produto))
        assertEquals("7891000005552", form.text(R.id.edit_ean))
        assertEquals("6.9", form.text(R.id.edit_preco1))
        assertEquals("6.5", form.text(R.id.edit_preco2))
        assertEquals("31/07/2026", form.text(R.id.edit_validade))
        assertEquals("Medicamentos", form.text(R.id.edit_grupo))
        assertEquals("Medicamento", form.findViewById<Spinner>(R.id.spinner_tipo_produto).selectedItem)

        form.type(R.id.edit_preco1, "7.25")
        form.type(R.id.edit_preco2, "6.8")
        form.type(R.id.edit_ean, "7891000009999")
        // The date is typed as digits only, and the field shows it as 15/09/2027.
        form.type(R.id.edit_validade, "15092027")
        form.type(R.id.edit_referencia, "1234567890123")
        // Position 2 of the type picker is stored as ANTIBIOTICO.
        form.findViewById<Spinner>(R.id.spinner_tipo_produto).setSelection(2)
        assertEquals("15/09/2027", form.text(R.id.edit_validade))
        form.click(R.id.fab)

        assertEquals("Produto salvo com sucesso!", ShadowToast.getTextOfLatestToast())
        assertTrue(form.isFinishing)
        val saved = storedProduct(15)
        assertEquals(7.25, saved.price1, 0.0)
        assertEquals(6.8, saved.price2, 0.0)
        assertEquals("7891000009999", saved.ean)
        assertEquals("1234567890123", saved.reference)
        assertEquals("15/09/2027", SimpleDateFormat("dd/MM/yyyy").format(saved.expiryDate))
        assertEquals(Medicine.MedicineType.ANTIBIOTICO, saved.type)
        assertEquals(listOf(20.0, 50.0), saved.stocks.take(2).map { it.quantity })
        // The app object also keeps the saved product, with its new price 1.
        assertEquals(7.25, (context as ApplicationSysEstoque).editedProduct.price1, 0.0)
    }

    @Test
    fun eachFlagOfTheUserEnablesItsFields() {
        // stock and EAN flags only
        var form = openForm(1, "JOAO SOUZA")
        for (id in listOf(R.id.edit_ean, R.id.edit_quantidade)) assertTrue(form.findViewById<View>(id).isEnabled)
        for (id in listOf(R.id.edit_preco1, R.id.edit_preco2, R.id.edit_validade, R.id.edit_referencia))
            assertFalse(form.findViewById<View>(id).isEnabled)
        for (id in listOf(R.id.button_calc1, R.id.button_calc2, R.id.button_validade))
            assertEquals(View.GONE, form.findViewById<View>(id).visibility)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.button_search_ean).visibility)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.spinner).visibility)
        // With no price flag, tapping the name shows no toast. No earlier toast in this test could
        // hide that.
        form.click(R.id.text_produto)
        assertNull(ShadowToast.getTextOfLatestToast())

        // the price flag: a tap on the name shows the cost price
        form = openForm(1)
        for (id in listOf(R.id.edit_preco1, R.id.edit_validade, R.id.edit_referencia))
            assertTrue(form.findViewById<View>(id).isEnabled)
        form.click(R.id.text_produto)
        // The cost 17.8 is shown in reais with a comma and two decimals.
        assertEquals("Preço de custo: R$17,80", ShadowToast.getTextOfLatestToast())

        // no flag: nothing to edit, no save, no movement
        form = openForm(1, "ANA COSTA", "abc")
        assertFalse(form.findViewById<View>(R.id.edit_ean).isEnabled)
        assertFalse(form.findViewById<View>(R.id.edit_quantidade).isEnabled)
        // Without flags there is no save button at all.
        assertEquals(View.GONE, form.findViewById<View>(R.id.fab).visibility)
        assertEquals(View.GONE, form.findViewById<View>(R.id.spinner).visibility)
    }

    @Test
    fun aBadPriceOrDateIsFlaggedAndNothingIsSent() {
        usePharmacyModule()
        val form = openForm(15)
        // Each step fixes the field refused before it, so the next check is reached.
        form.type(R.id.edit_preco1, "")
        form.click(R.id.fab)
        assertEquals("Preço 1 inválido!", form.error(R.id.edit_preco1))

        form.type(R.id.edit_preco1, "7")
        // A lone dot is not a number.
        form.type(R.id.edit_preco2, ".")
        form.click(R.id.fab)
        assertEquals("Preço 2 inválido!", form.error(R.id.edit_preco2))

        form.type(R.id.edit_preco2, "6")
        // Four digits give day and month but no year.
        form.type(R.id.edit_validade, "3112")
        form.click(R.id.fab)
        assertEquals("Validade inválida!", form.error(R.id.edit_validade))
        // No toast and no finishing mean nothing was saved, and the server still has price 6.9.
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(form.isFinishing)
        assertEquals(6.9, storedProduct(15).price1, 0.0)
    }

    @Test
    fun theDateButtonOpensOnTheValidityAndFillsItIn() {
        val form = openForm(1) // valid until 30/08/2026
        form.click(R.id.button_validade)
        val picker = ShadowDatePickerDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so 30/08/2026 opens as 2026, 7, 30.
        assertEquals(listOf(2026, 7, 30), picker.datePicker.run { listOf(year, month, dayOfMonth) })
        // Month 0 is January, so the field reads 05/01/2027.
        picker.updateDate(2027, 0, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("05/01/2027", form.text(R.id.edit_validade))
    }

    @Test
    fun anEmptyDateClearsTheValidity() {
        usePharmacyModule()
        val form = openForm(15)
        // An empty validity passes the checks and clears the stored date to null.
        form.type(R.id.edit_validade, "")
        form.click(R.id.fab)
        assertEquals("Produto salvo com sucesso!", ShadowToast.getTextOfLatestToast())
        assertNull(storedProduct(15).expiryDate)
    }

    @Test
    fun aFailedSaveShowsTheErrorAndKeepsTheForm() {
        usePharmacyModule()
        val form = openForm(15)
        // With the server stopped, the save request cannot connect.
        server.stop()
        form.click(R.id.fab)
        val alert = form.dialog()!!.requireView()
        assertEquals("Opa!", alert.findViewById<TextView>(R.id.alert_title).text)
        assertTrue(alert.findViewById<TextView>(R.id.alert_message).text.contains("erro ao salvar o produto"))
        // The form does not finish after the failure, so its fields stay as typed.
        assertFalse(form.isFinishing)
    }
}
