/*
 * Starts the Servizio service for any broadcast this receiver gets, without checking the intent's
 * action.
 */
package it.pelsaria.tingapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, Servizio.class));
    }
}
