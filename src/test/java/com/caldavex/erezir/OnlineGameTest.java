/*
 * Plays online friends games from the app's side against a GameRingServer started once for the
 * class, with a plain socket.io client joining as the second player. hostPicksLetterInPrivateGame
 * takes the app from the main menu into a hosted private game, connects that client by the shown
 * game number and draws the first letter. The tests then send the client's events and wait until
 * the app's screen or dialogs show the outcome. Events the app sends to the client are kept in got
 * by name, and the client is closed after each test.
 */
package com.caldavex.erezir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.GameRingServer;

/** Online games through the stand-in Game Ring server; the second player is a plain socket.io client. */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest
{
	private static final GameRingServer server = new GameRingServer();
	/**
	 * Written from socket.io's threads and read on the test thread, which is why a concurrent map
	 * is used; each event name keeps only its latest payload.
	 */
	private final Map<String, JSONObject> got = new ConcurrentHashMap<String, JSONObject>();
	private Socket other;

	@BeforeClass
	public static void startServer() { server.start(); }

	@AfterClass
	public static void stopServer() { server.stop(); }

	@After
	public void closeOther() { if (other != null) other.close(); }

	@Test
	public void privateGameRoundBetweenTwoPlayers() throws Exception
	{
		MainGame game = hostPicksLetterInPrivateGame();
		// The answer rows are the EditTexts with ids 8000 upward, one per subject.
		answer(game, "אוסטריה", "אוסלו", "אוח", "", "אבן");
		// the other player finishes first: that ends the round here too
		other.emit("finishedRound", answers(new String[] {"אוסטריה", "אופקים", "", "אגס"}, true, true, false, true));
		waitFor(() -> roundDialog() != null);
		Dialog dlg = roundDialog();
		// same word 5, both right with different words 10, only one right 15
		assertEquals("45", text(dlg, R.id.my_round_scores));
		assertEquals("30", text(dlg, R.id.other_round_scores));
		assertEquals("דנה", text(dlg, R.id.my_name));
		assertEquals("רון", text(dlg, R.id.other_name));
		assertEquals("45", text(game, R.id.score_txt));

		// next round: the other player starts it
		dlg.findViewById(R.id.btnCancel).performClick();
		// Closing the round dialog sends this side's answers, and only then does the other side
		// say it is ready.
		waitFor(() -> got.containsKey("roundAnswers"));
		other.emit("ready4nextRound", "{}");
		// Now the other side picks the letter, which shows first as its turn and then as the
		// letter itself.
		waitFor(() -> "רון בוחר/ת אות".equals(text(game, R.id.playerTurn)));
		other.emit("letterSelected", "{\"letter\":\"ב\"}");
		waitFor(() -> "ב".equals(text(game, R.id.letter_txt)));
	}

	@Test
	public void unknownGameNumberLeadsBackToTheMenu()
	{
		// a newer version on the server: the notice comes before the friends menu
		prefs().edit().putInt("latestver", 49).commit();
		GameMenu menu = friendsMenu();
		assertEquals("יש גרסה חדשה של המשחק", text(ShadowDialog.getLatestDialog(), R.id.text));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick();
		menu.findViewById(R.id.join_private_game_btn).performClick();
		Dialog join = ShadowDialog.getLatestDialog();
		((EditText)join.findViewById(R.id.game_id_et)).setText("1");
		// Game number 1 is not created in this test, so the game screen shows the cannot-join
		// message; dismissing it finishes the game with result code 1.
		join.findViewById(R.id.join_game_btn).performClick();
		MainGame game = startGame(menu);
		waitFor(() -> "לא ניתן להתחבר למשחק המבוקש".equals(text(ShadowDialog.getLatestDialog(), R.id.text)));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick();
		assertTrue(game.isFinishing());
		assertEquals(1, shadowOf(game).getResultCode());
	}

	@Test
	public void resultsAreMatchedByUidAndALeavingPlayerEndsTheGame() throws Exception
	{
		MainGame game = hostPicksLetterInPrivateGame();
		answer(game, "אוסטריה", "", "אוח");
		// I finish first: the other side is told, and its answers come after mine
		game.findViewById(R.id.finished_but).performClick();
		waitFor(() -> got.containsKey("roundFinished"));
		other.emit("finishedRound", answers(new String[] {"", "אופקים"}, false, true));
		waitFor(() -> roundDialog() != null);
		// The first and third rows are right only here, 15 each for 30, and the second row only
		// there, for 15.
		assertEquals("30", text(roundDialog(), R.id.my_round_scores));
		assertEquals("15", text(roundDialog(), R.id.other_round_scores));

		other.disconnect();
		// Dropping the second client makes the app show that the other player left, and closing
		// that message ends the game.
		waitFor(() -> "השחקן השני התנתק".equals(text(ShadowDialog.getLatestDialog(), R.id.text)));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick();
		assertTrue(game.isFinishing());
	}

	/**
	 * From the main menu: a private game is created, its number shown, subjects come from the
	 * server, "רון" joins by it and the host draws א.
	 */
	private MainGame hostPicksLetterInPrivateGame() throws Exception
	{
		GameMenu menu = friendsMenu();
		menu.findViewById(R.id.create_private_game_btn).performClick();
		MainGame game = startGame(menu);
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.invite_friend_but) != null
				&& text(ShadowDialog.getLatestDialog(), R.id.gameID_txt).length() == 4);
		String gid = text(ShadowDialog.getLatestDialog(), R.id.gameID_txt);
		ShadowDialog.getLatestDialog().findViewById(R.id.invite_friend_but).performClick();
		assertTrue(shadowOf(game).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(gid));
		// subjects handed on from the server: the last row becomes the tenth subject
		game.setSubjects("true,true,true,true,true,true,true,false,false,true");

		IO.Options o = new IO.Options();
		o.forceNew = true;
		// The query gives the server this client's uid, name, game and version.
		// registerPlayerAndPlay is sent from the connect handler, so it goes out only once the
		// socket is up.
		o.query = "uid=u2&name=רון&gid=" + gid + "&ver=48&subj=";
		other = IO.socket("http://game-server.example/", o);
		for (String event : Arrays.asList("gameJoined", "startRound", "duringRound", "roundFinished", "roundAnswers"))
			other.on(event, args -> got.put(event, (JSONObject)args[0]));
		String register = new JSONObject().put("uid", "u2").put("name", "רון").put("gid", gid).put("isPrivate", false).toString();
		other.on(Socket.EVENT_CONNECT, args -> other.emit("registerPlayerAndPlay", register));
		other.connect();
		waitFor(() -> "לחץ לבחירת אות".equals(text(game, R.id.selectionInstructionsText)));
		assertEquals(gid, got.get("gameJoined").getString("gid"));
		assertEquals("רון", text(game, R.id.score_friends_title_txt));
		// The first seven flags are true, then two false, then one true, so subjects 0 to 6 and 9
		// are active and the eighth row, id 8007, is labelled with subject 9.
		assertEquals(MainGame.AVAILABLE_SUBJECTS.get(9), ((EditText)game.findViewById(8007)).getHint().toString());
		ImageView icon = game.findViewById(9007).findViewById(R.id.cat_icon);
		assertTrue(shadowOf(((BitmapDrawable)icon.getDrawable()).getBitmap()).getDescription().contains("drawable/people"));

		game.findViewById(R.id.selectionLetterText).performClick(); // spin
		// Two quick clicks start and stop the selection, which leaves the first letter; idling for
		// two seconds runs the delayed tasks the stop scheduled.
		game.findViewById(R.id.selectionLetterText).performClick(); // stop at once: א
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> got.containsKey("duringRound"));
		assertEquals("א", got.get("duringRound").getString("letter"));
		return game;
	}

	private GameMenu friendsMenu()
	{
		ErezIrActivity main = Robolectric.buildActivity(ErezIrActivity.class).setup().get();
		((EditText)main.findViewById(R.id.nameEdit)).setText("דנה");
		main.findViewById(R.id.start_friends_game).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("gameType", 0));
		return Robolectric.buildActivity(GameMenu.class, intent).setup().get();
	}

	private static MainGame startGame(Activity menu)
	{
		Intent intent = shadowOf(menu).getNextStartedActivity();
		return Robolectric.buildActivity(MainGame.class, intent).setup().get();
	}

	private static void answer(MainGame game, String... words)
	{
		for (int i = 0; i < words.length; i++)
			((EditText)game.findViewById(8000 + i)).setText(words[i]);
	}

	/** The other player's finishedRound: its words and what it found right, the rest empty. */
	private static String answers(String[] words, boolean... corrects) throws Exception
	{
		JSONArray w = new JSONArray(), c = new JSONArray();
		// Always builds eight rows; words and flags past the given arrays become empty and false.
		for (int i = 0; i < 8; i++)
		{
			w.put(i < words.length ? words[i] : "");
			c.put(i < corrects.length && corrects[i]);
		}
		return new JSONObject().put("uid", "u2").put("time", 99).put("words", w).put("corrects", c).toString();
	}

	private static Dialog roundDialog()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(R.id.round_num) != null ? d : null;
	}

	private static String text(Object in, int id)
	{
		TextView tv = in == null ? null : (TextView)(in instanceof Dialog ? ((Dialog)in).findViewById(id) : ((Activity)in).findViewById(id));
		// A missing holder or view reads as an empty string, so waitFor conditions can poll before
		// the view exists.
		return tv == null ? "" : tv.getText().toString();
	}

	private static android.content.SharedPreferences prefs()
	{
		return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("ErezIrMain", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds, at most 10 seconds (real network). */
	private static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short sleep gives the socket threads time to deliver before the looper is idled
			// again.
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}
}
