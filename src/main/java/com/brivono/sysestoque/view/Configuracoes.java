/*
 * Settings screen: it sets up a titled toolbar with an up arrow, hosts a single SettingsFragment
 * found by a tag string, and forwards permission results to that fragment. Views are looked up
 * through a lazily built map keyed by id.
 */
package com.brivono.sysestoque.view;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivono.sysestoque.R;
import com.brivono.sysestoque.view.formulario.SettingsFragment;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class Configuracoes extends BaseActivity {
    private HashMap viewCache;

    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        // A missing view is stored as null, which get cannot tell apart from an absent entry, so
        // it is searched again on every call.
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.my_layout);
        Toolbar toolbar = (Toolbar) this.findViewCached(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.configuracoes);
        }

        // The same id was looked up above, so this lookup is served from the cache.
        this.setSupportActionBar((Toolbar) this.findViewCached(R.id.toolbar));
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The tag check stops a recreated activity, whose fragment manager already restored the
        // fragment, from adding a second copy.
        if (this.getSupportFragmentManager().findFragmentByTag(this.getString(R.string.fragment_config)) == null) {
            SettingsFragment fragment = new SettingsFragment();
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            Intrinsics.checkNotNullExpressionValue(transaction, "supportFragmentManager.beginTransaction()");
            transaction.add(R.id.layout, (Fragment) fragment, this.getString(R.string.fragment_config));
            transaction.commit();
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so no menu event is passed on; only the home arrow closes
        // the screen.
        super.onOptionsItemSelected(item);
        if (item != null && item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        Intrinsics.checkNotNullExpressionValue(fragmentManager, "supportFragmentManager");
        Fragment fragment = fragmentManager.findFragmentByTag(this.getString(R.string.fragment_config));
        if (fragment != null) {
            View view = fragment.getView();
            // Results are forwarded only while the fragment's view exists and is VISIBLE;
            // otherwise they are dropped.
            if (view != null && view.getVisibility() == View.VISIBLE) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

    }

}
