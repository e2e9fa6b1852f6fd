package com.caldavex.erezir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The never-again box of KSDialog's hints, as the friends menu uses them. */
@RunWith(RobolectricTestRunner.class)
public class KSDialogTest
{
	@Test
	public void neverAgainBoxDecidesWhetherAHintComesBack()
	{
		GameMenu friends = friendsMenu();
		Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(((CheckBox)hint.findViewById(R.id.never_again_cb)).isChecked());
		hint.findViewById(R.id.btnNegative).performClick();
		friends = friendsMenu();
		assertSame(hint, ShadowDialog.getLatestDialog());

		// The Bluetooth hint starts unticked: it comes back until the box is ticked, then the game
		// starts at once.
		for (int round = 0; round < 2; round++)
		{
			friends.findViewById(R.id.start_bt_game_btn).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Dialog bt = ShadowDialog.getLatestDialog();
			assertNotSame(hint, bt);
			hint = bt;
			CheckBox never = bt.findViewById(R.id.never_again_cb);
			assertFalse(never.isChecked());
			never.setChecked(round == 1);
			bt.findViewById(R.id.btnPositive).performClick();
			assertEquals(MainGame.BT_MODE, shadowOf(friends).getNextStartedActivity().getIntExtra("mode", -1));
		}
		friends.findViewById(R.id.start_bt_game_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(hint, ShadowDialog.getLatestDialog());
		assertEquals(MainGame.BT_MODE, shadowOf(friends).getNextStartedActivity().getIntExtra("mode", -1));
	}

	private static GameMenu friendsMenu()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameMenu.class).putExtra("gameType", 1);
		GameMenu menu = Robolectric.buildActivity(GameMenu.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}
}
