/*
 * Covers what HomePage does at launch and the navigation that leaves it. Launch behaviour includes
 * the EULA dialog, closing stale trips, clearing an expired event, counting days of use and the
 * day-8 rating prompt. Each test prepares state by writing userinfo columns with imposta or raw
 * rows with sql, opens the activity with apri, then reads userinfo() back. Dialog buttons are
 * pressed with premi, and avviata reads the next started intent as a class name or a URL.
 */
package it.pelsaria.tingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest extends TestSupporto {

	private <T extends android.app.Activity> T apri(Class<T> classe) {
		return Robolectric.buildActivity(classe).setup().get();
	}

	/**
	 * The value is stored via toString, which is why readings come back as strings such as "4".
	 */
	private static void imposta(String chiave, Object valore) {
		ContentValues valori = new ContentValues();
		valori.put(chiave, valore.toString());
		aggiornaUserinfo(valori);
	}

	/**
	 * Opens a writable database, binds the arguments to the ? placeholders, and closes it after
	 * the single statement.
	 */
	private static void sql(String istruzione, Object... valori) {
		SQLiteDatabase db = new DBHelper(contesto()).getWritableDatabase();
		db.execSQL(istruzione, valori);
		db.close();
	}

	/**
	 * Idling the main looper lets work posted by the click run before the caller's assertions.
	 */
	private static void premi(int pulsante) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(pulsante).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * getNextStartedActivity consumes the intent, so successive calls return successive launches.
	 * Explicit intents give a class name; others, such as browser links, give their data string.
	 */
	private static String avviata(android.app.Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString();
	}

	@Test
	public void eulaAccettataMostraLaHomeEUscitaLaRipropone() {
		ActivityController<HomePage> primo = Robolectric.buildActivity(HomePage.class).setup();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		assertEquals(View.GONE, primo.get().findViewById(R.id.homePage).getVisibility());
		eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		attendi(() -> primo.get().isFinishing());
		assertEquals("0", userinfo().get("accettazione_eula"));

		ActivityController<HomePage> secondo = Robolectric.buildActivity(HomePage.class).setup();
		AlertDialog eulaDiNuovo = (AlertDialog) ShadowDialog.getLatestDialog();
		// The reference check proves a new dialog was built on the second launch, not the first
		// one still being seen.
		assertTrue(eulaDiNuovo != eula && eulaDiNuovo.isShowing());
		eulaDiNuovo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		attendi(() -> !eulaDiNuovo.isShowing());
		assertEquals("1", userinfo().get("accettazione_eula"));
		assertEquals(View.VISIBLE, secondo.get().findViewById(R.id.homePage).getVisibility());
	}

	@Test
	public void allAvvioChiudeIlViaggioVecchioToglieLEventoScadutoEContaIGiorni() {
		accedi("mario", "moto2026");
		long adesso = TingaUtil.time();
		// 6 × 86400 seconds puts the trip start six days back, old enough to be closed at launch.
		sql("INSERT INTO viaggi (titolo, time_inizio) VALUES ('Viaggio dimenticato', ?)", adesso - 6 * 86400);
		imposta("topic_id_evento", 7005);
		// The end date is stored as yesterday's yyyymmdd number, so the event counts as expired
		// and is cleared to "0".
		imposta("data_fine_evento", Integer.parseInt(TingaUtil.dataYYYYMMDD()) - 1);
		imposta("numero_giorni_uso", 3);
		apri(HomePage.class);
		assertNull(TingaUtil.datiViaggioAperto(contesto()));
		assertEquals(contesto().getString(R.string.chiusura_viaggio_cancellato), ShadowToast.getTextOfLatestToast());
		assertEquals("0", userinfo().get("topic_id_evento"));
		assertEquals("0", userinfo().get("data_fine_evento"));
		// The counter goes from 3 to 4 and the day of the month is saved. The second launch on the
		// same day leaves it at 4.
		assertEquals("4", userinfo().get("numero_giorni_uso"));
		assertEquals("" + Calendar.getInstance().get(Calendar.DATE), userinfo().get("giorno_del_mese"));
		apri(HomePage.class);
		assertEquals("4", userinfo().get("numero_giorni_uso"));
	}

	@Test
	public void viaggioApertoDaPiuDi5GiorniChiusoSeMancaStatusOTracking() {
		imposta("accettazione_eula", 1);
		long adesso = TingaUtil.time();
		// A trip four days old stays open.
		sql("INSERT INTO viaggi (titolo, time_inizio) VALUES ('Viaggio lungo', ?)", adesso - 4 * 86400);
		apri(HomePage.class);
		assertTrue(TingaUtil.datiViaggioAperto(contesto()) != null);

		// Six days old, but with a status one day ago and a tracking point one day ago, it is
		// still kept.
		sql("UPDATE viaggi SET time_inizio = ?, time_ultimo_status_posizione = ?", adesso - 6 * 86400, adesso - 86400);
		sql("INSERT INTO viaggi_tracking (time, lat_lng) VALUES (?, '45.5 9.3')", adesso - 86400);
		apri(HomePage.class);
		assertTrue(TingaUtil.datiViaggioAperto(contesto()) != null);

		// 5 × 86400 + 3600 = 435600 seconds puts the last tracking point just over five days back,
		// so the trip is closed.
		sql("UPDATE viaggi_tracking SET time = ?", adesso - 5 * 86400 - 3600);
		apri(HomePage.class);
		assertNull(TingaUtil.datiViaggioAperto(contesto()));
		assertEquals(contesto().getString(R.string.chiusura_viaggio_aggiornato), ShadowToast.getTextOfLatestToast());

		// With time_fine reset to reopen the trip and the status time zeroed, recent tracking
		// alone does not keep it open.
		sql("UPDATE viaggi SET time_fine = 0, time_ultimo_status_posizione = 0");
		sql("UPDATE viaggi_tracking SET time = ?", adesso - 86400);
		apri(HomePage.class);
		assertNull(TingaUtil.datiViaggioAperto(contesto()));
	}

	@Test
	public void richiestaDiValutazioneAlGiornoOttoFinisceConEntrambiIPulsanti() {
		imposta("accettazione_eula", 1);
		imposta("numero_giorni_uso", 8);
		apri(HomePage.class);
		AlertDialog richiesta = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(richiesta.isShowing());
		// Declining pushes the counter to 100, and the next launch shows no new dialog. Accepting
		// also sets 100 and opens the app's store details page.
		premi(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("100", userinfo().get("numero_giorni_uso"));
		apri(HomePage.class);
		assertEquals(richiesta, ShadowDialog.getLatestDialog());
		assertEquals("100", userinfo().get("numero_giorni_uso"));

		imposta("numero_giorni_uso", 8);
		HomePage ancora = apri(HomePage.class);
		premi(DialogInterface.BUTTON_POSITIVE);
		assertEquals("100", userinfo().get("numero_giorni_uso"));
		assertTrue(avviata(ancora).contains("details?id=com.example.tingapp"));
	}

	@Test
	public void dallaHomeSiApronoLeSchermateEIlSito() {
		imposta("accettazione_eula", 1);
		HomePage home = apri(HomePage.class);
		// pulsanti and attese are matched by index, so the two arrays must keep the same length
		// and order.
		int[] pulsanti = { R.id.buttonDoveAndare, R.id.buttonMieiViaggi, R.id.buttonComunica, R.id.visitaSito, R.id.visitaForum, R.id.sviluppatore };
		String[] attese = { DoveAndare.class.getName(), MieiViaggi.class.getName(), ComunicaConGliAltri.class.getName(),
				"http://www.club.example/", "http://www.club.example/forums.html", "http://www.developer.example/" };
		for (int i = 0; i < pulsanti.length; i++) {
			home.findViewById(pulsanti[i]).performClick();
			assertEquals(attese[i], avviata(home));
		}
	}

	@Test
	public void menuDelleSchermateConLogoutConfermatoELogin() {
		accedi("mario", "moto2026");
		DoveAndare dove = apri(DoveAndare.class);
		RoboMenu menu = new RoboMenu(dove);
		dove.onCreateOptionsMenu(menu);
		dove.onPrepareOptionsMenu(menu);
		// While logged in there is no item 1; items 0, 3 and 4 open settings, the position status
		// screen and the home page.
		assertNull(menu.findItem(1));
		int[] voci = { 0, 3, 4 };
		String[] attese = { Preferenze.class.getName(), StatusPosizioniInvio.class.getName(), HomePage.class.getName() };
		for (int i = 0; i < voci.length; i++) {
			assertTrue(shadowOf(dove).clickMenuItem(voci[i]));
			assertEquals(attese[i], avviata(dove));
		}

		assertTrue(menu.findItem(2) != null);
		shadowOf(dove).clickMenuItem(2);
		// Logout goes through a confirmation dialog, then empties username and password and starts
		// Blank.
		premi(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Blank.class.getName(), avviata(dove));
		assertEquals(contesto().getString(R.string.logout_effettuato), ShadowToast.getTextOfLatestToast());
		Map<String, String> dati = userinfo();
		assertEquals("", dati.get("username"));
		assertEquals("", dati.get("password"));

		// After logout the menu is prepared again: item 2 disappears and item 1 leads to Login.
		dove.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(2));
		shadowOf(dove).clickMenuItem(1);
		assertEquals(Login.class.getName(), avviata(dove));
	}
}
