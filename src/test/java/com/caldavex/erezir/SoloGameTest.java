/*
 * Plays the timed solo game end to end under Robolectric: from the menu's start button through the
 * letter spin, typing on the on-screen keyboard, scoring, the appeal, shown answers, the info
 * page, ten rounds and the stored record. It also holds static helpers that SoloGameRulesTest
 * imports: boxes are found by view id 8000 + i and marks by 9100 + i, the main looper's clock is
 * moved instead of sleeping, and keys are pressed with synthetic touch events. Each test first
 * clears the Dictionary singleton.
 */
package com.caldavex.erezir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game menu and the solo game, from the timed-game menu to the records. */
@RunWith(RobolectricTestRunner.class)
public class SoloGameTest
{
	/**
	 * One accepted answer per subject for the letter ב, in box order; box 0 holds the word the
	 * appeal offers for ברזל.
	 */
	static final String[] B_WORDS = {"ברזיל", "בת ים", "בז", "בצל", "בובה", "בועז", "ברכה", "בלש"};

	@Before
	public void freshDictionary() throws Exception
	{
		// The dictionary is a process-wide singleton; each test starts from the word lists alone.
		Field f = Dictionary.class.getDeclaredField("instance");
		f.setAccessible(true);
		// The field is static, so the target object is null.
		f.set(null, null);
	}

	@Test
	public void fullRound()
	{
		GameMenu menu = Robolectric.buildActivity(GameMenu.class, new Intent().putExtra("gameType", 0)).setup().get();
		menu.findViewById(R.id.start_time_game).performClick();
		// The game is built from the very intent the menu started, so it gets the menu's extras.
		ActivityController<MainGame> ctl = Robolectric.buildActivity(MainGame.class, shadowOf(menu).getNextStartedActivity()).setup();
		MainGame mg = ctl.get();
		assertEquals("נותרו 10 סיבובים", text(mg, R.id.selectionRoundsText));
		TextView letter = mg.findViewById(R.id.selectionLetterText);
		letter.performClick();
		// One tick of 80 ms brings the letter to ב; the stop tap then needs 1100 ms for the
		// letter's animation.
		idle(80);
		assertEquals("ב", letter.getText().toString());
		letter.performClick();
		idle(1100);
		assertEquals("ב", text(mg, R.id.letter_txt));
		assertEquals(View.VISIBLE, mg.findViewById(R.id.myKeyboardViewXMLTrans).getVisibility());

		// country misspelt, plant misspelt, occupation not in the dictionary; "בועזז" is mended
		// with backspace, "בת ים" needs the space key
		String[] typed = {"ברזל", "בת ים", "בז", "בצלל", "בובה", "בועזז\b", "ברכה", "בדרן"};
		// next_but moves focus to the next box before each word after the first, and type()
		// re-reads the focus each time.
		for (int i = 0; i < 8; i++)
		{
			if (i > 0)
				mg.findViewById(R.id.next_but).performClick();
			type(mg, typed[i]);
		}
		mg.findViewById(R.id.prev_but).performClick();
		focus(mg);
		// Going back from the last box lands on box 5, whose id is 8000 + 5.
		assertEquals(8006, mg.getCurrentFocus().getId());
		assertEquals("בועז", box(mg, 5).getText().toString());

		mg.findViewById(R.id.finished_but).performClick();
		idle(0);
		assertEquals("5 תשובות נכונות!", text(mg, R.id.resultText));
		// Rows 0, 3 and 7 are wrong, so five of eight are right.
		for (int i = 0; i < 8; i++)
			assertEquals(i == 0 || i == 3 || i == 7 ? R.drawable.x : R.drawable.v, mark(mg, i));

		// appeal: take the fix for the country, skip the plant, add the occupation
		mg.findViewById(R.id.appeal).performClick();
		// Tag 0 takes the country's fix and turns its mark to v; -1 leaves the plant as typed; tag
		// 1 on the occupation row adds the word to the dictionary, and the dialog closes after the
		// last row.
		answerFix(0);
		assertEquals("ברזיל", box(mg, 0).getText().toString());
		assertEquals(R.drawable.v, mark(mg, 0));
		answerFix(-1);
		answerFix(1);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("בצלל", box(mg, 3).getText().toString());
		assertTrue(Dictionary.getInstance(mg).isExists("מקצוע", "בדרן"));

		// show answers: the two rows still wrong get dictionary words and an info button
		mg.findViewById(R.id.showme).performClick();
		assertEquals(View.GONE, mg.findViewById(R.id.appeal).getVisibility());
		// Showing answers fills rows 3 and 7 with dictionary words that start with the letter and
		// hides their marks.
		for (int i : new int[] {3, 7})
		{
			String w = box(mg, i).getText().toString();
			assertTrue(w, w.charAt(0) == 'ב' && Dictionary.getInstance(mg).isExists(MainGame.ACTIVE_SUBJECTS.get(i), w));
			assertEquals(View.GONE, mg.findViewById(9100 + i).getVisibility());
		}
		// Rows have ids 9000 + i; a row's last child opens InfoView with the row's word, which
		// InfoView loads as a Wikipedia search with the word Uri-encoded.
		RelativeLayout row = mg.findViewById(9007);
		row.getChildAt(row.getChildCount() - 1).performClick();
		Intent info = shadowOf(mg).getNextStartedActivity();
		assertEquals(InfoView.class.getName(), info.getComponent().getClassName());
		assertEquals(box(mg, 7).getText().toString(), info.getStringExtra("word"));
		InfoView iv = Robolectric.buildActivity(InfoView.class, info).setup().get();
		WebView web = iv.findViewById(R.id.webview);
		assertEquals("http://he.m.wikipedia.org/w/index.php?search=" + android.net.Uri.encode(info.getStringExtra("word")),
			shadowOf(web).getLastLoadedUrl());

		mg.findViewById(R.id.cont).performClick();
		idle(0);
		assertEquals("נותרו 9 סיבובים", text(mg, R.id.selectionRoundsText));
		// Five right plus one fixed gives 6; shown answers add nothing.
		assertEquals("6", text(mg, R.id.score_txt));
		assertEquals("", box(mg, 0).getText().toString());

		// leaving while the letter spins stops the spinner
		letter = mg.findViewById(R.id.selectionLetterText);
		letter.performClick();
		idle(200);
		// After destroy, the text read 80 ms later must stay the same for 400 ms more, five ticks'
		// time had the spinner kept going.
		ctl.pause().stop().destroy();
		idle(80);
		String shown = letter.getText().toString();
		idle(400);
		assertEquals(shown, letter.getText().toString());
	}

