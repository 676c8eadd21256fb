package it.pelsaria.tingapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

class SceltaAzioneSyncAttiva implements DialogInterface.OnClickListener { 
 
  private final Activity activity;
  private final TextView infoClick;
  SceltaAzioneSyncAttiva(Activity activity, TextView infoClick)
  {
   this.activity = activity;
   this.infoClick = infoClick;

  }

  /**
   * Index 0 opens the settings and index 1 restarts the service. This order matches listaAzioni in
   * LongClickSyncAttiva.
   */
  public void onClick(DialogInterface dialog, int scelta)
  {
   if (scelta == 0) {
    this.activity.startActivity(new Intent(this.activity, Preferenze.class));
    TingaUtil.resettaInfoClick(this.infoClick);
   }
   else if (scelta == 1)
   {
    // restarting the service forces a sync
    this.activity.stopService(new Intent(this.activity, Servizio.class));
    this.activity.startService(new Intent(this.activity, Servizio.class));
    // The toast appears as soon as startService returns.
    Toast.makeText(this.activity, R.string.sincronizzazione_effettuata, Toast.LENGTH_SHORT).show();
   }

   dialog.dismiss();
  }
 }
