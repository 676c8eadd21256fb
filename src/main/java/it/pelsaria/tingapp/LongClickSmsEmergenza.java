/*
 * Handles a long press on the emergency-SMS entry. It acts only when periodic positions are
 * enabled. In that case it either shows a two-item dialog handled by SceltaAzioneSmsEmergenza,
 * when emergency SMS is also enabled, or opens PosizioniPeriodiche directly. infoClick is reset
 * whichever path runs.
 */
package it.pelsaria.tingapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

class LongClickSmsEmergenza implements View.OnLongClickListener {
	
  private final boolean inviaPosizioniPeriodiche;
  private final boolean inviaSmsEmergenza ;
  private final Activity activity;
  private final TextView infoClick;

  LongClickSmsEmergenza(boolean inviaPosizioniPeriodiche, boolean inviaSmsEmergenza, Activity activity, TextView infoClick)
  {
	  
   this.inviaPosizioniPeriodiche = inviaPosizioniPeriodiche;
   this.inviaSmsEmergenza  = inviaSmsEmergenza;
   this.activity = activity;
   this.infoClick = infoClick;
   
  }

  
  public boolean onLongClick(View v)
  {
	  
   // When this is false the press does nothing beyond resetting infoClick and returning true.
   if (this.inviaPosizioniPeriodiche)
   {
    if (this.inviaSmsEmergenza)
    {
	     String[] listaAzioni = { this.activity.getString(R.string.tabella_attivita_sms_modifica_opzioni), this.activity.getString(R.string.tabella_attivita_sms_azzera) };
	     AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
	     builder.setTitle(R.string.esegui_azione);
	     // Index 0 edits the options and index 1 resets the sent-SMS counter, matching the order
	     // of listaAzioni.
	     builder.setItems(listaAzioni, new SceltaAzioneSmsEmergenza(this.activity));
	     builder.show();
    } else {
     this.activity.startActivity(new Intent(this.activity, PosizioniPeriodiche.class));
    }
   }

   TingaUtil.resettaInfoClick(this.infoClick);

   return true;
  }

 }
