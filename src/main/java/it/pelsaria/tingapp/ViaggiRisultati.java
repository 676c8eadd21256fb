/*
 * Lists the user's trips, either from a remote search (when the radioButtonSito extra is true) or
 * from the local SQLite table viaggi, and offers per-row actions through a context menu. onResume
 * fetches or builds a JSON array string, and TingaUtil.stampaRisultati renders it and returns
 * listaRisultati. The context-menu methods and shortHandler then read the row picked through
 * listItemId from that list. Uploading a local trip takes two HTTP steps chained through
 * shortHandler: the first reply triggers sending the tracking points, and the second deletes the
 * trip from the phone. Server replies are matched by their text against string resources to choose
 * the follow-up.
 */
package it.pelsaria.tingapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class ViaggiRisultati extends Activity {
	private Bundle extras;
	/**
	 * keys are the row fields shown in the list; arrayCampiJSON are the JSON fields handed to
	 * stampaRisultati, and the set depends on the data source.
	 */
	private String result, keys[], arrayCampiJSON[];
	private Activity activity;
	/**
	 * listItemId is written by both context-menu callbacks and read later by shortHandler, so it
	 * must still point at the row whose request is in flight.
	 */
	private int views[], layoutRiga, listItemId;
	/**
	 * Rows rendered by stampaRisultati, indexed by the adapter row id; it is replaced on every
	 * onResume or remote reply.
	 */
	private List<? extends Map<String,?>> listaRisultati;
	/**
	 * myHandler receives the search reply; shortHandler receives the replies of action requests
	 * and chains the follow-up steps.
	 */
	private Handler myHandler, shortHandler;
	private boolean radioButtonSito = true;
	
	@SuppressLint("HandlerLeak") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.risultati_elenco);
		activity = this;
		extras = getIntent().getExtras();
		// The mode is fixed here once; every later branch between remote and local behaviour reads
		// this field.
		radioButtonSito = extras.getBoolean("radioButtonSito");
		
		// keys and views are parallel arrays: keys[i] fills the view views[i] in each layoutRiga
		// row.
		keys = new String[] { "titolo","status","posizioni","date","privacy","descrizione","espandiDescrizione"};
    	views = new int[] { R.id.titolo,R.id.status,R.id.posizioni,R.id.date,R.id.privacy,R.id.descrizione,R.id.espandiDescrizione };
    	layoutRiga = R.layout.risultati_viaggi_riga;
    	if (radioButtonSito) {
    		// Only remote rows carry id, mappa_nativa, post_id_report and tuo_itinerario; only
    		// local rows carry proposto_itinerario and comunica_inizio_server, so menu code must
    		// read only the keys of the current mode.
    		arrayCampiJSON = new String[] {"topic_id","titolo","descrizione","tuo_itinerario","data_inizio","data_fine","time_inizio","time_fine","mappa_nativa","id","lunghezza","province_attraversate","post_id_report","privacy_on","num_status","num_posizioni"};
    	} else {
    		arrayCampiJSON = new String[] {"titolo","descrizione","proposto_itinerario","data_inizio","data_fine","time_inizio","time_fine","privacy_on","num_status","num_posizioni","comunica_inizio_server"};
    	}
    	
    	//Definizione handlers
    	shortHandler = new Handler () {
			public void handleMessage(Message msg) {
				// The reply text is both shown to the user and used as the key that selects the
				// next step.
				String result = msg.obj.toString();
				Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
				
				// The row is the one chosen in onContextItemSelected before the request was sent.
				String timeInizio = listaRisultati.get(listItemId).get("time_inizio").toString();
				String timeFine = listaRisultati.get(listItemId).get("time_fine").toString();
				
				// The first upload step has been accepted by the server, so the tracking points
				// recorded inside the trip's time range are sent next.
				if (result.equals(activity.getString(R.string.prima_fase_scarico_viaggio_completata))) {
					//Leggo tutti i valori lat_lng e time dalla table viaggi_tracking con le date specificate e li invio in un unica stringa al server
					DBHelper databaseHelper = new DBHelper(activity);
					SQLiteDatabase db = databaseHelper.getWritableDatabase();
					// Both bounds are inclusive and bound as strings taken from the row.
					String sql = "SELECT time, lat_lng FROM viaggi_tracking WHERE time >= ? AND time <= ?";
					Cursor cursor = db.rawQuery(sql, new String[] { timeInizio, timeFine });
					// With no tracking rows nothing is sent, the second step never runs and the
					// trip stays on the phone.
					if (cursor.getCount() >= 1) {
						cursor.moveToFirst();
						int colIndexTime = cursor.getColumnIndex("time");
						int colIndexLatLng = cursor.getColumnIndex("lat_lng");
						String stringaTracking = "";
						do {
							String lastLatLng = cursor.getString(colIndexLatLng);
							// Each point becomes "time latlng;", so rows (100, x) and (105, y)
							// give "100 x;105 y;" with a trailing semicolon.
							stringaTracking += cursor.getString(colIndexTime) + " " +  lastLatLng + ";"; 
						} while (cursor.moveToNext());
						
						//Invio al server
						TingaUtil.ParamRichiestaSync paramRichiestaSync = new TingaUtil.ParamRichiestaSync();
						paramRichiestaSync.mostraDialog = true;
						paramRichiestaSync.aggiornaDbLoginErrato = false;
						// The reply re-enters this same handler, and the else branch below
						// compares it with the second-phase string set just after.
						paramRichiestaSync.handler = shortHandler;
						paramRichiestaSync.testoAlternativoCodice1 = activity.getString(R.string.seconda_fase_scarico_viaggio_completata);
						paramRichiestaSync.paginaInvioDatiTracking = true;
						paramRichiestaSync.timeInizio = timeInizio;
						paramRichiestaSync.timeFine = timeFine;
						
						List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
						TingaUtil.aggiungiParametroPostAutenticazione(postParameters, activity);
						TingaUtil.aggiungiParametroPost(postParameters, "op", "salva_viaggio_2");
						TingaUtil.aggiungiParametroPost(postParameters, "stringa_tracking", stringaTracking);
						TingaUtil.invioRichiestaHttp(postParameters, activity, paramRichiestaSync);
					}
					cursor.close();
					// The database is closed whether or not anything was sent.
					db.close();
					
				} else {
					// The second upload step succeeded, so the trip and its tracking points are
					// removed locally.
					if (result.equals(activity.getString(R.string.seconda_fase_scarico_viaggio_completata))) {
						//Cancello il viaggio dalla table viaggi e i relativi tracking dalla table viaggi_tracking
						cancellaViaggioSmartphone(timeInizio, timeFine);
					} else if (result.equals(activity.getString(R.string.conferma_cancellazione_viaggio_server))) {
						//Il viaggio risulta cancellato dal server: azzero comunica_inizio_server nella table viaggi
						String updateViaggio = "UPDATE viaggi SET comunica_inizio_server = 0 WHERE time_inizio = ?";
						DBHelper databaseHelper = new DBHelper(activity);
						SQLiteDatabase db = databaseHelper.getWritableDatabase();
						db.execSQL(updateViaggio, new Object[] { timeInizio });
						db.close();
					}
					// Every reply except the first-phase text ends here by starting Blank, whether
					// or not it matched a known string.
					Intent intent = new Intent(activity, Blank.class);
		    		startActivity(intent);
				}
			}
		};
    	
		
		myHandler = new Handler () {
			//aggiornamento schermata
	    	public void handleMessage(Message msg) {
	         	// The raw reply is kept in result before stampaRisultati turns it into the row
	         	// list.
	         	result = msg.obj.toString();
	         	listaRisultati = TingaUtil.stampaRisultati(result, activity, keys, views, layoutRiga, arrayCampiJSON); 
	    	}
	    };
	}
	
	//Eseguito al ritorno su questa activity più volte (a ogni rotazione dello schermo, al rientro dopo un intent ecc), ora viene riesguita qualunque cosa
	public void onResume() {
		// The list is rebuilt on every resume, so edits made in activities started from the menu
		// show up on return.
		super.onResume();
		if (radioButtonSito) {
			//Richiedo al sito il JSON del risultato della ricerca
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			TingaUtil.aggiungiParametroPostAutenticazione(postParameters, this);
			TingaUtil.aggiungiParametroPost(postParameters, "op", "ricerca_miei_viaggi");
			TingaUtil.aggiungiParametroPost(postParameters, "keyword", extras.getString("keyword"));
			TingaUtil tingaUtil = new TingaUtil();
			// The request runs asynchronously; listaRisultati is replaced only when myHandler
			// receives the reply.
			tingaUtil.sendHttpRequest(this, myHandler, postParameters);
		} else {
			//Recupero i dati dall'sqLite
			String sql;
			
			// An empty keyword lists the 50 trips with the latest time_inizio.
			if (extras.getString("keyword").equals("")) {
				sql = "SELECT * FROM viaggi ORDER BY time_inizio DESC LIMIT 50";
			} else {
				// Single quotes are doubled so the keyword stays inside the SQL string literal,
				// e.g. l'isola becomes l''isola.
				String searchKeyword = extras.getString("keyword").replace("'", "''");
				sql = "SELECT * FROM viaggi WHERE titolo LIKE '%" + searchKeyword + "%' OR descrizione LIKE '%" + searchKeyword + "%' ORDER BY time_inizio DESC LIMIT 50";
			}
			
			DBHelper databaseHelper = new DBHelper(this);
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery(sql, null);
			// The local rows are turned by hand into the same JSON array shape that the remote
			// search returns, so stampaRisultati can render both.
			result = "";
			if (cursor.getCount() >= 1) {
				result = "[";
				cursor.moveToFirst();
				int colTitolo = cursor.getColumnIndex("titolo");
				int colDescrizione = cursor.getColumnIndex("descrizione");
				int colPropostoItinerario = cursor.getColumnIndex("proposto_itinerario");
				int colTimeInizio = cursor.getColumnIndex("time_inizio");
				int colTimeFine = cursor.getColumnIndex("time_fine");
				int colComunicaInizioServer = cursor.getColumnIndex("comunica_inizio_server");
				int colPrivacyOn = cursor.getColumnIndex("privacy_on");
				int colNumStatus = cursor.getColumnIndex("num_status");
				int colNumPosizioni = cursor.getColumnIndex("num_posizioni");
				
				do {
					result += "{";
					// Only titolo and descrizione go through escapeToJSON; the other columns are
					// inserted as stored.
					result += "\"titolo\":\"" + escapeToJSON(cursor.getString(colTitolo)) + "\","; 
					result += "\"descrizione\":\"" + escapeToJSON(cursor.getString(colDescrizione)) + "\",";
					result += "\"proposto_itinerario\":\"" + cursor.getString(colPropostoItinerario) + "\",";
					result += "\"time_inizio\":\"" + cursor.getString(colTimeInizio) + "\",";
					result += "\"time_fine\":\"" + cursor.getString(colTimeFine) + "\","; 
					// Dates are derived from the epoch-second timestamps as yyyymmdd numbers.
					result += "\"data_inizio\":\"" + fromTimeToYYYYMMDD(cursor.getString(colTimeInizio)) + "\","; 
					String strTimeFine = cursor.getString(colTimeFine);
					// A time_fine of "0" marks a trip still in progress; only its displayed end
					// date uses the current TingaUtil.time(), while time_fine itself stays "0".
					if (strTimeFine.equals("0")) {
						strTimeFine = "" + TingaUtil.time();
					}
					result += "\"data_fine\":\"" + fromTimeToYYYYMMDD(strTimeFine) + "\"," ;
					result += "\"comunica_inizio_server\":\"" + cursor.getString(colComunicaInizioServer)  + "\",";
					result += "\"privacy_on\":\"" + cursor.getString(colPrivacyOn)  + "\",";
					result += "\"num_status\":\"" + cursor.getString(colNumStatus)  + "\",";
					result += "\"num_posizioni\":\"" + cursor.getString(colNumPosizioni)  + "\"";
					result += "},";
				} while (cursor.moveToNext());

				// Every object ends with "},", so two rows give "[{..},{..},]" and the replace
				// turns the tail into "{..}]".
				result += "]";
				//Ora rimuovo l'ultima , prima della chiusura della quadra
				result = result.replace("},]", "}]");
				//La table viaggi è vuota
			} else {
				// When the query returns no rows, the string "2" is handed to stampaRisultati in
				// place of a JSON array.
				result = "2";
			}
			cursor.close();
			db.close();

			if (!result.equals("")) {
				listaRisultati = TingaUtil.stampaRisultati(result, this, keys, views, layoutRiga, arrayCampiJSON);	
			}
		}
	}
	
	/**
	 * Runs the chosen context-menu action on the row in the adapter info; item ids mean different
	 * actions in the two modes, and item 4 (edit title and description) is handled after both
	 * branches.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		//Variabile extra comunicatoServer
		final boolean isItinerario, comunicatoServer;
		final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The adapter row id is used directly as the index into listaRisultati and stored so
		// shortHandler later reads the same row.
		listItemId = (int) adapterMenuInfo.id;
		int idElementoMenu = item.getItemId();
		// All six keys read here appear in both field lists chosen in onCreate.
		final String timeInizio = listaRisultati.get(listItemId).get("time_inizio").toString();
		final String timeFine = listaRisultati.get(listItemId).get("time_fine").toString();
		final String titolo = listaRisultati.get(listItemId).get("titolo").toString();
		final String descrizione = listaRisultati.get(listItemId).get("descrizione").toString();
		final String privacyOn = listaRisultati.get(listItemId).get("privacy_on").toString();
		final String numStatus = listaRisultati.get(listItemId).get("num_status").toString();
		
		if (radioButtonSito) {
			if (idElementoMenu == 1) {
				//Proponi termina viaggio
				Intent intent = new Intent(this, ViaggioTermina.class);
				intent.putExtra("titolo", titolo);
				intent.putExtra("descrizione", descrizione);
				intent.putExtra("timeInizio", timeInizio);
				intent.putExtra("privacyOn", privacyOn);
				intent.putExtra("numStatus", numStatus);
				// Here the extra is the String "1", whereas item 4 sends a boolean under the same
				// key.
				intent.putExtra("comunicatoServer", "1");
				startActivity(intent);
			} else if (idElementoMenu == 2) {
				//Cancella da server
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.alert_conferma_titolo);
				builder.setMessage(R.string.alert_conferma_cancellazione_viaggio_server);
				// The server is asked to delete only after confirmation; its reply reaches
				// shortHandler, which resets comunica_inizio_server locally and opens Blank.
				builder.setPositiveButton(R.string.procedi,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) { 
									TingaUtil.ParamRichiestaSync paramRichiestaSync = new TingaUtil.ParamRichiestaSync();
									paramRichiestaSync.mostraDialog = true;
									paramRichiestaSync.aggiornaDbLoginErrato = false;
									paramRichiestaSync.handler = shortHandler;
									paramRichiestaSync.testoAlternativoCodice1 = activity.getString(R.string.conferma_cancellazione_viaggio_server);
									
									List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
									TingaUtil.aggiungiParametroPostAutenticazione(postParameters, activity);
									TingaUtil.aggiungiParametroPost(postParameters, "op", "cancella_viaggio");
									TingaUtil.aggiungiParametroPost(postParameters, "time_inizio", timeInizio);
									TingaUtil.invioRichiestaHttp(postParameters, activity, paramRichiestaSync);
								}
				});
				builder.setNegativeButton(R.string.annulla, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {} 
				});
				builder.show();
			} else if (idElementoMenu == 3) {
				//Proponi itinerario
				Intent intent = new Intent(this, ItinerarioProponi.class);
				intent.putExtra("titolo", titolo);
				intent.putExtra("descrizione", descrizione);
				intent.putExtra("timeInizio", timeInizio);
				intent.putExtra("privacyOn", privacyOn);
				intent.putExtra("numStatus", numStatus);
				intent.putExtra("comunicatoServer", "1");
				startActivity(intent);
			} else if (idElementoMenu == 5) {
				//Apri report
				//Se il report è private allora chiedo un conferma con AlertDialog
				final AlertDialog.Builder builderTipoReport = new AlertDialog.Builder(this);
				builderTipoReport.setTitle(R.string.dialog_dove_inserire_report);
				String[] opzioniReport = getResources().getStringArray(R.array.opzioniReport);
				// The first entry of opzioniReport is dropped, so the choice at position 0
				// corresponds to entry 1 of the full array; the request sends selectedItem+1, the
				// index within the full array.
				String[] opzioniReportReali = new String[opzioniReport.length-1];
				System.arraycopy(opzioniReport, 1, opzioniReportReali, 0, opzioniReport.length-1);
				// No entry is preselected (-1), and tapping an entry sends the request at once and
				// dismisses the dialog.
				builderTipoReport.setSingleChoiceItems(opzioniReportReali, -1, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int selectedItem) {
							TingaUtil.ParamRichiestaSync paramRichiestaSync = new TingaUtil.ParamRichiestaSync();
							paramRichiestaSync.mostraDialog = true;
							paramRichiestaSync.aggiornaDbLoginErrato = false;
							paramRichiestaSync.handler = shortHandler;
							
							List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
							TingaUtil.aggiungiParametroPostAutenticazione(postParameters, activity);
							TingaUtil.aggiungiParametroPost(postParameters, "op", "apri_report");
							TingaUtil.aggiungiParametroPost(postParameters, "time_inizio", timeInizio);
							TingaUtil.aggiungiParametroPost(postParameters, "report", (selectedItem +1) + "");
							TingaUtil.invioRichiestaHttp(postParameters, activity, paramRichiestaSync);
							dialog.dismiss();
						}
				});
				
				// A trip with privacy_on other than "0" first shows a warning whose Proceed button
				// opens the report choice; otherwise the choice opens directly.
				if (!privacyOn.equals("0")) {
					AlertDialog.Builder builderAvvisoPrivacy = new AlertDialog.Builder(this);
					builderAvvisoPrivacy.setTitle(R.string.alert_conferma_titolo);
					builderAvvisoPrivacy.setMessage(R.string.info_apertura_report_avviso_privacy);
					builderAvvisoPrivacy.setPositiveButton(R.string.procedi,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) { 
									builderTipoReport.show();
								}
					});
					builderAvvisoPrivacy.setNegativeButton(R.string.annulla, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {} 
					});
					builderAvvisoPrivacy.show();
				} else {
					builderTipoReport.show();
				}
			} else if (idElementoMenu == 6) {
				//Visualizza il report
				String post_id_report = listaRisultati.get(listItemId).get("post_id_report").toString();				
				// post_id_report is used both in the page path and as the fragment.
				startActivity(TingaUtil.creaIntentUrl("http://www.viaggi-sito.example/p" + post_id_report + "s.html#" + post_id_report));			
			} else if (idElementoMenu == 7) {
				//Visualizza sito mappa
				String id = listaRisultati.get(listItemId).get("id").toString();
				startActivity(TingaUtil.creaIntentUrl("http://www.viaggi-sito.example/v" + id + "s.html"));
			} else if (idElementoMenu == 8) {
				//Mostra con itinerari
				Intent intent = new Intent(this, ItinerariRisultati.class);
				intent.putExtra("id", listaRisultati.get(listItemId).get("id").toString());
				startActivity(intent);
			}
			
			// In remote mode tuo_itinerario decides isItinerario, and the trip always counts as
			// communicated to the server.
			if (listaRisultati.get(listItemId).get("tuo_itinerario").toString().equals("0")) {
	    		isItinerario = false;
	    	} else {
	    		isItinerario = true;
	    	}
			comunicatoServer = true;
	    }
		else {
			if (idElementoMenu == 1) {
				// In local mode ending a trip opens ViaggioTermina without extras.
				Intent intent = new Intent(this, ViaggioTermina.class);
				startActivity(intent);	
			} else if (idElementoMenu == 2) {	
				//Cancella da smartphone
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.alert_conferma_titolo);
				builder.setMessage(R.string.alert_conferma_cancellazione_viaggio_smartphone);
				builder.setPositiveButton(R.string.procedi,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									//Cancello il viaggio e i tracking compresi tra time_inizio e time_fine
									if (cancellaViaggioSmartphone(timeInizio, timeFine)) {
										Toast.makeText(activity, R.string.operazione_effettuata, Toast.LENGTH_LONG).show();
										Intent intent = new Intent(activity, Blank.class);
										startActivity(intent);
									}	
								}
				});
				builder.setNegativeButton(R.string.annulla, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {} 
				});
				builder.show();
			} else if (idElementoMenu == 3) {
				//Scarica su server
				TingaUtil.ParamRichiestaSync paramRichiestaSync = new TingaUtil.ParamRichiestaSync();
				paramRichiestaSync.mostraDialog = true;
				paramRichiestaSync.aggiornaDbLoginErrato = false;
				paramRichiestaSync.handler = shortHandler;
				paramRichiestaSync.testoAlternativoCodice1 = getString(R.string.prima_fase_scarico_viaggio_completata);
				
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				TingaUtil.aggiungiParametroPostAutenticazione(postParameters, activity);
				TingaUtil.aggiungiParametroPost(postParameters, "op", "salva_viaggio_1");
				TingaUtil.aggiungiParametroPost(postParameters, "titolo", titolo);
				TingaUtil.aggiungiParametroPost(postParameters, "time_inizio", timeInizio);
				TingaUtil.aggiungiParametroPost(postParameters, "time_fine", listaRisultati.get(listItemId).get("time_fine").toString());
				TingaUtil.aggiungiParametroPost(postParameters, "descrizione", descrizione);
				TingaUtil.aggiungiParametroPost(postParameters, "privacy_on", privacyOn);
				TingaUtil.invioRichiestaHttp(postParameters, activity, paramRichiestaSync);
			} 
			
			if (listaRisultati.get(listItemId).get("proposto_itinerario").toString().equals("0")) {
	    		isItinerario = false;
	    	} else {
	    		isItinerario = true;
	    	}
			// The trip counts as communicated only when comunica_inizio_server is exactly "1".
			comunicatoServer = listaRisultati.get(listItemId).get("comunica_inizio_server").toString().equals("1");
		}
		
		// Editing title and description is offered in both modes and receives the flags computed
		// above.
		if (idElementoMenu == 4) {
			//Modifica titolo/descrizione viaggio
			Intent intent = new Intent(this, ViaggioModificaTitoloDesc.class);
			intent.putExtra("titolo", titolo);
			intent.putExtra("descrizione", descrizione);
			intent.putExtra("time_inizio", timeInizio);
			intent.putExtra("is_itinerario", isItinerario);
			intent.putExtra("comunicatoServer", comunicatoServer);
			startActivity(intent);
		}

		// The selection is always passed on to the superclass, whose result is returned.
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Builds the menu for the long-pressed row; the group ids let whole sets of items be disabled,
	 * and the order arguments i and i2 set their position.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		//Rendo variabile a livello di Activity la listItemId
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Stored here too, so that shortHandler and the selection code index the same row.
		listItemId = (int) adapterMenuInfo.id;
		
		menu.setHeaderTitle(R.string.esegui_azione);
		int i = 1, i2;
		// A null result disables the account-dependent items below.
		Map<String, String> datiUtente = TingaUtil.leggiTabellaUserinfo(this);
		String timeFine = listaRisultati.get(listItemId).get("time_fine").toString();
		
		// The edit item is always first and sits in group 2, so any later disabling of group 2
		// disables editing as well.
		menu.add(2, 4, i, R.string.modifica_titolo_descrizione);
		i++;
		if (radioButtonSito) {
			// i2 starts at the position after the server-side item, i.e. 3.
			i2 = i + 1;
			// A trip in progress only offers ending it before the common items.
			if (timeFine.equals("0")) { //viaggio che sto facendo
				menu.add(0, 1, i, R.string.termina_questo_viaggio);
			} else {
				i2 = i + 1;
				String tuoItinerario = listaRisultati.get(listItemId).get("tuo_itinerario").toString();
				menu.add(1, 2, i, R.string.cancella_da_server);
				if (tuoItinerario.equals("0")){
					menu.add(2, 3, i2, R.string.proponi_itinerario);
					i2 = i + 2;
				} else {
					menu.add(2, 3, i2, R.string.gia_proposto_itinerario);
					// An already proposed itinerary disables group 2 (proposal and edit) and group
					// 1 (server deletion).
					menu.setGroupEnabled(2, false);
					menu.setGroupEnabled(1, false);
					i2 = i + 2;
				}
				if (listaRisultati.get(listItemId).get("post_id_report").toString().equals("0")) {
					menu.add(3, 5, i2, R.string.apri_report);
					i2++;
					//Se il numero di status del viaggio è inferiore a 5 o il viaggio è terminato da più di 15 giorni, report non abilitabile
					if (Integer.parseInt(listaRisultati.get(listItemId).get("num_status").toString()) < 5 || TingaUtil.time()-Long.parseLong(timeFine) > 1296000L) {
						menu.setGroupEnabled(3, false);
					}
				} else {
					// A report already exists, so it can be viewed and server deletion (group 1)
					// is disabled.
					menu.add(0, 6, i2, R.string.visualizza_report);
					menu.setGroupEnabled(1, false);
					i2++;
				}
			}
			// Viewing the trip page is added for every remote row, at position i2.
			menu.add(4, 7, i2, R.string.visualizza_viaggio);
			
			// The map-options item appears only when mappa_nativa is non-empty.
			if (!listaRisultati.get(listItemId).get("mappa_nativa").toString().equals("")) {
				menu.add(5, 8, i2+1, R.string.mostra_con_opzioni_itinerario);
				i2++;
			}
			if (datiUtente == null) {
				// Without user info, ending, server deletion, proposal and editing are disabled,
				// while groups 3, 4 and 5 stay as set above.
				menu.setGroupEnabled(0, false);
				menu.setGroupEnabled(1, false);
				menu.setGroupEnabled(2, false);
      		}
		} else {
			if (timeFine.equals("0")) { //viaggio che sto facendo
				menu.add(0, 1, i, R.string.termina_questo_viaggio);
			} else {
				i2 = i + 1;
				menu.add(1, 2, i, R.string.cancella_da_smartphone);
				menu.add(2, 3, i2, R.string.scarica_su_server);
				i2++;
				
				// Upload is enabled only with user info and either when the server was never told
				// the trip started or when tracking points exist inside the trip's range.
				boolean menuScaricoEnabled = false;
				if (datiUtente != null) {
					if(listaRisultati.get(listItemId).get("comunica_inizio_server").toString().equals("0")) {
						menuScaricoEnabled = true;
					} else {
						DBHelper databaseHelper = new DBHelper(this);
						SQLiteDatabase db = databaseHelper.getWritableDatabase();
						String timeInizio = listaRisultati.get(listItemId).get("time_inizio").toString();
						String sql = "SELECT time FROM viaggi_tracking WHERE time >= ? AND  time <= ?;";
						Cursor cursor = db.rawQuery(sql, new String[] { timeInizio, timeFine });
						if (cursor.getCount() >= 1) {
							menuScaricoEnabled = true;
						}
						cursor.close();
						db.close();
					}
				} 
				// Group 2 also holds the edit item, so disabling upload disables editing too.
				menu.setGroupEnabled(2, menuScaricoEnabled);
			}	
		}
	}
	
	
	/**
	 * Deletes a finished trip and its tracking points locally, returning true; a trip with
	 * time_fine "0" is left alone and false is returned.
	 */
	private boolean cancellaViaggioSmartphone(String timeInizio, String timeFine) {
		boolean cancellato = false;
		if (!timeFine.equals("0")) {
			//Creo il timeInizio max e min con tolleranza di un secondo
			String minTimeInizio = "" + (Long.parseLong(timeInizio)-1);
			String maxTimeInizio = "" + (Long.parseLong(timeInizio)+1);
			String deleteViaggio = "DELETE FROM viaggi WHERE time_inizio >= ? AND time_inizio <= ?;";
			String deleteViaggioTracking = "DELETE FROM viaggi_tracking WHERE time >=  ? AND time <= ?;";
			DBHelper databaseHelper = new DBHelper(activity);
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			db.execSQL(deleteViaggio, new Object[] { minTimeInizio, maxTimeInizio });
			db.execSQL(deleteViaggioTracking, new Object[] { timeInizio, timeFine });
			db.close();
			
			cancellato = true;
		}
		return cancellato;
	}
	
	
	/**
	 * Interprets time as epoch seconds in the device's default time zone; Calendar.MONTH is
	 * zero-based, hence the +1, and year*10000+month*100+day packs the parts into eight digits for
	 * a four-digit year.
	 */
	private String fromTimeToYYYYMMDD(final String time) {
		long longTime = Long.parseLong(time);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(longTime*1000);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		return "" + (year*10000+month*100+day);
	}
	
	/**
	 * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
	 * not doubled again: a"b\ becomes a\"b\\.
	 */
	private String escapeToJSON(final String s) {
		return s.replace("\\","\\\\").replace("\"","\\\"");
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		// Dialog creation by id is delegated to TingaUtil.
		return TingaUtil.creaDialog(id, this);
	}	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) { 
    	// The options menu is built, prepared and handled by the generic TingaUtil helpers, and
    	// each result is returned unchanged.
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
