/*
 * Screen that lists users. It titles the toolbar with the app name and a "Usuários" subtitle and
 * enables the up arrow. Once per activity it adds a UsuarioListFragment under a tag, handing it
 * the launching intent's extras. The up arrow finishes the activity.
 */
package com.brivono.sysestoque.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivono.sysestoque.R;
import com.brivono.sysestoque.view.formulario.UsuarioListFragment;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class ListaUsuario extends BaseActivity {
    private HashMap viewCache;

    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.setContentView(R.layout.my_layout);
        Toolbar toolbar = (Toolbar) this.findViewCached(R.id.toolbar);
        // Throws if the layout has no toolbar, where a null check would have skipped it.
        Intrinsics.checkNotNullExpressionValue(toolbar, "toolbar");
        toolbar.setTitle(this.getString(R.string.app_name));
        toolbar = (Toolbar) this.findViewCached(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(toolbar, "toolbar");
        toolbar.setSubtitle((CharSequence) "Usuários");
        this.setSupportActionBar((Toolbar) this.findViewCached(R.id.toolbar));
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Skipped when the tagged fragment already exists, as after recreation, so no duplicate is
        // added and the restored fragment keeps its arguments.
        if (this.getSupportFragmentManager().findFragmentByTag(this.getString(R.string.fragment_usuarios)) == null) {
            UsuarioListFragment fragment = new UsuarioListFragment();
            Intent intent = this.getIntent();
            Intrinsics.checkNotNullExpressionValue(intent, "intent");
            // The fragment's arguments are the intent's extras as given, or null when the intent
            // carried none.
            fragment.setArguments(intent.getExtras());
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.layout, (Fragment) fragment, this.getString(R.string.fragment_usuarios));
            transaction.commit();
        }

    }

    /**
     * Consumes every menu item by returning true; only the home arrow closes the screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item != null && item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return true;
    }

}
