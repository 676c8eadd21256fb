/*
 * Tests the TingaHelp screen, which sends a TingaHelp SMS to TingaUtil.TINGAHELP_NUMBER after a
 * confirmation dialog. The message body is either the chosen province code or the rid passed as an
 * intent extra. The tingahelp and tingahelp_motivo columns of userinfo, together with the login,
 * decide whether the send button is offered or an explanation replaces it. The delivery outcome is
 * simulated by firing the sent PendingIntent that the SmsManager shadow captured.
 */
package it.pelsaria.tingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TingaHelpTest extends TestSupporto {

	private static void tingahelp(String stato, String motivo) {
		ContentValues v = new ContentValues();
		v.put("tingahelp", stato);
		v.put("tingahelp_motivo", motivo);
		// Writes the subscription state and the reason text shown when the service is suspended.
		aggiornaUserinfo(v);
	}

	private static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	/** Tocca Invia e conferma; restituisce l'SMS partito (null se nessuno). */
	private static ShadowSmsManager.TextSmsParams inviaEConferma(TingaHelp th) {
		th.findViewById(R.id.buttonInvia).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return sms().getLastSentTextMessageParams();
	}

	@Test
	public void smsConLaProvinciaScelta() throws Exception {
		accedi("mario", "moto2026");
		tingahelp("1", "");
		ComunicaConGliAltri comunica = Robolectric.buildActivity(ComunicaConGliAltri.class).setup().get();
		comunica.findViewById(R.id.buttonTingaHelp).performClick();
		TingaHelp th = Robolectric.buildActivity(TingaHelp.class, shadowOf(comunica).getNextStartedActivity()).setup().get();
		assertEquals(th.getString(R.string.tingahelp_preambolo), ((TextView) th.findViewById(R.id.preamboloTingaHelp)).getText().toString());
		// Looks up the position of BG in the resource array; if BG were missing, indexOf would
		// return -1.
		int bg = Arrays.asList(th.getResources().getStringArray(R.array.sigleProvince)).indexOf("BG");
		((Spinner) th.findViewById(R.id.selezionaProvincia)).setSelection(bg);

		ShadowSmsManager.TextSmsParams inviato = inviaEConferma(th);
		assertEquals(TingaUtil.TINGAHELP_NUMBER, inviato.getDestinationAddress());
		// The SMS body is just the province code.
		assertEquals("BG", inviato.getText());
		// The button stays disabled while the send's outcome is pending.
		assertFalse(th.findViewById(R.id.buttonInvia).isEnabled());
		inviato.getSentIntent().send(Activity.RESULT_OK);
		attendi(th::isFinishing);
		assertEquals(th.getString(R.string.sms_invio_tingahelp_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void smsConLaRidDellUscitaSenzaProvinciaEAnnulla() throws Exception {
		accedi("mario", "moto2026");
		tingahelp("1", "");
		// With a rid extra, the rid is sent in place of a province, and the province spinner is
		// hidden.
		Intent perUscita = new Intent(contesto(), TingaHelp.class).putExtra("rid", "501");
		TingaHelp th = Robolectric.buildActivity(TingaHelp.class, perUscita).setup().get();
		assertEquals(th.getText(R.string.tingahelp_liste_preambolo).toString(),
				((TextView) th.findViewById(R.id.preamboloTingaHelp)).getText().toString());
		assertEquals(View.GONE, th.findViewById(R.id.selezionaProvincia).getVisibility());
		ShadowSmsManager.TextSmsParams inviato = inviaEConferma(th);
		assertEquals("501", inviato.getText());
		inviato.getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		attendi(() -> th.findViewById(R.id.buttonInvia).isEnabled());
		assertEquals(th.getString(R.string.sms_invio_errore), ShadowToast.getTextOfLatestToast());
		assertFalse(th.isFinishing());

		// Cleared so that the final assertNull shows the cancelled attempt sent nothing.
		sms().clearLastSentTextMessageParams();
		TingaHelp senzaProvincia = Robolectric.buildActivity(TingaHelp.class).setup().get();
		senzaProvincia.findViewById(R.id.buttonInvia).performClick();
		// The initial spinner position is rejected as no province chosen.
		assertEquals(th.getString(R.string.errore_seleziona_una_provincia), ShadowToast.getTextOfLatestToast());
		((Spinner) senzaProvincia.findViewById(R.id.selezionaProvincia)).setSelection(1);
		senzaProvincia.findViewById(R.id.buttonInvia).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		attendi(senzaProvincia::isFinishing);
		assertNull(sms().getLastSentTextMessageParams());
	}

	@Test
	public void nonDisponibileSenzaLoginSenzaIscrizioneOSospeso() {
		// No login is written here, so the screen explains that and offers Login.
		TingaHelp th = Robolectric.buildActivity(TingaHelp.class).setup().get();
		TextView perche = th.findViewById(R.id.tingaHelpNonAttivo);
		assertEquals(View.GONE, th.findViewById(R.id.buttonInvia).getVisibility());
		assertEquals(th.getString(R.string.login_non_effettuato), perche.getText().toString());
		perche.performClick();
		assertEquals(Login.class.getName(), shadowOf(th).getNextStartedActivity().getComponent().getClassName());
		assertTrue(th.isFinishing());

		accedi("anna", "curva2026");
		// tingahelp 0 means not subscribed; the explanation then links to the tingahelp.php page.
		tingahelp("0", "");
		TingaHelp nonIscritto = Robolectric.buildActivity(TingaHelp.class).setup().get();
		perche = nonIscritto.findViewById(R.id.tingaHelpNonAttivo);
		assertEquals(View.GONE, nonIscritto.findViewById(R.id.buttonInvia).getVisibility());
		assertEquals(th.getString(R.string.tingahelp_non_iscritto), perche.getText().toString());
		perche.performClick();
		assertTrue(shadowOf(nonIscritto).getNextStartedActivity().getDataString().endsWith("tingahelp.php"));

		// tingahelp 2 shows the not-active text, two line breaks and the stored reason, and even a
		// rid extra does not bring back the send button.
		tingahelp("2", "Quota scaduta");
		TingaHelp sospeso = Robolectric.buildActivity(TingaHelp.class, new Intent().putExtra("rid", "501")).setup().get();
		assertEquals(View.GONE, sospeso.findViewById(R.id.buttonInvia).getVisibility());
		assertEquals(th.getString(R.string.tingahelp_non_attivo) + "\n\nQuota scaduta",
				((TextView) sospeso.findViewById(R.id.tingaHelpNonAttivo)).getText().toString());
	}
}
