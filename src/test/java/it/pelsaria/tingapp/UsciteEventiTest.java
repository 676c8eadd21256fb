/*
 * Robolectric tests that run the event and track-day searches from end to end. A search screen
 * starts UsciteEventiRisultati through an intent, and the results screen then sends a request and
 * shows a list. Each test checks both the request recorded by server and the rows drawn. The
 * static helpers, also used by other test classes, take the next started activity, wait for the
 * list or the reply text, open a row's context menu as an AlertDialog and tap its items by title.
 * Tests set up userinfo and the server data before building the activity, because the screen reads
 * them when it loads. Until the user turns it off, a results screen also opens a first-list tip
 * dialog, which has to be closed before its menus are tested.
 */
package it.pelsaria.tingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Ricerca uscite e pistate, azioni sull'elenco, consiglio del primo elenco. */
@RunWith(RobolectricTestRunner.class)
public class UsciteEventiTest extends TestSupporto {

	// ---------------------------------------------------------------- aiuti (anche per Motoraduni/Itinerari)

	static void idle() {
		// Runs the main looper's pending tasks, so that posted UI work such as dialogs and list
		// rows has happened before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Crea l'attività con l'intent che la schermata chiamante ha appena avviato. */
	static <T extends Activity> T apri(Class<T> classe, Activity chiamante) {
		// getNextStartedActivity removes the intent from the caller's queue, so each started
		// screen is taken once; building from that intent passes its extras to onCreate.
		Intent i = shadowOf(chiamante).getNextStartedActivity();
		assertEquals(classe.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(classe, i).setup().get();
	}

	/** L'indirizzo che la schermata ha aperto nel browser. */
	static String browser(Activity a) {
		// Idling first lets the click handler's posted work run, so the ACTION_VIEW intent is
		// already queued when it is read.
		idle();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}

	static void oggi(DatePicker data, int piuGiorni) {
		// DatePicker counts months from 0, hence getMonthValue() - 1: a March date is passed as
		// month 2.
		LocalDate d = LocalDate.now().plusDays(piuGiorni);
		data.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
	}

	static String aaaammgg(int piuGiorni) {
		// The ISO form YYYY-MM-DD loses its two dashes and becomes the eight-digit yyyymmdd value
		// that the request and the extras carry.
		return LocalDate.now().plusDays(piuGiorni).toString().replace("-", "");
	}

	/** L'elenco dei risultati, una volta arrivata la risposta e disegnate le righe. */
	static ListView elenco(Activity a) {
		// The list view exists only once the reply has been handled, so first wait for it, then
		// idle so that the adapter's rows are laid out and getChildAt returns them.
		attendi(() -> a.findViewById(R.id.arrayList) != null);
		idle();
		return a.findViewById(R.id.arrayList);
	}

	static String testoRisposta(Activity a) {
		// When the reply is a code or a message, the screen shows it in outputView and shows no
		// list.
		attendi(() -> a.findViewById(R.id.outputView) != null);
		return ((TextView) a.findViewById(R.id.outputView)).getText().toString();
	}

	static String testo(View riga, int id) {
		return ((TextView) riga.findViewById(id)).getText().toString();
	}

	/** Pressione lunga sulla riga: apre il menu contestuale e ne restituisce le voci. */
	static List<MenuItem> menu(ListView lista, int riga) {
		// This opens the context menu registered for the list, which appears as the latest dialog;
		// voci then reads its items.
		lista.showContextMenuForChild(lista.getChildAt(riga));
		return voci();
	}

	static List<MenuItem> voci() {
		// The menu dialog's adapter holds the MenuItem objects themselves, so each one can be cast
		// and later checked for its title or its enabled state.
		ListAdapter a = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<MenuItem> l = new ArrayList<>();
		for (int k = 0; k < a.getCount(); k++)
			l.add((MenuItem) a.getItem(k));
		return l;
	}

	static MenuItem voce(List<MenuItem> voci, String titolo) {
		for (MenuItem m : voci)
			if (m.getTitle().toString().equals(titolo))
				return m;
		// Returns null when no item has that title, which lets tests assert that an action is
		// absent.
		return null;
	}

	/** Tocca la voce del menu aperto con quel titolo (un sottomenu apre le sue voci). */
	static void scegli(String titolo) {
		// The dialog is taken before the click, because a submenu entry opens a new dialog that
		// then becomes the latest one.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		List<MenuItem> v = voci();
		MenuItem m = voce(v, titolo);
		if (m == null)
			fail("voce assente: " + titolo);
		// clickOnItem takes a position in the dialog's list, which comes from the index of the
		// item matched by title.
		shadowOf(d).clickOnItem(v.indexOf(m));
		idle();
	}

	static Map<String, String> ultimaRichiesta(TestSupporto t) {
		// The last recorded request is the one the screen just sent; with no request at all,
		// r.size() - 1 is -1 and get throws.
		List<Map<String, String>> r = t.server.richieste();
		return r.get(r.size() - 1);
	}

	/** Il consiglio del primo elenco, se è aperto (l'altro dialog è l'attesa della connessione). */
	static AlertDialog consiglio() {
		// Skips dialogs that are no longer showing and the ProgressDialog, and returns the first
		// other one; returns null when the tip is closed or was never opened.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && !(d instanceof ProgressDialog))
				return (AlertDialog) d;
		return null;
	}

	static void chiudiConsiglio() {
		// The negative button closes the tip but leaves primo_elenco_risultati at 1, so the next
		// results screen shows it again.
		consiglio().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	private static Intent intentRisultati(int provincia, double lat, double lng) {
		// Builds the same intent a search sends: caller eventi_zona, the province spinner index,
		// the coordinates and today's date as yyyymmdd. With index 0 and coordinates 0, 0 the
		// screen sends no request.
		return new Intent(contesto(), UsciteEventiRisultati.class).putExtra("chiamante", "eventi_zona")
				.putExtra("spinnerSel", provincia).putExtra("lat", lat).putExtra("lng", lng)
				.putExtra("dataYYYYMMDD", aaaammgg(0));
	}

	private UsciteEventiRisultati uscitaBergamo() {
		// Index 13 is Bergamo. The tip is closed right away, so that later context menus are the
		// latest dialog.
		UsciteEventiRisultati ris = Robolectric.buildActivity(UsciteEventiRisultati.class, intentRisultati(13, 0, 0)).setup().get();
		chiudiConsiglio();
		return ris;
	}

	// ---------------------------------------------------------------- ricerca

	@Test
	public void ricercaUsciteInProvinciaDallaDataConDescrizioneEspandibile() {
		// Logging in adds user_app to the request and lets the row show the user's participation.
		accedi("mario", "moto2026");
		DoveAndare dove = Robolectric.buildActivity(DoveAndare.class).setup().get();
		dove.findViewById(R.id.buttonRicercaUsciteEventi).performClick();
		UsciteEventiRicerca ricerca = apri(UsciteEventiRicerca.class, dove);
		((Spinner) ricerca.findViewById(R.id.selezionaProvincia)).setSelection(13); // Bergamo
		oggi(ricerca.findViewById(R.id.dataMinEvento), 0);
		idle();
		ricerca.findViewById(R.id.buttonRicercaEventiZona).performClick();
		// The click saves the chosen province index in userinfo before the results screen starts.
		assertEquals("13", userinfo().get("ultima_provincia_selezionata"));

		UsciteEventiRisultati ris = apri(UsciteEventiRisultati.class, ricerca);
		ListView lista = elenco(ris);
		Map<String, String> r = ultimaRichiesta(this);
		assertEquals("eventi_zona", r.get("op"));
		// Spinner index 13 goes out as the province code BG.
		assertEquals("BG", r.get("sigla_prov"));
		assertEquals(aaaammgg(0), r.get("data_from"));
		assertTrue(r.containsKey("user_app"));
		assertEquals(1, lista.getCount()); // la Valcamonica è già finita
		View riga = lista.getChildAt(0);
		assertEquals("Giro del Lago d'Iseo", testo(riga, R.id.titoloUscita));
		// The date reads "il giorno dd/mm": substring(6) is the day and substring(4, 6) is the
		// month of the yyyymmdd string.
		assertEquals("il giorno " + aaaammgg(0).substring(6) + "/" + aaaammgg(0).substring(4, 6), testo(riga, R.id.dataUscita));
		assertEquals("4 partecipanti", testo(riga, R.id.numeroPersoneUscita));
		assertEquals("partecipi (100%)", testo(riga, R.id.iscrittoUscita));
		assertEquals("Provincia: BG", testo(riga, R.id.siglaProvUscita));

		View descrizione = riga.findViewById(R.id.descrizione);
		assertEquals(View.GONE, descrizione.getVisibility());
		// Each tap on a row toggles its description between GONE and VISIBLE, so two taps bring it
		// back to GONE.
		lista.performItemClick(riga, 0, lista.getItemIdAtPosition(0));
		assertEquals(View.VISIBLE, descrizione.getVisibility());
		lista.performItemClick(riga, 0, lista.getItemIdAtPosition(0));
		assertEquals(View.GONE, descrizione.getVisibility());
	}

	@Test
	public void ricercaPistateConLaPosizioneGps() {
		// The saved province is set to 13 so that the test can later check a GPS search leaves it
		// unchanged.
		ContentValues v = new ContentValues();
		v.put("ultima_provincia_selezionata", 13);
		aggiornaUserinfo(v);
		LocationManager lm = (LocationManager) contesto().getSystemService(Context.LOCATION_SERVICE);
		// GPS starts off, so the GPS checkbox is disabled and the enable hint is shown.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		DoveAndare dove = Robolectric.buildActivity(DoveAndare.class).setup().get();
		dove.findViewById(R.id.buttonRicercaUscitePista).performClick();
		UsciteEventiRicerca ricerca = apri(UsciteEventiRicerca.class, dove);
		android.widget.CheckBox gps = ricerca.findViewById(R.id.checkBoxCercaEventiGPS);
		assertFalse(gps.isEnabled());
		// The hint opens the location settings. receiveResult then acts as the return from
		// settings, after which the screen finds GPS on, enables the checkbox and hides the hint.
		ricerca.findViewById(R.id.testoAbilitaGPS).performClick();
		Intent impostazioni = shadowOf(ricerca).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, impostazioni.getAction());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(ricerca).receiveResult(impostazioni, Activity.RESULT_OK, null);
		assertTrue(gps.isEnabled());
		assertEquals(View.GONE, ricerca.findViewById(R.id.testoAbilitaGPS).getVisibility());

		// With GPS checked, the search button stays disabled and shows the waiting text until a
		// fix arrives.
		gps.setChecked(true);
		TextView cerca = ricerca.findViewById(R.id.buttonRicercaEventiZona);
		assertFalse(cerca.isEnabled());
		assertEquals(ricerca.getString(R.string.attesa_gps), cerca.getText().toString());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.62); // Monza
		fix.setLongitude(9.28);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation delivers the fix to the registered listeners, and idle lets the screen
		// enable the button.
		shadowOf(lm).simulateLocation(fix);
		idle();
		assertTrue(cerca.isEnabled());
		oggi(ricerca.findViewById(R.id.dataMinEvento), 0);
		cerca.performClick();

		UsciteEventiRisultati ris = apri(UsciteEventiRisultati.class, ricerca);
		ListView lista = elenco(ris);
		Map<String, String> r = ultimaRichiesta(this);
		// A track-day search sends pistate_zona with the fix's coordinates and no province code or
		// user field.
		assertEquals("pistate_zona", r.get("op"));
		assertEquals("45.62", r.get("lat"));
		assertEquals("9.28", r.get("lng"));
		assertFalse(r.containsKey("sigla_prov") || r.containsKey("user_app"));
		assertEquals("13", userinfo().get("ultima_provincia_selezionata")); // la GPS non la cambia
		// Only two of the track days are within range of the fix.
		assertEquals(2, lista.getCount()); // Varano è oltre il raggio
		assertEquals("Turno libero a Monza", testo(lista.getChildAt(0), R.id.titoloUscita));
		// The first row shows "in zona" as its distance, the second "dista" followed by a number
		// of km.
		assertEquals("in zona", testo(lista.getChildAt(0), R.id.distanzaUscita)); // senza punti: approssimata
		assertTrue(testo(lista.getChildAt(1), R.id.distanzaUscita).matches("dista \\d+km"));
		assertEquals("", testo(lista.getChildAt(1), R.id.iscrittoUscita)); // utente sconosciuto
	}

	@Test
	public void ricercaGpsTraRitornoRotazionePausaEProvinciaMostrata() {
		// Province 13 is saved first, so that the later check can tell the shown province apart
		// from the GPS index 0.
		ContentValues v = new ContentValues();
		v.put("ultima_provincia_selezionata", 13);
		aggiornaUserinfo(v);
		ShadowLocationManager gps = shadowOf((LocationManager) contesto().getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The screen is built straight from an intent that has the eventi_zona caller extra, with
		// no search screen before it.
		ActivityController<UsciteEventiRicerca> c = Robolectric.buildActivity(UsciteEventiRicerca.class,
				new Intent(contesto(), UsciteEventiRicerca.class).putExtra("chiamante", "eventi_zona")).setup();
		((android.widget.CheckBox) c.get().findViewById(R.id.checkBoxCercaEventiGPS)).setChecked(true);

		// di ritorno dalle impostazioni del GPS resta un solo listener, che la pausa toglie
		c.get().findViewById(R.id.testoAbilitaGPS).performClick();
		// After the round trip to settings and a pause, no GPS listener may remain registered.
		shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivity(), Activity.RESULT_OK, null);
		c.pause();
		assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		c.resume();

		// rotazione prima del fix: la ricerca aspetta il GPS; dopo il fix le coordinate restano
		c.recreate();
		// A recreate before any fix keeps the GPS choice, so the search stays disabled.
		assertFalse(c.get().findViewById(R.id.buttonRicercaEventiZona).isEnabled());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.62);
		fix.setLongitude(9.28);
		gps.simulateLocation(fix);
		idle();
		// A second recreate, after the fix, must keep the coordinates: the search intent carries
		// index 0 and latitude 45.62.
		c.recreate();
		c.get().findViewById(R.id.buttonRicercaEventiZona).performClick();
		Intent i = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(0, i.getIntExtra("spinnerSel", -1));
		assertEquals(45.62, i.getDoubleExtra("lat", 0), 1e-9);

		// tolto il GPS la scelta resta dopo pausa e ripresa, e si cerca nella provincia mostrata
		android.widget.CheckBox box = c.get().findViewById(R.id.checkBoxCercaEventiGPS);
		// Unchecking GPS must survive pause and resume, and the search then sends the shown
		// province, 13.
		box.setChecked(false);
		c.pause().resume();
		assertFalse(box.isChecked());
		c.get().findViewById(R.id.buttonRicercaEventiZona).performClick();
		assertEquals(13, shadowOf(c.get()).getNextStartedActivity().getIntExtra("spinnerSel", -1));
	}

