/*
 * Drives the solo game's rules under Robolectric: a practice round is scored and appealed, Fixer's
 * notes and suggestions are checked directly, the on-screen keyboard's keys and backspace are
 * tapped, and the game menu's levels and subjects are chosen. It reuses SoloGameTest's static
 * helpers to spin the letter, fill boxes by id and answer dialogs. Time moves only by idling the
 * main looper, so no test waits in real time.
 */
package com.caldavex.erezir;

import static com.caldavex.erezir.SoloGameTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the solo game rests on: the score, the appeal's notes and fixes, the keyboard, the game menu. */
@RunWith(RobolectricTestRunner.class)
public class SoloGameRulesTest
{
	@Before
	public void freshDictionary() throws Exception
	{
		// Clears Dictionary's static instance, so a word one test adds by appeal is not found by
		// the next.
		new SoloGameTest().freshDictionary();
	}

	@Test
	public void scoreAndAppealRules()
	{
		// Mode 0 with level 0 runs without an hourglass, as the 200-second idle below shows; no
		// round ends by itself.
		MainGame mg = Robolectric.buildActivity(MainGame.class, new Intent().putExtra("mode", 0).putExtra("level", 0)
			.putExtra("player", "דנה")).setup().get();
		// startRound waits 80 × 22 + 40 = 1800 ms between its two taps.
		startRound(mg, 22); // the spinner goes round to א
		assertEquals("א", text(mg, R.id.letter_txt));
		// One word per box, in subject order; two of them are wrong, and the appeal below visits
		// both.
		String[] words = {"אפריקה", "אילתת", "אווז", "אגס", "אבן", "אבי", "אורית", "אופה"};
		for (int i = 0; i < 8; i++)
			box(mg, i).setText(words[i]);
		idle(200000); // practice has no hourglass
		assertNull(((ImageView)mg.findViewById(R.id.timerView)).getDrawable());
		mg.findViewById(R.id.finished_but).performClick();
		idle(0);
		assertEquals("6 תשובות נכונות!", text(mg, R.id.resultText));

		// the continent note: a message and one button, no choices
		mg.findViewById(R.id.appeal).performClick();
		// A note dialog has no RadioButton, so answerFix(-1) only presses its positive button.
		assertTrue(find(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), RadioButton.class).isEmpty());
		assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog()).contains("אפריקה היא יבשת ולא ארץ."));
		answerFix(-1);
		assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog()).contains("אילת"));
		// Tag 0 takes the offered fix, so one more answer counts: 6 + 1 gives the score 7.
		answerFix(0);
		mg.findViewById(R.id.cont).performClick();
		idle(0);
		assertEquals("7", text(mg, R.id.score_txt));

		// Here the wait is 80 × 21 + 40 = 1720 ms.
		startRound(mg, 21); // א is out of the pool: round to ב
		for (int i = 0; i < 8; i++)
			box(mg, i).setText(B_WORDS[i]);
		mg.findViewById(R.id.finished_but).performClick();
		idle(0);
		// All eight are right: 8 plus a bonus of 2 for a full row adds 10, so the score goes from
		// 7 to 17.
		assertEquals("8 תשובות נכונות!", text(mg, R.id.resultText));
		// With no wrong answer there is nothing to appeal or show.
		assertEquals(View.GONE, mg.findViewById(R.id.appeal).getVisibility());
		assertEquals(View.GONE, mg.findViewById(R.id.showme).getVisibility());
		mg.findViewById(R.id.cont).performClick();
		idle(0);
		assertEquals("17", text(mg, R.id.score_txt));
	}

	@Test
	public void fixerSuggestionsAndNotes()
	{
		// Fixer needs only a Context, so it is tested without an activity.
		Fixer fixer = new Fixer(RuntimeEnvironment.getApplication());
		Fixer.Comment c = fixer.getCommonMistake("ארץ", "אפריקא");
		// getCommonMistake returns a Comment; displayText is empty when no note applies, and a
		// continent note does not allow adding the word.
		assertEquals("מצטערים!\nאפריקא היא יבשת ולא ארץ.", c.displayText);
		assertFalse(c.allowAddToDictionary);
		assertEquals("", fixer.getCommonMistake("ארץ", "איטליה").displayText);
		// The continent note belongs to the country subject only; the same word under city gets
		// none.
		assertEquals("", fixer.getCommonMistake("עיר", "אסיה").displayText);
		c = fixer.getCommonMistake("חי", "וירוס");
		assertTrue(c.displayText.contains("וירוס אינו נחשב יצור חי"));
		assertTrue(c.allowAddToDictionary);
		// Notes match the whole word: the plural gets no note.
		assertEquals("", fixer.getCommonMistake("חי", "וירוסים").displayText);

		// suggestFix takes the subject, the typed word and the round's letter; it mends a missing
		// letter, a doubled yod and a regular nun for a final one, and gives an empty string when
		// no listed word is near.
		assertEquals("ברזיל", fixer.suggestFix("ארץ", "ברזל", 'ב'));
		assertEquals("איטליה", fixer.suggestFix("ארץ", "איטלייה", 'א'));
		assertEquals("תימן", fixer.suggestFix("ארץ", "תימנ", 'ת'));
		assertEquals("", fixer.suggestFix("ארץ", "ברברברבר", 'ב'));
	}

	@Test
	public void keyboardCodesTypeTheirLetters()
	{
		// With no extras the on-screen keyboard is used.
		MainGame mg = Robolectric.buildActivity(MainGame.class).setup().get();
		startRound(mg, 1);
		KeyboardView kv = mg.findViewById(R.id.myKeyboardViewXMLTrans);
		String all = "";
		// Code 29 is skipped, as it is the key type() uses for backspace; every other key is
		// tapped once, and code 28 adds a space in place of its label.
		for (Keyboard.Key k : kv.getKeyboard().getKeys())
			if (k.codes[0] != 29)
			{
				tap(kv, k);
				all += k.codes[0] == 28 ? " " : k.label;
			}
		// every letter once, in keyboard order: the codes reach the right letters
		assertEquals("קראטוןםפשדגכעיחלךףזסבה נמצתץ", all);
		assertEquals(all, box(mg, 0).getText().toString());
		// Two backspaces at the end drop the last two letters.
		type(mg, "\b\b");
		assertEquals(all.substring(0, all.length() - 2), box(mg, 0).getText().toString());
		// With the caret at 0 backspace deletes nothing.
		box(mg, 0).setSelection(0);
		type(mg, "\b");
		assertEquals(all.substring(0, all.length() - 2), box(mg, 0).getText().toString());
		// With letters 0 to 3 selected, backspace deletes just the selection.
		box(mg, 0).setSelection(0, 3);
		type(mg, "\b");
		assertEquals(all.substring(3, all.length() - 2), box(mg, 0).getText().toString());

		// the settings' system keyboard: no on-screen keyboard, the boxes take typing themselves
		RuntimeEnvironment.getApplication().getSharedPreferences("ErezIrMain", Context.MODE_PRIVATE).edit()
			.putBoolean("useHWkeyboard", true).commit();
		// The setting is read when the activity is built, so only this new one sees it.
		mg = Robolectric.buildActivity(MainGame.class).setup().get();
		startRound(mg, 1);
		assertTrue(mg.findViewById(R.id.myKeyboardViewXMLTrans).getVisibility() != View.VISIBLE);
		assertTrue(box(mg, 5).isEnabled());
		assertEquals(InputType.TYPE_CLASS_TEXT, box(mg, 5).getInputType());
	}

	@Test
	public void gameMenuSubjectsAndLevels()
	{
		// gameType 0 opens the timed-game menu; child 3 starts selected.
		GameMenu menu = Robolectric.buildActivity(GameMenu.class, new Intent().putExtra("gameType", 0)).setup().get();
		LinearLayout levels = menu.findViewById(R.id.game_levels);
		assertTrue(levels.getChildAt(3).isSelected());
		assertEquals("קל: 90 שניות לסיבוב", text(menu, R.id.time_info));
		// Each level view holds its info text as its tag; clicking child i stores DefLevel 4 - i,
		// so child 0 is level 4, and only the clicked child stays selected.
		for (int i = 0; i < 5; i++)
		{
			levels.getChildAt(i).performClick();
			assertEquals(levels.getChildAt(i).getTag(), text(menu, R.id.time_info));
			assertEquals(4 - i, menu.getSharedPreferences("ErezIrMain", 0).getInt("DefLevel", -1));
			for (int j = 0; j < 5; j++)
				assertEquals(i == j, levels.getChildAt(j).isSelected());
		}

		List<CheckBox> boxes = find(menu.findViewById(R.id.cat_layout), CheckBox.class);
		assertEquals(10, boxes.size());
		// Eight of the ten boxes start checked; clicking 0 leaves seven, clicking 8 and 9 makes
		// nine, and each start is refused with a toast and no activity.
		for (int[] clicks : new int[][] {{0}, {8, 9}})
		{
			for (int i : clicks)
				boxes.get(i).performClick();
			assertEquals("יש לבחור 8 נושאים", text(menu, R.id.subj_count_msg));
			menu.findViewById(R.id.start_time_game).performClick();
			assertEquals("יש לסמן בדיוק שמונה נושאים", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(menu).getNextStartedActivity());
		}
		// A refused start stores no choice.
		assertEquals("", menu.getSharedPreferences("ErezIrMain", 0).getString("active_subjects", ""));
		// Unchecking box 1 leaves boxes 2 to 9, eight in all, which the stored string records.
		boxes.get(1).performClick();
		assertEquals("", text(menu, R.id.subj_count_msg));
		menu.findViewById(R.id.start_time_game).performClick();
		assertEquals("false,false,true,true,true,true,true,true,true,true",
			menu.getSharedPreferences("ErezIrMain", 0).getString("active_subjects", ""));
		Intent game = shadowOf(menu).getNextStartedActivity();
		// Level 0 comes from the last level clicked above, child 4.
		assertEquals(0, game.getIntExtra("level", -1));
		MainGame mg = Robolectric.buildActivity(MainGame.class, game).setup().get();
		// The boxes take the active subjects in order, so box 0 now shows the third subject's
		// hint.
		assertEquals("חי", box(mg, 0).getHint().toString());
		assertEquals("אישיות", box(mg, 7).getHint().toString());

		// a stored choice from before subjects were added leaves the new ones unchecked
		menu.getSharedPreferences("ErezIrMain", 0).edit().putString("active_subjects", "true,true,true,true,true,true,true,true").commit();
		menu = Robolectric.buildActivity(GameMenu.class, new Intent().putExtra("gameType", 0)).setup().get();
		boxes = find(menu.findViewById(R.id.cat_layout), CheckBox.class);
		assertTrue(boxes.get(7).isChecked());
		assertFalse(boxes.get(8).isChecked() || boxes.get(9).isChecked());
	}
}
