/*
 * Checks that a request failing on a closed port shows the Opa! dialog, and that its Enviar button
 * offers the error by email. The port setting is pointed at a port where nothing listens, and the
 * users menu item is clicked. idle() then runs the request, which AppTest makes run at once. After
 * that the dialog's texts and the email body are read.
 */
package com.brivono.sysestoque

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** A port of this machine where nothing listens. */
internal fun portaFechada(): Int = ServerSocket(0).use { it.localPort }

class ErrorReportTest : AppTest() {

    @Test
    fun aFailedTaskShowsOpaAndSendsTheErrorByEmail() {
        val menu = menuLogado()
        instalaEmail()
        val porta = portaFechada()
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.key_porta), porta.toString()).apply()
        shadowOf(menu).clickMenuItem(R.id.menu_usuario)
        idle()

        val dialogo = (menu.supportFragmentManager.findFragmentByTag("DialogAlert") as DialogFragment).requireView()
        fun texto(id: Int) = dialogo.findViewById<TextView>(id).text.toString()
        val erro = "Connection to http://127.0.0.1:$porta refused"
        assertEquals("Opa!", texto(R.id.alert_title))
        assertEquals("Houve um erro, ao recuperar os usuários\n\nEnvie o erro para o suporte:", texto(R.id.alert_message))
        assertEquals(erro, texto(R.id.alert_error))
        assertEquals("Voltar" to "Enviar", texto(R.id.button_negative) to texto(R.id.button_positive))

        dialogo.findViewById<View>(R.id.button_positive).performClick()
        val email = shadowOf(menu).nextStartedActivity.oferecido()
        val corpo = email.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(corpo, corpo.startsWith("Meu nome é MARIA SILVA da empresa ?. Sou usuário do aplicativo SysMobile."))
        // The email body repeats the dialog's message without its first word, followed by the same
        // error line the dialog shows.
        assertTrue(corpo, corpo.contains("Mensagem: erro, ao recuperar os usuários\n\nErro: $erro \n\nDevice: "))
        assertTrue(corpo, corpo.contains("Device width: ") && corpo.endsWith("Android version: 35 \nApp version: 1.0 (1)"))
    }
}
