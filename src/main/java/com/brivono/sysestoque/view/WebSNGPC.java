/*
 * Screen made of a single WebView, with JavaScript on, opened on a fixed http page. It hands the
 * registration number from the launching intent to ScriptInjectClient, which fills it into the
 * page after each load.
 */
package com.brivono.sysestoque.view;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.brivono.sysestoque.R;

import kotlin.jvm.internal.Intrinsics;

public final class WebSNGPC extends BaseActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startIntent = this.getIntent();
        // Stays null when there is no intent, no extras or no value under the reg_medicamento key.
        String registro = null;
        if (startIntent != null) {
            Bundle extras = startIntent.getExtras();
            if (extras != null) {
                registro = extras.getString(this.getString(R.string.reg_medicamento));
            }
        }

        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "webView.settings");
        settings.setJavaScriptEnabled(true);
        // Set before loadUrl, so the first page load already triggers the injection.
        webView.setWebViewClient(new ScriptInjectClient(registro));
        webView.loadUrl("http://sngpc.anvisa.gov.br/ConsultaMedicamento/index.asp");
        this.setContentView(webView);
    }
}
