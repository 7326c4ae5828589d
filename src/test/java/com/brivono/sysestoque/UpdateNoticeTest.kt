/*
 * Tests of the update notice posted by TrabalhoSincronizacao. ShadowLoja replaces jsoup's
 * HttpConnection.get: it records each requested URL and returns five detail blocks, with versao as
 * the fourth. roda enqueues the work under the app-name tag and polls until it finishes, and toca
 * delivers a notice action's broadcast by building its receiver and calling onReceive.
 * ShadowLoja's companion state is shared by all tests, so urls is cleared before each one and
 * every test sets versao itself.
 */
package com.brivono.sysestoque

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import androidx.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.brivono.sysestoque.view.TrabalhoSincronizacao
import org.jsoup.Jsoup
import org.jsoup.helper.HttpConnection
import org.jsoup.nodes.Document
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.util.concurrent.TimeUnit

/**
 * Stand-in for the store page (no network here): jsoup's fetch keeps the URL it was asked for and
 * answers a page in the store's former layout, whose details show [versao] as the current version.
 */
@Implements(value = HttpConnection::class, isInAndroidSdk = false)
class ShadowLoja {
    /**
     * Robolectric puts the shadowed HttpConnection here, so get can read the URL of its request.
     */
    @RealObject
    lateinit var real: HttpConnection

    @Implementation
    fun get(): Document {
        // Every fetch is recorded, which lets the tests count fetches and check the address.
        urls += real.request().url().toString()
        // Each of the five values is wrapped in the same nested div and span classes, and versao
        // comes fourth.
        return Jsoup.parse(listOf("March 1, 2020", "5.2M", "1,000+", versao, "4.1 and up").joinToString("") {
            "<div class=\"hAyfc\"><span class=\"htlgb\"><div class=\"IQ1z0d\"><span class=\"htlgb\">$it</span></div></span></div>"
        })
    }

    companion object {
        var versao = ""
        /**
         * It lives in the companion, so it outlasts every test and is cleared in prepara.
         */
        val urls = mutableListOf<String>()
    }
}

class UpdateNoticeTest : AppTest() {
    /**
     * Both are getters, so each use reads the current test's context.
     */
    private val tag get() = context.getString(R.string.app_name)
    private val avisos get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun prepara() {
        ShadowLoja.urls.clear()
    }

    /** Enqueues the work as the login does and runs it to its end. */
    private fun roda(): WorkInfo {
        // A one-time request with the same tag as the work the login enqueues.
        val trabalho = OneTimeWorkRequest.Builder(TrabalhoSincronizacao::class.java).addTag(tag).build()
        WorkManager.getInstance(context).enqueue(trabalho)
        // It polls up to 600 times with 50 ms sleeps, about 30 seconds. Each round idles the main
        // looper as well, since the work may finish off the main thread.
        repeat(600) {
            idle()
            val info = WorkManager.getInstance(context).getWorkInfoById(trabalho.id).get()
            if (info.state.isFinished) return info
            Thread.sleep(50)
        }
        throw AssertionError("the work did not end")
    }

    /** The notice's action, received as Android hands a broadcast to the receiver it names. */
    private fun toca(acao: Notification.Action) {
        // savedIntent is the intent wrapped by the PendingIntent, and it must be a broadcast
        // before its receiver is built.
        val intent = shadowOf(acao.actionIntent).savedIntent
        assertTrue(shadowOf(acao.actionIntent).isBroadcast)
        (Class.forName(intent.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver)
            .onReceive(context, intent)
        // idle lets the receiver's posted effects finish before the assertions.
        idle()
    }

    @Test
    fun aNewerStoreVersionPostsTheNoticeWithDepoisAndAtualizar() {
        ShadowLoja.versao = "1.1"
        assertEquals(WorkInfo.State.SUCCEEDED, roda().state)
        // Exactly one fetch was made, of the store details page for the app's package.
        assertEquals(listOf("https://play.google.com/store/apps/details?id=com.brivono.sysestoque"), ShadowLoja.urls)
        var aviso = avisos.single()
        assertEquals("Nova versão do SysEstoque", aviso.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Depois", "Atualizar"), aviso.actions.map { it.title.toString() })

        // Atualizar: the notice goes, the store page opens
        toca(aviso.actions[1])
        assertTrue(avisos.isEmpty())
        // The store opens through a market: intent started from the application.
        assertEquals("market://details?id=com.brivono.sysestoque",
            shadowOf(context as Application).nextStartedActivity.data.toString())

        // Depois: the notice goes and so does the app's queued work
        roda()
        aviso = avisos.single()
        // A delayed request under the same tag plays the app's queued work; result.get() waits
        // until it is enqueued, so the cancel can find it.
        val espera = OneTimeWorkRequest.Builder(TrabalhoSincronizacao::class.java).addTag(tag)
            .setInitialDelay(1, TimeUnit.HOURS).build()
        WorkManager.getInstance(context).enqueue(espera).result.get()
        // Depois cancels the tagged work, so the delayed request ends CANCELLED.
        toca(aviso.actions[0])
        assertTrue(avisos.isEmpty())
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(context).getWorkInfoById(espera.id).get().state)
    }

    @Test
    fun theSameVersionOrNoticesOffPostNothing() {
        ShadowLoja.versao = "1.0"
        // A store version equal to the installed 1.0 posts nothing.
        assertEquals(WorkInfo.State.SUCCEEDED, roda().state)
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.key_notificar_atualizacao), false).apply()
        // With notices off, a newer version is still fetched, for two fetches in all, yet nothing
        // is posted.
        ShadowLoja.versao = "2.0"
        assertEquals(WorkInfo.State.SUCCEEDED, roda().state)
        assertEquals(2, ShadowLoja.urls.size)
        assertTrue(avisos.isEmpty())
    }
}
