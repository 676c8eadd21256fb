/*
 * Search form for trips that opens ViaggiRisultati with the trimmed keyword and whether the "site"
 * radio button is checked. onResume reads the stored user info each time the screen shows. Without
 * it, the site option is disabled, the smartphone option is forced and a login prompt that opens
 * Login is shown. The options menu is handled by the shared TingaUtil helpers.
 */
package it.pelsaria.tingapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Map;

public class ViaggiRicerca extends Activity {

	private TextView textLoginNonEffettuato;
	private RadioButton radioButtonSito; 
	private RadioButton radioButtonSmartphone;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viaggi_ricerca);
		
		// Holds the activity for use as the Context inside the anonymous click listeners.
		final ViaggiRicerca ricerca=this;
		final EditText campoRicercaTestuale = (EditText) findViewById(R.id.campoRicercaTestuale);
		textLoginNonEffettuato = (TextView)findViewById(R.id.textLoginNonEffettuato);
		radioButtonSito = (RadioButton)findViewById(R.id.radioButtonSito);
		radioButtonSmartphone = (RadioButton) findViewById(R.id.radioButtonSmartphone);
		
		textLoginNonEffettuato.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ricerca, Login.class);
				startActivity(intent);
			}
		});
		
		Button buttonRicerca = (Button) findViewById(R.id.buttonRicerca);
		buttonRicerca.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ricerca, ViaggiRisultati.class);
				
				//inserisco nell' Intent il valore di radioButtonSito (checked o no)
				intent.putExtra("radioButtonSito", radioButtonSito.isChecked());
				
				// Surrounding spaces are removed, so a blank field sends an empty string.
				String keyword = campoRicercaTestuale.getText().toString().trim();
				intent.putExtra("keyword", keyword);
				startActivity(intent);
			}
		});
 
	}
  
	@Override
	public void onResume() {
		super.onResume();
		
		Map<String, String> datiUtente = TingaUtil.leggiTabellaUserinfo(this);
		if(datiUtente == null) {
			// Unchecking the site option and checking smartphone keeps a logged-out user from
			// sending true for radioButtonSito.
			radioButtonSito.setEnabled(false);
			radioButtonSito.setChecked(false);
			radioButtonSmartphone.setChecked(true);
			textLoginNonEffettuato.setVisibility(View.VISIBLE);
		} else {
			// After login the option is enabled again, but the current checked state is left
			// unchanged.
			radioButtonSito.setEnabled(true);
			textLoginNonEffettuato.setVisibility(View.GONE);
		}	
	}
	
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
