/*
 * Shows the app's settings screen and reacts to changes made on it. onCreatePreferences loads the
 * XML, looks up every item, seeds summaries from BancoDados and from the device's Wi-Fi address
 * and package version, and wires up listeners. onPreferenceChange refreshes summaries after edits.
 * onPreferenceClick clears the search history or starts a connection test. The test's work is in
 * execute, and its outcome is shown by onError.
 */
package com.brivono.sysestoque.view.formulario

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.format.Formatter
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.callbacks.TaskCallback
import app.util2.DialogUtils
import app.util2.NetworkUtil
import app.rpc.StoreRpcClient
import com.brivono.sysestoque.R
import com.brivono.sysestoque.model.dados.BancoDados
import com.brivono.sysestoque.view.BaseActivity

class SettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener, TaskCallback {

    private lateinit var prefPermission: Preference
    private lateinit var prefLimit: Preference
    private lateinit var prefClearHistory: Preference
    private lateinit var prefProcessTest: Preference
    private lateinit var prefMyIp: Preference

    private lateinit var prefVersion: Preference

    private lateinit var prefAddresses: Preference
    private lateinit var prefDns: Preference
    private lateinit var prefIp: Preference
    private lateinit var prefPort: Preference
    private lateinit var prefModules: Preference



    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

        // This must run before the findPreference calls. Each lookup uses !!, so a key missing
        // from R.xml.configuracoes throws here.
        setPreferencesFromResource(R.xml.configuracoes, rootKey)

        prefPermission = findPreference<Preference>(getString(R.string.key_permission))!!
        prefLimit = findPreference<Preference>(getString(R.string.key_limite_consulta))!!
        prefClearHistory = findPreference<Preference>(getString(R.string.key_limpar_historico))!!
        prefProcessTest = findPreference<Preference>(getString(R.string.key_processo_test))!!
        prefMyIp = findPreference<Preference>(getString(R.string.key_my_ip))!!

        prefVersion = findPreference<Preference>(getString(R.string.key_versao))!!

        prefAddresses = findPreference<Preference>(getString(R.string.key_lista_enderecos))!!

        prefDns = findPreference<Preference>(getString(R.string.key_dns))!!
        prefIp = findPreference<Preference>(getString(R.string.key_ip))!!
        prefPort = findPreference<Preference>(getString(R.string.key_porta))!!

        prefModules = findPreference<Preference>(getString(R.string.key_lista_modulos))!!

        // Six items report edits through onPreferenceChange and two report clicks through
        // onPreferenceClick. prefPermission gets its own listener below, and prefVersion and
        // prefMyIp only show summaries.
        prefLimit.setOnPreferenceChangeListener(this)
        prefClearHistory.setOnPreferenceClickListener(this)
        prefProcessTest.setOnPreferenceClickListener(this)
        prefAddresses.setOnPreferenceChangeListener(this)
        prefDns.setOnPreferenceChangeListener(this)
        prefIp.setOnPreferenceChangeListener(this)
        prefPort.setOnPreferenceChangeListener(this)
        prefModules.setOnPreferenceChangeListener(this)

        // Summaries are seeded from stored values so they are correct before any edit. With no
        // context, this whole block, including the history check, is skipped.
        context?.let{

            prefLimit.setSummary("${BancoDados.getLimiteConsulta(it)} registros")
            prefAddresses.setSummary(BancoDados.getTipoEndereco(it))
            prefDns.setSummary(BancoDados.getDns(it))
            prefIp.setSummary(BancoDados.getIp(it))
            prefPort.setSummary(BancoDados.getPort(it).toString())
            prefModules.setSummary(BancoDados.getModulo(it))

            val historico = BancoDados.loadHistory(it)
            // A null or empty history gets the same setEnabled(false) call as after clearing.
            if (historico == null || historico.isEmpty())
                prefClearHistory.setEnabled(false)
        }

