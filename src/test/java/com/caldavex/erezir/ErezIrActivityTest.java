/*
 * Drives the main menu under Robolectric and checks that it fills in the version text and that
 * each button leads on. Help and records start their own screens. The timed-game button starts the
 * game menu with gameType 0, and settings opens an alert dialog.
 */
package com.caldavex.erezir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ErezIrActivityTest
{
	@Test
	public void mainMenuOpensAndItsButtonsLeadOn()
	{
		ErezIrActivity menu = Robolectric.buildActivity(ErezIrActivity.class).setup().get();
		// Runs the main-looper work queued during setup, so the menu's posted tasks are done
		// before any view is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1.0.48", ((TextView)menu.findViewById(R.id.versionText)).getText().toString());

		menu.findViewById(R.id.inst_but).performClick();
		assertEquals(Help.class.getName(), nextActivity(menu).getComponent().getClassName());

		menu.findViewById(R.id.records_but).performClick();
		assertEquals(HighScore.class.getName(), nextActivity(menu).getComponent().getClassName());

		((EditText)menu.findViewById(R.id.nameEdit)).setText("דנה");
		// A name is typed first, because MainMenuTest shows that an empty name makes the menu ask
		// for one instead of starting a game.
		menu.findViewById(R.id.start_time_game).performClick();
		Intent game = nextActivity(menu);
		assertEquals(GameMenu.class.getName(), game.getComponent().getClassName());
		assertEquals(0, game.getIntExtra("gameType", -1));

		menu.findViewById(R.id.settings_but).performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static Intent nextActivity(ErezIrActivity menu)
	{
		// Takes the oldest started intent not yet read, so each call pairs with exactly one click
		// above.
		return shadowOf(menu).getNextStartedActivity();
	}
}
