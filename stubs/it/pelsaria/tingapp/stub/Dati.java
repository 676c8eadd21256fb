/*
 * Dati del server sostitutivo di app.php (stubs/): NON è il server del club, è una sua piccola
 * replica per i test e per l'avvio. Tiene in memoria utenti, posizioni, eventi, motoraduni,
 * viaggi/itinerari, stati, domande e l'avviso generale, caricati da stubs/dati.txt (il formato è
 * descritto in cima a quel file), più le funzioni comuni: date relative, distanze, JSON.
 */
package it.pelsaria.tingapp.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;

public class Dati {

	/** Un punto va alla provincia del centro più vicino; oltre questa distanza (km) da ogni centro,
	 *  o se il più vicino è un centro estero (sigla EE), è estero: "EE". */
	public static final double RAGGIO_PROVINCIA_KM = 70;

	public static class Utente {
		public int id;
		public String username, passwordMd5, miniPwd, tingahelpMotivo = "";
		public Set<String> amici = new LinkedHashSet<>();
		public int nuovoMp, tingahelp, bachecaFB;
		/** Ultima posizione: valida se tempoPos > 0 (secondi Unix). */
		public double lat, lng;
		public int privacyOn;
		public long tempoPos;
		/** rid dell'evento al quale ha segnato la presenza, 0 nessuno. */
		public int ridPresenza;
	}

	public static class Evento {
		public String tipo, siglaProv, nome, descrizione;
		public int rid, topicId, dataInizio, dataFine;
		public double lat, lng;
		public List<String[]> punti = new ArrayList<>();            // {nome, lat, lng}; null = punto tolto, gli altri tengono il numero
		public Map<String, Integer> iscritti = new LinkedHashMap<>(); // username -> percentuale
	}

	public static class Motoraduno {
		public int topicId, dataInizio, dataFine;
		public String localita, nome;
	}

	public static class Viaggio {
		public int id, privacyOn, topicItinerario, postIdReport, numStatus;
		public String username, titolo, descrizione;
		public long timeInizio, timeFine;                    // timeFine 0 = in corso
		public List<double[]> punti = new ArrayList<>();     // {istante, lat, lng}
		public boolean itinerario() { return topicItinerario != 0; }
	}

	public static class Stato {
		public String username, testo;
		public double lat, lng;
		public long tempo;
		public boolean pubblicaFB;
		public int byteImmagine;
	}

	public static class Domanda {
		public String username, titolo, messaggio = "";
		public int topicId, forumId, byteImmagine;
		public long ultimaRisposta;
		public boolean cancellato;
	}

	/** Centri delle province (e alcuni esteri, sigla EE): {sigla, lat, lng}. */
	public final List<String[]> province = new ArrayList<>();
	public final Map<String, Utente> utenti = new LinkedHashMap<>();
	public final List<Evento> eventi = new ArrayList<>();
	public final List<Motoraduno> motoraduni = new ArrayList<>();
	public final List<Viaggio> viaggi = new ArrayList<>();
	public final List<Stato> stati = new ArrayList<>();
	public final List<Domanda> domande = new ArrayList<>();
	/** Avviso generale {statusbar, subtitolo, descrizione, url}, null se assente. */
	public String[] avviso;
	/** Contatore per i nuovi id (viaggi, topic, post). */
	public int prossimoId = 10000;

	public Utente utente(String username) { return utenti.get(username); }

	public Evento evento(int rid) {
		for (Evento e : eventi) if (e.rid == rid) return e;
		return null;
	}

	public Viaggio viaggio(int id) {
		for (Viaggio v : viaggi) if (v.id == id) return v;
		return null;
	}

	/** Il viaggio dell'utente che inizia a timeInizio (tolleranza di un secondo, come l'app). */
	public Viaggio viaggio(String username, long timeInizio) {
		for (Viaggio v : viaggi)
			if (v.username.equals(username) && Math.abs(v.timeInizio - timeInizio) <= 1) return v;
		return null;
	}

	public Viaggio viaggioAperto(String username) {
		for (Viaggio v : viaggi) if (v.username.equals(username) && v.timeFine == 0) return v;
		return null;
	}

