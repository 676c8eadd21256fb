/*
 * Tests ViaggioModificaTitoloDesc, the screen that edits a trip's title and description. It is
 * opened with the same extras ViaggiRisultati would pass. viaggioLocale inserts rows straight into
 * the viaggi table, and viaggiLocali reads them back as "titolo / descrizione" in start order. The
 * tests then compare those rows with the server's trip data, its request list and the latest
 * toast, covering editing on both the phone and the site, the title limits, itineraries, a site
 * reply of -18 and a missing login.
 */
package it.pelsaria.tingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViaggioModificaTest extends TestSupporto {

	/** Lo schermo con gli extra che gli passa ViaggiRisultati (voce "modifica"). */
	private static ViaggioModificaTitoloDesc apri(String titolo, long timeInizio, boolean itinerario, boolean comunicato) {
		// time_inizio travels as a string, while is_itinerario and comunicatoServer travel as
		// booleans.
		Intent i = new Intent(contesto(), ViaggioModificaTitoloDesc.class).putExtra("titolo", titolo)
				.putExtra("descrizione", "Descrizione di prima").putExtra("time_inizio", "" + timeInizio)
				.putExtra("is_itinerario", itinerario).putExtra("comunicatoServer", comunicato);
		return Robolectric.buildActivity(ViaggioModificaTitoloDesc.class, i).setup().get();
	}

	private static void conferma(ViaggioModificaTitoloDesc a, String titolo, String descrizione) {
		((EditText) a.findViewById(R.id.titoloViaggio)).setText(titolo);
		((EditText) a.findViewById(R.id.descrizioneViaggio)).setText(descrizione);
		a.findViewById(R.id.buttonConferma).performClick();
	}

	/**
	 * Inserts a trip that ends one hour after it starts and is marked as sent to the server,
	 * always with the same description.
	 */
	private static void viaggioLocale(String titolo, long inizio) {
		SQLiteDatabase db = new DBHelper(contesto()).getWritableDatabase();
		db.execSQL("INSERT INTO viaggi (titolo, descrizione, time_inizio, time_fine, comunica_inizio_server) VALUES (?, 'Descrizione di prima', ?, ?, 1)",
				new Object[] { titolo, inizio, inizio + 3600 });
		db.close();
	}

	private static List<String> viaggiLocali() {
		// Joining both fields in a single string lets one list comparison check the title, the
		// description and the order of rows.
		return colonna("SELECT titolo || ' / ' || descrizione FROM viaggi ORDER BY time_inizio");
	}

	@Test
	public void modificaSulTelefonoESulSito() {
		accedi("mario", "moto2026");
		// Trip 305 already exists in the server data; its start time is the key the screen
		// receives.
		long inizio = server.dati().viaggio(305).timeInizio;
		// The local copy starts one second after the site's, yet the edit must still find and
		// update it.
		viaggioLocale("Uscita in Franciacorta", inizio + 1); // la copia del telefono può scostarsi di un secondo
		ViaggioModificaTitoloDesc a = apri("Uscita in Franciacorta", inizio, false, true);
		assertEquals("Uscita in Franciacorta", ((EditText) a.findViewById(R.id.titoloViaggio)).getText().toString());
		conferma(a, "Lago d'Iseo e Franciacorta", "Cantine, colline e il lago d'Iseo");
		attendi(a::isFinishing);
		assertEquals(a.getString(R.string.operazione_effettuata), ShadowToast.getTextOfLatestToast());
		assertEquals("Lago d'Iseo e Franciacorta", server.dati().viaggio(305).titolo);
		assertEquals("Cantine, colline e il lago d'Iseo", server.dati().viaggio(305).descrizione);
		assertEquals(List.of("Lago d'Iseo e Franciacorta / Cantine, colline e il lago d'Iseo"), viaggiLocali());
	}

	@Test
	public void lunghezzaDelTitoloSoloTelefonoItinerarioEMeno18() {
		accedi("mario", "moto2026");
		// Start time one day back; the second trip starts two seconds later, so viaggiLocali lists
		// it second.
		long t = TingaUtil.time() - 86400;
		viaggioLocale("Giro sul telefono", t);
		viaggioLocale("Giro del giorno dopo", t + 2);

		ViaggioModificaTitoloDesc a = apri("Giro sul telefono", t, false, false);
		conferma(a, "123456789", "");
		assertEquals(a.getString(R.string.errore_titolo_viaggio_corto), ShadowToast.getTextOfLatestToast());
		conferma(a, "x".repeat(76), "");
		assertEquals(a.getString(R.string.errore_titolo_topic_lungo), ShadowToast.getTextOfLatestToast());
		// Validation errors keep the screen open.
		assertFalse(a.isFinishing());
		// mai mandato al sito: solo il telefono, subito
		conferma(a, "1234567890", "Nuova");
		// Finishing happens at once, with no wait needed, because nothing goes to the server.
		assertTrue(a.isFinishing());
		assertEquals(List.of("1234567890 / Nuova", "Giro del giorno dopo / Descrizione di prima"), viaggiLocali());

		// un itinerario non si modifica sul sito
		ViaggioModificaTitoloDesc b = apri("Giro del Lago di Como", server.dati().viaggio(301).timeInizio, true, true);
		conferma(b, "Il Lario in un giorno", "");
		// The itinerary closes without any request, which the request count of one further down
		// confirms.
		assertTrue(b.isFinishing());

		// sul sito non c'è: il messaggio di -18, lo schermo resta; il telefono è già aggiornato
		ViaggioModificaTitoloDesc c = apri("Giro del giorno dopo", t + 2, false, true);
		conferma(c, "Giro del giorno dopo, rivisto", "Descrizione di prima");
		// The site has no trip with this start time, so the test waits for the toast of reply -18.
		attendi(() -> TingaUtil.rilevaTestoDaCodiceRisposta("-18", c).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(c.isFinishing());
		assertEquals("Giro del giorno dopo, rivisto / Descrizione di prima", viaggiLocali().get(1));
		assertEquals("modifica_viaggio", server.richieste().get(0).get("op"));
		// Exactly one request in total: the phone-only edit and the itinerary edit sent nothing.
		assertEquals(1, server.richieste().size());
		assertEquals("Giro del Lago di Como", server.dati().viaggio(301).titolo);

		// senza login il sito non si raggiunge: l'avviso, e lo schermo si chiude
		SQLiteDatabase db = new DBHelper(contesto()).getWritableDatabase();
		// Logs the user out through DBHelper's own statement, so the next edit finds no login.
		db.execSQL(DBHelper.LOGOUT_USERINFO);
		db.close();
		ViaggioModificaTitoloDesc d = apri("Giro del giorno dopo", t + 2, false, true);
		conferma(d, "Giro del giorno dopo, terza", "");
		assertEquals(d.getString(R.string.errore_operazione_effettuabile_con_login), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isFinishing());
		// The failed login check sent no new request.
		assertEquals(1, server.richieste().size());
	}
}
