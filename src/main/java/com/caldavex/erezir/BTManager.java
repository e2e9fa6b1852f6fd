package com.caldavex.erezir;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class BTManager implements SocialManagerInterface {
	private BluetoothAdapter mBluetoothAdapter = null;
	private BTService mBTService = null;
	
    private boolean m_otherSideReadyForNextRound = false;
    
    // True when this side starts the turn by selecting the letter.
    private boolean m_meStart = false;
	private String m_playerName = "";
    private String m_opponentName = "";
    
    private int m_myScoreThisTurn = 0;
    private int m_otherScoreThisTurn = 0;
    private boolean m_meChecked = false;
    private boolean m_otherChecked = false;
    
	private Activity m_context;
	private SocialGameInterface m_game;
	private static BTManager instance = null;
	
	private static final String TAG = "ErezIr";

	private static final int MSG_TYPE_INVALID = -1;
	private static final int MSG_TYPE_FINISHED = 0;
	private static final int MSG_TYPE_CHECKED = 1;
	private static final int MSG_TYPE_GOT_CHECKED = 2;
	private static final int MSG_TYPE_WAITING_NEXT_ROUND = 3;
	private static final int MSG_TYPE_START_ROUND = 4;
	private static final int MSG_TYPE_LETTER_SELECTED = 5;
	
	static boolean result = false;

	private static final int REQUEST_CODE_INIT = 1337;

    // Request codes for activity results
    public static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int REQUEST_ENABLE_BT = 2;
	
    // The current state of the SM
	private int m_state = 0;	
    private static final int STATE_INVALID= -1;
    private static final int STATE_NOT_CONNECTED = 0;
	private static final int STATE_ENABLE_BT = 1;
	private static final int STATE_MY_SIDE_READY = 2;
    private static final int STATE_CONNECTED= 3;    // both sides are ready
    private static final int STATE_WAITING_FOR_FRIENDS = 4;
    private static final int STATE_FIND_FRIENDS = 5;
    private static final int STATE_SELECT_LETTER = 6;
    private static final int STATE_START_ROUND = 7;
    private static final int STATE_WAIT_FOR_LETTER = 8;
    private static final int STATE_FINISHED_ROUND = 9;
    private static final int STATE_CHECKING_RESULTS = 10;
    private static final int STATE_END_ROUND = 11;
    private static final int STATE_BEFORE_NEXT_ROUND = 12;
    private static final int STATE_OTHER_FINISHED_ROUND = 13;
    private static final int STATE_WAIT_FOR_OPPONENT = 14;
    

	public BTManager(Activity context) {
		setContext(context);
	}

	
    /**
     * A single instance outlives activities. A later call rebinds it to the new activity instead
     * of creating a new connection.
     */
    public static BTManager getBTInstance(Activity context) {
    	if (BTManager.instance == null)
    	{
    		BTManager.instance = new BTManager(context);
    	}
    	else {
    		BTManager.instance.setContext(context);
    	}

    	return BTManager.instance;
    }
	
	/**
	 * Set the context.
	 * @param context
	 */
	private void setContext(Activity context)
	{
		m_context = context;
		// The activity passed in must be a MainGame, or this cast throws a ClassCastException.
		m_game = (MainGame) context;
	}
    
	private String getStr(int id)
	{
		return m_context.getResources().getString(id);
	}
	
    @Override
    public boolean initialize(String playerName, String gameID) {
    	
    	Log.e(TAG, "BTManager::initialize1");
    	// The flags and the old wait dialog are reset so that a new session does not inherit state
    	// from a previous game.
    	m_state = STATE_NOT_CONNECTED;
        m_otherChecked = m_meChecked = false;
        m_waitForOpponentDlg = null;
    	m_playerName = playerName;    	   	
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Log.e(TAG, "BTManager::initialize2");
		if (mBluetoothAdapter == null) 
		{
			Log.e(TAG, "BTManager::initialize3");
			Toast.makeText(m_context, "לא נמצא חיבור בלוטות'", Toast.LENGTH_LONG).show();
			m_game.returnToMenu();
			return false;
		}
		startPlayWithFriends();   	
		
		Log.e(TAG, "BTManager::initialize4");
		AlertDialog dlg = new AlertDialog.Builder(m_context).create();
    	dlg.setTitle(R.string.connect_method);
    	dlg.setMessage(getStr(R.string.connect_question));
    	dlg.setButton(DialogInterface.BUTTON_POSITIVE, getStr(R.string.host_here), new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
        	startHosting();
        	}}); 
    	dlg.setButton(DialogInterface.BUTTON_NEUTRAL, getStr(R.string.connect_others), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
    			startFindFriends();
            	}}); 
    	dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getStr(R.string.return_to_menu), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
                m_game.returnToMenu();
        	}}); 
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
        	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && (!event.isCanceled()) && 
        			(m_game != null)) {
        			m_game.returnToMenu();
        			return true;		
        		}
        		return false;
        	}
        });
        Log.e(TAG, "BTManager::initialize5");
        dlg.show();
        return true;
    }
    
	
	@Override
	public void onDestroy() {
		Log.e(TAG, "BTManager::onDestroy1");		
		// The service is stopped only when one was created. Without a Bluetooth adapter it never
		// is.
		if (mBTService != null) {
			mBTService.stop();
			Log.e(TAG, "BTManager::onDestroy2");
		}
	}

	/**
	 * Return the opponent's name.
	 */
	@Override
	public String getOpponentName() {
		return m_opponentName;
	}

	private void startPlayWithFriends() {
    	Log.e(TAG, "BTManager::startPlayWithFriends1");
    	m_state = STATE_ENABLE_BT;
        if (!mBluetoothAdapter.isEnabled()) {
        	// If BT is not on, request that it be enabled.
            // startGame() will then be called during onActivityResult
        	Log.e(TAG, "BTManager::startPlayWithFriends2");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            m_context.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, set up the service
        } else {
        	Log.e(TAG, "BTManager::startPlayWithFriends3");
            if (mBTService == null) {
            	Log.e(TAG, "BTManager::startPlayWithFriends4");
            	startGame();
            }
            else {
        		Log.e(TAG, "BTManager::startPlayWithFriends5");
            	// When a service already exists it is replaced, and m_state stays STATE_ENABLE_BT.
            	mBTService = new BTService(m_context, mHandler);
        		Log.e(TAG, "BTManager::startPlayWithFriends6"); 
            }
        }
	}
	
	private void startGame() {
    	m_state = STATE_MY_SIDE_READY;	
        mBTService = new BTService(m_context, mHandler);
	}
    
    
	void startHosting() {
    	if (ContextCompat.checkSelfPermission(m_context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
    		// An explanation is shown first, and the system permission request follows only after
    		// the user presses OK.
    		KSDialog.showMessage(m_context,
    				R.string.location_permission_msg,
    				R.string.ok_button,
    				new DialogInterface.OnClickListener() {
    			        @Override
    			        public void onClick(DialogInterface dialog, int which) {
    			        	requestPermission(COARSE_PERMISSION_FOR_HOST_REQUEST_CODE);
    			        }
    				},
    				0,
    				null,
    				0,
    				null);
    	} else {
        	startHostingContinued();
    	}
	}
    
	void startHostingContinued() {
    	m_state = STATE_WAITING_FOR_FRIENDS;
        // Ensure this device is discoverable by others
        ensureDiscoverable();
        // m_state must already be set, because the dialog text is chosen from it.
        waitForOpponent(true);
	}
    
    private Dialog m_waitForOpponentDlg;
    void waitForOpponent(boolean wait) {
    	if (wait) {
    		m_waitForOpponentDlg = new Dialog(m_context);
    		m_waitForOpponentDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		m_waitForOpponentDlg.setContentView(R.layout.wait_for_opponent_bt);
    		TextView waitText = (TextView) m_waitForOpponentDlg.findViewById(R.id.wait_for_opponents_txt_id);
    		// In any other state the layout's default text is kept.
    		switch (m_state) {
    		case STATE_WAITING_FOR_FRIENDS:
    			waitText.setText(R.string.wait_for_opponents);
    			break;
    		case STATE_WAIT_FOR_OPPONENT:
        		waitText.setText(R.string.wait_opponent_cont);
        		break;    			
    		}
    		Window window = m_waitForOpponentDlg.getWindow();
    		window.setFlags(WindowManager.LayoutParams.DIM_AMOUNT_CHANGED, WindowManager.LayoutParams.DIM_AMOUNT_CHANGED);
   			// The backdrop is left undimmed while waiting.
   			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
   			window.setGravity(Gravity.CENTER);
   			m_waitForOpponentDlg.show();
    	} else {
    		if (m_waitForOpponentDlg != null) {
    			m_waitForOpponentDlg.dismiss();
    			m_waitForOpponentDlg = null;
    		}
    	}
    }
    
	//send a message from me.
    // a. set a message with the letter selected.
    // b. after all is finished, send the checked words as a starter for opponent check.
    
    /**
     * Start the letter selection: select it myself or wait for the opponent's letter.
     */
    private void selectLetter() {
    	waitForOpponent(false);
    	if (m_meStart) {
    		m_state = STATE_SELECT_LETTER;
    		m_game.selectLetter();
    	} else {
    		m_state = STATE_WAIT_FOR_LETTER;
    		m_game.waitForLetter();
    	}
    }
    
    /**
     * Letter was selected by me or opponent (if !local)
     */
    @Override
	public void letterSelected(char letter, boolean local) {
    	if (!local) {
    		m_game.letterSelectedByOther(letter);
    	}
        else {
            String message = "Letter:" + Character.toString(letter);
            sendMessage(message);	// To opponent
        }
    	m_state = STATE_START_ROUND;
    }
    
    private static final int COARSE_PERMISSION_FOR_FIND_REQUEST_CODE = 1338;
    private static final int COARSE_PERMISSION_FOR_HOST_REQUEST_CODE = 1339;
    
    /**
     * Launch the BTDeviceListActivity to see devices and do scan
     */
    private void startFindFriends() {
    	m_state = STATE_FIND_FRIENDS;
        if (ContextCompat.checkSelfPermission(m_context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        	KSDialog.showMessage(m_context,
    				R.string.location_permission_msg,
    				R.string.ok_button,
    				new DialogInterface.OnClickListener() {
    			        @Override
    			        public void onClick(DialogInterface dialog, int which) {
    			        	requestPermission(COARSE_PERMISSION_FOR_FIND_REQUEST_CODE);
    			        }
    				},
    				0,
    				null,
    				0,
    				null);
        } else {
        	startFindDevice();
        }
    }
    
    private void startFindDevice() {
        Intent serverIntent = new Intent(m_context, BTDeviceListActivity.class);
        m_context.startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }
    
    private void requestPermission(int requestCode) {
        ActivityCompat.requestPermissions(
                m_context,
                new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                requestCode);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Both codes continue the flow without looking at the grant results.
		switch (requestCode) {
		case COARSE_PERMISSION_FOR_FIND_REQUEST_CODE:
			startFindDevice();
			break;
		case COARSE_PERMISSION_FOR_HOST_REQUEST_CODE:
			startHostingContinued();
			break;			
		}
	}

    // The Handler that gets information back from the BTService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                case BTService.STATE_CONNECTED:
                	// The previous state tells which side this is: only the side that went looking for
                	// a device was in STATE_FIND_FRIENDS.
                	int prevState = m_state;
                	m_state = STATE_CONNECTED;
                	if (prevState == STATE_FIND_FRIENDS) {
                		// I am the second party (not the server).
                		// The host starts the first turn.
                		m_meStart = false;
                		selectLetter();
                	} else {
                		// The host always starts the first turn. startNewRound() then flips
                		// m_meStart on both sides, so the two sides stay opposite.
                		m_meStart = true;
                		selectLetter();                		
                	}
                    break;
                case BTService.STATE_LISTEN:
                case BTService.STATE_NONE:
                	m_state = STATE_NOT_CONNECTED;
    				Toast.makeText(m_context, "לא מחובר", Toast.LENGTH_SHORT).show();
                    break;
                }
                break;
            case MESSAGE_WRITE:
                synchronized (this) {
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                }
                break;
            case MESSAGE_READ:
                synchronized (this) {
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                	messageReceived(readMessage);
                }
                break;
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(m_context, "Connected to "
                               + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_TOAST:
                Toast.makeText(m_context, msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    
    @Override
    public void meFinished(String [] words, Boolean [] corrects, String [] subjects) {
    	int numCorrect = 0;
    	String str = "";
    	// Exactly 8 entries are encoded, so all three arrays must hold at least 8 items. With two
    	// correct answers the result looks like "[2]$subject@+word$subject@-word..." with eight
    	// $-entries.
    	for (int i = 0; i < 8 ; i++) {
    		String correctStr = "-";
    		if (corrects[i]) {
    			correctStr = "+";
    			numCorrect++;
    		}
    		str = str + "$" + subjects[i] + "@" + correctStr + words[i];
    	}
    	str = "[" + numCorrect + "]" + str;
    	meFinished(str);
    }
    
    /**
     * Finished all words. sends the message to the other side.
     */
    public void meFinished(String str) {
    	Log.d(TAG, "meFinished, state=" + m_state);
    	m_state = STATE_FINISHED_ROUND;
        // The full message becomes "Finished:" + name + "[n]$...". handleCheckResults() takes the
        // name from between the first ':' and the first '[', so a player name must not contain
        // '['.
        String message = "Finished:" + m_playerName + str;
        sendMessage(message);	//send all finished words to other side.
    }

    /**
     * other side has finished. check results with him.
     * @param str
     */
    private void otherFinished(String str) {
    	m_game.userFinished(false);	// prevent further changes
    	m_state = STATE_OTHER_FINISHED_ROUND;	
    	handleCheckResults(str);
    }
    

    private class ResultClass { 
    	boolean correct;
    	String word;
    	String subject;
    }
    
    ArrayList<ResultClass> m_otherResults;
    ArrayList< ResultClass> m_myResults;
    ArrayList< ResultClass> convertToResults(String resultsStr) {
    	ArrayList<ResultClass> results = new ArrayList <ResultClass>();
    	TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('$');
    	splitter.setString(resultsStr);
    	boolean firstEntry = true;
    	for (String str : splitter) {
    		// The first piece is the header before the first '$' (e.g. "Finished:Name[3]"), which
    		// holds no word and is skipped.
    		if (firstEntry) {
    			firstEntry = false;
    		} else {
	    		// Each entry has the form subject@<+|->word. For example, "animal@+dog" gives
	    		// subject "animal", correct true and word "dog". The character right after '@' is
	    		// the correctness mark.
	    		int atIndex = str.indexOf('@');
	    		char correctMark = str.charAt(atIndex + 1);
	    		String subject = str.substring(0, atIndex);
	    		String word = str.substring(atIndex + 2);
	    		ResultClass result = new ResultClass();
	    		result.word = word;
	    		result.subject = subject;
	    		result.correct = (correctMark == '+');
	    		results.add(result);
    		}
    	}
    	return results;
    }

    // Handle the scoring. mine scores 0 if wrong.
    // If I got a correct word and the other player did not - 15 points.
    // If both are correct with different words - 10 points, same word - 5 points.
    private int scoreForWord(ResultClass mine, ResultClass other) {
    	int score = 0;
    	if (mine.correct) {
    		if (!other.correct) { 
    			score = 15;
    		} else {
    			score = !mine.word.equals(other.word) ? 10 : 5;    					
    		}
    	}
    	return score;
    }
    
    // a. compare the opponent's results with mine and score both.
    // b. send a 'Checked' message to other player, so he can finish showing results dialog.
    // Message format: 
    // Finished:Name[numCorrect]$subject@+word$subject@-word...
    private void handleCheckResults(String str) {    	
    	m_otherResults = convertToResults(str);
    	m_myResults = convertToResults(m_game.getResultsStr());

    	// Calculate the scores per category   
    	m_myScoreThisTurn = 0;
    	m_otherScoreThisTurn = 0;
    	// Both lists are paired by index, so both sides must send their subjects in the same
    	// order. The opponent's list must be at least as long as mine.
    	for (int i = 0 ; i < m_myResults.size() ; i++ ) {
        	ResultClass myResult = m_myResults.get(i);  
        	ResultClass otherResult = m_otherResults.get(i);
        	// Each side is scored against the other by swapping the arguments. For example, mine
        	// correct and theirs wrong gives me 15 and them 0, and two equal correct words give 5
        	// each.
        	m_myScoreThisTurn += scoreForWord(myResult, otherResult); 
        	m_otherScoreThisTurn += scoreForWord(otherResult, myResult);
    	}
    	// The opponent's name lies between ':' and '['
    	int nameEnd = str.indexOf('[');
    	int nameStart = str.indexOf(':');	// get opponent's name
    	m_opponentName = str.substring(nameStart + 1, nameEnd);
    	m_game.addMultiScores(m_myScoreThisTurn, m_otherScoreThisTurn); // First update scores
    	// Marking the opponent as checked here means a later "Checked" from them completes the
    	// round in STATE_FINISHED_ROUND.
    	m_otherChecked = true;
        sendMessage("Checked");
    }
    
    private void ensureDiscoverable() {
        if (mBluetoothAdapter.getScanMode() !=
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Discoverability is requested for 300 seconds. The request is skipped when the device
            // is already discoverable.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            m_context.startActivity(discoverableIntent);
        }
    }

    // Name of the connected device
    private String mConnectedDeviceName = null;
    
    /**
     * Send a message.
     *
     * @param message  A string of text to send.
     */
    private void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        synchronized (this) {
        	Log.d(TAG, "sendMessage:" + message);
          
            // When not connected, the message is dropped with a toast and is never queued for
            // later.
            if (mBTService.getState() != BTService.STATE_CONNECTED) {
                Toast.makeText(m_context, "לא מחובר", Toast.LENGTH_SHORT).show();
                return;
            }

            // Check that there's actually something to send
            if (message.length() > 0) {
                // Get the message bytes and tell the BTService to write
                byte[] send = message.getBytes();
                mBTService.write(send);
                
            }                
        }
    }

    // Message types sent from the BTService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Key names received from the BTService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

	private int getMsgType(String msg)
	{
		int type = MSG_TYPE_INVALID;
    	// The order of these prefix tests matters: "Checkedd" also starts with "Checked", so it
    	// must be tested before the plain "Checked" branch or a combined message would be read as
    	// a bare check. "GotChecked" does not start with "Checked", so it is unaffected.
    	if (msg.startsWith("Finished")) {
    		type =  MSG_TYPE_FINISHED;
    	} else if (msg.startsWith("GotChecked")) {
    		type =  MSG_TYPE_GOT_CHECKED;
    	} else if (msg.startsWith("Checkedd")) {
    		type =  MSG_TYPE_FINISHED_CHECKED_COMBINED;  // Only the first entry is the critical part.
    																	//Change to Finished and proceed.
    	} else if (msg.startsWith("WaitingForNextRound")) {
    		type =  MSG_TYPE_WAITING_NEXT_ROUND;    
    	} else if (msg.startsWith("StartRound")) {
    		type =  MSG_TYPE_START_ROUND;
    	} else if (msg.startsWith("Letter")) {
    		type =  MSG_TYPE_LETTER_SELECTED;
    	} else if (msg.startsWith("Checked")) {
    		type =  MSG_TYPE_CHECKED;
    	}
    	Log.d(TAG, "MsgType=" + Integer.toString(type) + " State=" + Integer.toString(m_state));
        return type;
	}
	
    private static final int MSG_TYPE_FINISHED_CHECKED_COMBINED = 6;
	/**
	 * Handle a message from the other side according to the current state.
	 * 
	 * @param readMessage
	 */
	private void messageReceived(String readMessage) {
		synchronized (this) {
			Log.d(TAG, "messageReceived:" + readMessage);
			int msgType = getMsgType(readMessage);
			
			
			// A combined message is handled in two passes. The recursive call first processes it
			// as a "Finished" message, which can change m_state. Processing then continues as a
			// "Checked" message, dispatched on the possibly updated state.
			if (msgType == MSG_TYPE_FINISHED_CHECKED_COMBINED) {
				messageReceived(readMessage.replace("Checkedd", "Finished"));
				msgType = MSG_TYPE_CHECKED;
			}
            switch (m_state)
            {
        	case STATE_WAIT_FOR_LETTER: // I am waiting for opponent to select letter.
        		if (msgType == MSG_TYPE_LETTER_SELECTED) {
        			// "Letter:" is 7 characters long, so index 7 is the letter sent by
        			// letterSelected(). For example, "Letter:x" is 8 characters long and yields
        			// 'x'.
        			letterSelected(readMessage.charAt(7), false);	// index 7 (out of 8)
        		}
        		break;
        	case STATE_START_ROUND:
            	if (msgType == MSG_TYPE_FINISHED) {
            		otherFinished(readMessage);	//opponent has finished first.
            	}
        		break;
        	case STATE_FINISHED_ROUND:
        		if (m_meChecked && m_otherChecked) {
        			break;	// ignore it. We are waiting for a user reaction and already finished the round.
        		}
        		if (!m_meChecked) {
            		if (msgType == MSG_TYPE_CHECKED) {
            			m_meChecked = true;
            			sendMessage("GotChecked");
            			if (m_meChecked && m_otherChecked) {
            				endRound(readMessage);
            			}
            			break;
            		}
        		}
        		
        		// I am the sender so I handle the check which should contain finished of opponent.
        		if (msgType == MSG_TYPE_FINISHED) {
        			handleCheckResults(readMessage);
        			endRound("");
        			break;
        		}
        		break;
        	case STATE_END_ROUND:    
        		// Any message other than a late "GotChecked" or "Checked" (both sides finished at
        		// once), such as "WaitingForNextRound" or "StartRound", means the opponent has left
        		// the score dialog.
        		if (msgType != MSG_TYPE_GOT_CHECKED && msgType != MSG_TYPE_CHECKED) {
            		m_otherSideReadyForNextRound = true;
        		} 
        		break;    			
        	case STATE_OTHER_FINISHED_ROUND: {    				        			
        		if (msgType == MSG_TYPE_GOT_CHECKED) {
    				m_state = STATE_FINISHED_ROUND;
    				String str = m_game.getResultsStr();
    				sendMessage("Finished:" + m_playerName + str);
        		} 
        		} break;
        	case STATE_WAIT_FOR_OPPONENT: { 
        		if (msgType == MSG_TYPE_START_ROUND) {
        			startNewRound(readMessage);
        		}
        		} break;
            }
		}
	}

    /**
     * Show intermediate score to the user and ask to start new round.
     */
    private void displayCurrentScores() {
    	int gamesLeft = m_game.getGamesLeft();
    	Dialog dialog = new Dialog(m_context, android.R.style.Theme_Translucent_NoTitleBar);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.round_dialog);
    	
    	Window window = dialog.getWindow();  
    	WindowManager.LayoutParams wlp = window.getAttributes();
	
    	wlp.gravity = Gravity.CENTER;          
    	wlp.dimAmount=0.8f;
    	window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    	window.setAttributes(wlp);
    	
    	dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    	
    	TextView roundNum = (TextView) dialog.findViewById(R.id.round_num);
    	// The round shown counts games already played. For example, with NUM_GAMES 10 and 3 games
    	// left it shows 7.
    	roundNum.setText("משחק " + Integer.toString(MainGame.NUM_GAMES - gamesLeft));
    	roundNum.setTextColor(Color.GREEN);
    	roundNum.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
    	
    	TextView myName = (TextView) dialog.findViewById(R.id.my_name);
    	TextView otherName = (TextView) dialog.findViewById(R.id.other_name);
    	myName.setText(m_playerName);
    	otherName.setText(m_opponentName);
    	
    	TextView myScores = (TextView) dialog.findViewById(R.id.my_round_scores);
    	TextView otherScores = (TextView) dialog.findViewById(R.id.other_round_scores);
    	myScores.setText(Integer.toString(m_myScoreThisTurn));
    	otherScores.setText(Integer.toString(m_otherScoreThisTurn));
    	
    	LinearLayout subjectsColumn = (LinearLayout) dialog.findViewById(R.id.subjects_column);
    	LinearLayout myColumn = (LinearLayout) dialog.findViewById(R.id.my_column);
    	LinearLayout otherColumn = (LinearLayout) dialog.findViewById(R.id.other_column);
    	
    	TextView tempMyName = new TextView(m_context);
    	tempMyName.setText(m_playerName);
    	tempMyName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
    	tempMyName.setTextColor(Color.YELLOW);
    	tempMyName.setGravity(Gravity.CENTER_HORIZONTAL);
    	myColumn.addView(tempMyName);
    	TextView tempOtherName = new TextView(m_context);
    	tempOtherName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);    	
    	tempOtherName.setText(m_opponentName);
    	tempOtherName.setTextColor(Color.YELLOW);
    	tempOtherName.setGravity(Gravity.CENTER_HORIZONTAL);
    	otherColumn.addView(tempOtherName);
    	// The blank header cell in the subjects column lines up with the two name headers.
    	TextView tempSub = new TextView(m_context);
    	tempSub.setText(" ");
    	tempSub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);    	
    	subjectsColumn.addView(tempSub);
    	for (int i = 0 ; i < m_myResults.size() ; i++ ) {
        	ResultClass myResult = m_myResults.get(i);  
        	ResultClass otherResult = m_otherResults.get(i);
        	
        	// Subject
       		TextView subject = new TextView(m_context);
       		subject.setText(myResult.subject);
       		float txtSizeInDip = 18;
       		subject.setTextSize(TypedValue.COMPLEX_UNIT_DIP, txtSizeInDip);
       		subject.setTextColor(Color.YELLOW);

       		// My 
       		TextView me = new TextView(m_context);
       		// A word of length 0 or 1 is shown as a blank. Every row still gets a view in all
       		// three columns, so the rows stay aligned.
       		if (myResult.word.length() > 1) { // empty string was filled automatically
       			me.setText(myResult.word);
       			me.setTextSize(TypedValue.COMPLEX_UNIT_DIP, txtSizeInDip);
       			me.setTextColor(myResult.correct ? Color.GREEN : Color.RED);
       		} else {
       			me.setText(" ");	// Keep real estate!
       			me.setTextSize(TypedValue.COMPLEX_UNIT_DIP, txtSizeInDip);       			   			
       		}
       		
       		// Other
       		TextView other = new TextView(m_context);
       		if (otherResult.word.length() > 1) {
       			other.setText(otherResult.word);
       			other.setTextSize(TypedValue.COMPLEX_UNIT_DIP, txtSizeInDip);
       			other.setTextColor(otherResult.correct ? Color.GREEN : Color.RED);
       		} else {
       			other.setText(" ");	// Keep real estate!
       			other.setTextSize(TypedValue.COMPLEX_UNIT_DIP, txtSizeInDip);       			   			
       		}
       		
       		myColumn.addView(me);
       		otherColumn.addView(other);
       		subjectsColumn.addView(subject);
    	}
    	
        View btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
        	dialog.dismiss();
        	continueForNextRound();
          }
        });    
    	
        dialog.show();

    }

    /**
     * After displaying the current scores, let the user decide what to do
     */
    private void continueForNextRound() {
    	// After the last game the final message is shown and no further message is sent to the
    	// opponent.
    	if (m_game.getGamesLeft() == 0) {
    		m_game.showMultiFinalMessage();
    	} else if (m_otherSideReadyForNextRound) {
			m_state = STATE_BEFORE_NEXT_ROUND;
    		sendMessage("StartRound");
    		startNewRound("");
    	} else {
    		// Put in connect screen after round and wait for other party to continue
    		m_state = STATE_WAIT_FOR_OPPONENT;
    		sendMessage("WaitingForNextRound");
    		waitForOpponent(true);
    	}
    }
    
    // Start a new round; the starting side alternates between rounds.
    private void startNewRound(String str) {
    	// The flags and the turn order change only if the game agrees to start another round.
    	if (m_game.startNewRound()) {
    		m_otherSideReadyForNextRound = false;	// Reset till next round.
    		// Both check flags must be cleared, or the STATE_FINISHED_ROUND handling would treat
    		// the next round as already checked.
    		m_otherChecked = m_meChecked = false;	// Reset till next ROUND word finish.
    		m_meStart = !m_meStart;
    		selectLetter();
    	}    		
    }
    
    // Decide what to do next.
    private void endRound(String str) {
        m_state = STATE_END_ROUND;
        displayCurrentScores();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // A cancelled device pick ends the multiplayer session and returns to the menu.
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras()
                                     .getString(BTDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                // Get the BLuetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                // Attempt to connect to the device
                mBTService.connect(device);
                
            } else if (resultCode == Activity.RESULT_CANCELED) {
            	m_game.returnToMenu();
            }
                break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a session
                startGame();
            } else {
                // User did not enable Bluetooth or an error occurred
                Toast.makeText(m_context, "בלוטות' לא מאופשר.\nלא ניתן להמשיך!", Toast.LENGTH_SHORT).show();
                m_game.returnToMenu();
            }
        }		
	}
	
	private void handleBTProblem() {		
		AlertDialog dlg = new AlertDialog.Builder(m_context).create();
		dlg.setTitle(R.string.bt_problem);
		dlg.setMessage(getStr(R.string.bt_problem_found));
		dlg.setButton(DialogInterface.BUTTON_POSITIVE, getStr(R.string.bt_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Choosing yes also turns Bluetooth off before returning to the menu.
				mBluetoothAdapter.disable();	// Close bluetooth
				m_game.returnToMenu();
			}
		});
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getStr(R.string.bt_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				m_game.returnToMenu();
			}
		});
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && (!event.isCanceled()) && (m_game != null) ) {
					m_game.returnToMenu();
					return true;		
				}
				return false;
			}
		});
		dlg.show();
	}
	
    @Override
    public synchronized void onResume() {
		Log.e(TAG, "BTManager::onResume1");
		Log.e(TAG, "BTManager::onResume2");
        if (mBTService != null) {
        	Log.e(TAG, "BTManager::onResume3");
            // Only if the service state is none, do we know that we haven't started already
            if (mBTService.getState() == BTService.STATE_NONE) {
            	Log.e(TAG, "BTManager::onResume4");
            	// Start the Bluetooth services
            	boolean started = mBTService.start();
            	Log.e(TAG, "BTManager::onResume5");
            	if (!started) {
            		Log.e(TAG, "BTManager::onResume6");
            		handleBTProblem();
            		Log.e(TAG, "BTManager::onResume7");
            	}
            }
        }
    }
    
    @Override
    public void initUI() {
    }
}