	@Test
	public void codiciDiRispostaComeTestoESenzaPosizioneNessunaRichiesta() {
		// Index 82 sends the code RM, and a reply with no events is shown as the text "Nessun
		// risultato trovato".
		UsciteEventiRisultati roma = Robolectric.buildActivity(UsciteEventiRisultati.class, intentRisultati(82, 0, 0)).setup().get();
		assertEquals("Nessun risultato trovato", testoRisposta(roma));
		assertEquals("RM", ultimaRichiesta(this).get("sigla_prov"));

		// Index 0 with coordinates 0, 0 means there is no position: the request count stays the
		// same and no list is created.
		int prima = server.richieste().size();
		UsciteEventiRisultati senzaFix = Robolectric.buildActivity(UsciteEventiRisultati.class, intentRisultati(0, 0, 0)).setup().get();
		idle();
		assertEquals(prima, server.richieste().size());
		assertNull(senzaFix.findViewById(R.id.arrayList));
	}

	// ---------------------------------------------------------------- azioni sull'elenco

	@Test
	public void segnaPresenzaSulServerDalMenuDellUscita() {
		// Marking presence needs a logged-in user.
		accedi("mario", "moto2026");
		UsciteEventiRisultati ris = uscitaBergamo();
		List<MenuItem> voci = menu(elenco(ris), 0);
		// Before the user is marked present, the remove-presence item is missing from the menu.
		assertNull(voce(voci, ris.getString(R.string.rimuovi_presenza)));
		scegli(ris.getString(R.string.segna_presenza));
		assertEquals(ris.getString(R.string.ok_presenzia), testoRisposta(ris));
		// Both the server's user record and userinfo now hold the event: rid 501, topic 7001 and
		// its title.
		assertEquals(501, server.dati().utente("mario").ridPresenza);
		assertEquals("7001", userinfo().get("topic_id_evento"));
		assertEquals("501", userinfo().get("rid_evento"));
		assertEquals("Giro del Lago d'Iseo", userinfo().get("titolo_evento"));
	}

