/*
 * Ends the current trip. The cached login and open-trip data are refreshed both in onResume and on
 * each tap of Invia, and onResume decides which controls are visible. Invia either closes the trip
 * only on the phone, sends an SMS, or posts "termina_viaggio". Server and SMS outcomes return to
 * myHandler, which on success closes the trip locally and may open ItinerarioProponi. The
 * background service Servizio is restarted each time the activity is created.
 */
package it.pelsaria.tingapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class ViaggioTermina extends Activity {	
	private Bundle extras;
	/**
	 * True only when the "comunicatoServer" extra is the string "1". It covers a trip the server
	 * knows about even when no open trip remains on the phone; in that case the trip data come
	 * from the extras.
	 */
	private boolean viaggioComunicatoServer;
	
	private TextView textLoginNonEffettuato;
	private TextView infoAperturaReport;
	private TextView testoTipoInvio;
	private RadioGroup tipoInvio;
	private Spinner selezionaReport;
	private Button buttonInvia;
	
	private Map<String, String> datiUtente;  //potrebbe servire per inviare il messaggio al server, quindi può essere necessaria la login
	private Map<String, String> viaggioAperto;
	
	/**
	 * Placeholder that onCreate replaces with the real handler after the listeners are set. The
	 * listeners read this field when tapped, so they use the replacement.
	 */
	private Handler myHandler = new Handler();
	
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viaggio_termina);
		
		textLoginNonEffettuato = (TextView)findViewById(R.id.textLoginNonEffettuato);
		infoAperturaReport = (TextView)findViewById(R.id.infoAperturaReport);
		testoTipoInvio = (TextView)findViewById(R.id.testoTipoInvio);
		tipoInvio = (RadioGroup)findViewById(R.id.tipoInvio);
		selezionaReport = (Spinner)findViewById(R.id.selezionaReport);
		buttonInvia = (Button)findViewById(R.id.buttonInvia);
		
		extras = this.getIntent().getExtras();
		viaggioComunicatoServer = extras != null && extras.getString("comunicatoServer") != null && extras.getString("comunicatoServer").equals("1");
		
		String [] opzioniReport = this.getResources().getStringArray(R.array.opzioniReport);
		ArrayAdapter<String> adapterR = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, opzioniReport);
		adapterR.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selezionaReport.setAdapter(adapterR);

    	//riavvia il servizio
    	stopService(new Intent(this,Servizio.class));
		// Stopping and then starting the service restarts it.
		startService(new Intent(this,Servizio.class));
		
		final Activity termina = this;
		
		textLoginNonEffettuato.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// This screen finishes, so returning from Login does not come back to it.
				Intent intent = new Intent(termina, Login.class);
		    	startActivity(intent);
		    	finish();
			}
		});
		
		buttonInvia.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {		
				datiUtente = TingaUtil.leggiTabellaUserinfo(termina);
				viaggioAperto = TingaUtil.datiViaggioAperto(termina);
								
				// Nothing is open on the phone and the server was never told: there is nothing to
				// close.
				if (viaggioAperto == null && !viaggioComunicatoServer) {  //viaggio chiuso proprio, da interfaccia
		    		finish();
		    	} else if (datiUtente == null || (viaggioAperto == null || !viaggioAperto.get("comunica_inizio_server").equals("1")) && !viaggioComunicatoServer) {
					//se non comunico mai l'inizio del viaggio al server non comunico nemmeno la sua fine
					
		    		if (viaggioAperto != null) {
		    			// Reached when there is no login, or when the trip never reported its
		    			// start to the server and is not flagged by the extra. Here the trip is
		    			// closed only on the phone, with the chosen report index.
		    			TingaUtil.chiudiViaggioSmartphone(viaggioAperto, termina, selezionaReport.getSelectedItemPosition());
		    		}
		    		
					finish();
				} else {
					// The report value is the spinner's position index, not its label.
					int report = selezionaReport.getSelectedItemPosition();

					if (tipoInvio.getCheckedRadioButtonId() == R.id.radioButtonSms) {
						// For mini_pwd "abc" and report 2 the message is ",abc98,98,2".
						String messaggio = "," + datiUtente.get("mini_pwd") + "98,98," + report;
						
						TingaUtil.sendSmsGenerico(termina, buttonInvia, myHandler, messaggio, 0, 0);
					} else {
						// Hidden so a second tap cannot send another request while this one
						// runs; myHandler shows it again on failure.
						buttonInvia.setVisibility(View.GONE);
						
						// The request reply is delivered to myHandler, which closes the trip or
						// shows the error.
						TingaUtil.ParamRichiestaSync paramRichiestaSync = new TingaUtil.ParamRichiestaSync();
						paramRichiestaSync.mostraDialog = true;
						paramRichiestaSync.aggiornaDbLoginErrato = false;
						paramRichiestaSync.handler = myHandler;
						
						List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
						TingaUtil.aggiungiParametroPostAutenticazione(postParameters, datiUtente.get("username"), datiUtente.get("password"), termina);
						TingaUtil.aggiungiParametroPost(postParameters, "op", "termina_viaggio");
						TingaUtil.aggiungiParametroPost(postParameters, "report", ("" + report));
						
						TingaUtil.invioRichiestaHttp(postParameters, termina, paramRichiestaSync);
					}					
				}
			}
		});
			
		myHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				String result = msg.obj.toString();
				
				// Code -18 counts as success for closing the trip, but it skips the itinerary
				// proposal below.
				boolean codiceErroreMeno18 = result.equals(TingaUtil.rilevaTestoDaCodiceRisposta("-18", termina));
				
				if (result.equals(TingaUtil.rilevaTestoDaCodiceRisposta("1", termina))
						|| codiceErroreMeno18
						|| result.equals(getString(R.string.operazione_effettuata))) {
					
					// The open trip is read again because its data may have changed since the tap.
					viaggioAperto = TingaUtil.datiViaggioAperto(termina);
					
					if (viaggioAperto != null) {
						TingaUtil.chiudiViaggioSmartphone(viaggioAperto, termina, selezionaReport.getSelectedItemPosition());
						
						// The proposal opens only when the trip reported its start to the server,
						// and never after -18.
						if (viaggioAperto.get("comunica_inizio_server").equals("1") && !codiceErroreMeno18) {  //tutti i casi tranne l'errore -18
							//andiamo a proporre l'itinerario appena concluso per salvare il viaggio CHIUSO
							Intent intent = new Intent(termina, ItinerarioProponi.class);
							intent.putExtra("titolo", viaggioAperto.get("titolo"));
							intent.putExtra("descrizione", viaggioAperto.get("descrizione"));
							intent.putExtra("timeInizio", viaggioAperto.get("time_inizio"));
							intent.putExtra("privacyOn", viaggioAperto.get("privacy_on"));
							startActivity(intent);
						}
					} else if (viaggioComunicatoServer) {
						//andiamo a proporre l'itinerario appena concluso per salvare il viaggio CHIUSO
						Intent intent = new Intent(termina, ItinerarioProponi.class);
						// The extras use camelCase keys ("timeInizio", "privacyOn"), unlike the
						// database map keys used above.
						intent.putExtra("titolo", extras.getString("titolo"));
						intent.putExtra("descrizione", extras.getString("descrizione"));
						intent.putExtra("timeInizio", extras.getString("timeInizio"));
						intent.putExtra("privacyOn", extras.getString("privacyOn"));
						startActivity(intent);
						
						Toast.makeText(termina, R.string.chiusura_viaggio_aggiornato, Toast.LENGTH_LONG).show();
					}
					
					// Every success path closes this screen, whether or not a proposal was
					// started.
					finish();
				} else {
					// Shows the send button again so the user can retry after a failure.
					buttonInvia.setVisibility(View.VISIBLE);
					
					//stampa l'errore segnalato dalla rete, dal telefono o dal server
					Toast.makeText(termina, result, Toast.LENGTH_LONG).show();
				}
			}
		};
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Hidden first, then shown again below only when the report controls apply.
		infoAperturaReport.setVisibility(View.GONE);
		
		viaggioAperto = TingaUtil.datiViaggioAperto(this);
				
		if (viaggioAperto == null && !viaggioComunicatoServer) {
    		finish();
    	} else {
    		datiUtente = TingaUtil.leggiTabellaUserinfo(this);
    				
		    // A login is needed whenever the end of the trip must reach the server; in that case
		    // only the login prompt stays visible.
		    if (datiUtente == null && (viaggioComunicatoServer || (viaggioAperto != null && viaggioAperto.get("comunica_inizio_server").equals("1")))) {
		    	//serve la login per comunicare la fine del viaggio al server
		    	
		    	textLoginNonEffettuato.setVisibility(View.VISIBLE);
		    	
		    	testoTipoInvio.setVisibility(View.GONE);
		    	tipoInvio.setVisibility(View.GONE);
		    	selezionaReport.setVisibility(View.GONE);
		    	buttonInvia.setVisibility(View.GONE);
		    } else {
		    	textLoginNonEffettuato.setVisibility(View.GONE);
				    		    	
		    	if (viaggioComunicatoServer || (viaggioAperto != null && viaggioAperto.get("comunica_inizio_server").equals("1"))) {  //se non comunico mai l'inizio del viaggio al server non comunico nemmeno la sua fine
			    	testoTipoInvio.setVisibility(View.VISIBLE);
			    	tipoInvio.setVisibility(View.VISIBLE);
			    	selezionaReport.setVisibility(View.VISIBLE);
			    			    	
			    	// With no open trip, the status comes from the "numStatus" extra; either
			    	// source must parse as an integer.
			    	String numStatus = viaggioAperto != null ? viaggioAperto.get("num_status") : extras.getString("numStatus");
			    			    	
			    	//il report è selezionabile solo se lo status è almeno 5
			    	if (Integer.parseInt(numStatus) >= 5) {
			    		infoAperturaReport.setVisibility(View.VISIBLE);
			    		infoAperturaReport.setText((getString(R.string.info_apertura_report_ok)) + "\n" + (getString(R.string.info_apertura_report_avviso_privacy)));
			    		selezionaReport.setEnabled(true);
			    	} else {
			    		infoAperturaReport.setVisibility(View.VISIBLE);
			    		infoAperturaReport.setText(R.string.info_apertura_report_no);
			    		selezionaReport.setEnabled(false);
			    	}
		    	}
		    			    			    			    	
		    	// Also shown when the server is never involved; a tap then takes the local-close
		    	// branch in the click listener.
		    	buttonInvia.setVisibility(View.VISIBLE);
		    }
    	}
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
    public boolean onOptionsItemSelected(MenuItem item){
    	return TingaUtil.onOptionsItemSelectedGenerico(item, this);
	}
}
