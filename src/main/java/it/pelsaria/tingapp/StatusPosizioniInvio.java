/*
 * Lets the user send either a status (text plus an optional picked image) or a bare position
 * update, tagged with the current GPS fix, by SMS or by an HTTP multipart request.
 * impostaStatusAttivo switches between the two modes and keeps invioStatus, the visible widgets
 * and the send-button label id in step. onResume registers a one-shot GPS listener whose first fix
 * fills lat/lng and enables the send button. The send click builds the SMS text or multipart body
 * and hands it to TingaUtil together with myHandler, whose message text decides the outcome: on
 * success an open trip's counters are bumped in the local database and the activity finishes,
 * otherwise the button is re-enabled.
 */
package it.pelsaria.tingapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * The anonymous Handler created in onCreate keeps a reference to this activity; the annotation
 * silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class StatusPosizioniInvio extends Activity {

	/**
	 * Fixed number of characters aggiornaContatore adds to the typed text for the codes that
	 * precede the message in an SMS.
	 */
	final short CODICI_INIZIALI_STATUS_LENGTH = 21;
	/**
	 * String resource id for the send button label, set by impostaStatusAttivo and applied in
	 * onCreate and when a GPS fix arrives.
	 */
	private int idTestoButtonInvia;
	/**
	 * True in status mode, false in position mode; saved across recreation, and it chooses the op
	 * sent over HTTP and the trip counter bumped on success.
	 */
	private boolean invioStatus = true;
	
	private EditText messaggioStatus;
	private TextView nomeImmagine;
	private CheckBox checkBoxPubblicaFB;
	private TextView smsCounter;
	private Button buttonInvia;
	private Button buttonSelectFile;
	private ProgressBar progressBarButtonInvia;
	private TextView testoAbilitaGPS;
	/**
	 * Common tail placed under the mode-specific preamble; it must be loaded before the first
	 * impostaStatusAttivo call in onCreate.
	 */
	private String preamboloEnd;
	
	private View componentiStatus;
	private TextView preamboloStatusPosizioni;
	private TextView inviaStatus;
	private TextView inviaPosizione;
	
	private TextView infoCondivisionePosizioni;
	private TextView gestisciAmici;
	private Spinner condivisionePosizioni;
	/**
	 * Privacy value for the current spinner choice; a value of 2 shows the friend-management link,
	 * and onResume re-applies that visibility.
	 */
	private int selezionePrivacy;

	/**
	 * Request codes that tell results apart in onActivityResult.
	 */
	private int SELECT_IMAGE = 1;
	private int ACTIVATE_GPS = 2;
	/**
	 * Path of the picked image, or null; it survives recreation through the saved state and adds
	 * an image part to HTTP sends.
	 */
	private String nomeCompletoFile;
	
	/**
	 * Both start at the sentinel; the send click refuses to send until a GPS fix replaces them.
	 */
	private double lat = TingaUtil.LAT_LNG_FITTIZIA_ERRATA;
	private double lng = TingaUtil.LAT_LNG_FITTIZIA_ERRATA;
	
	private Handler myHandler;
	private LocationManager locationManager;
	/**
	 * Created anew in each onResume and removed in onPause; null until the first resume.
	 */
	private LocationListener myLocationListener = null;
	/**
	 * Stored user row as a map, or null when the user is not registered; null disables sending in
	 * onCreate and blocks image selection in onActivityResult.
	 */
	private Map<String,String> datiUtente;
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Only the picked image and the mode are kept; the GPS fix is not, so a recreated screen
		// waits for a new fix.
		outState.putString("nomeCompletoFile", nomeCompletoFile);
		outState.putBoolean("invioStatus", invioStatus);
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.status_posizioni_invio);
		// Any extras at all open the screen in position mode; no extras open it in status mode.
		Bundle extras = getIntent().getExtras();
		final RadioGroup tipoInvio = (RadioGroup)findViewById(R.id.tipoInvio);
		smsCounter = (TextView)findViewById(R.id.smsCounter);
		messaggioStatus = (EditText)findViewById(R.id.messaggioStatus);
		preamboloStatusPosizioni = (TextView)findViewById(R.id.preamboloStatusPosizioni);
		componentiStatus = findViewById(R.id.componentiStatus);
		checkBoxPubblicaFB = (CheckBox)findViewById(R.id.checkBoxPubblicaFB);
		buttonInvia = (Button)findViewById(R.id.buttonInvia);
		buttonSelectFile = (Button)findViewById(R.id.buttonSelectFile);
		progressBarButtonInvia = (ProgressBar)findViewById(R.id.progressBarButtonInvia);
		testoAbilitaGPS = (TextView)findViewById(R.id.testoAbilitaGPS);
		nomeImmagine = (TextView)findViewById(R.id.nomeImmagine);
		inviaStatus = (TextView)findViewById(R.id.inviaStatus);
		inviaPosizione = (TextView)findViewById(R.id.inviaPosizione);
		infoCondivisionePosizioni= (TextView)findViewById(R.id.infoCondivisionePosizioniPeriodiche);
		gestisciAmici = (TextView)findViewById(R.id.gestisciAmici);
		condivisionePosizioni = (Spinner)findViewById(R.id.condivisionePosizioniPeriodiche);
		
		//POPOLAMENTO DELLO SPINNER
		String[] data = getResources().getStringArray(R.array.opzioniCondivisionePosizioniPeriodiche);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		condivisionePosizioni.setAdapter(adapter);
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);		
		preamboloEnd = getString(R.string.preambolo_posizioni_status_sms);
		//RIPRISTINO O MAXIMIZZAZIONE DEI VALORI SALVATI
		if(savedInstanceState != null){
			// A restored mode takes precedence over the extras; impostaStatusAttivo also refreshes
			// the visibility and the button label id.
			invioStatus = savedInstanceState.getBoolean("invioStatus");
			impostaStatusAttivo(invioStatus);
			nomeCompletoFile = savedInstanceState.getString("nomeCompletoFile");
			if(nomeCompletoFile != null){
				nomeImmagine.setText(TingaUtil.rilevaNomeSempliceImmagine(nomeCompletoFile));
				buttonSelectFile.setText(R.string.cambia_file);
			} else {
				nomeImmagine.setText(R.string.info_trasformazione_immagine);
			}
		} else {
			impostaStatusAttivo(extras == null);
			nomeImmagine.setText(R.string.info_trasformazione_immagine);
		}
		
		// idTestoButtonInvia is only set by the impostaStatusAttivo call above, so this line must
		// follow it.
		buttonInvia.setText(idTestoButtonInvia);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Stays disabled until the GPS listener registered in onResume delivers a fix.
		buttonInvia.setEnabled(false);
		
		condivisionePosizioni.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Maps spinner position to privacy value: 0 stays 0, 1 becomes 2 and 2 becomes 1;
				// impostaStatusAttivo applies the same swap when turning the stored value back
				// into a position.
				selezionePrivacy = pos == 1 ? 2 : (pos == 2 ? 1 : pos);
				gestisciAmici.setVisibility(selezionePrivacy == 2 ? View.VISIBLE : View.GONE);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		gestisciAmici.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(TingaUtil.creaIntentUrl("http://www.riders-portal.example/modules.php?name=Your_Account&op=visualizzaAmicieNon#top"));
			}
		});
		
		messaggioStatus.addTextChangedListener(new TextWatcher(){
		 public void afterTextChanged(Editable s) {}
		 public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		 public void onTextChanged(CharSequence s, int start, int before, int count) {
		   // The counter is only kept current in SMS mode; switching to SMS recomputes it in the
		   // radio listener.
		   if(tipoInvio.getCheckedRadioButtonId() == R.id.radioButtonSms){
			   aggiornaContatore(messaggioStatus, smsCounter); 
		   }
		 }
		});
		
		testoAbilitaGPS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// The result is handled in onActivityResult, which shows the GPS wait state
				// whether or not the user enabled GPS.
				startActivityForResult(i, ACTIVATE_GPS);
			}
		});
		
		inviaStatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				impostaStatusAttivo(true);
			}
		});
		inviaPosizione.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				impostaStatusAttivo(false);
			}
		});
		// Switching channel swaps the image picker for the SMS counter, the same rule
		// impostaStatusAttivo applies in status mode.
		tipoInvio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(tipoInvio.getCheckedRadioButtonId() == R.id.radioButtonSms){
					nomeImmagine.setVisibility(View.GONE);
					buttonSelectFile.setVisibility(View.GONE);
					smsCounter.setVisibility(View.VISIBLE);
					aggiornaContatore(messaggioStatus, smsCounter);
				} else {
					nomeImmagine.setVisibility(View.VISIBLE);
					buttonSelectFile.setVisibility(View.VISIBLE);
					smsCounter.setVisibility(View.GONE);
				}
			}
		});
		// Read after impostaStatusAttivo, so this value replaces any map that call loaded.
		datiUtente = TingaUtil.leggiTabellaUserinfo(this);
		// Unregistered user: the inputs are disabled and no send, file or handler listeners are
		// installed; the prompt opens Login and closes this screen.
		if(datiUtente == null){
			TextView richiestaRegistrazione = (TextView)findViewById(R.id.richiestaRegistrazione);
			richiestaRegistrazione.setVisibility(View.VISIBLE);
			buttonInvia.setEnabled(false);
			messaggioStatus.setEnabled(false);
			buttonSelectFile.setEnabled(false);
			checkBoxPubblicaFB.setEnabled(false);
			
			richiestaRegistrazione.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(StatusPosizioniInvio.this, Login.class);
					startActivity(i);
					finish();
				}
			});
		} else {
			checkBoxPubblicaFB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only when the box is being checked and the stored bacheca_FB flag is "0":
					// the dialog either opens the account's social network page or unchecks the
					// box again.
					if(checkBoxPubblicaFB.isChecked() && datiUtente.get("bacheca_FB").equals("0")){
						AlertDialog.Builder builderAlert = new AlertDialog.Builder(StatusPosizioniInvio.this);
						builderAlert.setTitle(R.string.informazione);
						builderAlert.setMessage(R.string.alert_msg_abilitazione_social);
						builderAlert.setPositiveButton(R.string.procedi, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								startActivity(TingaUtil.creaIntentUrl("http://www.riders-portal.example/modules.php?name=Your_Account&op=socialnetwork"));
							}
						});
						builderAlert.setNegativeButton(R.string.piu_tardi, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								checkBoxPubblicaFB.setChecked(false);
							}
						});
						builderAlert.show();
					}
				}
			});
			
			buttonSelectFile.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(photoPickerIntent, SELECT_IMAGE);
				}
			});
			
			// Captured so the anonymous classes below can reach the activity, since this inside
			// them refers to the anonymous instance.
			final Activity invio = this; 
			myHandler = new Handler() {
				// Receives the outcome of the SMS or HTTP send as text in msg.obj; success is
				// recognised only by equality with the operazione_effettuata string, and any other
				// text re-enables the button for another try.
				public void handleMessage(Message msg) {
					String msgEmergente = msg.obj.toString();
					Toast.makeText(invio, msgEmergente, Toast.LENGTH_LONG).show();
					if(msgEmergente.equals(getString(R.string.operazione_effettuata))){
						// If a trip is open, its status or position counter (chosen by
						// invioStatus) is incremented and its last-activity time is set before the
						// screen closes.
						Map<String,String> viaggioAperto = TingaUtil.datiViaggioAperto(invio);
						if(viaggioAperto != null){
							String idViaggio = viaggioAperto.get("_id");
							String sql = 
								"UPDATE viaggi " +
								"SET " + (invioStatus ? "num_status = num_status" : "num_posizioni = num_posizioni") + " + 1, " +
								"time_ultimo_status_posizione = '" + TingaUtil.time() + "' " +
								"WHERE _id = '" + idViaggio + "';";
							DBHelper databaseHelper = new DBHelper(invio);
							SQLiteDatabase db = databaseHelper.getWritableDatabase();
							db.execSQL(sql);
							db.close();
						}
						finish();
					} else {
						buttonInvia.setEnabled(true);
					}
				}
			};
			
			buttonInvia.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Exact comparison with the sentinel: both coordinates must have been replaced
					// by onLocationChanged.
					if(lat != TingaUtil.LAT_LNG_FITTIZIA_ERRATA && lng != TingaUtil.LAT_LNG_FITTIZIA_ERRATA){
						boolean errore = false;
						int valoreSpinnerPrivacyOn = condivisionePosizioni.getSelectedItemPosition();
						// Same position-to-value swap as the spinner listener, recomputed here
						// from the current selection.
						int valoreprivacyOn = valoreSpinnerPrivacyOn == 1 ? 2 : (valoreSpinnerPrivacyOn == 2 ? 1 : valoreSpinnerPrivacyOn);
						String testoStatus = "";
						if(invioStatus){
							testoStatus = messaggioStatus.getText().toString();
							// A status needs more than 10 characters of text or a selected image
							// (the image only by data: an SMS carries no image). Exactly 10
							// characters without an image is rejected.
							if(testoStatus.length() > 10 || (nomeCompletoFile != null && tipoInvio.getCheckedRadioButtonId() != R.id.radioButtonSms)){
								// Disabled before sending to block repeated taps; the handler
								// re-enables it on failure.
								buttonInvia.setEnabled(false);
							} else {
								Toast.makeText(invio, R.string.errore_messaggio_o_immagine, Toast.LENGTH_LONG).show();
								return;
							}
						} else {
							buttonInvia.setEnabled(false);
							//AGGIORNO IMMEDIATAMENTE SUL DB IL VALORE prvacyOn, deciso qui dall'utente tramite lo spinner 
							String sql =    "UPDATE userinfo " +
											"SET privacy_on = '" + valoreprivacyOn + "' " +
											"WHERE _id = '1';";
							// Targets row _id 1, and the write stays even if the send below fails.
							SQLiteDatabase db = new DBHelper(invio).getWritableDatabase();
							db.execSQL(sql);
							db.close();
						}
						
						if(tipoInvio.getCheckedRadioButtonId() == R.id.radioButtonSms){
							String codiciInizialiStatus = "";
							// SMS layout: '.' to publish on FB or ',' not to, then mini_pwd, then
							// the latitude and longitude each followed by a comma, then the text.
							codiciInizialiStatus += checkBoxPubblicaFB.isChecked() ? "." : ",";
							codiciInizialiStatus += datiUtente.get("mini_pwd");
							
							// Rounds to four decimals, e.g. 45.123456 gives Math.round(451234.56)
							// = 451235, which divided back becomes 45.1235.
							double latRounded = Math.round(lat*10000D)/10000D;
							double lngRounded = Math.round(lng*10000D)/10000D;
							codiciInizialiStatus += latRounded + "," + lngRounded + ",";
							
							// Position mode leaves testoStatus empty, so the body becomes
							// privacy_on* followed by the value, e.g. privacy_on*2.
							testoStatus = testoStatus.equals("") ? "privacy_on*" + valoreprivacyOn : testoStatus;
							TingaUtil.sendSmsGenerico(invio, buttonInvia, myHandler, codiciInizialiStatus + testoStatus, R.string.operazione_effettuata, 0);
						} else{
							TingaUtil.ParamRichiestaSync paramRichiestaSync = new TingaUtil.ParamRichiestaSync();
							// The sync request shows its dialog and reports its outcome to
							// myHandler.
							paramRichiestaSync.mostraDialog = true;
							paramRichiestaSync.aggiornaDbLoginErrato = false;
							paramRichiestaSync.handler = myHandler;
							
							MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
							// The image part is added only when a file is chosen and
							// TingaUtil.preparaImmagine returns bytes; otherwise the request
							// carries no image.
							if (nomeCompletoFile != null && !nomeCompletoFile.equals("")) {
								byte[] data = TingaUtil.preparaImmagine(invio, nomeCompletoFile);
								if(data != null){
									ByteArrayBody bab = new ByteArrayBody(data, "temp.jpg");
									reqEntity.addPart("immagine", bab);
								}
							}
							
							// Only the status text is encoded with this charset; the other parts
							// use StringBody's default.
							Charset charsEncoding = Charset.forName(TingaUtil.CODIFICA_INVIO_DATI);
							String username = datiUtente.get("username");
							String passwordMD5 = datiUtente.get("password");
							try {
								if(invioStatus){
									reqEntity.addPart("op", new StringBody("invia_stato"));
									reqEntity.addPart("pubblica_FB", new StringBody(checkBoxPubblicaFB.isChecked() ? "1" : "0"));
									reqEntity.addPart("testo_stato", new StringBody(testoStatus, charsEncoding));
								} else {
									reqEntity.addPart("op", new StringBody("aggiorna_pos"));
									reqEntity.addPart("privacy_on", new StringBody(valoreprivacyOn + ""));
								}
								// Credentials go as one string built by TingaUtil from the
								// username and the stored password value.
								reqEntity.addPart("user_app", new StringBody(TingaUtil.creaStringaAutenticazioneMD5(username, passwordMD5)));
								// Full-precision coordinates, unlike the rounded ones in the SMS.
								reqEntity.addPart("lat", new StringBody(lat + ""));
								reqEntity.addPart("lng", new StringBody(lng + ""));
							} catch (UnsupportedEncodingException e) {
								// Only an encoding failure sets errore, which then re-enables the
								// button and shows a generic error below.
								errore = true;
							}
							TingaUtil.invioRichiestaHttp(reqEntity, invio, paramRichiestaSync);
						}
						if(errore){
							buttonInvia.setEnabled(true);
							Toast.makeText(invio, R.string.errore_generico, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(invio, R.string.errore_posizione, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
    }
   
    /**
     * Switches the screen between status mode (true) and position mode (false), setting tab
     * styling, visible inputs, preamble text, idTestoButtonInvia and invioStatus together.
     */
    public void impostaStatusAttivo(boolean statusAttivo){
    	int visibilityCondivisione;
    	if(statusAttivo){
    		inviaStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.scuro_sx));
    		inviaStatus.setTypeface(null, Typeface.BOLD);
    		inviaPosizione.setTypeface(null, Typeface.NORMAL);
    		inviaPosizione.setBackgroundDrawable(getResources().getDrawable(R.drawable.chiaro_dx));
    		componentiStatus.setVisibility(View.VISIBLE);
    		preamboloStatusPosizioni.setText(getString(R.string.preambolo_status) + "\n" + preamboloEnd);
    		messaggioStatus.setVisibility(View.VISIBLE);
    		// immagine per l'invio dati, contatore per l'SMS
    		boolean invioSms = ((RadioGroup)findViewById(R.id.tipoInvio)).getCheckedRadioButtonId() == R.id.radioButtonSms;
    		nomeImmagine.setVisibility(invioSms ? View.GONE : View.VISIBLE);
    		buttonSelectFile.setVisibility(invioSms ? View.GONE : View.VISIBLE);
    		smsCounter.setVisibility(invioSms ? View.VISIBLE : View.GONE);
    		infoCondivisionePosizioni.setVisibility(View.GONE);
    		condivisionePosizioni.setVisibility(View.GONE);
    		idTestoButtonInvia = R.string.invia_status;
    		invioStatus = true;
    	} else {
    		inviaStatus.setBackgroundDrawable(getResources().getDrawable(R.drawable.chiaro_sx));
    		inviaStatus.setTypeface(null, Typeface.NORMAL);
    		inviaPosizione.setBackgroundDrawable(getResources().getDrawable(R.drawable.scuro_dx));
    		inviaPosizione.setTypeface(null, Typeface.BOLD);
    		componentiStatus.setVisibility(View.GONE);
    		preamboloStatusPosizioni.setText(getString(R.string.preambolo_posizioni) + "\n" + preamboloEnd);
    		messaggioStatus.setVisibility(View.GONE);
    		nomeImmagine.setVisibility(View.GONE);
    		smsCounter.setVisibility(View.GONE);
    		buttonSelectFile.setVisibility(View.GONE);
    		
    		// The privacy spinner and its note are shown only when no trip is open.
    		Map<String,String> viaggioAperto = TingaUtil.datiViaggioAperto(this);
    		visibilityCondivisione = viaggioAperto == null ? View.VISIBLE : View.GONE;
    		infoCondivisionePosizioni.setVisibility(visibilityCondivisione);
    		condivisionePosizioni.setVisibility(visibilityCondivisione);
    		// Reloads the user row so the spinner reflects the stored privacy_on, mapped back with
    		// the 1/2 swap; e.g. a stored 1 selects position 2.
    		datiUtente = TingaUtil.leggiTabellaUserinfo(this);
			if(datiUtente != null){
				int privacyOn = Integer.parseInt(datiUtente.get("privacy_on"));
				int indiceSpinner = (privacyOn == 1) ? 2 : ((privacyOn == 2) ? 1 : privacyOn);
				condivisionePosizioni.setSelection(indiceSpinner);
			}
    		idTestoButtonInvia = R.string.invia_posizione;
    		invioStatus = false;
    	}
    	// While the button shows the GPS wait label, the new label is left for onLocationChanged,
    	// which applies idTestoButtonInvia.
    	if(!buttonInvia.getText().equals(getResources().getString(R.string.attesa_gps))){
    		buttonInvia.setText(idTestoButtonInvia);
    	}
    }
    
    private void aggiornaContatore(EditText messaggioStatus, TextView smsCounter) {
    	// Counts the fixed prefix length plus the typed text. For example, 150 typed chars give
    	// 171, so (171+159)/160 = 2 messages and 2*160-171 = 149 chars left; 160 fit in one.
    	int lunghezzaRealeMessaggio = CODICI_INIZIALI_STATUS_LENGTH + messaggioStatus.getText().length();
    	// Ceiling division by 160; the fixed prefix makes the length at least 21, so the count is
    	// at least one message.
    	int numMessaggi = (lunghezzaRealeMessaggio + 159)/160;
    	int caratteriRimanenti = numMessaggi*160 - lunghezzaRealeMessaggio;
		smsCounter.setText(String.format(getString(R.string.num_sms_caratteri_rimanenti), numMessaggi, caratteriRimanenti));
	}
	
    @SuppressLint("HandlerLeak")
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        if(requestCode == SELECT_IMAGE){
	    	// Ignored when cancelled or for unregistered users; a path that cannot be resolved
	    	// leaves nomeCompletoFile null while the label keeps its old text.
	    	if(resultCode == RESULT_OK && datiUtente != null) {
	        	Uri selectedImage = dataIntent.getData();
	        	nomeCompletoFile = TingaUtil.rilevaPathImmagine(this, selectedImage);
	        	if(nomeCompletoFile != null){
	        		nomeImmagine.setText(TingaUtil.rilevaNomeSempliceImmagine(nomeCompletoFile));
	        		buttonSelectFile.setText(R.string.cambia_file);
	        	}
	        }
        } else if(requestCode == ACTIVATE_GPS){ //RITORNO DALL'ATTIVAZIONE DEL GPS (attivato o meno)
        	// Shown whether or not GPS was actually enabled; onResume, which runs next, checks the
        	// provider again.
        	testoAbilitaGPS.setVisibility(View.GONE);
        	progressBarButtonInvia.setVisibility(View.VISIBLE);
			buttonInvia.setText(R.string.attesa_gps);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Restores the friend link's visibility from the last spinner choice.
        gestisciAmici.setVisibility(selezionePrivacy == 2 ? View.VISIBLE : View.GONE);
        // Disabled GPS shows the enable prompt, but the listener below is registered either way.
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(!isGPSEnabled){
			testoAbilitaGPS.setVisibility(View.VISIBLE);
		} else {
			testoAbilitaGPS.setVisibility(View.GONE);
			progressBarButtonInvia.setVisibility(View.VISIBLE);
			buttonInvia.setText(R.string.attesa_gps);
		}
		// One-shot: the first fix enables sending, restores the mode's label, stores the
		// coordinates and unregisters the listener.
		myLocationListener = new LocationListener(){
			public void onLocationChanged(Location location) {
				buttonInvia.setEnabled(true);
				buttonInvia.setText(idTestoButtonInvia);
				progressBarButtonInvia.setVisibility(View.GONE);
				lat = location.getLatitude();
				lng = location.getLongitude();
				locationManager.removeUpdates(this);
			}
			public void onProviderDisabled(String provider) {}
			public void onProviderEnabled(String provider) {}
			public void onStatusChanged(String provider, int status,  Bundle extras) {}
		};
		// No minimum time or distance between updates; if no fix arrives first, the listener is
		// removed in onPause.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Guards the first pause before any resume, when no listener exists yet.
        if(locationManager != null && myLocationListener != null){
        	locationManager.removeUpdates(myLocationListener);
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu creation, preparation and selection are all delegated to TingaUtil's shared
		// handlers.
		return TingaUtil.onOptionsItemSelectedGenerico(item,this);
	}
}
