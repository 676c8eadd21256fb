/*
 * Static helpers shared by the app's screens and service: they read and write the single userinfo
 * row (_id 1) and the trip tables through DBHelper, draw the activity grid of status cells with
 * its click handlers, send SMS to a fixed help number, shrink pictures for upload, and POST to the
 * forum server. invioRichiestaHttp runs the network work on a worker thread, merges a JSON reply
 * into userinfo, compares it with the previously read row to raise notifications, and reports a
 * text to an optional Handler. syncUserinfo rate-limits it by time_comunicazione. The static
 * infoClickedElement links the grid's click, second-click and long-click handlers.
 */
package it.pelsaria.tingapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;

/**
 * Holds static state shared by every caller (infoClickedElement, cValuesFields) and one piece of
 * per-instance state (newHandler), which only sendHttpRequest uses. That request path therefore
 * needs an object, while everything else is called statically.
 */
public class TingaUtil {
	
	/**
	 * Base forum address; the app.php endpoint, topic pages, private messages and the feedback
	 * page are all built by appending to it.
	 */
	static final String MOTOCLUB_URL = "http://www.forum-host.example/";
	/**
	 * Every POST in this class, from both invioRichiestaHttp and sendHttpRequest, goes to this one
	 * endpoint; callers pass an op parameter, as syncUserinfo does with info_utente.
	 */
	static final String TARGET_URL = MOTOCLUB_URL+"app.php";
	static final String GMAPS_BASE_URL = "http://maps.google.com/";
	/**
	 * ITINERARI_URL_INI and ITINERARI_URL_END wrap an embedded itinerary URL;
	 * creaArrayPuntiUrlItinerario strips both to recover the list of stops.
	 */
	static final String ITINERARI_URL_INI = "http://maps.google.it/maps?saddr=&daddr=";
	static final String ITINERARI_URL_END = "&ie=UTF8&t=m&output=embed";
	static final String MOTOCLUB_URL_GET_ERRORI = MOTOCLUB_URL+"app.php?op=memorizza_errore&";
	
	static final String CODIFICA_INVIO_DATI = "iso-8859-1";
	
	static final double LAT_LNG_FITTIZIA_ERRATA = -10000;

	/** ID NOTIFICHE */
	static final int ID_NOTIFICA_MP = 1;
	/**
	 * Notification IDs are distinct, so each kind replaces only its own earlier notification;
	 * aggiornaGrigliaUtente cancels the MP, nearby-users and new-replies ones whenever the grid is
	 * drawn.
	 */
	static final int ID_NOTIFICA_UTENTI_VICINI = 2;
	static final int ID_NOTIFICA_WARN_GPS = 5;
	static final int ID_NOTIFICA_BOTTA_RISPOSTA = 4;
	static final int ID_NOTIFICA_BOTTA_RISPOSTA_CANCELLATO = 3;
	static final int ID_NOTIFICA_GENERICA = 6;
	/*** FINE ID NOTIFICHE */
	
	/*** VALORI ID DIALOG ***/
	static final int WAITING_PROGRESS_DIALOG_ID = 1;
	/**
	 * WAITING_PROGRESS_DIALOG_ID and WAITING_SEND_SMS_DIALOG_ID are the ids creaDialog
	 * understands; the request and SMS paths show and dismiss their dialogs by these ids.
	 */
	static final int WAITING_SEND_SMS_DIALOG_ID = 2;
	static final int DIALOG_SEL_PROVINCE = 2;
	/*** FINE VALORI ID DIALOG  ***/
	
	/*** IMPOSTAZIONI RICHIESTE HTTP ***/
	static final int TIMEOUT_CONNECTION = 8000; 
	/**
	 * Both timeouts are milliseconds and go to HttpConnectionParams: the connection must open
	 * within 8 s, and no more than 12 s may pass between socket reads.
	 */
	static final int TIMEOUT_SOCKET = 12000; 
	/**
	 * syncUserinfo sends only when more than this many seconds have passed since
	 * time_comunicazione, so at least 30 whole seconds separate two syncs.
	 */
	static final int REQUESTS_MIN_INTERVAL = 29; // in secondi
	/*** FINE IMPOSTAZIONI RICHIESTE HTTP ***/

	/*** NUMERI TELEFONICI ***/
	static final String TINGAHELP_NUMBER = "+395550100100";
	/*** FINE NUMERI TELEFONICI ***/
	
	// Tabella di riferimento per informazione visualizzata
    // 1 è il MP
    // 2 sono gli utenti vicini
    // 3 è il viaggio aperto
    // 4 è l'evento
    // 5 è il topic di Botta e risposta
    // 6 è la sincronizzazione
    // 7 è l'invio delle posizioni periodiche
    // 8 è l'SMS di emergenza
    static short infoClickedElement = 0;
    
    /**
     * Grid refresh period and first delay, both in milliseconds, used by attivaTimerTabellaUtenti:
     * the first refresh comes after 100 ms, then one every 5 s.
     */
    static final int INTERVALLO_VISUAL_TABELLA = 5*1000; // in millisecondi
    static final int RITARDO_INIZIALE_VISUAL_TABELLA = 100; // in millisecondi
    
    /**
     * Broadcast action carried by the SMS sent-status PendingIntents and matched by the receiver
     * that sendSmsGenerico registers.
     */
    static final String SENT = "SMS_SENT";
    
    static final int SERVICE_TIMER_INTERVAL = 30; // in secondi
    
    // dimensione massima (in pixel) dell'immagine inviata
    static final int IMAGE_MAX_DIM = 640;
    
