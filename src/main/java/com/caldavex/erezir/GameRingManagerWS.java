/*
 * Runs the client side of a two-player online word game over a socket.io connection, keeping one
 * shared instance that is rebound to whichever activity is current. initialize resets per-game
 * fields and opens the socket with the player's details in the query string. Server events then
 * move the match along: connection triggers registration, gameCreated or gameJoined fills in the
 * game ID, startRound decides who picks the letter, duringRound relays the other side's letter,
 * and roundAnswers scores both players and shows a results dialog whose continue button asks the
 * server for the next round. Socket listeners run off the UI thread and post their dialog and game
 * work with runOnUiThread, while m_state, m_duringError and m_socket are read and written from
 * both sides.
 */
package com.caldavex.erezir;

import FendeTix.KSNetObject;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SocialManagerInterface, so the hosting activity drives it through initialize,
 * letterSelected, meFinished and the lifecycle callbacks, and it reports back through
 * SocialGameInterface.
 */
public class GameRingManagerWS implements SocialManagerInterface {

	// UNUSED IN THIS CODE
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	public static final int REQUEST_ENABLE_BT = 2;
	public static final int REQUEST_CONNECT_DEVICE = 1;
	// END UNUSED CODE

	static KSNetObject dummy = new KSNetObject("");
	static boolean result;
	/**
	 * The current activity cast to SocialGameInterface; every game-side callback such as
	 * selectLetter, addMultiScores or returnToMenu goes through it.
	 */
	private SocialGameInterface m_game;

	private Activity m_context;
	private int m_verCode;
	private String m_playerName = "";
	private String m_gameID = "";

	private final static String TAG = "ErezIr";
	private final static String ERR_GAME_NOT_FOUND = "101";

	private final static boolean GAME_ABORTED = true;
	private final static boolean C9 = false;

	private final static boolean USE_HASH_FIX = true;
	private static String WS_SERVER_URL = "http://game-server.example/";
	private Socket m_socket;
	private SimpleDateFormat FORMAT = new SimpleDateFormat("dd/MM/yy hh:mm:ss");
	/**
	 * A fresh random UUID on each initialize; it is compared with hostUID and with the uid of each
	 * result entry to tell this device's data from the opponent's.
	 */
	private String m_uniqueID;
	private String m_opponentName = "";
	private String m_opponentID = "";
	private boolean m_otherSideReadyForNextRound = false;
	private boolean m_meStart = false;
	/**
	 * Set when the user backs out of a waiting dialog or an abort or error dialog is shown, so
	 * that later abort and error events do not stack a second dialog; initialize and the OK
	 * handler in handleSrvError are the only places that clear it.
	 */
	private boolean m_duringError = false;

	/**
	 * Per-round totals computed in processRoundAnswers and read later by the UI-thread runnables
	 * and the results dialog; they are zeroed at the start of each scoring pass.
	 */
	private int m_myScoreThisTurn = 0;
	private int m_otherScoreThisTurn = 0;
	/**
	 * Holds whichever waiting dialog is up, for connect or for continue, so onStartRound and
	 * closeAllDialogs can dismiss either one through this single field.
	 */
	private Dialog m_waitForOpponentToConnectDlg;
	private Dialog m_connectingDlg;
	private boolean m_meChecked = false;
	private boolean m_otherChecked = false;
	/**
	 * Moves from NOT_CONNECTED to INVITE_PENDING on connect, then to SELECT_LETTER or
	 * WAITING_FOR_LETTER on startRound, DURING_ROUND once a letter is set, FINISHED_ROUND after
	 * meFinished and READY on continue; onConnect and onRoundFinished act only in one particular
	 * state, and the numeric values matter only as distinct identities.
	 */
	private int m_state = STATE_NOT_CONNECTED;
	private final static int STATE_NOT_CONNECTED = 0;
	private final static int STATE_INVITE_PENDING = 4;
	private final static int STATE_DURING_ROUND = 7;
	private final static int STATE_SELECT_LETTER = 6;
	private final static int STATE_WAITING_FOR_LETTER = 8;
	private final static int STATE_FINISHED_ROUND = 9;
	private final static int STATE_ROUND_RESULTS = 10;
	private final static int STATE_NO_MORE_PLAYERS = 11;
	private final static int STATE_OPPONENT_FINISHED = 13;
	private final static int STATE_READY = 100;
	private boolean m_isPrivateGame = false;

	Timer m_statusTimer = null;
	String m_playerID = "101";

	private final static int MSG_TYPE_FINISHED = 0;
	private final static int MSG_TYPE_CHECKED = 1;
	private final static int MSG_TYPE_FINISHED_CHECKED_COMBINED = 6;
	private final static int MSG_TYPE_GOT_CHECKED = 2;
	private final static int MSG_TYPE_WAITING_NEXT_ROUND = 3;
	private final static int MSG_TYPE_START_ROUND = 4;
	private final static int MSG_TYPE_LETTER_SELECTED = 5;
	private final static int MSG_TYPE_INVALID = -1;
	long m_statusDelay = 5;

