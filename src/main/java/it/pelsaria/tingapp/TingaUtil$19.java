package it.pelsaria.tingapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;

import java.util.Map;

/**
 * Long-click handler for the event actions. The fourth action, reaching a meeting point, is
 * offered only if at least one point has a name.
 */
class TingaUtil$19 implements View.OnLongClickListener { 
	 
	  private final Activity activity;
	  private final Map finalDatiUtente;
	  private final Handler myHandler;
	  TingaUtil$19(Map datiUtente, Activity activity, Handler handler)
	  {

	   this.finalDatiUtente = datiUtente;        
	   this.activity = activity;
	   this.myHandler = handler;
	  }
	  
	  public boolean onLongClick(View v)
	  {   
	    // counts the meeting points that have a name
	    short puntiIncontro = 0;
	    // Checks nome_p_1 to nome_p_4, and each key must map to a non-null string. The count is at
	    // most 4, so the short cannot overflow.
	    for (short i = 1; i < 5; i++) {
	     puntiIncontro = (short)(!((String)this.finalDatiUtente.get("nome_p_" + i)).equals("") ? puntiIncontro + 1 : puntiIncontro);
	    }

	    
	    String[] listaAzioni;
	   
	    if (puntiIncontro > 0)
	    {
	    	 listaAzioni = new String[] { this.activity.getString(R.string.visualizza_topic), this.activity.getString(R.string.modifica_iscrizione_lista),this.activity.getString(R.string.segna_presenza), this.activity.getString(R.string.raggiungi_punto) };
	    }
	    else
	    {
	    	 listaAzioni = new String[] { this.activity.getString(R.string.visualizza_topic), this.activity.getString(R.string.modifica_iscrizione_lista), this.activity.getString(R.string.segna_presenza) };
	    }
	    
	    final short finalPuntiIncontro = puntiIncontro;
	    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
	    builder.setTitle(R.string.esegui_azione);
	    // The item order here defines the indexes that TingaUtil$19$1 switches on.
	    builder.setItems(listaAzioni, new TingaUtil$19$1(this, this.activity, this.finalDatiUtente, this.myHandler, finalPuntiIncontro));
	    builder.show();
	    
	    // Returning true consumes the long click.
	    return true;
	  }

	 }
