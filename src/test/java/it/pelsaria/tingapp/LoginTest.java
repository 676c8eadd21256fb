/*
 * Tests the login screen against the stub server. A correct login stores the username, the md5 of
 * the password and the server's counters in the user row. It also starts Servizio and finishes the
 * activity. A wrong password shows a toast and stores nothing. Empty fields are refused without
 * any request, and the registration link opens a browser.
 */
package it.pelsaria.tingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestSupporto {

	/**
	 * Builds a new Login on each call, fills both fields and clicks the button, so each attempt
	 * starts from a fresh activity.
	 */
	private Login apriLogin(String username, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.loginUsername)).setText(username);
		((EditText) login.findViewById(R.id.loginPassword)).setText(password);
		login.findViewById(R.id.buttonLogin).performClick();
		return login;
	}

	@Test
	public void loginCorrettoSalvaUtenteAvviaServizioEChiude() {
		Login login = apriLogin("mario", "moto2026");
		// The login result arrives asynchronously, so the test waits for the activity to finish
		// before reading the stored user row.
		attendi(login::isFinishing);
		assertEquals("mario", userinfo().get("username"));
		// The stored password is the md5 hash, not the typed text.
		assertEquals(TingaUtil.md5("moto2026"), userinfo().get("password"));
		assertEquals("m4r", userinfo().get("mini_pwd"));
		assertEquals("2", userinfo().get("nuovo_mp"));
		assertEquals("0", userinfo().get("primo_login"));
		assertEquals(Servizio.class.getName(),
				shadowOf(login).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void passwordErrataCampiVuotiERegistrazione() {
		Login login = apriLogin("mario", "sbagliata");
		attendi(() -> login.getString(R.string.errore_login).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertEquals("", userinfo().get("username"));

		// Counts the server requests before the empty-password attempt. An unchanged count
		// afterwards shows the check happens before any request is sent.
		int richieste = server.richieste().size();
		apriLogin("mario", "");
		assertEquals(login.getString(R.string.errore_compila_username_password), ShadowToast.getTextOfLatestToast());
		assertEquals(richieste, server.richieste().size());

		// Clears the toasts, so the next assertion cannot pass on the toast left by the previous
		// attempt.
		ShadowToast.reset();
		apriLogin("", "moto2026");
		assertEquals(login.getString(R.string.errore_compila_username_password), ShadowToast.getTextOfLatestToast());

		login.findViewById(R.id.textLoginRegistrati).performClick();
		Intent sito = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sito.getAction());
		assertTrue(sito.getDataString().contains("op=new_user"));
	}
}
