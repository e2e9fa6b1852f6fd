/*
 * Checks the records screen reached from the main menu, which has a solo table with one block per
 * level and a friends table. Scores are stored through HighScore.addScore and addMultiScore, and a
 * freshly built screen then shows them. Each board is read as the flat list of its TextView texts,
 * with four texts per row in the order rank, score, name and one more, so positions in that list
 * stand for table cells.
 */
package com.caldavex.erezir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The records screen. Robolectric's own TabHost shadow adds no tab views, so these tests put
 * shadows in its place that implement nothing: TabHost and its TabSpec run their real code, as on
 * a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HighScoreTest.RealTabHost.class, HighScoreTest.RealTabSpec.class})
public class HighScoreTest
{
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	@Test
	public void recordsShowSoloTablePerLevelAndFriendsTable()
	{
		ErezIrActivity menu = Robolectric.buildActivity(ErezIrActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		menu.findViewById(R.id.records_but).performClick();
		Intent records = shadowOf(menu).getNextStartedActivity();
		HighScore empty = Robolectric.buildActivity(HighScore.class, records).setup().get();
		TabHost tabs = empty.findViewById(R.id.TabHost01);
		assertEquals(2, tabs.getTabWidget().getTabCount());
		assertEquals("משחק עם חברים", ((TextView)tabs.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).getText().toString());
		// While empty, each of the five level blocks shows one empty-row text, and the friends
		// board shows one in all.
		assertEquals(5, count(texts(empty.findViewById(R.id.scoreboard_timegame)), "עדיין אין תוצאות"));
		assertEquals(1, count(texts(empty.findViewById(R.id.scoreboard_friendsgame)), "עדיין אין תוצאות"));

		// One solo score of 42 at level 2 fills the medium block and leaves four empty texts; the
		// rebuilt screen reads the stored scores.
		HighScore.addScore(empty, "דנה", "", 42, 2);
		HighScore.addMultiScore(empty, "דנה", 30, "יוסי", 45);
		HighScore filled = Robolectric.buildActivity(HighScore.class, records).setup().get();
		List<String> solo = texts(filled.findViewById(R.id.scoreboard_timegame));
		assertEquals(4, count(solo, "עדיין אין תוצאות"));
		int medium = solo.indexOf("ביניוני");
		// After the medium label come rank, score and name, so the score sits two texts on and the
		// name three.
		assertEquals(" 42", solo.get(medium + 2));
		assertEquals("דנה", solo.get(medium + 3));
		List<String> friends = texts(filled.findViewById(R.id.scoreboard_friendsgame));
		assertEquals("יוסי", friends.get(2));
		assertTrue(friends.contains("דנה"));
		// With the friends table filled, the screen opens on its second tab.
		assertEquals(1, ((TabHost)filled.findViewById(R.id.TabHost01)).getCurrentTab());

		filled.findViewById(R.id.accept).performClick();
		assertTrue(filled.isFinishing());
		assertEquals(1, shadowOf(filled).getResultCode());
	}

	/** A better score goes above, a tie below; solo keeps the top 5 per level, friends the top 10. */
	@Test
	public void scoresInsertByRankAndKeepTheTop()
	{
		// A 5-to-5 friends game that the later, higher rows push out of the top ten.
		HighScore.addMultiScore(RuntimeEnvironment.getApplication(), "אני", 5, "חבר", 5);
		String[] names = {"א", "ב", "ג", "ד", "ה", "ו", "ז"};
		int[] points = {50, 70, 60, 70, 40, 30, 80};
		for (int i = 0; i < names.length; i++)
		{
			// For level 1, the easy block: 80 for the seventh name goes first, then the two 70s in
			// the order they came because a tie goes below, then 60 and 50; 40 and 30 fall outside
			// the five.
			HighScore.addScore(RuntimeEnvironment.getApplication(), names[i], "", points[i], 1);
			// Both sides score alike, so each call adds two tied rows with this side above; the
			// 80, 70, 70, 60 and 50 games fill exactly ten places.
			HighScore.addMultiScore(RuntimeEnvironment.getApplication(), "אני", points[i], names[i], points[i]);
		}
		HighScore records = Robolectric.buildActivity(HighScore.class).setup().get();
		List<String> solo = texts(records.findViewById(R.id.scoreboard_timegame));
		int easy = solo.indexOf("קל");
		// The twenty-one texts after the easy label are five rows of four plus the next level's
		// label, which ranksAndNames keeps alone because its name index runs past the end.
		assertEquals(Arrays.asList("  .1 ", "ז", "  .2 ", "ב", "  .3 ", "ד", "  .4 ", "ג", "  .5 ", "א", "ביניוני"),
				ranksAndNames(solo.subList(easy + 1, easy + 22)));
		List<String> friends = texts(records.findViewById(R.id.scoreboard_friendsgame));
		assertEquals(Arrays.asList("  .1 ", "אני", "  .2 ", "ז", "  .3 ", "אני", "  .4 ", "ב", "  .5 ", "אני",
				"  .6 ", "ד", "  .7 ", "אני", "  .8 ", "ג", "  .9 ", "אני", " .10 ", "א"), ranksAndNames(friends));
		// Text 37 is the score of the tenth row (36 + 1): the 50 of the first name.
		assertEquals(" 50", friends.get(37));
	}

	private static List<String> ranksAndNames(List<String> rows)
	{
		List<String> out = new ArrayList<>();
		// Steps one row at a time, keeping the rank and the name two texts later; a trailing
		// partial row keeps only its first text.
		for (int i = 0; i < rows.size(); i += 4)
		{
			out.add(rows.get(i));
			if (i + 2 < rows.size())
				out.add(rows.get(i + 2));
		}
		return out;
	}

	static List<String> texts(View v)
	{
		List<String> out = new ArrayList<>();
		// Depth-first with the parent before its children, which fixes the order the tests index
		// into.
		if (v instanceof TextView)
			out.add(((TextView)v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup)v).getChildAt(i)));
		return out;
	}

	static int count(List<String> l, String s)
	{
		int n = 0;
		for (String t : l)
			if (t.equals(s))
				n++;
		return n;
	}
}
