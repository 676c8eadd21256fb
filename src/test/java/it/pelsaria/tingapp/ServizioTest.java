/*
 * Tests the Servizio background service against the stub server. Robolectric shadows stand in for
 * notifications, location and SMS. Each test logs in or changes the user row, creates one or more
 * services, and waits through attendi for an asynchronous result. It then checks the
 * notifications, the user row, the recorded server requests or the server data. Every service
 * created is kept in servizi and destroyed after the test. fermaUltimoServizio lets a test stop
 * one service, change data, and start a fresh one that reads the new state.
 */
package it.pelsaria.tingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.EditText;

import it.pelsaria.tingapp.stub.Dati;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class ServizioTest extends TestSupporto {

	private final List<ServiceController<Servizio>> servizi = new ArrayList<>();

	@After
	public void fermaServizi() {
		// i timer dei servizi non devono sopravvivere al test
		for (ServiceController<Servizio> s : servizi)
			s.destroy();
	}

	private void avviaServizio() {
		// Only create is run on the controller. The tests expect the timers and syncing to start
		// from there.
		servizi.add(Robolectric.buildService(Servizio.class).create());
	}

	private void fermaUltimoServizio() {
		// Removes the service from the list before destroying it, so the @After loop does not
		// destroy it a second time.
		servizi.remove(servizi.size() - 1).destroy();
	}

	private static NotificationManager notifiche() {
		return (NotificationManager) contesto().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Notification notifica(int id) {
		return shadowOf(notifiche()).getNotification(id);
	}

	/**
	 * Always switches location on as a whole and enables only the GPS provider as requested. It
	 * returns the shadow so tests can inject fixes.
	 */
	private static ShadowLocationManager gps(boolean acceso) {
		ShadowLocationManager gps = shadowOf((LocationManager) contesto().getSystemService(Context.LOCATION_SERVICE));
		gps.setLocationEnabled(true);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, acceso);
		return gps;
	}

	/** Aspetta che il servizio chieda il GPS e gli dà una posizione. */
	private static void posizione(ShadowLocationManager gps, double lat, double lng) {
		// A fix is delivered only to listeners already registered, so the test waits for the
		// service to ask for GPS before simulating one.
		attendi(() -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		gps.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void imposta(String chiave, Object valore) {
		ContentValues valori = new ContentValues();
		valori.put(chiave, valore.toString());
		aggiornaUserinfo(valori);
	}

	/**
	 * True if any request recorded by the stub server, in any order, has the given op.
	 */
	private boolean richiesta(String op) {
		return server.richieste().stream().anyMatch(r -> op.equals(r.get("op")));
	}

	private static int righeTracking() {
		SQLiteDatabase db = new DBHelper(contesto()).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT time FROM viaggi_tracking", null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	@Test
	public void sincronizzazioneNotificaMessaggiUtentiViciniEAvviso() {
		accedi("mario", "moto2026");
		avviaServizio();
		// The notification and the stored count can appear at different moments, so the test waits
		// for both.
		attendi(() -> notifica(TingaUtil.ID_NOTIFICA_GENERICA) != null && "2".equals(userinfo().get("nuovo_mp")));
		assertEquals(2, notifica(TingaUtil.ID_NOTIFICA_MP).number);
		assertTrue(notifica(TingaUtil.ID_NOTIFICA_UTENTI_VICINI) != null);
		assertEquals("Nuovo raduno in calendario", notifica(TingaUtil.ID_NOTIFICA_GENERICA).tickerText.toString());
		assertEquals("m4r", userinfo().get("mini_pwd"));
	}

	@Test
	public void nessunaNotificaSeIConteggiNonSalgono() {
		accedi("mario", "moto2026");
		// The stored counts are already at or above what the server returns (the message count
		// drops from 5 to 2), and the general text is unchanged. So syncing updates the row but
		// posts no notification.
		imposta("nuovo_mp", 5);
		imposta("utenti_vicini", 9);
		imposta("ng_statusbar", "Nuovo raduno in calendario");
		avviaServizio();
		attendi(() -> "2".equals(userinfo().get("nuovo_mp")));
		assertTrue(shadowOf(notifiche()).getAllNotifications().isEmpty());
	}

	@Test
	public void rispostaAllaDomandaEDomandaRimossaNotificate() {
		accedi("luca", "casco2026");
		imposta("ber_topic_id", 9001);
		avviaServizio();
		attendi(() -> notifica(TingaUtil.ID_NOTIFICA_BOTTA_RISPOSTA) != null && "1".equals(userinfo().get("ber_nuove_risposte")));
		// The first service is stopped before the question is marked deleted. The second service
		// then sees the deletion on a fresh sync.
		fermaUltimoServizio();

		server.dati().domanda("luca").cancellato = true;
		avviaServizio();
		attendi(() -> notifica(TingaUtil.ID_NOTIFICA_BOTTA_RISPOSTA_CANCELLATO) != null && "1".equals(userinfo().get("ber_cancellato")));
	}

	@Test
	public void autenticazioneFallitaFaLogout() {
		accedi("mario", "sbagliata");
		avviaServizio();
		// A failed authentication empties both the username and the stored password.
		attendi(() -> "".equals(userinfo().get("username")));
		assertEquals("", userinfo().get("password"));
	}

	@Test
	public void alBootIlServizioRiparte() {
		contesto().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent servizio = shadowOf((android.app.Application) contesto()).getNextStartedService();
		assertEquals(Servizio.class.getName(), servizio.getComponent().getClassName());
	}

	@Test
	public void uscendoDallePreferenzeIlServizioRiparteSoloConSincronizzazione() {
		// With syncing disabled, pausing the preferences screen starts nothing. With syncing
		// enabled, it stops the service and starts it again.
		PreferenceManager.getDefaultSharedPreferences(contesto()).edit().putBoolean("abilita_sincronizzazione", false).commit();
		Preferenze spenta = Robolectric.buildActivity(Preferenze.class).setup().pause().get();
		assertNull(shadowOf(spenta).getNextStartedService());

		PreferenceManager.getDefaultSharedPreferences(contesto()).edit().putBoolean("abilita_sincronizzazione", true).commit();
		Preferenze accesa = Robolectric.buildActivity(Preferenze.class).setup().pause().get();
		assertEquals(Servizio.class.getName(), shadowOf(accesa).getNextStartedService().getComponent().getClassName());
		assertTrue(shadowOf(accesa).getNextStoppedService() != null);
	}

	@Test
	public void gpsSpentoAvvisaEPoiLaPosizioneVaAlServer() {
		accedi("mario", "moto2026");
		imposta("invia_posizioni_periodiche", 1);
		gps(false);
		avviaServizio();
		// With GPS off, notification 5 carries the warning_gps_status_bar ticker.
		attendi(() -> notifica(5) != null);
		assertEquals(contesto().getString(R.string.warning_gps_status_bar), notifica(5).tickerText.toString());
		fermaUltimoServizio();

		ShadowLocationManager gps = gps(true);
		avviaServizio();
		posizione(gps, 45.5, 9.3);
		// Waits until the position has been sent and its send time stored. The stub server then
		// holds the coordinates, and the GPS warning is gone.
		attendi(() -> richiesta("aggiorna_pos") && !"0".equals(userinfo().get("time_ultima_posizione_inviata")));
		Dati.Utente mario = server.dati().utente("mario");
		assertEquals(45.5, mario.lat, 1e-9);
		assertEquals(9.3, mario.lng, 1e-9);
		assertNull(notifica(5));
	}

	@Test
	public void avvisoGpsLasciaLaVibrazioneSpenta() {
		accedi("mario", "moto2026");
		imposta("invia_posizioni_periodiche", 1);
		// With notification vibration turned off in the preferences, the message notification
		// posted along with the GPS warning has no vibration pattern.
		PreferenceManager.getDefaultSharedPreferences(contesto()).edit().putBoolean("vibrazione_notifiche", false).commit();
		gps(false);
		avviaServizio();
		attendi(() -> notifica(5) != null && notifica(TingaUtil.ID_NOTIFICA_MP) != null);
		assertNull(notifica(TingaUtil.ID_NOTIFICA_MP).vibrate);
	}

	@Test
	public void unSoloListenerGpsFinoAlFixEVaViaColServizio() throws InterruptedException {
		accedi("mario", "moto2026");
		imposta("invia_posizioni_periodiche", 1);
		ShadowLocationManager gps = gps(true);
		avviaServizio();
		attendi(() -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		Object primo = gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0);
		// senza fix il giro successivo del timer (30 s) chiede di nuovo il GPS
		long limite = System.currentTimeMillis() + 40000;
		while (gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(primo) && System.currentTimeMillis() < limite) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// Exactly one listener remains, so the old request is removed before the new one is made.
		// Destroying the service removes the last listener.
		assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		fermaUltimoServizio();
		assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void viaggioSoloTelefonoDaNonLoggatoRegistraLePosizioni() {
		// No login is done: a trip started only on the phone still makes the service record
		// positions.
		ViaggioInizia inizia = Robolectric.buildActivity(ViaggioInizia.class).setup().get();
		((EditText) inizia.findViewById(R.id.titoloViaggio)).setText("Giro del lago da solo");
		inizia.findViewById(R.id.buttonInvia).performClick();
		assertEquals(Servizio.class.getName(), shadowOf(inizia).getNextStartedService().getComponent().getClassName());

		ShadowLocationManager gps = gps(true);
		avviaServizio();
		// One fix produces one tracking row, and both num_posizioni and nuove_posizioni become
		// "1".
		posizione(gps, 45.8123456, 9.0854321);
		assertEquals(1, righeTracking());
		Map<String, String> viaggio = TingaUtil.datiViaggioAperto(contesto());
		assertEquals("1", viaggio.get("num_posizioni"));
		assertEquals("1", userinfo().get("nuove_posizioni"));
	}

	@Test
	public void posizioniDelViaggioSalvateEPoiCaricateConSalvaViaggio2() {
		accedi("mario", "moto2026");
		// The same trip, started 600 s ago, exists on the site and on the phone, with
		// comunica_inizio_server 1.
		long inizio = TingaUtil.time() - 600;
		Dati.Viaggio suSito = new Dati.Viaggio();
		suSito.id = 9999;
		suSito.username = "mario";
		suSito.titolo = "Viaggio in corso";
		suSito.timeInizio = inizio;
		server.dati().viaggi.add(suSito);
		SQLiteDatabase db = new DBHelper(contesto()).getWritableDatabase();
		db.execSQL("INSERT INTO viaggi (titolo, time_inizio, privacy_on, comunica_inizio_server) VALUES (?, ?, 0, 1)",
				new Object[] { "Viaggio in corso", inizio });
		db.close();
		imposta("invia_posizioni_periodiche", 1);

		ShadowLocationManager gps = gps(true);
		avviaServizio();
		// Waits for the first sync, so the fix below arrives while the trip is known to be
		// reported.
		attendi(() -> !"0".equals(userinfo().get("time_comunicazione")));
		posizione(gps, 45.7, 9.6);
		assertEquals(1, righeTracking());
		// During a trip, the position is stored in viaggi_tracking and is not sent through
		// aggiorna_pos.
		assertFalse(richiesta("aggiorna_pos"));
		fermaUltimoServizio();

		avviaServizio();
		// The next service uploads the stored points with salva_viaggio_2, then empties the table
		// and resets nuove_posizioni.
		attendi(() -> righeTracking() == 0 && "0".equals(userinfo().get("nuove_posizioni")));
		Map<String, String> invio = server.richieste().stream().filter(r -> "salva_viaggio_2".equals(r.get("op"))).findFirst().get();
		// Each tracking entry ends with the latitude and longitude separated by a space, followed
		// by a semicolon. The server stores the latitude at index 1 of the point.
		assertTrue(invio.get("stringa_tracking").endsWith(" 45.7 9.6;"));
		assertEquals(1, suSito.punti.size());
		assertEquals(45.7, suSito.punti.get(0)[1], 1e-9);
	}

	@Test
	public void smsDiEmergenzaSoloDopoIlTempoSceltoSenzaServer() {
		accedi("mario", "moto2026");
		// Syncing is off, so only the elapsed time since the last attempt decides between sending
		// the position and sending the SMS.
		PreferenceManager.getDefaultSharedPreferences(contesto()).edit().putBoolean("abilita_sincronizzazione", false).commit();
		imposta("invia_posizioni_periodiche", 1);
		imposta("opzione_sms_emergenza", 1); // 1800 s
		imposta("mini_pwd", "m4r");
		ShadowLocationManager gps = gps(true);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

		// senza server da meno di syncTime + 1800 s: posizione inviata, niente SMS
		imposta("time_tentativo_comunicazione", TingaUtil.time() - 2000);
		avviaServizio();
		posizione(gps, 45.5, 9.3);
		attendi(() -> richiesta("aggiorna_pos"));
		assertNull(sms.getLastSentTextMessageParams());
		fermaUltimoServizio();

		// da più di 300 + 1800 s: SMS di emergenza al posto della posizione
		imposta("time_tentativo_comunicazione", TingaUtil.time() - 2200);
		// The first run already recorded aggiorna_pos, so the assertFalse below relies on this
		// reset clearing the recorded requests.
		server.reimposta();
		avviaServizio();
		posizione(gps, 45.6, 9.4);
		ShadowSmsManager.TextSmsParams inviato = sms.getLastSentTextMessageParams();
		assertEquals("+395550000000", inviato.getDestinationAddress());
		// The text is a comma, mini_pwd, the latitude and longitude separated by a comma, then
		// ",privacy_on*" and the stored value.
		assertEquals(",m4r45.6,9.4,privacy_on*0", inviato.getText());
		assertFalse(richiesta("aggiorna_pos"));
		try {
			// Firing the sent intent with RESULT_OK reports the SMS as delivered. The service then
			// counts it and resets time_tentativo_comunicazione to "0".
			inviato.getSentIntent().send(Activity.RESULT_OK);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", userinfo().get("numero_sms_inviati"));
		assertEquals("0", userinfo().get("time_tentativo_comunicazione"));
	}
}
