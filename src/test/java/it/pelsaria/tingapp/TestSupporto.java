package it.pelsaria.tingapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;

import it.pelsaria.tingapp.stub.ServerApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Base comune dei test: avvia il server sostitutivo di stubs/ (lo stesso per tutta la JVM),
 * lo riporta ai dati iniziali prima di ogni test e aspetta le risposte che arrivano dai thread
 * dell'app facendo girare il looper principale. Le schermate lasciate aperte da un test vengono
 * messe in pausa alla fine, così i timer della griglia utente non arrivano al test successivo.
 */
public abstract class TestSupporto {

	protected ServerApp server;
	private final List<Activity> schermateAttive = new ArrayList<>();

	@Before
	public void avviaServer() {
		server = ServerApp.avvia();
		server.reimposta();
		// l'SmsManager predefinito è lo stesso per tutti i test: l'ultimo SMS di un altro test non conta
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		((Application) contesto()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override public void onActivityResumed(Activity a) { schermateAttive.add(a); }
			@Override public void onActivityPaused(Activity a) { schermateAttive.remove(a); }
			@Override public void onActivityCreated(Activity a, Bundle b) { }
			@Override public void onActivityStarted(Activity a) { }
			@Override public void onActivityStopped(Activity a) { }
			@Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
			@Override public void onActivityDestroyed(Activity a) { }
		});
	}

	@After
	public void pausaSchermate() {
		for (Activity a : new ArrayList<>(schermateAttive))
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
	}

	protected static Context contesto() {
		return RuntimeEnvironment.getApplication();
	}

	/** Fa girare il looper principale finché la condizione è vera (al massimo 10 secondi). */
	protected static void attendi(BooleanSupplier condizione) {
		long limite = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < limite) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condizione.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		throw new AssertionError("condizione non raggiunta entro 10 secondi");
	}

	/** Scrive dei valori nella riga unica di userinfo, come fanno le schermate dell'app. */
	protected static void aggiornaUserinfo(ContentValues valori) {
		SQLiteDatabase db = new DBHelper(contesto()).getWritableDatabase();
		db.update("userinfo", valori, "_id = 1", null);
		db.close();
	}

	/** EULA accettata e credenziali salvate come le lascia il login riuscito. */
	protected static void accedi(String username, String password) {
		ContentValues valori = new ContentValues();
		valori.put("accettazione_eula", 1);
		valori.put("username", username);
		valori.put("password", TingaUtil.md5(password));
		aggiornaUserinfo(valori);
	}

	/** I valori della prima colonna di una query sul database dell'app. */
	protected static List<String> colonna(String sql) {
		SQLiteDatabase db = new DBHelper(contesto()).getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		List<String> valori = new ArrayList<>();
		while (c.moveToNext())
			valori.add(c.getString(0));
		c.close();
		db.close();
		return valori;
	}

	/** La galleria del telefono: a ogni Uri risponde con la colonna _data che nomina il file. */
	public static class Galleria extends ContentProvider {
		static String percorso;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] colonne, String sel, String[] arg, String ord) {
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			c.addRow(new Object[] { percorso });
			return c;
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	protected static Map<String, String> userinfo() {
		return TingaUtil.leggiTabellaUserinfo(contesto(), true);
	}
}
