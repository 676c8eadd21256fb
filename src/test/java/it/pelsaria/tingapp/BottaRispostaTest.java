package it.pelsaria.tingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.pelsaria.tingapp.stub.Dati;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BottaRispostaTest extends TestSupporto {

	private static final String TITOLO = "Perché la ruota anteriore ticchetta?";
	private static final String MESSAGGIO = "Dopo il cambio gomme sento un ticchettio in frenata: è grave?";

	/**
	 * Fills and submits the form in one call and returns the same activity for chaining. Index 0
	 * of argomenti is a placeholder, so categoria picks the matching spinner directly: categoria 2
	 * selects R.id.selezionaArgomentoCat_2. With categoria 0 no topic spinner is touched, which
	 * lets the first validation row fail on the category.
	 */
	private static BottaRisposta compila(BottaRisposta br, int categoria, int argomento, String titolo, String messaggio) {
		((Spinner) br.findViewById(R.id.selezionaCategoria)).setSelection(categoria);
		int[] argomenti = { 0, R.id.selezionaArgomentoCat_1, R.id.selezionaArgomentoCat_2, R.id.selezionaArgomentoCat_3 };
		if (categoria > 0)
			((Spinner) br.findViewById(argomenti[categoria])).setSelection(argomento);
		((EditText) br.findViewById(R.id.titoloTopic)).setText(titolo);
		((EditText) br.findViewById(R.id.messaggioTopic)).setText(messaggio);
		br.findViewById(R.id.buttonInvia).performClick();
		return br;
	}

	@Test
	public void domandaConImmagineDallaGalleriaScambiaIPulsanti() throws Exception {
		accedi("mario", "moto2026");
		ComunicaConGliAltri comunica = Robolectric.buildActivity(ComunicaConGliAltri.class).setup().get();
		assertTrue(comunica.findViewById(R.id.buttonBottaRisposta).isEnabled());
		assertFalse(comunica.findViewById(R.id.buttonCancellaBottaRisposta).isEnabled());
		comunica.findViewById(R.id.buttonBottaRisposta).performClick();
		// The intent that the button click started is reused, so BottaRisposta receives whatever
		// extras ComunicaConGliAltri put on it.
		BottaRisposta br = Robolectric.buildActivity(BottaRisposta.class, shadowOf(comunica).getNextStartedActivity()).setup().get();

		// A real 1600×1200 JPEG on disk gives the upload non-empty bytes; deleteOnExit removes it
		// when the JVM ends.
		File foto = File.createTempFile("IMG_0042", ".jpg");
		foto.deleteOnExit();
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", foto);
		Galleria.percorso = foto.getAbsolutePath();
		// The provider authority galleria.test is the one in the content URI returned below, so
		// resolving that URI reaches Galleria and the file path set just above.
		Robolectric.setupContentProvider(Galleria.class, "galleria.test");
		br.findViewById(R.id.buttonSelectFile).performClick();
		// The pick intent is captured and then answered with a fake RESULT_OK. The activity then
		// shows the picked file's name in nomeImmagine.
		Intent scelta = shadowOf(br).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, scelta.getAction());
		shadowOf(br).receiveResult(scelta, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://galleria.test/images/42")));
		assertEquals(foto.getName(), ((TextView) br.findViewById(R.id.nomeImmagine)).getText().toString());

		// Category 2 with topic 1 is expected to arrive on the server as forum id 21.
		compila(br, 2, 1, TITOLO, MESSAGGIO);
		attendi(br::isFinishing);
		assertEquals(br.getString(R.string.operazione_effettuata), ShadowToast.getTextOfLatestToast());
		Dati.Domanda q = server.dati().domanda("mario");
		assertEquals(21, q.forumId);
		assertEquals(TITOLO, q.titolo);
		assertEquals(MESSAGGIO, q.messaggio);
		// A positive byte count shows the image was sent with the question, not just the text.
		assertTrue(q.byteImmagine > 0);
		Map<String, String> ui = userinfo();
		// userinfo() values are strings, so the numeric topic id is concatenated with "" before
		// comparing.
		assertEquals(q.topicId + "", ui.get("ber_topic_id"));
		assertEquals(TITOLO, ui.get("ber_topic_title"));
		// A fresh ComunicaConGliAltri reads the stored question, so the two buttons are now the
		// other way round from the start of the test.
		ComunicaConGliAltri dopo = Robolectric.buildActivity(ComunicaConGliAltri.class).setup().get();
		assertFalse(dopo.findViewById(R.id.buttonBottaRisposta).isEnabled());
		assertTrue(dopo.findViewById(R.id.buttonCancellaBottaRisposta).isEnabled());
	}

	@Test
	public void controlliDelModuloESenzaLogin() {
		BottaRisposta anonimo = Robolectric.buildActivity(BottaRisposta.class).setup().get();
		assertEquals(android.view.View.VISIBLE, anonimo.findViewById(R.id.richiestaRegistrazione).getVisibility());
		assertFalse(anonimo.findViewById(R.id.buttonInvia).isEnabled());
		anonimo.findViewById(R.id.richiestaRegistrazione).performClick();
		assertEquals(Login.class.getName(), shadowOf(anonimo).getNextStartedActivity().getComponent().getClassName());

		accedi("mario", "moto2026");
		BottaRisposta br = Robolectric.buildActivity(BottaRisposta.class).setup().get();
		// Each row is category, topic, title, message and the expected toast. The lengths probe
		// the limits: a 14-character title is too short and 76 is too long. Exactly 75 passes the
		// title check, so the 19-character message is the one rejected.
		String[][] casi = {
				{ "0", "0", TITOLO, MESSAGGIO, br.getString(R.string.errore_seleziona_categoria) },
				{ "3", "0", TITOLO, MESSAGGIO, br.getString(R.string.errore_seleziona_argomento) },
				{ "3", "2", "Quattordici ca", MESSAGGIO, br.getString(R.string.errore_titolo_topic_corto) },
				{ "3", "2", "x".repeat(76), MESSAGGIO, br.getString(R.string.errore_titolo_topic_lungo) },
				{ "3", "2", "x".repeat(75), "Diciannove caratter", br.getString(R.string.errore_messaggio_topic_corto) } };
		for (String[] c : casi) {
			compila(br, Integer.parseInt(c[0]), Integer.parseInt(c[1]), c[2], c[3]);
			// The title doubles as the assertion message, to identify which row failed.
			assertEquals(c[2], c[4], ShadowToast.getTextOfLatestToast());
		}
		// Runs pending main-looper work so the spinner selections made by compila have taken
		// effect before the visibility checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(android.view.View.VISIBLE, br.findViewById(R.id.selezionaArgomentoCat_3).getVisibility());
		assertEquals(android.view.View.GONE, br.findViewById(R.id.selezionaArgomentoCat_1).getVisibility());
		// None of the rejected submissions may reach the server.
		assertTrue(server.richieste().isEmpty());

		// The smallest accepted input: a 15-character title and a 20-character message, sent with
		// category 3, topic 2, which maps to forum id 32.
		compila(br, 3, 2, "Quindici caratt", "Venti caratteri pari");
		attendi(br::isFinishing);
		assertEquals(32, server.dati().domanda("mario").forumId);
	}

	@Test
	public void domandaGiaApertaVieneSegnalata() {
		accedi("luca", "casco2026");
		BottaRisposta br = compila(Robolectric.buildActivity(BottaRisposta.class).setup().get(), 1, 3, TITOLO, MESSAGGIO);
		attendi(br::isFinishing);
		assertEquals(br.getString(R.string.errore_botta_risposta_gia_presente), ShadowToast.getTextOfLatestToast());
		assertEquals("9001", userinfo().get("ber_topic_id"));
		assertEquals("Consiglio gomme da turismo", userinfo().get("ber_topic_title"));
		assertEquals("Consiglio gomme da turismo", server.dati().domanda("luca").titolo);
	}

	/**
	 * The confirmation dialog is shown as soon as the activity is set up. The helper checks its
	 * message, presses confirm or cancel and waits for the activity to finish.
	 */
	private static BottaRispostaCancella cancella(boolean conferma) {
		BottaRispostaCancella c = Robolectric.buildActivity(BottaRispostaCancella.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(c.getString(R.string.alert_conferma_cancella_ber), shadowOf(dialog).getMessage().toString());
		dialog.getButton(conferma ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		attendi(c::isFinishing);
		return c;
	}

	/**
	 * Writes a local question as not deleted and stores the password through TingaUtil.md5, so the
	 * delete request authenticates with whatever password a row supplies.
	 */
	private static void domandaSulTelefono(String topicId, String password) {
		ContentValues v = new ContentValues();
		v.put("ber_topic_id", topicId);
		v.put("ber_topic_title", "Consiglio gomme da turismo");
		v.put("ber_cancellato", 0);
		v.put("password", TingaUtil.md5(password));
		aggiornaUserinfo(v);
	}

	@Test
	public void cancellazioneConCodici1E17PulisceLaDomanda() {
		accedi("luca", "casco2026");
		domandaSulTelefono("9001", "casco2026");
		// Cancelling the dialog must send nothing.
		cancella(false);
		assertTrue(server.richieste().isEmpty());

		// A wrong password yields code -2 and the question stays. Codes 1 and -17 both clear
		// ber_topic_id to "0" and set ber_cancellato to "1".
		String[][] casi = { // password, codice atteso, domanda ancora sul telefono
				{ "sbagliata", "-2", "9001" }, { "casco2026", "1", "0" }, { "casco2026", "-17", "0" } };
		for (String[] c : casi) {
			// Rewritten on every row because a successful row has cleared it.
			domandaSulTelefono("9001", c[0]);
			BottaRispostaCancella bc = cancella(true);
			// The expected toast is derived from the same code-to-text mapping the app uses.
			assertEquals(TingaUtil.rilevaTestoDaCodiceRisposta(c[1], bc), ShadowToast.getTextOfLatestToast());
			assertEquals(c[1], c[2], userinfo().get("ber_topic_id"));
			assertEquals(c[2].equals("0") ? "1" : "0", userinfo().get("ber_cancellato"));
		}
		assertNull(server.dati().domanda("luca"));
	}

	@Test
	public void laNotificaDiNuoveRisposteApreIlTopic() throws Exception {
		accedi("luca", "casco2026");
		ContentValues v = new ContentValues();
		v.put("mini_pwd", "l7c");
		// ber_topic_time 1 gives the sync an old reference time for this topic.
		v.put("ber_topic_id", 9001);
		v.put("ber_topic_time", 1);
		aggiornaUserinfo(v);
		// Only inviaNotifiche is set, so syncUserinfo is allowed to post notifications during this
		// call.
		TingaUtil.ParamRichiestaSync comeIlServizio = new TingaUtil.ParamRichiestaSync();
		comeIlServizio.inviaNotifiche = true;
		TingaUtil.syncUserinfo("all", null, contesto(), comeIlServizio);
		NotificationManager nm = (NotificationManager) contesto().getSystemService(Context.NOTIFICATION_SERVICE);
		attendi(() -> shadowOf(nm).getNotification(TingaUtil.ID_NOTIFICA_BOTTA_RISPOSTA) != null
				&& "1".equals(userinfo().get("ber_nuove_risposte")));

		Notification n = shadowOf(nm).getNotification(TingaUtil.ID_NOTIFICA_BOTTA_RISPOSTA);
		// The PendingIntent's saved intent is launched into Blank by hand, as a tap on the
		// notification would.
		Intent dallaNotifica = shadowOf(n.contentIntent).getSavedIntent();
		Blank blank = Robolectric.buildActivity(Blank.class, dallaNotifica).setup().get();
		// Blank opens the topic at its newest replies and finishes. Opening it also resets the
		// new-replies flag to "0".
		assertTrue(shadowOf(blank).getNextStartedActivity().getDataString().contains("viewtopic&t=9001&view=newest"));
		assertTrue(blank.isFinishing());
		assertEquals("0", userinfo().get("ber_nuove_risposte"));
	}
}
