/*
 * Drives the price calculator dialog from the product form and checks MoneyUtil's rounding and
 * formatting. Each test opens product 1 and presses a calc button. It then types into the dialog's
 * cost and percent fields and reads the result. Finally it confirms or cancels and reads the
 * form's price fields back.
 */
package com.brivono.sysestoque

import app.util2.MoneyUtil
import com.brivono.sysestoque.view.dialog.CalculatorDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CalculatorTest : FormTest() {

    @Test
    fun costPlusPercentGoesIntoThePrice() {
        val form = openForm(1) // cost price 17.8
        form.click(R.id.button_calc2)
        val calc = form.dialog(CalculatorDialog.dialogTag())!!.requireView()
        assertEquals("Cálculo do preço 2", calc.text(R.id.text_dialog))
        assertEquals("17.8", calc.text(R.id.edit_custo))
        calc.type(R.id.edit_percent, "10")
        // 17.8 plus 10% is 17.8 × 1.1 = 19.58. Confirming writes it into price 2 only, so price 1
        // keeps 24.9.
        assertEquals("19.58", calc.text(R.id.edit_result))
        calc.click(R.id.button_confirm)
        assertEquals("19.58", form.text(R.id.edit_preco2))
        assertEquals("24.9", form.text(R.id.edit_preco1))
        assertNull(form.dialog(CalculatorDialog.dialogTag()))
    }

    @Test
    fun theResultFollowsBothFieldsAndCancelWritesNothing() {
        val form = openForm(1)
        form.click(R.id.button_calc1)
        val calc = form.dialog(CalculatorDialog.dialogTag())!!.requireView()
        assertEquals("Cálculo do preço 1", calc.text(R.id.text_dialog))
        calc.type(R.id.edit_percent, "10")
        calc.type(R.id.edit_custo, "20")
        assertEquals("22.0", calc.text(R.id.edit_result))
        calc.type(R.id.edit_percent, "")
        // An empty percent counts as zero, so the result falls back to the cost, 20.0.
        assertEquals("20.0", calc.text(R.id.edit_result))
        calc.type(R.id.edit_custo, "")
        assertEquals("0.0", calc.text(R.id.edit_result))
        calc.type(R.id.edit_percent, "10")
        assertEquals("0.0", calc.text(R.id.edit_result))
        calc.type(R.id.edit_custo, "0.555")
        // 0.555 × 1.1 = 0.6105, which rounds to cents as 0.61.
        assertEquals("0.61", calc.text(R.id.edit_result))
        calc.click(R.id.button_cancelar)
        assertNull(form.dialog(CalculatorDialog.dialogTag()))
        assertEquals("24.9", form.text(R.id.edit_preco1))
    }

    @Test
    fun moneyIsRoundedToCentsAndGroupedByThousands() {
        assertEquals(listOf(-1.25, 0.12, 12345678.91), listOf(-1.2468, 0.1234, 12345678.912).map { MoneyUtil.roundToCents(it) })
        // Dots group thousands and a comma marks the cents, with two decimals always shown:
        // -1234.5 becomes -1.234,50.
        assertEquals(listOf("-123,45", "-1.234,50", "12.345.678,91"), listOf(-123.45, -1234.5, 12345678.912).map { MoneyUtil.formatMoney(it) })
    }
}
