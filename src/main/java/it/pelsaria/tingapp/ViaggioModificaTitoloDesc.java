/*
 * Lets the user edit a trip's title and description. The fields are prefilled from the intent
 * extras and checked when Conferma is tapped. The new values are then written to the local
 * "viaggi" table. If the trip is not an itinerary and was already sent to the server, the same
 * change is also posted as "modifica_viaggio", and the reply comes back through myHandler, which
 * closes the screen on success. The local update runs before the request, so a failed request
 * leaves the change saved on the phone.
 */
package it.pelsaria.tingapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class ViaggioModificaTitoloDesc extends Activity {	
	
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viaggio_modifica_titolo_desc);
		
		final EditText titoloViaggio = (EditText)findViewById(R.id.titoloViaggio);
		final EditText descrizioneViaggio = (EditText)findViewById(R.id.descrizioneViaggio);
		
		Bundle extras = this.getIntent().getExtras();
		titoloViaggio.setText(extras.getString("titolo"));
		descrizioneViaggio.setText(extras.getString("descrizione"));
		
		// Kept as text and parsed with Long.parseLong when Conferma is tapped, so this extra must
		// hold a numeric timestamp.
		final String timeInizio = extras.getString("time_inizio");
		final boolean isItinerario = extras.getBoolean("is_itinerario");
		final boolean comunicatoServer = extras.getBoolean("comunicatoServer");
		
		final Activity desc = this;  //this, usato all'interno di alcune classi anonime, si riferisce alla classe anonima stessa: ci andrà allora desc
		// Receives the reply text in msg.obj and always shows it as a toast. The screen closes
		// only when the text matches the message for response code "1" or the generic success
		// string; any other text leaves the form open so the user can retry.
		final Handler myHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				String result = msg.obj.toString();
								
				Toast.makeText(desc, result, Toast.LENGTH_LONG).show();
				
				if (result.equals(TingaUtil.rilevaTestoDaCodiceRisposta("1", desc))) {
					//funziona!!
					
					finish();
				} else if (result.equals(getString(R.string.operazione_effettuata))) {  //altrimenti è stampato l'errore sopra
					
					finish();
				}
			}
		};
		
		Button buttonConferma = (Button)findViewById(R.id.buttonConferma);
		buttonConferma.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String titolo = titoloViaggio.getText().toString();

				// Accepted titles are 10 to 75 characters inclusive: 9 characters is rejected as
				// too short, and 75 is accepted.
				if (titolo.length() < 10) {
					Toast.makeText(desc, R.string.errore_titolo_viaggio_corto, Toast.LENGTH_LONG).show();
				} else if (titolo.length() > 75) {
					Toast.makeText(desc, R.string.errore_titolo_topic_lungo, Toast.LENGTH_LONG).show();
				} else {
					DBHelper databaseHelper = new DBHelper(desc);
					SQLiteDatabase db = databaseHelper.getWritableDatabase();
					
					//time_inizio nel database potrebbe avere uno scarto di 1 secondo rispetto al time_inizio in ingresso, quindi per riferirsi al viaggio di cui si sono cambiati titolo o descrizione devo usare un intervallo
					String minTimeInizio = "" + (Long.parseLong(timeInizio)-1);
					// For timeInizio "1000" the window is 999 to 1001, so every row inside that
					// range is updated, not only an exact match.
					String maxTimeInizio = "" + (Long.parseLong(timeInizio)+1);
					
					String descrizione = descrizioneViaggio.getText().toString();										
										
					// Doubling single quotes keeps a title such as l'estate inside its SQL string
					// literal as l''estate.
					String sql = "UPDATE viaggi SET titolo = '" + titolo.replace("'", "''") + "', descrizione = '" + descrizione.replace("'", "''") + "' WHERE time_inizio >= '" + minTimeInizio + "' AND time_inizio <= '" + maxTimeInizio + "';";
					db.execSQL(sql);
					// The database is closed here, before any network request starts.
					db.close();
					
					//se il viaggio esiste già nel server (ovvero si tratta di modifica viaggio e non di modifica itinerario) lo modifico anche nel server
					if (!isItinerario && comunicatoServer) {
						//se la modifica nel server fallisce resta comunque salvata nel database del cellulare
						TingaUtil.ParamRichiestaSync paramRichiestaSync = new TingaUtil.ParamRichiestaSync();
						paramRichiestaSync.mostraDialog = true;
						paramRichiestaSync.aggiornaDbLoginErrato = false;
						// Routes the server reply to myHandler above, which decides whether to
						// close.
						paramRichiestaSync.handler = myHandler;
						
						// A null result means no stored login; only the local change is kept, and
						// the screen closes with an error toast.
						Map<String, String> datiUtente = TingaUtil.leggiTabellaUserinfo(desc);
						if (datiUtente != null) {
							List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
							TingaUtil.aggiungiParametroPostAutenticazione(postParameters, datiUtente.get("username"), datiUtente.get("password"), desc);
							TingaUtil.aggiungiParametroPost(postParameters, "op", "modifica_viaggio");
							TingaUtil.aggiungiParametroPost(postParameters, "time_inizio", timeInizio);
							// The fields are read again, but this runs in the same click, so the
							// values match what was just saved locally.
							TingaUtil.aggiungiParametroPost(postParameters, "titolo", titoloViaggio.getText().toString());
							TingaUtil.aggiungiParametroPost(postParameters, "descrizione", descrizioneViaggio.getText().toString());
							
							TingaUtil.invioRichiestaHttp(postParameters, desc, paramRichiestaSync);
						} else {
							Toast.makeText(desc, R.string.errore_operazione_effettuabile_con_login, Toast.LENGTH_LONG).show();
					    	
					    	finish();
						}
					} else {
						// Itineraries and trips never sent to the server are changed only on the
						// phone.
						Toast.makeText(desc, R.string.operazione_effettuata, Toast.LENGTH_LONG).show();
						
						finish();
					}					        	
				}
			}
		});
		
		Button buttonAnnulla = (Button)findViewById(R.id.buttonAnnulla);
		buttonAnnulla.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Cancel closes without writing anything.
				finish();
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog creation by id is delegated to TingaUtil; the menu methods below delegate the
		// same way.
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
    public boolean onOptionsItemSelected(MenuItem item){
    	return TingaUtil.onOptionsItemSelectedGenerico(item, this);
	}
}
