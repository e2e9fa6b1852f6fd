/*
 * Tests the main menu's own features through Robolectric: the player name kept in the
 * ErezIrActivity.MYSTORE preferences, the settings dialog and its subject chooser, the mail-us and
 * rate-us intents, and the prompt to rate the game. Each test opens the menu with start, which
 * also runs queued main-looper work. Preferences carry over between starts within one test, and
 * the name and rate-prompt tests rely on that. Dialogs are read through Robolectric's
 * latest-dialog record, and their check boxes are found by walking the view tree in order.
 */
package com.caldavex.erezir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main menu's own parts: the name, settings, the subject chooser, mail us, rate us, the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest
{
	@Test
	public void nameIsSavedAndRestoredAndAnEmptyNameIsAskedFor()
	{
		ErezIrActivity menu = start();
		((EditText)menu.findViewById(R.id.nameEdit)).setText("דנה");
		// Typing alone saves the name under DefUser; no button press is needed.
		assertEquals("דנה", prefs(menu).getString("DefUser", ""));
		menu = start();
		EditText name = menu.findViewById(R.id.nameEdit);
		assertEquals("דנה", name.getText().toString());

		name.setText("");
		menu.findViewById(R.id.start_friends_game).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An empty name holds back the friends game: nothing is started, and a dialog asks for the
		// name.
		assertNull(shadowOf(menu).getNextStartedActivity());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.enter_missing_name), shadowOf(ask).getTitle().toString());
		((EditText)((ViewGroup)shadowOf(ask).getView()).getChildAt(0)).setText("יוסי");
		// Once OK is pressed, the name typed into the dialog's first child is used: the game menu
		// starts with gameType 1, and the name goes back into both the field and the preferences.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent game = shadowOf(menu).getNextStartedActivity();
		assertEquals(GameMenu.class.getName(), game.getComponent().getClassName());
		assertEquals(1, game.getIntExtra("gameType", -1));
		assertEquals("יוסי", name.getText().toString());
		assertEquals("יוסי", prefs(menu).getString("DefUser", ""));
	}

	@Test
	public void settingsSaveTheirBoxesAndCancelSavesNothing()
	{
		ErezIrActivity menu = start();
		menu.findViewById(R.id.settings_but).performClick();
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		List<CheckBox> boxes = boxes(shadowOf(settings).getView());
		// The boxes come in tree order: handwriting, transparent keyboard, regular keyboard, then
		// the two saved as fixheb and scrambleletters.
		CheckBox handwriting = boxes.get(0), transparent = boxes.get(1), regular = boxes.get(2);
		regular.performClick();
		// Ticking the regular keyboard disables the other two keyboard boxes, and unticking it
		// enables them again; the third click leaves it ticked.
		assertFalse(handwriting.isEnabled() || transparent.isEnabled());
		regular.performClick();
		assertTrue(handwriting.isEnabled() && transparent.isEnabled());
		regular.performClick();
		handwriting.setChecked(false);
		boxes.get(3).setChecked(true);
		boxes.get(4).setChecked(true);
		settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences p = prefs(menu);
		// The order is usehandwrite, usetranskeyboard, useHWkeyboard, fixheb, scrambleletters.
		// Each default passed is the opposite of the expected value, so a missing key fails the
		// check.
		assertEquals(Arrays.asList(false, true, true, true, true), Arrays.asList(p.getBoolean("usehandwrite", true),
				p.getBoolean("usetranskeyboard", false), p.getBoolean("useHWkeyboard", false),
				p.getBoolean("fixheb", false), p.getBoolean("scrambleletters", false)));

		menu.findViewById(R.id.settings_but).performClick();
		settings = ShadowAlertDialog.getLatestAlertDialog();
		boxes = boxes(shadowOf(settings).getView());
		// When reopened, the dialog shows the saved state: handwriting is unticked and stays
		// disabled because the regular keyboard is on.
		assertFalse(boxes.get(0).isChecked() || boxes.get(0).isEnabled());
		for (CheckBox b : boxes)
			b.setChecked(!b.isChecked());
		settings.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel after flipping every box leaves the stored values as the first save wrote them.
		assertTrue(prefs(menu).getBoolean("useHWkeyboard", false) && !prefs(menu).getBoolean("usehandwrite", true));
	}

	@Test
	public void subjectChooserSavesOnlyEightAndTheGameUsesThem()
	{
		ErezIrActivity menu = start();
		((EditText)menu.findViewById(R.id.nameEdit)).setText("דנה");
		menu.findViewById(R.id.settings_but).performClick();
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks the plain buttons, told apart from the check boxes because CheckBox is a Button
		// too; this opens the subject chooser.
		for (View v : views(shadowOf(settings).getView()))
			if (v instanceof Button && !(v instanceof CheckBox))
				v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox[] subject = new CheckBox[MainGame.AVAILABLE_SUBJECTS.size()];
		for (CheckBox b : boxes(shadowOf(chooser).getView()))
			subject[MainGame.AVAILABLE_SUBJECTS.indexOf(b.getText().toString())] = b;
		for (int i = 0; i < subject.length; i++)
			assertEquals(i < 8, subject[i].isChecked());
		subject[0].setChecked(false);
		subject[9].setChecked(true);
		subject[8].setChecked(true);
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Unticking 0 and ticking 8 and 9 leaves nine ticked, so the chooser refuses with a toast,
		// stays open and saves nothing.
		assertEquals("יש לסמן בדיוק שמונה נושאים", ShadowToast.getTextOfLatestToast());
		assertTrue(chooser.isShowing());
		assertEquals("", prefs(menu).getString("active_subjects", ""));
		subject[1].setChecked(false);
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(chooser.isShowing());
		// Unticking 1 leaves subjects 2 to 9, eight in all, saved as a comma-joined list of ten
		// flags.
		assertEquals("false,false,true,true,true,true,true,true,true,true", prefs(menu).getString("active_subjects", ""));

		menu.findViewById(R.id.start_time_game).performClick();
		GameMenu gameMenu = Robolectric.buildActivity(GameMenu.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		for (int i = 0; i < subject.length; i++)
			assertEquals(i >= 2, gameMenu.cbSubjects[i].isChecked());
		gameMenu.findViewById(R.id.start_time_game).performClick();
		Robolectric.buildActivity(MainGame.class, shadowOf(gameMenu).getNextStartedActivity()).setup();
		assertEquals(MainGame.AVAILABLE_SUBJECTS.subList(2, 10), MainGame.ACTIVE_SUBJECTS);
	}

	@Test
	public void mailUsAndRateUsOpenTheirLinks()
	{
		ErezIrActivity menu = start();
		menu.findViewById(R.id.mailmeButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(menu).getNextStartedActivity();
		// Each of these buttons first shows a confirm dialog, whose positive button starts a view
		// intent.
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:contact@wordgame.example", mail.getDataString());

		menu.findViewById(R.id.ratemeButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent rate = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.caldavex.erezir", rate.getDataString());
	}

	@Test
	public void ratePromptComesAfterTheFifthFinishedGameOnce()
	{
		ErezIrActivity menu = start();
		((EditText)menu.findViewById(R.id.nameEdit)).setText("דנה");
		finishGame(menu);
		finishGame(menu);
		// Two games are finished before this restart and three after it; the prompt still comes
		// with the fifth, so the count is stored.
		menu = start(); // the count goes on across starts
		Dialog before = ShadowDialog.getLatestDialog();
		finishGame(menu);
		finishGame(menu);
		// The fourth game raises no new dialog.
		assertSame(before, ShadowDialog.getLatestDialog());
		finishGame(menu);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.ratemenow_text), ((TextView)prompt.findViewById(R.id.text)).getText().toString());
		prompt.findViewById(R.id.btnNegative).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The prompt's negative button is the one that opens the store page.
		assertEquals("market://details?id=com.caldavex.erezir", shadowOf(menu).getNextStartedActivity().getDataString());
		finishGame(menu);
		// A sixth game shows nothing more, so the prompt comes only once.
		assertSame(prompt, ShadowDialog.getLatestDialog());
	}

	/** Rate us from the menu counts as the prompt shown: five games later none comes. */
	@Test
	public void ratePromptStaysAwayAfterRateUs()
	{
		ErezIrActivity menu = start();
		((EditText)menu.findViewById(R.id.nameEdit)).setText("דנה");
		menu.findViewById(R.id.ratemeButton).performClick();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(menu).getNextStartedActivity();
		for (int game = 1; game <= 5; game++)
			finishGame(menu);
		// With rate us accepted, five finished games raise no new dialog, and the latest dialog is
		// still the rate-us one.
		assertSame(rate, ShadowDialog.getLatestDialog());
	}

	/** Starts a timed game from the menu and hands back the game menu's result for a finished game. */
	private static void finishGame(ErezIrActivity menu)
	{
		menu.findViewById(R.id.start_time_game).performClick();
		// Result code 1 is what the menu counts as a finished game.
		shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivity(), 1, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ErezIrActivity start()
	{
		ErezIrActivity menu = Robolectric.buildActivity(ErezIrActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	private static SharedPreferences prefs(Context c)
	{
		return c.getSharedPreferences(ErezIrActivity.MYSTORE, 0);
	}

	/**
	 * Lists the view and everything below it depth-first, parent first; InstructionsTest uses it
	 * too.
	 */
	static List<View> views(View v)
	{
		List<View> out = new ArrayList<>();
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				out.addAll(views(((ViewGroup)v).getChildAt(i)));
		return out;
	}

	private static List<CheckBox> boxes(View v)
	{
		List<CheckBox> out = new ArrayList<>();
		for (View c : views(v))
			if (c instanceof CheckBox)
				out.add((CheckBox)c);
		return out;
	}
}
