/*
 * Shows one user's permissions screen. onCreate reads an optional UserAccount from the intent
 * extras to build the toolbar subtitle. It then installs the toolbar as the action bar with an up
 * arrow. It also adds a UserPermissionsFragment that receives the same extras. Tapping the up
 * arrow closes the activity.
 */
package com.brivono.sysestoque.view

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import app.util2.NameFormatter
import com.brivono.sysestoque.R
import com.brivono.sysestoque.view.formulario.UserPermissionsFragment
import app.estoque.remote.UserAccount

class FormularioUsuario : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.my_layout)
        with(intent) {
            val args = extras
            // The user extra is optional. Without it the subtitle is simply left unset, and the
            // fragment still gets the extras.
            if (null != args && args.containsKey(getString(R.string.key_usuario))) {
                (args.getParcelable<UserAccount>(getString(R.string.key_usuario))!!).also { usuario ->
                    val toolbar = findViewById<Toolbar>(R.id.toolbar)
                    // For a user with code 12 this gives "Nº 12, " followed by the name as
                    // NameFormatter formats it.
                    toolbar.subtitle = "Nº ${usuario.code}, ${NameFormatter.formatPersonName(usuario.name)}"
                }
            }
            with(findViewById<Toolbar>(R.id.toolbar)) {
                title = getString(R.string.app_name)
                setSupportActionBar(this)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }
            // After recreation the fragment manager restores the tagged fragment, so checking the
            // tag keeps a second copy from being stacked on the layout.
            if (null == supportFragmentManager.findFragmentByTag(getString(R.string.fragment_usuario))) {
                UserPermissionsFragment().also { fragment ->
                    fragment.arguments = args
                    supportFragmentManager.beginTransaction().apply {
                        add(R.id.layout, fragment, getString(R.string.fragment_usuario))
                        commit()
                    }
                }
            }
        }
    }

    /**
     * Every item is reported as handled, but only the home (up) arrow does anything: it finishes
     * the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        if (null != item) {
            if (item.itemId == android.R.id.home) {
                finish()
            }
        }
        return true
    }

}
