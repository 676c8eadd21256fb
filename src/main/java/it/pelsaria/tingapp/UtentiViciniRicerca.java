/*
 * Lets a logged-in user start a search for nearby users once the GPS has produced a position.
 * onResume reads the stored user info to choose between a login prompt and the action buttons. It
 * then checks the GPS provider and, if it is on, registers a listener that stores the first fix in
 * lat and lng, enables the search button and unregisters itself. The search button passes those
 * coordinates to UtentiViciniRisultati as strings, with tipo_output set to "utenti_vicini".
 * onPause removes the listener, and each resume registers a new one.
 */
package it.pelsaria.tingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;

public class UtentiViciniRicerca extends Activity {

	private Map<String, String> datiUtente;
	private Button buttonRicerca;
	private TextView testoAbilitaGPS;
	private TextView testoRichiestaLogin;
	private LocationManager locationManager;
	/**
	 * Stays null until a resume finds GPS enabled, which is why onPause checks it before removing
	 * updates.
	 */
	private LocationListener myLocationListener=null;
	/**
	 * Only the listener writes lat and lng. The search button stays disabled until that write
	 * happens, so a click sends a real fix rather than the default 0.
	 */
	private double lat;
	private double lng;
	private ProgressBar progressBarButtonRicerca;
	private View altriPulsanti;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.utenti_vicini_ricerca);
		
		buttonRicerca = (Button) findViewById(R.id.buttonRicerca);
		testoAbilitaGPS = (TextView) findViewById(R.id.testoAbilitaGPS);
		testoRichiestaLogin = (TextView) findViewById(R.id.testoRichiestaLogin);
		progressBarButtonRicerca = (ProgressBar) findViewById(R.id.progressBarButtonRicerca);
		altriPulsanti = findViewById(R.id.altriPulsanti);
		
		testoRichiestaLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UtentiViciniRicerca.this, Login.class);
				startActivity(intent);
			}
		});
		
		testoAbilitaGPS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// No result is read here. When the user comes back from the settings screen,
				// onResume runs again and rechecks the GPS provider, which starts the wait for a
				// fix if GPS is now on.
				startActivityForResult(intent, 0);
			}
		});
		
		buttonRicerca.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UtentiViciniRicerca.this, UtentiViciniRisultati.class);
				// Concatenating with an empty string turns the double into text (45.5 becomes
				// "45.5"), because the results activity reads the extras with getString.
				intent.putExtra("lat", lat +"");
				intent.putExtra("lng", lng +"");
				intent.putExtra("tipo_output", "utenti_vicini");
				startActivity(intent);
			}
		});

	}
  
	@Override
	public void onResume() {
		super.onResume();
		
		// A null map means no stored user info, so the login prompt is shown and the other buttons
		// are hidden.
		datiUtente = TingaUtil.leggiTabellaUserinfo(this);
		if(datiUtente == null) {
			testoRichiestaLogin.setVisibility(View.VISIBLE);
			altriPulsanti.setVisibility(View.GONE);
		} else {
			testoRichiestaLogin.setVisibility(View.GONE);
			altriPulsanti.setVisibility(View.VISIBLE);
		}
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			
			
			if(!isGPSEnabled) {
				// With GPS off the button stays disabled until the user turns GPS on and returns
				// to this screen.
				buttonRicerca.setEnabled(false);
				testoAbilitaGPS.setVisibility(View.VISIBLE);
				progressBarButtonRicerca.setVisibility(View.GONE);
			} else {
				testoAbilitaGPS.setVisibility(View.GONE);
				progressBarButtonRicerca.setVisibility(View.VISIBLE);
				buttonRicerca.setText(R.string.attesa_gps);
				// While waiting for a fix the button is disabled, shows the waiting text and has
				// the progress bar next to it.
				buttonRicerca.setEnabled(false);	
				
				//QUANDO LA POSIZIONE DEL GPS VIENE MODIFICATA	    
			    myLocationListener = new LocationListener() {				
			    	
			    	public void onStatusChanged(String provider, int status, Bundle extras) {
			    	}
			    	
			    	public void onProviderEnabled(String provider) {
			    	}
			    	
			    	public void onProviderDisabled(String provider) {
			    	}
			    	
			    	//chiamato quando viene trovata una posizione gps
			    	public void onLocationChanged(Location location) {
			    		// Runs on the first fix: it restores the search label and enables the
			    		// button.
			    		buttonRicerca.setEnabled(true);
			    		buttonRicerca.setText(R.string.ricerca);
			    		progressBarButtonRicerca.setVisibility(View.GONE);					    
			    		
			    		lat = location.getLatitude();
			    		lng = location.getLongitude();
			    		// Unregistering after the first fix means later positions are ignored; a
			    		// new resume asks for a fresh fix.
			    		locationManager.removeUpdates(this);
			    	}
			    };
			    
			    // A minimum time and distance of 0 ask for updates as often as the provider can
			    // give them, which only matters until the first one arrives.
			    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
			}
	    
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The listener is still null if GPS was off at every resume so far.
		if(locationManager!=null && myLocationListener!=null)
			locationManager.removeUpdates(myLocationListener);
	}

	/**
	 * All three menu callbacks delegate to shared TingaUtil helpers, so the menu matches the other
	 * screens.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		boolean result= TingaUtil.onCreateOptionsMenuGenerico(menu, this);
		
		return result;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		boolean result= TingaUtil.onPrepareOptionsMenuGenerico(menu, this);
		
		return result;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		return TingaUtil.onOptionsItemSelectedGenerico(item, this);
	}

}