	@Test
	public void gameEndsAfterTenRoundsAndStoresTheScore()
	{
		GameMenu menu = Robolectric.buildActivity(GameMenu.class, new Intent().putExtra("gameType", 0)).setup().get();
		((EditText)menu.findViewById(R.id.nameEdit)).setText("דנה");
		((LinearLayout)menu.findViewById(R.id.game_levels)).getChildAt(0).performClick(); // level 4, 25 s
		menu.findViewById(R.id.start_time_game).performClick();
		Intent gameIntent = shadowOf(menu).getNextStartedActivity();
		MainGame mg = Robolectric.buildActivity(MainGame.class, gameIntent).setup().get();
		// The label counts the rounds left and names the tenth the last one.
		for (int round = 1; round <= 10; round++)
		{
			assertEquals(round == 10 ? "סיבוב אחרון" : "נותרו " + (11 - round) + " סיבובים", text(mg, R.id.selectionRoundsText));
			// Only round one fills the boxes; the others end empty and score nothing.
			startRound(mg, 1);
			if (round == 1)
				for (int i = 0; i < 8; i++)
					box(mg, i).setText(i == 0 ? "ברזל" : B_WORDS[i]);
			// At 25 s a round, 20 s in the result is still hidden; 5 s more ends it.
			idle(20000);
			assertEquals(View.INVISIBLE, mg.findViewById(R.id.resultText).getVisibility());
			idle(5000); // the hourglass ends the round
			assertEquals(round == 1 ? "7 תשובות נכונות!" : "אין תשובות נכונות", text(mg, R.id.resultText));
			if (round == 1)
			{
				// fixing the last wrong word: +1, and +2 now that all 8 are right
				mg.findViewById(R.id.appeal).performClick();
				// Round one scores 7 + 1 + 2 = 10 and the other nine score nothing, which makes
				// the 10 in the end dialog.
				answerFix(0);
			}
			mg.findViewById(R.id.cont).performClick();
			idle(0);
		}
		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("לא רע!", shadowOf(end).getTitle().toString());
		assertEquals("צברת 10 נקודות\n", ((TextView)((ViewGroup)shadowOf(end).getView()).getChildAt(0)).getText().toString());
		// The negative button finishes the game with result code 1, and the record is stored under
		// score0,4 and name0,4; no record exists under score1,4.
		end.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(mg.isFinishing());
		assertEquals(1, shadowOf(mg).getResultCode());

		SharedPreferences records = mg.getSharedPreferences(HighScore.SCORE_STORE, 0);
		assertEquals(10, records.getLong("score0,4", -1));
		assertEquals("דנה", records.getString("name0,4", ""));
		assertEquals(-1, records.getLong("score1,4", -1));

		// Given result 1 for the game it started, the menu finishes too with the same code.
		shadowOf(menu).receiveResult(gameIntent, 1, null);
		assertTrue(menu.isFinishing());
		assertEquals(1, shadowOf(menu).getResultCode());
	}

