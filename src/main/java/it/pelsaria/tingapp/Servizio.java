package it.pelsaria.tingapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;

/**
 * Started service that runs a 30 s timer for server sync and GPS checks. Location requests go
 * through myHandler because the Timer thread has no Looper, and requestLocationUpdates without an
 * explicit Looper needs one on the calling thread.
 */
@SuppressLint("HandlerLeak")
public class Servizio extends Service {
	
	//** Variabili d'istanza **//
	
	// handler per la gestione dei messaggi
	private Handler myHandler;
	
	// variabili per la gestione del servizio location provider
	private LocationListener myLocationListener = null;
	private LocationManager locationManager = null;

	// oggetto usato per i timertask
	private Timer timer;
	
	// intervallo di sincronizzazione in secondi (minimo 29)
	private int syncTime = 0;
	
	// variabile che tiene traccia del momento della precedente connessione GPS
	private long ultimaConnessioneGPS = 0;
	
	// booleano che tiene traccia se il GPS e' attivo oppure no
	private boolean isGPSEnabled = false;
	
	// contiene il valore della costante di stringa OK
	static final String ABILITA_LOCATION_UPDATES = "OK";
	
	// impostato a true quando i location updates sono stati attivati
	private boolean locationUpdatesAbilitati = false;
	
	// permette di comandare all'interno del locationListener se fermare i location updates
	// oppure no - e' vero di default, poi viene riaggiornato nel timertask
	private boolean spegniLocationUpdates = true;

	// parametri usati per la sincronizzazione e per le notifiche
	private TingaUtil.ParamRichiestaSync paramRichiestaSync;
	

	//** Metodi d'istanza **//
	
