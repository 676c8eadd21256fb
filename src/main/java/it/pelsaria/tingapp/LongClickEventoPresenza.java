/*
 * Handles a long press on the event-attendance entry. When presenzaEvento is true it shows an
 * action dialog whose items map by position to the branches of SceltaAzioneEventoPresenza, and the
 * meeting-point item is added only when at least one named meeting point is counted. When
 * presenzaEvento is false it opens DoveAndare, or shows a toast if the current activity already is
 * DoveAndare. In both cases infoClick is reset through TingaUtil and the press is consumed.
 */
package it.pelsaria.tingapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

class LongClickEventoPresenza implements View.OnLongClickListener { 
 
  private final Activity activity;
  private final boolean presenzaEvento ;
  private final TextView infoClick ;
  private final Map<String,String> datiUtente ;
  private final Handler mHandler ;
  
  LongClickEventoPresenza(boolean presenzaEvento, Map<String,String> datiUtente, Activity activity, TextView infoClick, Handler handler)
  {
   this.presenzaEvento = presenzaEvento ;
   this.datiUtente = datiUtente;
   this.activity = activity;
   this.infoClick = infoClick;
   this.mHandler = handler;
  }
  
  public boolean onLongClick(View v)
  {   
	  
	if (this.presenzaEvento)
	 {
	    // meeting points are counted only when the topic id is "0"
	    short puntiIncontro = 0;
	    // With any other topic id puntiIncontro stays 0, so the dialog gets three items and index
	    // 3 can never reach the handler. The key es_topic_id and each of nome_p_1 to nome_p_4 must
	    // map to a non-null String, because equals is called on the result.
	    if (this.datiUtente.get("es_topic_id").equals("0")) {
	     for (short i = 1; i < 5; i++) {
	      if (!this.datiUtente.get("nome_p_" + i).equals("")) puntiIncontro++;
	     }
	    }

	    String[] listaAzioni;
	    // For example, if only nome_p_2 and nome_p_4 are non-empty, puntiIncontro is 2 and the
	    // dialog lists four items.
	    if (puntiIncontro > 0)
	    {
	    	     listaAzioni = new String[] { this.activity.getString(R.string.visualizza_topic), this.activity.getString(R.string.modifica_iscrizione_lista), this.activity.getString(R.string.rimuovi_presenza), this.activity.getString(R.string.raggiungi_punto) };
	    }
	    else
	    {
	    	 listaAzioni = new String[] { this.activity.getString(R.string.visualizza_topic), this.activity.getString(R.string.modifica_iscrizione_lista), this.activity.getString(R.string.rimuovi_presenza) };
	    }

	    // The dialog's last item changes to rimuovi_presenza here, which matches choice 2 in
	    // SceltaAzioneEventoPresenza.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
	    builder.setTitle(R.string.esegui_azione);
	    // The count is handed to the handler so that choice 3 can build the meeting-point table
	    // without counting again.
	    builder.setItems(listaAzioni, new SceltaAzioneEventoPresenza(this.activity, this.datiUtente, this.mHandler, puntiIncontro));
	    builder.show();
	 }
	 else
	 {
	    // The check compares the simple class name, so a long press inside DoveAndare shows the
	    // toast instead of opening the same screen again.
	    if (!this.activity.getClass().getSimpleName().equals("DoveAndare")) {
	     this.activity.startActivity(new Intent(this.activity, DoveAndare.class));
	    } else {
	     Toast.makeText(this.activity, R.string.pagina_ricerca_eventi, Toast.LENGTH_LONG).show();
	    }
	
	  }
    
  
  
   // This runs in both branches as soon as show() returns, before the user has picked any dialog
   // item.
   TingaUtil.resettaInfoClick(this.infoClick);
    
    // Returning true consumes the press, so the view does not also handle it as a normal click.
    return true;
  }

 }