	/** La domanda aperta dell'utente (anche se cancellata dal forum), null se non c'è. */
	public Domanda domanda(String username) {
		for (Domanda d : domande) if (d.username.equals(username)) return d;
		return null;
	}

	// ---------------------------------------------------------------- caricamento

	public static Dati carica(Path file) throws IOException {
		Dati d = new Dati();
		long adesso = adesso();
		int nr = 0;
		for (String riga : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			nr++;
			riga = riga.strip();
			if (riga.isEmpty() || riga.startsWith("#")) continue;
			String[] c = riga.split("\\|", -1);
			try {
				d.leggiRiga(c, adesso);
			} catch (RuntimeException e) {
				throw new IOException(file + ":" + nr + ": riga non valida: " + riga, e);
			}
		}
		return d;
	}

	private void leggiRiga(String[] c, long adesso) {
		switch (c[0]) {
		case "provincia":
			province.add(new String[] { c[1], c[2], c[3] });
			break;
		case "utente": {
			Utente u = new Utente();
			u.id = intero(c[1]); u.username = c[2]; u.passwordMd5 = c[3].toLowerCase(Locale.ROOT); u.miniPwd = c[4];
			for (String a : c[5].split(",")) if (!a.isBlank()) u.amici.add(a.strip());
			u.nuovoMp = intero(c[6]); u.tingahelp = intero(c[7]); u.tingahelpMotivo = c[8]; u.bachecaFB = intero(c[9]);
			utenti.put(u.username, u);
			break;
		}
		case "posizione": {
			Utente u = utenti.get(c[1]);
			u.lat = num(c[2]); u.lng = num(c[3]); u.privacyOn = intero(c[4]); u.tempoPos = istante(c[5], adesso);
			break;
		}
		case "presenza":
			utenti.get(c[1]).ridPresenza = intero(c[2]);
			break;
		case "evento": {
			Evento e = new Evento();
			e.tipo = c[1]; e.rid = intero(c[2]); e.topicId = intero(c[3]); e.siglaProv = c[4];
			e.lat = num(c[5]); e.lng = num(c[6]); e.dataInizio = data(c[7]); e.dataFine = data(c[8]);
			e.nome = c[9]; e.descrizione = c[10];
			eventi.add(e);
			break;
		}
		case "punto":
			evento(intero(c[1])).punti.add(new String[] { c[2], c[3], c[4] });
			break;
		case "iscritto":
			evento(intero(c[1])).iscritti.put(c[2], intero(c[3]));
			break;
		case "motoraduno": {
			Motoraduno m = new Motoraduno();
			m.topicId = intero(c[1]); m.dataInizio = data(c[2]); m.dataFine = data(c[3]); m.localita = c[4]; m.nome = c[5];
			motoraduni.add(m);
			break;
		}
		case "viaggio": {
			Viaggio v = new Viaggio();
			v.id = intero(c[1]); v.username = c[2]; v.timeInizio = istante(c[3], adesso);
			v.timeFine = c[4].equals("0") ? 0 : istante(c[4], adesso); v.privacyOn = intero(c[5]);
			v.titolo = c[6]; v.descrizione = c[7];
			v.topicItinerario = intero(c[8]); v.postIdReport = intero(c[9]); v.numStatus = intero(c[10]);
			viaggi.add(v);
			break;
		}
		case "punti": {
			Viaggio v = viaggio(intero(c[1]));
			String[] pp = c[2].split(";");
			long fine = v.timeFine == 0 ? adesso : v.timeFine;
			for (int i = 0; i < pp.length; i++) {
				String[] ll = pp[i].split(",");
				long t = pp.length == 1 ? v.timeInizio : v.timeInizio + (fine - v.timeInizio) * i / (pp.length - 1);
				v.punti.add(new double[] { t, num(ll[0]), num(ll[1]) });
			}
			break;
		}
		case "domanda": {
			Domanda q = new Domanda();
			q.username = c[1]; q.topicId = intero(c[2]); q.titolo = c[3];
			q.ultimaRisposta = istante(c[4], adesso); q.cancellato = c[5].equals("1");
			domande.add(q);
			break;
		}
		case "avviso":
			avviso = new String[] { c[1], c[2], c[3], c[4] };
			break;
		default:
			throw new IllegalArgumentException("tipo sconosciuto " + c[0]);
		}
	}

	// ---------------------------------------------------------------- calcoli

