/*
 * Tests of stock movements on product forms. move picks the movement kind and the warehouse by
 * spinner position, types the quantity and presses the save button. confirmation returns the
 * dialog's title and message, and stocks reads the stored product back as name and quantity pairs.
 * The tests check the arithmetic of the preview, what is kept after confirming or cancelling,
 * which quantities are refused, and when the quantity can be edited at all.
 */
package com.brivono.sysestoque

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class StockMovementTest : FormTest() {

    /** Chooses the movement ([kind]: Entrada, Saída, Acerto) and the warehouse, types the quantity, saves. */
    private fun FragmentActivity.move(kind: Int, warehouse: Int, quantity: String) {
        findViewById<Spinner>(R.id.spinner).setSelection(kind)
        findViewById<Spinner>(R.id.spinner_estoque).setSelection(warehouse)
        // idle delivers the spinner selection callbacks before the quantity is typed.
        idle()
        type(R.id.edit_quantidade, quantity)
        click(R.id.fab)
    }

    private fun FragmentActivity.confirmation(): Pair<String, String> = dialog()!!.requireView().let {
        it.text(R.id.alert_title) to it.text(R.id.alert_message)
    }

    /**
     * It reads the stored product and not the form, so assertions check what the server kept.
     */
    private fun stocks(code: Int) = storedProduct(code).stocks.map { it.name to it.quantity }

    @Test
    fun aConfirmedMovementIsHeldByTheServerAndTheForm() {
        val form = openForm(1) // Loja 40, Deposito 120
        assertEquals("40.0", form.text(R.id.edit_quantidade))
        // A Saída of 5 from position 1 (Deposito) gives 120 − 5 = 115, Loja stays at 40, and the
        // total is 155.
        form.move(1, 1, "5")
        assertEquals("Confirma a saída?" to "O estoque será:\n\nLoja = 40.0\nDeposito = 115.0\n\nTotal dos estoques = 155.0",
            form.confirmation())
        form.dialog()!!.requireView().click(R.id.button_positive)
        assertEquals("Produto salvo com sucesso!", ShadowToast.getTextOfLatestToast())
        // After saving, the quantity field shows the new stock of the moved warehouse.
        assertEquals("115.0", form.text(R.id.edit_quantidade))
        assertEquals(listOf("Loja" to 40.0, "Deposito" to 115.0), stocks(1))

        // a product without stock rows: its form keeps the new stock apart from the warehouse list
        val semEstoque = openForm(25)
        // An Entrada of 5 at position 0 on a product with no stock rows creates a Loja row of 5.
        semEstoque.move(0, 0, "5")
        semEstoque.dialog()!!.requireView().click(R.id.button_positive)
        assertEquals("5.0", semEstoque.text(R.id.edit_quantidade))
        assertEquals(listOf("Loja" to 5.0), stocks(25))
    }

    @Test
    fun entradaAddsAcertoSetsAndCancelSendsNothing() {
        val form = openForm(6) // Loja 50, Filial Centro 15, none in Deposito
        // An Entrada adds: 50 + 7 = 57 for Loja, and 57 + 15 = 72 in all.
        form.move(0, 0, "7")
        assertEquals("Confirma a entrada?" to "O estoque será:\n\nLoja = 57.0\nFilial Centro = 15.0\n\nTotal dos estoques = 72.0",
            form.confirmation())
        // Cancelling closes the dialog and leaves the stored 50 and 15 alone.
        form.dialog()!!.requireView().click(R.id.button_negative)
        assertNull(form.dialog())
        assertEquals(listOf("Loja" to 50.0, "Filial Centro" to 15.0), stocks(6))

        // An Acerto sets the value instead of adding to it: Deposito, at position 1 here, had no
        // stock and becomes 3, so the total is 50 + 15 + 3 = 68.
        form.move(2, 1, "3")
        assertEquals("Confirma o acerto?" to
            "O estoque será:\n\nLoja = 50.0\nFilial Centro = 15.0\nDeposito = 3.0\n\nTotal dos estoques = 68.0",
            form.confirmation())
        form.dialog()!!.requireView().click(R.id.button_positive)
        // The stored order differs from the preview, with Deposito before Filial Centro.
        assertEquals(listOf("Loja" to 50.0, "Deposito" to 3.0, "Filial Centro" to 15.0), stocks(6))
    }

    @Test
    fun aNegativeOrNonNumericQuantityIsInvalid() {
        val form = openForm(1)
        // A minus sign alone, a negative number and an empty field each get the same error, and
        // none opens a dialog.
        for (quantity in listOf("-5", "-", "")) {
            form.type(R.id.edit_quantidade, quantity)
            form.click(R.id.fab)
            assertEquals("Quantidade inválida!", form.error(R.id.edit_quantidade))
            assertNull(form.dialog())
        }
        assertEquals(listOf("Loja" to 40.0, "Deposito" to 120.0), stocks(1))
    }

    @Test
    fun onlyAProductWithoutGradesMovesStockDirectly() {
        usePharmacyModule()
        // A product with grades locks the quantity field and hides the movement spinner.
        var form = openForm(15) // with grades
        assertFalse(form.findViewById<View>(R.id.edit_quantidade).isEnabled)
        assertEquals(View.GONE, form.findViewById<View>(R.id.spinner).visibility)
        form = openForm(16) // without
        assertTrue(form.findViewById<View>(R.id.edit_quantidade).isEnabled)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.spinner).visibility)
        // The editable quantity starts at the product's stock.
        assertEquals("15.0", form.findViewById<TextView>(R.id.edit_quantidade).text.toString())
        // The same product, opened by an account without the movement flag, is locked again.
        form = openForm(16, "ANA COSTA", "abc") // without the movement flag
        assertFalse(form.findViewById<View>(R.id.edit_quantidade).isEnabled)
        assertEquals(View.GONE, form.findViewById<View>(R.id.spinner).visibility)
    }
}
