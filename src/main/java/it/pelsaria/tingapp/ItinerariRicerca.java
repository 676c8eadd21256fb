/*
 * Collects the criteria for an itinerary search and starts ItinerariRisultati with them. A
 * multi-choice dialog of provinces, built in onCreateDialog, keeps its checks in itemSelezionati,
 * and each click rewrites the summary TextView through aggiornaTestoSelezioni. A spinner picks a
 * length band and a text field gives a keyword. The search button checks these and passes them on
 * as intent extras. The summary text and the check flags are restored in onCreate, so the dialog
 * and the summary carry on after the activity is recreated.
 */
package it.pelsaria.tingapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class ItinerariRicerca extends Activity 
{
	
	/**
	 * Holds the chosen province codes separated by spaces, or the abroad label alone; this text is
	 * both the validation input and the listaProvince extra.
	 */
	private TextView provinceSelezionate;
	
	private Spinner spinner;
	
	/**
	 * Filled each time onCreateDialog runs; entry 0 of both is overwritten with the abroad label,
	 * and indexes line up with itemSelezionati.
	 */
	String[] nomiProvince, sigleProvince; 
	
	/**
	 * This is filled once onCreateDialog has run, or restored from the saved state. It holds one
	 * flag per entry of nomiProvince.
	 */
	boolean[] itemSelezionati;

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		// The summary text and the checked flags are saved, so a new instance goes on from them.
		super.onSaveInstanceState(outState);
		outState.putBooleanArray("itemSelezionati", itemSelezionati);
		// Salviamo lo stato delle province selezionate alla rotazione dello
		// schermo o in caso di interruzioni dovute per es. ad una telefonata
		outState.putString("provinceSelezionate", 
				provinceSelezionate.getText().toString());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itinerari_ricerca);
	
		provinceSelezionate = (TextView)findViewById(R.id.provinceSelezionate);
		TextView selezioneProvince = (TextView)findViewById(R.id.selezioneProvince);
		
		if (savedInstanceState != null) {
			provinceSelezionate.setText(savedInstanceState.getString("provinceSelezionate"));
			// The restored array is reused by onCreateDialog instead of a fresh one, so earlier
			// checks reappear in the dialog.
			itemSelezionati = savedInstanceState.getBooleanArray("itemSelezionati");
		}
		
		selezioneProvince.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showDialog(TingaUtil.DIALOG_SEL_PROVINCE);
			}
		});

		String[] data = getResources().getStringArray(R.array.fasceLunghezzaItinerari);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, data);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner = (Spinner)findViewById(R.id.selezionaLunghezza);
		spinner.setAdapter(adapter);
		
		final EditText campoRicercaTestuale = (EditText)findViewById(R.id.campoRicercaTestuale);
		Button buttonRicerca = (Button)findViewById(R.id.buttonRicerca);
		
		buttonRicerca.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String testocampoRicercaTestuale = campoRicercaTestuale.getText().toString().trim();		
				
				// A search needs either some province or a trimmed keyword of at least 3
				// characters; for example no provinces and keyword " ab " gives the error toast.
				if (provinceSelezionate.getText().equals("") && testocampoRicercaTestuale.length() < 3)
					Toast.makeText(ItinerariRicerca.this, R.string.errore_seleziona_province, Toast.LENGTH_LONG).show();
				else
				if (spinner.getSelectedItemPosition() == 0)
					Toast.makeText(ItinerariRicerca.this, R.string.errore_seleziona_lunghezza, Toast.LENGTH_LONG).show();
				else
				{
					Intent intent = new Intent(ItinerariRicerca.this, ItinerariRisultati.class);
					intent.putExtra("listaProvince", provinceSelezionate.getText());
					// The spinner position is shifted down by one before sending, so position 3 is
					// sent as "2".
					intent.putExtra("fasciaLunghezza",Integer.toString(spinner.getSelectedItemPosition()-1));
					intent.putExtra("keyword", testocampoRicercaTestuale);			
					startActivity(intent);
				}
				
			} // public void onClick(View v) Button buttonRicerca
			
		}); // new OnClickListener() { public void onClick(View v) buttonRicerca
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{ 
	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 
	  builder.setTitle(R.string.selezione_provincie);
	  
	  nomiProvince = getResources().getStringArray(R.array.nomiProvince);
	  // Entry 0 is replaced by the abroad label, so the first choice in the dialog always means
	  // abroad whatever the resource holds there.
	  nomiProvince[0] = getResources().getString(R.string.itinerario_estero);
	  
	  sigleProvince = getResources().getStringArray(R.array.sigleProvince);
	  // The code for entry 0 is the label itself, so choosing it puts that exact text in the
	  // summary, which ItinerariRisultati compares with the same string resource.
	  sigleProvince[0] = nomiProvince[0];
	 
	  // A new array starts all false and has one flag per name; a restored one is kept as is.
	  if (itemSelezionati == null)
		  itemSelezionati = new boolean[nomiProvince.length];
	  builder.setMultiChoiceItems(nomiProvince, itemSelezionati, new DialogSelectionClickHandler());
	 
	  builder.setPositiveButton(R.string.procedi, new DialogInterface.OnClickListener() 
	  {
		 public void onClick(DialogInterface dialog, int id) 
		 {
		 dialog.dismiss();
		 }
	  }); // builder.setPositiveButton(R.string.procedi
	 
	  return builder.create();
	}
	
	/**
	 * Writes each click into itemSelezionati, closes the dialog when the abroad entry is checked,
	 * and then refreshes the summary text.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener
	{
	    public void onClick(DialogInterface dialog, int clicked, boolean selected)
	    {
	    	// Memorizziamo la selezione
	    	itemSelezionati[clicked] = selected;
	    	
	    	// Se clicked = 0 (voce estero) e selected = true chiudiamo il dialog 
	    	if ( (clicked == 0) && selected )
	    		dialog.dismiss();
	    	
	    	// Aggiorniamo l'elenco delle province/estero selezionato
	    	aggiornaTestoSelezioni();
	    }
	}

	/**
	 * Rebuilds the summary from the flags: when entry 0 is checked the text is just its label,
	 * whatever else is checked; otherwise it joins the codes of the checked entries, e.g. entries
	 * 2 and 5 give sigleProvince[2] + " " + sigleProvince[5].
	 */
	protected void aggiornaTestoSelezioni()
	{
		String testoSelezioni = "";
		
		if (! itemSelezionati[0]) 
		{
			for (int i=0;i<nomiProvince.length;i++)
				if ( itemSelezionati[i] )
					testoSelezioni += " " + sigleProvince[i];
			
			// Each code was added with a leading space, so the trim drops the one in front of the
			// first code; nothing checked leaves an empty string.
			testoSelezioni = testoSelezioni.trim();
		}
		else
			testoSelezioni = sigleProvince[0];
		
		provinceSelezionate.setText(testoSelezioni);
	}
	
	// Menu opzioni
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
    	
    	// Options menu building, preparing and handling are delegated to shared TingaUtil helpers
    	// with this activity as context.
    	return TingaUtil.onCreateOptionsMenuGenerico(menu, this); 
    }
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
		super.onPrepareOptionsMenu(menu);
		
		return TingaUtil.onPrepareOptionsMenuGenerico(menu, this); 
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		return TingaUtil.onOptionsItemSelectedGenerico(item,this); 
    }

}