	/**
	 * parseResults reads exactly this many entries from each player's words and corrects arrays
	 * and from MainGame.ACTIVE_SUBJECTS.
	 */
	final int SUBJECTS_LEN = 8;

	/**
	 * Comma-separated flag string read from preferences in initialize and sent unchanged, both in
	 * the connection query and in the registration message.
	 */
	private String m_subjects;
	ArrayList<ResultClass> m_myResults;
	ArrayList<ResultClass> m_otherResults;
	/**
	 * Ten comma-separated flags, the first eight true; used when the preference has never been
	 * stored.
	 */
	private final static String DEFAULT_SUBJECTS = "true,true,true,true,true,true,true,true,false,false";
	/**
	 * Single shared instance created lazily by getInstance; it keeps socket and game state across
	 * activity changes.
	 */
	private static GameRingManagerWS instance = null;
	private static Date sLastPing = null;

	/**
	 * Returns the one shared manager, rebinding it to the given activity on every later call so
	 * that dialogs and callbacks use the activity that is currently showing.
	 */
	public static GameRingManagerWS getInstance(Activity context) {
		if (instance == null) {
			instance = new GameRingManagerWS(context);
		} else {
			instance.setContext(context);
		}
		return instance;
	}

	public GameRingManagerWS(Activity context) {
		this.setContext(context);
	}

	@Override
	public boolean initialize(String playerName, String gameID) {
		setState(STATE_NOT_CONNECTED);
		m_uniqueID = UUID.randomUUID().toString();
		m_duringError = false;
		m_otherChecked = false;
		m_meChecked = false;

		m_waitForOpponentToConnectDlg = null;
		m_connectingDlg = null;

		m_playerName = playerName;
		if (gameID.equals("!")) {
			m_gameID = "";
			m_isPrivateGame = true;
		} else if (gameID.equals("*")) {
			m_gameID = "";
			m_isPrivateGame = false;
		} else {
			m_gameID = gameID;
			m_isPrivateGame = false;
		}
		// The subjects preference is read on every initialize, so a change made in settings takes
		// effect at the next game.
		SharedPreferences sp = m_context.getSharedPreferences("ErezIrMain",
				Context.MODE_PRIVATE);
		m_subjects = sp.getString("active_subjects", DEFAULT_SUBJECTS);

		// If the package lookup fails, version 0 is sent to the server in place of the real code.
		try {
			PackageInfo pinfo = m_context.getPackageManager().getPackageInfo(
					m_context.getPackageName(), 0);
			m_verCode = pinfo.versionCode;
		} catch (Exception e) {
			m_verCode = 0;
		}
		Log.d(TAG, FORMAT.format(new Date()) + " GGG Before initServer gameID='"
				+ m_gameID+"' player="+playerName);
		// Connection is asynchronous; the game continues in onConnect once the socket is up.
		initServer();
		return (true);
	}

	@Override
	public void initUI() {
		if (m_socket == null || !m_socket.connected()) {
			showConnecting(true);
		}
	}

	/**
	 * The activity must also implement SocialGameInterface, otherwise the cast throws
	 * ClassCastException.
	 */
	private void setContext(Activity context) {
		m_context = context;
		m_game = (SocialGameInterface) m_context;
	}

	private String getStr(int resID) {
		return m_context.getResources().getString(resID);
	}

	private void recheckDisconnection() {
	}

