/*
 * Drives the about screen under Robolectric. menuLogado builds a logged-in Menu, and the test
 * opens the about activity from the intent the menu started. It checks the six row labels, then
 * long-presses each row and reads the intent that row started, or the lack of one. instalaEmail
 * and the package install let the same row be tried first without, then with, an app that can take
 * its intent.
 */
package com.brivono.sysestoque

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.estoque.remote.EstoqueService
import com.brivono.sysestoque.view.ApplicationSysEstoque
import com.brivono.sysestoque.view.Menu
import com.brivono.sysestoque.view.Sobre
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Menu as the login leaves it: MARIA SILVA and the lists in the application. */
internal fun AppTest.menuLogado(): Menu {
    // The session data goes onto the application before the Menu is built, so the activity finds
    // it on creation; idle then runs what setup posted.
    val app = context as ApplicationSysEstoque
    EstoqueService(context).run {
        app.loggedUser = login("MARIA SILVA", "1234")
        app.warehouses = listarArmazens()
        app.suppliers = listarFornecedores()
        app.groups = listarGrupos()
        app.brands = listarMarcas()
    }
    return Robolectric.buildActivity(Menu::class.java).setup().get().also { idle() }
}

/** A stand-in e-mail app, so "send" intents resolve as on a phone that has one. */
internal fun AppTest.instalaEmail() {
    val email = ComponentName("mail.standin", "mail.standin.Enviar")
    shadowOf(context.packageManager).run {
        addActivityIfNotPresent(email)
        // The filter takes ACTION_SEND with any MIME type and the default category, which implicit
        // activity intents need in order to resolve.
        addIntentFilterForActivity(email, IntentFilter(Intent.ACTION_SEND, "*/*").apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }
}

/** The intent a chooser offers. */
internal fun Intent.oferecido(): Intent = getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

/** A phone tall enough to show the six rows at once. */
@Config(qualifiers = "h800dp")
class AboutTest : AppTest() {

    /** Touches the row and holds it until the long press fires, as a finger does. */
    private fun segura(lista: RecyclerView, linha: Int) {
        val row = lista.getChildAt(linha)
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Advancing the main looper by one second passes the long-press timeout, so the long click
        // fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The up event keeps the down time t, so the view sees it as one gesture.
        lista.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    @Test
    fun contactRowsStartTheirIntentsOnLongPress() {
        val menu = menuLogado()
        shadowOf(menu).clickMenuItem(R.id.menu_sobre)
        val sobre = Robolectric.buildActivity(Sobre::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        idle()
        val lista = sobre.findViewById<RecyclerView>(R.id.recycler_view_sobre)
        // getChildAt indexes the laid-out rows; the tall config makes each index equal the row's
        // position for all six.
        assertEquals(
            listOf("Ligar para o fixo", "Ligar para o celular", "Conversar pelo WhatsApp", "Enviar um email",
                "Avaliar o aplicativo", "Política de privacidade"),
            (0 until lista.childCount).map { lista.getChildAt(it).findViewById<TextView>(R.id.text_sobre).text.toString() })

        // nextStartedActivity removes the intent it returns and gives null when none was started,
        // so each call sees only the last press.
        fun abre(linha: Int): Intent? = segura(lista, linha).let { shadowOf(sobre).nextStartedActivity }
        abre(0)!!.let { assertEquals(Intent.ACTION_DIAL to "tel:+551130000000", it.action to it.data.toString()) }
        assertEquals("tel:+5511900000000", abre(1)!!.data.toString())
        // no WhatsApp on the phone: only the message
        assertNull(abre(2))
        assertEquals("WhatsApp não instalado em seu dispositivo!", ShadowToast.getTextOfLatestToast())
        // Once a package is registered under that name, the same long press starts the chat link
        // instead of showing the toast.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.whatsapp"
            applicationInfo = ApplicationInfo().also { it.packageName = "com.whatsapp" }
        })
        assertEquals("https://api.whatsapp.com/send?phone=+55 11900000000", abre(2)!!.data.toString())
        // no e-mail app: nothing starts; with one, the chooser offers the message
        assertNull(abre(3))
        instalaEmail()
        // The row starts a chooser; oferecido unwraps the send intent that the chooser offers.
        val email = abre(3)!!.oferecido()
        assertArrayEquals(arrayOf("contato@acme.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Meu nome é MARIA SILVA da empresa ?. Sou usuário do aplicativo SysEstoque.",
            email.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("market://details?id=com.brivono.sysestoque", abre(4)!!.data.toString())
        assertEquals("http://www.acme.example/Arquivos/Android/politica-de-privacidade-sysestoque.pdf",
            abre(5)!!.data.toString())
    }
}
