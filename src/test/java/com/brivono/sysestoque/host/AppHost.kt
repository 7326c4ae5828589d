package com.brivono.sysestoque.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.WorkManager
import com.brivono.sysestoque.R
import com.brivono.sysestoque.view.Inicio
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import storeserver.StoreServer
import java.io.File
import kotlin.system.exitProcess

/**
 * The start command's host: the store server replacement on 127.0.0.1 and the given port, then the
 * launcher activity Inicio in Robolectric with the settings pointing at that server (what a user
 * types in Configuracoes). It prints what the screen shows and saves it as target/inicio.png.
 * Nothing else is set up: the licence check stays as a new install has it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.key_ip), "127.0.0.1")
            .putString(context.getString(R.string.key_porta), port.toString())
            .apply()
        WorkManager.initialize(context, Configuration.Builder().build())
        val activity = Robolectric.buildActivity(Inicio::class.java).setup().get()
        // the logo stays while the start task runs, then the login form shows
        while (activity.findViewById<View>(R.id.layout_login).visibility != View.VISIBLE) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val root = activity.window.decorView
        print(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/inicio.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) println("[${view.javaClass.simpleName}] ${view.text.ifEmpty { view.hint ?: "" }}")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }

    companion object {
        var port = 8080

        @JvmStatic
        fun main(args: Array<String>) {
            port = args.firstOrNull()?.toInt() ?: port
            val server = StoreServer.start(port)
            println("Store server on 127.0.0.1:${server.port()}")
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            server.stop()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