	public static long adesso() { return System.currentTimeMillis() / 1000L; }

	public static int oggi() { return aaaammgg(LocalDate.now()); }

	static int aaaammgg(LocalDate d) { return Integer.parseInt(d.format(DateTimeFormatter.BASIC_ISO_DATE)); }

	/** "+3", "-1", "0" (giorni da oggi) oppure AAAAMMGG. */
	static int data(String s) {
		s = s.strip();
		return s.length() == 8 && !s.startsWith("+") && !s.startsWith("-") ? Integer.parseInt(s)
				: aaaammgg(LocalDate.now().plusDays(Integer.parseInt(s.replace("+", ""))));
	}

	/** "adesso" oppure somma di termini con unità d/h/m rispetto ad adesso, es. "-3d+2h". */
	static long istante(String s, long adesso) {
		s = s.strip();
		if (s.equals("adesso")) return adesso;
		long t = adesso;
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("([+-]?)(\\d+)([dhm])").matcher(s);
		int fine = 0;
		while (m.find()) {
			if (m.start() != fine) throw new IllegalArgumentException("istante " + s);
			long n = Long.parseLong(m.group(2)) * (m.group(3).equals("d") ? 86400 : m.group(3).equals("h") ? 3600 : 60);
			t += m.group(1).equals("-") ? -n : n;
			fine = m.end();
		}
		if (fine != s.length() || fine == 0) throw new IllegalArgumentException("istante " + s);
		return t;
	}

	static double num(String s) { return Double.parseDouble(s.strip()); }

	static int intero(String s) { return Integer.parseInt(s.strip()); }

	/** Distanza in km tra due punti (formula dell'emisenoverso). */
	public static double distanzaKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Lunghezza del tracciato, km interi. */
	public static int lunghezza(Viaggio v) {
		double km = 0;
		for (int i = 1; i < v.punti.size(); i++) {
			double[] a = v.punti.get(i - 1), b = v.punti.get(i);
			km += distanzaKm(a[1], a[2], b[1], b[2]);
		}
		return (int) Math.round(km);
	}

	/** Sigla della provincia più vicina, "EE" oltre RAGGIO_PROVINCIA_KM. */
	public String provinciaDi(double lat, double lng) {
		String migliore = "EE";
		double min = RAGGIO_PROVINCIA_KM;
		for (String[] p : province) {
			double km = distanzaKm(lat, lng, num(p[1]), num(p[2]));
			if (km <= min) { min = km; migliore = p[0]; }
		}
		return migliore;
	}

	/** Province attraversate dal tracciato, nell'ordine, senza ripetizioni. */
	public List<String> provinceAttraversate(Viaggio v) {
		LinkedHashSet<String> s = new LinkedHashSet<>();
		for (double[] p : v.punti) s.add(provinciaDi(p[1], p[2]));
		return new ArrayList<>(s);
	}

	// ---------------------------------------------------------------- JSON

	/** Oggetto JSON a valori stringa (come li legge l'app, con getString), in ordine. */
	@SuppressWarnings("serial")
	public static class Json extends LinkedHashMap<String, String> {
		public Json p(String chiave, Object valore) { put(chiave, String.valueOf(valore)); return this; }

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<String, String> e : entrySet()) {
				if (sb.length() > 1) sb.append(',');
				sb.append(stringa(e.getKey())).append(':').append(stringa(e.getValue()));
			}
			return sb.append('}').toString();
		}
	}

	public static String array(List<Json> lista) {
		StringJoiner sj = new StringJoiner(",", "[", "]");
		for (Json j : lista) sj.add(j.toString());
		return sj.toString();
	}

	/** Stringa JSON in solo ASCII: i caratteri oltre 0x7E diventano \\uXXXX, così la risposta si
	 *  legge uguale in ISO-8859-1 e in UTF-8 (l'app la decodifica con new String(byte[])). */
	public static String stringa(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
			else if (ch == '\n') sb.append("\\n");
			else if (ch == '\r') sb.append("\\r");
			else if (ch == '\t') sb.append("\\t");
			else if (ch < 0x20 || ch > 0x7e) sb.append(String.format("\\u%04x", (int) ch));
			else sb.append(ch);
		}
		return sb.append('"').toString();
	}
}