	static void idle(long ms)
	{
		// idleFor moves the main looper's clock and runs every task due by then, so timers and
		// animations run at once; idle(0) runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String text(Activity a, int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	static EditText box(MainGame mg, int i)
	{
		// Answer boxes carry ids 8000 + i for i from 0 to 7.
		return mg.findViewById(8000 + i);
	}

	static int mark(MainGame mg, int i)
	{
		// The mark is identified by the resource its background came from, such as R.drawable.v or
		// R.drawable.x.
		return shadowOf(mg.findViewById(9100 + i).getBackground()).getCreatedFromResId();
	}

	/** Tap to spin, let it run ticks steps, tap to stop, wait out the letter's animation. */
	static void startRound(MainGame mg, int ticks)
	{
		TextView letter = mg.findViewById(R.id.selectionLetterText);
		letter.performClick();
		// One tick is 80 ms, so the second tap comes 80 × ticks + 40 ms after the first.
		idle(80 * ticks + 40);
		letter.performClick();
		idle(1100);
		// Records the box the round focused, for type() and getCurrentFocus.
		focus(mg);
	}

	/** Robolectric's getCurrentFocus answers only what it is told: tell it the window's focus. */
	static void focus(MainGame mg)
	{
		shadowOf(mg).setCurrentFocus(mg.getWindow().getDecorView().findFocus());
	}

	/** Types with taps on the on-screen keyboard; '\b' is backspace. */
	static void type(MainGame mg, String s)
	{
		focus(mg);
		KeyboardView kv = mg.findViewById(R.id.myKeyboardViewXMLTrans);
		// Every key is scanned for each character: code 28 matches a space, 29 a backspace and any
		// other key its label's first character; a character with no key types nothing.
		for (char ch : s.toCharArray())
			for (Keyboard.Key k : kv.getKeyboard().getKeys())
				if (k.codes[0] == 28 ? ch == ' ' : k.codes[0] == 29 ? ch == '\b' : k.label.charAt(0) == ch)
					tap(kv, k);
	}

	static void tap(KeyboardView kv, Keyboard.Key k)
	{
		long t = SystemClock.uptimeMillis();
		// The touch goes at the key's centre, down then up 20 ms later, and idle(0) runs what the
		// tap posted.
		float x = k.x + k.width / 2f, y = k.y + k.height / 2f;
		kv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		kv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
		idle(0);
	}

	/** Answers the appeal's current dialog: the choice with that tag (-1: as it stands), then continue. */
	static void answerFix(int tag)
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only a button whose tag equals the Integer is clicked; -1 matches none, so the answer
		// stays as typed.
		for (RadioButton rb : find(shadowOf(d).getView(), RadioButton.class))
			if (rb.getTag().equals(tag))
				rb.performClick();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	static String texts(AlertDialog d)
	{
		// Every TextView's text is joined with '|' so a caller can search it with contains().
		String all = "";
		for (TextView tv : find(shadowOf(d).getView(), TextView.class))
			all += tv.getText() + "|";
		return all;
	}

	static <T extends View> List<T> find(View v, Class<T> c)
	{
		List<T> res = new ArrayList<T>();
		// The view itself comes first, then its children depth first, so results follow the
		// layout's order.
		if (c.isInstance(v))
			res.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				res.addAll(find(((ViewGroup)v).getChildAt(i), c));
		return res;
	}
}
