package it.pelsaria.tingapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import it.pelsaria.tingapp.stub.ServerApp;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Avvio dell'app (non un test): Robolectric fa da Android, il server sostitutivo di stubs/ fa da
 * sito del club. Apre la schermata che il launcher apre e ne salva l'immagine, dialog compresi,
 * in target/avvio.png. Si lancia con: mvn -q test -Dtest=Avvio
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Avvio {

	@Test
	public void avvia() throws Exception {
		ServerApp.avvia();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup() drives create, start, resume and visible, so any dialog opened during startup
		// already exists when the picture is taken.
		Activity schermata = Robolectric.buildActivity(HomePage.class, launcher).setup().get();

		View finestra = schermata.getWindow().getDecorView();
		int larghezza = 480, altezza = 800;
		Bitmap immagine = Bitmap.createBitmap(larghezza, altezza, Bitmap.Config.ARGB_8888);
		Canvas tela = new Canvas(immagine);
		disegna(finestra, tela, larghezza, altezza, 0);
		// getLatestDialog returns the most recently created dialog, which may already be
		// dismissed, hence the isShowing check.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			// Alpha 128 of 255 gives a half-transparent black layer over the home screen, behind
			// the dialog.
			tela.drawColor(Color.argb(128, 0, 0, 0));
			// A margin of 20 with width 440 leaves 20 pixels on each side of the 480-pixel canvas.
			disegna(dialog.getWindow().getDecorView(), tela, larghezza - 40, altezza, 20);
		}
		File file = new File("target/avvio.png");
		// Try-with-resources closes the stream even if compress throws; for PNG the quality
		// argument is ignored.
		try (FileOutputStream uscita = new FileOutputStream(file)) {
			immagine.compress(Bitmap.CompressFormat.PNG, 100, uscita);
		}
		System.out.println("Schermata salvata in " + file.getAbsolutePath());
	}

	private static void disegna(View vista, Canvas tela, int larghezza, int altezza, int margine) {
		vista.measure(View.MeasureSpec.makeMeasureSpec(larghezza, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(altezza, View.MeasureSpec.AT_MOST));
		vista.layout(0, 0, vista.getMeasuredWidth(), vista.getMeasuredHeight());
		// A zero margin keeps the view at the top. Otherwise it is centred vertically, e.g. a
		// dialog measured 300 high on 800 gives y = 250.
		int y = margine == 0 ? 0 : (altezza - vista.getMeasuredHeight()) / 2;
		// save and restore keep the translation from affecting the next drawing on the same
		// canvas.
		tela.save();
		tela.translate(margine, y);
		vista.draw(tela);
		tela.restore();
	}
}
