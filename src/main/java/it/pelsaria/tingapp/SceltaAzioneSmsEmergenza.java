/*
 * Handles the two-item dialog built by LongClickSmsEmergenza. Index 0 opens PosizioniPeriodiche.
 * Index 1 sets numero_sms_inviati back to 0 in the userinfo table, then opens Blank.
 */
package it.pelsaria.tingapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

class SceltaAzioneSmsEmergenza implements DialogInterface.OnClickListener { 

	  private final Activity activity ;

	  SceltaAzioneSmsEmergenza(Activity activity)
	  {
	   this.activity = activity;

	 
	  }

	 
	  public void onClick(DialogInterface dialog, int scelta)
	  {
	    if (scelta == 0) {
	     this.activity.startActivity(new Intent(this.activity, PosizioniPeriodiche.class));
	    } else if (scelta == 1) {
	     DBHelper databaseHelper = new DBHelper(this.activity);
	     SQLiteDatabase db = databaseHelper.getWritableDatabase();

	     // Only the row whose _id is '1' is updated; if that row is missing, nothing changes.
	     db.execSQL("UPDATE userinfo SET numero_sms_inviati = 0 " + "WHERE _id = '1';");
	     // The database is closed before the next activity starts, so no handle stays open past
	     // this call.
	     db.close();

	     this.activity.startActivity(new Intent(this.activity, Blank.class));
	    }

	    dialog.dismiss();
	   
	  }
	 }
