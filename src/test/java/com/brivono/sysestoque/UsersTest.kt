/*
 * Robolectric tests of the account list and an account's permission form. menuAs logs in through
 * EstoqueService, puts the user on the application and builds the Menu. openUsers clicks the
 * Usuários item and builds ListaUsuario from the intent the click started. rows reads each
 * laid-out row as "name: role", and tap sends a finger down and up at a row's centre.
 */
package com.brivono.sysestoque

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.estoque.remote.EstoqueService
import com.brivono.sysestoque.view.ApplicationSysEstoque
import com.brivono.sysestoque.view.FormularioUsuario
import com.brivono.sysestoque.view.ListaUsuario
import com.brivono.sysestoque.view.Menu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The accounts list from Menu's Usuários item and the permission switches of one account. */
class UsersTest : AppTest() {
    /**
     * The order matches the flags compared after saving: users, stock, price, EAN, expiry,
     * reference.
     */
    private val switches = listOf(R.id.switch_usuarios, R.id.switch_estoque, R.id.switch_preco,
        R.id.switch_ean, R.id.switch_validade, R.id.switch_referencia)

    private fun menuAs(login: String, senha: String): Menu {
        (context as ApplicationSysEstoque).loggedUser = EstoqueService(context).login(login, senha)
        return Robolectric.buildActivity(Menu::class.java).setup().get().also { settle() }
    }

    /**
     * findItem returns null when the Menu leaves the item out, which the flag test relies on.
     */
    private fun usersItem(menu: Menu) = menu.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_usuario)

    /** Menu's Usuários item, then the accounts screen it opens. */
    private fun openUsers(menu: Menu): ActivityController<ListaUsuario> {
        shadowOf(menu).clickMenuItem(R.id.menu_usuario)
        settle()
        return Robolectric.buildActivity(ListaUsuario::class.java, parcel(shadowOf(menu).nextStartedActivity))
            .setup().also { settle() }
    }

    private fun recycler(lista: ListaUsuario) = lista.findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * Only attached children are read, so rows lists what the RecyclerView has laid out.
     */
    private fun rows(lista: ListaUsuario): List<String> = recycler(lista).let { r ->
        (0 until r.childCount).map { r.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.text_usuario).text.toString() + ": " +
                it.findViewById<TextView>(R.id.text_admin).text
        }
    }

    /** A finger down and up on the row. */
    private fun tap(lista: ListaUsuario, position: Int) {
        val r = recycler(lista)
        val row = r.layoutManager!!.findViewByPosition(position)!!
        // The point is the row's centre in the RecyclerView's coordinates, and the 50 ms between
        // down and up keeps it a tap.
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        r.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        r.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    @Test
    fun aManagerOpensAnAccountAndSavesItsPermissions() {
        val listaScreen = openUsers(menuAs("MARIA SILVA", "1234"))
        val lista = listaScreen.get()
        assertEquals(listOf("Maria Silva: Administrador", "Joao Souza: Usuário", "Ana Costa: Usuário"), rows(lista))

        tap(lista, 1)
        val form = Robolectric.buildActivity(FormularioUsuario::class.java, parcel(shadowOf(lista).nextStartedActivity))
            .setup().get()
        settle()
        // Row position 1 holds account number 3, so list position and account number differ.
        assertEquals("Nº 3, Joao Souza", form.findViewById<Toolbar>(R.id.toolbar).subtitle)
        val shown = switches.map { form.findViewById<SwitchCompat>(it) }
        // Before the change, only the stock and EAN switches are on.
        assertEquals(listOf(false, true, false, true, false, false), shown.map { it.isChecked })
        // Turns on users and price and turns off EAN.
        shown[0].isChecked = true
        shown[2].isChecked = true
        shown[3].isChecked = false
        form.findViewById<android.view.View>(R.id.fab_salvar).performClick()
        settle()
        assertEquals("Usuário salvo com sucesso!", ShadowToast.getTextOfLatestToast())
        assertTrue(form.isFinishing)

        // back on the list, the row follows the saved account
        listaScreen.pause().resume()
        settle()
        assertEquals("Joao Souza: Administrador", rows(lista)[1])
        // A new login reads the stored flags, which now show users, stock and price on and EAN
        // off.
        val joao = EstoqueService(context).login("JOAO SOUZA", "1234")
        assertEquals(listOf(true, true, true, false, false, false),
            listOf(joao.isManager, joao.isStockAdmin, joao.isPriceAdmin, joao.isEanAdmin, joao.isExpiryAdmin, joao.isReferenceAdmin))
    }

    @Test
    fun theItemFollowsTheUsersFlagAndSupportSeesItselfAsSuch() {
        // An account without the users flag gets no Usuários item.
        assertNull(usersItem(menuAs("JOAO SOUZA", "1234")))
        val suporte = menuAs("SUPORTE", "suporte")
        assertNotNull(usersItem(suporte))
        // The support login lists itself first, as Administrador.
        assertEquals("Suporte técnico: Administrador", rows(openUsers(suporte).get())[0])
    }
}
