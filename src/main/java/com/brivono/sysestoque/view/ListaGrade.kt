/*
 * Edits the grade of one Medicine product passed in the intent extras under the produto key.
 * onCreate puts the product's normalized name in the toolbar and adds a GradeFragment once,
 * passing it the extras. It also fills a spinner with the application's warehouses, showing it
 * only when there is more than one. The add menu item asks the fragment to save. Back and the up
 * arrow both hand the fragment's produto back as RESULT_OK and finish.
 */
package com.brivono.sysestoque.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import app.model.Additive
import app.model.Medicine
import com.brivono.sysestoque.R
import com.brivono.sysestoque.view.formulario.GradeFragment

class ListaGrade : BaseActivity() {

    /**
     * The cast relies on the fragment added in onCreate being present under the fragment_grade
     * tag.
     */
    private fun saveGrade() {
        (supportFragmentManager.findFragmentByTag(getString(R.string.fragment_grade)) as GradeFragment).also { fragment ->
            fragment.saveGrade()
        }
    }

    private fun hideSpinner() {
        findViewById<AppCompatSpinner>(R.id.spinner).visibility = View.GONE
    }

    private fun showSpinner() {
        findViewById<AppCompatSpinner>(R.id.spinner).visibility = View.VISIBLE
    }

    // Hands the fragment's product back to the caller and closes the screen
    private fun returnResult() {
        // The result is RESULT_OK whether or not a save happened; the caller receives the
        // fragment's current produto.
        supportFragmentManager.findFragmentByTag(getString(R.string.fragment_grade)).also { fragment ->
            Intent().apply {
                with(fragment as GradeFragment) {
                    putExtra(this@ListaGrade.getString(R.string.produto), produto)
                    setResult(Activity.RESULT_OK, this@apply)
                }
                finish()
            }
        }
    }

    /**
     * The cast holds because the adapter is built from the application's warehouses, which
     * LoginTask stores as Additive items. With one warehouse the spinner is hidden but still
     * returns that item.
     */
    val selectedArmazem: Additive
        get() {
            return findViewById<AppCompatSpinner>(R.id.spinner).selectedItem as Additive
        }

    /**
     * super is not called; returnResult sets the result and finishes the activity itself.
     */
    override fun onBackPressed() {
        returnResult()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_formulario)
        with(intent) {
            // The product extra is required; either non-null assertion throws if the extras or the
            // product are missing.
            val produto = extras!!.getParcelable<Medicine>(getString(R.string.produto))!!
            findViewById<Toolbar>(R.id.toolbar).apply {
                title = getString(R.string.app_name)
                subtitle = produto.normalizedName
            }
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            if (null == supportFragmentManager.findFragmentByTag(getString(R.string.fragment_grade))) {
                GradeFragment().also { fragment ->
                    fragment.arguments = extras
                    supportFragmentManager.beginTransaction().apply {
                        add(R.id.layout, fragment, getString(R.string.fragment_grade))
                        commit()
                    }
                }
            }
            val estoque = application as ApplicationSysEstoque
            // Closed items use the app's own spinner layout, while the drop-down list uses the
            // platform's standard row layout.
            val adapter = ArrayAdapter(this@ListaGrade, R.layout.my_spinner_item, estoque.warehouses)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            findViewById<AppCompatSpinner>(R.id.spinner).adapter = adapter
            // The warehouse picker is only shown when there is a choice to make
            if (1 < estoque.warehouses.size) {
                showSpinner()
            } else {
                hideSpinner()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_grades, menu)
        return true
    }

    /**
     * Every item is reported as handled. Up returns the result and closes, while the add item only
     * saves through the fragment and stays on screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        if (null != item) {
            if (item.itemId == android.R.id.home) {
                returnResult()
            } else if (item.itemId == R.id.menu_adicionar) {
                saveGrade()
            }
        }
        return true
    }

}
