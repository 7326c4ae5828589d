/*
 * Runs the about screen, a vertical list of six fixed contact and information rows. A long press
 * on a row launches the matching action: dialing, WhatsApp, an email draft, the store rating page
 * or the privacy policy. onCreate puts the rows into AboutAdapter and registers this activity
 * through RecyclerItemClickListener, so onItemLongClick receives the pressed position. Each branch
 * either leaves intent set for the single startActivity at the end, or starts its own activity and
 * returns.
 */
package com.brivono.sysestoque.view

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.ItemListener
import app.util2.DialogUtils
import app.util2.RecyclerItemClickListener
import com.brivono.sysestoque.R
import com.brivono.sysestoque.model.dados.BancoDados
import app.estoque.remote.AboutItem

class Sobre : BaseActivity(), ItemListener
{
	// Plain taps do nothing; only long presses trigger an action.
	override fun onItemClick(view: View, position: Int)
	{
	
	}
	
	override fun onItemLongClick(view: View, position: Int)
	{
		// Stays null when a branch cannot go on, and then nothing is launched.
		var intent: Intent? = null
		
		// position indexes the list built in onCreate, in this order: landline, mobile,
		// WhatsApp, email, rating, privacy policy. Reordering one list without the other breaks
		// the mapping.
		when (position)
		{
			0 -> intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+551130000000"))
			
			1 -> intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+5511900000000"))
			
			2 -> {
				val url = "https://api.whatsapp.com/send?phone=" + "+55 11900000000"
				
				try {
					// Checks that the WhatsApp package is installed. If it is missing, a message
					// is shown and intent stays null.
					packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
					intent  = Intent(Intent.ACTION_VIEW)
					intent.data = Uri.parse(url)
				}
				catch (e: PackageManager.NameNotFoundException) {
					DialogUtils.showMessage(this, "WhatsApp não instalado em seu dispositivo!")
					e.printStackTrace()
				}
			}
			
			3 -> {
				val estoque = application as ApplicationSysEstoque
				val config = estoque.loggedUser
				
				// "?" stays when there is no logged user or the stored company name is empty.
				var usuario = "?"
				var empresa = "?"
				
				if (config != null) {
					usuario = config.name
				}

				// Company name read from local storage for the email body. For example, a user
				// named Ana with an empty stored name gives "Meu nome é Ana da empresa ?".
				val nomeEmpresa = BancoDados.getNomeEmpresa(this)
				if (nomeEmpresa.isNotEmpty()) {
					empresa = nomeEmpresa
				}
				
				val sendIntent = Intent(Intent.ACTION_SEND)
				sendIntent.type = "message/rfc822"
				sendIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("contato@acme.example"))
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Olá Acme Sistemas")
				sendIntent.putExtra(Intent.EXTRA_TEXT,
					"Meu nome é $usuario da empresa $empresa. " + "Sou usuário do aplicativo SysEstoque.")
				
				intent = Intent.createChooser(sendIntent, "Enviar email para a Acme Sistemas")
				
				// Returns before launching when no app can handle the email intent, so the chooser
				// never opens empty.
				if (sendIntent.resolveActivity(packageManager) == null) {
					return
				}
			}
			
			// Tries the store app's market URI first and returns if it starts. When no handler
			// exists, ActivityNotFoundException falls back to the web page for the same package.
			4 -> try {
				startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
				return
			}
			catch (e: ActivityNotFoundException) {
				intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
			}
			
			5 -> intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.acme.example/Arquivos/Android/politica-de-privacidade-sysestoque.pdf"))
		}
		
		// Positions outside 0 to 5 leave intent null, so nothing is launched.
		if (intent != null)
			startActivity(intent)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		setContentView(R.layout.sobre)
		
		findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.app_name)
		findViewById<Toolbar>(R.id.toolbar).setSubtitle("Sobre")
		
		setSupportActionBar(findViewById(R.id.toolbar))
		
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		
		findViewById<RecyclerView>(R.id.recycler_view_sobre).setHasFixedSize(true)
		findViewById<RecyclerView>(R.id.recycler_view_sobre).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
		// Sends touches on the list to this activity's onItemClick and onItemLongClick.
		findViewById<RecyclerView>(R.id.recycler_view_sobre).addOnItemTouchListener(RecyclerItemClickListener(this, findViewById<RecyclerView>(R.id.recycler_view_sobre), this))
		
		val layoutManager = LinearLayoutManager(this)
		layoutManager.orientation = RecyclerView.VERTICAL
		findViewById<RecyclerView>(R.id.recycler_view_sobre).layoutManager = layoutManager
		
		// The rows are built only while the list has no adapter.
		if (findViewById<RecyclerView>(R.id.recycler_view_sobre).adapter == null) {
			val itens = ArrayList<AboutItem>()
			itens.add(AboutItem(R.drawable.ic_phone_in_talk_black_24dp, "Ligar para o fixo"))
			itens.add(AboutItem(R.drawable.ic_phone_in_talk_black_24dp, "Ligar para o celular"))
			itens.add(AboutItem(R.drawable.ic_whatsapp_black_24dp, "Conversar pelo WhatsApp"))
			itens.add(AboutItem(R.drawable.ic_email_black_24dp, "Enviar um email"))
			itens.add(AboutItem(R.drawable.ic_page_next_outline_black_24dp, "Avaliar o aplicativo"))
			itens.add(AboutItem(R.drawable.ic_file_document_black_24dp, "Política de privacidade"))
			val myAdapter = AboutAdapter(this, itens)
			findViewById<RecyclerView>(R.id.recycler_view_sobre).adapter = myAdapter
		}
	}
	
	// Up finishes the activity, and every item is reported as handled.
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		super.onOptionsItemSelected(item)

		if (item != null)
			when (item.itemId) {
				android.R.id.home -> finish()
			}

		return true
	}
	
}
