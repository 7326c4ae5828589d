/*
 * Drives the product list screen through Robolectric. An intent without results shows the
 * empty-list view, and a search for "2l" from the menu opens the list with three rows. A tap on a
 * row either starts the form activity or, on a large landscape screen, fills the form fragment
 * placed beside the list. The first test pauses and stops the list, saves an edit in the form,
 * then brings the list back so it shows the changed EAN. Both rows and tap read the RecyclerView's
 * attached children, so the tests call idle() first to let the list bind.
 */
package com.brivono.sysestoque

import androidx.preference.PreferenceManager
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.brivono.sysestoque.view.Formulario
import com.brivono.sysestoque.view.ListaProduto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class ProductListTest : SearchScreenTest() {

    /**
     * Builds one "name / EAN" string per child the RecyclerView has attached, in child order. A
     * row that is not attached is not counted.
     */
    private fun rows(lista: ListaProduto): List<String> {
        val list = lista.findViewById<RecyclerView>(R.id.recycler_view)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.text_produto).text.toString() + " / " +
                it.findViewById<TextView>(R.id.text_ean).text
        }
    }

    /** A finger's tap on the list's [row]. */
    private fun tap(lista: ListaProduto, row: Int) {
        val list = lista.findViewById<RecyclerView>(R.id.recycler_view)
        val child = list.getChildAt(row)
        // Aims 10 px inside the child's top-left corner, in RecyclerView coordinates, since a
        // child's left and top are relative to its parent.
        val x = child.left + 10f
        val y = child.top + 10f
        // A down and an up at the same point, 50 ms apart, make a single tap on the row.
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // Drains pending work so the tap's effects are in place before the caller asserts.
        idle()
    }

    /**
     * Expected rows for the search "2l", in display order. The tests compare the whole list, so
     * both the count and the order matter.
     */
    private val found = listOf(
        "Agua Sanitaria 2L / 7891000004814",
        "Desinfetante Lavanda 2L / 7891000005187",
        "Refrigerante Cola 2L / 7891000002964"
    )

    @Test
    fun listShowsTheProductsOpensOneAndTakesItBackEdited() {
        // No search results in the intent, so the list shows its empty-state view.
        val empty = Robolectric.buildActivity(ListaProduto::class.java, Intent()).setup().get()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.text_lista_vazia).visibility)

        // The !! requires that the search started an activity; three hits start the list, not the
        // form.
        val intent = search(openMenu(), "2l")!!
        val controller = Robolectric.buildActivity(ListaProduto::class.java, intent).setup()
        val lista = controller.get()
        idle()
        assertEquals("3 produtos encontrados", lista.findViewById<Toolbar>(R.id.toolbar).subtitle)
        assertEquals(found, rows(lista))

        // Row 1 is the second row, the Desinfetante product, and the form intent must carry it
        // with id 14.
        tap(lista, 1)
        val opened = shadowOf(lista).nextStartedActivity
        assertEquals(Formulario::class.java.name, opened.component!!.className)
        assertEquals(14, opened.produto().id)
        // Pausing and stopping the list stands for the form covering it; the restart further down
        // drives the list's return.
        controller.pause().stop()

        // the form edits the EAN and saves (a stock "Acerto" to the same quantity)
        val form = Robolectric.buildActivity(Formulario::class.java, opened).setup().get()
        idle()
        // The selected spinner position picks the kind of stock movement saved along with the
        // edit.
        form.findViewById<Spinner>(R.id.spinner).setSelection(2)
        form.findViewById<TextView>(R.id.edit_ean).text = "7890000000014"
        form.findViewById<View>(R.id.fab).performClick()
        idle()
        // Saving first asks for confirmation in the dialog tagged "DialogAlert"; its positive
        // button carries out the save.
        val confirm = form.supportFragmentManager.findFragmentByTag("DialogAlert")!!
        confirm.requireView().findViewById<View>(R.id.button_positive).performClick()
        idle()

        // The list is brought back through restart, start and resume, and only the middle row's
        // EAN must differ afterwards.
        controller.restart().start().resume()
        idle()
        assertEquals(
            listOf(found[0], "Desinfetante Lavanda 2L / 7890000000014", found[2]),
            rows(lista)
        )
    }

    @Test
    @Config(qualifiers = "large-land")
    fun largeLandscapeShowsListAndFormSideBySide() {
        // the pharmacy module, whose form also loads grades
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
            context.getString(R.string.key_lista_modulos), context.resources.getStringArray(R.array.modulos)[1]).commit()
        val intent = search(openMenu(), "2l")!!
        val lista = Robolectric.buildActivity(ListaProduto::class.java, intent).setup().get()
        idle()
        val fm = lista.supportFragmentManager
        // Both fragments are looked up by tags taken from string resources; requireView throws if
        // either fragment has no view yet.
        val listView = fm.findFragmentByTag(context.getString(R.string.fragment_lista))!!.requireView()
        val formView = fm.findFragmentByTag(context.getString(R.string.fragment_produto))!!.requireView()
        assertEquals(R.id.layout_left, (listView.parent as View).id)
        assertEquals(R.id.layout_right, (formView.parent as View).id)
        assertEquals(found, rows(lista))

        // Row 2 is the cola. In two-pane mode the tap fills the form fragment and starts no
        // activity.
        tap(lista, 2)
        assertNull(shadowOf(lista).nextStartedActivity)
        assertEquals("Refrigerante Cola 2L", formView.findViewById<TextView>(R.id.text_produto).text.toString())
        assertEquals("7891000002964", formView.findViewById<TextView>(R.id.edit_ean).text.toString())
        // The toolbar subtitle names the product number shown in the form, 8 for the cola.
        assertEquals("Produto nº 8", lista.findViewById<Toolbar>(R.id.toolbar).subtitle)
    }
}
