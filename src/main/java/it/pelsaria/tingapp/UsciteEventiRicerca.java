package it.pelsaria.tingapp;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

// Attivity "uscite_eventi_ricerca.xml", pagina di ricerca uscite o eventi
public class UsciteEventiRicerca extends Activity {
    private boolean locationFound = false;
    private boolean checkBoxCercaEventiGPSAbilitato = false;
    private double lat, lng;
    private CheckBox checkBoxCercaEventiGPS;
    private TextView testoAbilitaGPS;
    private TextView selezioneProvinciaGPS;
    private Button buttonRicercaEventiZona;
    private ArrayAdapter<String> adapter;
    private ProgressBar progressBarButtonRicerca;
    private LocationManager locationManager;
    private Spinner selezionaProvincia;
    private int spinnerSel = 0;
    private LocationListener myLocationListener = null;

    // Metodo eseguito prima che l'attivity possa essere terminata, attraverso la rotazione dello schermo,
    // una telefonata in arrivo o una apertura del task manager Android
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("locationFound", locationFound);
        // The live checkbox state is saved; the field follows it through the checkbox
        // listener.
        savedInstanceState.putBoolean("checkBoxCercaEventiGPSAbilitato", checkBoxCercaEventiGPS.isChecked());
        savedInstanceState.putInt("spinnerSel", spinnerSel);
        // Le coordinate del fix vanno salvate con locationFound, altrimenti si cercherebbe da 0,0
        savedInstanceState.putDouble("lat", lat);
        savedInstanceState.putDouble("lng", lng);
    }

    // Metodo eseguito quando viene creata l'attivity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uscite_eventi_ricerca);
        checkBoxCercaEventiGPS = (CheckBox)findViewById(R.id.checkBoxCercaEventiGPS);
        testoAbilitaGPS = (TextView)findViewById(R.id.testoAbilitaGPS);
        selezioneProvinciaGPS = (TextView)findViewById(R.id.selezioneProvinciaGPS);
        selezionaProvincia = (Spinner)findViewById(R.id.selezionaProvincia);
        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE); 
        buttonRicercaEventiZona = (Button)findViewById(R.id.buttonRicercaEventiZona);
        progressBarButtonRicerca = (ProgressBar)findViewById(R.id.progressBarButtonRicerca);
        Map<String, String> datiUserinfo = TingaUtil.leggiTabellaUserinfo(this, true);
        // The last province stored in the database is the default; a saved instance state below
        // overrides it.
        spinnerSel = Integer.parseInt(datiUserinfo.get("ultima_provincia_selezionata"));
        
        // Verifica se è disponibile uno stato salvato dell'attivity
        if(savedInstanceState != null){
        	locationFound = savedInstanceState.getBoolean("locationFound");
        	checkBoxCercaEventiGPSAbilitato = savedInstanceState.getBoolean("checkBoxCercaEventiGPSAbilitato");
        	spinnerSel = savedInstanceState.getInt("spinnerSel"); 		
        	lat = savedInstanceState.getDouble("lat");
        	lng = savedInstanceState.getDouble("lng");
        }

		// Azioni da eseguire quando si preme sul testo Abilita GPS
        testoAbilitaGPS.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        		startActivityForResult(callGPSSettingIntent, 0);
        	}
        });
        
		// Recupera i dati inviati dall'activity chiamante
		Bundle extras = getIntent().getExtras();
		// Forwarded unchanged to the results activity, which sends it as the "op" POST parameter.
		final String chiamante = extras.getString("chiamante");
        
		// Azioni da eseguire quando si preme sul bottone Ricerca
        buttonRicercaEventiZona.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
    	        // Recupera la data minima selezionata dall'utente, nel formato YYYYMMDD 
        		DatePicker dataMinEvento = (DatePicker)findViewById(R.id.dataMinEvento);
        		String dataYYYYMMDD = TingaUtil.dataYYYYMMDD(dataMinEvento.getYear(), dataMinEvento.getMonth(), dataMinEvento.getDayOfMonth());
        		
    	        Intent callRisultatiIntent = new Intent(UsciteEventiRicerca.this, UsciteEventiRisultati.class);
            	// With GPS in use the selection sent is 0, which the results activity reads
            	// as "search near lat/lng" instead of by province. The field keeps the province
            	// shown, for a later search without GPS.
            	int spinnerSelRicerca = (checkBoxCercaEventiGPS.isChecked() ? 0 : spinnerSel);
        		// Only a real province (index above 0) is stored, so a GPS search never overwrites
        		// the last province chosen.
        		if(spinnerSelRicerca != 0){
        			// Aggiorna con la selezione attuale il valore "ultima_provincia_selezionata" nel database di TingApp.
                    String sQuery = "UPDATE userinfo SET " +
                    		"ultima_provincia_selezionata = '" + spinnerSelRicerca +
					 "' WHERE _id = '" + 1 + "';";
        			DBHelper myDbHelper = new DBHelper(UsciteEventiRicerca.this);
        			SQLiteDatabase myDb = myDbHelper.getWritableDatabase();
        			myDb.execSQL(sQuery);
                    myDb.close();  		
        		}

        		// passa tutti i dati selezionati all'activity UsciteEventiRisultati
        		callRisultatiIntent.putExtra("spinnerSel", spinnerSelRicerca);
        		// Stays 0.0 until a fix arrives; the results activity treats lat and lng both near
        		// zero as missing and sends no request.
        		callRisultatiIntent.putExtra("lat", lat);
        		callRisultatiIntent.putExtra("lng", lng);
        		callRisultatiIntent.putExtra("dataYYYYMMDD", dataYYYYMMDD);
        		callRisultatiIntent.putExtra("chiamante", chiamante);
        		startActivity(callRisultatiIntent);
        	}
        });
        
		// Azioni da eseguire quando si clicca sul checkbox Utilizza GPS
        checkBoxCercaEventiGPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
				// Passes false so this only redraws for the user's own choice and never re-checks
				// the box; the choice is what later resumes restore.
				checkBoxCercaEventiGPSAbilitato = isChecked;
				visualizzaSchermata(false);
		 }	
	    });
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the location settings screen, where GPS may have been switched on or off,
		// so the screen is re-evaluated.
		visualizzaSchermata(false);
	}

	// Crea e visualizza la schermata
	private void visualizzaSchermata(boolean impostaChecked){
		String testoRicerca = "";
		boolean buttonEnabled = true;
		int listaArray = 0;
		int arrayAdapterLength; // dimensione lista di spinner da popolare

        // Verifica l'abilitazione del GPS, in base a questo abilita o disabilita il check "checkBoxCercaEventiGPS" 
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// With GPS off, GPS mode cannot be chosen and province selection is the only option.
		if (!isGPSEnabled) {
			checkBoxCercaEventiGPS.setChecked(false);
			checkBoxCercaEventiGPS.setEnabled(false);
			selezionaProvincia.setEnabled(true);				
			testoAbilitaGPS.setVisibility(View.VISIBLE);	  			
		}
		else{
			testoAbilitaGPS.setVisibility(View.GONE);
			checkBoxCercaEventiGPS.setEnabled(true);
			if(impostaChecked){
				checkBoxCercaEventiGPS.setChecked(true);
			}
			
			if(checkBoxCercaEventiGPS.isChecked()){
				// Un solo listener alla volta: quello precedente viene tolto prima di sostituirlo
				if (myLocationListener != null)
					locationManager.removeUpdates(myLocationListener);
				// Avvia un Listener del movimento GPS, in modo da recuperare le coordinate del dispositivo 
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener = new LocationListener(){
				    @Override
					public void onLocationChanged(Location location) {
						buttonRicercaEventiZona.setEnabled(true);
						buttonRicercaEventiZona.setText(getResources().getString(R.string.ricerca));							
						progressBarButtonRicerca.setVisibility(View.GONE);						
						locationFound = true;
						lat = location.getLatitude();
						lng = location.getLongitude();
						// Only one fix is needed, so the listener removes itself after the first
						// location.
						locationManager.removeUpdates(this);
					}
				    public void onProviderDisabled(String provider){}
				    public void onProviderEnabled(String provider){}
				    public void onStatusChanged(String provider, int status, Bundle extras){}
				});
			}
			else{
				if (locationManager != null)
					if (myLocationListener != null)
						locationManager.removeUpdates(myLocationListener);
			}
		} 
        // In GPS mode the search stays disabled until a fix has been received.
        if (checkBoxCercaEventiGPS.isChecked()){
        	if (!locationFound) {
        		testoRicerca = getResources().getString(R.string.attesa_gps);
        		buttonEnabled = false;
        	} 
        	else{   		
                testoRicerca = getResources().getString(R.string.ricerca);
        	}
        	selezioneProvinciaGPS.setText(getResources().getString(R.string.disabilita_GPS_per_sel_provincia));
        }
        else{        	
        	testoRicerca = getResources().getString(R.string.ricerca);
        	selezioneProvinciaGPS.setText(getResources().getString(R.string.seleziona_provincia));
        }
        
        // Imposta Enable e caption del bottone 
        buttonRicercaEventiZona.setEnabled(buttonEnabled);
        buttonRicercaEventiZona.setText(testoRicerca);

        // Imposta la progressbar visibile o invisibile, in base al valore di buttonEnabled.
        int barVisible = (buttonEnabled ? View.GONE : View.VISIBLE);
        progressBarButtonRicerca.setVisibility(barVisible);
     
        // Recupera il numero di elementi correntemente nella lista di spinner
        if(adapter == null)
        	arrayAdapterLength = 0;
        else
        	arrayAdapterLength = adapter.getCount();

        // Disabilita o abilita lo spinner di selezione delle provincia, in base all'abilitazione
        // del GPS e lo mostra con il numero di voci impostato 
        if(checkBoxCercaEventiGPS.isChecked()){
	        selezionaProvincia.setEnabled(false);
	        // The adapter is replaced only when it is still empty (GPS) or holds at most one item
	        // (province mode). Toggling the box otherwise keeps the current list and its
	        // selection.
	        if(arrayAdapterLength == 0) // la provincia non è stata ancora impostata, quindi usiamo una lista vuota
	        	listaArray = R.array.elencoProvinceVuoto;
        }
        else{
	        selezionaProvincia.setEnabled(true);	
	        if(arrayAdapterLength <= 1) // la lista è vuota, quindi usiamo l'elenco completo delle province
	        	listaArray = R.array.nomiProvince;	        	
	    }
	    if(listaArray != 0){
	    	String[] nomiProvince = getResources().getStringArray(listaArray);
	        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,nomiProvince);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        Spinner s = (Spinner)findViewById(R.id.selezionaProvincia);
	        s.setAdapter(adapter);
			// Restores the previous province selection. Index 0 is the "no province" entry and
			// leaves the button state unchanged; in GPS mode the button still waits for the fix.
			if(spinnerSel != 0){
				buttonRicercaEventiZona.setEnabled(buttonEnabled);
				s.setSelection(spinnerSel);		
			}
			s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> adapter, View v, int position, long id){
					// Selections are ignored in GPS mode. In province mode, position 0 disables
					// the search.
					if(!checkBoxCercaEventiGPS.isChecked()){
						buttonRicercaEventiZona.setEnabled(position!=0);
						spinnerSel = position;
					}		
		        }
		    	public void onNothingSelected(AdapterView<?> source){} 			
			});			
	    }
	}
	
	public void onResume() {
	    super.onResume();
	    // Passes the restored checkbox state (then the user's own choice), so after a rotation GPS
	    // mode is checked again and listening restarts.
	    visualizzaSchermata(checkBoxCercaEventiGPSAbilitato);
	}
	
	/**
	 * Location updates are stopped while the activity is hidden; onResume requests them again
	 * through visualizzaSchermata.
	 */
	public void onPause() {
		  super.onPause();
		  if (locationManager != null)
			   if (myLocationListener != null)
			       locationManager.removeUpdates(myLocationListener);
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
		return TingaUtil.onOptionsItemSelectedGenerico(item, this);	
	}
}
