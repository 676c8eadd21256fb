/*
 * Tests the motorcycle rally search, from DoveAndare through MotoraduniRicerca to
 * MotoraduniRisultati. The test checks the op and start date sent to the stub server, the title,
 * place and date of the result rows, and the topic URL opened from a row's menu.
 */
package it.pelsaria.tingapp;

import static it.pelsaria.tingapp.UsciteEventiTest.aaaammgg;
import static it.pelsaria.tingapp.UsciteEventiTest.apri;
import static it.pelsaria.tingapp.UsciteEventiTest.browser;
import static it.pelsaria.tingapp.UsciteEventiTest.elenco;
import static it.pelsaria.tingapp.UsciteEventiTest.menu;
import static it.pelsaria.tingapp.UsciteEventiTest.oggi;
import static it.pelsaria.tingapp.UsciteEventiTest.scegli;
import static it.pelsaria.tingapp.UsciteEventiTest.testo;
import static it.pelsaria.tingapp.UsciteEventiTest.ultimaRichiesta;
import static org.junit.Assert.assertEquals;

import android.widget.DatePicker;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Ricerca dei motoraduni per data e topic del motoraduno. */
@RunWith(RobolectricTestRunner.class)
public class MotoraduniTest extends TestSupporto {

	/**
	 * Each call builds a new DoveAndare and a new search screen. piuGiorni shifts the minimum
	 * date, and with 0 the request's data_from equals aaaammgg(0).
	 */
	private MotoraduniRisultati cerca(int piuGiorni) {
		DoveAndare dove = Robolectric.buildActivity(DoveAndare.class).setup().get();
		dove.findViewById(R.id.buttonRicercaMotoraduni).performClick();
		MotoraduniRicerca ricerca = apri(MotoraduniRicerca.class, dove);
		oggi((DatePicker) ricerca.findViewById(R.id.dataMin), piuGiorni);
		ricerca.findViewById(R.id.buttonRicerca).performClick();
		return apri(MotoraduniRisultati.class, ricerca);
	}

	@Test
	public void motoraduniDaOggiEApriIlTopic() {
		MotoraduniRisultati ris = cerca(0);
		ListView lista = elenco(ris);
		assertEquals("motoraduni", ultimaRichiesta(this).get("op"));
		// The date is sent in the compact form that aaaammgg returns, with the month at characters
		// 4–5 and the day at 6–7, as the substrings below use.
		assertEquals(aaaammgg(0), ultimaRichiesta(this).get("data_from"));
		// Only three rows come back, because one rally in the stub data lies before the chosen
		// date.
		assertEquals(3, lista.getCount()); // quello invernale è passato
		assertEquals("Raduno dell'Adriatico", testo(lista.getChildAt(0), R.id.titolo));
		assertEquals("Rimini (RN)", testo(lista.getChildAt(0), R.id.localita));
		// A one-day rally shows "il giorno" and day/month. A multi-day rally, as in row 1, shows
		// "dal … al …" with both dates.
		assertEquals("il giorno " + aaaammgg(2).substring(6) + "/" + aaaammgg(2).substring(4, 6), testo(lista.getChildAt(0), R.id.data));
		assertEquals("Motoraduno del Lario", testo(lista.getChildAt(1), R.id.titolo));
		assertEquals("dal " + aaaammgg(6).substring(6) + "/" + aaaammgg(6).substring(4, 6) + " al "
				+ aaaammgg(8).substring(6) + "/" + aaaammgg(8).substring(4, 6), testo(lista.getChildAt(1), R.id.data));

		// The menu of the second row, the Lario rally, opens its forum topic.
		menu(lista, 1);
		scegli(ris.getString(R.string.visualizza_topic));
		assertEquals(TingaUtil.MOTOCLUB_URL + "t7201s.html", browser(ris));
	}
}