        // Any exception while reading the Wi-Fi address leaves "Desconhecido" as the summary.
        // formatIpAddress turns the int address into dotted text.
        try {

            val wifiMgr = requireActivity().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiMgr.connectionInfo
            val myIp = Formatter.formatIpAddress(wifiInfo.ipAddress)

            prefMyIp.setSummary(myIp)

        }
        catch (e: Exception){
            prefMyIp.setSummary("Desconhecido")
        }


        activity?.let{

            try {

                // The summary is the versionName followed by the long version code in parentheses,
                // e.g. "1.2 (12)". A NameNotFoundException shows "?" instead.
                val versionCode = PackageInfoCompat.getLongVersionCode(it.packageManager.getPackageInfo(it.packageName, 0))

                prefVersion.setSummary(
                        "${it.packageManager.getPackageInfo(it.packageName, 0).versionName} ($versionCode)"
                )

            }
            catch (e: PackageManager.NameNotFoundException){
                prefVersion.setSummary("?")
            }

        }

        // Without the permission, the item gets setVisible(true) and asks for it on click. Once
        // granted, permissaoLogAutorizada applies the same setVisible(false) as the already-granted
        // branch.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){

            prefPermission.setVisible(true)
            prefPermission.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    (requireActivity() as BaseActivity).checkAndRequestPermission(
                            getString(R.string.permissao_criar_log),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE){
                        permissaoLogAutorizada()
                    }

                    return true
                }
            })
        }
        else prefPermission.setVisible(false)
    }

    /**
     * Runs from the lambda given to checkAndRequestPermission. It confirms with a message and
     * hides the item so it cannot be clicked again.
     */
    private fun permissaoLogAutorizada(){
        DialogUtils.showMessage(requireContext(), "Permissão concedida!")
        prefPermission.setVisible(false)
    }

    /**
     * Shared by the six items with change listeners; returning true lets the new value be stored.
     * The limit item appends " registros" and falls back to "25 registros" for empty input, so
     * "50" shows "50 registros". Every other item shows newValue as text, and a null newValue
     * shows "null".
     */
    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {

        preference?.setSummary(
                when (preference) {
                    prefLimit -> if (newValue.toString().isEmpty()) "25 registros" else "${newValue.toString()} registros"
                    else -> newValue.toString()
                }
        )

        return true
    }

    // connection test call
    override fun execute() {
        // When the fragment has no context, StoreRpcClient receives null instead of the result of
        // dbOpen.
        StoreRpcClient(context?.let{  BancoDados.dbOpen(it) } ).reverseString("arara")
    }

    /**
     * Dispatches by comparing the clicked item with the stored references. Unmatched items fall to
     * the empty branch, and true is returned in every case.
     */
    override fun onPreferenceClick(preference: Preference?): Boolean {

        preference.also {

            when(it){

                prefClearHistory -> {
                    // Disabling the item after clearing matches the empty-history state set in
                    // onCreatePreferences.
                    BancoDados.clearHistory(requireContext(), null)
                    DialogUtils.showMessage(requireContext(), "Histórico de pesquisa excluído!")
                    prefClearHistory.setEnabled(false)
                }

                prefProcessTest -> {

                    // Without a network, only the unavailable-connection message appears and no
                    // task starts. Otherwise this fragment is passed to executeTask as its
                    // TaskCallback.
                    if (NetworkUtil.isNetworkConnected(requireContext())){
                        (activity as BaseActivity).also{
                            it.setRegistroRequired(false)
                            it.executeTask(this, getString(R.string.aguarde))
                        }

                    }
                    else {
                        context?.let{
                            DialogUtils.showMessage(it, R.string.erro_conexao_indisponivel)
                        }
                    }
                }

                else -> { }
            }

        }

        return true
    }

    /**
     * A null exception selects conexao_estabelecida and any exception selects
     * conexao_nao_estabelecida. Nothing is shown if the fragment is detached.
     */
    override fun onError(e: Exception?) {
        context?.let{
            DialogUtils.showMessage(
                    it,
                    if (e != null)
                        R.string.conexao_nao_estabelecida
                    else
                        R.string.conexao_estabelecida
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
