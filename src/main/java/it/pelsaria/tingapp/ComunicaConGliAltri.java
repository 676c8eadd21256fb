/*
 * Hub screen with four buttons that open the nearby-users search, TingaHelp, the new-topic screen
 * and the topic deletion screen. onResume reads the user row again each time the screen comes
 * back, so the button states follow changes made by the other screens. When a user is logged in,
 * onResume also starts a timer from TingaUtil, which onPause cancels.
 */
package it.pelsaria.tingapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.util.Map;
import java.util.Timer;

public class ComunicaConGliAltri extends Activity {

    /**
     * Assigned in onResume only when a user is logged in, and cancelled in onPause.
     */
    private Timer timer;
    /**
     * Handler passed to the timer helper; this class never replaces it.
     */
    private Handler myHandler = new Handler();
    private Map<String, String> datiUtente;
    private Button buttonBottaRisposta;
    private Button buttonCancellaBottaRisposta;
    private Button buttonRicercaUtentiVicini;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comunica_con_gli_altri);

        //////////////////////////////////////////////////// RICERCA UTENTI VICINI ////////////////////////////////////////////////////
        buttonRicercaUtentiVicini = (Button) findViewById(R.id.buttonRicercaUtentiVicini);
        buttonRicercaUtentiVicini.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ComunicaConGliAltri.this, UtentiViciniRicerca.class);
                startActivity(intent);
            }
        });

        ////////////////////////////////////////////////// SPIEGAZIONE // TINGAHELP //////////////////////////////////////////////////
        Button buttonTingaHelp = (Button) findViewById(R.id.buttonTingaHelp);
        buttonTingaHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ComunicaConGliAltri.this, TingaHelp.class);
                startActivity(intent);
            }
        });

        //////////////////////////////////////////////////////// BOTTA+RISPOSTA ////////////////////////////////////////////////////////
        buttonBottaRisposta = (Button) findViewById(R.id.buttonBottaRisposta);
        buttonBottaRisposta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ComunicaConGliAltri.this, BottaRisposta.class);
                startActivity(intent);
            }
        });

        //////////////////////////////////////////////// CANCELLAZIONE BOTTA+RISPOSTA ////////////////////////////////////////////////
        buttonCancellaBottaRisposta = (Button) findViewById(R.id.buttonCancellaBottaRisposta);
        buttonCancellaBottaRisposta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ComunicaConGliAltri.this, BottaRispostaCancella.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // leggo il database e controllo se sono gia' loggato e aggiorno la griglia utente
        datiUtente = TingaUtil.aggiornaGrigliaUtente(this);
        if ( datiUtente != null ) {
            // solo se sono loggato controllo la tabella utenti e lancio la richiesta di aggiornamento temporizzato
            TingaUtil.richiediLoginTabellaUtenti(this, true);
            timer = TingaUtil.attivaTimerTabellaUtenti(myHandler, this);

            // grigliatura dei pulsanti
            buttonRicercaUtentiVicini.setEnabled(true);
            // A nonzero ber_topic_id, for example "42", disables posting and enables deletion;
            // "0", which BottaRispostaCancella writes after a delete, swaps them back.
            if ( Integer.parseInt(datiUtente.get("ber_topic_id")) != 0 ) {
                buttonBottaRisposta.setEnabled(false);
                buttonCancellaBottaRisposta.setEnabled(true);
            } else {
                buttonBottaRisposta.setEnabled(true);
                buttonCancellaBottaRisposta.setEnabled(false);
            }
        } else {
            // richiedo il login
            TingaUtil.richiediLoginTabellaUtenti(this, false);

            // grigliatura dei pulsanti
            buttonRicercaUtentiVicini.setEnabled(false);
            buttonBottaRisposta.setEnabled(false);
            buttonCancellaBottaRisposta.setEnabled(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The next onResume replaces the field with the timer returned by
        // attivaTimerTabellaUtenti.
        if ( timer != null ) timer.cancel();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids are mapped to dialogs by the shared TingaUtil helper.
        return TingaUtil.creaDialog(id, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // All three menu callbacks are delegated to the shared TingaUtil helpers with this
        // activity.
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
