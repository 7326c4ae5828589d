/*
 * Shows the product list screen. The toolbar subtitle reports how many products arrived in the
 * launching intent. A spinner of stock-movement options appears only when the options array is
 * non-empty and the layout keeps it visible. The list fragment, plus the product form on large
 * landscape screens, is placed according to two boolean layout resources. The options live in
 * items: onCreate fills them and onSaveInstanceState writes them back, so a recreated activity
 * restores the same spinner contents.
 */
package com.brivono.sysestoque.view

import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import com.brivono.sysestoque.R
import com.brivono.sysestoque.view.formulario.FormularioProdutoFragment
import com.brivono.sysestoque.view.formulario.ProdutoListFragment

class ListaProduto : BaseActivity()
{
	/**
	 * Spinner options. onCreate assigns them before any read, and they are saved under ARRAY_KEY
	 * so recreation does not recompute them from the admin flag.
	 */
	private lateinit var items: Array<String>
	
	fun hideSpinner(){
		val spinnerGroup = findViewById<AppCompatSpinner>(R.id.spinner)
		spinnerGroup.visibility = View.GONE
	}
	
	fun showSpinner(){
		val spinnerGroup = findViewById<AppCompatSpinner>(R.id.spinner)
		spinnerGroup.visibility = View.VISIBLE
	}
	
	/**
	 * Reads the spinner's current choice, which is meaningful only when onCreate set an adapter
	 * because items was non-empty.
	 */
	fun getSelectedSpinnerItem(): String
	{
		val spinnerGroup = findViewById<AppCompatSpinner>(R.id.spinner)
		return spinnerGroup.selectedItem.toString()
	}
	
	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.my_layout_fragment)
		
		val intent = intent
		val extras = intent.extras
		
		when
		{
			// The count comes from the parcelable list under key_produtos. For example, 3 entries
			// give the subtitle "3 produtos encontrados". A key that is present with a null list
			// throws at the !!.
			extras != null && extras.containsKey(getString(R.string.key_produtos)) -> {
				val produtos = extras.getParcelableArrayList<Parcelable>(getString(R.string.key_produtos))
				val size = produtos!!.size
				findViewById<Toolbar>(R.id.toolbar).subtitle = "$size produtos encontrados"
			}
			
			else -> findViewById<Toolbar>(R.id.toolbar).subtitle = "Produtos"
		}
		
		findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.app_name)
		
		setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
		
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		
		val estoque = application as ApplicationSysEstoque
		
		// On first creation the options come from resources only while isStockAdmin. Otherwise
		// the array is empty. On recreation they are read back from the saved bundle, and a
		// missing array throws.
		items = if (savedInstanceState == null)
		{
			if (estoque.isStockAdmin)
				resources.getStringArray(R.array.mov_estoque_full)
			else
				arrayOf()
		}
		else
			savedInstanceState.getStringArray(ARRAY_KEY)!!
		
		// An empty array hides the spinner and leaves it without an adapter.
		if (items.isEmpty()){
			hideSpinner()
		}
		else {
			val adapter = ArrayAdapter<String>(this, R.layout.my_spinner_item, items)
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
			findViewById<AppCompatSpinner>(R.id.spinner).adapter = adapter
		}
		
		val largeLayout = resources.getBoolean(R.bool.large_layout)
		val landLayout  = resources.getBoolean(R.bool.land_layout)
		
		val transaction = supportFragmentManager.beginTransaction()
		val listaProdutoFragment = supportFragmentManager.findFragmentByTag(getString(R.string.fragment_lista))
		
		when
		{
			largeLayout -> {
				// On large screens, a list restored by the fragment manager is removed before a
				// fresh one with the current intent extras is added, so only one fragment carries
				// the fragment_lista tag.
				if (listaProdutoFragment != null) {
					transaction.remove(listaProdutoFragment)
					transaction.disallowAddToBackStack()
				}
				
				val fragment = ProdutoListFragment()
				val intentFragment = intent
				fragment.arguments = intentFragment.extras
				
				if (landLayout) {
					transaction.add(R.id.layout_left, fragment, getString(R.string.fragment_lista))
					transaction.add(R.id.layout_right, FormularioProdutoFragment(), getString(R.string.fragment_produto))
				}
				else {
					transaction.add(R.id.layout_menu, fragment, getString(R.string.fragment_lista))
					// Without the side-by-side form pane the spinner is hidden even when items is
					// non-empty.
					hideSpinner()
				}
			}
			
			else -> {
				// The list is added only when none exists, so rotating a small screen keeps the
				// restored fragment instead of stacking a second one.
				if (listaProdutoFragment == null){
					val fragment = ProdutoListFragment()
					val intentFragment = intent
					fragment.arguments = intentFragment.extras
					transaction.add(R.id.layout_menu, fragment, getString(R.string.fragment_lista))
				}
				hideSpinner()
			}
		}
		
		transaction.commit()
	}
	
	/**
	 * Up closes the activity, and every item is reported as handled.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean
	{
		super.onOptionsItemSelected(item)

		if (item != null) {
			when (item.itemId) {
				android.R.id.home -> finish()
			}
		}

		return true
	}
	
	override fun onSaveInstanceState(outState: Bundle)
	{
		super.onSaveInstanceState(outState)
		
		// Pairs with the restore branch in onCreate. Without it, the !! there throws on
		// recreation.
		outState.putStringArray(ARRAY_KEY, items)
	}

	companion object {
		private const val ARRAY_KEY = "array"
	}
	
}
