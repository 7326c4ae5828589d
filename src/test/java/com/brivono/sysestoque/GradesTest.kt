/*
 * Tests ListaGrade, the screen of a product's grades, reached from Formulario's grades button. It
 * covers listing, adding, editing and deleting grades, the checks that refuse bad input, and the
 * grades handed back to the form. Each grade is compared as one line of text: name, quantity,
 * warehouse name and two dates. The list rows, the server's copy and the form's product are all
 * matched against the same strings. Screen state is read from the views, and server state through
 * a fresh EstoqueService call.
 */
package com.brivono.sysestoque

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.estoque.remote.EstoqueService
import app.model.Medicine
import app.model.Promotion
import com.brivono.sysestoque.view.ApplicationSysEstoque
import com.brivono.sysestoque.view.Formulario
import com.brivono.sysestoque.view.ListaGrade
import com.brivono.sysestoque.view.dialog.GradeDialogFragment
import com.brivono.sysestoque.view.formulario.FormularioProdutoFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

/** The grades of a product (LOTE lines of DIPIRONA, product 15) from its form, pharmacy module, on a phone's screen. */
@Config(qualifiers = "w411dp-h891dp")
class GradesTest : AppTest() {
    private val app get() = context as ApplicationSysEstoque
    private lateinit var formulario: ActivityController<Formulario>
    private lateinit var produto: Medicine
    /**
     * The three grades of product 15 as the list first shows them, in line() form and list order.
     */
    private val seed = listOf(
        "LOTE D2401 12.0 Loja 15/01/2024 31/07/2026",
        "LOTE D2403 50.0 Deposito 02/03/2024 30/09/2026",
        "LOTE D2405 8.0 Loja 20/05/2024 30/11/2026"
    )

    /** MARIA SILVA in the pharmacy module: the form of product 15 loads its grades; its grades button opens ListaGrade. */
    private fun openGrades(): Pair<ListaGrade, Intent> {
        // Index 1 of the modules array selects the module whose form offers the grades button.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.key_lista_modulos), context.resources.getStringArray(R.array.modulos)[1])
            .apply()
        val servico = EstoqueService(context)
        app.loggedUser = servico.login("MARIA SILVA", "1234")
        app.warehouses = servico.listarArmazens()
        produto = servico.findProdutoByEan("7891000005552", app.warehouses) as Medicine
        val intent = Intent(context, Formulario::class.java).putExtra(context.getString(R.string.produto), produto)
        // The intent goes through a parcel, so the product reaches the form as it would between
        // screens.
        formulario = Robolectric.buildActivity(Formulario::class.java, parcel(intent)).setup()
        settle()
        formulario.get().findViewById<View>(R.id.fab_grades).performClick()
        // The form starts ListaGrade for a result under code 123. The test builds that screen
        // itself from the started intent, parcelled again, and keeps the intent to hand the result
        // back later.
        val started = shadowOf(formulario.get()).nextStartedActivityForResult
        assertEquals(123, started.requestCode)
        val lista = Robolectric.buildActivity(ListaGrade::class.java, parcel(started.intent)).setup().get()
        settle()
        return lista to started.intent
    }

    private fun date(d: Date?) = if (d == null) "" else SimpleDateFormat("dd/MM/yyyy").format(d)
    /**
     * A missing warehouse prints as null and a missing date as an empty string.
     */
    private fun Promotion.line() = "$name $quantity ${warehouse?.name} ${date(manufactureDate)} ${date(expiryDate)}"

    /** The rows as the user reads them (each bound as the list binds it when scrolled to), in the form of [line]. */
    private fun rows(lista: ListaGrade): List<String> {
        val recycler = lista.findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = recycler.adapter!!
        // A new holder is created and bound for each position, so rows off the screen are read
        // too, not only the laid-out ones.
        return (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(recycler, 0).also { adapter.bindViewHolder(it, position) }.itemView
        }.map { row ->
            fun text(id: Int) = row.findViewById<TextView>(id).text.toString()
            // The warehouse loses its Estoque prefix, and each date keeps only the text after its
            // first newline, so the row reads like line().
            listOf(text(R.id.text_descricao), text(R.id.text_quantidade), text(R.id.text_armazem).removePrefix("Estoque "),
                text(R.id.text_fabricacao).substringAfter('\n').trim(), text(R.id.text_validade).substringAfter('\n').trim())
                .joinToString(" ")
        }
    }

    /**
     * Only rows the layout has placed have a view. The tests use positions 0 and 1, which fit on
     * this screen size.
     */
    private fun row(lista: ListaGrade, position: Int): View =
        lista.findViewById<RecyclerView>(R.id.recycler_view).layoutManager!!.findViewByPosition(position)!!

    private fun label(lista: ListaGrade) = lista.findViewById<TextView>(R.id.text_listagem).text.toString()

    /**
     * Asks the server directly, so a change shown on screen but never stored fails the comparison.
     */
    private fun onServer() = EstoqueService(context).listarGrades(produto, app.warehouses).map { it.line() }

