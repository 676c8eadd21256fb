/*
 * Shows one of two result lists, chosen by the tipo_output extra: nearby users ("utenti_vicini")
 * or the users registered for a given rid. onCreate picks the row layout and the field-to-view
 * mapping for that list type. It then either redraws from the JSON text restored from saved state,
 * or builds POST parameters and sends the request, with myHandler receiving the reply. Each path
 * renders through TingaUtil.stampaRisultati, whose returned list backs the context menu. From a
 * long-pressed row, the context menu opens the user's profile, a private message, or for nearby
 * users a map of their last position.
 */
package it.pelsaria.tingapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class UtentiViciniRisultati extends Activity {
	
	private Handler myHandler;
	/**
	 * Rows as returned by stampaRisultati; the context menu reads user_id and lat_lng from them by
	 * index.
	 */
	private List<? extends Map<String, ?>> listaRisultati;
	/**
	 * Raw JSON text of the server reply. It is the only state saved across recreation, and the
	 * list is rebuilt from it.
	 */
	private String result;
	private String tipoOutput;
    
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        savedInstanceState.putString("result", result);
    }

	@SuppressLint("HandlerLeak")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TingaUtil.mostraInfoListaRisultati(this);
		
		//se l'app viene distrutta
		if (savedInstanceState != null) {
			// A saved result makes onCreate redraw from it below instead of repeating the network
			// request.
			result = savedInstanceState.getString("result");
		}
		
		Bundle bundle = getIntent().getExtras();
		// Any value other than "utenti_vicini" takes the registered-users branch. If the extra is
		// missing, the equals call below throws.
		tipoOutput = bundle.getString("tipo_output");
		String[] displayFields;
		int[] displayViews;
		int layout;
		String[] jsonFields;
		
		if(tipoOutput.equals("utenti_vicini")) {
			// displayFields and displayViews are parallel arrays: the key at index i fills the
			// view at index i. jsonFields also lists keys that are never displayed, user_id and
			// lat_lng, which the context menu needs.
			displayFields = new String[] {"username", "distanza","minuti_fa"};
	    	displayViews = new int[] {R.id.username, R.id.distanza, R.id.tempo};
	    	layout = R.layout.risultati_utenti_vicini_riga;
	    	jsonFields = new String[]{"user_id","username","distanza","minuti_fa","lat_lng"};
		} else {
			displayFields = new String[] {"username", "n_amici","perc_part","presente_app"};
	    	displayViews = new int[] {R.id.username, R.id.amici, R.id.percPart, R.id.presenteApp};
	    	layout = R.layout.risultati_utenti_iscritti_riga;
	    	jsonFields = new String[]{"user_id","username","n_amici","perc_part","presente_app"};
		}
		

		// Created in onCreate on the main thread, so handleMessage runs where it may update the
		// list views.
		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				// ottengo la stringa json restituita dalla richiesta
				result = msg.obj.toString();
				// Storing result here is what lets onSaveInstanceState keep the reply.
				listaRisultati = TingaUtil.stampaRisultati(result, UtentiViciniRisultati.this, displayFields, displayViews, layout, jsonFields);
				
			}
		};
		
		
		//se lo stato precedente dell'activity e' stato salvato ripristino la variabile salvata
		//altrimenti eseguo la richiesta
		if (result != null) {
			listaRisultati = TingaUtil.stampaRisultati(result, UtentiViciniRisultati.this, displayFields, displayViews, layout, jsonFields);
		} else {	
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			
			String lat;
			String lng;
			
			if(tipoOutput.equals("utenti_vicini")) {
				lat = bundle.getString("lat");
				lng = bundle.getString("lng");
				// Only the nearby-users request adds the authentication parameters; the
				// registered-users request sends just op and rid.
				TingaUtil.aggiungiParametroPostAutenticazione(postParameters, this);
				TingaUtil.aggiungiParametroPost(postParameters, "op", "utenti_vicini");
				TingaUtil.aggiungiParametroPost(postParameters, "lat", lat);
				TingaUtil.aggiungiParametroPost(postParameters, "lng", lng);
			} else {
				String rid = bundle.getString("rid");
				TingaUtil.aggiungiParametroPost(postParameters, "op", "lista_iscritti");
				TingaUtil.aggiungiParametroPost(postParameters, "rid", rid);
			}
			

        	//se non c'e' un risultato salvato faccio la post 
        	TingaUtil tingaUtil = new TingaUtil();
            tingaUtil.sendHttpRequest(this, myHandler, postParameters);
		}
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		menu.setHeaderTitle(R.string.esegui_azione);
		
		// Item ids 1 to 3 are the ones checked in onContextItemSelected. Item 3 is added only for
		// nearby users, whose rows are the only ones with lat_lng.
		menu.add(0, 1, 1, R.string.visualizza_profilo_utente);
		menu.add(0, 2, 2, R.string.invia_messaggio_privato);
		if(tipoOutput.equals("utenti_vicini")) {
			menu.add(0, 3, 3, R.string.raggiungi_ultima_posizione);
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The row id is cast to int and used directly as the index into listaRisultati.
		int idElementoLista = (int) adapterMenuInfo.id;
		
		int idElementoMenu = item.getItemId();
		
		String user_id = listaRisultati.get(idElementoLista).get("user_id").toString();
		
		if(idElementoMenu==1) {
			// Opens the forum profile page of the selected user by appending user_id to the URL.
			startActivity(TingaUtil.creaIntentUrl("http://www.forum.example/modules.php?name=Forums&file=profile&mode=viewprofile&u="+user_id));
		} else if(idElementoMenu==2) {
			startActivity(TingaUtil.creaIntentUrl("http://www.forum.example/modules.php?name=Private_Messages&file=index&mode=post&u="+user_id+"#top"));
		} else if(idElementoMenu==3) {
			String latLng = listaRisultati.get(idElementoLista).get("lat_lng").toString();
			// The row's lat_lng text is passed as the map query, so the map centres on that user's
			// last position.
			startActivity(TingaUtil.creaIntentUrl("http://maps.google.com/maps?q="+latLng));
		}
		
		// The chosen page has already been started; the result of the superclass handler is what
		// gets returned.
		return super.onContextItemSelected(item);
		
	}
	
	protected Dialog onCreateDialog(int id) {
		return TingaUtil.creaDialog(id, this);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		boolean result= TingaUtil.onCreateOptionsMenuGenerico(menu, this);
		
		return result;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		boolean result= TingaUtil.onPrepareOptionsMenuGenerico(menu, this);
		
		return result;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		return TingaUtil.onOptionsItemSelectedGenerico(item, this);
	}
	
}
