/*
 * Robolectric tests for the trips results screen ViaggiRisultati, which reads trips from the site
 * when radioButtonSito is true and from the phone's viaggi tables through DBHelper when it is
 * false. The helpers wait for either a list or a reply text, lay the list out at a fixed size so
 * its rows exist, open a row's long-click menu, tap items by string id and confirm the follow-up
 * dialog. After a confirmation, avviata waits for the next started screen. Tests fill local rows
 * with esegui and site records through server.dati(). They then check which menu items are
 * enabled, the intents started, the toasts, the recorded requests and the rows left in the
 * database.
 */
package it.pelsaria.tingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.pelsaria.tingapp.stub.Dati;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViaggiRisultatiTest extends TestSupporto {

	private static ViaggiRisultati apri(boolean sito, String keyword) {
		// radioButtonSito picks the site or the phone as the source, and keyword filters by title.
		Intent i = new Intent(contesto(), ViaggiRisultati.class).putExtra("radioButtonSito", sito).putExtra("keyword", keyword);
		return Robolectric.buildActivity(ViaggiRisultati.class, i).setup().get();
	}

	/** La lista (attesa la risposta del sito), oppure null se lo schermo mostra un testo. */
	private static ListView lista(ViaggiRisultati a) {
		// Done once the reply text appears, or once the list has an adapter; a search with no
		// matches leaves outputView and no list.
		attendi(() -> a.findViewById(R.id.outputView) != null
				|| a.findViewById(R.id.arrayList) != null && ((ListView) a.findViewById(R.id.arrayList)).getAdapter() != null);
		ListView l = a.findViewById(R.id.arrayList);
		if (l != null) {
			// An explicit measure and layout at 480 by 4000 pixels gives the list enough room that
			// getChildAt returns a view for each test row.
			l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			l.layout(0, 0, 480, 4000);
		}
		return l;
	}

	private static List<String> titoli(ListView l) {
		List<String> t = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			t.add(((Map<?, ?>) l.getAdapter().getItem(i)).get("titolo").toString());
		return t;
	}

	/** Il menu contestuale della riga, aperto con un tocco lungo: le voci come le mostra il dialogo. */
	private static AlertDialog menu(ListView l, int riga) {
		// A long click on the row view opens its context menu as the latest dialog.
		l.getChildAt(riga).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static MenuItem voce(AlertDialog menu, int titolo) {
		ListAdapter ad = menu.getListView().getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			MenuItem m = (MenuItem) ad.getItem(i);
			// Items are compared with the resolved text of the string id, because the dialog holds
			// titles, not ids.
			if (m.getTitle().toString().equals(contesto().getString(titolo)))
				return m;
		}
		return null;
	}

	private static void scegli(AlertDialog menu, int titolo) {
		ListAdapter ad = menu.getListView().getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItem(i) == voce(menu, titolo))
				menu.getListView().performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Il pulsante "procedi" dell'ultimo dialogo. */
	private static void procedi() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** La prossima schermata avviata (aspettando la risposta del sito). */
	private static Intent avviata(ViaggiRisultati a) {
		// peek does not remove the intent, so the wait can poll until the reply has started a
		// screen; then the intent is taken.
		attendi(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void viaggiSulSitoDallaRicercaECancellazione() {
		accedi("mario", "moto2026");
		// la copia sul telefono del viaggio che si cancellerà dal sito
		viaggioLocale("Uscita in Franciacorta", server.dati().viaggio(305).timeInizio, server.dati().viaggio(305).timeFine, 0, 1);
		// This local copy is the one whose comunica_inizio_server flag must drop to 0 after the
		// site deletion.
		ViaggiRicerca ricerca = Robolectric.buildActivity(ViaggiRicerca.class).setup().get();
		((EditText) ricerca.findViewById(R.id.campoRicercaTestuale)).setText("  ");
		// A keyword of only spaces counts as no filter, so all three site trips are listed, newest
		// first.
		ricerca.findViewById(R.id.buttonRicerca).performClick();
		Intent i = shadowOf(ricerca).getNextStartedActivity();
		ViaggiRisultati a = Robolectric.buildActivity(ViaggiRisultati.class, i).setup().get();
		ListView l = lista(a);
		assertEquals(List.of("Uscita in Franciacorta", "Valtellina e Aprica", "Giro del Lago di Como"), titoli(l));
		assertEquals("Status: 6", ((TextView) l.getChildAt(0).findViewById(R.id.status)).getText().toString());

		AlertDialog m = menu(l, 0);
		// A finished trip with no report can be deleted from the site.
		assertTrue(voce(m, R.string.cancella_da_server).isEnabled());
		scegli(m, R.string.cancella_da_server);
		// Confirms the deletion in its dialog; Blank then starts and a confirmation toast appears.
		procedi();
		assertEquals(Blank.class.getName(), avviata(a).getComponent().getClassName());
		assertEquals(a.getString(R.string.conferma_cancellazione_viaggio_server), ShadowToast.getTextOfLatestToast());
		// The site record is gone, and the local copy is kept but marked as no longer announced.
		assertNull(server.dati().viaggio(305));
		assertEquals(List.of("0"), colonna("SELECT comunica_inizio_server FROM viaggi"));
	}

	@Test
	public void vociDelSitoSecondoIlViaggio() {
		accedi("mario", "moto2026");
		// timeFine 0 means the trip is in progress: there is no delete item and terminate is
		// offered.
		server.dati().viaggio(305).timeFine = 0; // in corso
		ViaggiRisultati a = apri(true, "");
		ListView l = lista(a);

		AlertDialog m = menu(l, 0);
		assertNull(voce(m, R.string.cancella_da_server));
		scegli(m, R.string.termina_questo_viaggio);
		Intent termina = avviata(a);
		assertEquals(ViaggioTermina.class.getName(), termina.getComponent().getClassName());
		// ViaggioTermina receives the site flag, start time and status count as string extras.
		assertEquals("1", termina.getStringExtra("comunicatoServer"));
		assertEquals("" + server.dati().viaggio(305).timeInizio, termina.getStringExtra("timeInizio"));
		assertEquals("6", termina.getStringExtra("numStatus"));

		// con report: lo si vede, e non si cancella
		m = menu(l, 1);
		// A trip with a report cannot be deleted; the report can be viewed but not opened again.
		assertFalse(voce(m, R.string.cancella_da_server).isEnabled());
		assertNull(voce(m, R.string.apri_report));
		scegli(m, R.string.visualizza_report);
		// The report link is built from the report post id.
		assertEquals("http://www.viaggi-sito.example/p88001s.html#88001", avviata(a).getDataString());
		scegli(menu(l, 1), R.string.proponi_itinerario);
		Intent proponi = avviata(a);
		assertEquals(ItinerarioProponi.class.getName(), proponi.getComponent().getClassName());
		assertEquals("Valtellina e Aprica", proponi.getStringExtra("titolo"));
		scegli(menu(l, 1), R.string.modifica_titolo_descrizione);
		Intent modifica = avviata(a);
		assertEquals(ViaggioModificaTitoloDesc.class.getName(), modifica.getComponent().getClassName());
		assertEquals("" + server.dati().viaggio(306).timeInizio, modifica.getStringExtra("time_inizio"));
		assertTrue(modifica.getBooleanExtra("comunicatoServer", false));
		assertFalse(modifica.getBooleanExtra("is_itinerario", true));

		// itinerario già proposto, 4 status, finito da 30 giorni: niente modifica, cancellazione, report
		m = menu(l, 2);
		assertFalse(voce(m, R.string.gia_proposto_itinerario).isEnabled());
		assertFalse(voce(m, R.string.modifica_titolo_descrizione).isEnabled());
		assertFalse(voce(m, R.string.cancella_da_server).isEnabled());
		assertFalse(voce(m, R.string.apri_report).isEnabled());
		scegli(m, R.string.visualizza_viaggio);
		assertEquals("http://www.viaggi-sito.example/v301s.html", avviata(a).getDataString());
		scegli(menu(l, 2), R.string.mostra_con_opzioni_itinerario);
		Intent itinerari = avviata(a);
		assertEquals(ItinerariRisultati.class.getName(), itinerari.getComponent().getClassName());
		// Showing the trip with the itinerary options passes the site id as a string extra.
		assertEquals("301", itinerari.getStringExtra("id"));
	}

	@Test
	public void reportConAvvisoPrivacyEViaggioAssenteDalSito() {
		accedi("mario", "moto2026");
		// privacyOn 2 makes opening a report show a privacy warning before the type choice.
		server.dati().viaggio(305).privacyOn = 2;
		ViaggiRisultati a = apri(true, "Franciacorta");
		ListView l = lista(a);
		assertEquals(List.of("Uscita in Franciacorta"), titoli(l));

		scegli(menu(l, 0), R.string.apri_report);
		assertEquals(a.getString(R.string.info_apertura_report_avviso_privacy), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		procedi();
		AlertDialog tipo = (AlertDialog) ShadowDialog.getLatestDialog();
		// Two report types are offered; position 1 is sent as report "2".
		assertEquals(2, tipo.getListView().getAdapter().getCount());
		tipo.getListView().performItemClick(null, 1, 1);
		assertEquals(Blank.class.getName(), avviata(a).getComponent().getClassName());
		// Index 1 is the request that follows the one that loaded the list.
		Map<String, String> r = server.richieste().get(1);
		assertEquals("apri_report", r.get("op"));
		assertEquals("2", r.get("report"));
		assertTrue(server.dati().viaggio(305).postIdReport != 0);

		// il viaggio non c'è più sul sito: -18
		server.dati().viaggi.remove(server.dati().viaggio(305));
		// The same steps on a trip missing from the site make the reply code -18 show up as a
		// toast.
		scegli(menu(l, 0), R.string.apri_report);
		procedi();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		avviata(a);
		assertEquals(TingaUtil.rilevaTestoDaCodiceRisposta("-18", a), ShadowToast.getTextOfLatestToast());
	}

	private static void viaggioLocale(String titolo, long inizio, long fine, int privacy, int comunicato) {
		// Inserts a local trip with a fixed description; privacy and comunicato fill privacy_on
		// and comunica_inizio_server.
		esegui("INSERT INTO viaggi (titolo, descrizione, time_inizio, time_fine, privacy_on, comunica_inizio_server) VALUES (?, 'Descrizione del viaggio', ?, ?, ?, ?)",
				titolo, inizio, fine, privacy, comunicato);
	}

	private static void esegui(String sql, Object... valori) {
		// Opens a writable database for each call, runs the statement with bound values and closes
		// it.
		SQLiteDatabase db = new DBHelper(contesto()).getWritableDatabase();
		db.execSQL(sql, valori);
		db.close();
	}

	@Test
	public void viaggiSulTelefonoElencoJsonEParolaChiave() {
		// Offsets count 86400 per day, measured back from TingaUtil.time().
		long t = TingaUtil.time();
		// Quotes, a backslash and an apostrophe in the title must survive the conversion to JSON
		// unchanged.
		viaggioLocale("Giro \"al\" lago \\ d'Iseo", t - 5 * 86400, t - 5 * 86400 + 7200, 2, 0);
		viaggioLocale("In corso verso Bormio", t - 3600, 0, 0, 1);
		viaggioLocale("Vecchio giro in Brianza", t - 9 * 86400, t - 9 * 86400 + 3600, 1, 1);
		ListView l = lista(apri(false, ""));
		// The trip in progress comes first, then the finished ones from newest to oldest.
		assertEquals(List.of("In corso verso Bormio", "Giro \"al\" lago \\ d'Iseo", "Vecchio giro in Brianza"), titoli(l));
		Map<?, ?> inCorso = (Map<?, ?>) l.getAdapter().getItem(0);
		// An ongoing trip's date ends with today's short date.
		assertTrue(inCorso.get("date").toString().endsWith(TingaUtil.mostraDataBreve(TingaUtil.dataYYYYMMDD())));
		// privacy_on 2 is shown as visible to friends only.
		assertEquals("Visibilità: Visibile solo agli amici", ((Map<?, ?>) l.getAdapter().getItem(1)).get("privacy"));

		// senza login la ricerca va sul telefono (parola chiave ripulita)
		ViaggiRicerca ricerca = Robolectric.buildActivity(ViaggiRicerca.class).setup().get();
		// Without login the site option is disabled and the login notice is shown.
		assertFalse(ricerca.findViewById(R.id.radioButtonSito).isEnabled());
		assertEquals(View.VISIBLE, ricerca.findViewById(R.id.textLoginNonEffettuato).getVisibility());
		((EditText) ricerca.findViewById(R.id.campoRicercaTestuale)).setText(" d'Iseo ");
		// The keyword is trimmed before it is passed on, so " d'Iseo " matches the Iseo trip.
		ricerca.findViewById(R.id.buttonRicerca).performClick();
		Intent i = shadowOf(ricerca).getNextStartedActivity();
		assertFalse(i.getBooleanExtra("radioButtonSito", true));
		assertEquals(List.of("Giro \"al\" lago \\ d'Iseo"), titoli(lista(Robolectric.buildActivity(ViaggiRisultati.class, i).setup().get())));
		ViaggiRisultati vuoto = apri(false, "Sardegna");
		// A phone search with no match shows the text for code "2" and no list.
		assertNull(lista(vuoto));
		assertEquals(TingaUtil.rilevaTestoDaCodiceRisposta("2", vuoto), ((TextView) vuoto.findViewById(R.id.outputView)).getText().toString());
	}

	@Test
	public void caricamentoSulSitoInDueFasi() {
		accedi("mario", "moto2026");
		// The trip starts two days ago and lasts 7200 seconds.
		long t0 = TingaUtil.time() - 2 * 86400, t1 = t0 + 7200;
		viaggioLocale("Passo del Tonale e ritorno", t0, t1, 0, 0);
		// Two points fall within the trip's time range; the third is 500 seconds after its end.
		esegui("INSERT INTO viaggi_tracking (time, lat_lng) VALUES (?, '45.9 10.1'), (?, '46.25 10.58'), (?, '45.46 9.19')", t0 + 60, t1, t1 + 500);
		ViaggiRisultati a = apri(false, "");
		AlertDialog m = menu(lista(a), 0);
		assertTrue(voce(m, R.string.scarica_su_server).isEnabled());
		// Uploading first announces the trip and then sends its points, and shows the second-phase
		// toast.
		scegli(m, R.string.scarica_su_server);
		assertEquals(Blank.class.getName(), avviata(a).getComponent().getClassName());
		assertEquals(a.getString(R.string.seconda_fase_scarico_viaggio_completata), ShadowToast.getTextOfLatestToast());

		List<Map<String, String>> r = server.richieste();
		assertEquals("salva_viaggio_1", r.get(0).get("op"));
		assertEquals("" + t1, r.get(0).get("time_fine"));
		assertEquals("salva_viaggio_2", r.get(1).get("op"));
		// Points are sent as "time lat lng;" pairs, and only those between start and end are
		// included.
		assertEquals((t0 + 60) + " 45.9 10.1;" + t1 + " 46.25 10.58;", r.get(1).get("stringa_tracking"));
		Dati.Viaggio v = server.dati().viaggio("mario", t0);
		assertEquals("Passo del Tonale e ritorno", v.titolo);
		assertEquals(t1, v.timeFine);
		assertEquals(2, v.punti.size());
		// il telefono non tiene più il viaggio né i suoi punti; il punto fuori resta
		assertEquals(List.of(), colonna("SELECT _id FROM viaggi"));
		assertEquals(List.of("" + (t1 + 500)), colonna("SELECT time FROM viaggi_tracking"));
		// nuove_posizioni is reset to 0 after the upload.
		assertEquals("0", userinfo().get("nuove_posizioni"));
	}

	@Test
	public void vociSulTelefonoCancellazioneETermina() {
		// Rows list the ongoing trip first, then "Giro da cancellare" (start t), then "Giro
		// accanto" (start t - 2).
		long t = TingaUtil.time() - 3 * 86400;
		viaggioLocale("Giro da cancellare", t, t + 3600, 0, 1);
		viaggioLocale("Giro accanto", t - 2, t - 1, 0, 0);
		viaggioLocale("Giro in corso adesso", t + 86400, 0, 0, 1);
		esegui("INSERT INTO viaggi_tracking (time, lat_lng) VALUES (?, '45.1 9.1'), (?, '45.2 9.2')", t + 60, t + 86400 + 60);
		// senza login: niente caricamento (e niente modifica, stesso gruppo)
		ViaggiRisultati a = apri(false, "");
		// Without login, row 1 cannot be uploaded or edited.
		ListView l = lista(a);
		AlertDialog m = menu(l, 1);
		assertFalse(voce(m, R.string.scarica_su_server).isEnabled());
		assertFalse(voce(m, R.string.modifica_titolo_descrizione).isEnabled());
		// Terminating the ongoing trip without login starts ViaggioTermina with no extras.
		scegli(menu(l, 0), R.string.termina_questo_viaggio);
		Intent termina = avviata(a);
		assertEquals(ViaggioTermina.class.getName(), termina.getComponent().getClassName());
		assertNull(termina.getExtras());

		accedi("mario", "moto2026");
		// Removing the point at t + 60 leaves the first finished trip with no points.
		esegui("DELETE FROM viaggi_tracking WHERE time = ?", t + 60);
		a = apri(false, "");
		l = lista(a);
		// annunciato al sito e senza punti: niente da caricare; mai annunciato: si carica
		assertFalse(voce(menu(l, 1), R.string.scarica_su_server).isEnabled());
		assertTrue(voce(menu(l, 2), R.string.scarica_su_server).isEnabled());
		// Editing the trip that was never announced passes its start time and comunicatoServer
		// false.
		scegli(menu(l, 2), R.string.modifica_titolo_descrizione);
		Intent modifica = avviata(a);
		assertEquals("" + (t - 2), modifica.getStringExtra("time_inizio"));
		assertFalse(modifica.getBooleanExtra("comunicatoServer", true));

		// Adds a point inside the first trip (t + 60) and one just past its end (t + 3601).
		esegui("INSERT INTO viaggi_tracking (time, lat_lng) VALUES (?, '45.1 9.1'), (?, '45.3 9.3')", t + 60, t + 3601);
		// Deleting the trip from the phone removes it and its point at t + 60, while the point at
		// t + 3601 and the ongoing trip's point remain.
		scegli(menu(l, 1), R.string.cancella_da_smartphone);
		procedi();
		assertEquals(a.getString(R.string.operazione_effettuata), ShadowToast.getTextOfLatestToast());
		assertEquals(Blank.class.getName(), avviata(a).getComponent().getClassName());
		assertEquals(List.of("Giro accanto", "Giro in corso adesso"), colonna("SELECT titolo FROM viaggi ORDER BY time_inizio"));
		assertEquals(List.of("" + (t + 3601), "" + (t + 86400 + 60)), colonna("SELECT time FROM viaggi_tracking ORDER BY time"));
	}
}
