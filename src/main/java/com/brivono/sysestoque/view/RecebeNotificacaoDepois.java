package com.brivono.sysestoque.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.m;
import androidx.work.o;

import com.brivono.sysestoque.R;

import d.p.c.i;

public final class RecebeNotificacaoDepois extends BroadcastReceiver {
    /**
     * The intent is ignored: every broadcast triggers the same two calls.
     */
    public void onReceive(Context context, Intent intent) {
        i.c(context);
        m.c(context).a(2019);
        o.d().a(context.getString(R.string.app_name));
    }
}
