/*
 * Robolectric tests of the registration lookup on form 15. In the pharmacy module, a typed
 * reference is masked, and the search button starts WebSNGPC, whose WebView loads the lookup page
 * with JavaScript on. Once onPageFinished is called, the WebView loads a javascript: URL that
 * fills the masked reference and runs the page's search. An empty reference only sets a field
 * error, and outside the module the search button and the product type spinner are hidden.
 */
package com.brivono.sysestoque

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.brivono.sysestoque.view.WebSNGPC
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SngpcTest : FormTest() {

    @Test
    fun theLookupPageLoadsAndThenGetsTheReference() {
        usePharmacyModule()
        val form = openForm(15)
        form.type(R.id.edit_referencia, "1234567890123")
        // The mask groups the 13 digits as 1, 4, 4, 3 and 1, as in 1.2345.6789.012-3.
        assertEquals("1.2345.6789.012-3", form.text(R.id.edit_referencia))
        form.click(R.id.button_search)

        val intent = shadowOf(form).nextStartedActivity
        assertEquals(WebSNGPC::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(WebSNGPC::class.java, intent).setup().get()
        // The WebView is taken as the content view's first child, so WebSNGPC must set it directly
        // as its content.
        val web = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val url = shadowOf(web).lastLoadedUrl
        assertEquals("http://sngpc.anvisa.gov.br/ConsultaMedicamento/index.asp", url)
        assertTrue(web.settings.javaScriptEnabled)

        // The callback is called by hand, since Robolectric's WebView loads no page; the script
        // then becomes the last loaded URL.
        shadowOf(web).webViewClient.onPageFinished(web, url)
        val script = shadowOf(web).lastLoadedUrl
        assertTrue(script, script.startsWith("javascript:var a=document.getElementById('NU_REG').value='1.2345.6789.012-3';"))
        assertTrue(script, script.endsWith("BuscaRegistro();"))
    }

    @Test
    fun anEmptyReferenceIsAskedFor() {
        usePharmacyModule()
        val form = openForm(15)
        form.type(R.id.edit_referencia, "")
        form.click(R.id.button_search)
        assertEquals("Digite o registro!", form.error(R.id.edit_referencia))
        assertNull(shadowOf(form).nextStartedActivity)
    }

    @Test
    fun theLookupBelongsToThePharmacyModule() {
        val form = openForm(15)
        assertEquals(View.GONE, form.findViewById<View>(R.id.button_search).visibility)
        assertEquals(View.GONE, form.findViewById<View>(R.id.spinner_tipo_produto).visibility)
    }
}
