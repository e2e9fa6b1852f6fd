/*
 * Plays whole two-device games on Robolectric: the app's activities run against a shadow Bluetooth
 * adapter, and the test acts as the other device by writing to the input feeder of the game's
 * socket and reading its output sink. Hosting attaches a remote device to the server socket taken
 * from BTService's AcceptThread by reflection; joining goes through BTDeviceListActivity and the
 * shadow device's RFCOMM socket. The wire messages are plain text such as
 * "Finished:name[n]$subject@+word", "Checked" and "Letter:x", traded in send/read pairs while
 * waitFor drives the main looper. Other tests call BTManager's message typing and scoring
 * directly, and ShadowBusyAdapter makes listening fail on demand. tearDown restores the static
 * NUM_GAMES and busy flag and tears down the BTManager singleton so that each test starts clean.
 */
package com.caldavex.erezir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The Bluetooth game; the test plays the other device through the shadow socket's streams. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BTGameTest.ShadowBusyAdapter.class)
public class BTGameTest
{
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Both set by plug(): toGame feeds what the game's socket reads, and fromGame collects what
	 * the game writes.
	 */
	private PipedOutputStream toGame;
	private PipedInputStream fromGame;

	@Before
	public void setUp()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void tearDown()
	{
		MainGame.NUM_GAMES = 10;
		ShadowBusyAdapter.busy = false;
		// The singleton is read by reflection, destroyed, and its field reset to null, so a
		// manager from this test is not reused by the next.
		BTManager manager = ReflectionHelpers.getStaticField(BTManager.class, "instance");
		if (manager != null)
			manager.onDestroy();
		ReflectionHelpers.setStaticField(BTManager.class, "instance", null);
	}

	@Test
	public void hostedGameAgainstTheOtherDevice() throws Exception
	{
		MainGame.NUM_GAMES = 2;	// a short game: one round each starter
		// The stored default user is the name this side sends in its Finished messages.
		RuntimeEnvironment.getApplication().getSharedPreferences(GameMenu.MYSTORE, 0).edit().putString("DefUser", "דנה").commit();
		GameMenu menu = Robolectric.buildActivity(GameMenu.class, new Intent().putExtra("gameType", 1)).setup().get();
		menu.findViewById(R.id.start_bt_game_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();	// the hint's go button
		ActivityController<MainGame> ctl = Robolectric.buildActivity(MainGame.class, shadowOf(menu).getNextStartedActivity()).setup();
		MainGame game = ctl.get();
		AlertDialog connectDlg = ShadowAlertDialog.getLatestAlertDialog();

		// Bluetooth is off at first, so the game asks to enable it; the adapter is switched on and
		// RESULT_OK is delivered between pause and resume, the order in which an activity gets a
		// result back.
		Intent enable = shadowOf(game).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(adapter).setEnabled(true);
		ctl.pause();
		shadowOf(game).receiveResult(enable, Activity.RESULT_OK, null);
		ctl.resume();
		idle();

		connectDlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();	// host here
		idle();
		// Hosting asks to make the device discoverable and then shows the waiting dialog.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(game).getNextStartedActivity().getAction());
		assertEquals(game.getString(R.string.wait_for_opponents), text(ShadowDialog.getLatestDialog(), R.id.wait_for_opponents_txt_id));

		BluetoothDevice bob = adapter.getRemoteDevice("00:11:22:33:44:55");
		// The server socket comes from BTService's private AcceptThread; deviceConnected makes its
		// blocked accept() return a socket from the remote device.
		Object acceptThread = ReflectionHelpers.getField(ReflectionHelpers.getField(BTManager.getBTInstance(game), "mBTService"), "m_acceptThread");
		BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "m_serverSocket");
		plug(shadowOf(server).deviceConnected(bob));
		// The connection is reported through the handler on the main thread, so waitFor idles the
		// looper until the instructions show the letter prompt of the side that starts.
		waitFor(() -> text(game, R.id.selectionInstructionsText).equals("לחץ לבחירת אות"));

		// Round 1: I start, spin and stop the letter; the other device finishes first.
		View letter = game.findViewById(R.id.selectionLetterText);
		// The first click starts the spin and the second stops it; two seconds of looper time let
		// it settle and send the letter.
		letter.performClick();
		letter.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Letter:א", read());
		String[] subj = game.getSubjects();
		((EditText[]) ReflectionHelpers.getField(game, "m_boxes"))[0].setText("אוסטריה");
		// The other device finishes first with two right words, and the game answers Checked once
		// it has checked them.
		assertEquals("Checked", exchange("Finished:Bob[2]" + answers(subj, "+אוסטריה", "+אופקים")));
		// GotChecked makes the game send its own answers: index [1], a right first word and an
		// empty, wrong second one.
		assertTrue(exchange("GotChecked").startsWith("Finished:דנה[1]$" + subj[0] + "@+אוסטריה$" + subj[1] + "@-$"));
		// This side's Checked of the other device's answers is acknowledged with GotChecked,
		// ending the round's exchange.
		assertEquals("GotChecked", exchange("Checked"));
		Dialog round = ShadowDialog.getLatestDialog();
		assertEquals("Bob", text(round, R.id.other_name));
		assertEquals("5", text(round, R.id.my_round_scores));	// same right word: 5 each
		assertEquals("20", text(round, R.id.other_round_scores));	// + 15 for the word only Bob had
		round.findViewById(R.id.btnCancel).performClick();
		// Closing the scores dialog tells the other device that this side is waiting, and shows
		// the waiting dialog.
		assertEquals("WaitingForNextRound", read());
		assertEquals(game.getString(R.string.wait_opponent_cont), text(ShadowDialog.getLatestDialog(), R.id.wait_for_opponents_txt_id));

		// Round 2: the other device starts and picks the letter; I finish first.
		send("StartRound");
		// A StartRound from the other device puts this side into waiting for its letter.
		waitFor(() -> text(game, R.id.selectionInstructionsText).equals("המתן לבחירת אות..."));
		send("Letter:ב");
		waitFor(() -> text(game, R.id.letter_txt).equals("ב"));
		game.findViewById(R.id.finished_but).performClick();
		// Finishing first sends index [0] with every answer empty.
		assertTrue(read().startsWith("Finished:דנה[0]$"));
		assertEquals("GotChecked", exchange("Checked"));
		assertEquals("Checked", exchange("Finished:Bob[1]" + answers(subj, "+בלגיה")));
		round = ShadowDialog.getLatestDialog();
		// 15 for the other device: its word was right and this side had none.
		assertEquals("15", text(round, R.id.other_round_scores));
		round.findViewById(R.id.btnCancel).performClick();

		// The final message, then the friends records.
		AlertDialog fin = ShadowAlertDialog.getLatestAlertDialog();
		// Totals after two rounds: the other device 20 + 15 = 35, this side 5 + 0 = 5.
		assertEquals("Bob ניצח/ה!", shadowOf(fin).getTitle().toString());
		// The negative button ends the game and finishes the activity.
		fin.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(game.isFinishing());
		SharedPreferences scores = game.getSharedPreferences(HighScore.SCORE_STORE, 0);
		// Slot 0 holds the other player with 35 and slot 1 this player with 5.
		assertEquals("Bob", scores.getString("fname0", ""));
		assertEquals(35, scores.getLong("fscore0", 0));
		assertEquals("דנה", scores.getString("fname1", ""));
		assertEquals(5, scores.getLong("fscore1", 0));
	}

