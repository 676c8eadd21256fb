/*
 * Robolectric tests for the nearby-users flow. ComunicaConGliAltri starts UtentiViciniRicerca,
 * which waits for a GPS fix before enabling its search; the search then starts
 * UtentiViciniRisultati, which lists users and opens browser links from each row's menu. The gps
 * and fix helpers act on the shadow LocationManager, and fix idles the main looper so the screen
 * has handled the location before the asserts run. The second test checks that the search cannot
 * start without login, or with GPS off.
 */
package it.pelsaria.tingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UtentiViciniTest extends TestSupporto {

	/**
	 * Turns the GPS provider on or off on the shadow LocationManager.
	 */
	private static void gps(boolean acceso) {
		LocationManager lm = (LocationManager) contesto().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, acceso);
	}

	private static void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The fix is stamped with the current time, so the screen receives a fresh position.
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) contesto().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dalFixGpsAgliUtentiViciniEAlleLoroAzioni() {
		accedi("mario", "moto2026");
		// GPS is on before the screens are built, so the search screen starts listening for a fix
		// instead of showing the enable hint.
		gps(true);
		ComunicaConGliAltri comunica = Robolectric.buildActivity(ComunicaConGliAltri.class).setup().get();
		comunica.findViewById(R.id.buttonRicercaUtentiVicini).performClick();
		Intent versoRicerca = shadowOf(comunica).getNextStartedActivity();
		UtentiViciniRicerca ricerca = Robolectric.buildActivity(UtentiViciniRicerca.class, versoRicerca).setup().get();
		Button cerca = ricerca.findViewById(R.id.buttonRicerca);
		// The search stays disabled, showing the waiting text, until a fix arrives.
		assertFalse(cerca.isEnabled());
		assertEquals(ricerca.getString(R.string.attesa_gps), cerca.getText().toString());

		fix(45.4642, 9.19);
		assertTrue(cerca.isEnabled());
		cerca.performClick();
		Intent versoRisultati = shadowOf(ricerca).getNextStartedActivity();
		UtentiViciniRisultati risultati = Robolectric.buildActivity(UtentiViciniRisultati.class, versoRisultati).setup().get();
		// The first shown dialog that is not a ProgressDialog is the first-list tip.
		AlertDialog primaVolta = (AlertDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> !(d instanceof ProgressDialog)).findFirst().get();
		primaVolta.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // non mostrare più
		attendi(() -> risultati.findViewById(R.id.arrayList) != null);
		assertEquals("0", userinfo().get("primo_elenco_risultati"));
		// The utenti_vicini request carries the fix's latitude as text.
		assertEquals("45.4642", server.richieste().stream().filter(r -> "utenti_vicini".equals(r.get("op"))).findFirst().get().get("lat"));

		// luca (solo amici, e mario lo è) e anna (tutti); paolo nasconde la posizione, giulia è a Torino,
		// la posizione di sara è vecchia
		ListView lista = risultati.findViewById(R.id.arrayList);
		// Only two users pass the screen's filters.
		assertEquals(2, lista.getAdapter().getCount());
		// populateItems creates the row views, so getChildAt returns them.
		shadowOf(lista).populateItems();
		View riga = lista.getChildAt(1);
		assertEquals("anna", ((TextView) riga.findViewById(R.id.username)).getText().toString());
		// Distance is shown in whole km, and the age of the position in minutes.
		assertEquals("15km", ((TextView) riga.findViewById(R.id.distanza)).getText().toString());
		assertEquals("20 minuti fa", ((TextView) riga.findViewById(R.id.tempo)).getText().toString());

		// Menu positions 0 to 2 are paired with the fragment expected in the URL each one opens.
		String[] attese = { "mode=viewprofile&u=103", "mode=post&u=103", "maps?q=45.5845,9.2744" };
		for (int voce = 0; voce < 3; voce++) {
			riga.showContextMenu();
			AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
			// Each click must start an ACTION_VIEW intent whose data contains the expected
			// fragment; the assert message shows the actual URL.
			shadowOf(menu).clickOnItem(voce);
			Intent browser = shadowOf(risultati).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertTrue(browser.getDataString(), browser.getDataString().contains(attese[voce]));
		}
	}

	@Test
	public void senzaLoginOGpsSpentoLaRicercaNonParte() {
		gps(false);
		ComunicaConGliAltri comunica = Robolectric.buildActivity(ComunicaConGliAltri.class).setup().get();
		// Without login, all three buttons are disabled and the login hint is visible.
		for (int pulsante : new int[] { R.id.buttonRicercaUtentiVicini, R.id.buttonBottaRisposta, R.id.buttonCancellaBottaRisposta })
			assertFalse(comunica.findViewById(pulsante).isEnabled());
		assertEquals(View.VISIBLE, comunica.findViewById(R.id.testoLogin).getVisibility());
		UtentiViciniRicerca ricerca = Robolectric.buildActivity(UtentiViciniRicerca.class).setup().get();
		assertEquals(View.VISIBLE, ricerca.findViewById(R.id.testoRichiestaLogin).getVisibility());
		assertEquals(View.GONE, ricerca.findViewById(R.id.altriPulsanti).getVisibility());
		// The login hint starts the Login screen.
		ricerca.findViewById(R.id.testoRichiestaLogin).performClick();
		assertEquals(Login.class.getName(), shadowOf(ricerca).getNextStartedActivity().getComponent().getClassName());

		accedi("mario", "moto2026");
		UtentiViciniRicerca conLogin = Robolectric.buildActivity(UtentiViciniRicerca.class).setup().get();
		assertEquals(View.VISIBLE, conLogin.findViewById(R.id.altriPulsanti).getVisibility());
		assertEquals(View.VISIBLE, conLogin.findViewById(R.id.testoAbilitaGPS).getVisibility());
		assertFalse(conLogin.findViewById(R.id.buttonRicerca).isEnabled());
		conLogin.findViewById(R.id.testoAbilitaGPS).performClick();
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(conLogin).getNextStartedActivity().getAction());
		// With GPS off, even a fix does not enable the search button.
		fix(45.4642, 9.19);
		assertFalse(conLogin.findViewById(R.id.buttonRicerca).isEnabled());
	}
}
