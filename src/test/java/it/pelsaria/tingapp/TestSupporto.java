package it.pelsaria.tingapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import it.pelsaria.tingapp.stub.ServerApp;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Base comune dei test: avvia il server sostitutivo di stubs/ (lo stesso per tutta la JVM),
 * lo riporta ai dati iniziali prima di ogni test e aspetta le risposte che arrivano dai thread
 * dell'app facendo girare il looper principale.
 */
public abstract class TestSupporto {

	protected ServerApp server;

	@Before
	public void avviaServer() {
		server = ServerApp.avvia();
		server.reimposta();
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

	protected static Map<String, String> userinfo() {
		return TingaUtil.leggiTabellaUserinfo(contesto(), true);
	}
}
