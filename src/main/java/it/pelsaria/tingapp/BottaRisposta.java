/*
 * Screen for posting a new topic. The user picks a category, then an argument from that category's
 * spinner, types a title and message, and may attach a gallery image. onCreate wires the spinners
 * and the send button, then reads the user row. With no user it disables the form and offers
 * Login; otherwise it enables image picking and installs the handler that reads the server reply.
 * The send button checks the input, builds a multipart request and hands it to
 * TingaUtil.invioRichiestaHttp, whose reply comes back through myHandler.
 */
package it.pelsaria.tingapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Timer;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

public class BottaRisposta extends Activity {

    /**
     * Starts as a plain Handler and is replaced in onCreate when a user is logged in. The send
     * click reads this field when tapped, so the request gets the replacement handler.
     */
    private Handler myHandler = new Handler();
    private TextView nomeImmagine;
    /**
     * Full path of the chosen image, or null when none is chosen; it is the only state saved
     * across recreation.
     */
    private String nomeCompletoFile;
    /**
     * Request code for the gallery pick; onActivityResult matches it through the literal case 1.
     */
    private int SELECT_IMAGE = 1;
    private Button buttonSelectFile;
    private Timer timer;
    /**
     * userinfo row from TingaUtil.leggiTabellaUserinfo, or null when there is no user; the keys
     * used here are username and password.
     */
    private Map<String, String> datiUtente;

