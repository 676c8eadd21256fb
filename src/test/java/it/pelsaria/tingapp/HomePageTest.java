package it.pelsaria.tingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest extends TestSupporto {

	@Test
	public void eulaAccettataMostraLaHomeEUscitaLaRipropone() {
		ActivityController<HomePage> primo = Robolectric.buildActivity(HomePage.class).setup();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		assertEquals(View.GONE, primo.get().findViewById(R.id.homePage).getVisibility());
		eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		attendi(() -> primo.get().isFinishing());
		assertEquals("0", userinfo().get("accettazione_eula"));

		ActivityController<HomePage> secondo = Robolectric.buildActivity(HomePage.class).setup();
		AlertDialog eulaDiNuovo = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(eulaDiNuovo != eula && eulaDiNuovo.isShowing());
		eulaDiNuovo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		attendi(() -> !eulaDiNuovo.isShowing());
		assertEquals("1", userinfo().get("accettazione_eula"));
		assertEquals(View.VISIBLE, secondo.get().findViewById(R.id.homePage).getVisibility());
	}
}
