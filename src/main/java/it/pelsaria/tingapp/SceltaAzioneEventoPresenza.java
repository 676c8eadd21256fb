/*
 * Handles the chosen item of the dialog built by LongClickEventoPresenza. Choice 0 opens the event
 * topic and choice 1 opens the event management page in a browser intent. Choice 2 clears the
 * local event record, sends the end-of-attendance request and opens Blank. Choice 3 shows the
 * meeting-point table, and the dialog is dismissed in every case.
 */
package it.pelsaria.tingapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Uses the same index layout as SceltaAzioneEventoSottoscritto but reads topic_id_evento and
 * rid_evento. Choice 2 ends attendance instead of starting it.
 */
class SceltaAzioneEventoPresenza implements DialogInterface.OnClickListener { 

	  private final Activity activity;
	  private final Map<String,String> datiUtente ;
	  private final Handler mHandler;
	  private final short puntiIncontro;
	  SceltaAzioneEventoPresenza(Activity activity, Map<String,String> datiUtente, Handler handler, short puntiIncontro)
	  {
	   this.activity = activity;
	   this.datiUtente = datiUtente;
	   this.mHandler = handler;
	   this.puntiIncontro = puntiIncontro;
	 
	  }

	  public void onClick(DialogInterface dialog, int scelta)
	  {
	   if (scelta == 0)
	   {
	    this.activity.startActivity(TingaUtil.creaIntentTopic(this.datiUtente.get("topic_id_evento")));
	   }
	   else if (scelta == 1)
	   {
	    // rid_evento is appended to the query string exactly as stored.
	    String url = "http://www.club.example/modules.php?name=Raduni&file=index&rid=" + this.datiUtente.get("rid_evento") + "&op=gestisci&app=yes";
	    
	    this.activity.startActivity(TingaUtil.creaIntentUrl(url));
	   }
	   else if (scelta == 2)
	   {
	    TingaUtil.ParamRichiestaSync paramRichiestaSync = new TingaUtil.ParamRichiestaSync();
	    paramRichiestaSync.mostraDialog = true;
	    paramRichiestaSync.aggiornaDbLoginErrato = false;
	    paramRichiestaSync.handler = mHandler;

	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    TingaUtil.aggiungiParametroPostAutenticazione(nameValuePairs, this.datiUtente.get("username"), this.datiUtente.get("password"), this.activity);
	    TingaUtil.aggiungiParametroPost(nameValuePairs, "op", "termina_presenza_evento");
	    // The local record is overwritten before the request is sent. Following the argument order
	    // used by the subscribed handler, topic id "0", rid "0", an empty title and end date "0"
	    // are written.
	    TingaUtil.aggiornaEventoInTabellaUtente(this.activity, "0", "0", "", "0");
	    TingaUtil.invioRichiestaHttp(nameValuePairs, this.activity, paramRichiestaSync);

	    this.activity.startActivity(new Intent(this.activity, Blank.class));
	   }
	   else if (scelta == 3) {
	    // puntiIncontro is the count computed when the dialog was built, so this table matches the
	    // four-item list.
	    TingaUtil.tabellaRaggiungiPI(this.activity, this.puntiIncontro, this.datiUtente);
	   }

	   // This also runs for an index that matches no branch, so the dialog always closes.
	   dialog.dismiss();
	  }
	 }