    // questo è necessario per non perdere il percorso completo
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A null path is stored as null, and onCreate then shows the default image hint.
        savedInstanceState.putString("nomeCompletoFile", nomeCompletoFile);
    }

    @Override
    @SuppressLint("HandlerLeak")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.botta_risposta);

        final Button buttonInvia = (Button) findViewById(R.id.buttonInvia);
        final EditText titoloTopic = (EditText) findViewById(R.id.titoloTopic);
        final EditText messaggioTopic = (EditText) findViewById(R.id.messaggioTopic);
        nomeImmagine = (TextView) findViewById(R.id.nomeImmagine);
        buttonSelectFile = (Button) findViewById(R.id.buttonSelectFile);

        // preparo il menu per la scelta della categoria
        String[] categorieBottaRisposta = getResources().getStringArray(R.array.categorieBottaRisposta);
        // The send check rejects position 0 of every spinner, so the first entry of each string
        // array works as a prompt.
        final Spinner selezionaCategoria = (Spinner) findViewById(R.id.selezionaCategoria);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categorieBottaRisposta);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selezionaCategoria.setAdapter(adapter);

        // preparo il menu per la scelta dell'argomento (categoria 1)
        String[] titoliArgomentiCat_1 = getResources().getStringArray(R.array.titoliArgomentiCat_1);
        final Spinner selezionaArgomentoCat_1 = (Spinner) findViewById(R.id.selezionaArgomentoCat_1);
        ArrayAdapter<String> adapter_1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, titoliArgomentiCat_1);
        adapter_1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selezionaArgomentoCat_1.setAdapter(adapter_1);

        // preparo il menu per la scelta dell'argomento (categoria 2)
        String[] titoliArgomentiCat_2 = getResources().getStringArray(R.array.titoliArgomentiCat_2);
        final Spinner selezionaArgomentoCat_2 = (Spinner) findViewById(R.id.selezionaArgomentoCat_2);
        ArrayAdapter<String> adapter_2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, titoliArgomentiCat_2);
        adapter_2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selezionaArgomentoCat_2.setAdapter(adapter_2);

        // preparo il menu per la scelta dell'argomento (categoria 3)
        String[] titoliArgomentiCat_3 = getResources().getStringArray(R.array.titoliArgomentiCat_3);
        final Spinner selezionaArgomentoCat_3 = (Spinner) findViewById(R.id.selezionaArgomentoCat_3);
        ArrayAdapter<String> adapter_3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, titoliArgomentiCat_3);
        adapter_3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selezionaArgomentoCat_3.setAdapter(adapter_3);

        // forzo la tastiera a non essere mostrata fino a richiesta
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // ripristino del nome file (quando si cambia orientamento lo schermo)
        if ( savedInstanceState != null ) {
            nomeCompletoFile = savedInstanceState.getString("nomeCompletoFile");
            if ( nomeCompletoFile != null ) {
                // Only the simple file name is shown, while the full path stays in
                // nomeCompletoFile for the upload.
                nomeImmagine.setText(TingaUtil.rilevaNomeSempliceImmagine(nomeCompletoFile));
                buttonSelectFile.setText(R.string.cambia_file);
            } else
                nomeImmagine.setText(R.string.info_trasformazione_immagine);
        } else
            nomeImmagine.setText(R.string.info_trasformazione_immagine);

        // nascondo le opzioni di selezione dell'argomento di default e attivo in base alla categoria selezionata
        selezionaCategoria.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Category positions 1 to 3 each show their own argument spinner and hide the
                // other two; position 0 hides all three, so an argument can be chosen only after a
                // category.
                if ( pos == 1 ) {
                    selezionaArgomentoCat_1.setVisibility(View.VISIBLE);
                    selezionaArgomentoCat_2.setVisibility(View.GONE);
                    selezionaArgomentoCat_3.setVisibility(View.GONE);
                } else if ( pos == 2 ) {
                    selezionaArgomentoCat_1.setVisibility(View.GONE);
                    selezionaArgomentoCat_2.setVisibility(View.VISIBLE);
                    selezionaArgomentoCat_3.setVisibility(View.GONE);
                } else if ( pos == 3 ) {
                    selezionaArgomentoCat_1.setVisibility(View.GONE);
                    selezionaArgomentoCat_2.setVisibility(View.GONE);
                    selezionaArgomentoCat_3.setVisibility(View.VISIBLE);
                } else {
                    selezionaArgomentoCat_1.setVisibility(View.GONE);
                    selezionaArgomentoCat_2.setVisibility(View.GONE);
                    selezionaArgomentoCat_3.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        ////////////////////////// PREPARO PER QUANDO SARA' PREMUTO IL PULSANTE D'INVIO ///////////////////////
        final BottaRisposta risposta = this;
        buttonInvia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String testoTitoloTopic = titoloTopic.getText().toString();
                String testoMessaggioTopic = messaggioTopic.getText().toString();
                int categoriaSelezionata = selezionaCategoria.getSelectedItemPosition();
                // Checks run in order and stop at the first failure with a toast: category, then
                // the argument for that category, then a title of 15 to 75 characters inclusive,
                // then a message of at least 20. For example, a 14-character title is rejected and
                // a 75-character one passes.
                if ( categoriaSelezionata == 0 ) {
                    Toast.makeText(risposta, R.string.errore_seleziona_categoria, Toast.LENGTH_LONG).show();
                } else if ( (categoriaSelezionata == 1 && selezionaArgomentoCat_1.getSelectedItemPosition() == 0) || (categoriaSelezionata == 2 && selezionaArgomentoCat_2.getSelectedItemPosition() == 0) || (categoriaSelezionata == 3 && selezionaArgomentoCat_3.getSelectedItemPosition() == 0) ) {
                    Toast.makeText(risposta, R.string.errore_seleziona_argomento, Toast.LENGTH_LONG).show();
                } else if ( testoTitoloTopic.length() < 15 ) {
                    Toast.makeText(risposta, R.string.errore_titolo_topic_corto, Toast.LENGTH_LONG).show();
                } else if ( testoTitoloTopic.length() > 75 ) {
                    Toast.makeText(risposta, R.string.errore_titolo_topic_lungo, Toast.LENGTH_LONG).show();
                } else if ( testoMessaggioTopic.length() < 20 ) {
                    Toast.makeText(risposta, R.string.errore_messaggio_topic_corto, Toast.LENGTH_LONG).show();
                } else {
                    // disattivo il pulsante per evitare invii multipli
                    buttonInvia.setEnabled(false);

                    // imposto i parametri da passare alla funzione di richiesta HTTP
                    TingaUtil.ParamRichiestaSync paramRichiestaSync = new TingaUtil.ParamRichiestaSync();
                    // myHandler gets the server reply; it closes the screen on success and
                    // otherwise re-enables buttonInvia, the only place in this class that undoes
                    // the disable above.
                    paramRichiestaSync.aggiornaTimeComunicazione = false;
                    paramRichiestaSync.mostraDialog = true;
                    paramRichiestaSync.aggiornaDbLoginErrato = false;
                    paramRichiestaSync.handler = myHandler;
                    paramRichiestaSync.paginaBottaRisposta = true;
                    paramRichiestaSync.titoloTopic = testoTitoloTopic;

                    // preparo la richiesta da inviare
                    MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    // The image part is added only when a path is set and preparaImmagine returns
                    // bytes; when it returns null, the topic is sent without an image.
                    if ( nomeCompletoFile != null && !nomeCompletoFile.equals("") ) {
                        byte[] data = TingaUtil.preparaImmagine(risposta, nomeCompletoFile);
                        if ( data != null ) {
                            // l'ultimo parametro indica il nome dell'immagine
                            ByteArrayBody bab = new ByteArrayBody(data, "temp.jpg");
                            reqEntity.addPart("immagine", bab);
                        }
                    }

                    // rilevo la categoria forum da inviare e la scrivo direttamente al form
                    int forum_id = 0;
                    // The argument spinner position indexes the matching forumArgomentiCat array.
                    // For example, category 2 with argument position 3 sends
                    // forumArgomentiCat_2[3]; position 0 never gets here because the check above
                    // rejected it.
                    if ( categoriaSelezionata == 1 ) {
                        int[] forumArgomentiCat_1 = getResources().getIntArray(R.array.forumArgomentiCat_1);
                        forum_id = forumArgomentiCat_1[selezionaArgomentoCat_1.getSelectedItemPosition()];
                    } else if ( categoriaSelezionata == 2 ) {
                        int[] forumArgomentiCat_2 = getResources().getIntArray(R.array.forumArgomentiCat_2);
                        forum_id = forumArgomentiCat_2[selezionaArgomentoCat_2.getSelectedItemPosition()];
                    } else if ( categoriaSelezionata == 3 ) {
                        int[] forumArgomentiCat_3 = getResources().getIntArray(R.array.forumArgomentiCat_3);
                        forum_id = forumArgomentiCat_3[selezionaArgomentoCat_3.getSelectedItemPosition()];
                    }

                    // Title and message use TingaUtil.CODIFICA_INVIO_DATI, while op, user_app and
                    // forum_id are built with no explicit charset.
                    Charset charsEncoding = Charset.forName(TingaUtil.CODIFICA_INVIO_DATI);
                    // The value stored under the password key is passed on as passwordMD5 to build
                    // the user_app authentication string.
                    String username = datiUtente.get("username");
                    String passwordMD5 = datiUtente.get("password");
                    try {
                        reqEntity.addPart("op", new StringBody("invio_domanda"));
                        reqEntity.addPart("user_app", new StringBody(TingaUtil.creaStringaAutenticazioneMD5(username, passwordMD5)));
                        reqEntity.addPart("forum_id", new StringBody(forum_id + ""));
                        reqEntity.addPart("titolo", new StringBody(testoTitoloTopic, charsEncoding));
                        reqEntity.addPart("messaggio", new StringBody(testoMessaggioTopic, charsEncoding));
                    } catch (UnsupportedEncodingException e) {}

                    // invio la richiesta
                    TingaUtil.invioRichiestaHttp(reqEntity, risposta, paramRichiestaSync);
                }
            }
        });

        // leggo il database
        datiUtente = TingaUtil.leggiTabellaUserinfo(this);
        if ( datiUtente == null ) {
            // richiedo il login
            TextView richiestaRegistrazione = (TextView) findViewById(R.id.richiestaRegistrazione);
            richiestaRegistrazione.setVisibility(View.VISIBLE);

            // disattivo la pagina
            selezionaCategoria.setEnabled(false);
            titoloTopic.setEnabled(false);
            messaggioTopic.setEnabled(false);
            buttonInvia.setEnabled(false);
            // Disabling the file button stops image picking without a user; onActivityResult also
            // checks datiUtente.
            buttonSelectFile.setEnabled(false);

            // permetto di passare alla pagina di registrazione
            richiestaRegistrazione.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens Login and finishes this screen, so the form is built again, with a
                    // fresh user row read, the next time it is opened.
                    Intent intent = new Intent(BottaRisposta.this, Login.class);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            buttonSelectFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picks from the external image store; the result returns to onActivityResult
                    // with SELECT_IMAGE.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, SELECT_IMAGE);
                }
            });

            ////////////////////////////////// CONTROLLO LE RISPOSTE DAL SERVER ///////////////////////////////
            myHandler = new Handler() {
                // Installed before any click can happen, so every send from this screen reports to
                // this handler.
                @Override
                public void handleMessage(Message msg) {
                    String result = msg.obj.toString(); // risposta di pubblicazione topic
                    Toast.makeText(risposta, result, Toast.LENGTH_LONG).show();

                    // Success is detected by comparing the reply text with the text for server
                    // code "1" or with the already-present error string. Any other reply leaves
                    // the screen open so the user can retry.
                    if ( result.equals(TingaUtil.rilevaTestoDaCodiceRisposta("1", risposta)) || result.equals(getString(R.string.errore_botta_risposta_gia_presente)) ) {
                        // se è stato inserito o esiste già chiudo la pagina
                        finish();
                    } else {
                        // se è stato un errore diverso riattivo il pulsante per l'invio
                        buttonInvia.setEnabled(true);
                    }
                }
            };
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only request code 1, the SELECT_IMAGE value, is handled; other codes fall through.
        switch (requestCode) {
            case 1:
                // Nothing changes when the pick is cancelled or there is no user. If
                // rilevaPathImmagine returns null, the earlier choice and label stay as they were.
                if(resultCode == RESULT_OK && datiUtente != null) {
                    Uri selectedImage = imageReturnedIntent.getData();
                    nomeCompletoFile = TingaUtil.rilevaPathImmagine(this, selectedImage);
                    if ( nomeCompletoFile != null ) {
                        nomeImmagine.setText(TingaUtil.rilevaNomeSempliceImmagine(nomeCompletoFile));
                        buttonSelectFile.setText(R.string.cambia_file);
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids are mapped to dialogs by the shared TingaUtil helper.
        return TingaUtil.creaDialog(id, this);
    }

    @Override
    public void onPause() {
        super.onPause();

        if ( timer != null ) timer.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Building, preparing and handling the menu are all delegated to the shared TingaUtil
        // helpers with this activity.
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
