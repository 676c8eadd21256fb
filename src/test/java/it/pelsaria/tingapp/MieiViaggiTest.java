/*
 * Tests the trip screen buttons. Without a login, every action is disabled and a link to Login is
 * shown. With a login, the start button and the personal map link work. Once a row with no end
 * time exists in viaggi, the screen shows the end-trip button after a resume. apriViaggio is
 * shared with PosizioniPeriodicheTest so that both suites create an open trip the same way.
 */
package it.pelsaria.tingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MieiViaggiTest extends TestSupporto {

	/** Un viaggio aperto sul telefono, come lo lascia ViaggioInizia. */
	static void apriViaggio(String titolo, int privacyOn, int comunicatoServer) {
		// Writes straight into the app's own database. time_fine 0 marks the trip as open, its
		// start is one hour in the past, and comunicatoServer goes into comunica_inizio_server.
		SQLiteDatabase db = new DBHelper(contesto()).getWritableDatabase();
		db.execSQL("INSERT INTO viaggi (titolo, descrizione, time_inizio, time_fine, privacy_on, comunica_inizio_server) VALUES (?, '', ?, 0, ?, ?)",
				new Object[] { titolo, TingaUtil.time() - 3600, privacyOn, comunicatoServer });
		db.close();
	}

	@Test
	public void pulsantiSecondoLoginEViaggioEMappa() {
		accedi("mario", "moto2026");
		// The controller is kept so that pause and resume can be run later, making the screen
		// reread its state.
		ActivityController<MieiViaggi> c = Robolectric.buildActivity(MieiViaggi.class).setup();
		MieiViaggi a = c.get();
		View inizia = a.findViewById(R.id.iniziaViaggio), termina = a.findViewById(R.id.terminaViaggio);
		assertEquals(View.VISIBLE, inizia.getVisibility());
		assertEquals(View.GONE, termina.getVisibility());
		assertTrue(inizia.isEnabled() && a.findViewById(R.id.ricercaMieiViaggi).isEnabled());
		assertEquals(View.GONE, a.findViewById(R.id.testoLogin).getVisibility());

		inizia.performClick();
		assertEquals(ViaggioInizia.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.miaMappaTingavert).performClick();
		Intent mappa = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mappa.getAction());
		assertEquals(Uri.parse("http://www.club.example/modules.php?name=Your_Account&op=myforum_home"), mappa.getData());

		// con un viaggio aperto il ritorno sullo schermo mostra "termina"
		apriViaggio("Giro di prova sul lago", 0, 1);
		// The trip is inserted after setup, so without this pause and resume the buttons would
		// keep the no-trip state.
		c.pause().resume();
		assertEquals(View.GONE, inizia.getVisibility());
		assertEquals(View.VISIBLE, termina.getVisibility());
		termina.performClick();
		assertEquals(ViaggioTermina.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.inviaPosizioniPeriodiche).performClick();
		assertEquals(PosizioniPeriodiche.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		c.pause();
	}

	@Test
	public void senzaLoginPulsantiSpentiEInvitoAlLogin() {
		ActivityController<MieiViaggi> c = Robolectric.buildActivity(MieiViaggi.class).setup();
		MieiViaggi a = c.get();
		// All five actions must be disabled before login, not only the start button.
		for (int id : new int[] { R.id.iniziaViaggio, R.id.inviaStatus, R.id.inviaPosizioniPeriodiche, R.id.ricercaMieiViaggi, R.id.miaMappaTingavert })
			assertFalse(a.findViewById(id).isEnabled());
		View testoLogin = a.findViewById(R.id.testoLogin);
		assertEquals(View.VISIBLE, testoLogin.getVisibility());
		testoLogin.performClick();
		assertEquals(Login.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		c.pause();
	}
}