	/**
	 * Shows a hint dialog while the userinfo flag primo_elenco_risultati is "1". The row is read
	 * with ancheNonLoggato true, so the map is not null for a logged-out user. The
	 * don't-show-again button writes '0', so later calls show nothing; the close button leaves the
	 * flag, so the hint returns next time.
	 */
	static void mostraInfoListaRisultati(Activity activity) {
		String datoSingolo = "primo_elenco_risultati"; 
		Map<String,String> datiUtente = TingaUtil.leggiTabellaUserinfo(activity,true);
		if (datiUtente.get(datoSingolo).equals("1")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.informazione);
			builder.setMessage(R.string.alert_msg_primo_elenco_risultati);
			builder.setPositiveButton(R.string.non_mostrare_piu, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The click runs after this method has returned, so it opens its own database
					// handle and closes it after the single update.
					DBHelper dbHelper = new DBHelper(activity);
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					String sql = "UPDATE userinfo SET primo_elenco_risultati = '0' WHERE _id = '1';";
					db.execSQL(sql);
					db.close();
				}
			});
			builder.setNegativeButton(R.string.chiudi, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				
				}
			});
			builder.show();
		}
	}
	
	/**
	 * Closes the open trip at the current second. If any tracking point lies between its
	 * time_inizio and now, the trip is kept with time_fine set; otherwise the empty trip row is
	 * deleted. In both cases periodic position sending is switched off in userinfo and the
	 * Servizio service is stopped and started again.
	 */
	static void chiudiViaggioSmartphone(Map<String, String> viaggioAperto, Context context, long tipoReportSelezionato) {
		String idViaggio = viaggioAperto.get("_id");
		
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		long time = TingaUtil.time();
		String timeInizio = viaggioAperto.get("time_inizio");
		// Selects the tracking rows recorded inside the trip window, from time_inizio up to now
		// inclusive; only whether their count is zero matters.
		String sqlTracking = "SELECT time FROM viaggi_tracking WHERE";
		sqlTracking += " time >= '"+timeInizio+"'";
		sqlTracking += " AND time <= '"+time+"'";
		Cursor cursor = db.rawQuery(sqlTracking,null);
		
		String sql;
		if (cursor.getCount() > 0) {
			// salvo il momento di chiusura (con privacy_on = 0 se è stato scelto un tipo di report)
			if (tipoReportSelezionato != 0 ) {  
				sql = "UPDATE viaggi SET time_fine = '"+time+"', privacy_on = 0 WHERE _id = '"+idViaggio+"';";
			} else {
				sql = "UPDATE viaggi SET time_fine = '"+time+"' WHERE _id = '"+idViaggio+"';";
			}
			Toast.makeText(context, R.string.chiusura_viaggio_aggiornato, Toast.LENGTH_LONG).show();
		} else {
    		// nessun dato di tracking: cancello il viaggio
			sql = "DELETE FROM viaggi WHERE _id = '"+idViaggio+"';";
			Toast.makeText(context, R.string.chiusura_viaggio_cancellato, Toast.LENGTH_LONG).show();
		}
		cursor.close();
		
		// Disabilito l'invio delle posizioni 
		db.execSQL("UPDATE userinfo SET invia_posizioni_periodiche = '0' WHERE _id = '1';");
		db.execSQL(sql);
		
		db.close();
		
		// The service is stopped and started only after both writes, so anything it reads after
		// starting already sees the closed or deleted trip and invia_posizioni_periodiche = '0'.
		context.stopService(new Intent(context, Servizio.class));
		context.startService(new Intent(context, Servizio.class));
	}
	
	/**
	 * Stores the chosen emergency-SMS option as text in userinfo; the grid treats any value other
	 * than "0" as active and uses it as an index into spinnerSmsEmergenzaText.
	 */
	static void impostaInvioSmsEmergenza(Activity activity, int opzioneSmsEmergenza) {
		DBHelper dbHelper = new DBHelper(activity);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "UPDATE userinfo SET opzione_sms_emergenza = '"+opzioneSmsEmergenza+"' WHERE _id = '1';";
		db.execSQL(sql);
		db.close();
	}
	
	/**
	 * Maps the boolean to 1 or 0 for invia_posizioni_periodiche; the grid reads "1" as enabled
	 * when no trip is open, and "0" with an open trip as suspended.
	 */
	static void impostaInvioPosizioniPeriodiche(Activity activity, boolean inviaPosizioniPeriodiche) {
		short valore = (short) (inviaPosizioniPeriodiche ? 1 : 0);
		
		DBHelper dbHelper = new DBHelper(activity);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "UPDATE userinfo SET invia_posizioni_periodiche = '"+valore+"' WHERE _id = '1';";
		db.execSQL(sql);
		db.close();
	}
	
	/**
	 * Returns JPEG bytes at quality 90 of the picture at the given path, with no side longer than
	 * IMAGE_MAX_DIM and turned upright from its EXIF orientation, or null after showing an error
	 * toast. Sizing has two stages: power-of-two subsampling while decoding, then an exact Matrix
	 * scale for whatever remains above the limit.
	 */
	static byte[] preparaImmagine(Activity activity, String selectedImagePath) {
		
		// Only the three right-angle EXIF rotations are honoured; mirrored or missing
		// orientations, and an unreadable EXIF block, leave 0 degrees.
		float rotazione = 0;
        try {
            ExifInterface exif = new ExifInterface(selectedImagePath);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotazione = 90;
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotazione = 180;
            } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotazione = 270;
            }
        } catch (IOException e) { }
		
		byte[] ris = null;
    	Bitmap original = null;
		int originalWidth = 0;
		int originalHeight = 0;
		
	    // inScaled false keeps pixel sizes independent of screen density, so the width and height
	    // checks below refer to the file's own sampled size.
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = false; // Legge l'immagine
	    options.inDither = false; 
	    options.inScaled = false;
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888; //Configurazione Bitmap di buona qualità
	    
	    // The loop decodes at inSampleSize 1, 2, 4 and so on up to 1024. It goes on while nothing
	    // has decoded or either side halved is above 640. A null decode throws on getWidth and is
	    // caught like an out-of-memory error, so the next scale is tried. Example 4000x3000: scale
	    // 1 gives halves 2000/1500 and continues, scale 2 gives 2000x1500 and continues, scale 4
	    // gives 1000x750 with halves 500/375 and stops.
	    int scala = 1;
	    // Ricampiona l'immagine fino a che non raggiunge una dimensione ragionevole
	    while ( ( (originalWidth == 0 || originalHeight == 0) || (originalWidth/2 > IMAGE_MAX_DIM) || (originalHeight/2 > IMAGE_MAX_DIM) ) && scala <= 1024 ) {
			try {
				options.inSampleSize = scala;
		    	original = BitmapFactory.decodeFile(selectedImagePath, options);
		    	originalWidth = original.getWidth();
		    	originalHeight = original.getHeight();
			} catch (Exception e) {
				// decodifica non riuscita: si riprova con un campionamento maggiore
			} catch(OutOfMemoryError oom) {
				// memoria piena: si riprova con un campionamento maggiore
			}
			scala = scala*2;
		}
	    
	    // Zero sizes mean no sample size up to 1024 produced a bitmap.
	    if((originalWidth == 0 || originalHeight == 0)) // immagine non decodificata
	    	Toast.makeText(activity, R.string.errore_immagine, Toast.LENGTH_LONG).show();
	    else {
	    	// Continuing the example, 1000x750 exceeds 640, so multScala = min(640/1000, 640/750)
	    	// = 0.64 and the result is 640x480; an image already within the limit keeps factor 1.
	    	float multScala = 1.0f;
		    // Se l'immagine è ancora troppo grande la ridimensiono manualmente
		    if ( (originalWidth > IMAGE_MAX_DIM) || (originalHeight > IMAGE_MAX_DIM) ) {
		    	multScala = Math.min((float)IMAGE_MAX_DIM/originalWidth, (float)IMAGE_MAX_DIM/originalHeight);
		    }
		    
	    	// Any failure while building or compressing the final bitmap shows the same error
	    	// toast and leaves the result null.
	    	try {
	    		// Ridimensiono l'immagine
	            Matrix matrix = new Matrix();
	            // Scaling is applied before rotation, so with a 90 or 270 degree turn the 640x480
	            // bitmap becomes 480x640 and both sides still stay within the limit.
	            matrix.postScale(multScala, multScala);
	            matrix.postRotate(rotazione);

	    		Bitmap bitmapRidimensionata = Bitmap.createBitmap(original, 0, 0, originalWidth, originalHeight, matrix, true);
	            
		    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    	bitmapRidimensionata.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		    	ris = stream.toByteArray();			
	    	} catch(Exception e) {
	    		Toast.makeText(activity, R.string.errore_immagine, Toast.LENGTH_LONG).show();
	    	}
	    }
		
	    return ris;
	}
	
	/**
	 * Returns the part after the last slash, e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg"; a name
	 * without slashes comes back unchanged, and a trailing slash gives an empty string.
	 */
	static String rilevaNomeSempliceImmagine(String nomeCompletoFile ) {
		int slashPosition = nomeCompletoFile.lastIndexOf("/");
		if (slashPosition != -1)
			return nomeCompletoFile.substring(slashPosition+1);
		return nomeCompletoFile;
	}
	
	/**
	 * Resolves a content Uri to a file path by reading the "_data" column of the first row the
	 * content resolver returns; the caller gets whatever string that column holds.
	 */
	static String rilevaPathImmagine (Activity activity, Uri selectedImage) {
		String[] filePathColumn = new String[] { "_data" };

		Cursor cursor = activity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = cursor.getString(columnIndex);
		cursor.close();
		
		return picturePath;
	}

	/**
	 * Convenience forms: the first reports through a Handler, the second toggles a Button and
	 * reports by Toast; both pass resource 0, so the default success and error texts are used.
	 */
	static void sendSmsGenerico(final Context context, final Handler myHandler, final String message) {
		sendSmsGenerico(context, null, myHandler, message, 0, 0);
	}
	
	static void sendSmsGenerico(final Context context, final Button buttonInvio, final String message) {
		sendSmsGenerico(context, buttonInvio, null, message, 0, 0);
	}
	
	/**
	 * Sends message to TINGAHELP_NUMBER as one SMS or, above 160 characters, as a multipart SMS,
	 * then waits for the sent-status broadcasts. context must be an Activity: it shows and
	 * dismisses the SMS progress dialog and, in the Toast path, is finished after success. A
	 * resourceOk or resourceErrore of 0 picks default texts, which differ for single and multipart
	 * sends.
	 */
	static void sendSmsGenerico(final Context context, final Button buttonInvio, final Handler myHandler, final String message, int resourceOk, int resourceErrore) {
		((Activity)context).showDialog(WAITING_SEND_SMS_DIALOG_ID); // messaggio di invio
		final SmsManager smsManager = SmsManager.getDefault();		
		// The button stays disabled after success and is re-enabled only when a part fails, so the
		// user can try again.
		if (buttonInvio != null)
			buttonInvio.setEnabled(false);
		// un esito per ogni parte dell'SMS: si risponde quando sono arrivati tutti
		final int numeroParti = message.length() > 160 ? smsManager.divideMessage(message).size() : 1;

		// numeroParti above uses the same 160-character test, so the receiver waits for as many
		// broadcasts as there are sentIntents entries. For example, a message that divideMessage
		// splits into 3 parts needs 3 broadcasts before anything is reported.
		if (message.length() > 160) {
			String testoOk = context.getString((resourceOk == 0?R.string.messaggi_sms_inviati:resourceOk));
			String testoErrore = context.getString((resourceErrore == 0?R.string.errore_invio_sms_multipli:resourceErrore));
			ArrayList<String> parts = smsManager.divideMessage(message);
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			for (int i=0; i<parts.size();i++) {
				Intent intent = new Intent(SENT);
				intent.putExtra("testo_ok", testoOk);
				intent.putExtra("testo_errore", testoErrore);
				// Every part uses request code 0 and the same action, and PendingIntent matching
				// ignores extras, so all parts share one PendingIntent whose extras
				// FLAG_UPDATE_CURRENT refreshes; the texts reach the receiver whichever part
				// reports.
				PendingIntent pendingSentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				sentIntents.add(pendingSentIntent);
			}
			smsManager.sendMultipartTextMessage(TINGAHELP_NUMBER, null, parts, sentIntents, null);
		} else {
			String testoOk = context.getString((resourceOk == 0?R.string.operazione_effettuata:resourceOk));
			String testoErrore = context.getString((resourceErrore == 0?R.string.sms_invio_errore:resourceErrore)); 			
			Intent intent = new Intent(SENT);
			intent.putExtra("testo_ok", testoOk);
			intent.putExtra("testo_errore", testoErrore);
			PendingIntent pendingSentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			smsManager.sendTextMessage(TINGAHELP_NUMBER, null, message, pendingSentIntent, null);
		}
		
		// The anonymous receiver keeps its own counters: inviatoOk is ANDed with each part's
		// result code, so one failed part makes the whole send fail, and the receiver unregisters
		// itself once the last expected broadcast has arrived.
		context.registerReceiver(new BroadcastReceiver(){
			int partiRicevute = 0;
			boolean inviatoOk = true;
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	inviatoOk &= this.getResultCode() == Activity.RESULT_OK;
		    	if (++partiRicevute < numeroParti)
		    		return;
		    	context.unregisterReceiver(this);
		    	// dismissDialog throws IllegalArgumentException when the dialog is not showing;
		    	// that case is ignored so the outcome is still reported.
		    	try {
		    		((Activity)context).dismissDialog(WAITING_SEND_SMS_DIALOG_ID); // messaggio di invio
		    	} catch (IllegalArgumentException e) { 
		    		
		    	}
		        // With a Handler the outcome text is posted as a Message; without one it is shown
		        // as a Toast and, on success, the activity is finished.
		        if (myHandler != null) {
		        	if (inviatoOk) { 
		        		TingaUtil.inviaMsgHandlerStatico(intent.getStringExtra("testo_ok"), myHandler);
		        	} else {
		        		TingaUtil.inviaMsgHandlerStatico(intent.getStringExtra("testo_errore"), myHandler);
		        		if (buttonInvio != null) 
		        			buttonInvio.setEnabled(true);
		        	}
		        } else {
			        if (inviatoOk) { 
			        	Toast.makeText(context, intent.getStringExtra("testo_ok"), Toast.LENGTH_LONG).show();
			        	((Activity)context).finish();
			        } else {
			        	Toast.makeText(context, intent.getStringExtra("testo_errore"), Toast.LENGTH_LONG).show();
		        		if (buttonInvio != null) 
		        			buttonInvio.setEnabled(true);
			        }
		        }
		    }
		}, new IntentFilter(SENT));
	}
	
	/**
	 * Writes the event topic, rid, title and end date into userinfo so the grid can show them
	 * without a server call. A topicId of "0" also clears the subscribed-event es_* fields and the
	 * four meeting points nome_p_1..4 and coord_p_1..4; any other topic leaves those untouched.
	 */
	static void aggiornaEventoInTabellaUtente(Context context, String topicId, String rid, String titoloEvento, String dataFineEvento) {
		// Aggiorno i dati generali dell'evento in tabella userinfo, 
		// così posso velocemente stamparli sulla tabella delle attività dell'utente
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String addSql = "";
		// elimino eventuali punti di incontro 
		if (topicId.equals("0")) {
			addSql += ", es_titolo = '', es_topic_id = '0', es_rid = '0', es_data_fine = '0'";
			for (int i=1; i<5; i++) {
				addSql += ", nome_p_"+i+" = ''";
				addSql += ", coord_p_"+i+" = ''";
			}
		}
		
		// Only the title is escaped, by doubling single quotes for the SQL literal: l'evento
		// becomes l''evento.
		String sql = "UPDATE userinfo SET topic_id_evento = '"+topicId+"', rid_evento = '"+rid+"', titolo_evento = '"+titoloEvento.replace("'", "''")+"'"+addSql;
		sql += ", data_fine_evento = '"+dataFineEvento+"'";
		sql += " WHERE _id = '1';";
		db.execSQL(sql);
		db.close();
	}
	
	/**
	 * Compares YYYYMMDD strings; since both sides have eight digits, text order matches date
	 * order. Both bounds are inclusive, so an event starting and ending today counts as in
	 * progress.
	 */
	static boolean isEventoInCorso(String dataInizio, String dataFine) {
		return ( (dataYYYYMMDD().compareTo(dataInizio) >= 0) && (dataYYYYMMDD().compareTo(dataFine) <= 0) );
	}
	
	/**
	 * Builds the yes/no dialog without showing it; only yes logs out, which clears the credentials
	 * and opens Blank, and confirms with a short toast. No just closes the dialog.
	 */
	static Dialog creaAlertLogout(final Activity activity) {
    	Dialog dialog = null;
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.alert_conferma_titolo);
        builder.setMessage(R.string.alert_conferma_msg_logout);
        builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               logout(activity);
               Toast.makeText(activity, R.string.logout_effettuato, Toast.LENGTH_SHORT).show();
           }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	
           }
        });
        dialog = builder.create();
        
    	return dialog;
    }
	
	/**
	 * Dispatches the ids added by onCreateOptionsMenuGenerico (0 Preferenze, 3 status, 4 home) and
	 * onPrepareOptionsMenuGenerico (1 login, 2 logout); it returns true even for an id it does not
	 * handle.
	 */
	static boolean onOptionsItemSelectedGenerico(MenuItem item, Activity activity) {
        if (item.getItemId() == 0) {
            Intent intent = new Intent(activity, Preferenze.class); // creo l'intento
            activity.startActivity(intent); // start dell'intento    
        }
        if (item.getItemId() == 1) {
            Intent intent = new Intent(activity, Login.class); // creo l'intento
            activity.startActivity(intent); // start dell'intento
        } else if (item.getItemId() == 2) {
        	creaAlertLogout(activity).show();
        } else if (item.getItemId() == 3) {
            Intent intent = new Intent(activity, StatusPosizioniInvio.class); // creo l'intento
            activity.startActivity(intent); // start dell'intento
        } else if (item.getItemId() == 4) {
            Intent intent = new Intent(activity, HomePage.class); // creo l'intento
            activity.startActivity(intent); // start dell'intento
    	}
        
        return true;
	}
	
	/**
	 * Runs before each menu display: both auth items are removed (removing an absent id does
	 * nothing) and exactly one is added back, login when userinfo has no username and logout
	 * otherwise, so the menu never shows both.
	 */
	static boolean onPrepareOptionsMenuGenerico(Menu menu, Activity activity) { 
		menu.removeItem(1); // elimino la voce di login 
		menu.removeItem(2); // elimino la voce di logout
		
		Map<String,String> datiUtente = TingaUtil.leggiTabellaUserinfo(activity);
		if (datiUtente == null) {
			menu.add(0,1,1,R.string.login).setIcon(R.drawable.ic_menu_login);
		} else {
			menu.add(0,2,1,R.string.logout).setIcon(R.drawable.ic_menu_logout);
		}
		
		return true;
	}

	/**
	 * Adds the three fixed items; their ids 0, 3 and 4 must stay in step with
	 * onOptionsItemSelectedGenerico.
	 */
	static boolean onCreateOptionsMenuGenerico(Menu menu, Activity activity) {
		menu.add(0,0,0,R.string.impostazioni).setIcon(R.drawable.ic_menu_impostazioni); // voce di menu impostazioni
		menu.add(0,3,3,R.string.invia_status).setIcon(R.drawable.ic_menu_status); // Invia status posizioni periodiche
		menu.add(0,4,4,R.string.pagina_iniziale).setIcon(R.drawable.ic_menu_home); // torna alla pagina iniziale
		
		return true;
	}

	/**
	 * Blanks username and password and stops periodic position sending in the single userinfo row,
	 * then starts Blank; afterwards leggiTabellaUserinfo(context) returns null because username is
	 * empty.
	 */
	static void logout(Context context) {
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("UPDATE userinfo SET username = '', password = '', invia_posizioni_periodiche = 0 WHERE _id = '1';");
		db.close();
		
		// richiamo la pagina Blank 
		Intent intent = new Intent(context, Blank.class);
		context.startActivity(intent); 
	}
	
	/**
	 * Shows the clickable not-logged-in text and hides the grid rows, or the reverse when
	 * attivitaLoggato is true; the activity layout must contain all five referenced views.
	 */
	static void richiediLoginTabellaUtenti(final Activity activity, boolean attivitaLoggato) {
		int tableRowsVis = View.GONE;
		TextView testoLogin = (TextView) activity.findViewById(R.id.testoLogin);
		
		if ( !attivitaLoggato ) { 
			// mostro il testo di login
			testoLogin.setVisibility(View.VISIBLE);
			testoLogin.setText(R.string.login_non_effettuato);
			testoLogin.setOnClickListener(new View.OnClickListener() {                                                    
				public void onClick(View v) {
					Intent intent = new Intent(activity, Login.class);
					activity.startActivity(intent);
				}
			});
		} else {
			testoLogin.setVisibility(View.GONE);
			tableRowsVis = View.VISIBLE;
		}
		
		activity.findViewById(R.id.tableRowTitolo).setVisibility(tableRowsVis);
		activity.findViewById(R.id.tableRow1).setVisibility(tableRowsVis);
		activity.findViewById(R.id.tableRow2).setVisibility(tableRowsVis);
		activity.findViewById(R.id.infoClick).setVisibility(tableRowsVis); 
	}
	
	/**
	 * java.util.Timer fires on its own background thread, so each tick only posts the runnable to
	 * handler and the grid is redrawn on that handler's thread. The caller owns the returned Timer
	 * and has to cancel it to stop the refreshes.
	 */
	static Timer attivaTimerTabellaUtenti(final Handler handler, final Activity activity) {
		final Runnable runnableAggiornaTU = new Runnable() {                                                    
			public void run() {
                // The boolean overload passes a null map, so the row is read again but, unlike the
                // one-argument form, the currently selected info text is kept.
                aggiornaGrigliaUtente(activity, true);
    			DBHelper dbHelper = new DBHelper(activity);
    			SQLiteDatabase db = dbHelper.getWritableDatabase();
    			// time_ultima_lettura records when the grid was last drawn; invioRichiestaHttp
    			// holds back new-MP, nearby-user and new-reply notifications until more than 10
    			// seconds have passed since it.
    			String sql = "UPDATE userinfo SET time_ultima_lettura = '"+time()+"' WHERE _id = '1';";
    			db.execSQL(sql);
    			db.close();
            }
        };
        
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {                                                       
        	public void run() {
                handler.post(runnableAggiornaTU);
            }                                                                
        }, RITARDO_INIZIALE_VISUAL_TABELLA, INTERVALLO_VISUAL_TABELLA);	
        
        return timer;
	}
	
	/**
	 * Returns the first trip row with time_fine = 0, the open trip, as a column-name-to-string
	 * map, or null when there is none; chiudiViaggioSmartphone sets time_fine, so a closed trip no
	 * longer matches.
	 */
	static Map<String,String> datiViaggioAperto(Context context) {
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM viaggi WHERE time_fine = 0", null);
		Map<String,String> risultato = new HashMap<String, String>();
		if (cursor.getCount() >= 1) {
			cursor.moveToFirst();
            String[] nomiColonne = cursor.getColumnNames();
            for (String nome:nomiColonne) {
            	int colIndex = cursor.getColumnIndex(nome); 
				String valore = cursor.getString(colIndex);
                risultato.put(nome, valore);
            }
		} else {
			risultato = null;
		}
		cursor.close();
		db.close();
		return risultato;
	}
	
	/**
	 * Shortcut that treats an empty username as logged out and then returns null.
	 */
	static Map<String,String> leggiTabellaUserinfo(Context context) {
		return leggiTabellaUserinfo(context, false);
	}
    
	/**
	 * Reads every column of userinfo row _id 1 into a name-to-string map; the row is expected to
	 * exist, since moveToFirst is not checked. With ancheNonLoggato false, an empty username
	 * yields null, which callers use as the logged-out test.
	 */
	static Map<String,String> leggiTabellaUserinfo(Context context, boolean ancheNonLoggato) {
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Map<String,String> risultato = new HashMap<String, String>();

        Cursor cursor = db.rawQuery("SELECT * FROM userinfo WHERE _id = 1", null);
        cursor.moveToFirst();
        String[] nomiColonne = cursor.getColumnNames();
        for (String nome:nomiColonne) {
        	int colIndex = cursor.getColumnIndex(nome); 
			String valore = cursor.getString(colIndex);
            risultato.put(nome, valore);
        }
        
        cursor.close();
        db.close();
        if (!ancheNonLoggato && risultato.get("username").equals(""))
            risultato = null;
        
        return risultato;
	}
	
	/*** GESTIONE TABELLA UTENTE ***/
	static Map<String,String> aggiornaGrigliaUtente(final Activity activity) {
		// The one-argument form also clears the selected cell and restores the hint text, unlike
		// the timer-driven refresh.
		infoClickedElement = 0;
    	((TextView)activity.findViewById(R.id.infoClick)).setText(R.string.tabella_attivita_fai_click);
		return aggiornaGrigliaUtente(activity,null);
	}
	
	static Map<String,String> aggiornaGrigliaUtente(final Activity activity, boolean chiamataTimer) {
		return aggiornaGrigliaUtente(activity, null);
	}
	
	/**
	 * Passing a map spares a second database read; null makes the method read userinfo itself.
	 */
	static Map<String,String> aggiornaGrigliaUtente(final Activity activity, Map<String,String> datiUtente) {
		return aggiornaGrigliaUtente(activity, datiUtente, null);
	}
	
	/**
	 * Fills each grid cell from the userinfo map and the open trip, then wires the click,
	 * long-click and info-row handlers. A null map, meaning logged out, only switches the screen
	 * to the login prompt. The listeners capture the values computed here, so they reflect this
	 * refresh until the next one replaces them. Returns the map used, or null.
	 */
	static Map<String,String> aggiornaGrigliaUtente(final Activity activity, Map<String,String> datiUtente, final Handler myHandler) {
		Map<String,String> finalDatiUtente = datiUtente != null ? datiUtente : leggiTabellaUserinfo(activity);
		
		final TextView nuoviMP; 
		final TextView utentiVicini;
		final TextView inViaggio;
		final TextView eventoPresenza;
		final TextView bottaRisposta;
		final TextView syncAttiva;
		final TextView posizioniPeriodiche;
		final TextView smsEmergenza;
		final TextView infoClick;
		
    	if (finalDatiUtente == null) {
    		richiediLoginTabellaUtenti(activity, false);
    	} else {
    		// Aggiornamento dei MP
    		String numNuoviMP = finalDatiUtente.get("nuovo_mp"); 
    		// A count of "0" is greyed out with the off background; any other value is green with
    		// the on background.
    		nuoviMP = (TextView) activity.findViewById(R.id.nuoviMP);
    		nuoviMP.setText("\u2003\u2003"+numNuoviMP); // '\u2003' carattere di spaziatura
    		if (numNuoviMP.equals("0")) {
    			nuoviMP.setTextColor(activity.getResources().getColor(R.color.grigio_chiaro));
    			nuoviMP.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.cella_mp_off));
    		} else {
    			nuoviMP.setTextColor(activity.getResources().getColor(R.color.verde));
    			nuoviMP.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.cella_mp_on));
    		}
    		
    		
    		// The open trip, read once per refresh, drives the trip cell, the position-sending
    		// state and the trip long click, which starts a trip when none is open and ends it
    		// otherwise.
    		final Map<String,String> viaggioAperto = datiViaggioAperto(activity);
    		inViaggio = (TextView) activity.findViewById(R.id.inViaggio);
    		inViaggio.setBackgroundDrawable(activity.getResources().getDrawable(viaggioAperto == null?R.drawable.cella_viaggio_off:R.drawable.cella_viaggio_on));

    		final boolean presenzaEvento = !finalDatiUtente.get("topic_id_evento").equals("0");
    		eventoPresenza = (TextView) activity.findViewById(R.id.eventoPresenza);
    		eventoPresenza.setBackgroundDrawable(activity.getResources().getDrawable(presenzaEvento?R.drawable.cella_presenza_on:R.drawable.cella_presenza_off));

    		// A ber_topic_id other than "0" means a question topic is open; its cell then shows
    		// whether ber_nuove_risposte is nonzero.
    		final boolean apertoTopicBer = !finalDatiUtente.get("ber_topic_id").equals("0");
    		bottaRisposta = (TextView) activity.findViewById(R.id.bottaRisposta);
    		if (apertoTopicBer) {
    			bottaRisposta.setBackgroundDrawable(activity.getResources().getDrawable(finalDatiUtente.get("ber_nuove_risposte").equals("0")? R.drawable.cella_ber_on_nonew:R.drawable.cella_ber_on_new));
    		} else {
    			bottaRisposta.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.cella_ber_off_nonew));
    		}
    		
    		// Sync is treated as enabled when the preference has never been set.
    		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    		final boolean abilitaSyncValue = prefs.getBoolean("abilita_sincronizzazione", true);
    		syncAttiva = (TextView) activity.findViewById(R.id.syncAttiva);
    		syncAttiva.setBackgroundDrawable(activity.getResources().getDrawable(!abilitaSyncValue ? R.drawable.cella_sync_off:R.drawable.cella_sync_on));
    		
    		//se non sta facendo un viaggio con lo smartphone o se è già stata comunicata la partenza del viaggio e la 
    		// sincronizzazione è attiva
    		final boolean inviaPosizioniPeriodiche = ( ( viaggioAperto == null && finalDatiUtente.get("invia_posizioni_periodiche").equals("1") ) || ( viaggioAperto != null ) && abilitaSyncValue && (viaggioAperto.get("comunica_inizio_server").equals("1")) );  
    		// inviaPosizioniPeriodiche, computed just above, groups as A || (B && C && D) because
    		// && binds tighter: it is true with no open trip and invia_posizioni_periodiche "1",
    		// or with an open trip when sync is enabled and comunica_inizio_server is "1". The
    		// first branch ignores the sync preference.
    		posizioniPeriodiche = (TextView) activity.findViewById(R.id.posizioniPeriodiche);
    		// abbiamo un viaggio aperto e l'invio delle posizioni è stato sospeso
    		final boolean invioSospeso = viaggioAperto != null && finalDatiUtente.get("invia_posizioni_periodiche").equals("0");
			if ( invioSospeso )
				posizioniPeriodiche.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.cella_inviopos_sosp));
			else 
				posizioniPeriodiche.setBackgroundDrawable(activity.getResources().getDrawable(inviaPosizioniPeriodiche ? R.drawable.cella_inviopos_on:R.drawable.cella_inviopos_off));
			
			String numUtentiVicini = finalDatiUtente.get("utenti_vicini");
			utentiVicini = (TextView) activity.findViewById(R.id.utentiVicini);
			// The count is replaced by "?" only when positions are not being sent and the stored
			// count is "0"; a nonzero count is shown either way.
			utentiVicini.setText("\u2003\u2003"+((!(inviaPosizioniPeriodiche || !numUtentiVicini.equals("0"))) ? "?":numUtentiVicini) ); // '\u2003' carattere di spaziatura
    		if (numUtentiVicini.equals("0")) {
    			utentiVicini.setTextColor(activity.getResources().getColor(R.color.grigio_chiaro));
    			utentiVicini.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.cella_uv_off));
	    	} else {
    			utentiVicini.setTextColor(activity.getResources().getColor(R.color.verde));
    			utentiVicini.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.cella_uv_on));
    		}
    		
	    	String numeroSmsInviati = finalDatiUtente.get("numero_sms_inviati");
        	// Any option value other than "0" counts as active; the text turns green only if
        	// positions are also being sent.
        	final boolean smsEmergenzaAttivo = !finalDatiUtente.get("opzione_sms_emergenza").equals("0"); 
    		smsEmergenza = (TextView) activity.findViewById(R.id.smsEmergenza);
    		smsEmergenza.setText("SMS: "+numeroSmsInviati);
    		smsEmergenza.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.cella_vuota));
    		smsEmergenza.setTextColor( smsEmergenzaAttivo && inviaPosizioniPeriodiche ? activity.getResources().getColor(R.color.verde) : activity.getResources().getColor(R.color.grigio_chiaro));
	    	
	    	infoClick = (TextView) activity.findViewById(R.id.infoClick);
	    	
	    	// One click shows the cell's explanation in infoClick and records its number (1 to 8)
	    	// in infoClickedElement; clicking the same cell again is caught by secondClick, which
	    	// restores the hint instead.
	    	nuoviMP.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			        if (!secondClick(infoClick,(short) 1)) {
			        	infoClickedElement = 1;
				    	infoClick.setText(R.string.tabella_attivita_mp_click);
			        }
			    }
			});
	    	utentiVicini.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			        if (!secondClick(infoClick,(short) 2)) {
			        	infoClickedElement = 2;
			        	if ( numUtentiVicini.equals("0") ) {
				    		if (!inviaPosizioniPeriodiche)
				    			infoClick.setText(R.string.tabella_attivita_utenti_vicini_no_invio_posizioni);
				    		else
				    			infoClick.setText(R.string.tabella_attivita_utenti_vicini_nessuno);
				    	} else 
				    		infoClick.setText(R.string.tabella_attivita_utenti_vicini);
			        }
			    }
			});  
	    	
    		inViaggio.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			        if (!secondClick(infoClick,(short) 3)) {
			        	infoClickedElement = 3;
				    	if (viaggioAperto == null)
				    		infoClick.setText(R.string.tabella_attivita_viaggio_nessuno);
				    	else {
				    		if ( viaggioAperto.get("comunica_inizio_server").equals("0") )
					    		infoClick.setText(String.format(activity.getResources().getString(R.string.tabella_attivita_viaggio_attivo), viaggioAperto.get("titolo"), activity.getResources().getString(R.string.tabella_attivita_viaggio_non_condiviso)));
				    		else {
					    		String[] opzioniCondivisioneViaggio = activity.getResources().getStringArray(R.array.opzioniCondivisioneViaggio);
				    			short opzionePrivacy = Short.parseShort(viaggioAperto.get("privacy_on"));
				    			// Maps privacy_on to the array position: 1 and 2 swap, any other
				    			// value is used as is; for example privacy_on 1 shows
				    			// opzioniCondivisioneViaggio[2].
				    			short opzionePrivacyIndex = opzionePrivacy == 1 ? 2 : ( (opzionePrivacy == 2) ? 1 : opzionePrivacy );
					    		infoClick.setText(String.format(activity.getResources().getString(R.string.tabella_attivita_viaggio_attivo), viaggioAperto.get("titolo"), opzioniCondivisioneViaggio[opzionePrivacyIndex]) );
				    		}
				    	}
				    }
			    }
			});
    		
    		eventoPresenza.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) { 
			        if (!secondClick(infoClick,(short) 4)) {
			        	infoClickedElement = 4;
				    	if (presenzaEvento) {
				    		// An event id without a stored title yet shows the still-syncing text.
				    		if (finalDatiUtente.get("titolo_evento").equals(""))
				    			infoClick.setText(R.string.dati_in_sincronizzazione);
				    		else
					    		infoClick.setText(String.format(activity.getResources().getString(R.string.tabella_attivita_presenza_evento), finalDatiUtente.get("titolo_evento")));
				    	} else 
				    		infoClick.setText(R.string.tabella_attivita_presenza_nessuno);
			    	}
			    }
			});
    		
    		bottaRisposta.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			        if (!secondClick(infoClick,(short) 5)) {
			        	infoClickedElement = 5;
				    	if (apertoTopicBer){
				    		if (finalDatiUtente.get("ber_nuove_risposte").equals("0"))
				    			infoClick.setText(String.format(activity.getResources().getString(R.string.tabella_attivita_topic_ber), finalDatiUtente.get("ber_topic_title")));
				    		else 
				    			infoClick.setText(R.string.tabella_attivita_topic_ber_nuove_risposte);
				    	}
				    	else 
				    		infoClick.setText(R.string.tabella_attivita_topic_ber_nessuno);
				    }
			    }
			});
    		
    		syncAttiva.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
			        if (!secondClick(infoClick,(short) 6)) {
			        	infoClickedElement = 6;
				    	if (abilitaSyncValue) {
							// syncValues and syncNames are parallel arrays: the stored interval,
							// default "300", is located in the first and its label taken from the
							// same position of the second.
							String intervalloConnessione = prefs.getString("syncTime", "300");
            				String[] syncValues = activity.getResources().getStringArray(R.array.syncValues);
            				int index = Arrays.asList(syncValues).indexOf(intervalloConnessione);
            				String[] syncNames = activity.getResources().getStringArray(R.array.syncNames);
            				infoClick.setText(String.format(activity.getString(R.string.tabella_attivita_sincronizzazione_attiva), syncNames[index]));
						} else {
			    			infoClick.setText(R.string.tabella_attivita_sincronizzazione_non_attiva);
						}
    				}
    			}
    		});
    		
    		posizioniPeriodiche.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
                    if (!TingaUtil.secondClick(infoClick, (short) 7)) {  
                        infoClickedElement = 7;
                        if (invioSospeso)
                            infoClick.setText(R.string.tabella_attivita_invio_posizioni_sospeso);
                        else {
                            // Same parallel-array lookup for the position interval, using
                            // rilevaPosizioniValue and rilevaPosizioniText.
                            String rilevaPosizioni = prefs.getString("rilevaPosizioni", "300");
                            String[] rilevaPosizioniValue = activity.getResources().getStringArray(R.array.rilevaPosizioniValue);
                            int index = Arrays.asList(rilevaPosizioniValue).indexOf(rilevaPosizioni);
                            String[] rilevaPosizioniText = activity.getResources().getStringArray(R.array.rilevaPosizioniText);
                            
                            // An open trip not yet communicated to the server gets the phone-trip
                            // text, without privacy or last-send details.
                            if (viaggioAperto != null && viaggioAperto.get("comunica_inizio_server").equals("0")) {
                                infoClick.setText(String.format(activity.getString(R.string.tabella_attivita_invio_posizioni_attiva_viaggio_smartphone), rilevaPosizioniText[index]));
                            } else {
                                String infoUltimaPosizioneInviata = "";
                                if (inviaPosizioniPeriodiche) { 
                                    String[] opzioniCondivisioneViaggio = activity.getResources().getStringArray(R.array.opzioniCondivisioneViaggio);
                                    short opzionePrivacy = Short.parseShort(finalDatiUtente.get("privacy_on"));
                                    short opzionePrivacyIndex = opzionePrivacy == 1 ? 2 : (opzionePrivacy == 2 ? 1 : opzionePrivacy);
                                    long timeUltimaPosizioneInviata = Long.parseLong(finalDatiUtente.get("time_ultima_posizione_inviata"));
                                    if (timeUltimaPosizioneInviata != 0) {
                                        Calendar cal = Calendar.getInstance();
                                        // time_ultima_posizione_inviata is stored in seconds, as
                                        // time() returns, so it is multiplied by 1000 for
                                        // Calendar; 0 means nothing has been sent and adds no
                                        // line.
                                        cal.setTimeInMillis(timeUltimaPosizioneInviata*1000);
                                        SimpleDateFormat df = new SimpleDateFormat("", Locale.getDefault());
                                        // The localized word between time and date is quoted so
                                        // SimpleDateFormat prints it literally instead of reading
                                        // its letters as pattern symbols.
                                        df.applyPattern("H:mm '"+activity.getString(R.string.del)+"' dd/MM/yyyy");
                                        infoUltimaPosizioneInviata = "\n"+activity.getString(R.string.ultima_posizione_inviata)+" "+df.format(cal.getTime());
                                    }
                                    if (viaggioAperto != null)
                                        infoClick.setText(String.format(activity.getString(R.string.tabella_attivita_invio_posizioni_attiva_viaggio), rilevaPosizioniText[index], opzioniCondivisioneViaggio[opzionePrivacyIndex], infoUltimaPosizioneInviata));
                                    else
                                        infoClick.setText(String.format(activity.getString(R.string.tabella_attivita_invio_posizioni_attiva), rilevaPosizioniText[index], opzioniCondivisioneViaggio[opzionePrivacyIndex], infoUltimaPosizioneInviata));
                                } else 
                                    infoClick.setText(R.string.tabella_attivita_invio_posizioni_non_attiva);
                            }
                        }
                    }
			    }
			});
    		
    		smsEmergenza.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			        if (!secondClick(infoClick,(short) 8)) {
			        	infoClickedElement = 8;
			        	if (inviaPosizioniPeriodiche){
				        	if (smsEmergenzaAttivo){
				        		// The option number indexes spinnerSmsEmergenzaText directly, the
				        		// same value impostaInvioSmsEmergenza stored.
				        		short opzioneSms = Short.parseShort(finalDatiUtente.get("opzione_sms_emergenza"));
				        		String[] opzioneSmsEmergenza = activity.getResources().getStringArray(R.array.spinnerSmsEmergenzaText);
			    				infoClick.setText(String.format(activity.getString(R.string.tabella_attivita_invio_sms_emergenza_attivo), opzioneSmsEmergenza[opzioneSms]));
				        	} else 
			    				infoClick.setText(R.string.tabella_attivita_invio_sms_emergenza_non_attivo);
				        } else 
			    			infoClick.setText(R.string.tabella_attivita_invio_sms_emergenza_no_posizioni_periodiche);
			        }
			    }
			});
    		
    		TextView eventoSottoscritto = (TextView) activity.findViewById(R.id.eventoSottoscritto);
    		// The subscribed-event line appears only when es_topic_id is not "0"; its long click
    		// goes to LongClickEventoSottoscritto with the current map and handler.
    		if (!finalDatiUtente.get("es_topic_id").equals("0")) {
    			eventoSottoscritto.setVisibility(View.VISIBLE);
	    		eventoSottoscritto.setText(String.format(activity.getString(R.string.tabella_attivita_evento_odierno), finalDatiUtente.get("es_titolo")));
		    	
	    		eventoSottoscritto.setOnLongClickListener(new LongClickEventoSottoscritto(finalDatiUtente, activity, myHandler));
    		} else 
    			eventoSottoscritto.setVisibility(View.GONE);
			
			infoClick.setOnLongClickListener(new View.OnLongClickListener() {
			    public boolean onLongClick(View v) {
			    	// Long-pressing the info row repeats the long click of whichever cell was last
			    	// selected, via infoClickedElement; with 0 nothing happens but the press is
			    	// still consumed.
			    	switch (infoClickedElement) {
			    		case 1:
			    			nuoviMP.performLongClick();
			    			break;
			    		case 2:
			    			utentiVicini.performLongClick();
			    			break;
			    		case 3:
			    			inViaggio.performLongClick();
			    			break;
			    		case 4:
			    			eventoPresenza.performLongClick();
			    			break;
			    		case 5:
			    			bottaRisposta.performLongClick();
			    			break;
			    		case 6:
			    			syncAttiva.performLongClick();
			    			break;
			    		case 7:
			    			posizioniPeriodiche.performLongClick();
			    			break;
			    		case 8:
			    			smsEmergenza.performLongClick();
			    			break;
			    		default:
			    			break;
			    	}

			    	return true;
			    }
			});
			
			nuoviMP.setOnLongClickListener(new View.OnLongClickListener() {
			    public boolean onLongClick(View v) {
			        // Each long click opens its destination and then clears the selection, so the
			        // info row returns to its hint.
			        activity.startActivity(TingaUtil.creaIntentMp());
			        resettaInfoClick(infoClick);
			        return true;
			    }
			});  
			
			utentiVicini.setOnLongClickListener(new View.OnLongClickListener() {
			    public boolean onLongClick(View v) {
			    	activity.startActivity(new Intent(activity, UtentiViciniRicerca.class));
			        resettaInfoClick(infoClick);
			        return true;
			    }
			});  
			
			inViaggio.setOnLongClickListener(new View.OnLongClickListener() {
			    public boolean onLongClick(View v) {
			    	if (viaggioAperto == null)
			    		activity.startActivity(new Intent(activity, ViaggioInizia.class));
			    	else
			    		activity.startActivity(new Intent(activity, ViaggioTermina.class));
			        resettaInfoClick(infoClick);
			        return true;
			    }
			});  
			
			eventoPresenza.setOnLongClickListener(new LongClickEventoPresenza(presenzaEvento, finalDatiUtente, activity, infoClick, myHandler));  
			
			bottaRisposta.setOnLongClickListener(new View.OnLongClickListener() {
			    public boolean onLongClick(View v) {
			    	// With an open topic, ber_nuove_risposte is zeroed before the browser opens,
			    	// so the next refresh shows the no-new icon; without one, the BottaRisposta
			    	// activity opens instead.
			    	if (apertoTopicBer) {
			    		// segno che le nuove risposte sono state lette
			    		DBHelper dbHelper = new DBHelper(activity);
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						db.execSQL("UPDATE userinfo SET ber_nuove_risposte = 0 WHERE _id = '1';");
						db.close();
					    // apro il topic nel browser
				    	String url = MOTOCLUB_URL+"modules.php?name=Forums&file=viewtopic&t="+finalDatiUtente.get("ber_topic_id")+"&view=newest";
				        activity.startActivity(TingaUtil.creaIntentUrl(url));
			        } else 
			        	activity.startActivity(new Intent(activity, BottaRisposta.class));
		        	resettaInfoClick(infoClick);
			        return true;
			    }
			});  
			
			syncAttiva.setOnLongClickListener(new LongClickSyncAttiva(abilitaSyncValue, activity, infoClick));  
			
			posizioniPeriodiche.setOnLongClickListener(new View.OnLongClickListener() {
			    public boolean onLongClick(View v) {
			    	activity.startActivity(new Intent(activity, PosizioniPeriodiche.class));
		        	resettaInfoClick(infoClick);
			        return true;
			    }
			});  
			
			smsEmergenza.setOnLongClickListener(new LongClickSmsEmergenza(inviaPosizioniPeriodiche, smsEmergenzaAttivo, activity, infoClick));  
			
			// tolgo le notifiche
			NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			// The MP, nearby-users and new-reply notifications are removed whenever a logged-in
			// grid is drawn, timer refreshes included; the cancelled-topic and generic
			// notifications are left.
			notificationManager.cancel(TingaUtil.ID_NOTIFICA_MP);
			notificationManager.cancel(TingaUtil.ID_NOTIFICA_UTENTI_VICINI);
			notificationManager.cancel(TingaUtil.ID_NOTIFICA_BOTTA_RISPOSTA);
    	}
    	
    	return finalDatiUtente;
	}
	/*** FINE GESTIONE TABELLA UTENTE ***/
	
	static void tabellaRaggiungiPI(final Activity activity, short numeroPuntiIncontro, final Map<String,String> datiUtente) {
		// Lists the non-empty meeting-point names among nome_p_1..nome_p_4 and opens the chosen
		// one's coord_p value as a Google Maps query. numeroPuntiIncontro sizes both arrays, so it
		// must equal the number of non-empty names.
		final AlertDialog.Builder builderIncontro = new AlertDialog.Builder(activity);
		final String[] arrayPunti = new String[numeroPuntiIncontro];
		final Short[] arrayPuntiCorrispondenze = new Short[numeroPuntiIncontro];
		short j = 0; 
		// arrayPuntiCorrispondenze maps list position back to point number: with names only at 1
		// and 3, the arrays are [n1, n3] and [1, 3], so choosing the second item opens coord_p_3.
		for (short i=1; i<5; i++) { 
			if (!datiUtente.get("nome_p_"+i).equals("")) {
				arrayPunti[j] = datiUtente.get("nome_p_"+(i));
				arrayPuntiCorrispondenze[j] = i;
				j++;
			}
		}
		builderIncontro.setTitle(R.string.raggiungi_punto);					
		builderIncontro.setItems(arrayPunti, new DialogInterface.OnClickListener() {					    
		    public void onClick(DialogInterface dialogPI, int selectedItemPI) {  
					short elementoSelezionato = arrayPuntiCorrispondenze[selectedItemPI];
					String latlng = datiUtente.get("coord_p_"+elementoSelezionato);
					String url = GMAPS_BASE_URL+"maps?q="+latlng;
					activity.startActivity(TingaUtil.creaIntentUrl(url));
					dialogPI.dismiss();
		    }
		});
		builderIncontro.show();
	}
	
	/**
	 * Clears the shared selection and restores the hint text; called after every long click that
	 * navigates away.
	 */
	static void resettaInfoClick(TextView infoClick) {
    	infoClickedElement = 0;
    	infoClick.setText(R.string.tabella_attivita_fai_click);
	}
	
	/**
	 * Returns true, after resetting the selection and hint, when the clicked cell is already the
	 * selected one; callers then skip setting their own text, so a second click toggles the
	 * explanation off.
	 */
	static boolean secondClick(TextView infoClick, short thisInfoClickedElement) {
    	boolean cliccatoDueVolte = false;
		if ( infoClickedElement == thisInfoClickedElement ) {
        	infoClickedElement = 0;
        	infoClick.setText(R.string.tabella_attivita_fai_click);
        	cliccatoDueVolte = true;
        }
		return cliccatoDueVolte;
    }
    
    /**
     * month is zero-based as in Calendar, hence the +1; single digits are zero-padded, so month 2,
     * day 5 of year Y gives Y followed by "0305".
     */
    static String dataYYYYMMDD(int year, int month, int day) {
    	String sDay = "" + (day);
		String sMonth = "" + (month+1);
		// conversione nel formato YYYYMMDD
		sMonth = ((sMonth.length() == 1)?("0"+sMonth):sMonth);
		sDay = ((sDay.length() == 1)?("0"+sDay):sDay);

		return "" + year + sMonth + sDay;
    }
    
	/**
	 * Strips the fixed prefix and suffix and splits on "+to:": prefix + "A+to:B+to:C" + suffix
	 * gives [A, B, C]. A URL that is exactly prefix plus suffix yields null rather than an empty
	 * array.
	 */
	static String[] creaArrayPuntiUrlItinerario(String url) {
		String urlPulito = url.replace(ITINERARI_URL_INI,"").replace(ITINERARI_URL_END,"");
		String[] arrayPuntiItinerario = !urlPulito.equals("") ? urlPulito.split("\\+to:") : null;
		return arrayPuntiItinerario;
	}

    /**
     * Opens the forum's private-messages page through a plain view intent.
     */
    static Intent creaIntentMp() {
    	return creaIntentUrl(MOTOCLUB_URL+"modules.php?name=Private_Messages#top");
    }

    /**
     * Topic pages follow the pattern t<id>s.html under the forum base, e.g. id 42 gives t42s.html.
     */
    static Intent creaIntentTopic(String topicId) {
    	String url = MOTOCLUB_URL+"t"+topicId+"s.html";                        
        return creaIntentUrl(url);
    }
    
    /**
     * Plain ACTION_VIEW intent on the parsed URL; the system picks the app that handles it.
     */
    static Intent creaIntentUrl(String url) {
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setData(Uri.parse(url));
    	return intent;
    }
    
    // Gestore per la maggior parte delle risposte 
    static final ResponseHandler<String> handlerSemplice = new ResponseHandler<String>() {
        // Reads the whole response body in 1 KB chunks and decodes it with the platform default
        // charset; it does not trim, so invioRichiestaHttp trims the result itself.
        public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException, ConnectTimeoutException {
            InputStream content = response.getEntity().getContent();
            int read;
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ( (read = content.read(buffer)) != -1 ) {
                baos.write(buffer,0,read);
            }
            content.close();
            String tmpResult = new String(baos.toByteArray());
            
            return tmpResult;
        }
    };  
    
    /**
     * Wraps a bare Handler in a fresh ParamRichiestaSync so both overloads share one sending path.
     */
    static void inviaMsgHandlerStatico(String message , Handler myHandler) { 
    	ParamRichiestaSync paramRichiestaSync = new ParamRichiestaSync();
    	paramRichiestaSync.handler = myHandler;
    	inviaMsgHandlerStatico(message, paramRichiestaSync);
    }
    
    /**
     * Sends the text as Message.obj; the handler's own looper delivers it, so a worker thread can
     * use this to reach the handler's thread.
     */
    static void inviaMsgHandlerStatico(String message, ParamRichiestaSync paramRichiestaSync ) { 
    	Handler myHandler = paramRichiestaSync.handler;
    	Message messageToSend = myHandler.obtainMessage();
    	messageToSend.obj = message;
    	myHandler.sendMessage(messageToSend);
    }
    
    // Gestore inviaMsgHandler usato da sendHttpRequest()
    private Handler newHandler;
    /**
     * Instance counterpart of inviaMsgHandlerStatico, used by sendHttpRequest and its response
     * handler.
     */
    public void inviaMsgHandler(String message , Handler myHandler ) { 
    	Message newMessage = myHandler.obtainMessage();
    	newMessage.obj = message;
    	myHandler.sendMessage(newMessage);
    }
    // Gestore per le richieste asincrone usato da sendHttpRequest()
    private final ResponseHandler<String> myResponseHandler = new ResponseHandler<String>() {
        // Same body reading as handlerSemplice, but the text is trimmed and forwarded to
        // newHandler here, so sendHttpRequest ignores execute's return value. newHandler is read
        // when the response arrives, so it is whichever handler the latest sendHttpRequest call on
        // this instance stored.
        public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException, ConnectTimeoutException {
                InputStream content = response.getEntity().getContent();
                int read;
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ( (read = content.read(buffer)) != -1 ) {
                        baos.write(buffer,0,read);
                }
                content.close();
                String tmpResult = new String(baos.toByteArray()).trim();
                inviaMsgHandler(tmpResult , newHandler );                
                return tmpResult;
        }
    };  
    
    /**
     * Adds the user_app credential taken from the stored userinfo row; nothing is added when
     * logged out.
     */
    public static void aggiungiParametroPostAutenticazione(List<NameValuePair> postParameters, Context context) {
    	aggiungiParametroPostAutenticazione(postParameters, null, null, context);
    }
    
    /**
     * A missing or empty username or hash falls back to userinfo; if that is logged out too, no
     * parameter is added and the request goes without credentials. The value is base64 of
     * username:hash with the hash passed through unchanged, so the stored password column serves
     * as an MD5 already.
     */
    public static void aggiungiParametroPostAutenticazione(List<NameValuePair> postParameters, String username, String passwordMD5, Context context) {
    	boolean autenticato = true;
    	if ( username == null || passwordMD5 == null || username.equals("") || passwordMD5.equals("") ) {
    		Map<String,String> datiUtente = leggiTabellaUserinfo(context);
    		if (datiUtente != null) {
	    		username = datiUtente.get("username");
	    		passwordMD5 = datiUtente.get("password");
    		} else 
    			autenticato = false;
    	}
    	
    	if (autenticato) {
    		String mini_pwd = creaStringaAutenticazioneMD5(username, passwordMD5);
    		postParameters.add(new BasicNameValuePair("user_app", mini_pwd));
    	}
    }

    public static void aggiungiParametroPost(List<NameValuePair> postParameters, String key, String value) {
    	postParameters.add(new BasicNameValuePair(key, value));
    }
	  
	/**
	 * Turns a YYYYMMDD string into DD/MM: characters from index 6 are the day and 4 to 5 the
	 * month, e.g. Y followed by "0305" gives 05/03.
	 */
	public static String mostraDataBreve(String dataNumerica) {
		return dataNumerica.substring(6)+"/"+dataNumerica.substring(4,6);
	}
    
    /**
     * Hashes the plain password first, while creaStringaAutenticazioneMD5 takes an already hashed
     * one; both give base64 of username:hash.
     */
    public static String creaStringaAutenticazione(String username, String password) {
    	return TingaUtil.base64Encode(username+":"+TingaUtil.md5(password));	
    }
    
    public static String creaStringaAutenticazioneMD5(String username, String md5Password) {
    	return TingaUtil.base64Encode(username+":"+md5Password);	
    }

    /**
     * Encodes the UTF-8 bytes; Base64.DEFAULT wraps long output and ends it with a newline, and
     * that newline is part of the returned value.
     */
    public static String base64Encode(String text) {
        byte [] data = null;
  		
        try {
          data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
  			
        }
        
        String base64 = Base64.encodeToString(data, Base64.DEFAULT);
        return base64;
    }

    /**
     * Returns the MD5 of input's bytes in the platform default charset as 32 lowercase hex digits,
     * each byte written high nibble first: byte 0x3C gives "3c". Returns null if MD5 is
     * unavailable.
     */
    public static String md5(String input) {
    	String result = null;
    	try {
    		MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
    		digest.reset();
    		digest.update(input.getBytes());
    		byte[] a = digest.digest();
    		int len = a.length;
    		// Capacity len << 1 = 32 characters, two per digest byte.
    		StringBuilder sb = new StringBuilder(len << 1);
    		for (int i = 0; i < len; i++) {
    			sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
    			sb.append(Character.forDigit(a[i] & 0x0f, 16));
    		}
    		result = sb.toString();
    	} catch (NoSuchAlgorithmException e) {
    		
    	}
    	return result;
    }
    
    /**
     * Shows a server reply in the activity and returns the rows given to the list, or null when no
     * list is built. Replies shorter than 5 characters are response codes, JSON arrays of objects
     * become a ListView through SimpleAdapter, and anything else is shown as raw text.
     */
    static List<? extends Map<String,?>> stampaRisultati(String tmpResult, Activity activity, String[] keys, int[] views, int layoutRiga, String[] arrayCampiJSON) {
    	List<? extends Map<String,?>> listaRisultati = null;
    	
    	if (tmpResult.length() < 5) {
			activity.setContentView(R.layout.risultati_testo);
			TextView outputView = (TextView) activity.findViewById(R.id.outputView);
			// Brackets are stripped, so a code sent as "[3]" is looked up as "3"; an unknown code
			// shows the reply unchanged.
			String resultPulito = tmpResult.replace("[","").replace("]","");
    		String testoRisposta = rilevaTestoDaCodiceRisposta(resultPulito, activity);
    		outputView.setText( testoRisposta != null ? testoRisposta : tmpResult );
		} else {
    		// Only replies starting with [{ are parsed; a parse failure shows the JSON error text
    		// instead of a list.
    		if (tmpResult.length() > 3 && tmpResult.substring(0, 2).equals("[{")) {
    			listaRisultati = convertiElaboraJSON(tmpResult,activity, arrayCampiJSON);
    			if (listaRisultati != null) {
	    			activity.setContentView(R.layout.risultati_elenco);
	    			SimpleAdapter simpleAdapter = new SimpleAdapter(activity, listaRisultati, layoutRiga, keys, views);
	    			ListView listView = (ListView) activity.findViewById(R.id.arrayList);
	    			listView.setAdapter(simpleAdapter);
	    			activity.registerForContextMenu(listView);
	    			// Rows expand only when the keys include descrizione; descriptions of 2
	    			// characters or fewer never toggle, matching convertiElaboraJSON, which sets
	    			// the arrow only above 2 characters.
	    			if (Arrays.asList(keys).contains("descrizione"))
	    				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    		        // Toggles the description and swaps the arrow between freccia_sx when
		    		        // collapsed and freccia_giu when expanded.
		    		        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		    		        	TextView descrizioneUscita = (TextView) view.findViewById(R.id.descrizione);
		    		        	if (descrizioneUscita.getText().length()>2) {
			    		        	ImageView espandiDescrizione = (ImageView) view.findViewById(R.id.espandiDescrizione);
			    		        	if (descrizioneUscita.getVisibility() == View.VISIBLE) {
			    		        		descrizioneUscita.setVisibility(View.GONE);
				    		        	espandiDescrizione.setImageResource(R.drawable.freccia_sx); 
			    		        	} else {
			    		        		descrizioneUscita.setVisibility(View.VISIBLE);
				    		        	espandiDescrizione.setImageResource(R.drawable.freccia_giu);
			    		        	}
			    		        }
		    		        } 
		    		    });
    			} else {
    				activity.setContentView(R.layout.risultati_testo);
    				TextView outputView = (TextView) activity.findViewById(R.id.outputView);
    				outputView.setText(R.string.errore_decodifica_JSON);
    			}
    		} else {
    			activity.setContentView(R.layout.risultati_testo);
    			TextView outputView = (TextView) activity.findViewById(R.id.outputView);
    			outputView.setText(tmpResult);
    		}
    	}
    	
    	return listaRisultati;
    }
    
    /**
     * Builds YYYYMMDD arithmetically: month 3, day 7 of year Y gives Y*10000 + 307, printed as
     * Y0307. For four-digit years the result has eight digits, matching dataYYYYMMDD(int,int,int).
     */
    static String dataYYYYMMDD() {
    	Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH)+1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        
        return "" + (year*10000+month*100+day);
    }
    
    // secondi
    static long time() {
      // Seconds since the epoch; the time columns written in this class (time_fine,
      // time_comunicazione, time_ultima_lettura, time_ultima_posizione_inviata) all use this unit.
      return System.currentTimeMillis()/1000L;
    }
    
  /**
   * Options bag for invioRichiestaHttp: flags choose which merging, notification and message steps
   * run, page flags select page-specific handling, and the string fields carry values those steps
   * need. A fresh instance sends no notifications, shows no dialog, logs out on a -2 reply and
   * advances time_comunicazione on a successful merge.
   */
  public static class ParamRichiestaSync {
    	// opzioni 
    	public boolean mostraDialog = false;
    	/**
    	 * aggiornaDbLoginErrato logs out on a -2 reply. inviaNotifiche gates all notifications,
    	 * and the two abilita flags further gate the count comparisons for MP and nearby users.
    	 */
    	public boolean aggiornaDbLoginErrato = true;
    	public boolean inviaNotifiche = false;
    	public boolean abilitaVibrazione = false;
    	public boolean abilitaNotificheMp = false;
    	public boolean abilitaNotificheUtentiVicini = false;
    	
    	// pagina per il comportamento
    	public boolean paginaLogin = false;
    	/**
    	 * Handling paginaBottaRisposta sets aggiornaTimeComunicazione to false on this object, so
    	 * an instance reused after such a call keeps that flag false.
    	 */
    	public boolean paginaBottaRisposta = false;
    	public boolean paginaInvioDatiTracking = false;
    	public boolean aggiornaTimeComunicazione = true;
    	public boolean aggiornaTimeUltimaPosizioneInviata = false;
    	
    	// handler notifica di risposta
    	public Handler handler = null; 
    	
    	// valori variabili
    	public String timeInizio = "0";
    	/**
    	 * timeInizio and timeFine bound the tracking rows deleted after a successful upload with
    	 * paginaInvioDatiTracking; an empty uriSuoneria means no sound; testoAlternativoCodice1
    	 * replaces the success message; titoloTopic is stored when the server reports no existing
    	 * title.
    	 */
    	public String timeFine = "0";
    	public String uriSuoneria = "";
    	public String testoAlternativoCodice1 = "";
    	public String titoloTopic = "";
    	public MultipartEntity reqEntity = null; 
    }
  
  	/**
  	 * Turns the first object of a JSON array into ContentValues with every value as a string, and
  	 * records the same keys in cValuesFields. Returns null for invalid JSON, an empty array or a
  	 * first element that is not an object.
  	 */
  	public static ContentValues convertiInfoUtenteJSON(String json) {
        ContentValues values;
        try {
            values = new ContentValues();
            
            JSONArray arrayRisultati = new JSONArray(json);
            Iterator<?> keys = arrayRisultati.getJSONObject(0).keys();
            
            // cValuesFields is replaced on every call, so it holds the keys of the object read by
            // the most recent call.
            cValuesFields = new HashMap<String, Boolean>();
            
            while (keys.hasNext()) {
            	String key = (String)keys.next();
            	String valoreCampo = arrayRisultati.getJSONObject(0).getString(key).toString();
            	values.put(key,valoreCampo);
            	cValuesFields.put(key, true);
            }
        } catch (Exception e) {
            values = null;
        }
        
		return values;
	}
  	
  	/**
  	 * Static and written only by convertiInfoUtenteJSON, so concurrent requests share it.
  	 */
  	private static Map<String, Boolean> cValuesFields;

    /**
     * Multipart form: the entity is stored in paramRichiestaSync, and the null parameter list
     * makes the worker send it.
     */
    static void invioRichiestaHttp(MultipartEntity reqEntity, Context context, ParamRichiestaSync paramRichiestaSync) {
    	paramRichiestaSync.reqEntity = reqEntity;
    	invioRichiestaHttp(null, context, paramRichiestaSync, null);
    }
    
    static void invioRichiestaHttp(List<NameValuePair> postParameters, Context context, ParamRichiestaSync paramRichiestaSync) {
    	invioRichiestaHttp(postParameters, context, paramRichiestaSync, null);
    }
    
    /**
     * Posts to TARGET_URL on a new thread and handles the reply there: a JSON object is merged
     * into userinfo with notifications, -2 is an authentication failure, and any other text is a
     * feedback code. datiUtente, the userinfo row read before the request, is the baseline for the
     * logged-in and notification comparisons and may be null. The resulting text goes to
     * paramRichiestaSync.handler if set.
     */
    static void invioRichiestaHttp(final List<NameValuePair> postParameters, final Context context, final ParamRichiestaSync paramRichiestaSync, final Map<String,String> datiUtente) {
    	final Thread workerThread = new Thread(new Runnable() {
            public void run() {
                try {
                	HttpPost request = new HttpPost();
                	URI targetUri = new URI(TARGET_URL); //  URI di destinazione
                	request.setURI(targetUri);
                	HttpEntity entityPar;
                	// Form parameters take precedence; with a null list the multipart entity from
                	// paramRichiestaSync is sent instead.
                	if (postParameters != null) {
                		entityPar = new UrlEncodedFormEntity(postParameters);
                		request.setEntity(entityPar);
                	} else {
                		entityPar = paramRichiestaSync.reqEntity;
                		request.setEntity(entityPar);
                	}
                	
                	HttpParams httpParameters = new BasicHttpParams();
                	HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
                	HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);

                	DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                	// The connection manager is shut down after the body has been read, so every
                	// request uses a new client.
                	String result = httpClient.execute(request, handlerSemplice).trim();
                	httpClient.getConnectionManager().shutdown();
                	
                	// codice risposta unico da parte del server
                	String messaggio = ""; // testo di feedback per l'utente
                	
                	// One timestamp serves every time column written for this reply, so they all
                	// agree.
                	long time = TingaUtil.time(); // memorizzo un valore costante per l'invio in userinfo
                	// A reply counts as data only if longer than 3 characters and starting with
                	// {"; it is wrapped in [ ] to reuse the array-based parser.
                	if ( result.length() > 3 && result.substring(0, 2).equals("{\"") ) {
                    	// * caso positivo: dati di aggiornamento corretti *
                		ContentValues cValues = convertiInfoUtenteJSON("["+result+"]");
                		if (cValues != null) {
		                	boolean nuoveRisposteBottaRisposta = false;
		                	boolean notificaBottaRispostaCancellato = false;
		                	// Logged-in section, run only when datiUtente has a mini_pwd entry; it
		                	// compares the reply with datiUtente to detect new replies, a
		                	// cancelled topic and a changed event.
		                	if ( datiUtente != null && datiUtente.get("mini_pwd") != null ) { 
								// **** SEZIONE RELATIVA ALLA GESTIONE SOLO CON LOGIN EFFETTUATO ****
								if (cValues.get("ber_cancellato") != null) {
			                		// With ber_cancellato "0", an open topic (id not "0") whose
			                		// ber_topic_time differs from the stored one has new replies
			                		// and the flag becomes 1, while id "0" clears the flag. A "1"
			                		// seen against a stored "0" raises the cancelled notice once
			                		// and clears the flag; a topic already stored as cancelled
			                		// raises nothing.
			                		if (cValues.get("ber_cancellato").toString().equals("0") ) {
			                			if (!(cValues.get("ber_topic_id").toString().equals("0"))) { 
				                			if (!cValues.get("ber_topic_time").toString().equals(datiUtente.get("ber_topic_time"))) {
				                				// c'è una nuova risposta
				                				nuoveRisposteBottaRisposta = true;
				                				cValues.put("ber_nuove_risposte",1);
				                			}
			                			} else {
		                					cValues.put("ber_nuove_risposte",0);
	                					}
			                		} else if (cValues.get("ber_cancellato").toString().equals("1") && datiUtente.get("ber_cancellato").equals("0")) {
			                			notificaBottaRispostaCancellato = true;
			                			cValues.put("ber_nuove_risposte",0);
			                		}
		                		}
								
								// Event details are wiped only when neither id still matches: each
								// of topic_id_evento and es_topic_id is missing, "0" or different
								// from the stored one. If either id is unchanged, title, dates and
								// meeting points are kept.
								if ((cValues.get("topic_id_evento") == null || cValues.get("topic_id_evento").equals("0") || !cValues.get("topic_id_evento").equals(datiUtente.get("topic_id_evento"))) &&
										(cValues.get("es_topic_id") == null || cValues.get("es_topic_id").equals("0") || !cValues.get("es_topic_id").equals(datiUtente.get("es_topic_id")))) {
									// in questo modo elimino il vecchio evento dato che si tratta di un evento nuovo 
									cValues.put("rid_evento",0);
									cValues.put("titolo_evento","");
									cValues.put("data_fine_evento",0);
		                    		for (int i=1; i<5; i++) {
		                    			cValues.put("nome_p_"+i, "");	
		                    			cValues.put("coord_p_"+i, "");
		                    		}
								}
	                		}
	                		
	                		// With datiUtente present but no mini_pwd, ng_statusbar is dropped, so
	                		// no generic notice is raised or stored.
	                		if (datiUtente != null && datiUtente.get("mini_pwd") == null && cValues.get("ng_statusbar") != null) {
	                			// l'utente non è loggato: niente notifiche generiche 
	                			cValues.remove("ng_statusbar");
	                		}
	                		
	                		boolean aumentoMp = false;
		                	boolean aumentoUtentiVicini = false;
		                	boolean notificaGenerica = false;
	                		int newNumMp = 0;
	                		int newNumUtentiVicini = 0;
		                	// devo inviare notifiche
		                	if (paramRichiestaSync.inviaNotifiche) {
		                		// A notice is due only when the count rises: 2 to 3 qualifies, 3
		                		// to 3 or 3 to 1 does not. newNumMp is kept for the notification's
		                		// number badge.
		                		if (paramRichiestaSync.abilitaNotificheMp) {
			                		int oldNumMp = Integer.parseInt(datiUtente.get("nuovo_mp"));
			                		newNumMp = Integer.parseInt(cValues.get("nuovo_mp").toString());
			                		if ( newNumMp > oldNumMp) {
			                			aumentoMp = true;
			                		} else 
			                			aumentoMp = false;
		                		}
		                		
		                		if (paramRichiestaSync.abilitaNotificheUtentiVicini) {
			                		int oldNumUtentiVicini = Integer.parseInt(datiUtente.get("utenti_vicini"));
			                		newNumUtentiVicini = Integer.parseInt(cValues.get("utenti_vicini").toString());
			                		if ( newNumUtentiVicini > oldNumUtentiVicini) {
			                			aumentoUtentiVicini = true;
			                		} else 
			                			aumentoUtentiVicini = false;
		                		}
		                		
		                		// A generic notice is due when ng_statusbar differs from the
		                		// stored value, or the reply lacks it while a non-empty one is
		                		// stored; in that second case the block below only cancels the old
		                		// notice.
		                		if ( ( cValues.get("ng_statusbar") != null && !cValues.get("ng_statusbar").toString().equals(datiUtente.get("ng_statusbar")) ) ||
		                				( cValues.get("ng_statusbar") == null && !datiUtente.get("ng_statusbar").equals("") ) )  
		                			notificaGenerica = true;
		                		
	                			/** INVIO EFFETTIVO DELLE NOTIFICHE ***/
                				if ( notificaGenerica || notificaBottaRispostaCancellato ||
	                					(time-Long.parseLong(datiUtente.get("time_ultima_lettura")) >  10 ) && 
	                						( 
	                							aumentoMp || aumentoUtentiVicini || nuoveRisposteBottaRisposta
			                				) 
	                				) {
		                			// The block is entered because && binds tighter than ||:
		                			// generic and cancelled-topic notices always qualify, while
		                			// MP, nearby-user and new-reply increases also need more than
		                			// 10 seconds since time_ultima_lettura. For example, with the
		                			// grid refreshed 5 seconds ago a new MP raises no
		                			// notification.
		                			boolean giaSuonato = false;
		                			
		                			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		                			String tickerText = "";
		                			CharSequence contentTitle = "";
		                			CharSequence contentText = "";
		                			if (aumentoMp) {
		                				// Each kind cancels its previous notification before
		                				// posting, and FLAG_AUTO_CANCEL removes it when tapped.
		                				notificationManager.cancel(TingaUtil.ID_NOTIFICA_MP);
	            		            	tickerText = context.getString(R.string.nuovi_mp_status_bar);
		                				Notification notification = new Notification(R.drawable.ic_stat_tinga, tickerText, System.currentTimeMillis());
		                				notification.flags |= Notification.FLAG_AUTO_CANCEL;
		                				notification.number = newNumMp;
		                	             
		                				Intent intent = TingaUtil.creaIntentMp();
		                				PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		                				contentTitle = context.getString(R.string.nuovi_mp_notifica_titolo);
		                				contentText = context.getString(R.string.nuovi_mp_notifica_espansa);
		                				notification.setLatestEventInfo(context, contentTitle, contentText, pIntent);
		                				// suoneria e vibrazione
		                				suonaVibraLed(paramRichiestaSync, notification);
		                				
		                				notificationManager.notify(TingaUtil.ID_NOTIFICA_MP, notification);
		                				// giaSuonato lets only the first of the MP, nearby-user
		                				// and new-reply notifications play sound and vibrate;
		                				// later ones still appear without them.
		                				giaSuonato = true;
		                			}
		                			if (aumentoUtentiVicini) {
		                				notificationManager.cancel(TingaUtil.ID_NOTIFICA_UTENTI_VICINI);
		                				tickerText = context.getString(R.string.nuovi_utenti_vicini_status_bar);
		                				Notification notification = new Notification(R.drawable.ic_stat_tinga, tickerText, System.currentTimeMillis());
		                				notification.flags |= Notification.FLAG_AUTO_CANCEL;
		                				notification.number = newNumUtentiVicini;
		                	             
		                				Intent intent = new Intent(context, UtentiViciniRicerca.class);
		                				PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		                				contentTitle = context.getString(R.string.nuovi_utenti_vicini_notifica_titolo);
		                				contentText =  context.getString(R.string.nuovi_utenti_vicini_notifica_espansa);
		                				notification.setLatestEventInfo(context, contentTitle, contentText, pIntent);
		                				// suoneria e vibrazione
		                				if (!giaSuonato) {
		                					suonaVibraLed(paramRichiestaSync, notification);
		                				}
		                				notificationManager.notify(TingaUtil.ID_NOTIFICA_UTENTI_VICINI, notification);
		                				giaSuonato = true;
		                			}
		                			if (nuoveRisposteBottaRisposta) {
		                				notificationManager.cancel(TingaUtil.ID_NOTIFICA_BOTTA_RISPOSTA);
		                				tickerText = context.getString(R.string.ber_nuove_risposte_status_bar);
		                				Notification notification = new Notification(R.drawable.ic_stat_tinga, tickerText, System.currentTimeMillis());
		                				notification.flags |= Notification.FLAG_AUTO_CANCEL;
		                				
                                        // Tapping the new-reply notice opens Blank with the topic
                                        // id as an extra, not the browser.
                                        Intent intent = new Intent(context, Blank.class);
                                        intent.putExtra("ber_topic_id",cValues.get("ber_topic_id").toString());
		                				PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		                				
		                				contentTitle = context.getString(R.string.ber_nuove_risposte_notifica_titolo);
		                				contentText =  context.getString(R.string.ber_nuove_risposte_notifica_espansa);
		                				notification.setLatestEventInfo(context, contentTitle, contentText, pIntent);
		                				// suoneria e vibrazione
		                				if (!giaSuonato) {
		                					suonaVibraLed(paramRichiestaSync,notification);
		                				}
		                				notificationManager.notify(TingaUtil.ID_NOTIFICA_BOTTA_RISPOSTA, notification);
		                			}
		                			if (notificaBottaRispostaCancellato) {
		                				notificationManager.cancel(TingaUtil.ID_NOTIFICA_BOTTA_RISPOSTA_CANCELLATO);
		                				tickerText = context.getString(R.string.ber_cancellato_status_bar);
		                				Notification notification = new Notification(R.drawable.ic_stat_tinga, tickerText, System.currentTimeMillis());
		                				notification.flags |= Notification.FLAG_AUTO_CANCEL;
		                	             
		                				Intent intent = TingaUtil.creaIntentUrl(MOTOCLUB_URL+"modules.php?name=Feedback");
		                				PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		                				contentTitle = context.getString(R.string.ber_cancellato_notifica_titolo);
		                				contentText =  context.getString(R.string.ber_cancellato_notifica_espansa);
		                				notification.setLatestEventInfo(context, contentTitle, contentText, pIntent);
		                				
		                				notificationManager.notify(TingaUtil.ID_NOTIFICA_BOTTA_RISPOSTA_CANCELLATO, notification);
		                			}
		                			if (notificaGenerica) {
		                				notificationManager.cancel(TingaUtil.ID_NOTIFICA_GENERICA);
	                					// A missing ng_statusbar or the value "0" only clears the
	                					// old generic notice; otherwise ticker, title, text and
	                					// target URL come from the reply's ng_* fields.
	                					if (cValues.get("ng_statusbar") != null && !cValues.get("ng_statusbar").equals("0")) {
			                				tickerText = cValues.get("ng_statusbar").toString();
				                			contentTitle = cValues.get("ng_subtitolo").toString();
				                			contentText = cValues.get("ng_descrizione").toString();
	                						String ngUrl = cValues.get("ng_url").toString();
			                				Notification notification = new Notification(R.drawable.ic_stat_tinga, tickerText, System.currentTimeMillis());
			                				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			                	             
			                				Intent intent = TingaUtil.creaIntentUrl(ngUrl);
			                				PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			                				notification.setLatestEventInfo(context, contentTitle, contentText, pIntent);
			                				
			                				notificationManager.notify(TingaUtil.ID_NOTIFICA_GENERICA, notification);
	                					}
		                			}
		                		}
		                	}
		                	
		                	// After a successful login the credentials from datiUtente are copied
		                	// into cValues, so they reach userinfo through the update below, which
		                	// runs when aggiornaTimeComunicazione is set.
		                	if (paramRichiestaSync.paginaLogin) {
                				cValues.put("username", datiUtente.get("username"));
	    		                cValues.put("password", datiUtente.get("password"));
	    		                messaggio = context.getString(R.string.login_effettuato);
		                	}
		                	
		                	// A topic_title in the reply means a topic already exists: that title
		                	// is stored together with the already-present message; otherwise the
		                	// requested titoloTopic is stored. Either way the ber_* columns are
		                	// written directly and the general cValues update is skipped.
		                	if (paramRichiestaSync.paginaBottaRisposta) {
    	                        String titoloDuplicato = null; 
                        		if (cValues.get("topic_title") == null)
                        			titoloDuplicato = paramRichiestaSync.titoloTopic;
                        		else {
                        			titoloDuplicato = cValues.get("topic_title").toString();
                        			messaggio = context.getString(R.string.errore_botta_risposta_gia_presente);
                        		}
    	    	                // topic_id and topic_time are inserted unquoted, the title with
    	    	                // single quotes doubled.
    	    	                String sql = 	"UPDATE userinfo " +
                    	                		"SET ber_topic_id = "+cValues.get("topic_id")+", " +
                        	                		  "ber_topic_time = "+cValues.get("topic_time")+", " +
                            	                	  "ber_cancellato = 0, " +
		                                              "ber_topic_title = '"+titoloDuplicato.replace("'", "''")+
    	                                        "' WHERE _id = '1';";
    	                        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
    	            			db.execSQL(sql);
		                        db.close(); 
    	            			paramRichiestaSync.aggiornaTimeComunicazione = false;
		                	}
		                	
		                	// General merge: marks the contact time, clears the retry time and
		                	// writes every reply field into userinfo row 1.
		                	if (paramRichiestaSync.aggiornaTimeComunicazione) {
		                		cValues.put("time_comunicazione", time);
		                		cValues.put("time_tentativo_comunicazione", 0);
	                    		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
	                    		if (paramRichiestaSync.aggiornaTimeUltimaPosizioneInviata)
	                    			cValues.put("time_ultima_posizione_inviata", time);
	                    		
		                		// After a tracking upload the sent window timeInizio..timeFine is
		                		// deleted from viaggi_tracking and nuove_posizioni is reset, on
		                		// the same handle as the userinfo update.
		                		if (paramRichiestaSync.paginaInvioDatiTracking) {
			                		String sql = "DELETE FROM viaggi_tracking WHERE time >=  '"+paramRichiestaSync.timeInizio+"' AND time <= '"+paramRichiestaSync.timeFine+"';";
			                		db.execSQL(sql);
			                		cValues.put("nuove_posizioni", 0);
		                		}
		                		// If the reply carries a field userinfo lacks, the update throws;
		                		// the keys are then filtered against the columns of the current
		                		// row and the update is retried once. For example, a reply with an
		                		// extra field x has x removed and the rest written.
		                		try {
		                			db.update("userinfo", cValues, "_id = 1", null);
		                		} catch (SQLiteException e) {
		                			// rimuovo i campi non presenti nella tabella userinfo e riprovo
		                			Map<String,String> datiTabellaUserinfo = TingaUtil.leggiTabellaUserinfo(context,true); 
		                			// Iterates over a copy of the key set because cValues is
		                			// changed inside the loop.
		                			Iterator<String> iterator = new ArrayList<String>(cValues.keySet()).iterator();
		                			
		                			while (iterator.hasNext()) {
		                				String chiave = iterator.next();
		                				if (datiTabellaUserinfo.get(chiave) == null)
		                					cValues.remove(chiave);
		                			}
		                			db.update("userinfo", cValues, "_id = 1", null);
		                		}
	                    		db.close();
	                    		
    		                	if (!paramRichiestaSync.testoAlternativoCodice1.equals("")) {
    		                		messaggio = paramRichiestaSync.testoAlternativoCodice1;
    		                	}
		                	}
    	                    // A successful data reply without a more specific text reports
    	                    // operazione_effettuata.
    	                    if (messaggio.equals(""))
    	                    	messaggio = context.getString(R.string.operazione_effettuata);
	                	}
                	// ***********************************
                	// * caso negativo: errori di vario tipo *
            		} else if (result.equals("-2")) {
    					// Problemi di autenticazione	
    					if (paramRichiestaSync.aggiornaDbLoginErrato)
    						logout(context);
    					
    					// In the -2 branch, after the optional logout, a login page gets
    					// errore_login and other pages get the text mapped to -2 by
    					// rilevaTestoDaCodiceRisposta.
    					if (paramRichiestaSync.paginaLogin)
    	                	messaggio = context.getString(R.string.errore_login);
    					else 
    						messaggio = rilevaTestoDaCodiceRisposta(result, ((Activity)context));
            		} else {
    					// codice di feedback
            			if (result.equals("1") && paramRichiestaSync.aggiornaTimeUltimaPosizioneInviata) {
            				// A plain "1" with aggiornaTimeUltimaPosizioneInviata records the send
            				// time here, since this path never reaches the JSON merge.
            				String sql = "UPDATE userinfo SET time_ultima_posizione_inviata = '"+time+"' WHERE _id = '1';";
                    		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
                    		db.execSQL(sql);
                    		db.close();
            			}
            			
            			// On a login page any reply reaching this branch reports a connection
            			// problem.
            			if (paramRichiestaSync.paginaLogin) {
            				messaggio = context.getString(R.string.connessione_problema);
            			} else {
            				// Otherwise "1" may use the caller's alternative text; other codes are
            				// looked up, and unknown ones fall back to the connection-problem
            				// text.
            				if ( result.equals("1") && !paramRichiestaSync.testoAlternativoCodice1.equals("") ) {
            					messaggio = paramRichiestaSync.testoAlternativoCodice1;
            				} else {
                    			String testoRisposta = rilevaTestoDaCodiceRisposta(result,((Activity)context));
                    			if (testoRisposta != null) {
                    				messaggio = testoRisposta;
                    			} else {
                    				messaggio = context.getString(R.string.connessione_problema);
                    			}
            				}
            			}
            		}
        			// Without a handler the outcome is not reported; the database changes above
        			// still stand.
        			if (paramRichiestaSync.handler != null) {
        				inviaMsgHandlerStatico(messaggio,paramRichiestaSync);
        			} 
                } catch (IOException e) { // codice in caso di errore
        			// Network, URI and any other failure, parse errors included, report the same
        			// connection-problem text; database writes made before the failure are not
        			// undone.
        			if (paramRichiestaSync.handler != null) {
        				inviaMsgHandlerStatico(context.getString(R.string.connessione_problema),paramRichiestaSync);
        			}
                } catch (URISyntaxException e) {
        			if (paramRichiestaSync.handler != null) {
        				inviaMsgHandlerStatico(context.getString(R.string.connessione_problema),paramRichiestaSync);
        			}
                } catch (Exception e ) {
        			if (paramRichiestaSync.handler != null) {
        				inviaMsgHandlerStatico(context.getString(R.string.connessione_problema),paramRichiestaSync);
        			}
                } finally {
					// Dismissal sits in finally so the dialog closes on every outcome;
					// IllegalArgumentException means it was no longer showing.
					if (paramRichiestaSync.mostraDialog) {
                    	try {
                    		((Activity)context).dismissDialog(WAITING_PROGRESS_DIALOG_ID); // messaggio di attesa connessione
                    	} catch (IllegalArgumentException e) { }
                    }
                }
            }
        });
    	
                // The dialog is shown on the calling thread before the worker starts, so the
                // finally block has a dialog to dismiss.
                if (paramRichiestaSync.mostraDialog) {
			((Activity)context).showDialog(WAITING_PROGRESS_DIALOG_ID); // messaggio di attesa connessione
            }
        workerThread.start();
    }
    
    /**
     * codiciRisposta and testiCodiciRisposta are parallel arrays, the text sitting at the same
     * index as its code; a code not in the list gives null.
     */
    static String rilevaTestoDaCodiceRisposta(String cod, Activity activity) {
    	String testo = null;
    	
    	String[] codiciRisposta = activity.getResources().getStringArray(R.array.codiciRisposta);
    	int index = Arrays.asList(codiciRisposta).indexOf(cod);
    	if (index == -1) {
    		testo = null;
    	} else {
    		String[] testiRisposta = activity.getResources().getStringArray(R.array.testiCodiciRisposta);
    		testo = testiRisposta[index]; 
    	}
		
    	return testo;
    }

	/**
	 * Adds the chosen ringtone, the vibration pattern when enabled, and always the default LED
	 * lights. Android reads the vibration array as alternating off and on times starting with a
	 * delay: wait 500, vibrate 500, pause 500, vibrate 200, twice over, 3400 ms in all.
	 */
	static void suonaVibraLed(
			ParamRichiestaSync paramRichiestaSync,
			Notification notification) {

		// sequenza di vibrazione (millisecondi)
		long[] vibrateData = {500,500,500,200,500,500,500,200};
		
		// An empty uriSuoneria means no custom sound, and the notification's sound is then left
		// unset.
		Uri suoneria = paramRichiestaSync.uriSuoneria.equals("") ? null : Uri.parse(paramRichiestaSync.uriSuoneria);
		
		if (suoneria != null)
			notification.sound = Uri.parse(paramRichiestaSync.uriSuoneria);
		// La vibrazione viene impostata
		if (paramRichiestaSync.abilitaVibrazione)
			notification.vibrate = vibrateData;
		// viene impostato il lampeggiamento del LED
		notification.defaults |= Notification.DEFAULT_LIGHTS;
	}
    
	/**
	 * Requests a server sync of the listed info only for a logged-in user and only when more than
	 * REQUESTS_MIN_INTERVAL seconds have passed since time_comunicazione; otherwise it returns
	 * without sending and without notifying any handler.
	 */
	static void syncUserinfo(String stringaRichieste, Map<String,String> datiUtenteTmp, Context context, ParamRichiestaSync paramRichiestaSync) { 
		Map<String,String> datiUtente = datiUtenteTmp == null ? TingaUtil.leggiTabellaUserinfo(context) : datiUtenteTmp;		
		
		if (datiUtente != null) {
			// Example: last contact at T, now T+29 gives 29, not above 29, so nothing is sent; at
			// T+30 the request goes out. time_comunicazione moves forward on a successful merge,
			// so a failed request does not delay the next attempt.
			long ultimaComunicazione = Long.parseLong(datiUtente.get("time_comunicazione"));
			if ( TingaUtil.time() - ultimaComunicazione > REQUESTS_MIN_INTERVAL ) {
				// impostiamo il meccanismo di syncronizzazione dei dati
				List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
    		 	// Credentials come from the same map, so a caller-supplied datiUtente can carry
    		 	// different ones than the stored row.
    		 	TingaUtil.aggiungiParametroPostAutenticazione(postParameters, datiUtente.get("username"), datiUtente.get("password"), context);
    		 	TingaUtil.aggiungiParametroPost(postParameters,	"op", "info_utente");
    		 	TingaUtil.aggiungiParametroPost(postParameters, "info_richieste", stringaRichieste);

   			 	// datiUtente is passed along as the baseline for change detection and
   			 	// notifications.
   			 	TingaUtil.invioRichiestaHttp(postParameters, context, paramRichiestaSync, datiUtente);
			}
       	} 
	}
	
	// Crea un elenco da una lista di oggetti JSON
	public static List<? extends Map<String,?>> convertiElaboraJSON(String json, Activity activity, String[] arrayCampiJSON) {
        // Builds one map per JSON object holding only the fields listed in arrayCampiJSON, several
        // rewritten as display text; absent fields are skipped. Any exception, such as a
        // non-numeric partecipanti, discards the whole list and returns null, which
        // stampaRisultati shows as a decoding error.
        List<Map<String,String>> lista;
        String nomeCampo; 
        try {
            JSONArray arrayRisultati = new JSONArray(json);
            lista = new ArrayList<Map<String,String>>();
            
            String[] opzioniCondivisionePosizioniPeriodiche;
            short opzionePrivacy;
            
            for (int i=0;i<arrayRisultati.length();i++){
                Map<String,String> data = new HashMap<String,String>();
                
                for (int j=0;j<arrayCampiJSON.length;j++) {
                	nomeCampo = arrayCampiJSON[j];
                	if (arrayRisultati.getJSONObject(i).has(nomeCampo)) {
	                    String valoreCampo = arrayRisultati.getJSONObject(i).getString(nomeCampo).toString();
	                    // data_inizio requires data_fine in the same object: equal dates give "il
	                    // giorno DD/MM", different ones "dal DD/MM al DD/MM", and the raw value is
	                    // also kept under data_inizio.
	                    if (nomeCampo.equals("data_inizio")) {
	                    	// COSE CHE DEVONO ESSERE FATTE SUI DATI PRIMA DI ESSERE STAMPATI SULLO SCHERMO

	                    	String date;
	                    	if (arrayRisultati.getJSONObject(i).getString("data_fine").toString().equals(valoreCampo))
	                    		date = "il giorno "+mostraDataBreve(valoreCampo);
	                    	else 
	                    		date = "dal "+mostraDataBreve(valoreCampo)+" al "+mostraDataBreve(arrayRisultati.getJSONObject(i).getString("data_fine").toString());
	                    	data.put("date",date);
	                    	data.put("data_inizio",valoreCampo);
	                    } else if (nomeCampo.equals("partecipanti")) {
	                    	// The plural resource picks singular or plural wording from the count
	                    	// and inserts the number.
	                    	int numIscritti = Integer.parseInt( valoreCampo );
	                    	String stringaIscritti = activity.getResources().getQuantityString(R.plurals.numero_partecipanti, numIscritti, numIscritti);
	                    	data.put(nomeCampo,stringaIscritti);
	                    }  else if (nomeCampo.equals("partecipa")) {
		                    data.put(nomeCampo,valoreCampo); // informazione da usare successivamente
	                    	// partecipaText is empty for 0 and -1; otherwise, e.g., 50 gives
	                    	// "partecipi (50%)".
	                    	data.put("partecipaText",!valoreCampo.equals("0") && !valoreCampo.equals("-1") ? "partecipi ("+valoreCampo+"%)" : "");
	                    } else if (nomeCampo.equals("distanza")) {
		                    
	                    	// The nearby-users results screen gets the bare distance in km.
	                    	// Elsewhere distanza_approssimata "1" gives "in zona" below 30 and "a
	                    	// circa 45km" for 45, and an exact 45 gives "dista 45km".
	                    	if (activity.getClass().getSimpleName().equals("UtentiViciniRisultati")) {
		                    	data.put(nomeCampo,valoreCampo+"km"); // informazione da usare successivamente
	                    	} else {
	                    		String valoreDaStampare = "";
			                    Boolean distanzaApprossimata = Boolean.valueOf(arrayRisultati.getJSONObject(i).getString("distanza_approssimata").toString().equals("1"));
			                    if (distanzaApprossimata) {
			                    	int intDistanza = Integer.parseInt(valoreCampo);
			                    	if (intDistanza < 30)
			                    		valoreDaStampare = "in zona";
			                    	else 
			                    		valoreDaStampare = "a circa "+valoreCampo+"km";
			                    } else {
			                    	valoreDaStampare = "dista "+valoreCampo+"km";
			                    }
			                    data.put(nomeCampo, valoreDaStampare);
	                    	}
	                    	
	                    } else if (nomeCampo.equals("sigla_provincia")) {
	                    	data.put(nomeCampo,"Provincia: "+valoreCampo);
	                    } else if (nomeCampo.equals("descrizione")) {
	                    	if ( valoreCampo.length()>2 ) {
		                    	// The drawable id is stored as a string, which SimpleAdapter
		                    	// parses back to set the row's arrow image; it is set only for
		                    	// descriptions longer than 2 characters.
		                    	data.put("espandiDescrizione",Integer.toString(R.drawable.freccia_sx)); // informazione per la stampa
	                    	}
	                    	data.put(nomeCampo, valoreCampo);
	                    } else if (nomeCampo.equals("province_attraversate")) {
	                    	data.put(nomeCampo,"Attraversa: "+valoreCampo);
	                    } else if (nomeCampo.equals("lunghezza")) {
	                    	data.put(nomeCampo,valoreCampo+"km");
	                    } else if (nomeCampo.equals("minuti_fa")) {
	                    	// Singular and plural are chosen here: 0 becomes adesso, 1 "1 minuto
	                    	// fa", 12 "12 minuti fa".
	                    	data.put(nomeCampo, valoreCampo.equals("0") ? "adesso" : ( valoreCampo.equals("1") ? "1 minuto fa" : valoreCampo+" minuti fa" ));
	                    } else if (nomeCampo.equals("perc_part")) {
	                    	data.put(nomeCampo,"Iscriz. "+valoreCampo+"%"); 
	                    } else if (nomeCampo.equals("n_amici")) {
	                    	data.put(nomeCampo, !valoreCampo.equals("0") ? "+"+valoreCampo : ""); 
	                    } else if (nomeCampo.equals("presente_app")) {
	                        data.put(nomeCampo, valoreCampo.equals("1")?"Presente con App":""); 
	                    } else if (nomeCampo.equals("num_status")) {
                            // num_status also fills the display key status; num_posizioni below
                            // only fills posizioni and keeps no raw copy.
                            data.put("status",("Status: "+valoreCampo));
                            data.put(nomeCampo, valoreCampo); 
                    } else if (nomeCampo.equals("num_posizioni")) {
	                        data.put("posizioni",("Numero posizioni: "+valoreCampo));
	                    } else if (nomeCampo.equals("privacy_on")) {
	                    	opzioniCondivisionePosizioniPeriodiche = activity.getResources().getStringArray(R.array.opzioniCondivisionePosizioniPeriodiche);
	                    	opzionePrivacy = Short.parseShort(valoreCampo);
	                    	// Same 1 and 2 swap the grid uses, over
	                    	// opzioniCondivisionePosizioniPeriodiche: privacy_on 2 shows item 1.
	                    	data.put("privacy", "Visibilità: "+ opzioniCondivisionePosizioniPeriodiche[opzionePrivacy == 1 ? 2 : (opzionePrivacy == 2 ? 1 : opzionePrivacy)]); 
	                    	data.put(nomeCampo, valoreCampo);
	                    } else {
	                    	data.put(nomeCampo,valoreCampo);
	                    }
                	}
                }
                lista.add(data);
            }
        }catch (Exception e) {
            lista = null;
        }
        
		return lista;
	}
	
    /**
     * Instance-based request: shows the progress dialog and posts the form to TARGET_URL on a new
     * thread; the reply text reaches myHandler through myResponseHandler, and failures send the
     * connection-problem text to myHandler directly. Unlike invioRichiestaHttp it neither parses
     * the reply nor touches the database.
     */
    public void sendHttpRequest(final Activity activity, final Handler myHandler, final List<NameValuePair> postParameters) {
    	
    	// Stored on the instance before the thread starts, because the response handler reads
    	// newHandler rather than the argument.
    	newHandler = myHandler;
    	final Thread workerThread = new Thread( new Runnable(){
    		public void run(){
    			try {
    				HttpPost request = new HttpPost();
    				URI targetUri = new URI(TARGET_URL);	 // Server per la richiesta
    				request.setURI(targetUri);
    				    				
    				// Parametri da inviare al server per la richiesta
    				HttpEntity postEntity = new UrlEncodedFormEntity(postParameters);
    				
    				request.setEntity(postEntity);

    				HttpParams httpParameters = new BasicHttpParams();
    				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
    				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);

    				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

    				httpClient.execute(request, myResponseHandler);
    			} catch (IOException e) { // codice in caso di errore
    				inviaMsgHandler(activity.getResources().getString(R.string.connessione_problema),myHandler);
    			} catch (URISyntaxException e) {
    				inviaMsgHandler(activity.getResources().getString(R.string.connessione_problema),myHandler);
    			} catch (Exception e ) {
    				inviaMsgHandler(activity.getResources().getString(R.string.connessione_problema),myHandler);
    			} finally {
    				// The dialog is dismissed on every outcome; IllegalArgumentException from
    				// dismissDialog when it is not showing is ignored.
    				try {
    					activity.dismissDialog(WAITING_PROGRESS_DIALOG_ID); // messaggio di attesa connessione
    				} catch(IllegalArgumentException e) {   				}  
    			}
    		}
    	});		
    	// Shown before the thread starts, so the finally block can dismiss it.
    	activity.showDialog(WAITING_PROGRESS_DIALOG_ID);
    	workerThread.start();
	}
    
    /**
     * Builds the indeterminate progress dialog for the two waiting ids, for use from an activity's
     * dialog creation callback; any other id returns null.
     */
    static Dialog creaDialog(int id, Activity activity) {
    	ProgressDialog dialog = null;
    	ProgressDialog progressDialog;
    	switch(id) {
    		case WAITING_PROGRESS_DIALOG_ID:
    			progressDialog = new ProgressDialog(activity, 0);
    			progressDialog.setTitle(activity.getResources().getString(R.string.connessione_titolo)); 
    			progressDialog.setMessage(activity.getResources().getString(R.string.connessione_messaggio));
    			progressDialog.setIndeterminate(true);
    			dialog = progressDialog;
    			break;
    		case WAITING_SEND_SMS_DIALOG_ID:
    			progressDialog = new ProgressDialog(activity, 0);
    			progressDialog.setTitle(activity.getResources().getString(R.string.alert_sms_invio_titolo)); 
    			progressDialog.setMessage(activity.getResources().getString(R.string.alert_sms_invio_messaggio));
    			progressDialog.setIndeterminate(true);
    			dialog = progressDialog;
    			break;
    	}
    	return dialog;
    }

}
