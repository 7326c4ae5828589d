/*
 * Checks the unregistered path. Because AppTest is built with registered = false, login and the
 * Registro screen reach the server's licence check, which refuses them. Each test reads the
 * refusal from the alert dialog through alertText. It then calls assertNothingStored to confirm
 * that neither the key nor the registered flag was written. Robolectric shadows stand in for the
 * menu clicks, the started intents, the package manager and the toasts.
 */
package com.brivono.sysestoque

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.estoque.remote.EstoqueService
import com.brivono.sysestoque.model.dados.BancoDados
import com.brivono.sysestoque.view.Configuracoes
import com.brivono.sysestoque.view.Menu
import com.brivono.sysestoque.view.Registro
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** An install not yet registered: the licence call is made, and the stub server refuses it. */
class RegistrationTest : AppTest(registered = false) {

    /**
     * Expected error text for a refused licence, taken from the app's string resources so the test
     * follows that text.
     */
    private val refused get() = context.getString(R.string.chave_registro_invalida)

    /**
     * The registered flag must stay false and the stored key must stay an empty string.
     */
    private fun assertNothingStored() {
        assertFalse(BancoDados.isRegistered(context))
        assertEquals("", BancoDados.getChave(context))
    }

    @Test
    fun loginOnAnUnregisteredInstallAsksForTheLicenceAndStoresNothing() {
        val inicio = openInicio()
        // A refused licence starts no next screen, so enter yields null.
        assertNull(enter(inicio, "MARIA SILVA", "1234"))
        // The dialog shows a fixed lead text in its message, and the server's reason in
        // alert_error.
        assertEquals("Houve um erro ao autenticar\n\nEnvie o erro para o suporte:", alertText(inicio))
        assertEquals(refused, alertText(inicio, R.id.alert_error))
        assertNothingStored()
    }

    @Test
    fun registroShowsAndSharesTheDeviceKeyAndSendsTheTypedOne() {
        // Sets the device id that Registro shows; the screen displays it upper-cased.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        // Registers an app able to take a plain-text ACTION_SEND, so the share menu item has a
        // target for its chooser.
        val mail = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "mail.Send" } }
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), mail)
        // A real login against the server provides the user object that Registro expects as an
        // intent extra.
        val user = EstoqueService(context).login("MARIA SILVA", "1234")
        val intent = Intent(context, Registro::class.java).putExtra(context.getString(R.string.usuario), user)
        val registro = Robolectric.buildActivity(Registro::class.java, intent).setup().get()
        assertEquals("A1B2C3D4", registro.findViewById<TextView>(R.id.text_registro).text.toString())

        shadowOf(registro).clickMenuItem(R.id.menu_compartilhar)
        val chooser = shadowOf(registro).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent. Its text names the user and ends with the
        // device key.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("O usuário MARIA SILVA solicita") && text.endsWith("A1B2C3D4."))

        val field = registro.findViewById<EditText>(R.id.edit_registro)
        // Saving with an empty field sets the field's error and sends nothing.
        shadowOf(registro).clickMenuItem(R.id.menu_salvar)
        assertEquals("Digite o registro!", field.error)
        field.setText("CHAVE-DIGITADA")
        shadowOf(registro).clickMenuItem(R.id.menu_salvar)
        idle()
        assertEquals("Houve um erro ao validar registro\n\nEnvie o erro para o suporte:", alertText(registro))
        assertEquals(refused, alertText(registro, R.id.alert_error))
        // After the refusal the screen stays open, so the key can be typed again.
        assertFalse(registro.isFinishing)
        assertNothingStored()
    }

    @Test
    fun aStoredKeyIsNoRegistrationUntilItsSubKeyIs() {
        // A main key alone still counts as unregistered, so login is refused. Adding the sub key
        // lets the same login reach the Menu.
        BancoDados.saveChave(context, "CHAVE")
        val inicio = openInicio()
        assertNull(enter(inicio, "MARIA SILVA", "1234"))
        assertEquals(refused, alertText(inicio, R.id.alert_error))
        BancoDados.saveChaveSub(context, "SUBCHAVE")
        assertEquals(Menu::class.java.name, enter(inicio, "MARIA SILVA", "1234")!!.component!!.className)
    }

    @Test
    fun withoutTheServerAddressAnyTaskOpensTheSettings() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // With no server address stored, a menu task shows a toast and opens Configuracoes instead
        // of calling the server.
        prefs.edit().remove(context.getString(R.string.key_ip)).apply()
        val menu = Robolectric.buildActivity(Menu::class.java).setup().get()
        shadowOf(menu).clickMenuItem(R.id.menu_usuario)
        assertEquals("Informe o IP do servidor nas configurações!", ShadowToast.getTextOfLatestToast())
        assertEquals(Configuracoes::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
        // the DNS kind names the DNS; Registro says so before sending a key
        prefs.edit().putString(context.getString(R.string.key_lista_enderecos), "DNS")
            .putString(context.getString(R.string.key_ip), "127.0.0.1").apply()
        val registro = Robolectric.buildActivity(Registro::class.java).setup().get()
        registro.findViewById<EditText>(R.id.edit_registro).setText("CHAVE-DIGITADA")
        shadowOf(registro).clickMenuItem(R.id.menu_salvar)
        idle()
        // Registro names the address kind chosen in key_lista_enderecos, here DNS, and stores no
        // key.
        assertEquals("Informe o DNS do servidor nas configurações!", alertText(registro))
        assertNothingStored()
    }
}
