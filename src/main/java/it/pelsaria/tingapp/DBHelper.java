/*
 * Defines the app's local SQLite schema and creates it on first open. It builds a one-row table of
 * user state and settings, a table of trips indexed on start and end time, and a table of
 * timestamped coordinates indexed on time. The framework calls onCreate only when the database
 * file does not yet exist. After the tables, onCreate inserts the row with _id 1, which every
 * UPDATE on userinfo in this code targets. The statements for that row are public so other classes
 * can run them through execSQL.
 */
package it.pelsaria.tingapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// DB
public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade instead of
	 * onCreate on an existing file.
	 */
	public static final int VERSIONE_DB = 1;
	public static final String NOME_DB  = "tingapp";
	/**
	 * Every column has a default, so inserting only _id yields a complete row. Numeric flags and
	 * times start at 0 and texts at the empty string, except primo_login, primo_elenco_risultati
	 * and prima_navigazione_mappa_multipunto, which start at 1.
	 */
	private static final String CREATE_TABLE_USERINFO = "CREATE TABLE userinfo ("
			+ "_id INTEGER PRIMARY KEY, "
			+ "username TEXT DEFAULT '', "
			+ "password TEXT DEFAULT '',"
			+ " user_ban INTEGER DEFAULT (0), "
			+ "bacheca_FB INTEGER DEFAULT (0),"
			+ "bacheca_twitter INTEGER DEFAULT (0),"
			+ "bacheca_google INTEGER DEFAULT (0),"
			+ "mini_pwd TEXT DEFAULT '', "
			+ "nuovo_mp INTEGER DEFAULT (0), "
			+ "tingahelp INTEGER DEFAULT (0), "
			+ "tingahelp_motivo TEXT DEFAULT '', "
			+ "topic_id_evento INTEGER DEFAULT (0), "
			+ "rid_evento INTEGER DEFAULT (0), "
			+ "titolo_evento TEXT DEFAULT '', "
			+ "data_fine_evento INTEGER DEFAULT (0), "
			+ "ber_topic_id INTEGER DEFAULT (0), "
			+ "ber_topic_time INTEGER DEFAULT (0), "
			+ "ber_topic_title TEXT DEFAULT '', "
			+ "ber_cancellato INTEGER DEFAULT (0), "
			+ "ber_nuove_risposte INTEGER DEFAULT (0), "
			+ "es_titolo TEXT DEFAULT '', "
			+ "es_topic_id INTEGER DEFAULT (0), "
			+ "es_rid INTEGER DEFAULT (0), "
			+ "es_data_fine INTEGER DEFAULT (0), "
			+ "nome_p_1 TEXT DEFAULT '', "
			+ "nome_p_2 TEXT DEFAULT '', "
			+ "nome_p_3 TEXT DEFAULT '', "
			+ "nome_p_4 TEXT DEFAULT '', "
			+ "coord_p_1 TEXT DEFAULT '', "
			+ "coord_p_2 TEXT DEFAULT '', "
			+ "coord_p_3 TEXT DEFAULT '', "
			+ "coord_p_4 TEXT DEFAULT '', "
			+ "ng_statusbar TEXT DEFAULT '', "
			+ "ng_subtitolo TEXT DEFAULT '', "
			+ "ng_descrizione TEXT DEFAULT '', "
			+ "ng_url TEXT DEFAULT '', "
			+ "time_tentativo_comunicazione INTEGER DEFAULT (0), "
			+ "time_comunicazione INTEGER DEFAULT (0), "
			+ "time_ultima_lettura INTEGER DEFAULT (0), "
			+ "time_ultima_posizione_inviata INTEGER DEFAULT (0), "
			+ "invia_posizioni_periodiche INTEGER DEFAULT (0), "
			+ "utenti_vicini INTEGER DEFAULT (0), "
			+ "nuove_posizioni INTEGER DEFAULT (0), "
			+ "opzione_sms_emergenza INTEGER DEFAULT (0), "
			+ "time_ultimo_sms_emergenza INTEGER DEFAULT (0), "
			+ "numero_sms_inviati INTEGER DEFAULT (0), "
			+ "privacy_on INTEGER DEFAULT (0), "
			+ "accettazione_eula INTEGER DEFAULT (0), "
			+ "primo_login INTEGER DEFAULT (1), "
			+ "primo_elenco_risultati INTEGER DEFAULT (1), " 
			+ "giorno_del_mese INTEGER DEFAULT (0), "
			+ "numero_giorni_uso INTEGER DEFAULT (0), "
			+ "ultima_provincia_selezionata INTEGER DEFAULT (0), "
			+ "prima_navigazione_mappa_multipunto INTEGER DEFAULT (1) );";
	private static final String CREATE_TABLE_VIAGGI = "CREATE TABLE viaggi ("
			+ "_id INTEGER PRIMARY KEY, "
			+ "titolo TEXT DEFAULT '', "
			+ "descrizione TEXT DEFAULT '', "
			+ "time_inizio INTEGER DEFAULT (0), "
			+ "time_fine INTEGER DEFAULT (0), "
			+ "privacy_on INTEGER DEFAULT (0),"
			+ "comunica_inizio_server INTEGER DEFAULT (0),"
			+ "proposto_itinerario INTEGER DEFAULT (0),"
			+ "time_ultimo_status_posizione INTEGER DEFAULT (0),"
			+ "num_status INTEGER DEFAULT (0),"
			+ "num_posizioni INTEGER DEFAULT (0));";
	/**
	 * Two CREATE INDEX statements are joined by semicolons in one string and are run separately by
	 * onCreate.
	 */
	private static final String INDEX_TABLE_VIAGGI = 
			"CREATE INDEX time_inizio ON viaggi(time_inizio);"+
			"CREATE INDEX time_fine ON viaggi(time_fine);";
	private static final String CREATE_TABLE_VIAGGI_TRACKING = "CREATE TABLE viaggi_tracking ("
			+ "time INTEGER DEFAULT (0), "
			+ "lat_lng TEXT DEFAULT '' );";
	private static final String INDEX_TABLE_VIAGGI_TRACKING =
			"CREATE INDEX time ON viaggi_tracking(time);";

	/**
	 * Clears the credentials and turns off periodic position sending on row 1 only, leaving every
	 * other column of that row as it was.
	 */
	public static final String LOGOUT_USERINFO = 
			"UPDATE userinfo SET "
					+ "username = '', "
					+ "password = '', "
					+ "invia_posizioni_periodiche = 0 "
					+ "WHERE _id = '1';";
	public static final String INSERT_FIRST_ROW_USERINFO =
			"INSERT INTO userinfo (_id) VALUES ('1');";
	
	/**
	 * Opening the database through this helper creates the file on first use, at the fixed name
	 * and version above.
	 */
	public DBHelper(Context context) {
		super(context, NOME_DB, null, VERSIONE_DB);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables must exist before their indexes and before the first row is inserted, so this
		// order cannot be changed.
		db.execSQL(CREATE_TABLE_USERINFO);
		db.execSQL(CREATE_TABLE_VIAGGI);
		// execSQL esegue una sola istruzione per chiamata
		for (String indice : INDEX_TABLE_VIAGGI.split(";")) {
			// Splitting on the semicolon gives exactly two statements, because String.split drops
			// the empty string after the final semicolon, so no empty statement reaches execSQL.
			db.execSQL(indice);
		}
		db.execSQL(CREATE_TABLE_VIAGGI_TRACKING);
		db.execSQL(INDEX_TABLE_VIAGGI_TRACKING);
		// The text '1' is stored as integer 1 because _id is an INTEGER PRIMARY KEY.
		db.execSQL(INSERT_FIRST_ROW_USERINFO);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
