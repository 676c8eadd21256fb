/*
 * Handles a long press on the sync entry. With sync enabled it offers two actions, edit settings
 * or sync now, handled by SceltaAzioneSyncAttiva. With sync disabled it opens Preferenze directly.
 */
package it.pelsaria.tingapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

class LongClickSyncAttiva implements View.OnLongClickListener { 
 
  private final Activity activity;
  private final TextView infoClick;
  private final boolean abilitaSyncValue; 
  
  LongClickSyncAttiva(boolean abilitaSyncValue, Activity activity, TextView infoClick)
  {
   this.abilitaSyncValue = abilitaSyncValue;
   this.activity = activity;
   this.infoClick = infoClick;
  }
  
  public boolean onLongClick(View v)
  {
   if (this.abilitaSyncValue)
   {
	
    String[] listaAzioni = { this.activity.getString(R.string.modifica_impostazioni), this.activity.getString(R.string.sincronizza_ora) };

    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
    builder.setTitle(R.string.esegui_azione);
    // infoClick is passed along because in this branch it is not reset here; the handler resets it
    // only when choice 0 opens the settings.
    builder.setItems(listaAzioni, new SceltaAzioneSyncAttiva(this.activity, this.infoClick));
    builder.show();
   }
   else
   {
    this.activity.startActivity(new Intent(this.activity, Preferenze.class));
    // Only the direct-settings branch resets infoClick at this point.
    TingaUtil.resettaInfoClick(this.infoClick);
   }

   return true;
  }

 }
