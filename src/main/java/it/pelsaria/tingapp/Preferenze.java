/*
 * Preference screen built from an XML resource that, when paused with sync enabled, stops and
 * starts Servizio so the service rereads the settings.
 */
package it.pelsaria.tingapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Preferenze extends PreferenceActivity
{
	@Override
	public void onCreate (Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferenze);
	}
	
	 @Override
	 public void onPause() {
		 super.onPause();
		 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		 
		 // The default here is false, while PosizioniPeriodiche reads the same key with default
		 // true; if the key was never saved, no restart happens here.
		 boolean abilitaSyncValue = prefs.getBoolean("abilita_sincronizzazione", false);
		 if (abilitaSyncValue) {
    		// restart the service to force update
    		stopService(new Intent(this, Servizio.class));
    		startService(new Intent(this, Servizio.class));
	    }
	 }
}
