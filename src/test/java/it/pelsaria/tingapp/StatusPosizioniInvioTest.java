/*
 * Drives the status and position sending screen through Robolectric, covering mobile data, SMS,
 * the GPS fix and the login states. Each test starts from the user set up in utenteEGps and from
 * the stub server that the base class resets. GPS fixes are injected through the LocationManager
 * shadow. Outgoing SMS are read back from the shadow of the default SmsManager, and their delivery
 * outcome is faked by sending the captured PendingIntent. Results are checked in three places: the
 * stub server's recorded requests and data, the latest toast, and the trip counters that
 * TingaUtil.datiViaggioAperto reads from the local database.
 */
package it.pelsaria.tingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import it.pelsaria.tingapp.stub.Dati;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatusPosizioniInvioTest extends TestSupporto {

	@Rule
	public TemporaryFolder cartella = new TemporaryFolder();

	@Before
	public void utenteEGps() {
		// Logs in first, because aggiornaUserinfo only updates row 1. The mini password m4r shows
		// up as the prefix of every SMS expected below, and bacheca_FB 1 lets the social checkbox
		// be ticked without a warning dialog.
		accedi("mario", "moto2026");
		ContentValues v = new ContentValues();
		v.put("mini_pwd", "m4r");
		v.put("bacheca_FB", 1);
		aggiornaUserinfo(v);
		// Without the GPS provider the screen shows the enable-GPS prompt instead of waiting for a
		// fix; gpsSpentoESenzaLogin turns it off on purpose.
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private static LocationManager gps() {
		return (LocationManager) contesto().getSystemService(Context.LOCATION_SERVICE);
	}

	private static StatusPosizioniInvio apri() {
		// Each call builds a fresh activity through the full lifecycle, so a second call within
		// one test reads the database again.
		return Robolectric.buildActivity(StatusPosizioniInvio.class, new Intent(contesto(), StatusPosizioniInvio.class)).setup().get();
	}

	private static void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(gps()).simulateLocation(l);
		// Idling the main looper delivers the simulated location to the activity's listener before
		// the caller's next assertion runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Un viaggio aperto sul telefono e annunciato al sito. */
	private static void viaggioAperto() {
		SQLiteDatabase db = new DBHelper(contesto()).getWritableDatabase();
		// time_fine 0 and a start time 3600 TingaUtil.time units in the past give a trip that is
		// still open; the status and position counters checked by the tests live on this row.
		db.execSQL("INSERT INTO viaggi (titolo, time_inizio, time_fine, comunica_inizio_server) VALUES ('Giro in corso', ?, 0, 1)",
				new Object[] { TingaUtil.time() - 3600 });
		db.close();
	}

	private static Map<String, String> viaggio() {
		return TingaUtil.datiViaggioAperto(contesto());
	}

	private static void scrivi(Activity a, String testo) {
		((EditText) a.findViewById(R.id.messaggioStatus)).setText(testo);
	}

	private Dati.Stato ultimoStato() {
		List<Dati.Stato> stati = server.dati().stati;
		// Fails with an index error if the stub has recorded no status at all.
		return stati.get(stati.size() - 1);
	}

	@Test
	public void statusPerDatiAspettaIlGpsEContaSulViaggioAperto() {
		viaggioAperto();
		StatusPosizioniInvio a = apri();
		Button invia = a.findViewById(R.id.buttonInvia);
		// Before any fix the send button is disabled and labelled as waiting for GPS.
		assertFalse(invia.isEnabled());
		assertEquals(a.getString(R.string.attesa_gps), invia.getText().toString());
		// performClick still runs the listener of a disabled button, so this checks the activity's
		// own refusal without a position.
		invia.performClick();
		assertEquals(a.getString(R.string.errore_posizione), ShadowToast.getTextOfLatestToast());

		fix(45.8566, 9.3977);
		assertTrue(invia.isEnabled());
		assertEquals(a.getString(R.string.invia_status), invia.getText().toString());
		scrivi(a, "Pausa caffè a Lecco, si riparte");
		// No dialog appears here because bacheca_FB was set to 1 in the setup.
		a.findViewById(R.id.checkBoxPubblicaFB).performClick();
		invia.performClick();
		// Sending goes through the app's background thread; attendi keeps pumping the main looper
		// until the activity finishes after the reply.
		attendi(a::isFinishing);

		Dati.Stato s = ultimoStato();
		assertEquals("Pausa caffè a Lecco, si riparte", s.testo);
		assertTrue(s.pubblicaFB);
		assertEquals(45.8566, s.lat, 1e-9);
		assertEquals(a.getString(R.string.operazione_effettuata), ShadowToast.getTextOfLatestToast());
		// Only the status counter moves: a status sent by data during an open trip adds 1 to
		// num_status and leaves num_posizioni at 0.
		assertEquals("1", viaggio().get("num_status"));
		assertEquals("0", viaggio().get("num_posizioni"));
		// The trip's last activity time must be within 60 units of now.
		assertTrue(TingaUtil.time() - Long.parseLong(viaggio().get("time_ultimo_status_posizione")) < 60);
	}

	@Test
	public void statusConImmagineSenzaTestoEOpzioneSocial() throws Exception {
		File foto = cartella.newFile("foto.jpg");
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", foto);
		// The provider answers every Uri with this path in its _data column, so the id 7 in the
		// picked Uri is arbitrary; the path must be set before the provider is registered under
		// the test authority.
		Galleria.percorso = foto.getAbsolutePath();
		Robolectric.setupContentProvider(Galleria.class, "it.pelsaria.tingapp.test.galleria");
		// Social posting is turned off so that ticking the checkbox triggers the enable-social
		// warning.
		aggiornaUserinfo(valore("bacheca_FB", "0"));

		StatusPosizioniInvio a = apri();
		fix(45.4642, 9.19);
		// social non abilitato: l'avviso, "più tardi" toglie la spunta
		CheckBox fb = a.findViewById(R.id.checkBoxPubblicaFB);
		fb.performClick();
		AlertDialog avviso = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.alert_msg_abilitazione_social), shadowOf(avviso).getMessage().toString());
		// The negative button leaves the social option off.
		avviso.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(fb.isChecked());

		// 10 caratteri senza immagine non bastano
		scrivi(a, "Tutto ok!!");
		a.findViewById(R.id.buttonInvia).performClick();
		assertEquals(a.getString(R.string.errore_messaggio_o_immagine), ShadowToast.getTextOfLatestToast());
		// The rejection happens locally, before any request reaches the stub server.
		assertTrue(server.richieste().isEmpty());

		a.findViewById(R.id.buttonSelectFile).performClick();
		// Robolectric records the picker intent instead of launching it; receiveResult then hands
		// the activity a content Uri as if a photo had been chosen.
		Intent scelta = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, scelta.getAction());
		shadowOf(a).receiveResult(scelta, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://it.pelsaria.tingapp.test.galleria/immagini/7")));
		assertEquals("foto.jpg", ((TextView) a.findViewById(R.id.nomeImmagine)).getText().toString());
		// After a pick, the file name is shown and the button text changes to the change-file
		// label.
		assertEquals(a.getString(R.string.cambia_file), ((Button) a.findViewById(R.id.buttonSelectFile)).getText().toString());

		// With an image attached, an empty text is accepted, as the recorded status with empty
		// testo shows.
		scrivi(a, "");
		a.findViewById(R.id.buttonInvia).performClick();
		attendi(a::isFinishing);
		Dati.Stato s = ultimoStato();
		assertEquals("", s.testo);
		assertFalse(s.pubblicaFB);
		assertTrue(s.byteImmagine > 100);
	}

	@Test
	public void posizionePerDatiConCondivisioneEErroreDelServer() {
		// A stored password hash that does not match makes the stub server answer this user with
		// code -2, which the first send relies on.
		aggiornaUserinfo(valore("password", TingaUtil.md5("sbagliata")));
		StatusPosizioniInvio a = apri();
		// The position tab shows the sharing spinner here because no trip is open;
		// smsConContatore... shows it hidden during a trip.
		a.findViewById(R.id.inviaPosizione).performClick();
		Spinner condivisione = a.findViewById(R.id.condivisionePosizioniPeriodiche);
		assertEquals(View.VISIBLE, condivisione.getVisibility());
		fix(45.6983, 9.6773);
		Button invia = a.findViewById(R.id.buttonInvia);
		assertEquals(a.getString(R.string.invia_posizione), invia.getText().toString());
		condivisione.setSelection(1); // "solo amici" = privacy_on 2
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing a friends-only share reveals the manage-friends link.
		assertEquals(View.VISIBLE, a.findViewById(R.id.gestisciAmici).getVisibility());

		// risposta -2: il testo del codice, il pulsante torna attivo e lo schermo resta
		invia.performClick();
		// The failure path re-enables the send button, so that is the signal to wait for.
		attendi(invia::isEnabled);
		assertEquals(TingaUtil.rilevaTestoDaCodiceRisposta("-2", a), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals("2", userinfo().get("privacy_on")); // salvata subito, prima della risposta

		// la linguetta rilegge l'utente dal telefono
		aggiornaUserinfo(valore("password", TingaUtil.md5("moto2026")));
		// Tapping the tab again is what picks up the corrected password written just above.
		a.findViewById(R.id.inviaPosizione).performClick();
		invia.performClick();
		attendi(a::isFinishing);
		// Index 1 is the second request; the first one was rejected with -2.
		Map<String, String> r = server.richieste().get(1);
		assertEquals("aggiorna_pos", r.get("op"));
		assertEquals("2", r.get("privacy_on"));
		Dati.Utente mario = server.dati().utente("mario");
		assertEquals(2, mario.privacyOn);
		// The stub stores both the sharing level and the latitude of the fix on the user.
		assertEquals(45.6983, mario.lat, 1e-9);
	}

	@Test
	public void smsConContatoreContaStatusEPosizioniSulViaggioAperto() throws Exception {
		viaggioAperto();
		StatusPosizioniInvio a = apri();
		// The extra decimals exercise rounding: the expected SMS carries 45.1235 and 9.9877, which
		// is four decimal places.
		fix(45.123456, 9.987654);
		a.findViewById(R.id.radioButtonSms).performClick();
		TextView contatore = a.findViewById(R.id.smsCounter);
		assertEquals(View.VISIBLE, contatore.getVisibility());
		// The counter appears only in SMS mode; the expected figures for an empty text and for 150
		// characters are fixed here as the screen's current arithmetic.
		assertEquals("SMS: 1 - caratteri rimanenti: 139", contatore.getText().toString());
		scrivi(a, "x".repeat(150));
		assertEquals("SMS: 2 - caratteri rimanenti: 149", contatore.getText().toString());

		scrivi(a, "Tutto bene, sosta a Bergamo");
		a.findViewById(R.id.buttonInvia).performClick();
		// The base class clears this shadow before every test, so the last message can only come
		// from this test.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(TingaUtil.TINGAHELP_NUMBER, sms.getDestinationAddress());
		// The expected layout is a comma, the mini password, latitude, longitude, and then the
		// free text.
		assertEquals(",m4r45.1235,9.9877,Tutto bene, sosta a Bergamo", sms.getText());
		// Firing the sent PendingIntent with RESULT_OK stands in for the radio confirming
		// delivery; the activity finishes only after that.
		sms.getSentIntent().send(Activity.RESULT_OK);
		attendi(a::isFinishing);
		assertEquals(a.getString(R.string.operazione_effettuata), ShadowToast.getTextOfLatestToast());
		assertEquals("1", viaggio().get("num_status"));

		// posizione per SMS durante il viaggio: niente scelta di condivisione, privacy_on dal telefono
		StatusPosizioniInvio b = apri();
		b.findViewById(R.id.inviaPosizione).performClick();
		assertEquals(View.GONE, b.findViewById(R.id.condivisionePosizioniPeriodiche).getVisibility());
		fix(45.5, 9.25);
		b.findViewById(R.id.radioButtonSms).performClick();
		Button invia = b.findViewById(R.id.buttonInvia);
		invia.performClick();
		sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// Coordinates without extra decimals are sent as they are (45.5, 9.25), and the sharing
		// level is appended as privacy_on*0.
		assertEquals(",m4r45.5,9.25,privacy_on*0", sms.getText());
		// A failed send keeps the screen open, re-enables the button and leaves num_posizioni
		// untouched.
		sms.getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		attendi(invia::isEnabled);
		assertEquals(b.getString(R.string.sms_invio_errore), ShadowToast.getTextOfLatestToast());
		assertFalse(b.isFinishing());
		assertEquals("0", viaggio().get("num_posizioni"));

		// The retry succeeds, so only then does the position counter reach 1, while the status
		// count from the first screen stays at 1.
		invia.performClick();
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
		attendi(b::isFinishing);
		assertEquals("1", viaggio().get("num_posizioni"));
		assertEquals("1", viaggio().get("num_status"));
	}

	@Test
	public void smsInPiuPartiConEsitoDopoTutteLeParti() throws Exception {
		// divideMessage chiede il servizio SMS del telefono, che Robolectric non ha
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			// ISms.Default returns no binder on its own, so one is supplied for the service
			// registration to hold.
			@Override public IBinder asBinder() { return new Binder(); }
		});
		StatusPosizioniInvio a = apri();
		fix(45.5, 9.25);
		a.findViewById(R.id.radioButtonSms).performClick();
		// 200 characters do not fit in one SMS, so the multipart path is taken and two sent
		// intents are returned.
		scrivi(a, "x".repeat(200));
		Button invia = a.findViewById(R.id.buttonInvia);
		invia.performClick();
		List<PendingIntent> esiti = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents();
		assertEquals(2, esiti.size());
		esiti.get(0).send(Activity.RESULT_OK);
		shadowOf(Looper.getMainLooper()).idle();
		// One confirmed part is not enough; the screen waits for the outcome of every part.
		assertFalse(a.isFinishing());
		// A failure on any part ends with the multipart error toast, and the screen stays open for
		// another try.
		esiti.get(1).send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		attendi(invia::isEnabled);
		assertEquals(a.getString(R.string.errore_invio_sms_multipli), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void gpsSpentoESenzaLogin() {
		// With GPS off the screen asks the user to enable it.
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		StatusPosizioniInvio a = apri();
		TextView abilita = a.findViewById(R.id.testoAbilitaGPS);
		assertEquals(View.VISIBLE, abilita.getVisibility());
		abilita.performClick();
		Intent impostazioni = shadowOf(a).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, impostazioni.getAction());
		// The provider is switched on before the result comes back, because the screen checks the
		// provider again when the settings activity returns, even with RESULT_CANCELED.
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(a).receiveResult(impostazioni, Activity.RESULT_CANCELED, null);
		assertEquals(View.GONE, abilita.getVisibility());
		assertEquals(a.getString(R.string.attesa_gps), ((Button) a.findViewById(R.id.buttonInvia)).getText().toString());
		fix(45.46, 9.19);
		assertTrue(a.findViewById(R.id.buttonInvia).isEnabled());

		SQLiteDatabase db = new DBHelper(contesto()).getWritableDatabase();
		// DBHelper.LOGOUT_USERINFO clears the login, so the next screen opens in the
		// not-registered state.
		db.execSQL(DBHelper.LOGOUT_USERINFO);
		db.close();
		StatusPosizioniInvio b = apri();
		TextView registrazione = b.findViewById(R.id.richiestaRegistrazione);
		assertEquals(View.VISIBLE, registrazione.getVisibility());
		// Without a login the message field is disabled and the registration prompt is shown.
		assertFalse(b.findViewById(R.id.messaggioStatus).isEnabled());
		fix(45.46, 9.19);
		b.findViewById(R.id.buttonInvia).performClick(); // nessun ascoltatore: non parte nulla
		assertTrue(server.richieste().isEmpty());
		registrazione.performClick();
		assertEquals(Login.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		// The prompt opens Login and closes this screen.
		assertTrue(b.isFinishing());
	}

	/**
	 * Builds a single-key ContentValues with a String value for aggiornaUserinfo.
	 */
	private static ContentValues valore(String chiave, String valore) {
		ContentValues v = new ContentValues();
		v.put(chiave, valore);
		return v;
	}
}
