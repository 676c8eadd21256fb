/*
 * Tests ViaggioTermina, which closes the open trip, and ItinerarioProponi, which it opens
 * afterwards to propose an itinerary. viaggioLocale writes the open trip row (time_fine 0), an
 * optional tracking point and the userinfo flags. viaggioSulSito adds a matching trip to the
 * server data. The field inizio links the local row, the site trip and the intent extras. Results
 * are read from the local row (riga), the server trip fields, the request list and the next
 * started activity (prossimaAttivita).
 */
package it.pelsaria.tingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.pelsaria.tingapp.stub.Dati;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViaggioTerminaTest extends TestSupporto {

	/**
	 * The sentence is repeated five times and stripped, giving 5 × 41 − 1 = 204 characters; that
	 * is above the 200-character description minimum the tests show for itineraries.
	 */
	private static final String DESCRIZIONE_LUNGA = "Da Iseo a Brescia tra cantine e colline. ".repeat(5).strip();

	/**
	 * JUnit builds a new instance for each test, so every test gets a start time two hours before
	 * its own run.
	 */
	private final long inizio = TingaUtil.time() - 7200;
	/**
	 * Typed as Activity because the tests hold either ViaggioTermina or ItinerarioProponi in it.
	 */
	private Activity a;

	/** Viaggio aperto sul telefono, con un punto del tracciato se richiesto. */
	private void viaggioLocale(int privacyOn, int comunicato, int numStatus, boolean tracciato) {
		SQLiteDatabase db = new DBHelper(contesto()).getWritableDatabase();
		// comunicato goes to comunica_inizio_server and numStatus to num_status; time_fine 0 marks
		// the trip as still open.
		db.execSQL("INSERT INTO viaggi (titolo, descrizione, time_inizio, time_fine, privacy_on, comunica_inizio_server, num_status) VALUES (?, ?, ?, 0, ?, ?, ?)",
				new Object[] { "Giro del lago in moto", "Como e Lecco", inizio, privacyOn, comunicato, numStatus });
		if (tracciato)
			db.execSQL("INSERT INTO viaggi_tracking (time, lat_lng) VALUES (?, '45.81,9.08')", new Object[] { inizio + 60 });
		// Turns periodic positions on in userinfo so that the tests can check that closing the
		// trip turns them off again.
		db.execSQL("UPDATE userinfo SET invia_posizioni_periodiche = 1, privacy_on = ? WHERE _id = 1", new Object[] { privacyOn });
		db.close();
	}

	/** Lo stesso viaggio aperto sul sito, come l'ha lasciato inizia_viaggio. */
	private Dati.Viaggio viaggioSulSito(String username, int privacyOn) {
		Dati.Viaggio v = new Dati.Viaggio();
		// Takes the next free id and advances the counter, so repeated calls never reuse an id.
		v.id = server.dati().prossimoId++;
		v.username = username;
		v.timeInizio = inizio;
		v.privacyOn = privacyOn;
		v.titolo = "Giro del lago in moto";
		v.descrizione = "Como e Lecco";
		server.dati().viaggi.add(v);
		return v;
	}

	private static Map<String, String> riga(long timeInizio) {
		SQLiteDatabase db = new DBHelper(contesto()).getReadableDatabase();
		// Looks the trip up by start time, bound as a string, and returns null once the row has
		// been deleted.
		Cursor c = db.rawQuery("SELECT time_fine, privacy_on FROM viaggi WHERE time_inizio = ?", new String[] { timeInizio + "" });
		Map<String, String> r = c.moveToFirst() ? Map.of("time_fine", c.getString(0), "privacy_on", c.getString(1)) : null;
		c.close();
		db.close();
		return r;
	}

	private void apri(Intent intent) {
		a = Robolectric.buildActivity(ViaggioTermina.class, intent).setup().get();
	}

	private View v(int id) {
		return a.findViewById(id);
	}

	private Intent prossimaAttivita() {
		Intent i = shadowOf(a).getNextStartedActivity();
		// getNextStartedActivity removes the intent from the shadow's queue; any activity other
		// than ItinerarioProponi makes this return null.
		return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(ItinerarioProponi.class.getName()) ? i : null;
	}

	@Test
	public void terminaPerDatiConReportEPropostaItinerario() {
		accedi("mario", "moto2026");
		viaggioLocale(2, 1, 6, true);
		Dati.Viaggio suSito = viaggioSulSito("mario", 2);
		apri(null);
		Spinner report = (Spinner) v(R.id.selezionaReport);
		assertTrue(report.isEnabled());
		assertEquals(View.VISIBLE, v(R.id.tipoInvio).getVisibility());
		assertTrue(((TextView) v(R.id.infoAperturaReport)).getText().toString().startsWith(a.getString(R.string.info_apertura_report_ok)));
		// Spinner position 2 reaches the termina_viaggio request as report "2", and the site trip
		// gets a report post.
		report.setSelection(2);
		v(R.id.buttonInvia).performClick();
		attendi(a::isFinishing);

		assertNotEquals(0, suSito.timeFine);
		assertNotEquals(0, suSito.postIdReport);
		assertEquals("2", ViaggioIniziaTest.richiesta(server, "termina_viaggio").get("report"));
		assertNull(TingaUtil.datiViaggioAperto(a));
		// After closing, the local row's privacy_on drops to 0 and periodic positions stop.
		assertEquals("0", riga(inizio).get("privacy_on"));
		assertEquals("0", userinfo().get("invia_posizioni_periodiche"));
		// The proposal receives the trip's title, description, start time and privacy as string
		// extras.
		Intent proponi = prossimaAttivita();
		assertEquals("Giro del lago in moto", proponi.getStringExtra("titolo"));
		assertEquals("Como e Lecco", proponi.getStringExtra("descrizione"));
		assertEquals(inizio + "", proponi.getStringExtra("timeInizio"));
		assertEquals("2", proponi.getStringExtra("privacyOn"));
	}

	@Test
	public void smsSenzaReportSottoCinqueStatus() throws Exception {
		accedi("mario", "moto2026");
		ContentValues mp = new ContentValues();
		mp.put("mini_pwd", "m4r");
		aggiornaUserinfo(mp);
		viaggioLocale(0, 1, 4, true);
		apri(null);
		assertFalse(v(R.id.selezionaReport).isEnabled());
		assertEquals(a.getString(R.string.info_apertura_report_no), ((TextView) v(R.id.infoAperturaReport)).getText().toString());
		v(R.id.radioButtonSms).performClick();
		v(R.id.buttonInvia).performClick();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(",m4r98,98,0", sms.getText());
		// The button stays disabled until the delivery result arrives.
		assertFalse(v(R.id.buttonInvia).isEnabled());
		sms.getSentIntent().send(a, Activity.RESULT_OK, null);
		attendi(a::isFinishing);
		assertEquals("0", riga(inizio).get("privacy_on"));
		assertNotEquals("0", riga(inizio).get("time_fine"));
		assertEquals(inizio + "", prossimaAttivita().getStringExtra("timeInizio"));
		assertNull(ViaggioIniziaTest.richiesta(server, "termina_viaggio"));
	}

	@Test
	public void codiceMeno18ChiudeSoloSulTelefono() {
		accedi("mario", "moto2026");
		viaggioLocale(1, 1, 0, true);
		apri(null);
		v(R.id.buttonInvia).performClick();
		attendi(a::isFinishing);
		assertTrue(ViaggioIniziaTest.richiesta(server, "termina_viaggio") != null);
		assertNull(TingaUtil.datiViaggioAperto(a));
		assertNull(prossimaAttivita());
	}

	@Test
	public void viaggioSoloSmartphoneEViaggioDaComunicareSenzaLogin() {
		// senza tracciato il viaggio solo sul telefono viene cancellato, senza chiedere nulla al sito
		viaggioLocale(1, 0, 0, false);
		apri(null);
		assertEquals(View.GONE, v(R.id.tipoInvio).getVisibility());
		assertEquals(View.GONE, v(R.id.selezionaReport).getVisibility());
		v(R.id.buttonInvia).performClick();
		assertTrue(a.isFinishing());
		// The trip row is deleted instead of being closed.
		assertNull(riga(inizio));
		assertEquals(a.getString(R.string.chiusura_viaggio_cancellato), ShadowToast.getTextOfLatestToast());
		assertNull(ViaggioIniziaTest.richiesta(server, "termina_viaggio"));

		// un viaggio comunicato al sito chiede il login
		viaggioLocale(0, 1, 0, true);
		apri(null);
		assertEquals(View.VISIBLE, v(R.id.textLoginNonEffettuato).getVisibility());
		assertEquals(View.GONE, v(R.id.buttonInvia).getVisibility());
		// The login link opens Login and finishes this screen.
		v(R.id.textLoginNonEffettuato).performClick();
		assertEquals(Login.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void viaggioDelSitoSenzaViaggioLocale() {
		accedi("mario", "moto2026");
		Dati.Viaggio suSito = viaggioSulSito("mario", 0);
		Intent intent = new Intent(contesto(), ViaggioTermina.class);
		intent.putExtra("comunicatoServer", "1");
		intent.putExtra("titolo", suSito.titolo);
		intent.putExtra("descrizione", suSito.descrizione);
		intent.putExtra("timeInizio", inizio + "");
		intent.putExtra("privacyOn", "0");
		intent.putExtra("numStatus", "5");
		apri(intent);
		assertTrue(v(R.id.selezionaReport).isEnabled());
		v(R.id.buttonInvia).performClick();
		attendi(a::isFinishing);
		assertNotEquals(0, suSito.timeFine);
		assertEquals(0, suSito.postIdReport);
		Intent proponi = prossimaAttivita();
		assertEquals(inizio + "", proponi.getStringExtra("timeInizio"));
		assertEquals("0", proponi.getStringExtra("privacyOn"));
		// The toast for a trip updated on the site, as opposed to a deleted one.
		assertEquals(a.getString(R.string.chiusura_viaggio_aggiornato), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rispostaNegativaLasciaRiprovare() {
		accedi("mario", "sbagliata");
		viaggioLocale(0, 1, 0, true);
		apri(null);
		v(R.id.buttonInvia).performClick();
		attendi(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(TingaUtil.rilevaTestoDaCodiceRisposta("-2", a), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertTrue(v(R.id.buttonInvia).getVisibility() == View.VISIBLE && v(R.id.buttonInvia).isEnabled());
		assertTrue(TingaUtil.datiViaggioAperto(a) != null);
	}

	// ---- ItinerarioProponi, aperto dalla fine del viaggio

	private Intent proposta(Dati.Viaggio v, String privacyOn) {
		Intent intent = new Intent(contesto(), ItinerarioProponi.class);
		intent.putExtra("titolo", v.titolo);
		intent.putExtra("descrizione", v.descrizione);
		intent.putExtra("timeInizio", v.timeInizio + "");
		intent.putExtra("privacyOn", privacyOn);
		return intent;
	}

	@Test
	public void propostaItinerarioDelViaggioConcluso() {
		accedi("mario", "moto2026");
		Dati.Viaggio franciacorta = server.dati().viaggi.stream().filter(x -> x.id == 305).findFirst().get();
		a = Robolectric.buildActivity(ItinerarioProponi.class, proposta(franciacorta, "0")).setup().get();
		assertEquals("Uscita in Franciacorta", ((EditText) v(R.id.titoloViaggio)).getText().toString());
		assertEquals(View.GONE, v(R.id.notaPrivacyItinerario).getVisibility());
		((EditText) v(R.id.descrizioneViaggio)).setText(DESCRIZIONE_LUNGA);
		v(R.id.buttonConferma).performClick();
		attendi(a::isFinishing);
		assertNotEquals(0, franciacorta.topicItinerario);
		assertEquals(DESCRIZIONE_LUNGA, franciacorta.descrizione);
		assertEquals(a.getString(R.string.operazione_effettuata), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void controlliTitoloDescrizioneEViaggioAssente() {
		accedi("mario", "moto2026");
		Dati.Viaggio assente = new Dati.Viaggio();
		assente.timeInizio = inizio;
		a = Robolectric.buildActivity(ItinerarioProponi.class, proposta(assente, "2")).setup().get();
		assertEquals(View.VISIBLE, v(R.id.notaPrivacyItinerario).getVisibility());
		EditText titolo = (EditText) v(R.id.titoloViaggio), descrizione = (EditText) v(R.id.descrizioneViaggio);
		Object[][] casi = { { "x".repeat(14), DESCRIZIONE_LUNGA, R.string.errore_titolo_topic_corto },
				{ "x".repeat(76), DESCRIZIONE_LUNGA, R.string.errore_titolo_topic_lungo },
				{ "x".repeat(75), "y".repeat(199), R.string.errore_descrizione_itinerario_corta } };
		for (Object[] caso : casi) {
			titolo.setText((String) caso[0]);
			descrizione.setText((String) caso[1]);
			v(R.id.buttonConferma).performClick();
			assertEquals(a.getString((Integer) caso[2]), ShadowToast.getTextOfLatestToast());
		}
		// Rejected input sends nothing to the server.
		assertNull(ViaggioIniziaTest.richiesta(server, "proponi_itinerario"));

		titolo.setText("x".repeat(15));
		descrizione.setText("y".repeat(200));
		v(R.id.buttonConferma).performClick();
		// The button is disabled while the request is pending and enabled again after the site
		// replies -18, which leaves the screen open for another try.
		assertFalse(v(R.id.buttonConferma).isEnabled());
		attendi(() -> v(R.id.buttonConferma).isEnabled());
		assertEquals(TingaUtil.rilevaTestoDaCodiceRisposta("-18", a), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals(inizio + "", ViaggioIniziaTest.richiesta(server, "proponi_itinerario").get("time_inizio"));
	}
}
