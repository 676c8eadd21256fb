/*
 * Lets the user propose an itinerary with a title and a description. The form is prefilled from
 * the intent extras, and a privacy note is shown unless privacyOn is "0". Confirm checks the
 * lengths, disables itself and sends an authenticated POST through TingaUtil.invioRichiestaHttp
 * with myHandler as callback. The handler shows the response and either closes the activity on a
 * success text or enables the button again, so only one request is in flight at a time.
 */
package it.pelsaria.tingapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class ItinerarioProponi extends Activity
{
	
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itinerario_proponi);
		
		TextView notaPrivacyItinerario = (TextView)findViewById(R.id.notaPrivacyItinerario);
		final EditText titoloViaggio = (EditText)findViewById(R.id.titoloViaggio);
		final EditText descrizioneViaggio = (EditText)findViewById(R.id.descrizioneViaggio);
		final Button buttonConferma = (Button)findViewById(R.id.buttonConferma);
		
		Bundle extras = getIntent().getExtras();
		
		String titolo = extras.getString("titolo");
		final String descrizione = extras.getString("descrizione");
		// Kept final because the click listener sends it as time_inizio.
		final String timeInizio = extras.getString("timeInizio");
		String privacyOn = extras.getString("privacyOn");
		
		titoloViaggio.setText(titolo);
		descrizioneViaggio.setText(descrizione);
		
		// privacyOn must be present in the extras; any value other than "0" shows the note.
		if ( !privacyOn.equals("0") )
				notaPrivacyItinerario.setVisibility(View.VISIBLE);
		
		final ItinerarioProponi proponi = this;
		
		final Handler myHandler = new Handler()
		{
			public void handleMessage(Message msg) 
			{
				String result = msg.obj.toString();
				Toast.makeText(proponi, result, Toast.LENGTH_LONG).show();
				
				// Se l'invio ha avuto esito positivo chiudiamo questa activity,
				// altrimenti riabilitiamo il pulsante di conferma
				
				if ( result.equals(TingaUtil.rilevaTestoDaCodiceRisposta("1",proponi)) || 
					 result.equals(getString(R.string.operazione_effettuata)) )
					finish();
				else
					buttonConferma.setEnabled(true);
			}
		};
		
		buttonConferma.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				
				int lengthTitolo = titoloViaggio.getText().toString().length();
				
				// The title must have 15 to 75 characters, both limits included, counted without
				// trimming: 14 is rejected and 75 accepted.
				if ( lengthTitolo < 15 )
					Toast.makeText(proponi, R.string.errore_titolo_topic_corto, Toast.LENGTH_LONG).show();
				else
				if ( lengthTitolo > 75 )
					Toast.makeText(proponi, R.string.errore_titolo_topic_lungo, Toast.LENGTH_LONG).show();
				else
				if ( descrizioneViaggio.getText().toString().length() < 200 )
					Toast.makeText(proponi, R.string.errore_descrizione_itinerario_corta, Toast.LENGTH_LONG).show();
				else
				{
				
					// Disabled until the handler replies, so repeated taps can't send the proposal
					// twice.
					buttonConferma.setEnabled(false);
				
					// The stored username and password are used for the authentication parameters
					// below.
					Map<String, String> datiUtente = TingaUtil.leggiTabellaUserinfo(proponi);
				
					TingaUtil.ParamRichiestaSync paramRichiestaSync = new TingaUtil.ParamRichiestaSync();
			
					// The request asks for a progress dialog, won't update the database on a wrong
					// login, and replies to myHandler.
					paramRichiestaSync.mostraDialog = true;
					paramRichiestaSync.aggiornaDbLoginErrato = false;
					paramRichiestaSync.handler = myHandler;

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					TingaUtil.aggiungiParametroPostAutenticazione(nameValuePairs, datiUtente.get("username"), 
							  								   datiUtente.get("password"), proponi);
					TingaUtil.aggiungiParametroPost(nameValuePairs, "op", "proponi_itinerario");
					TingaUtil.aggiungiParametroPost(nameValuePairs, "time_inizio", timeInizio + "");
					TingaUtil.aggiungiParametroPost(nameValuePairs, "titolo", titoloViaggio.getText().toString());
					TingaUtil.aggiungiParametroPost(nameValuePairs, "descrizione", descrizioneViaggio.getText().toString());

					TingaUtil.invioRichiestaHttp(nameValuePairs, proponi, paramRichiestaSync);
				}
				
			}
		});
		
		Button buttonAnnulla = (Button)findViewById(R.id.buttonAnnulla);
		
		buttonAnnulla.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// Cancel closes the form without sending anything.
				finish();
			}
		});
		
	} // public void onCreate(Bundle savedInstanceState)
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Dialogs are created by TingaUtil with this activity as context.
		return TingaUtil.creaDialog(id, this);
	}
	
	// Menu opzioni
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
    	
    	// Options menu work is delegated to shared TingaUtil helpers with this activity as
    	// context.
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
