/*
 * Opens a forum topic passed as the ber_topic_id extra and shows no screen of its own. When the
 * extra is present, it resets the new-reply counter in userinfo row 1, builds the topic address
 * that asks for the newest posts, and starts the intent from TingaUtil.creaIntentUrl.
 */
package it.pelsaria.tingapp;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

public class Blank extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prendo i parametri, se esistono
        Bundle dati = getIntent().getExtras();
        if ( dati != null && dati.getString("ber_topic_id") != null ) {
            DBHelper DBH = new DBHelper(Blank.this);
            SQLiteDatabase db = DBH.getWritableDatabase();

            // azzero il contatore delle nuove risposte
            db.execSQL("UPDATE userinfo SET ber_nuove_risposte = '0' WHERE _id = '1';");
            db.close();

            String indirizzoTopic = "http://www.sito-forum.example/modules.php?name=Forums&file=viewtopic&t=" + dati.getString("ber_topic_id") + "&view=newest";

            // lancio la pagina web
            Intent intent = TingaUtil.creaIntentUrl(indirizzoTopic);
            startActivity(intent);
        }
        // finish runs on both paths, so the activity closes at once whether or not a topic id
        // arrived.
        finish();
    }

}
