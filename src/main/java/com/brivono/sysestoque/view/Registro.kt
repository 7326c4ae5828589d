/*
 * Runs the registration screen. It shows a key generated by BancoDados, validates a typed
 * registration code online, and can send the key by email. Saving stores the text in registro,
 * checks connectivity, then runs a non-cancelable task whose execute hands registro to
 * activateSubKey. onError shows success and closes, or shows the error. The share action builds
 * its message from the app version, the optional user in the intent extras and the generated key.
 */
package com.brivono.sysestoque.view

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.pm.PackageInfoCompat
import app.callbacks.TaskCallback
import app.network.NetworkException
import app.util2.DialogUtils
import com.brivono.sysestoque.R
import com.brivono.sysestoque.model.dados.BancoDados
import app.estoque.remote.UserAccount

class Registro : BaseActivity(), TaskCallback
{
	// Set from the edit box just before executeTask, so execute reads the value typed at that
	// moment.
	private var registro: String = ""
	
	override fun execute()
	{
		val estoque = application as ApplicationSysEstoque
		estoque.activateSubKey(registro)
	}
	
	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		
		setContentView(R.layout.registro_app)
		
		findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.app_name)
		findViewById<Toolbar>(R.id.toolbar).setSubtitle(R.string.registre_aplicativo)
		
		setSupportActionBar(findViewById(R.id.toolbar))
		
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		
		findViewById<AppCompatTextView>(R.id.text_registro).text =
			BancoDados.gerarChave(this)
	}
	
	override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean
	{
		super.onCreateOptionsMenu(menu)
		menuInflater.inflate(R.menu.menu_registro, menu)
		return true
	}
	
	override fun onOptionsItemSelected(item: MenuItem): Boolean
	{
		when (item.itemId)
		{
			android.R.id.home -> finish()
			
			R.id.menu_salvar -> {
				registro = findViewById<AppCompatEditText>(R.id.edit_registro).text.toString()
				
				// An empty code marks the field with an error and stops before any connectivity
				// check.
				if (registro.isEmpty()) {
					findViewById<AppCompatEditText>(R.id.edit_registro).error = "Digite o registro!"
					return true
				}
				
				try {
					// A NetworkException here means the task is never started. Only a non-null
					// message is shown.
					BancoDados.verificarConexao(this)
					// Both flags are set before executeTask so that they apply to the task it
					// starts.
					setTaskCancelable(false)
					setRegistroRequired(false)
					executeTask(this, "Validando registro...")
				}
				catch (e: NetworkException){
					if (e.message != null)
						showAlert(e.message!!)
				}
			}
			
			R.id.menu_compartilhar   -> {
				var version = "?"
				
				try {
					// The version reads as versionName followed by the long version code, for
					// example "1.2 (12)".
					val versionCode = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
					version = packageManager.getPackageInfo(packageName, 0).versionName + " (" + versionCode + ")"
				}
				catch (e: PackageManager.NameNotFoundException) {
					// the version stays "?"
				}
				
				val intentExtra = intent
				val extras = intentExtra.extras
				var name = "Solicito"
				
				// When the extras carry a user parcel, the message names that user. Otherwise it
				// opens with the generic wording.
				if (extras != null && extras.containsKey(getString(R.string.usuario))) {
					val usuario = extras.getParcelable<UserAccount>(getString(R.string.usuario))
					name = "O usuário " + usuario!!.name + " solicita"
				}
				
				var mensagem = "Olá equipe da Acme Sistemas! " + name + " o registro do aplicativo SysEstoque, " +
								"com versão $version. A minha chave gerada foi: " + BancoDados.gerarChave(this) + "."
				
				val sendIntent = Intent(Intent.ACTION_SEND)
				sendIntent.type = "text/plain"
				sendIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("contato1@acme.example", "contato2@acme.example"))
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Registro do SysEstoque")
				sendIntent.putExtra(Intent.EXTRA_TEXT, mensagem)
				val sendIntentChooser = Intent.createChooser(sendIntent, "Enviar chave para a Acme Sistemas")
				
				// The chooser starts only when some app can handle the send intent. Otherwise the
				// action does nothing.
				sendIntent.resolveActivity(packageManager)?.let {
					startActivity(sendIntentChooser)
				}
			}
			
			else -> return super.onOptionsItemSelected(item)
		}
		
		return true
	}
	
	// A null exception means activation finished without error, so success is shown and the screen
	// closes. Any exception shows the error dialog and keeps the screen open.
	override fun onError(e: Exception?) {
		if (e == null) {
			DialogUtils.showMessage(this, R.string.registro_sucesso)
			finish()
		}
		else {
			showErrorDialog("erro ao validar registro", e)
		}
	}
}