	@Test
	public void azioniDelMenuUscita() {
		accedi("mario", "moto2026");
		// tingahelp 1, topic 7001 and a server presence of 501 make the event look already marked,
		// so the menu offers remove-presence and contact TingaHelp.
		ContentValues v = new ContentValues();
		v.put("tingahelp", 1);
		v.put("topic_id_evento", 7001);
		aggiornaUserinfo(v);
		server.dati().utente("mario").ridPresenza = 501;
		UsciteEventiRisultati ris = uscitaBergamo();
		ListView lista = elenco(ris);

		menu(lista, 0);
		scegli(ris.getString(R.string.visualizza_topic));
		// The topic link is MOTOCLUB_URL followed by "t", the topic id and "s.html".
		assertEquals(TingaUtil.MOTOCLUB_URL + "t7001s.html", browser(ris));
		menu(lista, 0);
		scegli(ris.getString(R.string.modifica_iscrizione_lista));
		assertTrue(browser(ris).endsWith("rid=501&op=gestisci&app=yes"));
		menu(lista, 0);
		scegli(ris.getString(R.string.raggiungi_punto));
		// The meeting-point item opens a submenu of point titles, and choosing one opens a map
		// query with that point's coordinates.
		scegli("Lovere lungolago");
		assertEquals("http://maps.google.com/maps?q=45.8128,10.0700", browser(ris));

		menu(lista, 0);
		scegli(ris.getString(R.string.menu_contatta_tingahelp)); // ci sono iscritti con TingaHelp
		// Contact TingaHelp starts the TingaHelp screen with the event's rid as a string extra.
		Intent th = shadowOf(ris).getNextStartedActivity();
		assertEquals(TingaHelp.class.getName(), th.getComponent().getClassName());
		assertEquals("501", th.getStringExtra("rid"));

		menu(lista, 0);
		scegli(ris.getString(R.string.visualizza_iscritti));
		// The participants list is a UtentiViciniRisultati screen, which opens its own first-list
		// tip.
		UtentiViciniRisultati iscritti = apri(UtentiViciniRisultati.class, ris);
		chiudiConsiglio();
		ListView li = elenco(iscritti);
		assertEquals("lista_iscritti", ultimaRichiesta(this).get("op"));
		assertEquals(4, li.getCount());
		View rigaMario = li.getChildAt(0);
		assertEquals("mario", testo(rigaMario, R.id.username));
		// "+2" is the number of the user's friends enrolled in the event.
		assertEquals("+2", testo(rigaMario, R.id.amici)); // luca e anna iscritti
		assertEquals("Iscriz. 100%", testo(rigaMario, R.id.percPart));
		assertEquals("Presente con App", testo(rigaMario, R.id.presenteApp));
		assertEquals("", testo(li.getChildAt(1), R.id.presenteApp));
		// A participant row has two menu items, with no last-position item.
		assertEquals(2, menu(li, 0).size()); // per gli iscritti niente ultima posizione
		scegli(iscritti.getString(R.string.visualizza_profilo_utente));
		assertTrue(browser(iscritti).endsWith("mode=viewprofile&u=101"));

		menu(lista, 0);
		scegli(ris.getString(R.string.rimuovi_presenza));
		assertEquals(ris.getString(R.string.operazione_effettuata), testoRisposta(ris));
		// Removing presence clears the server's rid and resets topic_id_evento in userinfo to 0.
		assertEquals(0, server.dati().utente("mario").ridPresenza);
		assertEquals("0", userinfo().get("topic_id_evento"));
	}

