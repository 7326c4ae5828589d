package com.brivono.sysestoque.view;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

public final class RecebeNotificacaoAtualizar extends BroadcastReceiver {
    /**
     * The "Atualizar" action of the update notice: closes the notice and opens the app's page in
     * the store app, or on the store's site when no store app is there.
     */
    public void onReceive(Context context, Intent intent) {
        NotificationManagerCompat.from(context).cancel(2019);
        Intent loja = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // A receiver has no task of its own to start the page in.
        loja.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(loja);
        } catch (ActivityNotFoundException e) {
            loja.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            context.startActivity(loja);
        }
    }
}
