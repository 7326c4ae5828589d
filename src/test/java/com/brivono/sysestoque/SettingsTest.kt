/*
 * Robolectric tests of the settings screen (Configuracoes), driven through the
 * PreferenceFragmentCompat found under the fragment_config tag. The helpers build on one another:
 * open builds a fresh screen, pref finds one preference in it, and summaries reads the six keys in
 * fields order. edit writes a value only when the preference's change listener accepts it, and
 * testConnection clicks the test preference, idles and returns the latest toast. Values written by
 * edit outlive the screen, so a second open() in the same test shows them, and the connection test
 * uses them to reach the AppTest server.
 */
package com.brivono.sysestoque

import android.net.NetworkInfo
import android.widget.AutoCompleteTextView
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.brivono.sysestoque.model.dados.BancoDados
import com.brivono.sysestoque.view.Configuracoes
import com.brivono.sysestoque.view.Menu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

class SettingsTest : AppTest() {

    /**
     * This order fixes the order of every summary list compared below: address kind, IP, DNS,
     * port, module, query limit.
     */
    private val fields = listOf(R.string.key_lista_enderecos, R.string.key_ip, R.string.key_dns,
        R.string.key_porta, R.string.key_lista_modulos, R.string.key_limite_consulta)

    /**
     * It is built with no intent, so the screen shows whatever the preferences hold at that
     * moment.
     */
    private fun open() = Robolectric.buildActivity(Configuracoes::class.java).setup().get()

    /**
     * A key with no preference fails through the !! with a NullPointerException, not through an
     * assertion.
     */
    private fun pref(screen: Configuracoes, key: Int): Preference =
        (screen.supportFragmentManager.findFragmentByTag(screen.getString(R.string.fragment_config)) as PreferenceFragmentCompat)
            .findPreference(screen.getString(key))!!

    /**
     * A null summary becomes the text "null" through Kotlin's toString on a nullable value.
     */
    private fun summaries(screen: Configuracoes) = fields.map { pref(screen, it).summary.toString() }

    /** Sets [value] as the preference's dialog does when the user confirms it. */
    private fun edit(screen: Configuracoes, key: Int, value: String) {
        val p = pref(screen, key)
        // The listener is asked first, so a value the screen rejects is neither stored nor shown.
        // A ListPreference gets value, and any other preference is cast to EditTextPreference; a
        // different type throws ClassCastException.
        if (p.callChangeListener(value)) if (p is ListPreference) p.value = value else (p as EditTextPreference).text = value
    }

    /** Taps "Testar conexão" and returns what the app then says. */
    private fun testConnection(screen: Configuracoes): String {
        pref(screen, R.string.key_processo_test).performClick()
        // idle runs the pending work of the click, so the toast read next is the check's own.
        idle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun adminOpensTheSettingsWhichStoreAndShowEachValue() {
        // The admin login yields the intent the screen is built with; the !! fails the test if the
        // login starts nothing.
        val intent = enter(openInicio(), "admin", "admin")!!
        val screen = Robolectric.buildActivity(Configuracoes::class.java, intent).setup().get()
        val port = server.port().toString()
        // The port summary is the running test server's port, so it is read at run time instead of
        // written out; the DNS starts empty.
        assertEquals(listOf("IP", "127.0.0.1", "", port, "Comum", "25 registros"), summaries(screen))
        assertEquals("1.0 (1)", pref(screen, R.string.key_versao).summary)
        assertEquals("0.0.0.0", pref(screen, R.string.key_my_ip).summary)
        // The DNS is set before the address kind switches to DNS, and then the IP is blanked, so
        // the later connection test can only succeed through the DNS entry.
        edit(screen, R.string.key_dns, "127.0.0.1")
        edit(screen, R.string.key_lista_enderecos, "DNS")
        edit(screen, R.string.key_ip, "")
        edit(screen, R.string.key_lista_modulos, "Farmácia")
        edit(screen, R.string.key_limite_consulta, "40")
        val shown = listOf("DNS", "", "127.0.0.1", port, "Farmácia", "40 registros")
        assertEquals(shown, summaries(screen))
        // stored: the screen opened again shows them, and the server is reached by its DNS
        val again = open()
        assertEquals(shown, summaries(again))
        assertEquals(context.getString(R.string.conexao_estabelecida), testConnection(again))
    }

    @Test
    fun connectionTestFailsOnAClosedPortNoAddressOrNoNetwork() {
        val screen = open()
        assertEquals(context.getString(R.string.conexao_estabelecida), testConnection(screen))
        // ServerSocket(0) takes a free port and use closes it at once, so nothing is listening
        // there when the check runs.
        edit(screen, R.string.key_porta, ServerSocket(0).use { it.localPort }.toString())
        assertEquals(context.getString(R.string.conexao_nao_estabelecida), testConnection(screen))
        // Putting the server's port back leaves the empty IP as the only cause of the next
        // failure.
        edit(screen, R.string.key_porta, server.port().toString())
        edit(screen, R.string.key_ip, "")
        assertEquals(context.getString(R.string.conexao_nao_estabelecida), testConnection(screen))
        // The disconnected network gets its own message, so the check tells no network apart from
        // an unreachable server.
        useNetwork(NetworkInfo.DetailedState.DISCONNECTED)
        assertEquals("Sem conexão com a internet!", testConnection(screen))
    }

    @Test
    fun clearingTheHistoryEmptiesTheSearchSuggestions() {
        // Two saved entries make the clear item start enabled.
        BancoDados.saveHistory(context, arrayListOf("agua", "cafe"))
        val clear = pref(open(), R.string.key_limpar_historico)
        assertTrue(clear.isEnabled)
        clear.performClick()
        assertEquals("Histórico de pesquisa excluído!", ShadowToast.getTextOfLatestToast())
        assertFalse(clear.isEnabled)
        // The Menu's suggestions must be empty after the clear, so they are read from the same
        // history.
        val menu = Robolectric.buildActivity(Menu::class.java).setup().get()
        assertEquals(0, menu.findViewById<AutoCompleteTextView>(R.id.autocompletePesquisa).adapter.count)
        // A freshly built screen still shows the item disabled, so its state follows the stored
        // history and not only the click.
        assertFalse(pref(open(), R.string.key_limpar_historico).isEnabled)
    }

    @Test
    fun aFreshInstallShowsTheDefaultsTheAppGoesBy() {
        // Removing the six keys leaves the values as if never written, so the summaries show the
        // defaults.
        PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
            for (key in fields) remove(context.getString(key))
        }.apply()
        val screen = open()
        assertEquals(listOf("IP", "", "", "8080", "Comum", "25 registros"), summaries(screen))
        // An empty limit leaves both the summary and the limit BancoDados returns at 25.
        edit(screen, R.string.key_limite_consulta, "")
        assertEquals("25 registros", pref(screen, R.string.key_limite_consulta).summary)
        assertEquals(25, BancoDados.getLimiteConsulta(context))
    }
}
