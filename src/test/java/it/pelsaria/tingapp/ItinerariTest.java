/*
 * Robolectric tests for the itinerary search, going from DoveAndare to ItinerariRicerca to
 * ItinerariRisultati. Each test drives the screens through their real views. It then checks three
 * things: the parameters of the last request to the stub server, read through ultimaRichiesta; the
 * rows of the result list; and the URL each menu entry opens, read through browser. lagoDiComo
 * rebuilds the same one-row result screen each time it is called. The navigation tests start from
 * it, and their expected routes are built from that row's mappa_nativa points.
 */
package it.pelsaria.tingapp;

import static it.pelsaria.tingapp.UsciteEventiTest.apri;
import static it.pelsaria.tingapp.UsciteEventiTest.browser;
import static it.pelsaria.tingapp.UsciteEventiTest.chiudiConsiglio;
import static it.pelsaria.tingapp.UsciteEventiTest.elenco;
import static it.pelsaria.tingapp.UsciteEventiTest.idle;
import static it.pelsaria.tingapp.UsciteEventiTest.menu;
import static it.pelsaria.tingapp.UsciteEventiTest.scegli;
import static it.pelsaria.tingapp.UsciteEventiTest.testo;
import static it.pelsaria.tingapp.UsciteEventiTest.ultimaRichiesta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Ricerca degli itinerari e navigazione del percorso. */
@RunWith(RobolectricTestRunner.class)
public class ItinerariTest extends TestSupporto {

	/**
	 * Builds a fully set-up DoveAndare and clicks its itinerary search button. It then gets the
	 * ItinerariRicerca that the click started through apri, so each call gives a fresh search
	 * screen.
	 */
	private ItinerariRicerca ricerca() {
		DoveAndare dove = Robolectric.buildActivity(DoveAndare.class).setup().get();
		dove.findViewById(R.id.buttonRicercaItinerari).performClick();
		return apri(ItinerariRicerca.class, dove);
	}

