package com.brivono.sysestoque

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import app.estoque.remote.EstoqueService
import com.brivono.sysestoque.view.ApplicationSysEstoque
import com.brivono.sysestoque.view.EnviaLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * The crash screen. Its Sair and back end the process (System.exit), which a test cannot survive;
 * the device log comes from the logcat stand-in in stubs/device.
 */
class CrashReportTest : AppTest() {

    /** A log file named as EnviaLog names them, [dias] days ago. */
    private fun logDe(pasta: File, dias: Int) = File(pasta,
        SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -dias) }.time) + ".txt")
        .apply { writeText("antigo") }

    @Test
    fun sendLogWritesTheLogAndOffersItByEmail() {
        (context as ApplicationSysEstoque).loggedUser = EstoqueService(context).login("JOAO SOUZA", "1234")
        shadowOf(context as Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        instalaEmail()
        val pasta = File(Environment.getExternalStorageDirectory(), "EmpresaExemplo/SysEstoque").apply { mkdirs() }
        val velho = logDe(pasta, 16)
        val recente = logDe(pasta, 15)
        val outro = File(pasta, "notas.txt").apply { writeText("x") }

        // started as the app's uncaught-exception handler starts it
        val intent = Intent(context, EnviaLog::class.java).setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val tela = Robolectric.buildActivity(EnviaLog::class.java, intent).setup().get()
        tela.findViewById<View>(R.id.btnEnviarLog).performClick()
        idle()

        val email = shadowOf(tela).nextStartedActivity.oferecido()
        assertEquals("Arquivo de log anexado de JOAO SOUZA da empresa ?.", email.getStringExtra(Intent.EXTRA_TEXT))
        val anexo = email.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.brivono.sysestoque.provider", anexo.authority)
        val log = File(pasta, anexo.lastPathSegment!!).readText()
        assertTrue(log, log.startsWith("SysEstoque\nEmpresa: \nCNPJ: \nColaborador: JOAO SOUZA\nAndroid version: 35\nDevice: "))
        assertTrue(log, log.endsWith("App version: 1.0 (1)\n\n" +
                "01-01 12:00:00.000 E/AndroidRuntime( 1234): FATAL EXCEPTION: main\n" +
                "01-01 12:00:00.001 E/AndroidRuntime( 1234): java.lang.IllegalStateException: teste\n"))
        // older than 15 days: deleted; a name that is no date stays
        assertFalse(velho.exists())
        assertTrue(recente.exists() && outro.exists())
    }
}