	public void onCreate() {
		super.onCreate();
		
		// leggo gli shared preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean abilitaSyncValue = sharedPreferences.getBoolean("abilita_sincronizzazione", true);
		final int rilevaPosizioni = Integer.parseInt(sharedPreferences.getString("rilevaPosizioni", "300"));
		
		// azzero la variabile in userinfo che contiene lo 'stato di comunicazione'
		DBHelper databaseHelper = new DBHelper(this);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// Zeroing time_comunicazione makes the first timer run see the whole elapsed time as
		// overdue, so a sync is attempted straight away.
		db.execSQL("UPDATE userinfo SET time_comunicazione = 0 WHERE _id = '1';");
		db.close();
		
		// leggo i dati sul viaggio aperto e sull'utente dal DB
		final Map<String, String> viaggioAperto = TingaUtil.datiViaggioAperto(this);
		final Map<String, String> datiUtente = TingaUtil.leggiTabellaUserinfo(this, true);

		// la frequenza di sincronizzazione viene prelevata dall'elenco delle opzioni SharedPreferences
		// metto al minimo 29 secondi
		syncTime = Integer.parseInt(sharedPreferences.getString("syncTime", "300")) < TingaUtil.REQUESTS_MIN_INTERVAL ? TingaUtil.REQUESTS_MIN_INTERVAL : Integer.parseInt(sharedPreferences.getString("syncTime", "300"));
		
		// creo oggetto paramRichiestaSync
		paramRichiestaSync = new TingaUtil.ParamRichiestaSync();
		paramRichiestaSync.inviaNotifiche = true; 
		paramRichiestaSync.uriSuoneria = sharedPreferences.getString("suoneria_notifiche", "");
		paramRichiestaSync.abilitaVibrazione = sharedPreferences.getBoolean("vibrazione_notifiche", true);
		paramRichiestaSync.abilitaNotificheMp = sharedPreferences.getBoolean("abilita_notifiche_mp", true);
		paramRichiestaSync.abilitaNotificheUtentiVicini = sharedPreferences.getBoolean("abilita_notifiche_utenti_vicini", true);
		
		// variabili locali finali per l'accesso all'interno dei metodi delle inner class
		final boolean viaggioInCorso = (viaggioAperto != null);
		// Copies into final locals so the anonymous TimerTask and listener classes below can
		// capture them.
		final String idViaggioAperto = viaggioInCorso ? viaggioAperto.get("_id") : null;
		
		// device location manager - è il servizio di sistema che si occupa della localizzazione
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
		// oggetto NotificationManager (utilizzato nel TimerTask e nel LocationListener)
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		/**
		 * imposto un task da eseguire ogni 30 secondi, nel quale al massimo viene
		 * fatta una comunicazione con il server a cadenza pari a syncTime
		 * tale comunicazione viene effettuata solo se l'ultima comunicazione effettuata
		 * è più vecchia rispetto a syncTime
		 */
		TimerTask timerTask = new TimerTask() {
			public void run() {
				long time = TingaUtil.time();
				
				// nel caso di "invio posizioni periodiche" attivo,
				// e' necessario controllare che il gps sia abilitato e, in caso contrario,
				// mostrare una notifica di avviso all'utente
				if ((datiUtente.get("invia_posizioni_periodiche")).equals("1")) {
					isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					
					// se il gps è attivo...
					if (isGPSEnabled) {
						
						// se il time rilevaPosizioni è inferiore a 30 secondi, allora attivo
						// i location updates una volta sola e li lascio sempre accesi
						if (rilevaPosizioni < 30) {
							
							// se i locationupdates sono ancora spenti, allora li attivo
							if (!locationUpdatesAbilitati) {	
								// The flag is set before the message is posted so later ticks do
								// not post it again. In this mode the single listener is meant to
								// stay registered.
								locationUpdatesAbilitati = true;
								
						        // myHandler is assigned only after the timer is scheduled. The 1 s
						        // initial delay gives onCreate time to reach that assignment.
						        Message messageToSend = myHandler.obtainMessage();
						        messageToSend.obj = ABILITA_LOCATION_UPDATES;
						        myHandler.sendMessage(messageToSend);
							}
							
							// non spengo i locationupdates perche' altrimenti smetterebbe di essere sempre attivo
							spegniLocationUpdates = false;
						}
						
						// se invece il time rilevaPosizioni è PARI o SUPERIORE a 30 secondi, allora riattivo
						// i location updates quando e' trascorso l'intervallo, e li spengo dopo la ricezione
						else {
							// ultimaConnessioneGPS advances only when a fix is handled, so until
							// then every tick posts another request. Example: rilevaPosizioni 300
							// and last fix at 1000 means requests start at the first tick with
							// time >= 1300.
							if (time - ultimaConnessioneGPS >= rilevaPosizioni) {
						        Message messageToSend = myHandler.obtainMessage();
						        messageToSend.obj = ABILITA_LOCATION_UPDATES;
						        myHandler.sendMessage(messageToSend);
						        
						        // Tells the listener to remove itself after the next fix, so GPS
						        // is on only around each interval.
						        spegniLocationUpdates = true;
							}	
						}
					}
					else {
						// mostro notifica con l'invito ad abilitare il gps
						mostraNotificaGPS(Servizio.this, notificationManager, paramRichiestaSync);
					}
				}
				
            	// rileggo i dati dell'utente dalla tabella userinfo
            	Map<String, String> datiUtente = TingaUtil.leggiTabellaUserinfo(Servizio.this);
            	// se l'utente e' loggato
				if (datiUtente != null) {
					long timeUltimaComunicazione = Long.parseLong(datiUtente.get("time_comunicazione"));
		        	// se la sincronizzazione e' abilitata e il tempo trascorso dall'ultima comunicazione
		        	// e ora e' superiore al parametro syncTime impostato dall'utente...
		        	// il tempo trascorso viene tenuto leggermente piu' basso del reale
					if (abilitaSyncValue && (time - timeUltimaComunicazione >= (syncTime - 5))) {
						// se c'e' un viaggio aperto comunicato al server e ci sono nuove posizioni, invio il tracking
						if (viaggioAperto != null && !viaggioAperto.get("comunica_inizio_server").equals("0") && !datiUtente.get("nuove_posizioni").equals("0")) {
							DBHelper database = new DBHelper(Servizio.this);
							SQLiteDatabase db = database.getWritableDatabase();
							String timeInizio = viaggioAperto.get("time_inizio");
							// inizializzo la stringa di tracking
							String stringaTracking = "";
							// Selects every position since the trip started, not only the new
							// ones. Ascending order makes the last row the latest position.
							String sql = "SELECT time, lat_lng FROM viaggi_tracking WHERE time >= '" + timeInizio + "' ORDER BY time ASC";
							Cursor cursor = db.rawQuery(sql, null);
							// controllo che effettivamente sia stato salvato qualcosa
							if (cursor.getCount() >= 1) {
								cursor.moveToFirst();
								
								int colIndexTime = cursor.getColumnIndex("time");
								int colIndexLatLng = cursor.getColumnIndex("lat_lng");
								
								String lastLatLng;
								do {
									
									lastLatLng = cursor.getString(colIndexLatLng);
									
									// Each row adds "time lat lng;". For example, a fix at 1000 at
									// 45.1 9.2 adds "1000 45.1 9.2;".
									stringaTracking += cursor.getString(colIndexTime) + " " + lastLatLng + ";";
									
								} while (cursor.moveToNext());

								// ultima posizione nel formato "lat,lng"
								String messaggio = lastLatLng.replace(" ", ",");
								
						    	// valuto se occorre inviare un SMS di emergenza
								valutaInviaSmsEmergenza(Servizio.this, messaggio + ",privacy_on*" + datiUtente.get("privacy_on"));
								
								TingaUtil.ParamRichiestaSync parametri = new TingaUtil.ParamRichiestaSync();
								parametri.aggiornaDbLoginErrato = false;
								parametri.paginaInvioDatiTracking = true;
								parametri.timeInizio = timeInizio;
								parametri.aggiornaTimeUltimaPosizioneInviata = true;
								// timeFine is the current time in the same units as timeInizio and
								// the stored row times.
								parametri.timeFine = time + "";
								
								List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
								TingaUtil.aggiungiParametroPostAutenticazione(postParameters, datiUtente.get("username"), datiUtente.get("password"), Servizio.this);
								TingaUtil.aggiungiParametroPost(postParameters, "op", "salva_viaggio_2");
								TingaUtil.aggiungiParametroPost(postParameters, "stringa_tracking", stringaTracking);
								TingaUtil.invioRichiestaHttp(postParameters, Servizio.this, parametri);
							}
							// The cursor and database are closed whether or not rows were found.
							cursor.close();
							db.close();
						} else {
							// With no open trip, or nothing new to send, a full userinfo sync runs
							// instead, using the notification parameters.
							TingaUtil.syncUserinfo("all", datiUtente, Servizio.this, paramRichiestaSync);
						}
					}
				}
			}
		};
		timer = new Timer();
		// eseguo task iniziale dopo un secondo e penso ai successivi ogni 30 secondi
		timer.schedule(timerTask, 1000, 30000);
		
        // Created on the thread running onCreate, so handleMessage runs there with its Looper, as
        // requestLocationUpdates requires.
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg){
            	
            	// se il messaggio contiene ABILITA_LOCATION_UPDATES allora attivo i location updates
            	if (msg.obj.toString().equals(ABILITA_LOCATION_UPDATES)) {
            		// Each message creates a new listener and removes the previous one, so
            		// myLocationListener, which onDestroy removes, is the only one registered.
            		if (myLocationListener != null) locationManager.removeUpdates(myLocationListener);
            		LocationListener locationListener = new LocationListener() {
    					        public void onLocationChanged(Location location) {
    						        // chiamato quando il provider gps rileva una nuova posizione
    						        long time = TingaUtil.time();
	
    						        // nel caso siano passati tanti secondi quanti ne sono stati definiti
    						        // nelle preferenze dell'applicazione gestisco la localizzazione
    						        if (time - ultimaConnessioneGPS >= rilevaPosizioni) {
    						        	
    						        	// With a trip open, fixes are stored locally for the timer
    						        	// to send as tracking. Without one, each fix goes straight
    						        	// to the server.
    						        	if (viaggioInCorso && (datiUtente.get("invia_posizioni_periodiche")).equals("1")) {
    						    		    // Rounds to six decimals. Example: 45.12345678 becomes
    						    		    // 45.123457.
    						    		    double latRounded = (double) Math.round(location.getLatitude() * 1.0E6) / 1.0E6;
    						    		    double lngRounded = (double) Math.round(location.getLongitude() * 1.0E6) / 1.0E6;
    						    		    String latLng = latRounded + " " +  lngRounded;
    					    			    // salvo la posizione ricevuta all'interno del DB di sistema
  						    			    String sql = "INSERT INTO viaggi_tracking (time, lat_lng) VALUES ('" + time + "', '" + latLng + "');";
  						    			    
    						    			String sql2 = "UPDATE viaggi SET num_posizioni = num_posizioni + 1 WHERE _id = '" + idViaggioAperto + "';";
    						    			
  						    			    DBHelper databaseHelper = new DBHelper(Servizio.this);
  						    			    SQLiteDatabase db = databaseHelper.getWritableDatabase();
  						    			    
  						    			    db.execSQL(sql);
  						    			    // This counter gates tracking uploads in the timer
  						    			    // task.
  						    			    db.execSQL("UPDATE userinfo SET nuove_posizioni = nuove_posizioni + 1 WHERE _id = '1';");
  						    			    db.execSQL(sql2);
  						    			    db.close();
  						    		        
    						        	}
    						        	
    						        	else if ((datiUtente.get("invia_posizioni_periodiche")).equals("1")){
    						        		// recupero latitudine e longitudine dalla variabile location
    						        		String lat = location.getLatitude() + "";
    						        		String lng = location.getLongitude() + "";
    						        		String messaggio = lat + "," + lng;
    						        		
    						        		// se non e' stato inviato un SMS di emergenza...
    						        		if (!valutaInviaSmsEmergenza(Servizio.this, messaggio + ",privacy_on*" + datiUtente.get("privacy_on"))) {
    						        			// ... esegue il vero e proprio aggiornamento delle coordinate presso il server
    						        			TingaUtil.ParamRichiestaSync parametri = new TingaUtil.ParamRichiestaSync();
    							        		parametri.aggiornaDbLoginErrato = false;
    							        		parametri.aggiornaTimeUltimaPosizioneInviata = true;
    							        		
    						        		    List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
    						        		    TingaUtil.aggiungiParametroPostAutenticazione(postParameters, datiUtente.get("username"), datiUtente.get("password"), Servizio.this);
    						        			TingaUtil.aggiungiParametroPost(postParameters, "op", "aggiorna_pos");
    						        		    TingaUtil.aggiungiParametroPost(postParameters, "privacy_on", datiUtente.get("privacy_on"));
    						        		    TingaUtil.aggiungiParametroPost(postParameters, "lat", lat);
    						        		    TingaUtil.aggiungiParametroPost(postParameters, "lng", lng);
    						        		    TingaUtil.invioRichiestaHttp(postParameters, Servizio.this, parametri);
    						        		}
						        		}
    						        	
    			                        // Advances even when invia_posizioni_periodiche is not
    			                        // "1", so such fixes still count toward the interval.
    			                        ultimaConnessioneGPS = time;
    			                        
    						        }
    								
    								// In the below-30 s mode spegniLocationUpdates is false, so
    								// the listener stays registered.
    								if (spegniLocationUpdates)	locationManager.removeUpdates(this);
    								
    								// posizione ricevuta: tolgo la notifica del gps
				                    notificationManager.cancel(TingaUtil.ID_NOTIFICA_WARN_GPS);
    					        }

    					        public void onProviderDisabled(String provider) {
    				        		// mostro notifica con l'invito ad abilitare il gps
			       					mostraNotificaGPS(Servizio.this, notificationManager, paramRichiestaSync);
    					        }

    					        public void onProviderEnabled(String provider) {
    	                            notificationManager.cancel(TingaUtil.ID_NOTIFICA_WARN_GPS);
    					        }

    					        public void onStatusChanged(String provider, int status, Bundle extras) {
    					        }
    				        };
            		myLocationListener = locationListener;
                    // minTime is in milliseconds. A minDistance of 0 means movement does not
                    // filter updates.
                    locationManager.requestLocationUpdates(
                    		LocationManager.GPS_PROVIDER,
                    		rilevaPosizioni * 1000,
                            0.0f,
                            locationListener);
            	}
            }
        };
	}
	
	// metodo che controlla se, nel caso il server sia irraggiungibile da piu' di un certo limite
	// impostato dall'utente, sia necessario inviare un SMS di emergenza e in tal caso lo invia
	// restituisce true se l'SMS e' stato inviato, false altrimenti
	private boolean valutaInviaSmsEmergenza(Context context, String messaggio) {
		
	    // leggo i dati dell'utente dalla tabella userinfo
		Map<String, String> datiUtente = TingaUtil.leggiTabellaUserinfo(context);
		
    	// Index into spinnerSmsEmergenzaValue. A value of 0 means the emergency SMS option is off.
    	int opzioneSmsEmergenza = Integer.parseInt(datiUtente.get("opzione_sms_emergenza"));
    	
		// time_tentativo_comunicazione viene utilizzato anche come reset - se fosse a 0
		// memorizzo il momento del primo tentativo di comunicazione
		if ((datiUtente.get("time_tentativo_comunicazione")).equals("0")) {
			String sql = "UPDATE userinfo SET time_tentativo_comunicazione = '" + TingaUtil.time() + "' WHERE _id = '1';";
            DBHelper databaseHelper = new DBHelper(context);
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            
            db.execSQL(sql);
            db.close();
    	}
    	// altrimenti potrebbe essere necessario inviare un SMS di emergenza
    	else {
    		// l'invio e' possibile solo se l'utente ha abilitato l'opzione SMS di emergenza
    		if (opzioneSmsEmergenza != 0) {
    		    int[] spinnerSmsEmergenzaValue = context.getResources().getIntArray(R.array.spinnerSmsEmergenzaValue);  
    		    int timeSmsEmergenza = spinnerSmsEmergenzaValue[opzioneSmsEmergenza];
    		    
    		    long timeTentativoComunicazione = Long.parseLong(datiUtente.get("time_tentativo_comunicazione"));
    		    long timeUltimoSmsEmergenza = Long.parseLong(datiUtente.get("time_ultimo_sms_emergenza"));
    			long time = TingaUtil.time();
    		    						
    			// invio solo se la comunicazione manca da abbastanza tempo e se
    			// l'ultimo sms di emergenza non e' troppo recente
	    		if (time - timeTentativoComunicazione > syncTime + timeSmsEmergenza && time - timeUltimoSmsEmergenza > timeSmsEmergenza) {

	    			// l'SMS di emergenza e' costituito dalla mini-password
	    			// e dalle coordinate latitudine e longitudine dell'utente
	    			messaggio = "," + datiUtente.get("mini_pwd") + messaggio;
	    			
	    			// recapito il messaggio al destinatario
	    		    SmsManager smsManager = SmsManager.getDefault();
	    		    Intent intent = new Intent(TingaUtil.SENT);
	    		    PendingIntent pendingSentIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
	    		    
	    		    smsManager.sendTextMessage("+395550000000", null, messaggio, pendingSentIntent, null);
	    		    
	    		    // imposto un time_ultimo_sms_emergenza fittizio in modo che un nuovo
	    		    // tentativo sia possibile dopo 180 secondi
	    		    long timeUltimoSmsEmergenzaFittizio = time - timeSmsEmergenza + 180;
	    		    String sql = "UPDATE userinfo SET time_ultimo_sms_emergenza = '" + timeUltimoSmsEmergenzaFittizio + "' WHERE _id = '1';";
	                DBHelper databaseHelper = new DBHelper(context);
	                SQLiteDatabase db = databaseHelper.getWritableDatabase();
	                
	                db.execSQL(sql);
	                db.close();
	                
	    		    // receiver usato una volta sola per conoscere l'esito dell'invio dell'SMS
	    		    // A receiver is registered for each send and removes itself on the first
	    		    // SMS_SENT broadcast. Success zeroes time_tentativo_comunicazione, which
	    		    // restarts the whole wait on the next call.
	    		    context.registerReceiver(new BroadcastReceiver(){
	    		        @Override
	    		        public void onReceive(Context context, Intent intent) {
	    		        	// il receiver si deregistra subito
	    		        	context.unregisterReceiver(this);
	    	                
				            if (getResultCode() == Activity.RESULT_OK) {

		    		        	// l'invio e' andato a buon fine: aggiorno i tempi di comunicazione
			                    String sql = "UPDATE userinfo SET time_comunicazione = '" + time + "', time_tentativo_comunicazione = '0', time_ultimo_sms_emergenza = '" + time + "', numero_sms_inviati = numero_sms_inviati + 1";
								sql += ", time_ultima_posizione_inviata = '" + time + "'";

				                sql += " WHERE _id = '1';";
				                DBHelper databaseHelper = new DBHelper(context);
				                SQLiteDatabase db = databaseHelper.getWritableDatabase();
				                
				                db.execSQL(sql);
				                db.close();
				            }
	    		        }
	    		    }, new IntentFilter(TingaUtil.SENT));
    		    
    		    // Returns true as soon as the send is requested, before its outcome is known.
    		    return true;
	    		}
    		}
    	}
	    return false;
	}
	
	
    /**
     * Shows the GPS warning under id 5, which a received fix or onProviderEnabled cancels. It is
     * static so the timer task and the listener share it.
     */
    static void mostraNotificaGPS(Context context, NotificationManager notificationManager, TingaUtil.ParamRichiestaSync paramRichiestaSync) {
        Notification notification = new Notification(R.drawable.ic_stat_warning, context.getString(R.string.warning_gps_status_bar), System.currentTimeMillis());
        // rimuovo la notifica dopo che e' stata cliccata
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

    	// la notifica apre le impostazioni di localizzazione
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
        
        notification.setLatestEventInfo(context, context.getString(R.string.warning_gps_titolo), context.getString(R.string.warning_gps_notifica_espansa), pIntent);
       	// On return abilitaVibrazione holds again the user's choice it held before the call.
       	boolean abilitaVibrazione = paramRichiestaSync.abilitaVibrazione;
       	paramRichiestaSync.abilitaVibrazione = false;
        notificationManager.notify(TingaUtil.ID_NOTIFICA_WARN_GPS, notification);
       	paramRichiestaSync.abilitaVibrazione = abilitaVibrazione;
    }	

    @Override
    public void onDestroy() {
        super.onDestroy();

        // distruggo oggetto timer
        timer.cancel();
        timer = null;
        
        // Only the most recently created listener is removed.
        if (locationManager != null && myLocationListener != null) {
        	locationManager.removeUpdates(myLocationListener);
        }
    }

	public IBinder onBind(Intent intent) {
        // The service supports only being started. Binding to it throws.
        throw new UnsupportedOperationException("Not implemented");
    }
}
