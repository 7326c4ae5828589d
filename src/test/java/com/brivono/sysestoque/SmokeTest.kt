package com.brivono.sysestoque

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.brivono.sysestoque.view.Inicio
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class SmokeTest : AppTest() {
    @Test
    fun start() {
        val inicio = Robolectric.buildActivity(Inicio::class.java).setup().get()
        idle()
        assertEquals(View.VISIBLE, inicio.findViewById<View>(R.id.layout_login).visibility)
        println(inicio.findViewById<AppCompatTextView>(R.id.text_versao).text)
    }
}
