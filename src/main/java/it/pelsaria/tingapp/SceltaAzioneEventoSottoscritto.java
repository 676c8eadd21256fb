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
 * Handles the choice from the action dialog built by LongClickEventoSottoscritto. The index is the position in
 * that dialog's listaAzioni array, so reordering the array changes which branch runs.
 */
class SceltaAzioneEventoSottoscritto implements DialogInterface.OnClickListener { 
	
	  private final Activity activity;
	  private final Map<String,String> datiUtente;
	  private final Handler myHandler ;
	  private final short puntiIncontro ;
	  
	  SceltaAzioneEventoSottoscritto(Activity activity, Map<String,String> datiUtente, Handler handler, short puntiIncontro)
	  {
	 
	   this.activity = activity;
	   this.datiUtente = datiUtente ;
	   this.myHandler = handler ;
	   this.puntiIncontro = puntiIncontro ;
	  }
	  
	  public void onClick(DialogInterface dialog, int scelta)
	  {     
	    
	    // Every branch reads its values from datiUtente as String, so each key used must map
	    // to a String.
	    if (scelta == 0) {
	     this.activity.startActivity(TingaUtil.creaIntentTopic(this.datiUtente.get("es_topic_id")));
	    } else if (scelta == 1) {
	     String url = "http://www.club.example/modules.php?name=Raduni&file=index&rid=" + this.datiUtente.get("es_rid") + "&op=gestisci&app=yes";
	     this.activity.startActivity(TingaUtil.creaIntentUrl(url));
	    } else if (scelta == 2) {
	     TingaUtil.ParamRichiestaSync richiestaSync = new TingaUtil.ParamRichiestaSync();
	     richiestaSync.mostraDialog = true;
	     richiestaSync.aggiornaDbLoginErrato = false;
	     richiestaSync.handler = this.myHandler;

	     List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	     TingaUtil.aggiungiParametroPostAutenticazione(nameValuePairs, this.datiUtente.get("username"), this.datiUtente.get("password"), this.activity);

	     String rid = this.datiUtente.get("es_rid");
	     String topic_id = this.datiUtente.get("es_topic_id");
	     String titolo_evento = this.datiUtente.get("es_titolo");
	     String es_data_fine = this.datiUtente.get("es_data_fine");

	     TingaUtil.aggiungiParametroPost(nameValuePairs, "op", "presenzia_evento");
	     TingaUtil.aggiungiParametroPost(nameValuePairs, "rid", rid);

	     richiestaSync.testoAlternativoCodice1 = this.activity.getString(R.string.ok_presenzia);
	     // The local user table is written before the request is sent, so it changes whatever the
	     // request's outcome.
	     TingaUtil.aggiornaEventoInTabellaUtente(this.activity, topic_id, rid, titolo_evento, es_data_fine);
	     TingaUtil.invioRichiestaHttp(nameValuePairs, this.activity, richiestaSync);

	     this.activity.startActivity(new Intent(this.activity, Blank.class));
	    } else if (scelta == 3) {
	     // Index 3 exists only when the dialog listed the meeting-point action, that is when
	     // puntiIncontro > 0.
	     TingaUtil.tabellaRaggiungiPI(this.activity, this.puntiIncontro, this.datiUtente);
	    }

	    // Dismissed on every index, including ones that match no branch.
	    dialog.dismiss();
	   
	  }

	 }
