/*
 * Entry screen of the app. On creation it blocks the app behind a licence dialog until row 1 of
 * userinfo records acceptance, and it wires navigation buttons and browser links. It also restarts
 * the sync service when enabled, closes a stale open trip, clears an expired event, and counts
 * distinct days of use so it can ask once for a store rating. The appEnabled flag is false while
 * the licence is pending and keeps the options menu empty. Each database write opens its own
 * DBHelper and closes it right after, and onResume and onPause manage the same user-data refresh
 * timer as DoveAndare.
 */
package it.pelsaria.tingapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Map;
import java.util.Timer;

public class HomePage extends Activity {
    private Handler myHandler = new Handler();
    private Timer timer;
    private Map<String,String> datiUtente;
    private Map<String,String> datiTabellaUserinfo;
    /**
     * False while the licence dialog is pending; the three menu methods then return true without
     * adding or handling any item.
     */
    private boolean appEnabled = true;
    
	//****************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.home_page);
	    // Read once here; the licence, day-count and feedback checks below all use this snapshot,
	    // so writes made later in this method are not reflected in it.
	    datiTabellaUserinfo = TingaUtil.leggiTabellaUserinfo(this, true);
	    final View homePage = findViewById(R.id.homePage);
	    // al primo avvio lancio dialog con EULA
	    if (datiTabellaUserinfo.get("accettazione_eula").equals("0")) {
	    	appEnabled = false;
	    	// The whole layout is hidden until the positive button is pressed, so nothing behind
	    	// the dialog can be used.
	    	homePage.setVisibility(View.GONE);
	    	// view con testo cliccabile per l'EULA
			final TextView message = new TextView(this);
			final int padding = 15;
			message.setPadding(padding, padding, padding, padding);
			message.setBackgroundColor(getResources().getColor(R.color.bianco));
			SpannableString eulaCorpo = new SpannableString(getText(R.string.eula_corpo));
			// Turns web addresses in the text into links; the LinkMovementMethod set below is what
			// makes them respond to taps inside the TextView.
			Linkify.addLinks(eulaCorpo, Linkify.WEB_URLS);
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.eula_titolo);
			message.setText(eulaCorpo);
			message.setMovementMethod(LinkMovementMethod.getInstance());
			builder.setView(message);
			// solo i due pulsanti chiudono il dialog: il tasto indietro lascerebbe la home nascosta
			builder.setCancelable(false);
	    	builder.setPositiveButton(R.string.accetto, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			// aggiorno tabella userinfo
	    			DBHelper databaseHelper = new DBHelper(HomePage.this);
	    			SQLiteDatabase db = databaseHelper.getWritableDatabase();
	    			// Saves acceptance so the dialog does not return on later launches; appEnabled
	    			// and the layout are restored only after the write.
	    			db.execSQL("UPDATE userinfo SET accettazione_eula = '1' WHERE _id = '1';");
	    			db.close();
	    			appEnabled = true;
	    	    	homePage.setVisibility(View.VISIBLE);
	    		}
	    	});
	    	builder.setNegativeButton(R.string.esci, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			// Declining closes the screen without writing anything, so the dialog appears
	    			// again on the next launch.
	    			finish();
	    		}
	    	});
	    	builder.show();
	    }
	    
	    // Pulsante "Dove andare"
	    Button buttonDoveAndare = (Button) findViewById(R.id.buttonDoveAndare);
	    buttonDoveAndare.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	Intent iDoveAndare = new Intent(HomePage.this, DoveAndare.class);
	        	startActivity(iDoveAndare);
	        }
	    });
	    
	    // Pulsante "miei viaggi"
	    Button buttonMieiViaggi = (Button) findViewById(R.id.buttonMieiViaggi);
	    buttonMieiViaggi.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	Intent iMieiViaggi = new Intent(HomePage.this, MieiViaggi.class);
	        	startActivity(iMieiViaggi);
	        }
	    });
	    
	    // Pulsante "comunica con gli altri"
	    Button comunica = (Button) findViewById(R.id.buttonComunica);
	    comunica.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	Intent iComunicaConGliAltri = new Intent(HomePage.this, ComunicaConGliAltri.class);
	        	startActivity(iComunicaConGliAltri);
	        }
	    });
	    
	    // pulsante "Sito"
		TextView visitaSito = (TextView) findViewById(R.id.visitaSito);
		visitaSito.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	Intent browserIntent_sito = TingaUtil.creaIntentUrl("http://www.club.example/");
	        	startActivity(browserIntent_sito);
	        }
	    });
    	
    	// pulsante "Forum"
		TextView visitaForum = (TextView) findViewById(R.id.visitaForum);
    	visitaForum.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	Intent browserIntent_forum = TingaUtil.creaIntentUrl("http://www.club.example/forums.html");
	        	startActivity(browserIntent_forum);
	        }
	    });
    	
    	// pulsante "Sito Sviluppatore App"
		TextView sviluppatore = (TextView) findViewById(R.id.sviluppatore);
    	sviluppatore.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	Intent browserIntent_sviluppatore = TingaUtil.creaIntentUrl("http://www.developer.example/");
	        	startActivity(browserIntent_sviluppatore);
	        }
	    });
    	
    	// se l'utente ha attivato la sincronizzazione viene avviato il servizio di sync con il server
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	if (prefs.getBoolean("abilita_sincronizzazione", false)) {
    		// Stopping before starting destroys any running instance, so the service is created
    		// afresh rather than only receiving another start command.
    		this.stopService(new Intent(this, Servizio.class));
    		this.startService(new Intent(this, Servizio.class));
    	}
    	// verifico se c'è un viaggio aperto
    	Map<String,String> datiViaggioAperto = TingaUtil.datiViaggioAperto(this);
    	// The cutoff subtracts 5*60*60*24 = 432000, the number of seconds in five days, from
    	// TingaUtil.time(). A trip is closed only if it started before the cutoff and has either
    	// no position status since then or no tracking row since then. A trip that started within
    	// the last five days is always left open.
    	if (datiViaggioAperto != null) {
    		// limite: 5 giorni fa
    		final long time5giorniIndietro = TingaUtil.time() - (5*60*60*24);
    		// il viaggio ha più di 5 giorni?
    		if (Long.parseLong(datiViaggioAperto.get("time_inizio")) < time5giorniIndietro) {
    			// nessuno status di posizione da più di 5 giorni?
    			if (Long.parseLong(datiViaggioAperto.get("time_ultimo_status_posizione")) < time5giorniIndietro) {
    				// chiudo d'ufficio il viaggio
    				TingaUtil.chiudiViaggioSmartphone(datiViaggioAperto, HomePage.this, 0);
    			}
    			else {
    				// se il viaggio è sprovvisto di tracking da più di 5 giorni lo chiudo
    				DBHelper databaseHelper = new DBHelper(HomePage.this);
    				SQLiteDatabase dbViaggio = databaseHelper.getWritableDatabase();
    				// Looks for any tracking row at or after the cutoff across the whole table;
    				// LIMIT 1 stops at the first match, since only whether one exists matters.
    				String statement_select_tracking = 
        					"SELECT time FROM viaggi_tracking WHERE time >= '"+time5giorniIndietro+"' LIMIT 1";
    				Cursor cursor_time_tracking = dbViaggio.rawQuery(statement_select_tracking, null);
        			// non è stata trovata nessuna riga?
        			if (cursor_time_tracking.getCount() == 0) {
        				TingaUtil.chiudiViaggioSmartphone(datiViaggioAperto, HomePage.this, 0);
        			}
    				// Cursor and database are closed in both outcomes, after the possible call
    				// that closes the trip.
    				cursor_time_tracking.close();
    				dbViaggio.close();
    			}
    		}
    	}
    	
    	// se è scaduto l'evento aggiorno la tabella utente
    	datiUtente = TingaUtil.leggiTabellaUserinfo(this);
    	if (datiUtente != null) {
		    // The end date is a number in YYYYMMDD form, so comparing it numerically with today's
		    // value in the same form orders days correctly; 0 means no event is stored.
		    Long dataFineEvento = Long.parseLong(datiUtente.get("data_fine_evento"));
		    // evento valido?
		    if (dataFineEvento != 0) {
		    	// la data di fine evento è già passata?
		    	if (dataFineEvento < Long.parseLong(TingaUtil.dataYYYYMMDD())) {
		    		// Clears the stored event fields once its end day is strictly before today; an
		    		// event that ends today is kept.
		    		TingaUtil.aggiornaEventoInTabellaUtente(this,"0", "0", "", "0");
		    	}
		    }
    	}
    	
    	// alert per feedback su google play
    	// non mostrare mai più la richiesta?
    	if (!datiTabellaUserinfo.get("numero_giorni_uso").equals("100")) {
    		// app usata per 8 giorni?
        	if (datiTabellaUserinfo.get("numero_giorni_uso").equals("8")) {
        		// Reached only when the count is exactly 8. The value 100 is what both buttons
        		// write to stop all later counting and asking. This branch does not increment the
        		// count, so the dialog returns on every launch until a button is pressed, and
        		// dismissing it with back writes nothing.
        		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        		alertBuilder.setTitle(R.string.alert_feedback_titolo);
        		alertBuilder.setMessage(R.string.alert_feedback_messaggio);
        		alertBuilder.setPositiveButton(R.string.procedi, new DialogInterface.OnClickListener()
    				{
    					@Override
    					public void onClick(DialogInterface dialog, int id){
    						// aggiorno tabella userinfo
        	    			DBHelper databaseHelper = new DBHelper(HomePage.this);
        	    			SQLiteDatabase db = databaseHelper.getWritableDatabase();
        	    			db.execSQL("UPDATE userinfo SET numero_giorni_uso = '100' WHERE _id = '1';");
        	    			db.close();
    						try {
    							// Tries the store app first; if no activity handles that scheme,
    							// the same page is opened through a web address instead.
    							startActivity(new Intent(Intent.ACTION_VIEW,
    									Uri.parse("market://details?id=com.example.tingapp")));
    		            	} catch (ActivityNotFoundException anfe) {
    		            		startActivity(new Intent(Intent.ACTION_VIEW,
    		            				Uri.parse("http://play.google.com/store/apps/details?id=com.example.tingapp")));
    		                }
    					}
    				}
        		);
        		alertBuilder.setNegativeButton(R.string.no_grazie,
    				new DialogInterface.OnClickListener()
    				{
    					@Override
    					public void onClick(DialogInterface dialog, int id)
    					{
    						// aggiorno tabella userinfo
        	    			DBHelper databaseHelper = new DBHelper(HomePage.this);
        	    			SQLiteDatabase db = databaseHelper.getWritableDatabase();
        	    			db.execSQL("UPDATE userinfo SET numero_giorni_uso = '100' WHERE _id = '1';");
        	    			db.close();
    					}
    				}
        		);
        		alertBuilder.show();
        	}
        	else {
        		// aggiorno il numero di giorni di utilizzo dell'app
        		Calendar calendario = Calendar.getInstance();
            	// A day of use is counted whenever the day of the month differs from the stored
            	// one: with 14 stored and today the 15th, one is added, while a second launch on
            	// the 15th adds nothing.
            	String giorno_del_mese = ""+calendario.get(Calendar.DATE)+"";
            	if (!datiTabellaUserinfo.get("giorno_del_mese").equals(giorno_del_mese)) {
        			DBHelper databaseHelper = new DBHelper(HomePage.this);
        			SQLiteDatabase db = databaseHelper.getWritableDatabase();
        			String statement_update_giornoDelMese = "UPDATE userinfo SET giorno_del_mese = '"+giorno_del_mese+"', "+
        					"numero_giorni_uso = numero_giorni_uso + 1 WHERE _id = '1';";
        			// Stores today's day number and increments the counter in one statement, so
        			// the two columns change together.
        			db.execSQL(statement_update_giornoDelMese);
        			db.close();
        		}
        	}
    	}
	}
    //****************************************************************
	
	//****************************************************************
    @Override
    public void onResume() {
        // Runs on every return to the screen, including right after onCreate; with user data a
        // refresh timer starts, otherwise the helper is called with false.
        super.onResume();
    	// aggiorno la griglia con i dati utente
    	datiUtente = TingaUtil.aggiornaGrigliaUtente(this);
	    if (datiUtente != null) {
	    	TingaUtil.richiediLoginTabellaUtenti(this, true);
	    	// attivo il timer per l'aggiornamento automatico
	    	timer = TingaUtil.attivaTimerTabellaUtenti(myHandler, this);
	    }
	    else {
	    	TingaUtil.richiediLoginTabellaUtenti(this, false);
	    }
	}
    //****************************************************************

	//****************************************************************
	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here pairs with the timer created in onResume, so none keeps running while
		// the screen is in the background.
		if (timer != null) { timer.cancel(); }
	}
	//****************************************************************

	//****************************************************************
	@Override
	protected Dialog onCreateDialog(int id) {
		return TingaUtil.creaDialog(id, this);
	}
    //****************************************************************
	
	//****************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// While the licence is pending the menu stays empty, and returning true still lets it be
		// shown.
		if (appEnabled) { return TingaUtil.onCreateOptionsMenuGenerico(menu, this); }
		return true;
	}
	//****************************************************************

	//****************************************************************
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (appEnabled) { return TingaUtil.onPrepareOptionsMenuGenerico(menu, this); }
		return true;
	}
	//****************************************************************
	
	//****************************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Selections are ignored while the licence is pending and are reported as handled.
		if (appEnabled) { return TingaUtil.onOptionsItemSelectedGenerico(item, this); }
		return true;
	}
	//****************************************************************
}
