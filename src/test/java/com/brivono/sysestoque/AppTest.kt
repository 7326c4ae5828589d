package com.brivono.sysestoque

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.brivono.sysestoque.model.dados.BancoDados
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPausedAsyncTask
import storeserver.StoreServer
import java.time.Duration

/**
 * Base of the app's tests: the store server replacement on a free port of this machine, the
 * settings pointing at it, the work manager started (no manifest merging here), request tasks run
 * as soon as they are started. [registered] stores the registration as the app does after a
 * successful one; only the licence test leaves it out. The store page that the update work reads
 * is the stand-in [ShadowLoja]: no test leaves this machine.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLoja::class], instrumentedPackages = ["org.jsoup"])
abstract class AppTest(private val registered: Boolean = true) {
    lateinit var server: StoreServer
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StoreServer.start(0)
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.key_lista_enderecos), "IP")
            .putString(context.getString(R.string.key_ip), "127.0.0.1")
            .putString(context.getString(R.string.key_porta), server.port().toString())
            .apply()
        if (registered) {
            BancoDados.saveChave(context, "CHAVE-DE-TESTE")
            BancoDados.saveChaveSub(context, "SUBCHAVE-DE-TESTE")
        }
        WorkManager.initialize(context, Configuration.Builder().build())
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    @After
    fun stopServer() {
        server.stop()
        // the next test starts its own work manager, bound to its own app
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
    }

    /** As Android hands an intent to another screen: written to a parcel and read back. */
    fun parcel(intent: Intent): Intent {
        val p = Parcel.obtain()
        try {
            intent.writeToParcel(p, 0)
            p.setDataPosition(0)
            return Intent.CREATOR.createFromParcel(p)
        } finally {
            p.recycle()
        }
    }

    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Runs what the main thread has queued, as the app would before the user looks again. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
