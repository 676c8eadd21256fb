/*
 * Confirms and sends the deletion of the user's topic, showing only an alert dialog. Without a
 * user row it finishes at once. Otherwise the positive button posts op cancella_domanda with the
 * stored ber_topic_id, and the reply arrives in myHandler. On reply code 1 or -17 the local
 * userinfo row is cleared of the topic, and the activity finishes after any reply.
 */
package it.pelsaria.tingapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class BottaRispostaCancella extends Activity {

    /**
     * Replaced in onCreate right after the dialog is shown; the positive button reads this field
     * when tapped, so it passes the replacement.
     */
    private Handler myHandler = new Handler();
    private Map<String, String> datiUtente;

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // leggo il database
        datiUtente = TingaUtil.leggiTabellaUserinfo(this);
        if ( datiUtente == null ) {
            // se non sono loggato chiudo la pagina
            finish();
        } else {///////////////////////////////////////////// CANCELLAZIONE BOTTA+RISPOSTA /////////////////////////////////////////////
            final BottaRispostaCancella cancella = this;

            // preparo il dialog di conferma
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_conferma_titolo);
            builder.setMessage(R.string.alert_conferma_cancella_ber);
            builder.setPositiveButton(R.string.procedi, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // imposto i parametri da passare alla funzione di richiesta HTTP
                    TingaUtil.ParamRichiestaSync paramRichiestaSync = new TingaUtil.ParamRichiestaSync();
                    paramRichiestaSync.mostraDialog = true;
                    paramRichiestaSync.aggiornaDbLoginErrato = false;
                    paramRichiestaSync.handler = myHandler;

                    // rilevo l'id_topic da cancellare
                    String idTopic = datiUtente.get("ber_topic_id");

                    // preparo la richiesta verso il server
                    List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                    // The authentication parameter is added first, then op and the topic id.
                    TingaUtil.aggiungiParametroPostAutenticazione(postParameters, datiUtente.get("username"), datiUtente.get("password"), cancella);
                    TingaUtil.aggiungiParametroPost(postParameters, "op", "cancella_domanda");
                    TingaUtil.aggiungiParametroPost(postParameters, "id", idTopic);

                    TingaUtil.invioRichiestaHttp(postParameters, cancella, paramRichiestaSync);
                }
            });
            builder.setNegativeButton(R.string.annulla, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancelling closes the screen without contacting the server.
                    finish();
                }
            });
            builder.show();

            ////////////////////////////////// CONTROLLO LE RISPOSTE DAL SERVER ///////////////////////////////
            myHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // risposta del server riguardante la richiesta effettuata
                    String result = msg.obj.toString();
                    Toast.makeText(cancella, result, Toast.LENGTH_LONG).show();

                    if ( result.equals(TingaUtil.rilevaTestoDaCodiceRisposta("1", cancella))
                            || result.equals(TingaUtil.rilevaTestoDaCodiceRisposta("-17", cancella)) ) {
                        // con risposta 1 oppure -17 ripulisco il db
                        DBHelper DBH = new DBHelper(cancella);
                        SQLiteDatabase db = DBH.getWritableDatabase();
                        // Zeroes the topic id and time, blanks the title and sets ber_cancellato,
                        // so ComunicaConGliAltri, which checks ber_topic_id against 0 on resume,
                        // re-enables posting.
                        db.execSQL("UPDATE userinfo SET ber_topic_id = 0, ber_topic_time = 0, ber_cancellato = 1, ber_topic_title = '' WHERE _id = '1';");
                        db.close();
                    }
                    // The screen closes after every reply, success or error, so the user must
                    // reopen it from the hub to try again.
                    finish();
                }
            };
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids are mapped to dialogs by the shared TingaUtil helper.
        return TingaUtil.creaDialog(id, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // All three menu callbacks are delegated to the shared TingaUtil helpers.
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