	/** Apre il dialog delle province e tocca le voci date (posizioni di nomiProvince, 0 = estero). */
	private static AlertDialog province(ItinerariRicerca r, int... voci) {
		// The dialog is returned to the caller. A caller can confirm with the positive button, or
		// check that choosing the abroad entry already closed it.
		r.findViewById(R.id.selezioneProvince).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int v : voci)
			shadowOf(d).clickOnItem(v);
		idle();
		return d;
	}

	/**
	 * Same name as the dialog helper, but returns the summary label that the search screen shows
	 * for the chosen provinces.
	 */
	private static String province(ItinerariRicerca r) {
		return ((TextView) r.findViewById(R.id.provinceSelezionate)).getText().toString();
	}

	/**
	 * The request sends the band as the spinner position minus one: position 2 goes out as "1" and
	 * position 4 as "3". Position 0 is refused with the length error.
	 */
	private static void cerca(ItinerariRicerca r, int fascia, String parola) {
		((Spinner) r.findViewById(R.id.selezionaLunghezza)).setSelection(fascia);
		((EditText) r.findViewById(R.id.campoRicercaTestuale)).setText(parola);
		r.findViewById(R.id.buttonRicerca).performClick();
	}

	/** Itinerari di Como e Lecco da 100 a 200 km: il Giro del Lago di Como. */
	private ItinerariRisultati lagoDiComo() {
		ItinerariRicerca r = ricerca();
		// Positions 26 and 47 are the entries that the request sends as "CO,LC". Picking provinces
		// leaves the dialog open, so it must be confirmed with the positive button.
		province(r, 26, 47).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Spinner position 2 is the 100–200 km band, and the keyword is empty.
		cerca(r, 2, "");
		ItinerariRisultati ris = apri(ItinerariRisultati.class, r);
		return ris;
	}

	/** Sceglie le voci del menu della prima riga e chiude l'eventuale informazione sul percorso. */
	private static String naviga(ItinerariRisultati ris, ListView lista, String... voci) {
		// Entries are chosen in order, so a submenu label can follow the label that opens it. The
		// latest dialog may be the menu itself or one already closed, so only a visible dialog
		// titled with the informazione string is closed. Its negative button leaves
		// prima_navigazione_mappa_multipunto at "1", as the last test checks.
		menu(lista, 0);
		for (String v : voci)
			scegli(v);
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		if (info.isShowing() && ris.getString(R.string.informazione).equals(shadowOf(info).getTitle().toString()))
			info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		return browser(ris);
	}

	/**
	 * Puts "+to:" before every point except the first. For example, indices 2, 1, 0 give
	 * ITINERARI_URL_INI + p[2] + "+to:" + p[1] + "+to:" + p[0] + ITINERARI_URL_END.
	 */
	private static String percorso(String[] punti, int... indici) {
		StringBuilder sb = new StringBuilder(TingaUtil.ITINERARI_URL_INI);
		for (int i = 0; i < indici.length; i++)
			sb.append(i == 0 ? "" : "+to:").append(punti[indici[i]]);
		return sb.append(TingaUtil.ITINERARI_URL_END).toString();
	}

	// ---------------------------------------------------------------- ricerca

	@Test
	public void ricercaPerProvinceEFasciaDiLunghezza() {
		accedi("mario", "moto2026");
		ItinerariRisultati ris = lagoDiComo();
		ListView lista = elenco(ris);
		Map<String, String> q = ultimaRichiesta(this);
		assertEquals("ricerca_itinerari", q.get("op"));
		assertEquals("CO,LC", q.get("array_province"));
		assertEquals("1", q.get("fascia_lunghezza"));
		assertEquals("", q.get("keyword"));
		// When provinces are chosen, the request has no estero key at all, rather than a value of
		// "0".
		assertFalse(q.containsKey("estero"));
		assertEquals(1, lista.getCount());
		assertEquals("Giro del Lago di Como", testo(lista.getChildAt(0), R.id.titoloItinerario));
		assertTrue(testo(lista.getChildAt(0), R.id.provinceAttraversate).matches("Attraversa: .*LC.*"));
		// Matches a length of 100 to 199 km, the band chosen in lagoDiComo.
		assertTrue(testo(lista.getChildAt(0), R.id.lunghezza).matches("1\\d\\dkm"));
	}

	@Test
	public void sceltaEsteroChiudeIlDialogEInviaEstero() {
		ItinerariRicerca r = ricerca();
		// Choosing position 0 after a province closes the dialog at once and replaces the province
		// summary with the itinerario_estero text. The request then sends estero and no
		// array_province.
		AlertDialog d = province(r, 26, 0);
		assertFalse(d.isShowing());
		assertEquals(r.getString(R.string.itinerario_estero), province(r));
		cerca(r, 4, "");
		ItinerariRisultati ris = apri(ItinerariRisultati.class, r);
		ListView lista = elenco(ris);
		assertEquals("1", ultimaRichiesta(this).get("estero"));
		assertNull(ultimaRichiesta(this).get("array_province"));
		assertEquals("3", ultimaRichiesta(this).get("fascia_lunghezza"));
		assertEquals(1, lista.getCount());
		assertEquals("Costa Azzurra da Torino", testo(lista.getChildAt(0), R.id.titoloItinerario));
	}

	@Test
	public void controlliDiProvinceParolaEFascia() {
		ItinerariRicerca r = ricerca();
		// With no provinces and the two-letter keyword (after trimming), the province error shows.
		// With "lago" there is no province error, so at position 0 the band check fails. At
		// position 2 the search starts with an empty province list and the trimmed keyword.
		cerca(r, 2, " ab ");
		assertEquals(r.getString(R.string.errore_seleziona_province), ShadowToast.getTextOfLatestToast());
		cerca(r, 0, " lago ");
		assertEquals(r.getString(R.string.errore_seleziona_lunghezza), ShadowToast.getTextOfLatestToast());
		// Neither refused attempt started an activity, so the first started activity read below
		// belongs to the valid search.
		assertNull(shadowOf(r).getNextStartedActivity());
		cerca(r, 2, " lago ");
		Intent i = shadowOf(r).getNextStartedActivity();
		assertEquals("lago", i.getStringExtra("keyword"));
		assertEquals("1", i.getStringExtra("fasciaLunghezza"));
		assertEquals("", i.getStringExtra("listaProvince"));
	}

	// ---------------------------------------------------------------- navigazione

	@Test
	public void navigaLInteroItinerarioConLInformazioneNonMostrarePiu() {
		ItinerariRisultati ris = lagoDiComo();
		chiudiConsiglio();
		ListView lista = elenco(ris);
		// Start-to-end navigation must open this stored map URL unchanged.
		String mappa = ((Map<?, ?>) lista.getItemAtPosition(0)).get("mappa_nativa").toString();
		menu(lista, 0);
		scegli(ris.getString(R.string.naviga_inizio_fine));
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(ris.getString(R.string.alert_msg_prima_navigazione_mappa_multipunto), shadowOf(info).getMessage().toString());
		// The positive button both opens the map and stores "0" in the user row. Because of that,
		// the second navigation below opens the map with no dialog.
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(mappa, browser(ris));
		assertEquals("0", userinfo().get("prima_navigazione_mappa_multipunto"));

		menu(lista, 0);
		scegli(ris.getString(R.string.naviga_inizio_fine));
		assertEquals(mappa, browser(ris)); // senza informazione
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void vociDelMenuItinerarioApronoIlPercorsoGiusto() {
		ItinerariRisultati ris = lagoDiComo();
		chiudiConsiglio();
		ListView lista = elenco(ris);
		// The five points are labelled from the second one on: "B" is p[1] and "C" is p[2], as the
		// single-point and from-point checks below show.
		String[] p = TingaUtil.creaArrayPuntiUrlItinerario(((Map<?, ?>) lista.getItemAtPosition(0)).get("mappa_nativa").toString());
		assertEquals(5, p.length);
		String da = ris.getString(R.string.naviga_da_punto) + " ";

		assertEquals(TingaUtil.MOTOCLUB_URL + "t7301s.html", naviga(ris, lista, ris.getString(R.string.visualizza_topic)));
		// A single point opens a plain maps query, not the multi-point itinerary URL.
		assertEquals("http://maps.google.com/maps?q=" + p[1], naviga(ris, lista,
				ris.getString(R.string.naviga_punto_itinerario), ris.getString(R.string.naviga_punto) + " B"));
		// End to start lists all five points in reverse.
		assertEquals(percorso(p, 4, 3, 2, 1, 0), naviga(ris, lista, ris.getString(R.string.naviga_fine_inizio)));
		// From B to the end takes points 1 to 4. From C back to the start takes points 2, 1 and 0.
		assertEquals(percorso(p, 1, 2, 3, 4), naviga(ris, lista, ris.getString(R.string.naviga_punto_fine), da + "B"));
		assertEquals(percorso(p, 2, 1, 0), naviga(ris, lista, ris.getString(R.string.naviga_punto_inizio), da + "C"));
		assertEquals("1", userinfo().get("prima_navigazione_mappa_multipunto")); // chiudi non la spegne
	}
}
