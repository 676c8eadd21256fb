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
 * Uses the same index layout as TingaUtil$19$1 but reads topic_id_evento and rid_evento. Choice 2
 * ends attendance instead of starting it.
 */
class TingaUtil$24$1 implements DialogInterface.OnClickListener { 

	  private final Activity activity;
	  private final Map finalDatiUtente ;
	  private final Handler mHandler;
	  private final short finalPuntiIncontro;
	  TingaUtil$24$1(TingaUtil$24 outer, Activity activity, Map datiUtente, Handler handler, short puntiIncontro)
	  {
	   this.activity = activity;
	   this.finalDatiUtente = datiUtente;
	   this.mHandler = handler;
	   this.finalPuntiIncontro = puntiIncontro;
	 
	  }//constructor

	  public void onClick(DialogInterface dialog, int scelta)
	  {
	   if (scelta == 0)
	   {
	    this.activity.startActivity(TingaUtil.creaIntentTopic((String)this.finalDatiUtente.get("topic_id_evento")));
	   }
	   else if (scelta == 1)
	   {
	    String url = "http://www.club.example/modules.php?name=Raduni&file=index&rid=" + (String)this.finalDatiUtente.get("rid_evento") + "&op=gestisci&app=yes";
	    
	    this.activity.startActivity(TingaUtil.creaIntentUrl(url));
	   }
	   else if (scelta == 2)
	   {
	    TingaUtil.ParamRichiestaSync paramRichiestaSync = new TingaUtil.ParamRichiestaSync();
	    paramRichiestaSync.mostraDialog = true;
	    paramRichiestaSync.aggiornaDbLoginErrato = false;
	    paramRichiestaSync.handler = mHandler;

	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    TingaUtil.aggiungiParametroPostAutenticazione(nameValuePairs, (String)this.finalDatiUtente.get("username"), (String)this.finalDatiUtente.get("password"), this.activity);
	    // Unlike presenzia_evento, no rid is added, so the request carries only the credentials
	    // and op.
	    TingaUtil.aggiungiParametroPost(nameValuePairs, "op", "termina_presenza_evento");
	    // Clears the stored event ("0", "0", "", "0") before the request is sent.
	    TingaUtil.aggiornaEventoInTabellaUtente(this.activity, "0", "0", "", "0");
	    TingaUtil.invioRichiestaHttp(nameValuePairs, this.activity, paramRichiestaSync);

	    this.activity.startActivity(new Intent(this.activity, Blank.class));
	   }
	   else if (scelta == 3) {
	    // Reachable only when the dialog was built with four items.
	    TingaUtil.tabellaRaggiungiPI(this.activity, this.finalPuntiIncontro, this.finalDatiUtente);
	   }

	   dialog.dismiss();
	  }
	 }
