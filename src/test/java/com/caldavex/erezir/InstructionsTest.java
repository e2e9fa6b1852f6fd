/*
 * Opens the help screen each way the app reaches it and checks that the matching title shows and
 * that the continue button closes it. General help comes from the main menu, multiplayer help from
 * the friends menu, and Bluetooth help through the hint dialog's negative button. The helptype
 * extra is also passed straight in an intent.
 */
package com.caldavex.erezir;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InstructionsTest
{
	@Test
	public void generalFromTheMainMenuBluetoothAndMultiFromTheFriendsMenu()
	{
		ErezIrActivity menu = Robolectric.buildActivity(ErezIrActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		menu.findViewById(R.id.inst_but).performClick();
		showsAndCloses(shadowOf(menu).getNextStartedActivity(), R.string.lbl_help_general_title);

		((EditText)menu.findViewById(R.id.nameEdit)).setText("דנה");
		// A name is set so that the friends button starts the game menu rather than asking for a
		// name.
		menu.findViewById(R.id.start_friends_game).performClick();
		GameMenu friendsMenu = Robolectric.buildActivity(GameMenu.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		friendsMenu.findViewById(R.id.friends_game_help).performClick();
		showsAndCloses(shadowOf(friendsMenu).getNextStartedActivity(), R.string.lbl_help_multi_title);

		friendsMenu.findViewById(R.id.start_bt_game_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The Bluetooth button first shows a hint dialog, and that dialog's negative button leads
		// to the Bluetooth help.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick();
		showsAndCloses(shadowOf(friendsMenu).getNextStartedActivity(), R.string.lbl_help_bt_title);

		// the other two help types show the BT and the general help
		showsAndCloses(new Intent(menu, Help.class).putExtra("helptype", Help.BLUETOOTH_HELP_TYPE), R.string.lbl_help_bt_title);
		showsAndCloses(new Intent(menu, Help.class).putExtra("helptype", Help.INDEX_HELP_TYPE), R.string.lbl_help_general_title);
	}

	private static void showsAndCloses(Intent intent, int title)
	{
		Activity help = Robolectric.buildActivity(Help.class, intent).setup().get();
		boolean found = false;
		// Scans every view in the window and passes if any TextView's text equals the expected
		// title string.
		for (View v : MainMenuTest.views(help.getWindow().getDecorView()))
			found |= v instanceof TextView && ((TextView)v).getText().toString().equals(help.getString(title));
		assertTrue(found);
		help.findViewById(R.id.continueButton).performClick();
		assertTrue(help.isFinishing());
	}
}
