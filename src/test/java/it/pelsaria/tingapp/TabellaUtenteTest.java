/*
 * Tests the user activity grid that HomePage, DoveAndare, ComunicaConGliAltri and MieiViaggi show.
 * Each cell displays a value from the userinfo row and explains itself on click. A long click
 * either opens a screen or an actions dialog whose items change local data and the stub server.
 * The grid also refreshes on its own when userinfo changes. Opened screens are captured through
 * the activity shadow's next started activity or service. Presence changes are checked by waiting
 * on the stub server's data.
 */
package it.pelsaria.tingapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabellaUtenteTest extends TestSupporto {

	private <T extends Activity> T apri(Class<T> classe) {
		// Builds an activity with no intent and runs it to the resumed state.
		return Robolectric.buildActivity(classe).setup().get();
	}

	/**
	 * Takes key and value pairs in order, such as ("nuovo_mp", "2"). An odd count would overrun
	 * the array when the last value is read.
	 */
	private static void imposta(String... coppie) {
		ContentValues valori = new ContentValues();
		for (int i = 0; i < coppie.length; i += 2)
			valori.put(coppie[i], coppie[i + 1]);
		aggiornaUserinfo(valori);
	}

	private static String testo(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Tiene premuta la cella e sceglie la voce del dialog delle azioni che si apre. */
	private static ShadowAlertDialog azioni(Activity a, int cella) {
		a.findViewById(cella).performLongClick();
		// Assumes the long click opened an AlertDialog; a cell without actions would leave an
		// earlier dialog or none here.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
	}

	private static String avviata(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Explicit intents are identified by class name, and the others, such as map and message
		// links, by their data Uri.
		return i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString();
	}

	@Test
	public void celleMostranoLoStatoIlClickSpiegaELaGrigliaSiAggiorna() {
		accedi("mario", "moto2026");
		imposta("nuovo_mp", "2");
		HomePage home = apri(HomePage.class);
		// The count is preceded by two em spaces.
		assertEquals("\u2003\u20032", testo(home, R.id.nuoviMP));
		home.findViewById(R.id.nuoviMP).performClick();
		assertEquals(home.getString(R.string.tabella_attivita_mp_click), testo(home, R.id.infoClick));
		home.findViewById(R.id.infoClick).performLongClick();
		assertEquals(TingaUtil.creaIntentMp().getDataString(), avviata(home));
		// Long-clicking the explanation opens the MP link and puts the default hint back.
		assertEquals(home.getString(R.string.tabella_attivita_fai_click), testo(home, R.id.infoClick));
		home.findViewById(R.id.inViaggio).performClick();
		// Clicking the same cell twice puts the default hint back rather than its explanation.
		home.findViewById(R.id.inViaggio).performClick();
		assertEquals(home.getString(R.string.tabella_attivita_fai_click), testo(home, R.id.infoClick));

		imposta("nuovo_mp", "3");
		// Nothing reopens the screen here; the grid must pick up the new value from the database
		// by itself.
		attendi(() -> testo(home, R.id.nuoviMP).endsWith("3"));

		home.findViewById(R.id.utentiVicini).performLongClick();
		assertEquals(UtentiViciniRicerca.class.getName(), avviata(home));
		home.findViewById(R.id.inViaggio).performLongClick();
		assertEquals(ViaggioInizia.class.getName(), avviata(home));
		home.findViewById(R.id.bottaRisposta).performLongClick();
		assertEquals(BottaRisposta.class.getName(), avviata(home));
		home.findViewById(R.id.posizioniPeriodiche).performLongClick();
		assertEquals(PosizioniPeriodiche.class.getName(), avviata(home));
	}

	@Test
	public void presenzaAllEventoDiOggiSegnataSulServerEPoiTolta() {
		accedi("mario", "moto2026");
		// es_data_fine is today's date, which makes the subscribed event visible on the grid.
		imposta("es_titolo", "Giro del Lago d'Iseo", "es_topic_id", "7001", "es_rid", "501", "es_data_fine",
				TingaUtil.dataYYYYMMDD(), "nome_p_1", "Casello di Bergamo", "coord_p_1", "45.6706,9.658");
		// The controller is kept so the screen can be paused and resumed later to rebuild the
		// grid.
		ActivityController<HomePage> c = Robolectric.buildActivity(HomePage.class).setup();
		HomePage home = c.get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.eventoSottoscritto).getVisibility());

		ShadowAlertDialog evento = azioni(home, R.id.eventoSottoscritto);
		assertEquals(4, evento.getItems().length);
		// Item 3 opens a second list; its item 0 opens Google Maps at coord_p_1.
		evento.clickOnItem(3);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals(TingaUtil.GMAPS_BASE_URL + "maps?q=45.6706,9.658", avviata(home));

		// Item 2 marks presence: the stub records rid 501 for mario, and the event's topic id is
		// copied to userinfo.
		azioni(home, R.id.eventoSottoscritto).clickOnItem(2);
		attendi(() -> server.dati().utente("mario").ridPresenza == 501);
		assertEquals("7001", userinfo().get("topic_id_evento"));
		assertEquals(Blank.class.getName(), avviata(home));

		// Pausing and resuming rebuilds the grid, which now shows the presence cell whose third
		// item removes the presence.
		c.pause().resume();
		ShadowAlertDialog presenza = azioni(home, R.id.eventoPresenza);
		assertEquals(home.getString(R.string.rimuovi_presenza), presenza.getItems()[2].toString());
		presenza.clickOnItem(2);
		attendi(() -> server.dati().utente("mario").ridPresenza == 0
				&& server.richieste().stream().anyMatch(r -> "termina_presenza_evento".equals(r.get("op"))));
		// After removal the server's rid and the local topic id both go back to 0.
		assertEquals("0", userinfo().get("topic_id_evento"));
		assertEquals(Blank.class.getName(), avviata(home));

		c.pause().resume();
		home.findViewById(R.id.eventoPresenza).performLongClick();
		// With no presence, the long click leads to DoveAndare, and on DoveAndare itself it only
		// shows a toast.
		assertEquals(DoveAndare.class.getName(), avviata(home));
		DoveAndare dove = apri(DoveAndare.class);
		dove.findViewById(R.id.eventoPresenza).performLongClick();
		assertEquals(dove.getString(R.string.pagina_ricerca_eventi), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sincronizzaOraEAzzeraContatoreSms() {
		accedi("mario", "moto2026");
		imposta("invia_posizioni_periodiche", "1", "opzione_sms_emergenza", "1", "numero_sms_inviati", "3");
		MieiViaggi miei = apri(MieiViaggi.class);
		assertEquals("SMS: 3", testo(miei, R.id.smsEmergenza));

		azioni(miei, R.id.syncAttiva).clickOnItem(1);
		// Item 1 of the sync cell starts Servizio and confirms with a toast.
		assertEquals(Servizio.class.getName(), shadowOf(miei).getNextStartedService().getComponent().getClassName());
		assertEquals(miei.getString(R.string.sincronizzazione_effettuata), ShadowToast.getTextOfLatestToast());

		// Item 1 of the SMS cell resets the emergency SMS counter to 0.
		azioni(miei, R.id.smsEmergenza).clickOnItem(1);
		assertEquals("0", userinfo().get("numero_sms_inviati"));
		assertEquals(Blank.class.getName(), avviata(miei));
	}

	@Test
	public void grigliaNelleSchermateChiedeIlLoginSeNonSiEAccedi() {
		// The EULA is accepted but no username is set, so every screen hides the grid row and
		// offers the login link.
		imposta("accettazione_eula", "1");
		for (Class<? extends Activity> classe : List.of(HomePage.class, DoveAndare.class, ComunicaConGliAltri.class, MieiViaggi.class)) {
			Activity a = apri(classe);
			assertEquals(View.GONE, a.findViewById(R.id.tableRow1).getVisibility());
			a.findViewById(R.id.testoLogin).performClick();
			assertEquals(Login.class.getName(), avviata(a));
		}
		accedi("mario", "moto2026");
		ComunicaConGliAltri comunica = apri(ComunicaConGliAltri.class);
		assertEquals(View.VISIBLE, comunica.findViewById(R.id.tableRow1).getVisibility());
		assertEquals(View.GONE, comunica.findViewById(R.id.testoLogin).getVisibility());
	}
}
