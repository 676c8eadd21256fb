/*
 * Shows and edits the user's periodic-position settings: start, suspend, resume or stop sending,
 * the emergency SMS option and the sharing level. onCreate binds the views once and wires the
 * buttons. onResume rebuilds the whole screen each time from default shared preferences, the
 * userinfo data read through TingaUtil and the open-trip data, choosing between an open-trip
 * layout and a no-trip layout. The send button's click action is picked by matching its current
 * label, so the labels set in onResume decide what a click does. Each stored change is followed by
 * stopping and starting the Servizio service; menus and dialogs are handed to TingaUtil.
 */
package it.pelsaria.tingapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Map;

/**
 * State lives in the userinfo table and shared preferences, not in these fields, which are
 * refilled on every resume.
 */
public class PosizioniPeriodiche extends Activity {	
	private TextView infoRilevamentoGps;
	private TextView infoSincronizzazioneDati;
	private TextView testoButtonInvia;
	private TextView infoSmsEmergenza;
	private TextView infoCondivisionePosizioniPeriodiche;
	private TextView textLoginNonEffettuato;
	private TextView gestisciAmici;
	private Button buttonInviaPosizioniPeriodiche;
	private Button buttonChiudi;
	private Spinner spinnerSmsEmergenza;
	private Spinner condivisionePosizioniPeriodiche;
	private SharedPreferences prefs;
	private Map<String, String> datiUtente;
	private int selezionePrivacy = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps a reference to the activity because inside the anonymous listeners `this` is the
        // listener, not a Context.
        final PosizioniPeriodiche periodiche = this;
        setContentView(R.layout.posizioni_periodiche);
        
        infoRilevamentoGps = (TextView) findViewById(R.id.infoRilevamentoGps);
    	infoSincronizzazioneDati = (TextView) findViewById(R.id.infoSincronizzazioneDati);
    	testoButtonInvia = (TextView) findViewById(R.id.testoButtonInvia);
    	infoSmsEmergenza = (TextView) findViewById(R.id.infoSmsEmergenza);
    	infoCondivisionePosizioniPeriodiche = (TextView) findViewById(R.id.infoCondivisionePosizioniPeriodiche);
    	textLoginNonEffettuato = (TextView) findViewById(R.id.textLoginNonEffettuato);
    	gestisciAmici = (TextView) findViewById(R.id.gestisciAmici);
    	
    	buttonInviaPosizioniPeriodiche = (Button) findViewById(R.id.buttonInviaPosizioniPeriodiche);
    	buttonChiudi = (Button) findViewById(R.id.buttonChiudi);
    	
    	spinnerSmsEmergenza = (Spinner) findViewById(R.id.spinnerSmsEmergenza);
      	condivisionePosizioniPeriodiche = (Spinner) findViewById(R.id.condivisionePosizioniPeriodiche);
      	      	
