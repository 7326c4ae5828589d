package com.brivono.sysestoque.model.dados

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.preference.PreferenceManager
import app.network.NetworkException
import app.rpc.Session
import com.brivono.sysestoque.R
import org.json.JSONArray

/**
 * The app's stored values: the settings screen's (kept in the default preferences the screen
 * writes), the search history, the registration state, the company and the update-notice switch.
 */
object BancoDados {

    // The address kind's value that selects the DNS; any other selects the IP.
    private const val ENDERECO_DNS = "DNS"

    private fun prefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    private fun texto(context: Context, key: Int, padrao: String = ""): String =
        prefs(context).getString(context.getString(key), padrao) ?: padrao

    private fun salvar(context: Context, key: Int, valor: String?) {
        prefs(context).edit().putString(context.getString(key), valor).apply()
    }

    fun getTipoEndereco(context: Context): String = texto(context, R.string.key_lista_enderecos, "IP")

    fun getDns(context: Context): String = texto(context, R.string.key_dns)

    fun getIp(context: Context): String = texto(context, R.string.key_ip)

    fun getPort(context: Context): Int = texto(context, R.string.key_porta).toIntOrNull() ?: 8080

    /**
     * The first of R.array.modulos until one is chosen.
     */
    fun getModulo(context: Context): String =
        texto(context, R.string.key_lista_modulos, context.resources.getStringArray(R.array.modulos)[0])

    /**
     * The search limit sent with each text search; 25 when none is set.
     */
    fun getLimiteConsulta(context: Context): Int = texto(context, R.string.key_limite_consulta).toIntOrNull() ?: 25

    /**
     * Every module but the first (the pharmacy and medical ones) keeps grades with their dates.
     */
    fun isDateEditable(context: Context): Boolean =
        getModulo(context) != context.resources.getStringArray(R.array.modulos)[0]

    fun usaGrade(context: Context): Boolean = isDateEditable(context)

    private fun getEndereco(context: Context): String =
        if (getTipoEndereco(context) == ENDERECO_DNS) getDns(context) else getIp(context)

    /**
     * Throws when the address of the kind chosen in the settings is empty.
     */
    fun verificarConexao(context: Context) {
        if (getEndereco(context).isEmpty()) {
            throw NetworkException(
                if (getTipoEndereco(context) == ENDERECO_DNS) "Informe o DNS do servidor nas configurações!"
                else "Informe o IP do servidor nas configurações!"
            )
        }
    }

    /**
     * A new session to the server set up in the settings; the caller closes it.
     */
    fun dbOpen(context: Context): Session {
        verificarConexao(context)
        return Session(getEndereco(context), getPort(context), false)
    }

    /**
     * The history, oldest first; empty when none is stored.
     */
    fun loadHistory(context: Context): ArrayList<String> {
        val historico = ArrayList<String>()
        val json = JSONArray(texto(context, R.string.key_historico, "[]"))
        for (i in 0 until json.length()) historico.add(json.getString(i))
        return historico
    }

    fun saveHistory(context: Context, history: ArrayList<String>?) {
        salvar(context, R.string.key_historico, history?.let { JSONArray(it).toString() })
    }

    /**
     * Replaces the history with the one given; null leaves none.
     */
    fun clearHistory(context: Context, history: ArrayList<String>?) {
        saveHistory(context, history)
    }

    /**
     * The key this device shows the user to ask for its registration.
     */
    fun gerarChave(context: Context): String =
        (Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "").uppercase()

    fun getChave(context: Context): String = texto(context, R.string.key_chave)

    fun saveChave(context: Context, chave: String) {
        salvar(context, R.string.key_chave, chave)
    }

    /**
     * Stores the server's answer to a registration; only then is the install registered.
     */
    fun saveChaveSub(context: Context, chave: String) {
        salvar(context, R.string.key_chave_sub, chave)
    }

    fun isRegistered(context: Context): Boolean = texto(context, R.string.key_chave_sub).isNotEmpty()

    /**
     * Checks that a server is set up before the registration is asked of it.
     */
    fun iniciarRegistro(context: Context) {
        verificarConexao(context)
    }

    fun getNomeEmpresa(context: Context): String = texto(context, R.string.key_empresa)

    fun getCnpj(context: Context): String = texto(context, R.string.key_cnpj)

    fun isUpdateNotificationEnabled(context: Context): Boolean =
        prefs(context).getBoolean(context.getString(R.string.key_notificar_atualizacao), true)
}
