package it.pelsaria.tingapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

/**
 * With attendance set, a long click shows the event actions. Otherwise it opens the event search
 * page.
 */
class TingaUtil$24 implements View.OnLongClickListener { 
 
  private final Activity activity;
  private final boolean presenzaEvento ;
  private final TextView infoClick ;
  private final Map finalDatiUtente ;
  private final Handler mHandler ;
  
  TingaUtil$24(boolean presenzaEvento, Map datiUtente, Activity activity, TextView infoClick, Handler handler)
  {
   this.presenzaEvento = presenzaEvento ;
   this.finalDatiUtente = datiUtente;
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
	    // When the topic id is not "0", the nome_p_ keys are never read, the count stays 0 and no
	    // meeting-point action is listed.
	    if (((String)this.finalDatiUtente.get("es_topic_id")).equals("0")) {
	     for (short i = 1; i < 5; i++) {
	      puntiIncontro = (short)(!((String)this.finalDatiUtente.get("nome_p_" + i)).equals("") ? puntiIncontro + 1 : puntiIncontro);
	     }
	    }

	    String[] listaAzioni;
	    if (puntiIncontro > 0)
	    {
	    	     listaAzioni = new String[] { this.activity.getString(R.string.visualizza_topic), this.activity.getString(R.string.modifica_iscrizione_lista), this.activity.getString(R.string.rimuovi_presenza), this.activity.getString(R.string.raggiungi_punto) };
	    }
	    else
	    {
	    	 listaAzioni = new String[] { this.activity.getString(R.string.visualizza_topic), this.activity.getString(R.string.modifica_iscrizione_lista), this.activity.getString(R.string.rimuovi_presenza) };
	    }

	    // The dialog's last item changes to rimuovi_presenza here, which matches choice 2 in
	    // TingaUtil$24$1.
	    final short finalPuntiIncontro = puntiIncontro;
	    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
	    builder.setTitle(R.string.esegui_azione);
	    builder.setItems(listaAzioni, new TingaUtil$24$1(this, this.activity, this.finalDatiUtente, this.mHandler, finalPuntiIncontro));
	    builder.show();
	 }
	 else
	 {
	    // The activity's simple class name is compared so that DoveAndare is not started on top of
	    // itself. When it is already open, a toast appears instead.
	    if (!this.activity.getClass().getSimpleName().equals("DoveAndare")) {
	     this.activity.startActivity(new Intent(this.activity, DoveAndare.class));
	    } else {
	     // Duration 1 is Toast.LENGTH_LONG.
	     Toast.makeText(this.activity, R.string.pagina_ricerca_eventi, 1).show();
	    }
	
	  }
    
  
  
   // Runs on both paths, before any dialog choice is made.
   TingaUtil.resettaInfoClick(this.infoClick);
    
    return true;
  }

 }
