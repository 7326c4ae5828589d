/*
 * Background WorkManager job that asks EstoqueService whether an app update exists. When one does
 * and BancoDados has update notifications enabled, it posts a high-priority notification with
 * Depois and Atualizar actions. Each action sends a broadcast to its own receiver class. onStopped
 * cancels the notification using the same id that was passed to notify.
 */
package com.brivono.sysestoque.view

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.brivono.sysestoque.model.dados.BancoDados
import app.estoque.remote.EstoqueService
import com.brivono.sysestoque.R

class TrabalhoSincronizacao(private val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    private val channelId = "sysestoque_update"
    /**
     * Assigned only when a notification is shown, so onStopped does nothing if none was posted.
     */
    private var notificationManager: NotificationManager? = null

    private fun showUpdateNotification() {
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Different request codes and receiver classes keep the two broadcast PendingIntents
        // separate; FLAG_UPDATE_CURRENT reuses an existing matching one and refreshes its extras.
        val updateIntent = PendingIntent.getBroadcast(context, 0,
            Intent(context, RecebeNotificacaoAtualizar::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT)
        val dismissIntent = PendingIntent.getBroadcast(context, 1,
            Intent(context, RecebeNotificacaoDepois::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT)
        val updateAction = NotificationCompat.Action(0, "Atualizar", updateIntent)
        val dismissAction = NotificationCompat.Action(0, "Depois", dismissIntent)

        val builder = NotificationCompat.Builder(context, channelId)
        with(builder) {
            setSmallIcon(R.drawable.ic_autorenew_black_24dp)
            setContentTitle("Nova versão do SysEstoque")
            setContentText(context.getString(R.string.novo_app))
            setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.novo_app)))
            setAutoCancel(false)
            setPriority(NotificationCompat.PRIORITY_HIGH)
            setLights(Color.BLUE, 3000, 3000)
            setSound(null)
            setVibrate(null)
            setOnlyAlertOnce(false)
            setOngoing(false)
            addAction(dismissAction)
            addAction(updateAction)
        }

        // Channels exist from Android O on, and creating one with an existing id does not
        // duplicate it. On those versions lights, vibration and sound follow the channel, which
        // turns all three off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, context.getString(R.string.app_name), importance)
            channel.enableLights(false)
            channel.enableVibration(false)
            channel.setSound(null, null)
            notificationManager?.createNotificationChannel(channel)
        }
        notificationManager?.notify(2019, builder.build())
    }

    override fun onStopped() {
        notificationManager?.cancel(2019)
    }

    /**
     * WorkManager calls this on a background thread, so the blocking update check is allowed here;
     * the result is success whether or not a notification was shown.
     */
    override fun doWork(): ListenableWorker.Result {
        val service = EstoqueService(context)
        if (service.verificarAtualizacao()
            && BancoDados.isUpdateNotificationEnabled(context)) {
            showUpdateNotification()
        }
        return ListenableWorker.Result.success()
    }
}
