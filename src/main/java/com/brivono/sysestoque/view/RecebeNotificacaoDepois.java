/*
 * Broadcast receiver that, on any intent, dismisses notification 2019 and cancels all WorkManager
 * work tagged with the app-name string.
 */
package com.brivono.sysestoque.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.WorkManager;

import com.brivono.sysestoque.R;

import kotlin.jvm.internal.Intrinsics;

public final class RecebeNotificacaoDepois extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        // Throws at once if the broadcast arrives without a context.
        Intrinsics.checkNotNull(context);
        NotificationManagerCompat.from(context).cancel(2019);
        WorkManager.getInstance().cancelAllWorkByTag(context.getString(R.string.app_name));
    }
}
