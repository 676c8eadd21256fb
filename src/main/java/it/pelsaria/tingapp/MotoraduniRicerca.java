/*
 * Lets the user pick a start date for an event search. The button reads year, month and day from
 * the DatePicker and formats them with TingaUtil.dataYYYYMMDD. It then opens MotoraduniRisultati
 * with the formatted date as an extra. Options menus are delegated to TingaUtil.
 */
package it.pelsaria.tingapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

public class MotoraduniRicerca extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.motoraduni_ricerca);
		
		// bottone ricerca per data
		Button buttonRicerca = (Button) this.findViewById(R.id.buttonRicerca);
		buttonRicerca.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// estraggo la data e la passo a pagina dei risultati
				DatePicker dataMin = (DatePicker) findViewById(R.id.dataMin);
				// DatePicker.getMonth returns 0 for January; the value is passed unchanged, so any
				// shift to calendar numbering happens inside TingaUtil.dataYYYYMMDD.
				String dataYYYYMMDD = TingaUtil.dataYYYYMMDD(dataMin.getYear(), dataMin.getMonth(), dataMin.getDayOfMonth());
				Intent intent = new Intent(MotoraduniRicerca.this, MotoraduniRisultati.class);
				// The key "dataYYYYMMDD" must match the one MotoraduniRisultati reads from its
				// intent extras.
				intent.putExtra("dataYYYYMMDD", dataYYYYMMDD);
				startActivity(intent);
			}
		});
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