	@Test
	public void joinsTheDevicePickedFromTheDeviceList() throws Exception
	{
		MainGame game = joinThePickedDevice();
		// The combined message carries the host's finished answers: they are checked at once.
		assertEquals("Checked", exchange("Checkedd:Host[0]" + answers(game.getSubjects())));
	}

	@Test
	public void bothFinishingAtOnceWaitForEachOtherAfterTheRound() throws Exception
	{
		MainGame game = joinThePickedDevice();
		// Both finish in the same round: this side sends its answers first and then checks the
		// host's.
		game.findViewById(R.id.finished_but).performClick();
		assertTrue(read().startsWith("Finished:דנה[0]$"));
		assertEquals("Checked", exchange("Finished:Host[0]" + answers(game.getSubjects())));
		send("Checked");	// the host's late check of my answers
		// Gives the connected thread time to pass the late Checked to the handler before the
		// looper is idled.
		Thread.sleep(300);
		idle();
		// The scores dialog comes up only once both checks are in; closing it sends
		// WaitingForNextRound.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
		assertEquals("WaitingForNextRound", read());
	}

	/** From the device list to the first round's letter, which the host picks. */
	private MainGame joinThePickedDevice() throws Exception
	{
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
		// One paired device, so the list starts with one row before the scan adds any.
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		MainGame game = Robolectric.buildActivity(MainGame.class,
				new Intent().putExtra("mode", MainGame.BT_MODE).putExtra("player", "דנה")).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();	// connect to a friend
		idle();
		// The game opens the device list and waits for its result.
		Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;

		BTDeviceListActivity list = Robolectric.buildActivity(BTDeviceListActivity.class, pick).setup().get();
		// A second device reported by the scan, added as a second row.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("66:77:88:99:AA:BB")));
		idle();
		ViewGroup root = (ViewGroup) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		ListView devices = (ListView) root.getChildAt(1);
		// Two rows, the paired one and the found one; tapping row 0 picks the paired device, and
		// its address comes back as the result.
		assertEquals(2, devices.getCount());
		devices.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

		// Delivering the list's result makes the game connect to that address through
		// BTService.connect().
		shadowOf(game).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		plug(paired.createRfcommSocketToServiceRecord(UUID.randomUUID()));	// the one socket the shadow device gives
		waitFor(() -> text(game, R.id.selectionInstructionsText).equals("המתן לבחירת אות..."));
		send("Letter:ג");	// the host starts the first round
		waitFor(() -> text(game, R.id.letter_txt).equals("ג"));
		return game;
	}