      	buttonChiudi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Closing only ends this screen; settings are already stored by the spinner
            	// listeners when a value changes.
            	finish();
              }
            });
      	
        gestisciAmici.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = TingaUtil.creaIntentUrl("http://www.portal.example/modules.php?name=Your_Account&op=visualizzaAmicieNon#top");
				startActivity(intent);
              }
            });
        
        buttonInviaPosizioniPeriodiche.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The label written by onResume encodes the current state, so matching it against
            	// string resources picks the action. For example, with a trip open and sending on,
            	// the label is posizioni_periodiche_sospendi, so a click turns sending off. The
            	// final else covers the termina_invio label shown when no trip is open and sending
            	// is on.
            	String txtButtonPP = buttonInviaPosizioniPeriodiche.getText().toString();
            	if (txtButtonPP.equals(getString(R.string.posizioni_periodiche_inizia_invio))) {
            		TingaUtil.impostaInvioPosizioniPeriodiche(periodiche, true);
					Toast.makeText(periodiche, R.string.invio_abilitato, Toast.LENGTH_LONG).show();
            	} else if (txtButtonPP.equals(getString(R.string.posizioni_periodiche_sospendi))) {
            		TingaUtil.impostaInvioPosizioniPeriodiche(periodiche, false);
					Toast.makeText(periodiche, R.string.invio_sospeso, Toast.LENGTH_LONG).show();
	    		} else if (txtButtonPP.equals(getString(R.string.posizioni_periodiche_riattiva))) {
	    			TingaUtil.impostaInvioPosizioniPeriodiche(periodiche, true);
					Toast.makeText(periodiche, R.string.invio_riattivato, Toast.LENGTH_LONG).show();
	    			
	    		} else {
	    			TingaUtil.impostaInvioPosizioniPeriodiche(periodiche, false);
					Toast.makeText(periodiche, R.string.invio_disabilitato, Toast.LENGTH_LONG).show();
	    		}   
            	
	    		// restart the service to force update
	    		stopService(new Intent(periodiche, Servizio.class));
	    		startService(new Intent(periodiche, Servizio.class));
	    		// The screen closes after the toggle, so the next time it opens, onResume derives
	    		// the label again from the stored flag.
	    		finish();
              }
            });
        
        gestisciAmici.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = TingaUtil.creaIntentUrl("http://www.portal.example/modules.php?name=Your_Account&op=visualizzaAmicieNon#top");
				startActivity(intent);
              }
            });
      	
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	final PosizioniPeriodiche periodiche = this;
    	// Preferences and user data are reloaded on every resume so changes made on other screens
    	// show up when returning here.
    	prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	datiUtente = TingaUtil.leggiTabellaUserinfo(this);    	
    	// Color, enabled state and visibility are reset first because an earlier resume may have
    	// turned the text red, disabled the button or shown these views.
    	infoSincronizzazioneDati.setTextColor(getResources().getColor(android.R.color.primary_text_light));
    	buttonInviaPosizioniPeriodiche.setEnabled(true);
    	// nascondo il testo del "button invia" (abilita invio, disabilita invio)
    	// quando è nascosto il bottone del SMS di emergenza e quindi il viaggio è aperto
    	testoButtonInvia.setVisibility(View.GONE);
    	infoSincronizzazioneDati.setVisibility(View.GONE);
    	textLoginNonEffettuato.setVisibility(View.GONE);
    	
    	// The stored value (default "300") is searched in the values array, and the same index
    	// picks the readable label from the parallel text array. For example, if "300" sits at
    	// index 2 of rilevaPosizioniValue, rilevaPosizioniText[2] is shown.
    	String rilevaPosizioni = prefs.getString("rilevaPosizioni", "300");		
        String[] rilevaPosizioniValue = getResources().getStringArray(R.array.rilevaPosizioniValue);
        int index1 = Arrays.asList(rilevaPosizioniValue).indexOf(rilevaPosizioni);
        String[] rilevaPosizioniText = getResources().getStringArray(R.array.rilevaPosizioniText);

        // A non-null map means a trip is open; this branch shows trip and sync info, and the else
        // branch shows the sharing and start/stop controls.
        Map<String, String> viaggioAperto = TingaUtil.datiViaggioAperto(this);
        if (viaggioAperto != null) {
        	buttonChiudi.setVisibility(View.VISIBLE);
        	infoSincronizzazioneDati.setVisibility(View.VISIBLE);
        	infoRilevamentoGps.setText(String.format(getString(R.string.rilevamento_gps_info_tracking), rilevaPosizioniText[index1]));
        	// When comunica_inizio_server is "0", the smartphone-only message is shown, and the
        	// emergency SMS block further down is skipped for this trip.
        	if (viaggioAperto.get("comunica_inizio_server").equals("0")) {
        		infoSincronizzazioneDati.setText(R.string.invio_posizioni_viaggio_solo_smartphone);
        	} else if (prefs.getBoolean("abilita_sincronizzazione", true)) {
        		// Uses the same parallel-array lookup as above: the index of the stored syncTime
        		// in syncValues selects the name from syncNames.
        		String intervalloConnessione = prefs.getString("syncTime", "300");		
            	int index2 = Arrays.asList(getResources().getStringArray(R.array.syncValues)).indexOf(intervalloConnessione);
            	String[] syncNames = getResources().getStringArray(R.array.syncNames);
            	infoSincronizzazioneDati.setText(String.format(getString(R.string.invio_posizioni_viaggio), syncNames[index2]));
        	} else {
        		infoSincronizzazioneDati.setText(R.string.invio_posizioni_viaggio_sincronizzazione_disabilitata);
        		infoSincronizzazioneDati.setTextColor(getResources().getColor(R.color.rosso));
        	}
        	// posizioni periodiche (anche senza login: un viaggio solo sullo smartphone si può iniziare senza)
            if (TingaUtil.leggiTabellaUserinfo(this, true).get("invia_posizioni_periodiche").equals("0")) {
            	buttonInviaPosizioniPeriodiche.setText(getString(R.string.posizioni_periodiche_riattiva));
            } else {
            	buttonInviaPosizioniPeriodiche.setText(getString(R.string.posizioni_periodiche_sospendi));
            }
        } else {
        	buttonChiudi.setVisibility(View.GONE);
        	
	        // The sharing spinner is filled and shown only when no trip is open.
	        String[] dataPP = getResources().getStringArray(R.array.opzioniCondivisionePosizioniPeriodiche);	
	        ArrayAdapter<String> adapterPP = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dataPP);
	        adapterPP.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);    	       	
	    	condivisionePosizioniPeriodiche.setAdapter(adapterPP);
	    	
	    	infoCondivisionePosizioniPeriodiche.setVisibility(View.VISIBLE);
	    	condivisionePosizioniPeriodiche.setVisibility(View.VISIBLE);    	
	    	
        	infoRilevamentoGps.setText(String.format(getString(R.string.rilevamento_gps_info_posizioni), rilevaPosizioniText[index1]));
        	
        	testoButtonInvia.setVisibility(View.VISIBLE);
        	
        	// A null datiUtente leads to the not-logged-in path below, which disables the send
        	// button.
        	if (datiUtente != null) {
        		if (datiUtente.get("invia_posizioni_periodiche").equals("0")) {
                    // non è in corso un invio
                	buttonInviaPosizioniPeriodiche.setText(R.string.posizioni_periodiche_inizia_invio);
                	testoButtonInvia.setText(R.string.invio_posizioni_singole_periodiche_abilita_invio);
                } else {
                    // è in corso un invio
                	buttonInviaPosizioniPeriodiche.setText(R.string.posizioni_periodiche_termina_invio);
                	testoButtonInvia.setText(R.string.invio_posizioni_singole_periodiche_disabilita_invio);
                }
                
        		// mostra il link di gestione amici solo se selezionePrivacy == 2
        		gestisciAmici.setVisibility((selezionePrivacy==2) ? View.VISIBLE : View.GONE);
        		condivisionePosizioniPeriodiche.setOnItemSelectedListener(null);
        		
        		condivisionePosizioniPeriodiche.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        				// Spinner positions 1 and 2 are swapped to get privacy_on, and 0 stays 0.
        				// For example, picking position 1 stores privacy_on = 2 and shows the
        				// friends link.
        				int selezionePrivacy = pos;
        				// inverto i valori 1 e 2 tra posizione nello spinner e valore di privacy_on
        				if (pos == 1) {
        					selezionePrivacy = 2;
        				} else if (pos == 2) {
        					selezionePrivacy = 1;
        				}
        				// mostra il link di gestione amici solo se selezionePrivacy == 2
    					gestisciAmici.setVisibility((selezionePrivacy==2) ? View.VISIBLE : View.GONE);
    					datiUtente = TingaUtil.leggiTabellaUserinfo(periodiche);
        				// The listener also fires for the selection set in onResume. Because that
        				// selection was derived from the stored value, the comparison stops a
        				// needless write or service restart.
        				if (Integer.parseInt(datiUtente.get("privacy_on")) != selezionePrivacy) {
        					// il valore è cambiato, aggiorno il db
        					String sql = "UPDATE userinfo SET privacy_on = " + selezionePrivacy + " WHERE _id = '1';";
        					DBHelper databaseHelper = new DBHelper(periodiche);		
            				SQLiteDatabase db = databaseHelper.getWritableDatabase();
            				db.execSQL(sql);
            				db.close();
        					// The service is restarted only while sending is active; otherwise,
        					// storing the new value is enough.
        					if (!datiUtente.get("invia_posizioni_periodiche").equals("0")) {
        						Toast.makeText(periodiche, R.string.preferenze_condivisione_aggiornate, Toast.LENGTH_LONG).show();
        						// il service è in attività, lo stoppo e lo riavvio per permettere di ricaricare la privacy
        			    		stopService(new Intent(periodiche, Servizio.class));
        			    		startService(new Intent(periodiche, Servizio.class));
        			    	}
        				}
        			}
        			public void onNothingSelected(AdapterView<?> parent) {}
            	});      
        	} else {
        		// dati utente assenti: disabilito il bottone e i listener degli spinner
        		buttonInviaPosizioniPeriodiche.setText(R.string.posizioni_periodiche_inizia_invio);
            	// The button stays disabled until user data exists; onResume enables it again at
            	// the start of the next pass.
            	buttonInviaPosizioniPeriodiche.setEnabled(false);
        		textLoginNonEffettuato.setVisibility(View.VISIBLE);
        		// disabilita il listener della selezione
        		spinnerSmsEmergenza.setOnItemSelectedListener(null);
        		condivisionePosizioniPeriodiche.setOnItemSelectedListener(null);        		
        	}
        } 
        
        // The emergency SMS controls appear either when user data exists and no trip is open, or
        // when the open trip is not marked "0" for server communication.
        if ((datiUtente != null && viaggioAperto == null) || (viaggioAperto != null && !viaggioAperto.get("comunica_inizio_server").equals("0"))) {
        	infoSmsEmergenza.setVisibility(View.VISIBLE);
            spinnerSmsEmergenza.setVisibility(View.VISIBLE);
            
	        String[] data = getResources().getStringArray(R.array.spinnerSmsEmergenzaText);	
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);    	       	
	        spinnerSmsEmergenza.setAdapter(adapter);	
        	
        	if (datiUtente != null) {
		        // The stored option is used directly as the spinner position, so stored values and
		        // positions must stay in step.
		        spinnerSmsEmergenza.setSelection(Integer.parseInt(datiUtente.get("opzione_sms_emergenza")));
		        
		        // la selezione di condivisionePP dipende da privacy_on, quindi va associata al caso in cui datiUtente != null
		        int privacyOn = Integer.parseInt(datiUtente.get("privacy_on"));	        
		        // inverto i valori 1 e 2 per ottenere la posizione nello spinner
		        if (privacyOn == 1) {
	        		// Reverses the swap made in the privacy listener: privacy_on 1 goes to
	        		// position 2, and 2 goes to position 1.
	        		privacyOn = 2;
	        	} else if (privacyOn == 2) {
	        		privacyOn = 1;
	        	}
		        condivisionePosizioniPeriodiche.setSelection(privacyOn);
		        
		        // disabilita il listener della selezione
		        spinnerSmsEmergenza.setOnItemSelectedListener(null);
		        
		        spinnerSmsEmergenza.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	            	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    				datiUtente = TingaUtil.leggiTabellaUserinfo(periodiche);
	    				// Compares against a fresh read so the programmatic selection above causes
	    				// no write, toast or restart.
	    				if (Integer.parseInt(datiUtente.get("opzione_sms_emergenza")) != pos) {
	    					// il valore è cambiato, aggiorno il db
	    					TingaUtil.impostaInvioSmsEmergenza(periodiche, pos);
	    					Toast.makeText(periodiche, R.string.valore_aggiornato, Toast.LENGTH_SHORT).show();
	    					// restart the service to force update
				    		stopService(new Intent(periodiche, Servizio.class));
				    		startService(new Intent(periodiche, Servizio.class));
	    				}
	    			}
	    			public void onNothingSelected(AdapterView<?> parent) {}
	            	});
	        }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Dialogs requested by id are built by TingaUtil with this activity as context.
    	return TingaUtil.creaDialog(id, this);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {	
		super.onCreateOptionsMenu(menu);
		// The shared menu is added after the base call, and TingaUtil's result decides whether it
		// is shown.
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
