package it.pelsaria.tingapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

// Attivity che mostra i risultati della ricerca uscite o eventi
public class UsciteEventiRisultati extends Activity {
	private Handler myHandler;
	private String result;
	private List<? extends Map<String, ?>> listaRisultati; 

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The raw response is saved so that recreation, such as a rotation, redraws the list
		// without another HTTP request.
		savedInstanceState.putString("result", result); 
	}
	
	// Metodo eseguito quando viene creata l'attivity
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TingaUtil.mostraInfoListaRisultati(this);

		// Verifica se è disponibile lo stato salvato dell'attivity
		if(savedInstanceState != null){
			result = savedInstanceState.getString("result");
		}

		// impostazione campi della tabella da creare per visualizzare la lista di risultati
        final String[] keys = { "nome", "date", "partecipanti", "partecipaText", "sigla_provincia", "distanza", "descrizione",  "espandiDescrizione" };
        // Paired by position with keys: keys[i] fills views[i], so both arrays must keep the same
        // order and length.
        final int[] views = { R.id.titoloUscita, R.id.dataUscita, R.id.numeroPersoneUscita, R.id.iscrittoUscita, R.id.siglaProvUscita, R.id.distanzaUscita,  R.id.descrizione, R.id.espandiDescrizione };
        // impostazione campi da recuperare dalla risposta JSON 
		final String[] arrayCampiJSON = { "rid", "topic_id", "partecipanti", "data_inizio", "data_fine", "partecipa", 
               "distanza", "distanza_approssimata", "nome", "descrizione", "sigla_provincia",
               "nome_punto_1", "coordinate_punto_1", "nome_punto_2", "coordinate_punto_2", 
               "nome_punto_3", "coordinate_punto_3", "nome_punto_4", "coordinate_punto_4", "tingahelp_partecipanti" };	

		// gestisce il ritorno dalla chiamata HTTP via handler, per mostrare i risultati delle uscite o eventi
		myHandler = new Handler() {
		 public void handleMessage(Message msg) {
			// The response is kept in result so onSaveInstanceState can save it. This handler is
			// also passed to the presence requests sent from the context menu.
			result = msg.obj.toString();	
			listaRisultati = TingaUtil.stampaRisultati(result, UsciteEventiRisultati.this, keys, views, R.layout.risultati_uscite_eventi_riga, arrayCampiJSON);		
		 }
		};

        // se è disponibile il risultato salvato mostra subito la lista,
		// altrimenti invoca la chiamata http che se ne occuperà dopo (invocato dal myHandler)
		if(result != null)
			listaRisultati = TingaUtil.stampaRisultati(result, this, keys, views, R.layout.risultati_uscite_eventi_riga, arrayCampiJSON);	
		else{		
			// recupera i dati inviati dall'activity chiamante
			Bundle extras = getIntent().getExtras();
			// 0 means GPS search by lat/lng; any other value is an index into the province arrays.
			int spinnerSel = extras.getInt("spinnerSel");
			String dataYYYYMMDD = extras.getString("dataYYYYMMDD");
			String op = extras.getString("chiamante");
			boolean parametriInclusi = true; // indica se i criteri di ricerca sono presenti	
			
	     	List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
	     	TingaUtil.aggiungiParametroPostAutenticazione(postParameters, this);
	     	
	     	// aggiunge il parametro op ricevuto dall'activity chiamante
	    	TingaUtil.aggiungiParametroPost(postParameters, "op", op);
	     	
			TingaUtil.aggiungiParametroPost(postParameters, "data_from", dataYYYYMMDD);
			
			// esegue due diverse operazioni in base al tipo di ricerca che si sta facendo (GPS o provincia):
			// se spinnerSel = 0
			// si ricercano le uscite vicino al dispositivo con il GPS, usando latitudine (lat) e longitudine (lng)
			// altrimenti
			// si ricercano le uscite nella provincia selezionata (spinnerSel), usando la sua sigla
			if(spinnerSel == 0) {
				double lat = extras.getDouble("lat");
				double lng = extras.getDouble("lng");
			    // Controlla di non aver ricevuto latitudine e longitudine nulli
				// Nota: l'assenza di latitudine e longitudine dovrebbe intercettarla già la maschera di ricerca.
				if (Math.abs(lat) > 0.000001 || Math.abs(lng) > 0.000001){
					TingaUtil.aggiungiParametroPost(postParameters, "lat", lat + "");
					TingaUtil.aggiungiParametroPost(postParameters, "lng", lng + "");
				}
				else
					parametriInclusi = false;
			}
			else {
				// Indexed with the same position as the spinner list in the search screen, so
				// sigleProvince and nomiProvince must stay aligned entry by entry.
				String[] sigleProvince = getResources().getStringArray(R.array.sigleProvince);
				TingaUtil.aggiungiParametroPost(postParameters, "sigla_prov", sigleProvince[spinnerSel]);
			}

			if(parametriInclusi){
			    // invocazione chiamata HTTP (handler myHandler riceve il risultato)
				TingaUtil tingaUtil = new TingaUtil();
				tingaUtil.sendHttpRequest(this, myHandler, postParameters);
			}
		}
	}
	
	// Metodo richiamato quando è chiamato il menu contestuale
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The row id is used directly as an index into listaRisultati, so it must equal the row's
        // position in that list.
        int listaItemId = (int)info.id;

        menu.setHeaderTitle(R.string.esegui_azione);
        menu.add(0, 1, 1, R.string.visualizza_topic);
        // 0 offers subscribing and a value above 0 offers editing the subscription. A negative
        // value adds neither option.
        int partecipa = Integer.parseInt(listaRisultati.get(listaItemId).get("partecipa").toString());
        if(partecipa == 0)
            menu.add(0, 2, 2, R.string.iscrivi_lista);
        else if (partecipa > 0) {
        	menu.add(0, 2, 2, R.string.modifica_iscrizione_lista);
    		Map<String, String> datiUtente = TingaUtil.leggiTabellaUserinfo(this);           	
    		if(datiUtente != null){
            	boolean presenzaOpzioniDisabilitabili = false;
            	String topic_id = listaRisultati.get(listaItemId).get("topic_id").toString(); 
            	String topicIdEventoUtente = datiUtente.get("topic_id_evento");           		
            	String dataInizio = listaRisultati.get(listaItemId).get("data_inizio").toString();
            	String dataFine = listaRisultati.get(listaItemId).get("data_fine").toString();
            	
        		// Imposta l'opzione segna/rimuovi presenza ad un evento
        		if(!topic_id.equals(topicIdEventoUtente))	            			
    	            menu.add(1, 3, 3, R.string.segna_presenza);
        		else
    	            menu.add(0, 4, 4, R.string.rimuovi_presenza);
        		// Imposta l'opzione contatta TingaHelp in base all'attivazione di TingaHelp per l'utente
            	if(datiUtente.get("tingahelp").equals("1")){
            		presenzaOpzioniDisabilitabili = true;
            		if(listaRisultati.get(listaItemId).get("tingahelp_partecipanti") != null)
    		            menu.add(1, 6, 6, R.string.menu_contatta_tingahelp);
            		else
        		        menu.add(1, 7, 7, R.string.menu_contatta_tingahelp);           			
            		// Se l'elemento selezionato appartiene ad un evento che non è in corso, 
            		// e le opzioni che devono essere disabilitate sono presenti, le disabilita e
            		// mostra il messaggio di disabilitazione.
        			if(!TingaUtil.isEventoInCorso(dataInizio, dataFine) && presenzaOpzioniDisabilitabili){
            			// This disabling only happens when the user has tingahelp set to "1". In
            			// the other branch, items 3 and 8 stay enabled.
            			menu.setGroupEnabled(1, false);
        	            Toast messaggioDisabilitazione = Toast.makeText(this, R.string.opzioni_disabilitate_data_evento,Toast.LENGTH_LONG);
        	            messaggioDisabilitazione.setGravity(Gravity.BOTTOM, 0, 0);
        	            messaggioDisabilitazione.show();        			
        			}
            	}
            	else
    	            menu.add(1, 8, 8, R.string.menu_contatta_tingahelp);
    		}
        }

        menu.add(0, 5, 5, R.string.visualizza_iscritti);   

        // se sono impostati uno o più punti di ritrovo, aggiunge un menu con i punti di ritrovo da raggiungere 
        if(listaRisultati.get(listaItemId).get("nome_punto_1") != null || listaRisultati.get(listaItemId).get("nome_punto_2") != null || listaRisultati.get(listaItemId).get("nome_punto_3") != null || listaRisultati.get(listaItemId).get("nome_punto_4") != null){
        	// Submenu ids encode the row: (row + 100) * 1000 + 100, followed by one id per point.
        	// Row 2 gives 102100 for the submenu and 102101, 102102… for the points. The 100
        	// offset keeps these ids above the fixed items 1–8.
        	int incrementalItemId = (listaItemId + 100) * 1000 + 100;
	 	    SubMenu raggiungi_punto = menu.addSubMenu(0, incrementalItemId, incrementalItemId, R.string.raggiungi_punto);
	 	    ++incrementalItemId;
	    	for(int i = 1; i < 5; ++i){
	    		if(listaRisultati.get(listaItemId).get("nome_punto_" + i) != null){
                    // Each point keeps its own number in the id, even when an earlier one is
                    // missing, and "&quot;" is shown as a plain double quote.
                    String nome_punto = listaRisultati.get(listaItemId).get("nome_punto_" + i).toString().replace("&quot;", "\"");
                    raggiungi_punto.add(0, incrementalItemId, incrementalItemId, nome_punto);
	    		}
                ++incrementalItemId;
            }
	    }
    }
    
    // Metodo richiamato quando si seleziona un elemento del menu contestuale
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemId = item.getItemId();
        // Submenu items arrive without AdapterContextMenuInfo, so the row and point are decoded
        // from the item id instead.
        if(info == null){
        	// se info è null, l'elemento selezionato è un sottomenu, per cui eseguo la visualizzazione del punto di ritrovo da indirizzo
        	// attraverso il calcolo dell'item invece di item.getItemId, che non è impostato correttamente per item del sotto menu
        	int listaItemId = (itemId / 1000 - 100);
        	int puntoRitrovo = itemId - ((listaItemId + 100) * 1000) - 100; 
	        String coordinate_punto = listaRisultati.get(listaItemId).get("coordinate_punto_" + puntoRitrovo).toString();
            String webaddress = "http://maps.google.com/maps?q=" + coordinate_punto;
            startActivity(TingaUtil.creaIntentUrl(webaddress));	    	        		
        }
        else{
            int listaItemId = (int)info.id;
            String rid = listaRisultati.get(listaItemId).get("rid").toString();
            String topic_id = listaRisultati.get(listaItemId).get("topic_id").toString();
    	    if(itemId == 1) 
                startActivity(TingaUtil.creaIntentTopic(topic_id));
            else if(itemId == 2) {
        		String webaddress = "http://www.club.example/modules.php?name=Raduni&file=index&rid=" + rid + "&op=gestisci&app=yes"; 
        		startActivity(TingaUtil.creaIntentUrl(webaddress));
            }
            else if(itemId == 3 || itemId == 4){
        		Map<String, String> datiUtente = TingaUtil.leggiTabellaUserinfo(this);           	
        		if(datiUtente != null){
        			TingaUtil.ParamRichiestaSync paramRichiestaSync = new TingaUtil.ParamRichiestaSync(); 
    	            paramRichiestaSync.mostraDialog = true;
    	            paramRichiestaSync.aggiornaDbLoginErrato = false;	 
        			paramRichiestaSync.handler = myHandler;
        			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        			TingaUtil.aggiungiParametroPostAutenticazione(postParameters, datiUtente.get("username"), datiUtente.get("password"), this);
        			// These defaults are what item 4 (removing presence) writes to the user table:
        			// "0" ids and an empty name.
        			String evento_topic_id = "0";
        			String evento_rid = "0";
        			String nome_evento = "";
        			String data_fine_evento = "0";
        			if(itemId == 3){
        	            TingaUtil.aggiungiParametroPost(postParameters, "op", "presenzia_evento");
        				TingaUtil.aggiungiParametroPost(postParameters, "rid", rid);
            			evento_topic_id = topic_id;
            			evento_rid = rid;
            			nome_evento = listaRisultati.get(listaItemId).get("nome").toString();
            			data_fine_evento = listaRisultati.get(listaItemId).get("data_fine").toString();
            			paramRichiestaSync.testoAlternativoCodice1 = getString(R.string.ok_presenzia); 
            	    }
            	    else
            	        TingaUtil.aggiungiParametroPost(postParameters, "op", "termina_presenza_evento");
            			
            	    // The local user table is updated before the request is sent.
            	    TingaUtil.aggiornaEventoInTabellaUtente(this, evento_topic_id, evento_rid, nome_evento, data_fine_evento);
            	    TingaUtil.invioRichiestaHttp(postParameters, this, paramRichiestaSync);
            	}
            }
            else if(itemId == 5){
	            Intent utentiViciniRisultatiIntent = new Intent(this, UtentiViciniRisultati.class);
	            utentiViciniRisultatiIntent.putExtra("tipo_output", "lista_iscritti");
	            utentiViciniRisultatiIntent.putExtra("rid", rid);
        		startActivity(utentiViciniRisultatiIntent);            	
            }
            else if(itemId == 6){
	            Intent tinghelpIntent = new Intent(this, TingaHelp.class);
	            tinghelpIntent.putExtra("rid", rid);
        		startActivity(tinghelpIntent);            	
            }
            else if(itemId == 7){
        		AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(R.string.nessun_recapito);
                adb.setMessage(R.string.nessun_recapito_dettagli);
    			adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    	 			 public void onClick(DialogInterface dialog, int id) {}
    				 });
    		    adb.show();
        	}	
            else if(itemId == 8){
        		AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(R.string.alert_tingahelp_inattivo_titolo);
                adb.setMessage(R.string.alert_tingahelp_inattivo_msg);
    			adb.setPositiveButton(R.string.attiva, new DialogInterface.OnClickListener() {
    	 			 public void onClick(DialogInterface dialog, int id) {
    	 				 startActivity(TingaUtil.creaIntentUrl("http://www.club.example/tingahelp.php"));
    	 			 }
    				 });
    			adb.setNegativeButton(R.string.annulla, new DialogInterface.OnClickListener() {
     			 public void onClick(DialogInterface dialog, int id) {}
    			 });
    		    adb.show();
        	}        	
        }
    	// Every item, handled or not, also goes through the superclass.
    	return super.onContextItemSelected(item);
    }
		
	@Override
	protected Dialog onCreateDialog(int id) {
		return TingaUtil.creaDialog(id, this);
	}
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return TingaUtil.onCreateOptionsMenuGenerico(menu, this);
	}
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return TingaUtil.onPrepareOptionsMenuGenerico(menu, this);
	}
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        return TingaUtil.onOptionsItemSelectedGenerico(item, this);	
	}	
}