	// An adapter whose listening can fail, as when the Bluetooth stack is busy.
	@Implements(BluetoothAdapter.class)
	public static class ShadowBusyAdapter extends ShadowBluetoothAdapter
	{
		/**
		 * Static so that the tests and the shadow the framework creates see the same flag; reset
		 * in tearDown.
		 */
		static boolean busy;

		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException
		{
			if (busy)
				throw new IOException("busy");
			return super.listenUsingRfcommWithServiceRecord(name, uuid);
		}
	}

	@Test
	public void failingToListenShowsTheBluetoothProblem()
	{
		// With listening failing, the game shows the bt_problem dialog, and its negative button
		// finishes the activity.
		ShadowBusyAdapter.busy = true;
		shadowOf(adapter).setEnabled(true);
		MainGame game = Robolectric.buildActivity(MainGame.class, new Intent().putExtra("mode", MainGame.BT_MODE)).setup().get();
		idle();
		AlertDialog problem = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.bt_problem), shadowOf(problem).getTitle().toString());
		problem.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void messageTypes()
	{
		BTManager manager = new BTManager(null);
		String[] msgs = { "Finished:x[0]", "Checked", "GotChecked", "WaitingForNextRound", "StartRound", "Letter:א", "Checkedd:x[0]", "Hello" };
		// One code per prefix, 0 to 6; "Checkedd:" gets 6 though it also begins with "Checked",
		// and an unknown message gets -1.
		int[] types = { 0, 1, 2, 3, 4, 5, 6, -1 };
		for (int i = 0; i < msgs.length; i++)
			assertEquals(msgs[i], types[i], (int) ReflectionHelpers.callInstanceMethod(manager, "getMsgType", ClassParameter.from(String.class, msgs[i])));
	}

	@Test
	public void resultParsingAndScoring() throws Exception
	{
		BTManager manager = new BTManager(null);
		List<?> mine = manager.convertToResults("Finished:דנה[2]$ארץ@+אנגליה$עיר@+חיפה$חי@-$צומח@+ורד");
		// This string has no "Finished:name" head, and it parses into the same four results as one
		// that has it.
		List<?> other = manager.convertToResults("[2]$ארץ@+אנגליה$עיר@+חדרה$חי@+חתול$צומח@-ורד");
		assertEquals(4, mine.size());
		assertEquals("ארץ", ReflectionHelpers.getField(mine.get(0), "subject"));
		// "-" with nothing after it gives an empty word.
		assertEquals("", ReflectionHelpers.getField(mine.get(2), "word"));
		// A word after "-" keeps its text but is marked wrong.
		assertEquals(false, ReflectionHelpers.getField(other.get(3), "correct"));
		assertEquals("ורד", ReflectionHelpers.getField(other.get(3), "word"));
		Class<?> result = Class.forName("com.caldavex.erezir.BTManager$ResultClass");
		int[] expected = { 5, 10, 0, 15 };	// same word, different words, mine wrong, only mine right
		for (int i = 0; i < 4; i++)
			assertEquals(expected[i], (int) ReflectionHelpers.callInstanceMethod(manager, "scoreForWord",
					ClassParameter.from(result, mine.get(i)), ClassParameter.from(result, other.get(i))));
	}

	// "$subject@<+|->word" for each subject; the first ones as given, the rest empty and wrong.
	private static String answers(String[] subj, String... first)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < subj.length; i++)
			b.append('$').append(subj[i]).append('@').append(i < first.length ? first[i] : "-");
		return b.toString();
	}

	private void plug(BluetoothSocket socket) throws IOException
	{
		toGame = shadowOf(socket).getInputStreamFeeder();
		fromGame = shadowOf(socket).getOutputStreamSink();
	}

	private void send(String msg) throws IOException
	{
		toGame.write(msg.getBytes(StandardCharsets.UTF_8));
		toGame.flush();
	}

	// What the game wrote since the last read; waits for it.
	private String read() throws Exception
	{
		// Waits for any bytes and then takes all that are available, so two messages written back
		// to back come back as one string.
		waitFor(() -> { try { return fromGame.available() > 0; } catch (IOException e) { return false; } });
		byte[] buf = new byte[fromGame.available()];
		fromGame.read(buf);
		return new String(buf, StandardCharsets.UTF_8);
	}

	private String exchange(String msg) throws Exception
	{
		send(msg);
		return read();
	}

	private static String text(Object in, int id)
	{
		View v = in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((Activity) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Polls every 10 ms for up to 5 seconds, idling the main looper each time so that handler
		// messages from the Bluetooth threads are processed before the check runs again.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}
}
