/*
 * Checks the never-again box on the hint dialogs the friends menu shows, and the newer-version
 * notice that comes before that menu. Each entry builds GameMenu with gameType 1 and runs the main
 * looper, so any dialog it raises becomes the latest one. A hint that is held back shows up as the
 * latest dialog staying the same object.
 */
package com.caldavex.erezir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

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
		// The entry hint starts ticked, so dismissing it once keeps it away on the next entry.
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
			// Round 0 leaves the box unticked, so the hint returns as a new dialog in round 1,
			// where the box gets ticked.
			never.setChecked(round == 1);
			bt.findViewById(R.id.btnPositive).performClick();
			// Either way, the positive button starts the game in Bluetooth mode.
			assertEquals(MainGame.BT_MODE, shadowOf(friends).getNextStartedActivity().getIntExtra("mode", -1));
		}
		friends.findViewById(R.id.start_bt_game_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the ticked round no new dialog appears, and the game starts straight away.
		assertSame(hint, ShadowDialog.getLatestDialog());
		assertEquals(MainGame.BT_MODE, shadowOf(friends).getNextStartedActivity().getIntExtra("mode", -1));
	}

	/** With a newer version stored, its notice comes once; the friends menu opens after it and on every later entry. */
	@Test
	public void friendsMenuOpensAfterTheNewerVersionNoticeAndOnceItIsSeen()
	{
		// A stored latest version of 52 counts as newer, so the notice shows on entry.
		RuntimeEnvironment.getApplication().getSharedPreferences(GameMenu.MYSTORE, 0).edit().putInt("latestver", 52).commit();
		String notice = RuntimeEnvironment.getApplication().getString(R.string.newer_version_exists);
		GameMenu friends = friendsMenu();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals(notice, ((TextView)dlg.findViewById(R.id.text)).getText().toString());
		// The menu's buttons are not in place until the notice is dismissed.
		assertNull(friends.findViewById(R.id.create_private_game_btn));
		dlg.findViewById(R.id.btnNegative).performClick();
		assertNotNull(friends.findViewById(R.id.create_private_game_btn));

		friends = friendsMenu();
		// On the next entry the latest dialog holds other text, so the notice is not shown a
		// second time.
		assertNotEquals(notice, ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
		for (int id : new int[] {R.id.create_private_game_btn, R.id.join_private_game_btn, R.id.start_bt_game_btn, R.id.friends_game_help})
			assertNotNull(friends.findViewById(id));
	}

	private static GameMenu friendsMenu()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameMenu.class).putExtra("gameType", 1);
		GameMenu menu = Robolectric.buildActivity(GameMenu.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}
}
