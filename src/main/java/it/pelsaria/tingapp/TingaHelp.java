/*
 * Lets a user send a help request by SMS, either for a province chosen from a spinner or for the
 * rid passed in the launching intent's extras. onCreate picks the mode from whether extras are
 * present and wires the send button to a confirmation dialog that calls TingaUtil.sendSmsGenerico.
 * onResume runs after onCreate and again on each return to the screen; it rereads userinfo and,
 * unless the tingahelp column is "1", hides the button and shows a message matching the user's
 * state. Menus and dialogs are handled by the shared TingaUtil helpers.
 */
package it.pelsaria.tingapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

public class TingaHelp extends Activity {
	// variabile di istanza che contiene, se impostata, la rid ricevuta negli extras
	private String rid;
	
	// variabile necessaria affinche' la procedura continui oppure no a seconda del valore impostato
	private boolean hasToReturn = false;
	
	/**
	 * Kept as a field so onResume can hide it and the dialog can pass it to sendSmsGenerico.
	 */
	private Button buttonInvia;
	private TextView selezioneProvinciaText;
	/**
	 * Assigned only when the activity starts without extras; in the rid mode it stays null.
	 */
	private Spinner selezionaProvincia;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tingahelp);
        
    	buttonInvia = (Button) findViewById(R.id.buttonInvia);
        // Whether extras exist decides the mode: no extras shows the province picker, any extras
        // switch to the rid-based text.
        Bundle extras = getIntent().getExtras();
        
        TextView preamboloTingaHelp = (TextView) findViewById(R.id.preamboloTingaHelp);
        
        if (extras == null) {
        	// costruzione della schermata
        	preamboloTingaHelp.setText(R.string.tingahelp_preambolo);

    		// se non ho effettuato il login fermo l'applicazione
        	if (hasToReturn) {	return;	}
    		
    		// mostro i campi per la scelta della provincia
            selezioneProvinciaText = (TextView) findViewById(R.id.selezioneProvinciaText);
			selezioneProvinciaText.setVisibility(View.VISIBLE);

            selezionaProvincia = (Spinner) findViewById(R.id.selezionaProvincia);
            selezionaProvincia.setVisibility(View.VISIBLE);

            String[] data;
            // Spinner rows follow the order of nomiProvince; row 0 is treated as "nothing chosen"
            // by the click handler.
            data = getResources().getStringArray(R.array.nomiProvince);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            selezionaProvincia.setAdapter(adapter);
        }
        else {
        	rid = extras.getString("rid");
        	
        	Spanned TingaHelpSpan = (Spanned) getText(R.string.tingahelp_liste_preambolo);
        	preamboloTingaHelp.setText(TingaHelpSpan);
        	
    		// se non ho effettuato il login fermo l'applicazione
        	if (hasToReturn) {	return;	}
        }
        
		// rendo il bottone attivo con relativo messaggio all'interno
		buttonInvia.setOnClickListener(new View.OnClickListener() {
	        // In province mode, row 0 is rejected with a toast before any dialog appears, so the
	        // positive button below never sees position 0.
	        public void onClick(View v) {
	    		// SE MANCA LA RID e non e' stata scelta una provincia viene segnalato l'errore
        		if (rid == null && selezionaProvincia.getSelectedItemId() == 0) {
        			Toast toast = Toast.makeText(TingaHelp.this, R.string.errore_seleziona_una_provincia, Toast.LENGTH_LONG);
            		toast.show();
        		}

            	else {
        		    // costruisco l'alert
        		    AlertDialog.Builder builder = new AlertDialog.Builder(TingaHelp.this);
        		    builder.setTitle(R.string.alert_conferma_titolo);
        		    builder.setMessage(R.string.alert_conferma_msg_tingahelp);
        		    builder.setPositiveButton(R.string.procedi, new DialogInterface.OnClickListener() {
        		        public void onClick(DialogInterface dialog, int id) {
        		        	if (rid == null) {
        		        		// With an ArrayAdapter the item id equals the row position, so it
        		        		// indexes sigleProvince directly; for example, picking the third
        		        		// row gives id 2 and sends sigleProv[2]. This relies on
        		        		// sigleProvince and nomiProvince having the same order and length.
        		        		long provinciaSelezionata = selezionaProvincia.getSelectedItemId();
        		        		
        		        		String[] sigleProv = getResources().getStringArray(R.array.sigleProvince);
        		        		
        		        		// invio sms con conferma di invio
        			            TingaUtil.sendSmsGenerico(TingaHelp.this, buttonInvia, null, sigleProv[(int) provinciaSelezionata], R.string.sms_invio_tingahelp_ok, 0);
        		        	}
        		        	else {
            			        // provo ad inviare l'SMS - con conferma di invio
            		            TingaUtil.sendSmsGenerico(TingaHelp.this, buttonInvia, null, rid, R.string.sms_invio_tingahelp_ok, 0);        		        		
        		        	}
        		        }
        		    });
        		    builder.setNegativeButton(R.string.annulla, new DialogInterface.OnClickListener() {
        		        public void onClick(DialogInterface dialog, int id) {
        		        	// Cancelling closes the whole screen, not just the dialog.
        		        	finish();
        		        }
        		    });
        		    builder.show();
            	}
	        }
	    });

    }
   
    @Override
	public void onResume() {
	    super.onResume();
		// Reread on every resume, so a login or enrolment done in another screen takes effect when
		// the user comes back here.
		Map<String,String> datiUtente = TingaUtil.leggiTabellaUserinfo(this);
    
		// Any tingahelp value other than "1" disables sending; a null map means no user is logged
		// in.
		if (datiUtente == null || !(datiUtente.get("tingahelp")).equals("1")) {
			buttonInvia.setVisibility(View.GONE);

			TextView tingaHelpNonAttivo = (TextView) findViewById(R.id.tingaHelpNonAttivo);
        
        	tingaHelpNonAttivo.setVisibility(View.VISIBLE);
        	
        	// a seconda dello stato dell'utente riempio tingaHelpNonAttivo con testi diversi
        	if (datiUtente == null) {
            	tingaHelpNonAttivo.setText(R.string.login_non_effettuato);
            	
            	tingaHelpNonAttivo.setOnClickListener(new View.OnClickListener() {
            	    public void onClick(View v) {
            	        // lancio l'activity Login
            			Intent activityLogin = new Intent(TingaHelp.this, Login.class);
            			startActivity(activityLogin);
            			// The Login activity takes over and this screen is removed, so it is not
            			// left underneath.
            			finish();
            	    }
            	});
        	}
        	else if ((datiUtente.get("tingahelp")).equals("0")) {
            	tingaHelpNonAttivo.setText(R.string.tingahelp_non_iscritto);
            	
            	tingaHelpNonAttivo.setOnClickListener(new View.OnClickListener() {
            	    public void onClick(View v) {
            	        // apro la pagina di iscrizione a TingaHelp
            			startActivity(TingaUtil.creaIntentUrl("http://www.club.example/tingahelp.php"));
            	    }
            	});
        	}
        	else {
            	// For states other than not-logged-in and "0", the stored tingahelp_motivo text is
            	// appended after the generic message.
            	tingaHelpNonAttivo.setText(getResources().getString(R.string.tingahelp_non_attivo) + "\n\n" + datiUtente.get("tingahelp_motivo"));
        	}
			
			hasToReturn = true;
		}

	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Dialog ids are resolved by the shared TingaUtil factory, so every screen using it builds
    	// the same dialogs.
    	return TingaUtil.creaDialog(id, this);
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

    	// The shared helper's return value decides whether the menu is shown.
    	return TingaUtil.onCreateOptionsMenuGenerico(menu, this);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	return TingaUtil.onPrepareOptionsMenuGenerico(menu, this);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
    	return TingaUtil.onOptionsItemSelectedGenerico(item, this);
    }
}
