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

public class MieiViaggi extends Activity {
	// bottoni
	private Button iniziaViaggio, terminaViaggio, inviaStatus, inviaPosizioniPeriodiche, ricercaMieiViaggi, miaMappaTingavert;
	
	private Handler myHandler = new Handler();
	private Timer timer;
	private Map<String, String> datiUtente;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.miei_viaggi);
		
		// bottone INIZIA VIAGGIO
		iniziaViaggio = (Button) this.findViewById(R.id.iniziaViaggio);
		iniziaViaggio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// invia un intent alla pagina di inizio viaggio
				Intent intent = new Intent(MieiViaggi.this, ViaggioInizia.class);
				startActivity(intent);
			}
		});

		// bottone TERMINA VIAGGIO
		terminaViaggio = (Button) this.findViewById(R.id.terminaViaggio);
		terminaViaggio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// invia un intent alla pagina di TERMINA VIAGGIO
				Intent intent = new Intent(MieiViaggi.this, ViaggioTermina.class);
				startActivity(intent);
			}
		});

		// bottone STATUS INVIO POS
		inviaStatus = (Button) this.findViewById(R.id.inviaStatus);
		inviaStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// invia un intent alla pagina di STATUS INVIO POSIZIONI
				Intent intent = new Intent(MieiViaggi.this, StatusPosizioniInvio.class);
				startActivity(intent);
			}
		});
		
		// bottone POSIZIONI PERIODICHE INVIO
		inviaPosizioniPeriodiche = (Button) this.findViewById(R.id.inviaPosizioniPeriodiche);
		inviaPosizioniPeriodiche.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// invia un intent alla pagina di POSIZIONI PERIODICHE
				Intent intent = new Intent(MieiViaggi.this, PosizioniPeriodiche.class);
				startActivity(intent);
			}
		});
		
		// bottone RICERCA VIAGGI PASSATI
		ricercaMieiViaggi = (Button) this.findViewById(R.id.ricercaMieiViaggi);
		ricercaMieiViaggi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// invia un intent alla pagina di RICERCA VIAGGI
				Intent intent = new Intent(MieiViaggi.this, ViaggiRicerca.class);
				startActivity(intent);
			}
		});
		
		// bottone MIA MAPPA
		miaMappaTingavert = (Button) this.findViewById(R.id.miaMappaTingavert);
		miaMappaTingavert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// invia un intent alla pagina della MIA MAPPA
				startActivity(TingaUtil.creaIntentUrl("http://www.club.example/modules.php?name=Your_Account&op=myforum_home"));
			}
		});
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    // aggiorno bottoni interattivi a seconda se viaggio in corso
	    if( TingaUtil.datiViaggioAperto(this) != null ){
	    	iniziaViaggio.setVisibility(View.GONE);
			terminaViaggio.setVisibility(View.VISIBLE);
	    }else{
	    	iniziaViaggio.setVisibility(View.VISIBLE);
			terminaViaggio.setVisibility(View.GONE);
	    }
	    
	 // sync con tabella utenti
		datiUtente = TingaUtil.aggiornaGrigliaUtente(this);
		if(datiUtente != null){
			// sincronizza tabella utenti
			TingaUtil.richiediLoginTabellaUtenti(this, true);
			timer = TingaUtil.attivaTimerTabellaUtenti(myHandler,this);
			iniziaViaggio.setEnabled(true);
			terminaViaggio.setEnabled(true);
			inviaStatus.setEnabled(true);
			inviaPosizioniPeriodiche.setEnabled(true);
			ricercaMieiViaggi.setEnabled(true);
			miaMappaTingavert.setEnabled(true);
		}else{
			TingaUtil.richiediLoginTabellaUtenti(this, false);
			iniziaViaggio.setEnabled(false);
			terminaViaggio.setEnabled(false);
			inviaStatus.setEnabled(false);
			inviaPosizioniPeriodiche.setEnabled(false);
			ricercaMieiViaggi.setEnabled(false);
			miaMappaTingavert.setEnabled(false);
		}
		
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(timer!=null) timer.cancel();
	}

	// genera il dialog
	@Override
	protected Dialog onCreateDialog(int id){
		return TingaUtil.creaDialog(id, this);
	}
	
	
	// creaziona menu opzioni
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return TingaUtil.onCreateOptionsMenuGenerico(menu, this);
	}
	
	// preparazione menu opzioni
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	return TingaUtil.onPrepareOptionsMenuGenerico(menu, this);
	}
	
	// gestisce la selezione del menu
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		  return TingaUtil.onOptionsItemSelectedGenerico(item, this);
	  }
	
}
