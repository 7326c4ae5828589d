/*
 * Login tests, plus helpers other tests share through AppTest. openInicio builds the launcher and
 * idles past the logo. enter fills both fields, presses Entrar, idles and returns whatever
 * activity was started. alertText reads a view of the fragment tagged "DialogAlert", and
 * useNetwork sets the active network the shadow ConnectivityManager reports. The tests follow the
 * logo to the login form, a good login to the Menu with its lists and update work, each error
 * case, and the exit confirmation on the Menu.
 */
package com.brivono.sysestoque

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.brivono.sysestoque.view.ApplicationSysEstoque
import com.brivono.sysestoque.view.Inicio
import com.brivono.sysestoque.view.Menu
import com.brivono.sysestoque.view.dialog.NoInternetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** The login form after the logo, as the launcher shows it. */
fun AppTest.openInicio(): Inicio = Robolectric.buildActivity(Inicio::class.java).setup().get().also { idle() }

/** Types the login and password and presses Entrar; returns the screen started, if any. */
fun AppTest.enter(inicio: Inicio, login: String, senha: String): Intent? {
    inicio.findViewById<TextInputEditText>(R.id.edit_login).setText(login)
    inicio.findViewById<TextInputEditText>(R.id.edit_senha).setText(senha)
    inicio.findViewById<View>(R.id.button_entrar).performClick()
    idle()
    // Robolectric removes the intent it returns from its queue, so each call sees only what this
    // press started.
    return shadowOf(inicio).nextStartedActivity
}

/** A text of the alert ("DialogAlert") the screen shows, or null without one. */
fun alertText(activity: Activity, id: Int = R.id.alert_message): String? =
    ((activity as FragmentActivity).supportFragmentManager.findFragmentByTag("DialogAlert") as DialogFragment?)
        ?.requireView()?.findViewById<TextView>(id)?.text?.toString()

/** Makes the app see its network in [state] (CONNECTING or DISCONNECTED). */
fun AppTest.useNetwork(state: NetworkInfo.DetailedState) {
    // Only CONNECTING maps to State.CONNECTING; every other detailed state is reported as
    // DISCONNECTED, always on Wi-Fi and marked available.
    val info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
        if (state == NetworkInfo.DetailedState.CONNECTING) NetworkInfo.State.CONNECTING else NetworkInfo.State.DISCONNECTED)
    shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
}

class StartAndLoginTest : AppTest() {

    @Test
    fun startShowsTheLogoThenTheLoginFormWithTheVersion() {
        // create() alone, with no idle, stops before the delayed switch, so the logo still shows
        // and the form is hidden.
        val inicio = Robolectric.buildActivity(Inicio::class.java).create().get()
        assertEquals(View.VISIBLE, inicio.findViewById<View>(R.id.layout_exibi_logo).visibility)
        assertEquals(View.GONE, inicio.findViewById<View>(R.id.layout_login).visibility)
        // idle runs the pending switch from the logo to the form.
        idle()
        assertEquals(View.GONE, inicio.findViewById<View>(R.id.layout_exibi_logo).visibility)
        assertEquals(View.VISIBLE, inicio.findViewById<View>(R.id.layout_login).visibility)
        assertEquals("Versão 1.0 (1)", inicio.findViewById<TextView>(R.id.text_versao).text.toString())
    }