	@Test
	public void contattaTingaHelpSecondoAttivazioneRecapitiEData() {
		accedi("mario", "moto2026");
		ContentValues v = new ContentValues();
		v.put("tingahelp", 1);
		aggiornaUserinfo(v);
		server.dati().utente("mario").tingahelp = 0;
		// Since no participant has TingaHelp on, the item opens a dialog titled nessun_recapito.
		server.dati().utente("paolo").tingahelp = 0; // nessun iscritto con TingaHelp
		UsciteEventiRisultati ris = uscitaBergamo();
		menu(elenco(ris), 0);
		scegli(ris.getString(R.string.menu_contatta_tingahelp));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(ris.getString(R.string.nessun_recapito), shadowOf(d).getTitle().toString());

		v.put("tingahelp", 2); // sospeso: la voce propone di attivarlo
		aggiornaUserinfo(v);
		menu(elenco(ris), 0);
		scegli(ris.getString(R.string.menu_contatta_tingahelp));
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(ris.getString(R.string.alert_tingahelp_inattivo_titolo), shadowOf(d).getTitle().toString());
		// The positive button of the inactive-TingaHelp dialog opens the TingaHelp page in the
		// browser.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("http://www.club.example/tingahelp.php", browser(ris));

		// uscita non in corso: presenza e TingaHelp disattivati, con l'avviso
		v.put("tingahelp", 1);
		aggiornaUserinfo(v);
		// Index 56 returns an event that is not in progress, so presence and TingaHelp are
		// disabled and a toast explains why, while the participants list stays enabled.
		UsciteEventiRisultati brianza = Robolectric.buildActivity(UsciteEventiRisultati.class, intentRisultati(56, 0, 0)).setup().get();
		List<MenuItem> voci = menu(elenco(brianza), 0);
		assertFalse(voce(voci, ris.getString(R.string.segna_presenza)).isEnabled());
		assertFalse(voce(voci, ris.getString(R.string.menu_contatta_tingahelp)).isEnabled());
		assertTrue(voce(voci, ris.getString(R.string.visualizza_iscritti)).isEnabled());
		assertEquals(ris.getString(R.string.opzioni_disabilitate_data_evento), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void puntoDiRitrovoDopoUnPuntoTolto() {
		// The chosen title must still open that point's own coordinates, not those found at its
		// shifted index.
		server.dati().evento(501).punti.add(0, null); // tolto il punto 1, Lovere resta il punto 2
		UsciteEventiRisultati ris = uscitaBergamo();
		menu(elenco(ris), 0);
		scegli(ris.getString(R.string.raggiungi_punto));
		scegli("Lovere lungolago");
		assertEquals("http://maps.google.com/maps?q=45.8128,10.0700", browser(ris));
	}

	@Test
	public void utenteSconosciutoNonHaIscrizioneNePresenza() {
		// Without login, only three items remain in the menu.
		UsciteEventiRisultati ris = uscitaBergamo();
		List<MenuItem> voci = menu(elenco(ris), 0);
		assertEquals(3, voci.size()); // topic, iscritti, punti di ritrovo
		assertNull(voce(voci, ris.getString(R.string.iscrivi_lista)));
		assertNull(voce(voci, ris.getString(R.string.segna_presenza)));
	}

	// ---------------------------------------------------------------- consiglio del primo elenco

	@Test
	public void consiglioDelPrimoElencoNonMostrarePiuResta() {
		Robolectric.buildActivity(UsciteEventiRisultati.class, intentRisultati(13, 0, 0)).setup();
		chiudiConsiglio(); // chiudi: tornerà
		assertNull(consiglio());
		// Closing with the negative button keeps the flag at 1.
		assertEquals("1", userinfo().get("primo_elenco_risultati"));

		Robolectric.buildActivity(UsciteEventiRisultati.class, intentRisultati(13, 0, 0)).setup();
		// The positive button, "don't show again", stores 0.
		consiglio().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("0", userinfo().get("primo_elenco_risultati"));

		// With the flag at 0 no tip opens; elenco waits for the load so that the check runs after
		// it.
		UsciteEventiRisultati terzo = Robolectric.buildActivity(UsciteEventiRisultati.class, intentRisultati(13, 0, 0)).setup().get();
		elenco(terzo);
		assertNull(consiglio());
	}

	// ---------------------------------------------------------------- formato dei campi

	@Test
	public void formatoDeiCampiDellaRispostaJson() {
		// get() without setup only creates the activity, which is enough to serve as the Context
		// for string resources.
		Activity a = Robolectric.buildActivity(UsciteEventiRisultati.class, intentRisultati(0, 0, 0)).get();
		String json = "[{\"data_inizio\":\"20260105\",\"data_fine\":\"20260107\",\"partecipanti\":\"1\",\"partecipa\":\"0\","
				+ "\"distanza\":\"45\",\"distanza_approssimata\":\"1\",\"descrizione\":\"ok\",\"perc_part\":\"80\",\"n_amici\":\"0\"},"
				+ "{\"data_inizio\":\"20260105\",\"data_fine\":\"20260105\",\"partecipanti\":\"3\",\"partecipa\":\"-1\","
				+ "\"distanza\":\"12\",\"distanza_approssimata\":\"0\",\"lunghezza\":\"250\",\"province_attraversate\":\"MI, CO\","
				+ "\"n_amici\":\"3\",\"presente_app\":\"0\"}]";
		// Only the listed fields are converted, so "assente", which the JSON lacks, gets no key at
		// all.
		String[] campi = { "data_inizio", "partecipanti", "partecipa", "distanza", "descrizione", "lunghezza",
				"province_attraversate", "perc_part", "n_amici", "presente_app", "assente" };
		List<? extends Map<String, ?>> l = TingaUtil.convertiElaboraJSON(json, a, campi);
		Map<String, ?> p = l.get(0), s = l.get(1);
		// Different start and end dates give "dal .. al ..", and equal ones give "il giorno ..".
		assertEquals("dal 05/01 al 07/01", p.get("date"));
		assertEquals("il giorno 05/01", s.get("date"));
		// A count of 1 uses the singular "partecipante".
		assertEquals("1 partecipante", p.get("partecipanti"));
		assertEquals("3 partecipanti", s.get("partecipanti"));
		// Both partecipa 0 and -1 produce an empty participation text.
		assertEquals("", p.get("partecipaText"));
		assertEquals("", s.get("partecipaText"));
		// distanza_approssimata 1 gives "a circa 45km", and 0 gives "dista 12km".
		assertEquals("a circa 45km", p.get("distanza"));
		assertEquals("dista 12km", s.get("distanza"));
		assertNull(p.get("espandiDescrizione")); // descrizione troppo corta
		assertEquals("250km", s.get("lunghezza"));
		assertEquals("Attraversa: MI, CO", s.get("province_attraversate"));
		assertEquals("Iscriz. 80%", p.get("perc_part"));
		// A friend count of 0 gives empty text, and 3 gives "+3".
		assertEquals("", p.get("n_amici"));
		assertEquals("+3", s.get("n_amici"));
		assertEquals("", s.get("presente_app"));
		assertFalse(p.containsKey("assente"));
		// A participant count that is not a number makes the whole conversion return null.
		assertNull(TingaUtil.convertiElaboraJSON("[{\"partecipanti\":\"molti\"}]", a, campi));
	}
}
