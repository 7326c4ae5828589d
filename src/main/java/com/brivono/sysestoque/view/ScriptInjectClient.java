/*
 * WebView client that runs a javascript: URL after each page finishes loading. The script sets the
 * page's NU_REG field to the escaped registration string, then calls the page's own validation,
 * mask and lookup functions in that order.
 */
package com.brivono.sysestoque.view;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ScriptInjectClient extends WebViewClient {
    final String registro;

    ScriptInjectClient(String registro) {
        super();
        this.registro = registro;
    }

    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (view != null) {
            view.loadUrl("javascript:var a=document.getElementById('NU_REG').value='" + escapeJs(this.registro) + "';validaNumerico(window.event&&event.keyCode);mascaraRegistroMedicamento(this);BuscaRegistro();");
        }
    }

    // Escapes the value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        // String.valueOf turns null into the text null. Backslashes are doubled first, so the
        // backslashes added by the later replacements are not doubled again.
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
