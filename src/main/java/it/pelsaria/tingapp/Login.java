/*
 * Runs the login screen. If the stored userinfo row marks a first login, it also shows a
 * registration link and a warning. The button listener checks that both fields are filled, hashes
 * the password and hands the credentials to TingaUtil.syncUserinfo together with a Handler. That
 * Handler then reacts to the outcome string: on success it clears the first-login flag, starts
 * Servizio and closes the screen; on a failure it shows a toast. Dialogs and options menus are
 * delegated to TingaUtil.
 */
package it.pelsaria.tingapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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

import java.util.HashMap;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class Login extends Activity {
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
			setContentView(R.layout.login);
			
			// check primo login
			final Map<String, String> datiTabellaUserinfo = TingaUtil.leggiTabellaUserinfo(this, true);
			// A primo_login value of "1" marks a first login; the warning is appended to the
			// username prompt after two line breaks.
			if(datiTabellaUserinfo.get("primo_login").equals("1") ){
				TextView textLoginPreambolo = (TextView) findViewById(R.id.textLoginPreambolo);
				TextView textLoginRegistrati = (TextView) findViewById(R.id.textLoginRegistrati);
				textLoginRegistrati.setVisibility(View.VISIBLE);
				textLoginPreambolo.setText(getString(R.string.text_login_username) + "\n\n" + getString(R.string.primo_login_warn));
			}
			
			// The anonymous listener and Handler need the Activity as a Context, and inside them
			// `this` would refer to the inner instance.
			final Activity login = this;
			
			// bottone
			Button buttonLogin = (Button) this.findViewById(R.id.buttonLogin);
			buttonLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText loginUsername = (EditText) findViewById(R.id.loginUsername);
		        	EditText loginPassword = (EditText) findViewById(R.id.loginPassword);
		        					
					String username = loginUsername.getText().toString().trim();
					// The username is trimmed before use, but the password text is passed to
					// TingaUtil.md5 untrimmed, and only the hash is trimmed.
					String password = TingaUtil.md5(loginPassword.getText().toString()).trim();
					// Emptiness is checked on the raw password field, not on the hashed value that
					// is sent.
					if( !username.equals("") && !loginPassword.getText().toString().equals("") ){
						// handler avvisare errore in login
				    	Handler myHandler = new Handler() {
				    		// ricevo messaggio
					        @Override
					        public void handleMessage(Message msg)
					        {
					        	// The outcome arrives as the message object and is matched against
					        	// localized resource strings; any other text is ignored without
					        	// feedback.
					        	String cod = msg.obj.toString();
					        	if(cod.equals(getString(R.string.login_effettuato))){
					        		// se primo login aggiorno il flag
									if(datiTabellaUserinfo.get("primo_login").equals("1") ){
										// datiTabellaUserinfo was read in onCreate, so the flag
										// reflects the state when the screen opened; row _id 1 is
										// set to '0' so the next launch skips the warning.
										DBHelper databaseHelper = new DBHelper(login);
										SQLiteDatabase db = databaseHelper.getWritableDatabase();
										db.execSQL("UPDATE userinfo SET primo_login = '0' WHERE _id = '1';");
										db.close();
									}
					        		
					        		// Servizio is started only after a successful login, and
					        		// finish() removes the login screen from the back stack.
					        		startService(new Intent(Login.this, Servizio.class));
					        		Toast.makeText(login, cod, Toast.LENGTH_SHORT).show();
					        		finish();
					        	}else if(cod.equals(getString(R.string.errore_login))){
					        		Toast.makeText(login, cod, Toast.LENGTH_LONG).show();
					        	}else if(cod.equals(getString(R.string.connessione_problema))){
					        		Toast.makeText(login, cod, Toast.LENGTH_LONG).show();
					        	}
					        }
					    };
					    
					    // preparo parametri POST
				    	Map<String, String> datiUtente = new HashMap<String, String>();
				    	datiUtente.put("username", username);
				    	datiUtente.put("password", password);
				    	datiUtente.put("time_comunicazione", "0");
				    	
				    	// forzo refresh per utente
						TingaUtil.ParamRichiestaSync paramRichiestaSync = new TingaUtil.ParamRichiestaSync();
						paramRichiestaSync.mostraDialog = true;
						// With mostraDialog set and the handler attached, syncUserinfo reports
						// back through myHandler instead of updating the database on a wrong
						// login.
						paramRichiestaSync.aggiornaDbLoginErrato = false;	// handler gestisce errore login
						paramRichiestaSync.handler = myHandler;
						paramRichiestaSync.paginaLogin = true;
				    	TingaUtil.syncUserinfo("all",datiUtente,Login.this,paramRichiestaSync);
						
					}else{
						// Reached when either field is empty, so no request is made.
						Toast.makeText(Login.this, R.string.errore_compila_username_password, Toast.LENGTH_LONG).show();
					}
				}
			});
			
			// collegamento a pagina di registrazione
			TextView textLoginRegistrati = (TextView) findViewById(R.id.textLoginRegistrati);
			textLoginRegistrati.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Registration happens outside the app, through an intent built from this URL.
					startActivity(TingaUtil.creaIntentUrl("http://www.club.example/modules.php?name=Your_Account&op=new_user"));
				}
			});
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
		// Menu creation, preparation and selection all go through the shared TingaUtil helpers, so
		// every screen has the same options menu.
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
