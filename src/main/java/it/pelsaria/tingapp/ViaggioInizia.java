/*
 * A step-by-step screen for starting a trip. A click counter `passo` drives the steps: the user
 * enters a title, may choose to notify the server, picks mobile data or SMS, then picks a sharing
 * option. Each step fades one view out, and the shared fade-out listener fades in the views queued
 * in the `nextToFadeIn` fields. The start button either sends the trip and waits for `myHandler`'s
 * reply, or saves it locally at once. Both paths write a `viaggi` row, update `userinfo`, restart
 * `Servizio` and open `PosizioniPeriodiche`.
 */
package it.pelsaria.tingapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class ViaggioInizia extends Activity {
	
	/**
	 * `passo` is the current step (0 to 4 once all steps are done); `opzioneCondivisione` is the
	 * spinner position, which can only be 0, 1 or 2 because the adapter holds three entries.
	 */
	private int passo = 0,
				opzioneCondivisione = 0;
	/**
	 * Set when the start button is clicked and read again in `myHandler`, so the locally stored
	 * row carries the same start time that was sent.
	 */
	private long timeInizio = 0;
	private Button buttonInvia;
	private TextView passoSuccessivo,
					 preamboloViaggioInizia,
					 testoComunicaServer,
					 testoTipoInvio,
					 textLoginNonEffettuato,
					 testoTipoCondivisione,
					 gestisciAmici;
	private CheckBox comunicaServer;
	private RadioGroup tipoInvio;
	private RadioButton radioButtonDati;
	private Spinner selezionaOpzioneCondivisione;
	/**
	 * Null when the user has not logged in; this null check chooses between the server steps and
	 * the direct local start, and `onResume` reloads it.
	 */
	private Map<String, String> datiUtente;
	/**
	 * The views whose visibility is saved and restored across orientation changes.
	 */
	private View[] elementiPagina;
	/**
	 * Handoff to the fade-out listener: `isFadingOut` is hidden when the fade ends, and each
	 * non-null `nextToFadeIn` view is shown and then reset to null so a later animation end does
	 * not show it again.
	 */
	private View elementiServer,
				 isFadingOut,
				 nextToFadeIn1,
				 nextToFadeIn2,
				 nextToFadeIn3;
	private EditText descrizioneViaggio,
	                 titoloViaggio;
	/**
	 * Replaced at the end of `onCreate` by the handler that processes replies; the click listeners
	 * read this field at click time, so they use the replacement.
	 */
	private Handler myHandler = new Handler();
	
	// Gestione cambi di orientamento
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	    // Visibility is stored under each view's id written as a decimal string, the same key
	    // `onCreate` reads back.
	    savedInstanceState.putInt("passo", passo);
	    savedInstanceState.putInt("opzioneCondivisione", opzioneCondivisione);
		for (View v : elementiPagina) {
			savedInstanceState.putInt(v.getId()+"", v.getVisibility());
		} 
	}
	
	/** Called when the activity is first created. */
	@SuppressLint("HandlerLeak")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viaggio_inizia);
		
		// Recupero gli oggetti della pagina
		elementiServer = findViewById(R.id.elementiServer);
		buttonInvia = (Button)findViewById(R.id.buttonInvia);		
		comunicaServer = (CheckBox)findViewById(R.id.comunicaServer);
		descrizioneViaggio = (EditText)findViewById(R.id.descrizioneViaggio);
		radioButtonDati = (RadioButton)findViewById(R.id.radioButtonDati);
		tipoInvio = (RadioGroup)findViewById(R.id.tipoInvio);
		passoSuccessivo = (TextView)findViewById(R.id.passoSuccessivo);
        preamboloViaggioInizia = (TextView)findViewById(R.id.preamboloViaggioInizia);
        testoComunicaServer = (TextView)findViewById(R.id.testoComunicaServer);
        testoTipoInvio = (TextView)findViewById(R.id.testoTipoInvio);
        textLoginNonEffettuato = (TextView)findViewById(R.id.textLoginNonEffettuato);
        testoTipoCondivisione = (TextView)findViewById(R.id.testoTipoCondivisione);
        gestisciAmici = (TextView)findViewById(R.id.gestisciAmici);
        titoloViaggio = (EditText)findViewById(R.id.titoloViaggio);
        selezionaOpzioneCondivisione = (Spinner)findViewById(R.id.selezionaOpzioneCondivisione);
    	
        // Recupero dati utente per abilitare la selezione del servizio server
        elementiPagina = new View[] { elementiServer, 
        					   		  buttonInvia, 
        					   		  comunicaServer,
        					   		  descrizioneViaggio,
        					   		  radioButtonDati,
        					   		  tipoInvio,
        					   		  passoSuccessivo,
        					   		  preamboloViaggioInizia,
        					   		  testoComunicaServer,
        					   		  testoTipoInvio,
        					   		  textLoginNonEffettuato,
        					   		  testoTipoCondivisione,
        					   		  gestisciAmici,
        					   		  titoloViaggio,
        					   		  selezionaOpzioneCondivisione};
    	// Loaded before the listeners are set, because the step-1 branch and the start button test
    	// it for null.
    	datiUtente = TingaUtil.leggiTabellaUserinfo(this);           					   		  
        					   		 
		// Serve per evitare che la tastiera venga mostrata di default agli edit text
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);			
		// Gives the anonymous listeners a reference to the activity to use as a Context.
		final ViaggioInizia inizia = this;
		
		// Clicca per andare dalla parte login
		textLoginNonEffettuato.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(inizia, Login.class);                           
				startActivity(intent);
				// Closes this screen so that going back after login does not land here.
				finish();
			}
		});
		
		// Al cambio di orientamento ridisegna al meglio l'interfaccia
		if (savedInstanceState != null) {
			// Runs after every view in `elementiPagina` is found. A missing key makes `getInt`
			// return 0, which equals `View.VISIBLE`.
			passo = savedInstanceState.getInt("passo");
			opzioneCondivisione = savedInstanceState.getInt("opzioneCondivisione");
			for (View v : elementiPagina) {
				int visibility = savedInstanceState.getInt("" + v.getId());				
				v.setVisibility(visibility);
			}			
		}
		
	    String[] opzioniCondivisioneViaggio = getResources().getStringArray(R.array.opzioniCondivisioneViaggio);
	    String[] opzioniCondivisioneViaggio_Ok = new String[] { "", "", "" };
	    // Copies only the first three entries of the resource array, which must have at least
	    // three entries or `arraycopy` throws.
	    System.arraycopy(opzioniCondivisioneViaggio, 0, opzioniCondivisioneViaggio_Ok, 0, 3);
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, opzioniCondivisioneViaggio_Ok);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    selezionaOpzioneCondivisione.setAdapter(adapter);

		// Clicca per abilitare o meno l'invio dei dati al server
		comunicaServer.setOnClickListener(new View.OnClickListener() {
			// Unchecking shows the start button at once for a local-only trip. Checking before the
			// steps are finished goes back to showing the next-step link.
			public void onClick(View arg0) {				
				mostraNascondiElementiServer();
				if (comunicaServer.isChecked() == false) {
					buttonInvia.setVisibility(View.VISIBLE);
					impostaTestoButtonInvia();
					passoSuccessivo.setVisibility(View.GONE);
				}
				else {
					if (passo < 4) {
						buttonInvia.setVisibility(View.GONE);
						passoSuccessivo.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		// Clicca per trasferire alla pagina di gestione degli amici
		gestisciAmici.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {				
				// Opens the friends-management web page through an intent built by `TingaUtil`.
				startActivity(TingaUtil.creaIntentUrl("http://www.portale.example/modules.php?name=Your_Account&op=visualizzaAmicieNon#top"));
			}
		});
		
		// Clicca per selezionare l'opzione di dati o sms
		tipoInvio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				// Switching between data and SMS can show or hide the description.
				impostaVisibilityDescrizione();
			}
		});
		
		// Animazione a comparsa dissolvenza pagina
		final Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// Fade-out lasts 1 s and fade-in lasts 2 s; the single `fadeIn` instance is shared by up
		// to three views.
		fadeOut.setDuration(1000);
		final Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fadeIn.setDuration(2000);		
        fadeOut.setAnimationListener(new AnimationListener() {
			// All step transitions happen here, after the outgoing view has finished fading.
			public void onAnimationEnd(Animation arg0) {
		        if (isFadingOut != null)
		        	isFadingOut.setVisibility(View.GONE);
		        if (nextToFadeIn1 != null) {
		        	nextToFadeIn1.setVisibility(View.VISIBLE);
		        	nextToFadeIn1.startAnimation(fadeIn);
		        	nextToFadeIn1 = null;
		        }
		        if (nextToFadeIn2 != null) {
		        	nextToFadeIn2.setVisibility(View.VISIBLE);
		        	nextToFadeIn2.startAnimation(fadeIn);
		        	nextToFadeIn2 = null;
		        }
		        if (nextToFadeIn3 != null) {
		        	nextToFadeIn3.setVisibility(View.VISIBLE);
		        	nextToFadeIn3.startAnimation(fadeIn);
		        	nextToFadeIn3 = null;
		        }
			}
			public void onAnimationRepeat(Animation arg0) {
			}
			public void onAnimationStart(Animation arg0) {	
			}
        });
        
		// Clicca per passare allo step successivo del metodo
		passoSuccessivo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Step 0 fades out the preamble and fades in the title field.
				if (passo == 0) {
					nextToFadeIn1 = titoloViaggio;
					isFadingOut = preamboloViaggioInizia;
					isFadingOut.startAnimation(fadeOut);
				} else if (passo == 1) {
					String testoTitoloViaggio = titoloViaggio.getText().toString();
					// The title must be 10 to 75 characters long. `passo--` cancels the `passo++`
					// at the end, so for example "Roma" (4 chars) shows the toast and leaves
					// `passo` at 1.
					if (testoTitoloViaggio.length() < 10) {
						Toast.makeText(inizia, R.string.errore_titolo_viaggio_corto, Toast.LENGTH_LONG).show();
						passo--;
					} else if (testoTitoloViaggio.length() > 75) {
						Toast.makeText(inizia, R.string.errore_titolo_topic_lungo, Toast.LENGTH_LONG).show();
						passo--;
					} else {
						// When no user is logged in, the server steps are skipped: the next-step
						// link fades out and the start button fades in.
						if (datiUtente == null) {
							buttonInvia.setText(R.string.inizia_viaggio_button);
							nextToFadeIn1 = buttonInvia;
							isFadingOut = passoSuccessivo;
						} else {
							nextToFadeIn1 = testoComunicaServer;
							nextToFadeIn2 = comunicaServer;
							// The view `elementoFittizio` is faded out only so that the listener
							// runs and fades in the server checkbox and its label.
							TextView elementoFittizio = (TextView) findViewById(R.id.elementoFittizio);
							isFadingOut = elementoFittizio;
						}
						isFadingOut.startAnimation(fadeOut);
					}
				} else if (passo == 2) {
					// Syncs the server options panel with the checkbox before showing the data/SMS
					// choice.
					mostraNascondiElementiServer();
					nextToFadeIn1 = testoTipoInvio;
					nextToFadeIn2 = tipoInvio;
					isFadingOut = testoComunicaServer;
					isFadingOut.startAnimation(fadeOut);
				} else if (passo == 3) {
					// Last step: shows the sharing spinner, its label and the start button, then
					// hides the next-step link.
					nextToFadeIn1 = selezionaOpzioneCondivisione;
					nextToFadeIn2 = buttonInvia;
					nextToFadeIn3 = testoTipoCondivisione;
					isFadingOut = testoTipoInvio;
					isFadingOut.startAnimation(fadeOut);
					passoSuccessivo.setVisibility(View.GONE);
					impostaTestoButtonInvia();
				}
				// Runs on every click, including clicks after step 3, which only raise the
				// counter.
				passo ++;
			}
		});		
		
		// Seleziona l'opzione di condivisione
		selezionaOpzioneCondivisione.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// The position is stored before the description and button text are recomputed
				// from it.
				opzioneCondivisione = pos;
				impostaVisibilityDescrizione();
				impostaTestoButtonInvia();
				// Se siamo sull'opzione amici proponi all'utente di accedere alla pagina della relativa gestione
				gestisciAmici.setVisibility(pos == 1 ? View.VISIBLE : View.GONE);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
				
		// Clicca per iniziare il viaggio
		buttonInvia.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				
				// Controlli validità dati
				String testoTitoloViaggio = titoloViaggio.getText().toString();
				// The same title limits as step 1 are checked again, since unchecking the server
				// box can show this button without passing step 1.
				if (testoTitoloViaggio.length() < 10) {
					Toast.makeText(inizia, R.string.errore_titolo_viaggio_corto, Toast.LENGTH_LONG).show();					
				} else if (testoTitoloViaggio.length() > 75) {
					Toast.makeText(inizia, R.string.errore_titolo_topic_lungo, Toast.LENGTH_LONG).show();
				} else {
					// Preparo i dati del viaggio
					String testoDescrizioneViaggio = descrizioneViaggio.getText().toString();
					// The start time comes from `TingaUtil.time()` and is sent to the server and
					// stored locally.
					timeInizio = TingaUtil.time();
					
					// Valore privacy_on corrispondente all'opzione di condivisione scelta
					int valorePrivacyOn = calcolaValorePrivacyOn(opzioneCondivisione); 
				    
					// Comunica l'inizio del viaggio solo se richiesto e se l'utente ha effettuato il login
					if (comunicaServer.isChecked() && valorePrivacyOn != 3 && datiUtente != null) {
						
						// inserisci il viaggio in tabella viaggi solo se il server si sarà connesso correttamente						
						if (datiUtente != null) {
				           
							// Hidden so the trip cannot be submitted twice while waiting;
							// `myHandler` shows it again on failure.
							buttonInvia.setVisibility(View.GONE);
							
				            // Invio dati al server via dati mobili o sms
							if (radioButtonDati.isChecked()) {
								// usa i dati del cellulare per inviare il messaggio
								TingaUtil.ParamRichiestaSync paramRichiestaSync = new TingaUtil.ParamRichiestaSync();
								// The request shows a dialog and posts its reply text to
								// `myHandler`.
								paramRichiestaSync.mostraDialog = true;
								paramRichiestaSync.aggiornaDbLoginErrato = false;
								paramRichiestaSync.handler = myHandler;
								List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
								// Authentication parameters are added first, followed by the
								// operation and the trip fields.
								TingaUtil.aggiungiParametroPostAutenticazione(postParameters,
										datiUtente.get("username"),
										datiUtente.get("password"),
										inizia);
								TingaUtil.aggiungiParametroPost(postParameters, "op", "inizia_viaggio");
								TingaUtil.aggiungiParametroPost(postParameters, "time_inizio", timeInizio+"");
								TingaUtil.aggiungiParametroPost(postParameters, "privacy_on", valorePrivacyOn+"");
								TingaUtil.aggiungiParametroPost(postParameters, "titolo", testoTitoloViaggio);
								TingaUtil.aggiungiParametroPost(postParameters, "descrizione", testoDescrizioneViaggio);
								TingaUtil.invioRichiestaHttp(postParameters, inizia, paramRichiestaSync);																									
							}		
							else {
								// Usa il servizio sms del cellulare per inviare il messaggio invece che di default sul server						                        
								String message = "";
								// SMS format: a separator (',' for option 0, '.' otherwise), then
								// `mini_pwd`, the code ("97,97" for option 1, else "99,99"), a
								// comma, the start time, a comma and the title. For example,
								// option 1 with mini_pwd "ab", time 1000 and title "Gita al lago"
								// gives ".ab97,97,1000,Gita al lago". The description is not sent.
								String codice = "99,99";
								if (opzioneCondivisione == 0)
									message += ",";
								else {
									message += ".";
									if (opzioneCondivisione == 1)
										codice = "97,97";
								}										
								message += datiUtente.get("mini_pwd")+codice+",";
								message += timeInizio+",";
								message += testoTitoloViaggio;
								// Success is reported to `myHandler` as the text of
								// `R.string.operazione_effettuata`.
								TingaUtil.sendSmsGenerico(inizia, null, myHandler, message, R.string.operazione_effettuata, 0);
							}
						}												
					}
					else { // inserisci il viaggio nel db ma non ancora in server 
			
						// Local-only path: privacy_on is always stored as 1 and
						// comunica_inizio_server as 0, whatever the spinner shows. Unlike the
						// handler path, this path does not call `finish()`.
						inserisciInTabellaViaggi(inizia, testoTitoloViaggio, testoDescrizioneViaggio, timeInizio, 0, 1, 0);
		            	// vai alla schermata delle posizioni periodiche
						Intent intent = new Intent(inizia, PosizioniPeriodiche.class);                           
						startActivity(intent);

					}
				}
			}
		});
		
		// Gestione della risposta all'invio tramite dati mobili o sms
		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				// `msg.obj` must not be null. A reply counts as success when it equals the text
				// for response code "1" or the SMS success string.
				String result = msg.obj.toString();
				Toast.makeText(inizia, result, Toast.LENGTH_LONG).show();		
				if (result.equals(TingaUtil.rilevaTestoDaCodiceRisposta("1", inizia)) || result.equals(inizia.getString(R.string.operazione_effettuata))) {
					String testoTitoloViaggio = titoloViaggio.getText().toString();
					String testoDescrizioneViaggio = descrizioneViaggio.getText().toString();
					int privacyOn = calcolaValorePrivacyOn(opzioneCondivisione);
		            // After a confirmed send, the row stores the privacy value from the spinner
		            // and comunica_inizio_server 1.
		            inserisciInTabellaViaggi(inizia, testoTitoloViaggio, testoDescrizioneViaggio, timeInizio, 0, privacyOn, 1);
					// vai alla schermata delle posizioni periodiche
					Intent intent = new Intent(inizia, PosizioniPeriodiche.class);                           
					startActivity(intent);
					finish();
				} else {
					// On failure the button comes back so the user can try again.
					buttonInvia.setVisibility(View.VISIBLE);					
				}
			}            	    
		};
	}
	
	// Scambia le opzioni 1 e 2 per ottenere il valore privacy_on
	private int calcolaValorePrivacyOn(int opzioneCondivisione) {
		// Swaps 1 and 2 and keeps every other value: 0→0, 1→2, 2→1.
		int valorePrivacyon = opzioneCondivisione;		
		if (valorePrivacyon == 1)
			valorePrivacyon = 2;
		else if (valorePrivacyon == 2)
			valorePrivacyon = 1;
		return valorePrivacyon;
	}
	
	private void inserisciInTabellaViaggi(Context context, String titolo, String descrizione, long time_inizio, long time_fine, int privacyOn, int comunicaInizioServer) {
        // The SQL is built by concatenation. Doubling single quotes keeps text literals valid, so
        // "Dell'Etna" becomes 'Dell''Etna'. Numbers are written as quoted strings.
        String INSERT_RIGA_VIAGGI = "INSERT INTO viaggi (titolo, descrizione, time_inizio, time_fine, privacy_on, " +
        		                    "comunica_inizio_server) VALUES " +
        		                    "('"+titolo.replace("'", "''")+"', '"+descrizione.replace("'", "''")+"', " +
	        		                "'"+time_inizio+"', '"+time_fine+"', '"+privacyOn+"', '"+comunicaInizioServer+"');";

        // Updates only the `userinfo` row with `_id` 1, copying the trip's privacy value and
        // turning on periodic positions.
        String UPDATE_TABELLA_UTENTE = "UPDATE userinfo SET privacy_on = '"+privacyOn+"', " +
							       	   "invia_posizioni_periodiche = '1' WHERE _id = '1';";
        
	    DBHelper databaseHelper = new DBHelper(context);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.execSQL(INSERT_RIGA_VIAGGI);
        db.execSQL(UPDATE_TABELLA_UTENTE);
        // Closed before the service is restarted, after both statements have run.
        db.close();
        
        // disattiva il servizio se ne esiste uno e poi riaccendilo
		stopService(new Intent(this, Servizio.class));	
		// Runs after the row and the `userinfo` update are written, so the service starts again
		// with them in place.
		startService(new Intent(this, Servizio.class));		
	}
	
	private void impostaVisibilityDescrizione() {
		// The description shows only for mobile data after the last step (`passo` > 3), because
		// the SMS message does not carry it.
		if (radioButtonDati.isChecked() && passo > 3)
			descrizioneViaggio.setVisibility(View.VISIBLE);
		else
			descrizioneViaggio.setVisibility(View.GONE);		
	}
	
	private void impostaTestoButtonInvia() {
		// Only option 3 gives the plain start text, and the spinner offers only positions 0 to 2.
		buttonInvia.setText(opzioneCondivisione == 3?R.string.inizia_viaggio_button:R.string.inizia_viaggio_button_passo_successivo);		
	}
	
	private void mostraNascondiElementiServer() {
		// Keeps the server options panel in step with the checkbox.
		if (comunicaServer.isChecked()) {
			elementiServer.setVisibility(View.VISIBLE);
		} else {
			elementiServer.setVisibility(View.GONE);	
		}
	}
	
	public void onResume() {
		super.onResume();
		
		// Se c'è già un viaggio aperto è inutile stare qui
		Map<String, String> datiViaggio = TingaUtil.datiViaggioAperto(this);
		// `finish()` does not return early, so the refresh below still runs.
		if (datiViaggio != null) {
			finish();
		}
		
		// aggiorna i dati utente
		datiUtente = TingaUtil.leggiTabellaUserinfo(this);
		// The login link is shown only while no user data is stored.
		textLoginNonEffettuato.setVisibility(datiUtente == null?View.VISIBLE:View.GONE);
	}
	
	// Crea le finestre di sistema
	@Override
	protected Dialog onCreateDialog(int id) {	
		// Dialog creation is handed to `TingaUtil` using the requested id.
		return TingaUtil.creaDialog(id, this);
	}
	
	// Gestione sistema tasti del menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Menu building is handed to `TingaUtil` after the platform default runs.
		return TingaUtil.onCreateOptionsMenuGenerico(menu, this);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Menu preparation is handed to `TingaUtil`, which returns the result.
		return TingaUtil.onPrepareOptionsMenuGenerico(menu, this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu item handling is handed entirely to `TingaUtil`.
		return TingaUtil.onOptionsItemSelectedGenerico(item, this);
	}
	
}