    @Test
    fun knownUserReachesTheMenuWithTheStoreListsAndTheUpdateWork() {
        // A network still connecting lets the app go on; the update work (which reads the store
        // page) waits for a connected one, so nothing leaves this machine.
        useNetwork(NetworkInfo.DetailedState.CONNECTING)
        val inicio = openInicio()
        inicio.findViewById<TextInputEditText>(R.id.edit_login).setText("MARIA SILVA")
        // The keyboard's done action on the password field must log in just as Entrar does.
        inicio.findViewById<TextInputEditText>(R.id.edit_senha).apply { setText("1234") }
            .onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        val intent = shadowOf(inicio).nextStartedActivity
        assertEquals(Menu::class.java.name, intent.component!!.className)
        // The login keeps the user and the warehouses on the application object, so they are read
        // through the context.
        val app = context as ApplicationSysEstoque
        assertEquals("MARIA SILVA", app.loggedUser!!.name)
        assertEquals(3, app.warehouses.size)
        val work = WorkManager.getInstance(context).getWorkInfosByTag(context.getString(R.string.app_name)).get()
        // Exactly one piece of work carries the app-name tag, and it stays ENQUEUED because the
        // network is only connecting.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
        // the search form offers the suppliers, groups and brands (each after its "any" entry)
        val menu = Robolectric.buildActivity(Menu::class.java, intent).setup().get()
        idle()
        val counts = listOf(R.id.spinnerFornecedor, R.id.spinnerGrupo, R.id.spinnerMarca)
            .map { menu.findViewById<Spinner>(it).count }
        // Each count includes the leading "any" entry, so the data holds 3 suppliers, 5 groups and
        // 6 brands.
        assertEquals(listOf(4, 6, 7), counts)
    }

    @Test
    fun emptyFieldsWrongPasswordNoNetworkAndNoServerAreReported() {
        val inicio = openInicio()
        val login = inicio.findViewById<TextInputEditText>(R.id.edit_login)
        val senha = inicio.findViewById<TextInputEditText>(R.id.edit_senha)
        // Each empty field gets its own error and starts no screen.
        assertNull(enter(inicio, "", "1234"))
        assertEquals("Digite o login!", login.error)
        assertNull(enter(inicio, "MARIA SILVA", ""))
        assertEquals("Digite a senha!", senha.error)
        assertNull(enter(inicio, "MARIA SILVA", "4321"))
        assertEquals("Usuário inválido!", alertText(inicio))
        // A rejected login also clears the login field.
        assertEquals("", login.text.toString())
        (inicio.supportFragmentManager.findFragmentByTag("DialogAlert") as DialogFragment).dismiss()
        // With the server stopped, the failure comes from authentication, and the title and the
        // message are checked apart.
        server.stop()
        assertNull(enter(inicio, "MARIA SILVA", "1234"))
        assertEquals("Opa!", alertText(inicio, R.id.alert_title))
        assertTrue(alertText(inicio)!!.startsWith("Houve um erro, durante a autenticação"))
        useNetwork(NetworkInfo.DetailedState.DISCONNECTED)
        // Without a network the app shows NoInternetDialogFragment instead of the alert.
        assertNull(enter(inicio, "MARIA SILVA", "1234"))
        assertNotNull(inicio.supportFragmentManager.findFragmentByTag(NoInternetDialogFragment.tag))
    }

    @Test
    fun backOrHomeOnTheMenuAsksBeforeLeaving() {
        val menu = Robolectric.buildActivity(Menu::class.java).setup().get()
        // Home and back must both raise the same confirmation.
        shadowOf(menu).clickMenuItem(android.R.id.home)
        idle()
        assertEquals("Deseja sair?", alertText(menu, R.id.alert_title))
        // The negative button closes the dialog and keeps the activity open.
        alertButton(menu, R.id.button_negative)
        assertFalse(menu.isFinishing)
        assertNull(menu.supportFragmentManager.findFragmentByTag("DialogAlert"))
        menu.onBackPressed()
        idle()
        assertEquals("Deseja sair?", alertText(menu, R.id.alert_title))
        alertButton(menu, R.id.button_positive)
        assertTrue(menu.isFinishing)
    }

    /**
     * It clicks a button in the current DialogAlert and idles, so the effect is in place before
     * the next assertion.
     */
    private fun alertButton(activity: FragmentActivity, id: Int) {
        (activity.supportFragmentManager.findFragmentByTag("DialogAlert") as DialogFragment)
            .requireView().findViewById<View>(id).performClick()
        idle()
    }
}
