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
 * Handles the choice from the action dialog built by TingaUtil$19. The index is the position in
 * that dialog's listaAzioni array, so reordering the array changes which branch runs.
 */
class TingaUtil$19$1 implements DialogInterface.OnClickListener { 
	
	  private final Activity activity;
	  private final Map finalDatiUtente;
	  private final Handler myHandler ;
	  private final short finalPuntiIncontro ;
	  
	  TingaUtil$19$1(TingaUtil$19 outer, Activity activity, Map datiUtente, Handler handler, short puntiIncontro)
	  {
	 
	   this.activity = activity;
	   this.finalDatiUtente = datiUtente ;
	   this.myHandler = handler ;
	   this.finalPuntiIncontro = puntiIncontro ;
	  }
	  
	  public void onClick(DialogInterface dialog, int scelta)
	  {     
	    
	    // Every branch reads its values from finalDatiUtente as String, so each key used must map
	    // to a String.
	    if (scelta == 0) {
	     this.activity.startActivity(TingaUtil.creaIntentTopic((String)this.finalDatiUtente.get("es_topic_id")));
	    } else if (scelta == 1) {
	     String url = "http://www.club.example/modules.php?name=Raduni&file=index&rid=" + (String)this.finalDatiUtente.get("es_rid") + "&op=gestisci&app=yes";
	     this.activity.startActivity(TingaUtil.creaIntentUrl(url));
	    } else if (scelta == 2) {
	     TingaUtil.ParamRichiestaSync richiestaSync = new TingaUtil.ParamRichiestaSync();
	     richiestaSync.mostraDialog = true;
	     richiestaSync.aggiornaDbLoginErrato = false;
	     richiestaSync.handler = this.myHandler;

	     List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	     TingaUtil.aggiungiParametroPostAutenticazione(nameValuePairs, (String)this.finalDatiUtente.get("username"), (String)this.finalDatiUtente.get("password"), this.activity);

	     String rid = (String)this.finalDatiUtente.get("es_rid");
	     String topic_id = (String)this.finalDatiUtente.get("es_topic_id");
	     String titolo_evento = (String)this.finalDatiUtente.get("es_titolo");
	     String es_data_fine = (String)this.finalDatiUtente.get("es_data_fine");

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
	     // finalPuntiIncontro > 0.
	     TingaUtil.tabellaRaggiungiPI(this.activity, this.finalPuntiIncontro, this.finalDatiUtente);
	    }

	    // Dismissed on every index, including ones that match no branch.
	    dialog.dismiss();
	   
	  }

	 }
