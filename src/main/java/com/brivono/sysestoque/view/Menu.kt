/*
 * Runs the main search screen. It hosts the search fragment, builds the options menu with the user
 * entry removed for non-managers, and asks before leaving the app. Choosing the user entry starts
 * a background task through executeTask. execute fetches the account list into usuarios, and
 * onError treats a null exception as success and opens ListaUsuario with that list. onRestart
 * clears the edited product, user and position held by the application object, then rechecks the
 * menu.
 */
package com.brivono.sysestoque.view

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import app.callbacks.TaskCallback
import com.brivono.sysestoque.R
import app.estoque.remote.EstoqueService
import app.estoque.remote.UserAccount
import com.brivono.sysestoque.view.dialog.AlertDialogFragment
import com.brivono.sysestoque.view.formulario.ProdutoListFragment
import com.brivono.sysestoque.view.formulario.SearchFragment

class Menu : BaseActivity(), TaskCallback
{
	// Kept from onCreateOptionsMenu so updateMenuItems can run again from onRestart. It is null
	// until the menu is first created, and then the removal is skipped.
	private var optionsMenu: android.view.Menu? = null
	private lateinit var usuarios: ArrayList<UserAccount>
	
	private fun updateMenuItems()
	{
		val estoque = application as ApplicationSysEstoque
		
		if (estoque.isManager == false)
			optionsMenu?.removeItem(R.id.menu_usuario)
	}
	
	private fun showExitDialog()
	{
		val dialogFragment = AlertDialogFragment()
		dialogFragment.setTitle("Deseja sair?")
		dialogFragment.setIconRes(R.drawable.ic_exit_run_black_24dp)
		// Confirming calls finishAffinity, which closes this activity and those below it in the
		// same task. The negative button has no callback, so it only dismisses the dialog.
		dialogFragment.setPositiveButton(R.string.sair, object: AlertDialogFragment.ButtonCallback{
			override fun onConfirm() {
				finishAffinity()
			}
		})
		dialogFragment.setNegativeButton(R.string.voltar, null)
		dialogFragment.show(supportFragmentManager, "DialogAlert")
	}
	
	override fun execute()
	{
		val estoque = application as ApplicationSysEstoque
		val servico = EstoqueService(this)
		// Throws when there is no logged user.
		val usuario = estoque.loggedUser!!
		
		// Assigns the lateinit usuarios that onError reads when it receives a null exception.
		usuarios = servico.listarUsuarios(usuario)
	}
	
	override fun onBackPressed()
	{
		val largeLayout = resources.getBoolean(R.bool.large_layout)
		val landLayout  = resources.getBoolean(R.bool.land_layout)
		val formularioProdutoFragment =
			supportFragmentManager.findFragmentByTag(getString(R.string.fragment_produto))
		
		// On a large landscape screen, when the form is present and visible, back puts a fresh
		// list in the right pane instead of asking to exit.
		if (largeLayout && landLayout &&
			formularioProdutoFragment != null &&
			formularioProdutoFragment.isVisible) {
			val transaction = supportFragmentManager.beginTransaction()
			transaction.replace(
				R.id.layout_right,
				ProdutoListFragment(),
				getString(R.string.fragment_lista))
			transaction.commit()
		}
		else
			showExitDialog()
	}
	
	public override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.my_layout)
		
		findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.app_name)
		findViewById<Toolbar>(R.id.toolbar).setSubtitle("Pesquisar produtos")
		setSupportActionBar(findViewById(R.id.toolbar))
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		
		val transaction = supportFragmentManager.beginTransaction()
		
		// The search fragment is added only when the fragment manager does not already hold one
		// under fragment_pesquisa, so recreation does not duplicate it.
		if (supportFragmentManager.findFragmentByTag(getString(R.string.fragment_pesquisa)) == null) {
			transaction.add(R.id.layout, SearchFragment(), getString(R.string.fragment_pesquisa))
			transaction.commit()
		}
	}
	
	override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean
	{
		super.onCreateOptionsMenu(menu)
		menuInflater.inflate(R.menu.menu_principal, menu)
		optionsMenu = menu
		updateMenuItems()
		return true
	}
	
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		super.onOptionsItemSelected(item)
		
		when (item?.itemId)
		{
			// Up asks to exit the same way as back, instead of simply finishing.
			android.R.id.home -> showExitDialog()
			R.id.menu_sobre   -> startActivityWithTransition(Intent(this, Sobre::class.java))
			// Starts the user fetch with the waiting message. execute and onError complete the
			// flow.
			R.id.menu_usuario -> executeTask(this, getString(R.string.aguarde))
		}
		
		return true
	}
	
	// Coming back to this screen resets the edited product, the edited user and the position
	// (-1), then rechecks the menu.
	override fun onRestart()
	{
		super.onRestart()
		val estoque = application as ApplicationSysEstoque
		estoque.setEditedProduct(null)
		estoque.setEditedUser(null)
		estoque.setEditedPosition(-1)
		updateMenuItems()
	}
	
	// Acts as the completion callback. A non-null exception shows an error dialog. A null one
	// passes the fetched usuarios to ListaUsuario under key_usuarios.
	override fun onError(e: Exception?)
	{
		if (e != null)
			showErrorDialog("erro, ao recuperar os usuários", e)
		else
		{
			val intent = Intent(this, ListaUsuario::class.java)
			intent.putExtra(getString(R.string.key_usuarios), usuarios)
			startActivityWithTransition(intent)
		}
	}
}
