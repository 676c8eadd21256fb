/*
 * Robolectric tests that drive the trip-start screen ViaggioInizia one step at a time through its
 * next-step button. Each test then checks four things: the open trip on the phone (read through
 * TingaUtil.datiViaggioAperto), the userinfo flags, the requests the inherited server object
 * received, and the SMS captured by the shadow SmsManager. All helpers work on the field a, so a
 * test must build the activity before it calls v, passo or esitoSms. finoAllaCondivisione walks
 * the fixed order of steps: title, server checkbox, send type, sharing option.
 */
package it.pelsaria.tingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import it.pelsaria.tingapp.stub.Dati;
import it.pelsaria.tingapp.stub.ServerApp;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViaggioIniziaTest extends TestSupporto {

	/**
	 * Activity under test, reassigned by every test and again after recreate in the rotation test,
	 * so the helpers always look up views on the instance currently shown.
	 */
	private ViaggioInizia a;

	/** Lascia finire le dissolvenze del passo. */
	private static void dissolvenze() {
		// Advances the main looper's clock by four seconds so that the posted fade and visibility
		// tasks run; every visibility assertion made after a step relies on this wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
	}

	private View v(int id) {
		return a.findViewById(id);
	}

	/**
	 * One step forward: the click starts the transition and the wait lets it finish, so the next
	 * assertion sees the new panel rather than the old one.
	 */
	private void passo() {
		v(R.id.passoSuccessivo).performClick();
		dissolvenze();
	}

	/** Apre lo schermo e arriva, passo per passo, alla scelta della condivisione. */
	private void finoAllaCondivisione(String titolo, boolean sms, int condivisione) {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the first click.
		a = Robolectric.buildActivity(ViaggioInizia.class).setup().get();
		// The first step only reveals the title field; the title has to be set before the second
		// step, because that step validates it.
		passo();
		((EditText) v(R.id.titoloViaggio)).setText(titolo);
		passo();
		// With a login and a valid title, the second step shows the server checkbox; the third,
		// with the box left checked, shows the send type.
		assertEquals(View.VISIBLE, v(R.id.comunicaServer).getVisibility());
		passo();
		assertEquals(View.VISIBLE, v(R.id.tipoInvio).getVisibility());
		v(sms ? R.id.radioButtonSms : R.id.radioButtonDati).performClick();
		passo();
		((Spinner) v(R.id.selezionaOpzioneCondivisione)).setSelection(condivisione);
		dissolvenze();
		assertEquals(View.VISIBLE, v(R.id.buttonInvia).getVisibility());
		assertEquals(View.GONE, v(R.id.passoSuccessivo).getVisibility());
	}

	/**
	 * Returns null when no trip is open, which the assertNull checks rely on.
	 */
	private static Map<String, String> viaggioLocale() {
		return TingaUtil.datiViaggioAperto(contesto());
	}

	/**
	 * Simulates the radio's delivery report by firing the sent PendingIntent of the last captured
	 * SMS with codice as its result code; the tests pass RESULT_OK for success and a generic
	 * failure code otherwise.
	 */
	private void esitoSms(int codice) throws Exception {
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		sms.getSentIntent().send(a, codice, null);
		dissolvenze();
	}

	/** L'ultima richiesta dell'operazione op arrivata al server (null se nessuna). */
	static Map<String, String> richiesta(ServerApp server, String op) {
		Map<String, String> ultima = null;
		for (Map<String, String> r : server.richieste())
			if (op.equals(r.get("op")))
				ultima = r;
		return ultima;
	}

	@Test
	public void viaggioComunicatoPerDatiConVisibilitaAmici() {
		accedi("mario", "moto2026");
		finoAllaCondivisione("Giro dei laghi lombardi", false, 1);
		assertEquals(View.VISIBLE, v(R.id.gestisciAmici).getVisibility());
		assertEquals(View.VISIBLE, v(R.id.descrizioneViaggio).getVisibility());
		((EditText) v(R.id.descrizioneViaggio)).setText("Como, Lecco e ritorno");
		v(R.id.buttonInvia).performClick();
		// The send runs asynchronously, so the test waits until the activity finishes before
		// reading the results.
		attendi(a::isFinishing);

		Dati.Viaggio suSito = server.dati().viaggioAperto("mario");
		assertEquals("Giro dei laghi lombardi", suSito.titolo);
		assertEquals("Como, Lecco e ritorno", suSito.descrizione);
		assertEquals(2, suSito.privacyOn);
		Map<String, String> viaggio = viaggioLocale();
		assertEquals("1", viaggio.get("comunica_inizio_server"));
		assertEquals("2", viaggio.get("privacy_on"));
		// The local start time must equal the site's, since that value is what ties the two copies
		// of the trip together.
		assertEquals(suSito.timeInizio + "", viaggio.get("time_inizio"));
		assertEquals("2", userinfo().get("privacy_on"));
		assertEquals("1", userinfo().get("invia_posizioni_periodiche"));
		// On success the periodic-positions screen opens and Servizio is stopped and then started
		// again, which restarts it with the new trip.
		assertEquals(PosizioniPeriodiche.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Servizio.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
		assertEquals(Servizio.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void titoloTra10E75CaratteriAlPassoEAlPulsante() {
		accedi("mario", "moto2026");
		a = Robolectric.buildActivity(ViaggioInizia.class).setup().get();
		passo();
		EditText titolo = (EditText) v(R.id.titoloViaggio);
		// The expected toast is chosen by length: 9 characters gives the short-title error and 76
		// gives the long-title error; in both cases the step does not advance.
		for (String errato : new String[] { "123456789", "x".repeat(76) }) {
			titolo.setText(errato);
			passo();
			assertEquals(a.getString(errato.length() < 10 ? R.string.errore_titolo_viaggio_corto : R.string.errore_titolo_topic_lungo),
					ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, v(R.id.comunicaServer).getVisibility());
		}
		titolo.setText("x".repeat(75));
		passo();
		assertEquals(View.VISIBLE, v(R.id.comunicaServer).getVisibility());

		// togliendo la spunta il pulsante compare subito e ricontrolla il titolo
		v(R.id.comunicaServer).performClick();
		assertEquals(View.VISIBLE, v(R.id.buttonInvia).getVisibility());
		// Five characters, below the minimum of 10.
		titolo.setText("Breve");
		v(R.id.buttonInvia).performClick();
		assertEquals(a.getString(R.string.errore_titolo_viaggio_corto), ShadowToast.getTextOfLatestToast());
		titolo.setText("x".repeat(76));
		v(R.id.buttonInvia).performClick();
		assertEquals(a.getString(R.string.errore_titolo_topic_lungo), ShadowToast.getTextOfLatestToast());
		// Rejected attempts must not create a trip on the phone.
		assertNull(viaggioLocale());
		titolo.setText("x".repeat(10));
		v(R.id.buttonInvia).performClick();
		assertEquals("x".repeat(10), viaggioLocale().get("titolo"));
	}

	@Test
	public void soloSmartphoneSenzaSpuntaOSenzaLogin() {
		accedi("mario", "moto2026");
		a = Robolectric.buildActivity(ViaggioInizia.class).setup().get();
		passo();
		((EditText) v(R.id.titoloViaggio)).setText("Giro solo sul telefono");
		passo();
		v(R.id.comunicaServer).performClick();
		assertEquals(View.GONE, v(R.id.elementiServer).getVisibility());
		assertEquals(View.GONE, v(R.id.passoSuccessivo).getVisibility());
		v(R.id.buttonInvia).performClick();
		Map<String, String> viaggio = viaggioLocale();
		assertEquals("0", viaggio.get("comunica_inizio_server"));
		assertEquals("1", viaggio.get("privacy_on"));
		assertEquals("1", userinfo().get("privacy_on"));
		assertEquals("1", userinfo().get("invia_posizioni_periodiche"));
		assertEquals(PosizioniPeriodiche.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Servizio.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		assertNull(richiesta(server, "inizia_viaggio"));

		// con il viaggio aperto lo schermo si chiude da sé
		ViaggioInizia altro = Robolectric.buildActivity(ViaggioInizia.class).setup().get();
		assertTrue(altro.isFinishing());
	}

	@Test
	public void senzaLoginIlViaggioRestaSulTelefono() {
		// No accedi call here, so the screen shows the not-logged-in notice from the start.
		a = Robolectric.buildActivity(ViaggioInizia.class).setup().get();
		assertEquals(View.VISIBLE, v(R.id.textLoginNonEffettuato).getVisibility());
		passo();
		((EditText) v(R.id.titoloViaggio)).setText("Giro senza login");
		passo();
		// Without a login the server checkbox never appears, so the send button (with its plain
		// start label) takes over at the second step.
		assertEquals(View.GONE, v(R.id.comunicaServer).getVisibility());
		assertEquals(View.GONE, v(R.id.passoSuccessivo).getVisibility());
		assertEquals(a.getString(R.string.inizia_viaggio_button), ((android.widget.Button) v(R.id.buttonInvia)).getText().toString());
		v(R.id.buttonInvia).performClick();
		assertEquals("0", viaggioLocale().get("comunica_inizio_server"));
		assertNull(richiesta(server, "inizia_viaggio"));
	}

	@Test
	public void testiSmsPerCondivisioneEEsito() throws Exception {
		accedi("mario", "moto2026");
		ContentValues mp = new ContentValues();
		mp.put("mini_pwd", "m4r");
		// mini_pwd is stored in userinfo because the expected SMS texts contain it.
		aggiornaUserinfo(mp);
		// Expected start of the SMS text for each option index; digits and then the title follow
		// it.
		String[] attesi = { ",m4r99,99,", ".m4r97,97,", ".m4r99,99," };
		for (int condivisione = 0; condivisione < 3; condivisione++) {
			finoAllaCondivisione("Giro in SMS numero " + condivisione, true, condivisione);
			assertEquals(View.GONE, v(R.id.descrizioneViaggio).getVisibility());
			v(R.id.buttonInvia).performClick();
			// The button stays hidden while the delivery result is pending, which prevents a
			// second send.
			assertEquals(View.GONE, v(R.id.buttonInvia).getVisibility());
			ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
			assertEquals(TingaUtil.TINGAHELP_NUMBER, sms.getDestinationAddress());
			// Pattern.quote makes the dots and commas of the expected prefix literal characters.
			assertTrue(sms.getText(), sms.getText().matches(java.util.regex.Pattern.quote(attesi[condivisione]) + "\\d+,Giro in SMS numero " + condivisione));
			if (condivisione < 2) {
				// invio fallito: nessun viaggio, il pulsante torna per riprovare
				esitoSms(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
				assertEquals(a.getString(R.string.sms_invio_errore), ShadowToast.getTextOfLatestToast());
				assertEquals(View.VISIBLE, v(R.id.buttonInvia).getVisibility());
				assertNull(viaggioLocale());
			} else {
				esitoSms(Activity.RESULT_OK);
				assertTrue(a.isFinishing());
				Map<String, String> viaggio = viaggioLocale();
				assertEquals("1", viaggio.get("comunica_inizio_server"));
				assertEquals("1", viaggio.get("privacy_on"));
				// The digits in the SMS are the start time of the trip saved locally.
				assertTrue(sms.getText().contains("," + viaggio.get("time_inizio") + ","));
			}
		}
		// None of the SMS sends may contact the server.
		assertNull(richiesta(server, "inizia_viaggio"));
	}

	@Test
	public void rispostaNegativaDelServerLasciaRiprovare() {
		accedi("mario", "sbagliata");
		finoAllaCondivisione("Giro con password errata", false, 0);
		v(R.id.buttonInvia).performClick();
		attendi(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(TingaUtil.rilevaTestoDaCodiceRisposta("-2", a), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, v(R.id.buttonInvia).getVisibility());
		assertNull(viaggioLocale());
		assertEquals("0", richiesta(server, "inizia_viaggio").get("privacy_on"));
	}

	@Test
	public void ilPassoRaggiuntoResisteAllaRotazione() {
		accedi("mario", "moto2026");
		ActivityController<ViaggioInizia> c = Robolectric.buildActivity(ViaggioInizia.class).setup();
		a = c.get();
		passo();
		((EditText) v(R.id.titoloViaggio)).setText("Giro dei laghi lombardi");
		passo();
		passo();
		a = c.recreate().get();
		assertEquals(View.VISIBLE, v(R.id.tipoInvio).getVisibility());
		assertEquals(View.GONE, v(R.id.buttonInvia).getVisibility());
		passo();
		assertEquals(View.VISIBLE, v(R.id.buttonInvia).getVisibility());
		assertEquals(View.VISIBLE, v(R.id.descrizioneViaggio).getVisibility());
	}
}
