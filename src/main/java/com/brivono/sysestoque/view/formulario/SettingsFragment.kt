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
import com.brivono.sysestoque.view.ActivitySysEstoque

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



    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {

        // Must come before the lookups. Every key below must exist in R.xml.configuracoes, or its
        // !! throws.
        setPreferencesFromResource(R.xml.configuracoes, rootKey)

        prefPermission = O1().a<Preference>(getString(R.string.key_permission))!!
        prefLimit = O1().a<Preference>(getString(R.string.key_limite_consulta))!!
        prefClearHistory = O1().a<Preference>(getString(R.string.key_limpar_historico))!!
        prefProcessTest = O1().a<Preference>(getString(R.string.key_processo_test))!!
        prefMyIp = O1().a<Preference>(getString(R.string.key_my_ip))!!

        prefVersion = O1().a<Preference>(getString(R.string.key_versao))!!

        prefAddresses = O1().a<Preference>(getString(R.string.key_lista_enderecos))!!

        prefDns = O1().a<Preference>(getString(R.string.key_dns))!!
        prefIp = O1().a<Preference>(getString(R.string.key_ip))!!
        prefPort = O1().a<Preference>(getString(R.string.key_porta))!!

        prefModules = O1().a<Preference>(getString(R.string.key_lista_modulos))!!

        // Change listeners only update the summary. Click listeners handle actions.
        prefLimit.setOnPreferenceChangeListener(this)
        prefClearHistory.setOnPreferenceClickListener(this)
        prefProcessTest.setOnPreferenceClickListener(this)
        prefAddresses.setOnPreferenceChangeListener(this)
        prefDns.setOnPreferenceChangeListener(this)
        prefIp.setOnPreferenceChangeListener(this)
        prefPort.setOnPreferenceChangeListener(this)
        prefModules.setOnPreferenceChangeListener(this)

        context?.let{

            // Summaries are filled from stored values here, because onPreferenceChange only runs
            // on later edits.
            prefLimit.D0("${BancoDados.getRecordCount(it)} registros")
            prefAddresses.D0(BancoDados.getAddresses(it))
            prefDns.D0(BancoDados.getDns(it))
            prefIp.D0(BancoDados.getIp(it))
            prefPort.D0(BancoDados.getPort(it).toString())
            prefModules.D0(BancoDados.getModules(it))

            val search = BancoDados.getHistory(it)
            // A null or empty history gets the same t0(false) call as after clearing.
            if (search == null || search.isEmpty())
                prefClearHistory.t0(false)
        }

        try {

            val wifiMgr = requireActivity().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiMgr.connectionInfo
            val myIp = Formatter.formatIpAddress(wifiInfo.ipAddress)

            prefMyIp.D0(myIp)

        }
        catch (e: Exception){
            prefMyIp.D0("Desconhecido")
        }


        activity?.let{

            try {

                // The summary reads "versionName (versionCode)", e.g. "1.4 (14)". An unknown
                // package shows "?".
                val versionCode = PackageInfoCompat.getLongVersionCode(it.packageManager.getPackageInfo(it.packageName, 0))

                prefVersion.D0(
                        "${it.packageManager.getPackageInfo(it.packageName, 0).versionName} ($versionCode)"
                )

            }
            catch (e: PackageManager.NameNotFoundException){
                prefVersion.D0("?")
            }

        }

        // Without the permission, the item gets H0(true) and asks for it on click. Once granted,
        // permissaoLogAutorizada applies the same H0(false) as the already-granted branch.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){

            prefPermission.H0(true)
            prefPermission.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    (requireActivity() as ActivitySysEstoque).checkAndRequestPermission(
                            getString(R.string.permissao_criar_log),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE){
                        permissaoLogAutorizada()
                    }

                    return true
                }
            })
        }
        else prefPermission.H0(false)
    }

    private fun permissaoLogAutorizada(){
        DialogUtils.showMessage(requireContext(), "Permissão concedida!")
        prefPermission.H0(false)
    }

    override fun onPreferenceChange(preference: Preference?, o: Any?): Boolean {

        // For the limit, an empty value shows "25 registros", and "100" shows "100 registros".
        // Other items show the raw value. Returning true lets the new value be stored.
        preference?.D0(
                when (preference) {
                    prefLimit -> if (o.toString().isEmpty()) "25 registros" else "${o.toString()} registros"
                    else -> o.toString()
                }
        )

        return true
    }

    // connection test call
    override fun execute() {
        // The return value is ignored. Only whether the call throws matters, and onError reports
        // that. Without a context, a null session is passed.
        StoreRpcClient(context?.let{  BancoDados.getSession(it) } ).reverseString("arara")
    }

    override fun onPreferenceClick(preference: Preference?): Boolean {

        preference.also {

            when(it){

                prefClearHistory -> {
                    BancoDados.clearHistory(requireContext(), null)
                    DialogUtils.showMessage(requireContext(), "Histórico de pesquisa excluído!")
                    prefClearHistory.t0(false)
                }

                prefProcessTest -> {

                    // The task only starts when a network connection is reported; otherwise an
                    // error message is shown.
                    if (NetworkUtil.isNetworkConnected(requireContext())){
                        (activity as ActivitySysEstoque).also{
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

        // true marks the click as handled, including for preferences without an action.
        return true
    }

    override fun onError(e: Exception?) {
        context?.let{
            // A null exception means the test call finished without throwing.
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
