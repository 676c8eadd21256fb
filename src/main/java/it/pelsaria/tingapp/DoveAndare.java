/*
 * Menu screen that sends the user to one of four search screens and keeps a user-data grid
 * refreshed while it is in the foreground. Two buttons open the same search activity and differ
 * only in the "chiamante" extra, while the other two open their own activities. onResume asks
 * TingaUtil for the user data and, when some is returned, starts a refresh timer that onPause
 * cancels. Dialogs and the options menu are delegated to TingaUtil, so this screen shares that
 * behaviour with HomePage.
 */
package it.pelsaria.tingapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.util.Map;
import java.util.Timer;

public class DoveAndare extends Activity {
    /**
     * Handed to the timer helper; it is created with the activity and so is bound to the main
     * thread's looper.
     */
    private Handler myHandler = new Handler();
    /**
     * Set only when onResume finds user data; onPause cancels whatever timer is held, so at most
     * one runs while the screen is visible.
     */
    private Timer timer;
    private Map<String,String> datiUtente;
    
    
	//****************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.dove_andare);
	    
	    // Pulsante "Ricerca uscite eventi"
	    Button buttonRicercaUsciteEventi = (Button) findViewById(R.id.buttonRicercaUsciteEventi);
    	buttonRicercaUsciteEventi.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	Intent iRicercaUscite = new Intent(DoveAndare.this, UsciteEventiRicerca.class);
	        	// UsciteEventiRicerca is reached from two buttons, and this extra, "eventi_zona"
	        	// here against "pistate_zona" below, is the only thing that tells the two launches
	        	// apart.
	        	iRicercaUscite.putExtra("chiamante", "eventi_zona");
	        	startActivity(iRicercaUscite);
	        }
	    });
    	
    	// Pulsante "Ricerca itinerari"
	    Button buttonRicercaItinerari = (Button) findViewById(R.id.buttonRicercaItinerari);
    	buttonRicercaItinerari.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	Intent iRicercaItinerari = new Intent(DoveAndare.this, ItinerariRicerca.class);
	        	startActivity(iRicercaItinerari);
	        }
	    });
    	
    	// Pulsante "Ricerca uscite pistate"
	    Button buttonRicercaUscitePista = (Button) findViewById(R.id.buttonRicercaUscitePista);
    	buttonRicercaUscitePista.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	Intent iRicercaPiste = new Intent(DoveAndare.this, UsciteEventiRicerca.class);
	        	iRicercaPiste.putExtra("chiamante", "pistate_zona");
	        	startActivity(iRicercaPiste);
	        }
	    });
    	
    	// Pulsante "Ricerca motoraduni"
	    Button buttonRicercaMotoraduni = (Button) findViewById(R.id.buttonRicercaMotoraduni);
    	buttonRicercaMotoraduni.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	Intent iRicercaMotoraduni = new Intent(DoveAndare.this, MotoraduniRicerca.class);
	        	startActivity(iRicercaMotoraduni);
	        }
	    });
	}
    //****************************************************************
	
    //****************************************************************
    @Override
    public void onResume() {
        super.onResume();
    	// aggiorno la griglia con i dati utente
    	datiUtente = TingaUtil.aggiornaGrigliaUtente(this);
	    // A null result means there is no user data: the helper is then called with false and no
	    // timer is started.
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
		// Stops the refresh while the screen is hidden; the next onResume creates a new timer,
		// since a cancelled java.util.Timer cannot be scheduled again.
		if (timer != null) { timer.cancel(); }
	}
	//****************************************************************
	
	//****************************************************************
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids are resolved by TingaUtil, so any dialog this activity shows by id must be
		// one that helper builds.
		return TingaUtil.creaDialog(id, this);
	}
    //****************************************************************
	
	//****************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Creating, preparing and selecting menu items all go through the shared TingaUtil
		// handlers, giving this screen the same options as HomePage.
		return TingaUtil.onCreateOptionsMenuGenerico(menu, this);
	}
	//****************************************************************
	
	//****************************************************************
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return TingaUtil.onPrepareOptionsMenuGenerico(menu, this);
	}
	//****************************************************************

	//****************************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return TingaUtil.onOptionsItemSelectedGenerico(item, this);
	}
	//****************************************************************
}
