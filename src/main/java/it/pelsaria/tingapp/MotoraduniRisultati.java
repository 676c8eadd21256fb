/*
 * Lists events from a given date. On a fresh start it builds POST parameters (authentication
 * fields, op=motoraduni, data_from) and sends them with TingaUtil.sendHttpRequest. The reply comes
 * back to myHandler, which stores the raw text in result and renders the rows with
 * TingaUtil.stampaRisultati. Because result is saved in the instance state, a screen rotation
 * re-renders the saved text instead of sending a new request. A context menu on each row opens the
 * event's topic by its topic_id.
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

public class MotoraduniRisultati extends Activity {
	private Handler myHandler;
	private String result;
	
	/**
	 * Holds the rows built by stampaRisultati; onContextItemSelected reads topic_id from it.
	 */
	private List<? extends Map<String, ?>> listaRisultati;

	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("result", result);		// rotazione della schermata
	}
	
	@Override
	@SuppressLint("HandlerLeak")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) result = savedInstanceState.getString("result");		// rotazione della schermata
		
		// per stampa
		final String[] keys = { "nome", "date", "localita" };
		// keys and views are parallel: keys[i] fills views[i] in each row, so "nome" goes to
		// R.id.titolo.
		final int[] views = { R.id.titolo, R.id.data, R.id.localita };
		final String[] arrayCampiJSON = { "data_inizio","data_fine","localita","nome","topic_id" };
		
		myHandler = new Handler()
		{		
			// ricevo messaggio
	        @Override
	        public void handleMessage(Message msg)
	        {
	        	// The raw reply is kept so onSaveInstanceState can store it across a rotation.
	        	result = msg.obj.toString();
	        	
	        	listaRisultati = TingaUtil.stampaRisultati(result, MotoraduniRisultati.this,
	        			keys, views, R.layout.motoraduni_eventi_riga, arrayCampiJSON);
	        }
	    };
		
		
		// result is non-null only when it was restored from saved state, so the server is queried
		// once per fresh launch.
		if(result != null){
			listaRisultati = TingaUtil.stampaRisultati(result, MotoraduniRisultati.this,
        			keys, views, R.layout.motoraduni_eventi_riga, arrayCampiJSON);
		}else{
		
			// estraggo data passata
			String dataYYYYMMDD = getIntent().getExtras().getString("dataYYYYMMDD");
					
			// preparo parametri POST
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			
			// parametri standard
			TingaUtil.aggiungiParametroPostAutenticazione(postParameters, this);
			
			// aggiunge nome op e parametri ulteriori
			TingaUtil.aggiungiParametroPost(postParameters, "op", "motoraduni");
			TingaUtil.aggiungiParametroPost(postParameters, "data_from", dataYYYYMMDD);
			
			
			// invio al server
			TingaUtil tingaUtil = new TingaUtil();
			// The server's reply is posted to myHandler, which fills the list.
			tingaUtil.sendHttpRequest(this, myHandler, postParameters);
		}
	}
	
	// menu contestuale per gli elementi della lista
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.esegui_azione);
		// This is the only item, with id 1, so onContextItemSelected does not check which item was
		// chosen.
		menu.add(0, 1, 1, R.string.visualizza_topic);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// The adapter's row id is used directly as the index into listaRisultati, which relies on
		// ids matching list positions.
		int idElementoLista = (int) adapterMenuInfo.id;
		// recupero l'elemento che sto clickando
		String topic_id = listaRisultati.get(idElementoLista).get("topic_id").toString();

		startActivity(TingaUtil.creaIntentTopic(topic_id));
		
		return super.onContextItemSelected(item);
	}

	
	// genera il dialog
		@Override
		protected Dialog onCreateDialog(int id){
			return TingaUtil.creaDialog(id, this);
		}
	// creaziona menu opzioni
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			super.onCreateOptionsMenu(menu);
			return TingaUtil.onCreateOptionsMenuGenerico(menu, this);
		}
		
		// preparazione menu opzioni
		@Override
	    public boolean onPrepareOptionsMenu(Menu menu) {
	    	super.onPrepareOptionsMenu(menu);
	    	return TingaUtil.onPrepareOptionsMenuGenerico(menu, this);
		}
		
		// gestisce la selezione del menu
		  @Override
		  public boolean onOptionsItemSelected(MenuItem item) {
			  return TingaUtil.onOptionsItemSelectedGenerico(item, this);
		  }
}
