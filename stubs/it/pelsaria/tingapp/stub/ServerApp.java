/*
 * Server sostitutivo di app.php (stubs/): NON è il server del club, che non è disponibile, ma una
 * sua piccola replica funzionante per i test e per l'avvio, scritta da come l'app lo chiama.
 * Ascolta POST /app.php, porta 80, all'indirizzo che il file hosts della JVM dà a
 * www.forum-host.example (127.0.0.1 con -Djdk.net.hosts.file=stubs/hosts), legge i form urlencoded (ISO-8859-1) e multipart/form-data,
 * calcola ogni risposta dalla richiesta e dai dati in memoria (Dati, caricati da stubs/dati.txt) e
 * risponde in text/plain: un array JSON di oggetti, un oggetto JSON o un codice (1, 2, -1, -2, -17,
 * -18).
 */
package it.pelsaria.tingapp.stub;

import com.sun.net.httpserver.HttpServer;
import it.pelsaria.tingapp.stub.Dati.*;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerApp {

	public static final int PORTA = 80;
	static final String HOST_SITO = "www.forum-host.example";
	/** Raggio (km) delle uscite/pistate cercate per punto. */
	public static final double RAGGIO_EVENTI_KM = 100;
	/** Raggio (km) degli utenti vicini, e quanto recente (minuti) dev'essere la loro posizione. */
	public static final double RAGGIO_UTENTI_KM = 50;
	public static final int POSIZIONE_RECENTE_MIN = 180;
	/** Fasce di fascia_lunghezza (come la invia l'app: posizione nello spinner - 1), in km:
	 *  0: meno di 100, 1: 100-200, 2: 200-300, 3: oltre 300; altri valori: tutte. */
	public static final int[][] FASCE_KM = { { 0, 100 }, { 100, 200 }, { 200, 300 }, { 300, Integer.MAX_VALUE } };

	static final String FATTO = "1", NIENTE = "2", DATI_ERRATI = "-1", NON_AUTENTICATO = "-2",
			DOMANDA_ASSENTE = "-17", VIAGGIO_ASSENTE = "-18";
	static final Charset LATIN1 = StandardCharsets.ISO_8859_1;

	private static final String CHIAVE = "it.pelsaria.tingapp.stub.gestore";
	private static ServerApp istanza;
	private final Path fileDati;
	private Dati dati;
	private final List<Map<String, String>> richieste = new ArrayList<>();

	private ServerApp(Path fileDati) throws IOException {
		this.fileDati = fileDati;
		this.dati = Dati.carica(fileDati);
	}

	/** Avvia il server (idempotente) e restituisce l'istanza di questo class loader. La porta si
	 *  apre una volta per JVM; ogni class loader (p.es. ogni sandbox di Robolectric) ha la sua
	 *  istanza coi suoi dati, e risponde alle richieste quella dell'ultima chiamata ad avvia(). */
	@SuppressWarnings("unchecked")
	public static synchronized ServerApp avvia() {
		try {
			ServerApp s = istanza != null ? istanza : new ServerApp(trovaFileDati());
			synchronized (System.getProperties()) { // solo tipi java.*, comuni a tutti i class loader
				var gestore = (AtomicReference<BiFunction<String, byte[], String>>) System.getProperties().get(CHIAVE);
				if (gestore == null) {
					gestore = new AtomicReference<>();
					apriPorta(gestore);
					System.getProperties().put(CHIAVE, gestore);
				}
				gestore.set(s::rispondi);
			}
			return istanza = s;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("Server sostitutivo non avviato su 127.0.0.1:" + PORTA + ": " + e, e);
		}
	}

	private static void apriPorta(AtomicReference<BiFunction<String, byte[], String>> gestore) throws IOException, InterruptedException {
		// ascolta all'indirizzo a cui il file hosts della JVM (jdk.net.hosts.file) manda il nome del sito
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST_SITO), PORTA), 0);
		server.createContext("/app.php", ex -> {
			byte[] corpo = gestore.get().apply(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes()).getBytes(LATIN1);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
			ex.sendResponseHeaders(200, corpo.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(corpo);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "server-app");
			t.setDaemon(true);
			return t;
		}));
		// avviato da un thread daemon, così anche il dispatcher lo è e non trattiene la JVM
		Thread avvio = new Thread(server::start);
		avvio.setDaemon(true);
		avvio.start();
		avvio.join();
	}

	private static Path trovaFileDati() {
		String p = System.getProperty("tingapp.stub.dati");
		if (p != null) return Path.of(p);
		Path f = Path.of("stubs", "dati.txt");
		return Files.exists(f) ? f : Path.of("dati.txt");
	}

	/** Ricarica il file dei dati e azzera il registro delle richieste. */
	public synchronized void reimposta() {
		try {
			dati = Dati.carica(fileDati);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		richieste.clear();
	}

	/** Il modello in memoria (da leggere o ritoccare tra una richiesta e l'altra). */
	public synchronized Dati dati() { return dati; }

	/** Parametri delle richieste ricevute dall'ultima reimposta(), in ordine (immagine = "[n byte]"). */
	public synchronized List<Map<String, String>> richieste() { return new ArrayList<>(richieste); }

	// ---------------------------------------------------------------- HTTP

	/** Risposta (testo ASCII) a una richiesta POST dato il suo Content-Type e il corpo. */
	String rispondi(String tipo, byte[] corpo) {
		try {
			tipo = Objects.toString(tipo, "");
			Map<String, String> p = new LinkedHashMap<>();
			if (tipo.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) leggiMultipart(corpo, parametro(tipo, "boundary"), p);
			else leggiForm(new String(corpo, LATIN1), charset(tipo), p);
			synchronized (this) {
				Map<String, String> copia = new LinkedHashMap<>(p);
				if (copia.containsKey("immagine")) copia.put("immagine", "[" + p.get("immagine").length() + " byte]");
				richieste.add(copia);
				return esegui(p);
			}
		} catch (RuntimeException e) {
			return DATI_ERRATI;
		}
	}

	private static String parametro(String intestazione, String nome) {
		Matcher m = Pattern.compile("(?i)" + nome + "=(\"([^\"]*)\"|[^;\\s]+)").matcher(intestazione);
		return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
	}

	private static Charset charset(String tipo) {
		String c = parametro(tipo, "charset");
		try {
			return c == null ? LATIN1 : Charset.forName(c);
		} catch (RuntimeException e) {
			return LATIN1;
		}
	}

	static void leggiForm(String form, Charset cs, Map<String, String> p) {
		for (String coppia : form.split("&")) {
			if (coppia.isEmpty()) continue;
			int i = coppia.indexOf('=');
			String k = i < 0 ? coppia : coppia.substring(0, i), v = i < 0 ? "" : coppia.substring(i + 1);
			p.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
		}
	}

	/** multipart/form-data: le parti di testo decodificate col charset della parte (ISO-8859-1 se
	 *  manca), i file (immagine) tenuti byte per byte in una stringa ISO-8859-1. */
	static void leggiMultipart(byte[] corpo, String boundary, Map<String, String> p) {
		if (boundary == null) return;
		byte[] delim = ("--" + boundary).getBytes(LATIN1);
		int i = indice(corpo, delim, 0);
		while (i >= 0) {
			int inizio = i + delim.length;
			if (inizio + 1 < corpo.length && corpo[inizio] == '-' && corpo[inizio + 1] == '-') break; // fine
			if (inizio + 1 < corpo.length && corpo[inizio] == '\r' && corpo[inizio + 1] == '\n') inizio += 2;
			int prossimo = indice(corpo, delim, inizio);
			if (prossimo < 0) break;
			int fine = prossimo;
			if (fine >= 2 && corpo[fine - 2] == '\r' && corpo[fine - 1] == '\n') fine -= 2;
			int sep = indice(corpo, "\r\n\r\n".getBytes(LATIN1), inizio);
			if (sep >= 0 && sep <= fine) {
				String intestazioni = new String(corpo, inizio, sep - inizio, LATIN1);
				String nome = null, tipo = "";
				for (String riga : intestazioni.split("\r\n")) {
					String r = riga.toLowerCase(Locale.ROOT);
					if (r.startsWith("content-disposition:")) nome = parametro(riga, "(?<![a-z])name");
					else if (r.startsWith("content-type:")) tipo = riga;
				}
				if (nome != null) {
					int da = sep + 4;
					boolean file = intestazioni.toLowerCase(Locale.ROOT).contains("filename=");
					p.put(nome, new String(corpo, da, Math.max(0, fine - da), file ? LATIN1 : charset(tipo)));
				}
			}
			i = prossimo;
		}
	}

	private static int indice(byte[] dove, byte[] cosa, int da) {
		fuori:
		for (int i = Math.max(0, da); i <= dove.length - cosa.length; i++) {
			for (int j = 0; j < cosa.length; j++) if (dove[i + j] != cosa[j]) continue fuori;
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- operazioni

	/** Operazioni che richiedono user_app valido (altrimenti -2). */
	private final Map<String, BiFunction<Map<String, String>, Utente, String>> conAutenticazione = Map.ofEntries(
			Map.entry("info_utente", (p, u) -> infoUtente(u).toString()),
			Map.entry("presenzia_evento", this::presenziaEvento),
			Map.entry("termina_presenza_evento", (p, u) -> { u.ridPresenza = 0; return FATTO; }),
			Map.entry("utenti_vicini", this::utentiVicini),
			Map.entry("ricerca_miei_viaggi", this::mieiViaggi),
			Map.entry("inizia_viaggio", this::iniziaViaggio),
			Map.entry("termina_viaggio", this::terminaViaggio),
			Map.entry("modifica_viaggio", this::modificaViaggio),
			Map.entry("cancella_viaggio", this::cancellaViaggio),
			Map.entry("apri_report", this::apriReport),
			Map.entry("proponi_itinerario", this::proponiItinerario),
			Map.entry("salva_viaggio_1", this::salvaViaggio1),
			Map.entry("salva_viaggio_2", this::salvaViaggio2),
			Map.entry("aggiorna_pos", this::aggiornaPos),
			Map.entry("invia_stato", this::inviaStato),
			Map.entry("invio_domanda", this::invioDomanda),
			Map.entry("cancella_domanda", this::cancellaDomanda));

	String esegui(Map<String, String> p) {
		String op = Objects.toString(p.get("op"), "");
		Utente u = autentica(p.get("user_app"));
		switch (op) { // ricerche: user_app facoltativo
		case "motoraduni": return motoraduni(p);
		case "eventi_zona": return eventi(p, u, "uscita");
		case "pistate_zona": return eventi(p, u, "pistata");
		case "lista_iscritti": return listaIscritti(p);
		case "ricerca_itinerari": return ricercaItinerari(p, u);
		case "ricerca_itinerario_specifico": return itinerarioSpecifico(p, u);
		}
		BiFunction<Map<String, String>, Utente, String> f = conAutenticazione.get(op);
		return f == null ? DATI_ERRATI : u == null ? NON_AUTENTICATO : f.apply(p, u);
	}

	/** user_app = Base64 di "username:md5(password)" (con a capo finale, come lo crea l'app). */
	Utente autentica(String userApp) {
		if (userApp == null) return null;
		try {
			String s = new String(Base64.getMimeDecoder().decode(userApp.replaceAll("\\s", "")), StandardCharsets.UTF_8);
			int i = s.lastIndexOf(':');
			Utente u = i < 0 ? null : dati.utente(s.substring(0, i));
			return u != null && u.passwordMd5.equalsIgnoreCase(s.substring(i + 1).strip()) ? u : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** L'oggetto per la riga userinfo: solo le colonne che tiene il server. */
	Json infoUtente(Utente u) {
		int oggi = Dati.oggi();
		Evento pres = dati.evento(u.ridPresenza);
		if (pres == null || pres.dataFine < oggi) { u.ridPresenza = 0; pres = null; }
		Evento es = null;
		for (Evento e : dati.eventi)
			if (e.iscritti.getOrDefault(u.username, 0) > 0 && e.dataInizio <= oggi && oggi <= e.dataFine) { es = e; break; }
		Json j = new Json().p("mini_pwd", u.miniPwd).p("nuovo_mp", u.nuovoMp)
				.p("utenti_vicini", u.tempoPos > 0 ? vicini(u, u.lat, u.lng).size() : 0)
				.p("tingahelp", u.tingahelp).p("tingahelp_motivo", u.tingahelpMotivo).p("bacheca_FB", u.bachecaFB)
				.p("topic_id_evento", pres == null ? 0 : pres.topicId).p("rid_evento", pres == null ? 0 : pres.rid)
				.p("titolo_evento", pres == null ? "" : pres.nome).p("data_fine_evento", pres == null ? 0 : pres.dataFine)
				.p("es_titolo", es == null ? "" : es.nome).p("es_topic_id", es == null ? 0 : es.topicId)
				.p("es_rid", es == null ? 0 : es.rid).p("es_data_fine", es == null ? 0 : es.dataFine);
		Evento conPunti = pres != null ? pres : es;
		for (int i = 1; i <= 4; i++) {
			String[] pt = conPunti != null && conPunti.punti.size() >= i ? conPunti.punti.get(i - 1) : null;
			j.p("nome_p_" + i, pt == null ? "" : pt[0]).p("coord_p_" + i, pt == null ? "" : pt[1] + "," + pt[2]);
		}
		Domanda q = dati.domanda(u.username);
		boolean aperta = q != null && !q.cancellato;
		j.p("ber_topic_id", aperta ? q.topicId : 0).p("ber_topic_time", aperta ? q.ultimaRisposta : 0)
				.p("ber_topic_title", aperta ? q.titolo : "").p("ber_cancellato", q != null && q.cancellato ? 1 : 0);
		String[] a = dati.avviso; // "0" = nessun avviso (l'app non mostra la notifica per "0")
		j.p("ng_statusbar", a == null ? "0" : a[0]).p("ng_subtitolo", a == null ? "" : a[1])
				.p("ng_descrizione", a == null ? "" : a[2]).p("ng_url", a == null ? "" : a[3]);
		return j;
	}

	String motoraduni(Map<String, String> p) {
		int dal = dataDa(p);
		List<Json> l = new ArrayList<>();
		dati.motoraduni.stream().filter(m -> m.dataFine >= dal).sorted(Comparator.comparingInt(m -> m.dataInizio))
				.forEach(m -> l.add(new Json().p("data_inizio", m.dataInizio).p("data_fine", m.dataFine)
						.p("localita", m.localita).p("nome", m.nome).p("topic_id", m.topicId)));
		return lista(l);
	}

	String eventi(Map<String, String> p, Utente u, String tipo) {
		int dal = dataDa(p);
		String sigla = testo(p, "sigla_prov");
		Double lat = numero(p.get("lat")), lng = numero(p.get("lng"));
		boolean perPunto = sigla.isEmpty();
		if (perPunto && (lat == null || lng == null)) return DATI_ERRATI;
		List<Object[]> trovati = new ArrayList<>(); // {evento, km, approssimata}
		for (Evento e : dati.eventi) {
			if (!e.tipo.equals(tipo) || e.dataFine < dal) continue;
			if (!perPunto) {
				if (e.siglaProv.equalsIgnoreCase(sigla)) trovati.add(new Object[] { e, 0.0, false });
				continue;
			}
			// distanza dal punto di ritrovo più vicino; senza punti, dalla località (approssimata)
			double km = Dati.distanzaKm(lat, lng, e.lat, e.lng);
			for (String[] pt : e.punti) if (pt != null) km = Math.min(km, Dati.distanzaKm(lat, lng, Double.parseDouble(pt[1]), Double.parseDouble(pt[2])));
			if (km <= RAGGIO_EVENTI_KM) trovati.add(new Object[] { e, km, e.punti.isEmpty() });
		}
		trovati.sort(perPunto ? Comparator.comparingDouble(o -> (Double) o[1])
				: Comparator.comparingInt(o -> ((Evento) o[0]).dataInizio));
		List<Json> l = new ArrayList<>();
		for (Object[] o : trovati) {
			Evento e = (Evento) o[0];
			long partecipanti = e.iscritti.values().stream().filter(x -> x > 0).count();
			long conTingahelp = e.iscritti.entrySet().stream().filter(x -> x.getValue() > 0)
					.map(x -> dati.utente(x.getKey())).filter(x -> x != null && x.tingahelp == 1).count();
			Json j = new Json().p("rid", e.rid).p("topic_id", e.topicId).p("partecipanti", partecipanti)
					.p("data_inizio", e.dataInizio).p("data_fine", e.dataFine)
					.p("partecipa", u == null ? -1 : e.iscritti.getOrDefault(u.username, 0));
			if (perPunto) j.p("distanza", Math.round((Double) o[1])).p("distanza_approssimata", (Boolean) o[2] ? 1 : 0);
			j.p("nome", e.nome).p("descrizione", e.descrizione).p("sigla_provincia", e.siglaProv);
			for (int i = 0; i < e.punti.size() && i < 4; i++)
				if (e.punti.get(i) != null) j.p("nome_punto_" + (i + 1), e.punti.get(i)[0]).p("coordinate_punto_" + (i + 1), e.punti.get(i)[1] + "," + e.punti.get(i)[2]);
			if (conTingahelp > 0) j.p("tingahelp_partecipanti", conTingahelp);
			l.add(j);
		}
		return lista(l);
	}

	String listaIscritti(Map<String, String> p) {
		Evento e = dati.evento(intero(p.get("rid"), -1));
		if (e == null) return DATI_ERRATI;
		List<Json> l = new ArrayList<>();
		e.iscritti.forEach((nome, perc) -> {
			Utente s = dati.utente(nome);
			if (s == null || perc <= 0) return;
			long amici = e.iscritti.entrySet().stream().filter(x -> x.getValue() > 0 && s.amici.contains(x.getKey())).count();
			l.add(new Json().p("user_id", s.id).p("username", s.username).p("n_amici", amici).p("perc_part", perc)
					.p("presente_app", s.ridPresenza == e.rid ? 1 : 0)); // ha segnato la presenza con l'app
		});
		return lista(l);
	}

	String presenziaEvento(Map<String, String> p, Utente u) {
		Evento e = dati.evento(intero(p.get("rid"), -1));
		if (e == null) return DATI_ERRATI;
		u.ridPresenza = e.rid;
		return FATTO;
	}

	/** Gli altri utenti con posizione recente, visibile a chi chiede e entro il raggio, dal più vicino. */
	List<Object[]> vicini(Utente chi, double lat, double lng) {
		long adesso = Dati.adesso();
		List<Object[]> l = new ArrayList<>(); // {utente, km}
		for (Utente a : dati.utenti.values()) {
			if (a == chi || a.tempoPos <= 0 || adesso - a.tempoPos > POSIZIONE_RECENTE_MIN * 60L) continue;
			boolean visibile = a.privacyOn == 0 || (a.privacyOn == 2 && a.amici.contains(chi.username));
			double km = Dati.distanzaKm(lat, lng, a.lat, a.lng);
			if (visibile && km <= RAGGIO_UTENTI_KM) l.add(new Object[] { a, km });
		}
		l.sort(Comparator.comparingDouble(o -> (Double) o[1]));
		return l;
	}

	String utentiVicini(Map<String, String> p, Utente u) {
		Double lat = numero(p.get("lat")), lng = numero(p.get("lng"));
		if (!coordinateValide(lat, lng)) return DATI_ERRATI;
		List<Json> l = new ArrayList<>();
		for (Object[] o : vicini(u, lat, lng)) {
			Utente a = (Utente) o[0];
			double km = (Double) o[1];
			l.add(new Json().p("user_id", a.id).p("username", a.username)
					.p("distanza", km < 10 ? String.format(Locale.ROOT, "%.1f", km) : Math.round(km))
					.p("minuti_fa", Math.max(0, (Dati.adesso() - a.tempoPos) / 60)).p("lat_lng", coord(a.lat) + "," + coord(a.lng)));
		}
		return lista(l);
	}

	String ricercaItinerari(Map<String, String> p, Utente u) {
		int fascia = intero(p.get("fascia_lunghezza"), -1);
		String kw = testo(p, "keyword").toLowerCase(Locale.ROOT);
		boolean estero = "1".equals(p.get("estero"));
		Set<String> prov = new HashSet<>();
		for (String s : Objects.toString(p.get("array_province"), "").split("[,\\s]+"))
			if (!s.isBlank()) prov.add(s.strip().toUpperCase(Locale.ROOT));
		List<Json> l = new ArrayList<>();
		for (Viaggio v : ordinati(dati.viaggi)) {
			if (!v.itinerario()) continue;
			int km = Dati.lunghezza(v);
			if (fascia >= 0 && fascia < FASCE_KM.length && (km < FASCE_KM[fascia][0] || km >= FASCE_KM[fascia][1])) continue;
			if (!kw.isEmpty() && !(v.titolo + "\n" + v.descrizione).toLowerCase(Locale.ROOT).contains(kw)) continue;
			List<String> attraversate = dati.provinceAttraversate(v);
			if (estero ? !attraversate.contains("EE") : !prov.isEmpty() && Collections.disjoint(prov, attraversate)) continue;
			l.add(itinerario(v, u));
		}
		return lista(l);
	}

	String itinerarioSpecifico(Map<String, String> p, Utente u) {
		Viaggio v = dati.viaggio(intero(p.get("id"), -1));
		boolean visibile = v != null && !v.punti.isEmpty()
				&& (v.itinerario() || v.privacyOn == 0 || (u != null && v.username.equals(u.username)));
		return visibile ? Dati.array(List.of(itinerario(v, u))) : NIENTE;
	}

	Json itinerario(Viaggio v, Utente u) {
		return new Json().p("topic_id", v.topicItinerario).p("titolo", v.titolo).p("descrizione", v.descrizione)
				.p("tuo_itinerario", v.itinerario() && u != null && v.username.equals(u.username) ? 1 : 0)
				.p("time_inizio", v.timeInizio).p("mappa_nativa", mappa(v)).p("id", v.id)
				.p("lunghezza", Dati.lunghezza(v)).p("province_attraversate", province(v));
	}

	String mieiViaggi(Map<String, String> p, Utente u) {
		String kw = testo(p, "keyword").toLowerCase(Locale.ROOT);
		List<Json> l = new ArrayList<>();
		for (Viaggio v : ordinati(dati.viaggi)) {
			if (!v.username.equals(u.username)) continue;
			if (!kw.isEmpty() && !(v.titolo + "\n" + v.descrizione).toLowerCase(Locale.ROOT).contains(kw)) continue;
			l.add(new Json().p("topic_id", v.topicItinerario).p("titolo", v.titolo).p("descrizione", v.descrizione)
					.p("tuo_itinerario", v.itinerario() ? 1 : 0).p("data_inizio", data(v.timeInizio))
					.p("data_fine", v.timeFine == 0 ? Dati.oggi() : data(v.timeFine)).p("time_inizio", v.timeInizio)
					.p("time_fine", v.timeFine).p("mappa_nativa", mappa(v)).p("id", v.id).p("lunghezza", Dati.lunghezza(v))
					.p("province_attraversate", province(v)).p("post_id_report", v.postIdReport).p("privacy_on", v.privacyOn)
					.p("num_status", v.numStatus).p("num_posizioni", v.punti.size()));
		}
		return lista(l);
	}

	/** Apre un viaggio (chiudendo quello ancora aperto); se ce n'è già uno a quell'istante lo riapre. */
	String iniziaViaggio(Map<String, String> p, Utente u) {
		Viaggio aperto = dati.viaggioAperto(u.username), v = viaggioDaSalvare(p, u);
		if (v == null) return DATI_ERRATI;
		if (aperto != null && aperto != v) aperto.timeFine = Math.max(aperto.timeInizio, v.timeInizio - 1);
		v.timeFine = 0;
		return FATTO;
	}

	/** Un viaggio finito fatto sul telefono (o quello annunciato con inizia_viaggio, se c'è). */
	String salvaViaggio1(Map<String, String> p, Utente u) {
		Viaggio v = viaggioDaSalvare(p, u);
		if (v == null) return DATI_ERRATI;
		long fine = secondi(p.get("time_fine"));
		v.timeFine = fine > 0 ? Math.max(fine, v.timeInizio) : 0;
		return FATTO;
	}

	/** Il viaggio dell'utente a time_inizio, creato se manca, con titolo, descrizione e privacy. */
	Viaggio viaggioDaSalvare(Map<String, String> p, Utente u) {
		long inizio = secondi(p.get("time_inizio"));
		if (inizio <= 0 || testo(p, "titolo").isEmpty()) return null;
		Viaggio v = dati.viaggio(u.username, inizio);
		if (v == null) {
			v = new Viaggio();
			v.id = dati.prossimoId++;
			v.username = u.username;
			v.timeInizio = inizio;
			dati.viaggi.add(v);
		}
		testi(v, p);
		v.privacyOn = privacy(p.get("privacy_on"));
		return v;
	}

	/** Il viaggio dell'utente indicato da time_inizio (tolleranza di un secondo). */
	Viaggio suo(Map<String, String> p, Utente u) { return dati.viaggio(u.username, secondi(p.get("time_inizio"))); }

	/** Titolo e descrizione dalla richiesta; false se manca il titolo. */
	static boolean testi(Viaggio v, Map<String, String> p) {
		if (testo(p, "titolo").isEmpty()) return false;
		v.titolo = testo(p, "titolo");
		v.descrizione = testo(p, "descrizione");
		return true;
	}

	String terminaViaggio(Map<String, String> p, Utente u) {
		Viaggio v = dati.viaggioAperto(u.username);
		if (v == null) return VIAGGIO_ASSENTE;
		v.timeFine = Math.max(v.timeInizio, Dati.adesso());
		if (intero(p.get("report"), 0) > 0 && v.postIdReport == 0) v.postIdReport = dati.prossimoId++;
		return FATTO;
	}

	String modificaViaggio(Map<String, String> p, Utente u) {
		Viaggio v = suo(p, u);
		return v == null ? VIAGGIO_ASSENTE : testi(v, p) ? FATTO : DATI_ERRATI;
	}

	String cancellaViaggio(Map<String, String> p, Utente u) {
		Viaggio v = suo(p, u);
		if (v != null) dati.viaggi.remove(v);
		return v == null ? VIAGGIO_ASSENTE : FATTO;
	}

	String apriReport(Map<String, String> p, Utente u) {
		Viaggio v = suo(p, u);
		if (v == null) return VIAGGIO_ASSENTE;
		if (intero(p.get("report"), 0) <= 0) return DATI_ERRATI;
		if (v.postIdReport == 0) v.postIdReport = dati.prossimoId++;
		return FATTO;
	}

	String proponiItinerario(Map<String, String> p, Utente u) {
		Viaggio v = suo(p, u);
		if (v == null) return VIAGGIO_ASSENTE;
		if (!testi(v, p)) return DATI_ERRATI;
		if (v.topicItinerario == 0) v.topicItinerario = dati.prossimoId++;
		return FATTO;
	}

	/** "istante lat lng;" ripetuto: i punti vanno al viaggio dell'utente che ne copre l'istante. */
	String salvaViaggio2(Map<String, String> p, Utente u) {
		int letti = 0, accolti = 0;
		double[] ultimo = null;
		Viaggio viaggioUltimo = null;
		for (String pezzo : Objects.toString(p.get("stringa_tracking"), "").split(";")) {
			String[] c = pezzo.strip().split("[\\s,]+");
			if (c.length != 3) continue;
			Double t = numero(c[0]), lat = numero(c[1]), lng = numero(c[2]);
			if (t == null || !coordinateValide(lat, lng)) continue;
			letti++;
			for (Viaggio v : dati.viaggi) {
				if (!v.username.equals(u.username) || t < v.timeInizio - 1 || (v.timeFine != 0 && t > v.timeFine + 1)) continue;
				accolti++;
				if (v.punti.stream().noneMatch(x -> x[0] == t)) v.punti.add(new double[] { t, lat, lng });
				v.punti.sort(Comparator.comparingDouble(x -> x[0]));
				if (ultimo == null || t >= ultimo[0]) { ultimo = new double[] { t, lat, lng }; viaggioUltimo = v; }
				break;
			}
		}
		if (letti == 0) return DATI_ERRATI;
		if (accolti == 0) return VIAGGIO_ASSENTE;
		if ((long) ultimo[0] >= u.tempoPos) { // l'ultimo punto diventa la posizione dell'utente
			u.lat = ultimo[1]; u.lng = ultimo[2]; u.tempoPos = (long) ultimo[0]; u.privacyOn = viaggioUltimo.privacyOn;
		}
		return infoUtente(u).toString();
	}

	String aggiornaPos(Map<String, String> p, Utente u) {
		Double lat = numero(p.get("lat")), lng = numero(p.get("lng"));
		if (!coordinateValide(lat, lng)) return DATI_ERRATI;
		u.lat = lat; u.lng = lng; u.privacyOn = privacy(p.get("privacy_on")); u.tempoPos = Dati.adesso();
		return FATTO;
	}

	String inviaStato(Map<String, String> p, Utente u) {
		String testo = testo(p, "testo_stato"), img = p.get("immagine");
		if (testo.isEmpty() && (img == null || img.isEmpty())) return DATI_ERRATI;
		Stato s = new Stato();
		s.username = u.username; s.testo = testo; s.tempo = Dati.adesso();
		s.pubblicaFB = "1".equals(p.get("pubblica_FB")); s.byteImmagine = img == null ? 0 : img.length();
		Double lat = numero(p.get("lat")), lng = numero(p.get("lng"));
		if (coordinateValide(lat, lng)) { // lo stato sposta anche la posizione dell'utente
			s.lat = u.lat = lat; s.lng = u.lng = lng; u.tempoPos = s.tempo;
		}
		dati.stati.add(s);
		Viaggio v = dati.viaggioAperto(u.username);
		if (v != null) v.numStatus++;
		return FATTO;
	}

	String invioDomanda(Map<String, String> p, Utente u) {
		Domanda q = dati.domanda(u.username);
		if (q != null && !q.cancellato)
			return new Json().p("topic_id", q.topicId).p("topic_time", q.ultimaRisposta).p("topic_title", q.titolo).toString();
		String titolo = testo(p, "titolo"), msg = testo(p, "messaggio");
		int forum = intero(p.get("forum_id"), 0);
		if (forum <= 0 || titolo.isEmpty() || msg.isEmpty()) return DATI_ERRATI;
		if (q != null) dati.domande.remove(q);
		q = new Domanda();
		q.username = u.username; q.topicId = dati.prossimoId++; q.forumId = forum; q.titolo = titolo; q.messaggio = msg;
		q.byteImmagine = p.containsKey("immagine") ? p.get("immagine").length() : 0;
		q.ultimaRisposta = Dati.adesso();
		dati.domande.add(q);
		return new Json().p("topic_id", q.topicId).p("topic_time", q.ultimaRisposta).toString();
	}

	String cancellaDomanda(Map<String, String> p, Utente u) {
		Domanda q = dati.domanda(u.username);
		if (q == null || q.topicId != intero(p.get("id"), -1)) return DOMANDA_ASSENTE;
		dati.domande.remove(q);
		return q.cancellato ? DOMANDA_ASSENTE : FATTO;
	}

	// ---------------------------------------------------------------- aiuti

	String province(Viaggio v) { return String.join(", ", dati.provinceAttraversate(v)); }

	static String lista(List<Json> l) { return l.isEmpty() ? NIENTE : Dati.array(l); }

	static List<Viaggio> ordinati(List<Viaggio> viaggi) {
		List<Viaggio> l = new ArrayList<>(viaggi);
		l.sort(Comparator.comparingLong((Viaggio v) -> v.timeInizio).reversed());
		return l;
	}

	static int dataDa(Map<String, String> p) {
		int d = intero(p.get("data_from"), 0);
		return d > 19000000 ? d : Dati.oggi();
	}

	static int data(long istante) {
		return Dati.aaaammgg(LocalDate.ofInstant(Instant.ofEpochSecond(istante), ZoneId.systemDefault()));
	}

	/** privacy_on del server: 0 tutti, 1 nessuno, 2 amici (3, solo telefono, vale come 1). */
	static int privacy(String s) {
		int v = intero(s, 0);
		return v == 0 || v == 2 ? v : 1;
	}

	static String testo(Map<String, String> p, String k) { return Objects.toString(p.get(k), "").strip(); }

	static long secondi(String s) {
		try {
			return Long.parseLong(s.strip());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static int intero(String s, int altrimenti) {
		try {
			return Integer.parseInt(s.strip());
		} catch (RuntimeException e) {
			return altrimenti;
		}
	}

	static Double numero(String s) {
		try {
			double d = Double.parseDouble(s.strip());
			return Double.isFinite(d) ? d : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	static boolean coordinateValide(Double lat, Double lng) {
		return lat != null && lng != null && Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
	}

	static String coord(double x) {
		return new BigDecimal(Math.round(x * 1e6)).movePointLeft(6).stripTrailingZeros().toPlainString();
	}

	/** ITINERARI_URL_INI + al più 8 punti "lat,lng" uniti da "+to:" + ITINERARI_URL_END; "" senza punti. */
	static String mappa(Viaggio v) {
		int n = v.punti.size();
		if (n == 0) return "";
		StringJoiner sj = new StringJoiner("+to:", "http://maps.google.it/maps?saddr=&daddr=", "&ie=UTF8&t=m&output=embed");
		int quanti = Math.min(n, 8);
		for (int i = 0; i < quanti; i++) {
			double[] pt = v.punti.get(quanti == 1 ? 0 : (int) Math.round((double) i * (n - 1) / (quanti - 1)));
			sj.add(coord(pt[1]) + "," + coord(pt[2]));
		}
		return sj.toString();
	}
}