	/**
	 * Reconnection waits 1.5 s at first, growing to at most 10 s, and each connection attempt may
	 * take up to 120 s. All listeners are registered before connect() so that no early event is
	 * lost; a URISyntaxException is only printed, in which case no new socket is assigned and
	 * nothing connects.
	 */
	private void initServer() {
		try {
			IO.Options options = new IO.Options();
			options.reconnectionDelay = 1500;
			options.reconnectionDelayMax = 10000;
			options.timeout = 120000;
			
			// The server reads uid, name, gid, ver and subj from this query string. The typed and
			// stored values are percent-encoded, so a '&' or '=' in them stays part of the value.
			options.query = "uid=" + m_uniqueID;
			options.query += "&name=" + Uri.encode(m_playerName);
			options.query += "&gid=" + Uri.encode(m_gameID);
			options.query += "&ver=" + Integer.toString(m_verCode);
			options.query += "&subj=" + Uri.encode(m_subjects);
			m_socket = IO.socket(WS_SERVER_URL, options);

			// Connect timeouts share the connect-error handler, which only logs.
			m_socket.on(Socket.EVENT_CONNECT, onConnect);
			m_socket.on(Socket.EVENT_DISCONNECT, onDisconnect);

			m_socket.on("reconnect", onReconnect);
			m_socket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
			m_socket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);

			// Game-protocol events from the server; each handler does its real work inside
			// runOnUiThread because it is called on the socket's own thread.
			m_socket.on("startRound", onStartRound);
			m_socket.on("duringRound", onDuringRound);
			m_socket.on("roundFinished", onRoundFinished);
			m_socket.on("roundAnswers", onRoundAnswers);
			m_socket.on("gameAborted", onGameAborted);
			m_socket.on("gameCreated", onGameCreated);
			m_socket.on("gameJoined", onGameJoined);
			m_socket.on("errorFound", onError);
			m_socket.on("pping", onPing);
			// Reconnection is switched on explicitly, and the manager's values are read back only
			// to be logged.
			Manager mgr = m_socket.io();
			mgr.reconnection(true);
			long timeout = mgr.timeout();
			int attempts = mgr.reconnectionAttempts();
			long delay = mgr.reconnectionDelay();
			Log.d(TAG, FORMAT.format(new Date())
					+ " GGG Before m_socket.connect, timeout="
					+ Long.toString(timeout) + " attempts="
					+ Long.toString(attempts) + " delay="
					+ Long.toString(delay));
			m_socket.connect();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	private String getSocketID() {
		return ("/#" + m_socket.id());
	}

	/**
	 * Entries whose uid matches this device are skipped, so with two players the other entry
	 * becomes the opponent; with more entries the last non-matching one would win.
	 */
	private void updatePlayer(String uniqueID, String name) {
		if (!uniqueID.equals(m_uniqueID)) {
			m_opponentName = name;
			m_opponentID = uniqueID;
		}
	}

	/**
	 * A null array yields an empty result, while any element that cannot be read as a boolean
	 * makes the whole result null instead of a partial array.
	 */
	private Boolean[] convertToArrayBoolean(JSONArray jsonArray) {
		try {
			ArrayList<Boolean> list = new ArrayList<Boolean>();
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					list.add(jsonArray.getBoolean(i));
				}
			}
			return list.toArray(new Boolean[0]);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same contract as the boolean version: null input gives an empty array, and any read failure
	 * gives null.
	 */
	private String[] convertToArrayString(JSONArray jsonArray) {
		try {
			ArrayList<String> list = new ArrayList<String>();
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					list.add(jsonArray.getString(i));
				}
			}
			return list.toArray(new String[0]);
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Expects exactly two player entries and otherwise does nothing. Because the server's order is
	 * not fixed, the uid decides which entry is this device's. Each subject index is scored both
	 * ways through scoreForWord, for example one correct word the other side lacks plus one shared
	 * correct word gives 15 + 5 = 20 for this device and 5 for the other. The two runnables are
	 * queued in order, so addMultiScores runs before the results dialog is built.
	 */
	void processRoundAnswers(PlayerResult[] results) {
		if (results.length != 2) { // should never happen... we hope
			return;
		}
		if (m_uniqueID.equals(results[0].m_uid)) {
			// it's me first in the array
			m_myResults = parseResults(results[0]);
			m_otherResults = parseResults(results[1]);
			// The opponent's name is refreshed from the results, in case it differs from what
			// startRound supplied.
			m_opponentName = results[1].m_name;
		} else {
			m_myResults = parseResults(results[1]);
			m_otherResults = parseResults(results[0]);
			m_opponentName = results[0].m_name;
		}
		m_myScoreThisTurn = 0;
		m_otherScoreThisTurn = 0;
		// Both lists come from parseResults, so they have the same length and the indexes line up
		// subject by subject.
		for (int i = 0; i < m_myResults.size(); i++) {
			ResultClass rcMine = m_myResults.get(i);
			ResultClass rcOther = m_otherResults.get(i);
			m_myScoreThisTurn += scoreForWord(rcMine, rcOther);
			m_otherScoreThisTurn += scoreForWord(rcOther, rcMine);
		}
		m_context.runOnUiThread(new Runnable() {
			public void run() {
				m_game.addMultiScores(m_myScoreThisTurn, m_otherScoreThisTurn);
			}
		});
		m_context.runOnUiThread(new Runnable() {
			public void run() {
				displayCurrentScores();
			}
		});
	}

	private void setState(int newState) {
		m_state = newState;
	}

	@Override
	public void onDestroy() {
		if (m_socket != null) {
			if (this.m_socket.connected()) {
				this.m_socket.disconnect();
			}
		}
	}

	@Override
	public String getOpponentName() {
		return m_opponentName;
	}

	/**
	 * Shows a fixed message with one OK button, and pressing it leads to showFinalMessage.
	 */
	void gameAborted() {
		KSDialog.showMessage(
				m_context,
				"השחקן השני עזב את המשחק",
				R.string.ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showFinalMessage(GAME_ABORTED);
					}
				}, 0, null, 0, null);
	}

	/**
	 * Passing true builds a new non-cancelable dialog on each call, and passing false dismisses
	 * and forgets it. Releasing the back key closes the socket, sets m_duringError so that later
	 * abort and error events stay silent, and returns to the menu. FLAG_NOT_TOUCH_MODAL lets
	 * touches outside the dialog reach the window behind it.
	 */
	private void showConnecting(boolean show) {
		if (show) {
			m_connectingDlg = new Dialog(m_context);
			m_connectingDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_connectingDlg.setContentView(R.layout.connecting);
			m_connectingDlg.setCancelable(false);
			m_connectingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_BACK)
							&& (event.getAction() == KeyEvent.ACTION_UP)) {
						dialog.dismiss();
						m_duringError = true;
						m_socket.close();
						m_socket = null;
						m_game.returnToMenu();

					}
					// Returning false leaves the key event to normal processing after the
					// handler's own work.
					return (false);
				}
			});

			Window window = m_connectingDlg.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.dimAmount = 0.65f;
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setAttributes(wlp);
			window.setFlags(
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			window.setGravity(Gravity.CENTER);
			m_connectingDlg.show();
		} else {
			// Failures while dismissing are swallowed, and the finally block clears the field
			// regardless, so the next show starts from null.
			try {
				if (m_connectingDlg != null) {
					if (m_connectingDlg.isShowing()) {
						m_connectingDlg.dismiss();
					}
				}
			} catch (Exception e) {
			} finally {
				m_connectingDlg = null;
			}
		}
	}

	/**
	 * Acts only while the wait dialog is showing and a game ID is known. It shows the ID and, only
	 * for the side that created the game (onGameCreated passes true, onGameJoined false), shows an
	 * invite button that opens the share sheet.
	 */
	void updateWaitForOpponentToConnect(boolean isInviter) {
		if (m_waitForOpponentToConnectDlg != null) {
			if (m_waitForOpponentToConnectDlg.isShowing()) {
				if (m_gameID.length() > 0) {
					TextView tvGameID = (TextView) m_waitForOpponentToConnectDlg
							.findViewById(R.id.gameID_txt);
					tvGameID.setVisibility(View.VISIBLE);
					tvGameID.setText(m_gameID);
					View invView = m_waitForOpponentToConnectDlg.findViewById(R.id.invite_friend_but);
					if (isInviter) {
						invView.setVisibility(View.VISIBLE);
						invView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								shareThisGame();
							}
						});

					} else {
						invView.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Shown right after connecting. When a specific game was requested the ID is already known and
	 * displayed here; otherwise updateWaitForOpponentToConnect fills it in once the server sends
	 * it.
	 */
	void waitForOpponentToConnect() {

		m_waitForOpponentToConnectDlg = new Dialog(m_context);
		m_waitForOpponentToConnectDlg
				.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_waitForOpponentToConnectDlg.setContentView(R.layout.wait_for_opponent);
		m_waitForOpponentToConnectDlg.setCancelable(false);
		m_waitForOpponentToConnectDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& (event.getAction() == KeyEvent.ACTION_UP)) {
					dialog.dismiss();
					m_duringError = true;
					if (m_socket != null) {
						m_socket.close();
						m_socket = null;
					}
					m_game.returnToMenu();

				}
				return (false);
			}
		});
		if (m_gameID.length() > 0) {
			TextView tvGameID = (TextView) m_waitForOpponentToConnectDlg
					.findViewById(R.id.gameID_txt);
			tvGameID.setVisibility(View.VISIBLE);
			tvGameID.setText(m_gameID);
		}
		Window window = m_waitForOpponentToConnectDlg.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.dimAmount = 0.7f;
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setAttributes(wlp);
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.setGravity(Gravity.CENTER);
		m_waitForOpponentToConnectDlg.show();
	}

	/**
	 * Reuses m_waitForOpponentToConnectDlg, so the next startRound or closeAllDialogs dismisses
	 * this dialog too.
	 */
	void waitForOpponentToContinue() {

		m_waitForOpponentToConnectDlg = new Dialog(m_context);
		m_waitForOpponentToConnectDlg
				.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_waitForOpponentToConnectDlg
				.setContentView(R.layout.wait_opponent_continue);
		m_waitForOpponentToConnectDlg.setCancelable(false);
		m_waitForOpponentToConnectDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& (event.getAction() == KeyEvent.ACTION_UP)) {
					dialog.dismiss();
					m_duringError = true;
					m_socket.close();
					m_socket = null;
					m_game.returnToMenu();
				}
				return (false);
			}
		});

		Window window = m_waitForOpponentToConnectDlg.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.dimAmount = 0.7f;
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setAttributes(wlp);
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.setGravity(Gravity.CENTER);
		m_waitForOpponentToConnectDlg.show();
	}

	/**
	 * Called from onStartRound on the UI thread; it clears any waiting dialog, then the host picks
	 * the letter while the other side is told to wait for it.
	 */
	private void selectLetter(boolean myTurn) {
		closeAllDialogs();
		if (myTurn) {
			setState(STATE_SELECT_LETTER);
			m_game.selectLetter();
		} else {
			setState(STATE_WAITING_FOR_LETTER);
			m_game.waitForLetter();
		}
	}

	/**
	 * selectedByMe true means we chose the letter and it goes to the server. false means the other
	 * side chose it and it is only shown. Both lead to STATE_DURING_ROUND.
	 */
	@Override
	public void letterSelected(char letter, boolean selectedByMe) {
		if (!selectedByMe) {
			m_game.letterSelectedByOther(letter);
		} else {
			// The letter goes out only if the socket is connected; otherwise it is dropped, yet
			// the state below still moves to DURING_ROUND.
			sendLetterSelected(letter);
		}
		setState(STATE_DURING_ROUND);
	}

	@Override
	public void meFinished(String[] words, Boolean[] corrects, String[] subjects) {
		Log.d(TAG, "meFinished, state=" + m_state);
		setState(STATE_FINISHED_ROUND);
		sendRoundFinished(words, corrects, subjects);
	}

	/**
	 * Called when the server announces the round is over while this player is still answering; it
	 * tells the game to end the user's round.
	 */
	private void finishRound() {
		m_context.runOnUiThread(new Runnable() {
			public void run() {
				m_game.userFinished(false);
			}
		});
	}

	/**
	 * A wrong or missing answer earns 0; a correct answer earns 15 if the other side's is wrong,
	 * 10 if both are correct with different words, and 5 if both wrote the same word. Words are
	 * compared with exact, case-sensitive equals, so "Cat" and "cat" count as different and earn
	 * 10 each.
	 */
	private int scoreForWord(ResultClass rcMine, ResultClass rcOther) {
		int score = 0;
		if (rcMine.correct) {
			if (!rcOther.correct) {
				score = 15;
			} else if (!rcMine.word.equals(rcOther.word)) {
				score = 10;
			} else {
				score = 5; // half
			}
		}
		return score;
	}

	@SuppressWarnings("deprecation")
	private void displayCurrentScores() {
		int gamesLeft = m_game.getGamesLeft();
		final Dialog roundDlg = new Dialog(m_context,
				android.R.style.Theme_Translucent_NoTitleBar);

		roundDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

		roundDlg.setContentView(R.layout.round_dialog);

		Window window = roundDlg.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		wlp.dimAmount = 0.8f;
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setAttributes(wlp);

		roundDlg.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		TextView roundNo = (TextView) roundDlg.findViewById(R.id.round_num);

		roundNo.setText("משחק "
				+ Integer.toString(MainGame.NUM_GAMES - gamesLeft));
		roundNo.setTextColor(Color.GREEN);
		roundNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);

		TextView my_name = (TextView) roundDlg.findViewById(R.id.my_name);
		TextView other_name = (TextView) roundDlg.findViewById(R.id.other_name);
		my_name.setText(m_playerName);
		other_name.setText(m_opponentName);

		TextView my_scores = (TextView) roundDlg
				.findViewById(R.id.my_round_scores);
		TextView other_scores = (TextView) roundDlg
				.findViewById(R.id.other_round_scores);

		my_scores.setText(Integer.toString(m_myScoreThisTurn));
		other_scores.setText(Integer.toString(m_otherScoreThisTurn));

		LinearLayout subjects_col = (LinearLayout) roundDlg
				.findViewById(R.id.subjects_column);
		LinearLayout my_col = (LinearLayout) roundDlg
				.findViewById(R.id.my_column);
		LinearLayout other_col = (LinearLayout) roundDlg
				.findViewById(R.id.other_column);

		// Name headers go in first so they sit above the word rows, and the subjects column gets a
		// blank header of the same size so its rows line up with the word columns.
		TextView myNameHeader = new TextView(m_context);
		myNameHeader.setText(m_playerName);
		myNameHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		myNameHeader.setTextColor(Color.YELLOW);
		myNameHeader.setGravity(Gravity.CENTER_HORIZONTAL);

		my_col.addView(myNameHeader);

		TextView otherNameHeader = new TextView(m_context);
		otherNameHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		otherNameHeader.setText(m_opponentName);

		otherNameHeader.setTextColor(Color.YELLOW);
		otherNameHeader.setGravity(Gravity.CENTER_HORIZONTAL);

		other_col.addView(otherNameHeader);

		TextView subjectsHeader = new TextView(m_context);
		subjectsHeader.setText(" ");
		subjectsHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		subjects_col.addView(subjectsHeader);

		// Adds one row per subject to each of the three columns; the subject label comes from this
		// device's results, which share the same ACTIVE_SUBJECTS source as the opponent's.
		for (int i = 0; i < m_myResults.size(); i++) {
			ResultClass myResult = m_myResults.get(i);
			ResultClass otherResult = m_otherResults.get(i);
			TextView subjectView = new TextView(m_context);
			subjectView.setText(myResult.subject);
			subjectView.setSingleLine();
			subjectView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			subjectView.setTextColor(Color.YELLOW);

			TextView myWordView = new TextView(m_context);
			myWordView.setSingleLine();
			// A word of zero or one character is shown as a single space and left uncolored;
			// longer words are green when marked correct and red otherwise.
			if (myResult.word.length() > 1) {
				myWordView.setText(myResult.word);
				myWordView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				myWordView.setTextColor(myResult.correct ? Color.GREEN : Color.RED);
			} else {
				myWordView.setText(" ");
				myWordView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			}

			TextView otherWordView = new TextView(m_context);
			otherWordView.setSingleLine();
			if (otherResult.word.length() > 1) {
				otherWordView.setText(otherResult.word);
				otherWordView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				otherWordView.setTextColor(otherResult.correct ? Color.GREEN : Color.RED);
			} else {
				otherWordView.setText(" ");
				otherWordView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			}
			my_col.addView(myWordView);
			other_col.addView(otherWordView);

			subjects_col.addView(subjectView);
		}

		// The view with id btnCancel acts as the continue button; the dialog is dismissed before
		// continueForNextRound so that the next dialog does not open on top of it.
		View btnContinue = roundDlg.findViewById(R.id.btnCancel);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				roundDlg.dismiss();
				continueForNextRound();
			}
		});

		roundDlg.show();
	}

	/**
	 * When no games are left, it shows the final message and sends nothing to the server.
	 * Otherwise it marks READY, starts the round locally, and then asks the server for the next
	 * round.
	 */
	private void continueForNextRound() {
		if (m_game.getGamesLeft() == 0) {
			m_game.showMultiFinalMessage();
		} else {
			setState(STATE_READY);
			m_game.startNewRound();
			sendReadyForNextRoundRequest();
		}
	}

	@Override
	public void onResume() {
		synchronized (this) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	void showFinalMessage(boolean aborted) {
		m_game.showMultiFinalMessage();
	}

	/**
	 * Dismiss failures are ignored, and the field is always cleared afterward.
	 */
	private void closeAllDialogs() {
		try {
			if (m_waitForOpponentToConnectDlg != null) {
				if (m_waitForOpponentToConnectDlg.isShowing())
					m_waitForOpponentToConnectDlg.dismiss();
			}
		} catch (Exception e) {

		} finally {
			m_waitForOpponentToConnectDlg = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
	}

	/**
	 * Registers with the server only while the state is still NOT_CONNECTED, so later connects
	 * that follow an automatic reconnection only log. Registration is sent from the socket thread,
	 * before the UI runnable swaps the connecting dialog for the waiting one.
	 */
	private Emitter.Listener onConnect = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			if (m_state == STATE_NOT_CONNECTED) {
				Log.d(TAG, FORMAT.format(new Date())
						+ " GGG onConnect - m_state=STATE_NOT_CONNECTED");
				setState(STATE_INVITE_PENDING);
				sendRegisterPlayer();
				m_context.runOnUiThread(new Runnable() {
					public void run() {
						showConnecting(false);
						waitForOpponentToConnect();
					}
				});
			} else {
				Log.d(TAG, FORMAT.format(new Date())
						+ " GGG onConnect - m_state=" + Integer.toString(m_state)+" != STATE_NOT_CONNETED");
			}
		}
	};

	private Emitter.Listener onDisconnect = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.d(TAG, FORMAT.format(new Date()) + " GGG onDisconnect!");
		}
	};

	private Emitter.Listener onReconnect = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.d(TAG, FORMAT.format(new Date()) + " GGG onReconnect! :(");
			sendRegisterAfterReconnection();
		}
	};

	private Emitter.Listener onConnectError = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.d(TAG, FORMAT.format(new Date()) + " GGG onConnectError!");
		}
	};

	private void sendRegisterAfterReconnection() {

	}

	/**
	 * Reads gid and subj from the first event argument. A non-empty subj replaces the game's
	 * subject set, and true makes the invite button visible. A missing key throws a JSONException
	 * that is ignored, leaving the dialog unchanged.
	 */
	private Emitter.Listener onGameCreated = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.d(TAG, FORMAT.format(new Date()) + " GGG onGameCreated!!! :)");
			m_context.runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject jo = (JSONObject) args[0];
						m_gameID = jo.getString("gid");
						String subj = jo.getString("subj");
						if (subj.length() > 0) {
							m_game.setSubjects(subj);
						}
						updateWaitForOpponentToConnect(true);
					} catch (JSONException e1) {
					}
				}
			});
		}
	};

	/**
	 * Same handling as onGameCreated, except false hides the invite button, because this side
	 * joined an existing game.
	 */
	private Emitter.Listener onGameJoined = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.d(TAG, FORMAT.format(new Date()) + " GGG onGameJoined!!! :)");
			m_context.runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject jo = (JSONObject) args[0];
						m_gameID = jo.getString("gid");
						String subj = jo.getString("subj");
						if (subj.length() > 0) {
							m_game.setSubjects(subj);
						}
						updateWaitForOpponentToConnect(false);
					} catch (JSONException e1) {
					}
				}
			});
		}
	};

	/**
	 * Guarded by m_duringError so that only one dialog appears, and shown only while games remain;
	 * after the last game an abort produces no dialog. Pressing OK closes the socket and returns
	 * to the menu, and m_duringError stays true until the next initialize.
	 */
	private Emitter.Listener onGameAborted = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.d(TAG, FORMAT.format(new Date()) + " GGG onGameAborted");
			m_context.runOnUiThread(new Runnable() {
				public void run() {
					if (!m_duringError) {
						m_duringError = true;
						if (m_game.getGamesLeft() > 0) {
							KSDialog.showMessage(
									m_context,
									R.string.other_disconnected,
									R.string.ok_button,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (dialog != null) {
												dialog.dismiss();
											}
											if (m_socket != null) {
												m_socket.close();
											}
											m_socket = null;
											m_game.returnToMenu();
										}
									}, 0, null, 0, null);

						}
					}
				}
			});
		}
	};

	/**
	 * Answers the server's keep-alive with "ppong" and a fixed payload, but only while the socket
	 * exists and is connected; the reply is sent from the UI thread.
	 */
	private Emitter.Listener onPing = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.d(TAG, FORMAT.format(new Date()) + " GGG onPing...");
			m_context.runOnUiThread(new Runnable() {
				public void run() {
					if (m_socket != null && m_socket.connected()) {
						Log.d(TAG, FORMAT.format(new Date())
								+ " GGG Sending PONG!");
						m_socket.emit("ppong", "aaa"); // keep alive
					} else {
						Log.d(TAG, FORMAT.format(new Date())
								+ " GGG NOT SENDING PONG!");
					}
				}
			});
		}
	};

	/**
	 * Passes the "err" field of the payload to handleSrvError; a payload without that key is
	 * ignored.
	 */
	private Emitter.Listener onError = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.d(TAG, FORMAT.format(new Date()) + " GGG onError!!! ");
			m_context.runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject jo = (JSONObject) args[0];
						String err = jo.getString("err");
						handleSrvError(err);
					} catch (JSONException e1) {
					}
				}
			});

		}
	};

	/**
	 * Dismisses any waiting dialog, records the game ID and the opponent from the players list,
	 * and then hands the letter choice to this device only if hostUID equals m_uniqueID. For
	 * example, if hostUID matches, selectLetter(true) moves the state to SELECT_LETTER.
	 */
	private Emitter.Listener onStartRound = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			Log.d(TAG, FORMAT.format(new Date()) + "GGG onStartRound!!! :)");
			m_context.runOnUiThread(new Runnable() {
				public void run() {
					JSONObject jo = (JSONObject) args[0];
					// Only dismissed here; selectLetter then runs closeAllDialogs, which also
					// clears the field.
					if (m_waitForOpponentToConnectDlg != null && m_waitForOpponentToConnectDlg.isShowing()) {
						m_waitForOpponentToConnectDlg.dismiss();
					}
					try {
						String hostUID = jo.getString("hostUID");
						m_gameID = jo.getString("game");
						JSONArray ja = jo.getJSONArray("players");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject player = (JSONObject) ja.get(i);
							String sUid = player.getString("uid");
							String sName = player.getString("name");
							updatePlayer(sUid, sName);
						}
						boolean myTurn = hostUID.equals(m_uniqueID);
						selectLetter(myTurn);
					} catch (JSONException e1) {
					}
				}
			});
		}
	};
	
	/**
	 * Only the non-host acts, because the host already moved to DURING_ROUND in its own
	 * letterSelected call. A letter value that is not exactly one character is ignored.
	 */
	private Emitter.Listener onDuringRound = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			m_context.runOnUiThread(new Runnable() {
				public void run() {
					JSONObject jo = (JSONObject) args[0];
					try {
						String hostUID = jo.getString("hostUID");
						String letter = jo.getString("letter");
						if (letter.length() == 1) {
							boolean isHost = hostUID.equals(m_uniqueID);
							if (!isHost) {
								letterSelected(letter.charAt(0), isHost);
							}
						}
					} catch (JSONException e1) {
					}
				}
			});
		}
	};
	
	/**
	 * Acts only while still DURING_ROUND; a player who has already called meFinished is in
	 * FINISHED_ROUND, so the event is ignored for them.
	 */
	private Emitter.Listener onRoundFinished = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			m_context.runOnUiThread(new Runnable() {
				public void run() {
					if (m_state == STATE_DURING_ROUND) {
						finishRound();
					}
				}
			});
		}
	};

	/**
	 * Builds one PlayerResult per entry in "results". Any missing key abandons the whole event
	 * without scoring, while a bad element inside words or corrects leaves that array null.
	 */
	private Emitter.Listener onRoundAnswers = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			m_context.runOnUiThread(new Runnable() {
				public void run() {
					try {
						JSONObject jo = (JSONObject) args[0];
						JSONArray ja = jo.getJSONArray("results");
						int numResults = ja.length();
						List<PlayerResult> prList = new ArrayList<PlayerResult>();
						for (int i = 0; i < numResults; i++) {
							JSONObject player = ja.getJSONObject(i);
							PlayerResult pRes = new PlayerResult();
							pRes.m_uid = player.getString("uid");
							pRes.m_name = player.getString("name");
							pRes.m_time = player.getLong("time");
							pRes.m_round = player.getLong("round");
							pRes.m_words = convertToArrayString(player
									.getJSONArray("words"));
							pRes.m_corrects = convertToArrayBoolean(player
									.getJSONArray("corrects"));
							prList.add(pRes);

						}
						processRoundAnswers(prList.toArray(new PlayerResult[0]));
					} catch (JSONException e1) {
					}
				}
			});
		}
	};
	// Networking

	private void sendRegisterPlayer() {
		// accumulate on a fresh object behaves like put here, since each key is added once. The
		// payload is emitted as a JSON string, not an object, and it is sent from the socket
		// thread inside onConnect.
		JSONObject jo = new JSONObject();
		try {
			jo.accumulate("name", m_playerName);
			jo.accumulate("numberOfPlayers", 2);
			jo.accumulate("gid", m_gameID);
			jo.accumulate("isPrivate", m_isPrivateGame);
			jo.accumulate("uid", m_uniqueID);
			jo.accumulate("subj", m_subjects);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		m_socket.emit("registerPlayerAndPlay", jo.toString());
	}

	/**
	 * Silently dropped when the socket is missing or disconnected.
	 */
	private void sendLetterSelected(char letter) {
		JSONObject jo = new JSONObject();
		try {
			jo.accumulate("letter", Character.toString(letter));
			jo.accumulate("gid", m_gameID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (m_socket != null && m_socket.connected()) {
			m_socket.emit("letterSelected", jo.toString());
		}
	}

	/**
	 * The time field is always 99, and words and corrects are sent in subject order as JSON
	 * arrays, again as a JSON string.
	 */
	private void sendRoundFinished(String[] myWords, Boolean[] corrects,
			String[] subjects) {
		JSONObject jo = new JSONObject();
		try {
			jo.accumulate("gid", m_gameID);
			jo.accumulate("uid", m_uniqueID);
			jo.accumulate("time", 99);
			jo.accumulate("words", new JSONArray(Arrays.asList(myWords)));
			jo.accumulate("corrects", new JSONArray(Arrays.asList(corrects)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (m_socket != null && m_socket.connected()) {
			m_socket.emit("finishedRound", jo.toString());
		}
	}

	/**
	 * The wait-to-continue dialog appears only when the request is actually emitted; when
	 * disconnected, neither happens.
	 */
	private void sendReadyForNextRoundRequest() {

		JSONObject jo = new JSONObject();
		try {
			jo.accumulate("gid", m_gameID);
			jo.accumulate("uid", m_uniqueID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (m_socket != null && m_socket.connected()) {
			m_socket.emit("ready4nextRound", jo.toString());
			waitForOpponentToContinue();
		}
	}

	/**
	 * One subject row of a player's round: the word, its subject label, and whether it was marked
	 * correct.
	 */
	private class ResultClass {
		String word;
		String subject;
		boolean correct;
	}

	/**
	 * Reads indexes 0 to SUBJECTS_LEN-1, so the words and corrects arrays must each hold at least
	 * that many entries, and corrects must contain no null values, because each one is unboxed to
	 * a boolean.
	 */
	ArrayList<ResultClass> parseResults(PlayerResult playerResult) {
		ArrayList<ResultClass> results = new ArrayList<ResultClass>();
		for (int i = 0; i < SUBJECTS_LEN; i++) {
			ResultClass res = new ResultClass();
			res.word = playerResult.m_words[i];
			res.subject = MainGame.ACTIVE_SUBJECTS.get(i);
			res.correct = playerResult.m_corrects[i];
			results.add(res);
		}
		return results;
	}

	/**
	 * Only code "101" is handled, and m_duringError keeps a second dialog from opening. Its OK
	 * handler closes the socket, returns to the menu and clears m_duringError, unlike the abort
	 * path, which leaves it set.
	 */
	private void handleSrvError(String err) {
		if (err.equals(ERR_GAME_NOT_FOUND)) {
			if (!m_duringError) {
				m_duringError = true;
				KSDialog.showMessage(
						m_context,
						"לא ניתן להתחבר למשחק המבוקש",
						R.string.ok_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (dialog != null) {
									dialog.dismiss();
								}
								if (m_socket != null) {
									m_socket.close();
								}
								m_socket = null;
								m_game.returnToMenu();
								m_duringError = false;
							}
						}, 0, null, 0, null);
			}
		}
	}

	/**
	 * Opens the system share sheet with plain text in which every "###" in the invitation resource
	 * is replaced by the current game ID, plus a fixed subject line.
	 */
	private void shareThisGame() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(
				Intent.EXTRA_TEXT,
				m_context.getResources().getString(R.string.invitation_text)
						.replace("###", m_gameID));
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "הזמנה לארץ עיר");
		sendIntent.setType("text/plain");
		m_context.startActivity(sendIntent);
	}
}// end class