    /** Fills the add form (warehouse by its place in the toolbar's picker) and presses Adicionar. */
    private fun add(lista: ListaGrade, descricao: String, quantidade: String, fabricacao: String, validade: String, armazem: Int = 0) {
        lista.findViewById<EditText>(R.id.edit_descricao).setText(descricao)
        lista.findViewById<EditText>(R.id.edit_quantidade).setText(quantidade)
        lista.findViewById<EditText>(R.id.edit_fabricacao).setText(fabricacao)
        lista.findViewById<EditText>(R.id.edit_validade).setText(validade)
        // In the tests, picker position 1 stores the grade under Deposito.
        lista.findViewById<Spinner>(R.id.spinner).setSelection(armazem)
        shadowOf(lista).clickMenuItem(R.id.menu_adicionar)
        // settle() runs the main thread for 100 ms, letting the request's result reach the list.
        settle()
    }

    /** Opens the edit dialog of a row, sets its quantity and validity and presses Alterar. */
    private fun edit(lista: ListaGrade, position: Int, quantidade: String, validade: String? = null): View {
        row(lista, position).findViewById<View>(R.id.button_edit).performClick()
        settle()
        val dialog = lista.supportFragmentManager.findFragmentByTag(GradeDialogFragment.tag) as GradeDialogFragment
        val view = dialog.requireView()
        view.findViewById<EditText>(R.id.edit_quantidade).setText(quantidade)
        // A null validity leaves the dialog's date as loaded.
        validade?.let { view.findViewById<EditText>(R.id.edit_validade).setText(it) }
        view.findViewById<View>(R.id.button_alterar).performClick()
        settle()
        // The dialog view is returned so a caller can read its field errors or cancel it.
        return view
    }

    @Test
    fun gradesAreListedAddedEditedDeletedAndHandedBackToTheForm() {
        val (lista, started) = openGrades()
        assertEquals("3 grades", label(lista))
        assertEquals(seed, rows(lista))

        // An empty description is refused at the field, so the next add takes the count from 3 to
        // 4, not 5.
        add(lista, "", "5", "01/02/2024", "28/02/2026")
        assertEquals("Informe a descrição!", lista.findViewById<EditText>(R.id.edit_descricao).error)
        add(lista, "LOTE D2412", "5", "01/02/2024", "28/02/2026", armazem = 1)
        assertEquals("4 grades", label(lista))

        // D2401's quantity goes from 12 to 20.
        edit(lista, 0, "20")

        // Row 1 is D2403 in Deposito. It is removed only after the confirm dialog's positive
        // button.
        row(lista, 1).findViewById<View>(R.id.button_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()

        val expected = listOf(
            "LOTE D2401 20.0 Loja 15/01/2024 31/07/2026",
            "LOTE D2405 8.0 Loja 20/05/2024 30/11/2026",
            "LOTE D2412 5.0 Deposito 01/02/2024 28/02/2026"
        )
        assertEquals("3 grades", label(lista))
        assertEquals(expected, rows(lista))
        assertEquals(expected, onServer())

        lista.onBackPressed()
        val result = shadowOf(lista)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The result intent is parcelled too before the form receives it.
        shadowOf(formulario.get()).receiveResult(started, result.resultCode, parcel(result.resultIntent))
        val form = formulario.get().supportFragmentManager
            .findFragmentByTag(context.getString(R.string.fragment_produto)) as FormularioProdutoFragment
        // The form's product now holds the same three grades as the list and the server, with the
        // new one last.
        assertEquals(expected, form.produto.grades.map { it.line() })
    }

    @Test
    fun mistakesInAddingOrEditingGiveTheirMessagesAndChangeNothing() {
        val (lista, _) = openGrades()
        val quantidade = lista.findViewById<EditText>(R.id.edit_quantidade)
        add(lista, "LOTE X", "-1", "", "")
        assertEquals("Informe a quantidade positiva!", quantidade.error)
        // Day and month without a year are refused at the field. 31/02/2024 below has the right
        // shape but no such day, and is refused with a dialog instead.
        add(lista, "LOTE X", "1", "01/02", "")
        assertEquals("Fabricação inválida!", lista.findViewById<EditText>(R.id.edit_fabricacao).error)
        add(lista, "LOTE X", "1", "31/02/2024", "")
        assertEquals("Data de fabricação inválida!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // the same description, warehouse and dates as the first grade
        add(lista, "LOTE D2401", "1", "15/01/2024", "31/07/2026")
        // Description, warehouse and dates match the first grade, so the server refuses it and its
        // message shows in the Opa! dialog.
        assertEquals("Já existe essa grade no servidor!", errorOf(lista))

        val dialog = edit(lista, 0, "-2")
        assertEquals("Informe a quantidade positiva!", dialog.findViewById<EditText>(R.id.edit_quantidade).error)
        dialog.findViewById<View>(R.id.button_cancelar).performClick()
        // April has 30 days, so this edit is refused with a toast, and its quantity 2 is not
        // stored either.
        edit(lista, 0, "2", "31/04/2027")
        assertEquals("Data de validade inválida!", ShadowToast.getTextOfLatestToast())

        // After every refused step, the count, the rows and the server still match the seed.
        assertEquals("3 grades", label(lista))
        assertEquals(seed, rows(lista))
        assertEquals(seed, onServer())
    }

    /** The error line of the "Opa!" dialog. */
    private fun errorOf(activity: ListaGrade): String {
        val dialog = activity.supportFragmentManager.findFragmentByTag("DialogAlert") as androidx.fragment.app.DialogFragment
        assertEquals("Opa!", dialog.requireView().findViewById<TextView>(R.id.alert_title).text.toString())
        // Fails the test unless the dialog's title is Opa!, then returns its error line.
        return dialog.requireView().findViewById<TextView>(R.id.alert_error).text.toString()
    }
}
