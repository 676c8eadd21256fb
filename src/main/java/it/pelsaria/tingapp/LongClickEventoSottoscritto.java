/*
 * Handles a long press on a subscribed event. It counts the named meeting points and shows an
 * action dialog whose choice is handled by SceltaAzioneEventoSottoscritto, which gets the same
 * datiUtente, handler and count. Unlike the attendance version, the count here does not depend on
 * the topic id.
 */
package it.pelsaria.tingapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;

import java.util.Map;

class LongClickEventoSottoscritto implements View.OnLongClickListener { 
	 
	  private final Activity activity;
	  private final Map<String,String> datiUtente;
	  private final Handler myHandler;
	  LongClickEventoSottoscritto(Map<String,String> datiUtente, Activity activity, Handler handler)
	  {

	   this.datiUtente = datiUtente;        
	   this.activity = activity;
	   this.myHandler = handler;
	  }
	  
	  public boolean onLongClick(View v)
	  {   
	    // counts the meeting points that have a name
	    short puntiIncontro = 0;
	    // i runs from 1 to 4, so the count is between 0 and 4. Each key nome_p_1 to nome_p_4 must
	    // map to a non-null String, because equals is called on it.
	    for (short i = 1; i < 5; i++) {
	     if (!this.datiUtente.get("nome_p_" + i).equals("")) puntiIncontro++;
	    }

	    
	    String[] listaAzioni;
	   
	    // For example, with only nome_p_1 filled the count is 1, so a fourth item, raggiungi_punto
	    // at index 3, is offered.
	    if (puntiIncontro > 0)
	    {
	    	 listaAzioni = new String[] { this.activity.getString(R.string.visualizza_topic), this.activity.getString(R.string.modifica_iscrizione_lista),this.activity.getString(R.string.segna_presenza), this.activity.getString(R.string.raggiungi_punto) };
	    }
	    else
	    {
	    	 listaAzioni = new String[] { this.activity.getString(R.string.visualizza_topic), this.activity.getString(R.string.modifica_iscrizione_lista), this.activity.getString(R.string.segna_presenza) };
	    }
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
	    builder.setTitle(R.string.esegui_azione);
	    // The item order here defines the indexes that SceltaAzioneEventoSottoscritto switches on.
	    builder.setItems(listaAzioni, new SceltaAzioneEventoSottoscritto(this.activity, this.datiUtente, this.myHandler, puntiIncontro));
	    builder.show();
	    
	    // Unlike the other long-click handlers, this one leaves infoClick untouched.
	    return true;
	  }

	 }
