/*
 * Tests the periodic position screen. Its main button's label and effect depend on three things:
 * the login, the invia_posizioni_periodiche flag in the user row, and whether a trip is open. Each
 * click flips the flag, shows a toast, stops and starts Servizio again, and finishes the screen.
 * The sharing and emergency SMS spinners write their choice to the user row, and restart the
 * service only while sending is on. The field a holds the screen most recently opened, which the
 * other helpers read.
 */
package it.pelsaria.tingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PosizioniPeriodicheTest extends TestSupporto {

	/**
	 * Set by apri, or directly in the last test. etichetta, clicca and assertRiavvio all read it,
	 * so a screen must be opened first.
	 */
	private PosizioniPeriodiche a;

	private static void imposta(String colonna, Object valore) {
		ContentValues v = new ContentValues();
		// Values are stored as text, so 1 becomes "1", the form the assertions compare against.
		v.put(colonna, valore.toString());
		aggiornaUserinfo(v);
	}

	private PosizioniPeriodiche apri() {
		a = Robolectric.buildActivity(PosizioniPeriodiche.class).setup().get();
		// Runs the work posted to the main looper, so the views show the loaded state before any
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private String etichetta() {
		return ((Button) a.findViewById(R.id.buttonInviaPosizioniPeriodiche)).getText().toString();
	}

	/** Clicca il pulsante e controlla flag, messaggio e riavvio del servizio. */
	private void clicca(String flagAtteso, int messaggio) {
		a.findViewById(R.id.buttonInviaPosizioniPeriodiche).performClick();
		assertEquals(flagAtteso, userinfo().get("invia_posizioni_periodiche"));
		assertEquals(a.getString(messaggio), ShadowToast.getTextOfLatestToast());
		assertRiavvio();
		assertTrue(a.isFinishing());
	}

	private void assertRiavvio() {
		// Reads one stop and one start, both of which must be Servizio. This also uses up that
		// pair, so each restart is checked once.
		Intent fermato = shadowOf(a).getNextStoppedService(), avviato = shadowOf(a).getNextStartedService();
		assertEquals(Servizio.class.getName(), fermato.getComponent().getClassName());
		assertEquals(Servizio.class.getName(), avviato.getComponent().getClassName());
	}

	private static void viaggioAperto(int comunicato) {
		MieiViaggiTest.apriViaggio("Giro in corso", 0, comunicato);
	}

	@Test
	public void iniziaInvioPeriodico() {
		accedi("mario", "moto2026");
		apri();
		assertEquals(a.getString(R.string.posizioni_periodiche_inizia_invio), etichetta());
		assertEquals(View.VISIBLE, a.findViewById(R.id.condivisionePosizioniPeriodiche).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.spinnerSmsEmergenza).getVisibility());
		clicca("1", R.string.invio_abilitato);
	}

	@Test
	public void terminaSospendiERiattiva() {
		accedi("mario", "moto2026");
		// With the flag at "1" and no trip, the button reads "termina", and clicking it sets the
		// flag to "0".
		imposta("invia_posizioni_periodiche", 1);
		apri();
		assertEquals(a.getString(R.string.posizioni_periodiche_termina_invio), etichetta());
		clicca("0", R.string.invio_disabilitato);

		// durante un viaggio comunicato al sito: sospendi, poi riattiva
		viaggioAperto(1);
		imposta("invia_posizioni_periodiche", 1);
		apri();
		assertEquals(View.VISIBLE, a.findViewById(R.id.buttonChiudi).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.condivisionePosizioniPeriodiche).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.spinnerSmsEmergenza).getVisibility());
		assertEquals(a.getString(R.string.invio_posizioni_viaggio, "Ogni 5 minuti"),
				((TextView) a.findViewById(R.id.infoSincronizzazioneDati)).getText().toString());
		assertEquals(a.getString(R.string.posizioni_periodiche_sospendi), etichetta());
		clicca("0", R.string.invio_sospeso);
		// After suspending, the flag is "0" but the trip is still open, so the label becomes
		// "riattiva" rather than "inizia". Clicking it sets the flag back to "1".
		apri();
		assertEquals(a.getString(R.string.posizioni_periodiche_riattiva), etichetta());
		clicca("1", R.string.invio_riattivato);
	}

	@Test
	public void viaggioSoloSulTelefonoAncheSenzaLogin() {
		// The trip was never reported to the site and there is no login. The button still works,
		// but the SMS spinner is hidden.
		viaggioAperto(0);
		imposta("invia_posizioni_periodiche", 1);
		apri();
		assertEquals(a.getString(R.string.invio_posizioni_viaggio_solo_smartphone),
				((TextView) a.findViewById(R.id.infoSincronizzazioneDati)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.spinnerSmsEmergenza).getVisibility());
		assertEquals(a.getString(R.string.posizioni_periodiche_sospendi), etichetta());
		clicca("0", R.string.invio_sospeso);
	}

	@Test
	public void senzaLoginNeViaggioPulsanteSpento() {
		// With neither a login nor an open trip, the button is disabled and the not-logged-in text
		// is shown.
		apri();
		assertFalse(a.findViewById(R.id.buttonInviaPosizioniPeriodiche).isEnabled());
		assertEquals(View.VISIBLE, a.findViewById(R.id.textLoginNonEffettuato).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.spinnerSmsEmergenza).getVisibility());
	}

	@Test
	public void condivisioneESmsDiEmergenza() {
		accedi("mario", "moto2026");
		imposta("privacy_on", 1);
		imposta("opzione_sms_emergenza", 2);
		ActivityController<PosizioniPeriodiche> c = Robolectric.buildActivity(PosizioniPeriodiche.class).setup();
		a = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		Spinner condivisione = (Spinner) a.findViewById(R.id.condivisionePosizioniPeriodiche);
		Spinner sms = (Spinner) a.findViewById(R.id.spinnerSmsEmergenza);
		// 1 = nessuno sta alla posizione 2; la selezione ripresa dai dati non scrive né riavvia
		assertEquals(2, condivisione.getSelectedItemPosition());
		assertEquals(2, sms.getSelectedItemPosition());
		assertNull(shadowOf(a).getNextStartedService());
		// Friends management stays hidden while privacy_on is "1".
		assertEquals(View.GONE, a.findViewById(R.id.gestisciAmici).getVisibility());

		// invio non attivo: il valore cambia senza riavviare il servizio
		condivisione.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", userinfo().get("privacy_on"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.gestisciAmici).getVisibility());
		assertNull(shadowOf(a).getNextStartedService());

		// invio attivo: il cambio riavvia il servizio
		imposta("invia_posizioni_periodiche", 1);
		// Pause and resume reread the flag. Restoring the selection from the data starts no
		// service, as checked next.
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, condivisione.getSelectedItemPosition());
		assertNull(shadowOf(a).getNextStartedService());
		condivisione.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", userinfo().get("privacy_on"));
		assertEquals(a.getString(R.string.preferenze_condivisione_aggiornate), ShadowToast.getTextOfLatestToast());
		assertRiavvio();

		// Position 4 of the SMS spinner stores opzione_sms_emergenza "4", with a different toast
		// from the sharing change.
		sms.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4", userinfo().get("opzione_sms_emergenza"));
		assertEquals(a.getString(R.string.valore_aggiornato), ShadowToast.getTextOfLatestToast());
		assertRiavvio();
	}
}
