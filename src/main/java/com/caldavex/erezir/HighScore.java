package com.caldavex.erezir;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the stored high scores in two tabs: one table per level for the solo game, and one shared
 * table for games with friends. The score tables are static, so the static add methods can update
 * them without this activity running.
 */
public class HighScore extends Activity {
	
	/**
	 * Both tables live in this one preferences file. Friends keys carry an extra "f" prefix so
	 * they never collide with the per-level keys.
	 */
	static final String	SCORE_STORE		= "erezir_score";
	/**
	 * Level titles in level-index order. The length must stay equal to NUM_LEVELS, because
	 * updateTable indexes this array up to NUM_LEVELS - 1.
	 */
	static final String[] levels = {"אימון", "קל", "ביניוני", "קשה", "אקסטרים"};
	static final int NUM_PLACES = 5;
	static final int FRIENDS_NUM_PLACES = 10;
	static final int NUM_LEVELS = 5;
	static final String SELECT_TAB_KEY = "prefered_tab";
	static final String SELECT_TAB = "select_tab";
	static final int TIME_TAB = 0;
	static final int FRIENDS_TAB = 1;
	
	private SharedPreferences preferences;
	private boolean m_tabsInitialized = false;
	
	boolean ads = false;
	
	private double m_Xfactor = 1;
	private double m_Yfactor = 1;
	private double m_XRfactor = 1;
	private double m_YRfactor = 1;
	private int indexSize = 30;			// index size
	private int scoreSize = 26;
	private int regularSize = 26;
	private int smallSize = 18;
	private int smallerSize = 14;
	
	/**
	 * Each level has five high scores. The level is defined by the index.
	 */
	private static ScoreData[][] scores = new ScoreData[NUM_LEVELS][];
	/**
	 * Stays null until readFriendsScore runs; updateFriendsTable and addToMultiScores dereference
	 * it.
	 */
	private static ScoreData[] friendsScores;		// 10 scores of a multi player matches 
	
	// Track and assign ids dynamically
	private static int sNextGeneratedId = 1111;
	
	/**
	 * Standard Android call.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeScaling();
		init();
	}
	
	/**
	 * Builds the UI, reads the stored scores and fills both tables.
	 */
	private void init() {
	    // The layout must be set before the tables are filled, because both update methods look up
	    // their containers by id.
	    startUI();
	    // The reads must come before the updates: the rows of scores are created only by
	    // readScore, and updateTable indexes into them.
	    readScore(this);			// fill local class scores
	    readFriendsScore(this);
	    updateTable();
	    updateFriendsTable();
	}
	
	/**
	 * Sets the layout, the accept button and the tabs.
	 */
	private void startUI() {
		if (!m_tabsInitialized) {
			setContentView(R.layout.highscore);
			findViewById(R.id.accept).setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					setResult(1, null);
					finish();
				}
			});
			
			TabHost tabs=(TabHost) findViewById(R.id.TabHost01);
			tabs.setup();
			
			TabHost.TabSpec spec = tabs.newTabSpec("tag0");
			spec.setContent(R.id.ScrollView_timegame);
			spec.setIndicator("משחק עצמי");
			tabs.addTab(spec);
		
			TabHost.TabSpec spec_fr = tabs.newTabSpec("tag1");
			spec_fr.setContent(R.id.ScrollView_friendsgame);
			spec_fr.setIndicator("משחק עם חברים");
			tabs.addTab(spec_fr);
			// apply color to tabs
			int[] tabColors = new int[]{Color.GREEN, Color.rgb(255, 50, 0)};
			// The bound of 2 matches the two tabs added above and the two entries of tabColors.
			for (int i = 0; i < 2; i++){
			    TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			    tv.setTextColor(tabColors[i]);
			    tv.setTextSize(20);
			}
			
			// The starting tab comes from sPreferredTab, which the add methods set to the list most
			// recently written.
			tabs.setCurrentTab(getPreferredTab());
			
		}
	}
	
	/**
	 * Fill the table according to the ranking of the player.
	 */
	private void updateFriendsTable() {
		
		ViewGroup scoreboard_friendsgame = (ViewGroup) findViewById(R.id.scoreboard_friendsgame);
	    if (null == scoreboard_friendsgame) {
	    	return;
	    }
	    scoreboard_friendsgame.removeAllViews();
	    boolean foundOne = false;
	    newPlace = 0;
	    for (int place = 0; place < FRIENDS_NUM_PLACES; place++) {
	    	// A null slot is an empty place and is skipped. Insertion fills places from the top,
	    	// so gaps appear only at the tail.
	    	if (friendsScores[place] != null) {
	    		foundOne = true;
	    		appendRow(scoreboard_friendsgame, place, friendsScores[place], false);	    		
	    	}
	    }
	    if (!foundOne) {	// means we got an empty list. Insert an empty level
	    	appendEmptyLevel(scoreboard_friendsgame);
	    }	    
	}
	
	/**
	 * Differ from friends table: appends level title.
	 */
	private void updateTable() {
		
		ViewGroup scoreboard_timegame = (ViewGroup) findViewById(R.id.scoreboard_timegame);
	    if (null == scoreboard_timegame) {
	    	return;
	    }
	    scoreboard_timegame.removeAllViews();
	    newPlace = 0;
	    for (int levelIndex = 0; levelIndex < NUM_LEVELS; levelIndex++) {

	        appendTitle(scoreboard_timegame, levels[levelIndex]);
		    
	    	boolean foundOne = false;
	    	for (int place = 0; place < NUM_PLACES; place++) {
	    		
	    		// A null entry means the place was never stored, since readScore leaves a slot
	    		// null when it has no score key.
	    		if (scores[levelIndex][place] != null) {
	    			foundOne = true;
	    			appendRow(scoreboard_timegame, place, scores[levelIndex][place], false);
	    		}
	    	}
	    	
	    	if (!foundOne) {	// means we got an empty list. Insert an empty level
	    		appendEmptyLevel(scoreboard_timegame);
	    	}
	    }
	}
	
	/**
	 * Writes an empty list message.
	 * @param layout
	 */
	private void appendEmptyLevel(ViewGroup layout) {
		
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, 2, 0, 2);
        row.setGravity(Gravity.CENTER);

        row.setBackgroundColor(Color.TRANSPARENT);

        TextView message = new TextView(this);
        message.setText("עדיין אין תוצאות");
        message.setGravity(Gravity.CENTER);
        message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, regularSize);
        message.setTypeface(message.getTypeface(), Typeface.BOLD);
        message.setTextColor(Color.MAGENTA);
        
        row.addView(message, 
        		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        layout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));	
		
		
	}
	
	/**
	 * add to layout the level text (addRow adds also to layout but single row)
	 * @param layout
	 * @param text
	 */
	private void appendTitle(ViewGroup layout, String text) {
		
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, 2, 0, 2);
        row.setGravity(Gravity.CENTER);

        row.setBackgroundColor(Color.argb(51, 153, 153, 153));

        TextView title = new TextView(this);
        title.setText(text);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER);
        
        row.addView(title, 
        		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        layout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
	}
	
	private int newScore = 0;
	private int newPlace = 0;
	
	/**
	 * main Table data appender
	 * @param layout
	 * @param place
	 * @param score
	 * @param markNew
	 */
	private void appendRow(ViewGroup layout, int place, ScoreData score, boolean markNew) {

		// The score and its name must be non-null; name.length() is used below to size the bold
		// span.
		long scoreValue = score.score;
		String name = score.name;
		String date = score.date;
		String comment = score.comment;
		
        setProgressBarVisibility(false);
        /*

        One row: place, points, player name and date.

        */
        RelativeLayout rl_line = new RelativeLayout(this);
        
        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);        
        rl_line.setLayoutParams(lineParams);

        rl_line.setBackgroundColor(Color.TRANSPARENT);		// default (no super score yet)

        TextView placeTextView = new TextView(this);
        // The views need ids so the RIGHT_OF, LEFT_OF, ALIGN_RIGHT and BELOW rules can refer to
        // their siblings.
        placeTextView.setId(generateViewId());
        
        placeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, indexSize);
        placeTextView.setSingleLine();
        placeTextView.setTextColor(Color.BLUE);
        String placeStr = "";
        // Ranks 1 to 9 get one extra leading space so they line up with rank 10. Place 0 gives "
        // .1 " and place 9 gives " .10 ". From place 10 on, the text stays empty.
        if (place < 10) {
        	placeStr = (place < 9 ? " " : "");
        	placeTextView.setText(placeStr + " ." + (place+1) + " ");
        }

        placeTextView.setGravity(Gravity.CENTER);
        
        RelativeLayout.LayoutParams placeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        placeParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        placeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        rl_line.addView(placeTextView, placeParams);

        /*	Score text	*/
        TextView tvPoints = new TextView(this);
        tvPoints.setId(generateViewId());
        // Pads to at least three characters, so 7 becomes "  7". Wider values are not cut.
        tvPoints.setText(String.format("%3d", scoreValue));
        tvPoints.setTypeface(tvPoints.getTypeface(), Typeface.BOLD);
        tvPoints.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scoreSize);
        placeTextView.setSingleLine();
        tvPoints.setTextColor(Color.RED);
        tvPoints.setGravity(Gravity.CENTER);
        tvPoints.setSingleLine();
        tvPoints.setLines(1);
        tvPoints.setPadding(5, 0, 0, 0);
        RelativeLayout.LayoutParams pointsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pointsParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        pointsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        rl_line.addView(tvPoints, pointsParams);
        
        /**	Player Name text	*/
        TextView playerNameView = new TextView(this);
        playerNameView.setId(generateViewId());
        playerNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, regularSize);
        playerNameView.setText(name, TextView.BufferType.SPANNABLE);
        playerNameView.setTextColor(Color.BLUE);
        Spannable nameText = (Spannable) playerNameView.getText();
        playerNameView.setSingleLine();
        playerNameView.setLines(1);
        // Bolds the whole name. A null name fails here.
        nameText.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        playerNameView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The name fills the space between the points on the left and the rank on the right.
        nameParams.addRule(RelativeLayout.RIGHT_OF, tvPoints.getId());
        nameParams.addRule(RelativeLayout.LEFT_OF, placeTextView.getId());
        rl_line.addView(playerNameView, nameParams);
       
        /**	date text	*/
        TextView dateTextView = new TextView(this);
        dateTextView.setId(generateViewId());
        dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallerSize);
        dateTextView.setText(date, TextView.BufferType.SPANNABLE);
        dateTextView.setTextColor(Color.BLUE);
        Spannable dText = (Spannable) dateTextView.getText();
        dateTextView.setSingleLine();
        dateTextView.setLines(1);
        dateTextView.setGravity(Gravity.TOP);
        RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The date goes under the points line, right-aligned with the name.
        dateParams.addRule(RelativeLayout.ALIGN_RIGHT, playerNameView.getId());
        dateParams.addRule(RelativeLayout.BELOW, tvPoints.getId());

        rl_line.addView(dateTextView, dateParams);

        
        RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(rl_line, rowParams);		// line
        
        

        // Focusing the row lets a scroll view bring it into view. The callers here always pass
        // false.
        if (markNew) {
            rl_line.setFocusableInTouchMode(true);
            rl_line.requestFocus();
        }
    }
	
	/**
	 * Sets the text view to the name, comments and date, with the name in bold.
	 * @param tv
	 * @param name
	 * @param date
	 * @param comments
	 */
	private void setNameDateComments(TextView tv, String name, String date, String comments) {

		// The comment is appended directly before the date with no separator. Neither comments nor
		// date may be null.
		StringBuffer sb = new StringBuffer(name);
		sb.append("   ");
		if (comments.length() > 0) {
			sb.append(comments);
		}
		sb.append(date);

		tv.setText(sb.toString(), TextView.BufferType.SPANNABLE);
		Spannable pText = (Spannable) tv.getText();
		pText.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setPadding(0, 3, 0, 3);
		tv.setGravity(Gravity.TOP | Gravity.LEFT);

	}

	
	/**
	 * Add a score to the class and also stores in SharedPreferences
	 * @param context app context
	 * @param playerName player name
	 * @param comment score comment
	 * @param score play score
	 * @param level level index
	 */
	public static void addScore(Context context, String playerName, String comment, int score, int level) {
		// The solo tab becomes preferred even when the score does not make the table, because this
		// is set before the place check.
		setPreferredTab(TIME_TAB);

		// The date is stored and shown as preformatted text and is never parsed back.
		String dateStr = new SimpleDateFormat("dd/MM/yy HH:mm").format(new Date());
		
		// Reloads from storage so the insert works on the persisted table, not on a stale static
		// copy.
		readScore(context);
		int place = -1;
		for (int p = 0; p < NUM_PLACES; p++) {
			// The comparison is strict, so a tie ranks below the existing entry. For example, with
			// [90, 80, null, ...] a new 80 lands at place 2. The first empty slot also qualifies.
			if ((scores[level][p] == null) || (score > scores[level][p].score)) {
				place = p;
				break;
			}
		}
		if (place < 0) {
			return; // not good enough
		}

		ScoreData curr = new ScoreData();
		curr.name = playerName;
		curr.comment = comment;
		curr.date = dateStr;
		curr.score = score;
		
		// Shifts the entries down one place from the insert point. The old last entry ends up in
		// curr and is dropped.
		for (int p = place; p < NUM_PLACES; p++) {
			ScoreData tmp = scores[level][p];
			scores[level][p] = curr;
			curr = tmp;
		}

		writeScore(context);
	}

	
	/**
	 * adding to the multi player high scores list.
	 * @param context app context
	 * @param playerName player name
	 * @param score play score
	 */
	private static void addToMultiScores(Context context, String playerName, int score) {
		// Requires friendsScores to be loaded already; addMultiScore reads it first. Here the tab
		// is switched only when the score qualifies.
		int place = -1;
		for (int p = 0; p < FRIENDS_NUM_PLACES; p++) {
			if ((friendsScores[p] == null) || (score > friendsScores[p].score)) {
				place = p;
				break;
			}
		}
		if (place < 0) {
			return; // not good enough
		}

		setPreferredTab(FRIENDS_TAB);
		
		String dateStr = new SimpleDateFormat("dd/MM/yy HH:mm").format(new Date());
	
		ScoreData curr = new ScoreData();
		curr.name = playerName;
		curr.comment = "";
		curr.date = dateStr;
		curr.score = score;
		
		for (int p = place; p < FRIENDS_NUM_PLACES; p++) {
			ScoreData tmp = friendsScores[p];
			friendsScores[p] = curr;
			curr = tmp;
		}
		
	}
	
	/**
	 * Stores multi player results
	 * @param context
	 * @param playerName
	 * @param playerScore
	 * @param friendName
	 * @param friendScore
	 */
	public static void addMultiScore(Context context, String playerName, int playerScore, String friendName, int friendScore) {
		
		readFriendsScore(context);
		// Both players go into the same list. The player is inserted first, so on equal scores the
		// friend ranks below the player.
		addToMultiScores(context, playerName, playerScore);
		addToMultiScores(context, friendName, friendScore);
		// A single write after both inserts, so a top entry pushed out by the first insert is
		// never saved.
		writeFriendsScore(context);
		
	}
	
	/**
	 * Always returns 0.
	 * @param context
	 * @param playerName
	 * @param playerScore
	 * @return
	 */
	public static int getScore(Context context, String playerName, int playerScore) {
		
		return 0;
		
	}
	
	/**
	 * Read the scores from the shared preferences
	 */
	public static void readScore(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SCORE_STORE, Context.MODE_PRIVATE);
		for (int levelIndex = 0; levelIndex < NUM_LEVELS; levelIndex++) {
			// Fresh arrays on every read, which discards any in-memory changes not yet written.
			scores[levelIndex] = new ScoreData[NUM_PLACES];
			
			for (int place = 0; place < NUM_PLACES; place++) {
				// Keys look like "score2,1" for place 2 of level 1. A missing score reads as -1
				// and leaves the slot empty, so a stored negative score would also read back as
				// empty.
				String suffix = Integer.toString(place) + "," + Integer.toString(levelIndex);
				long score = prefs.getLong("score" + suffix, -1);
				
				if (score >= 0) {
					scores[levelIndex][place] = new ScoreData();
					scores[levelIndex][place].name = prefs.getString("name" + suffix, "אין שם");
					scores[levelIndex][place].comment = prefs.getString("comment" + suffix, "---");
					scores[levelIndex][place].date = prefs.getString("date" + suffix, "12/12/12");
					scores[levelIndex][place].score = score;
				}
			}
		}
	}	
	
	/**
	 * Read the scores from the shared preferences
	 */
	public static void readFriendsScore(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SCORE_STORE, Context.MODE_PRIVATE);
		friendsScores = new ScoreData[FRIENDS_NUM_PLACES];
			
		for (int place = 0; place < FRIENDS_NUM_PLACES; place++) {
			// Keys look like "fscore3". There is no level part, because there is a single friends
			// list.
			String suffix = Integer.toString(place);
			long score = prefs.getLong("fscore" + suffix, -1);
			
			if (score >= 0) {
				friendsScores[place] = new ScoreData();
				friendsScores[place].name = prefs.getString("fname" + suffix, "אין שם");
				friendsScores[place].comment = prefs.getString("fcomment" + suffix, "---");
				friendsScores[place].date = prefs.getString("fdate" + suffix, "12/12/12");
				friendsScores[place].score = score;
			}
		}		
	}	
	
	/**
	 * Score data structure.
	 * 
	 */
	private static class ScoreData {

		String name;
		String comment;
		String date;
		long score;
	}
	

	/**
	 * Save the scores from the class to the shared preferences
	 */
	public static void writeScore(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SCORE_STORE, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();

		for (int levelIndex = 0; levelIndex < NUM_LEVELS; levelIndex++) {
			for (int place = 0; place < NUM_PLACES; place++) {				

				String suffix = Integer.toString(place) + "," + Integer.toString(levelIndex);
				ScoreData sd = scores[levelIndex][place];
				// Null slots write nothing, so any key already stored for that place stays as it
				// was.
				if (sd != null) {
					editor.putString("name" + suffix, sd.name);
					editor.putString("comment" + suffix, sd.comment);
					editor.putString("date" + suffix, sd.date);
					editor.putLong("score" + suffix, sd.score);
				}
			}
		}
		// apply() saves in the background; the static arrays already hold the new values.
		editor.apply();

	}
	
	/**
	 * Save the scores from the class to the shared preferences
	 */
	public static void writeFriendsScore(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SCORE_STORE, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();

		for (int place = 0; place < FRIENDS_NUM_PLACES; place++) {				

			String suffix = Integer.toString(place);
			ScoreData sd = friendsScores[place];
			if (sd != null) {
				editor.putString("fname" + suffix, sd.name);
				editor.putString("fcomment" + suffix, sd.comment);
				editor.putString("fdate" + suffix, sd.date);
				editor.putLong("fscore" + suffix, sd.score);
			}
		}
		
		editor.apply();

	}

	/**
	 * Generates an id dynamically
	 */
	public static int generateViewId() {
        // Ids count up from 1111 across every row built in the process and are never reused.
        return sNextGeneratedId++;
    }
	
    private int X(int s) {
        return (int)(s * m_Xfactor);
    }

    private int XR(int s) {
        return (int)(s * m_XRfactor);
    }

    private int Y(int s) {
        return (int)(s * m_Yfactor);
    }

    private int YR(int s) {
        return (int)(s * m_YRfactor);
    }

    private int F(int s) {
        return (int)(s * m_Xfactor);
    }

    private void initializeScaling() {
        /*
         * Find out how large the device display is, and setup scaling factors accordingly (to try and make
         * the game appear the same size on all devices)
         */
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        int adHeight = 50;

        ads = false;
        // The constant condition keeps ads false, so the ad height is never subtracted below.
        if ( 0 != 0) {
            ads = true;
        }

        // Scales against a 320 x 483 reference screen. For example, 480 wide gives 1.5; 800 high
        // gives about 1.66 for Y, which is then clamped to 1.6.
        m_Xfactor = screenWidth/320.0;
        // The R factors copy the raw ratios before clamping; only the plain factors are limited.
        m_XRfactor = m_Xfactor;
        m_Yfactor = (screenHeight - (ads?adHeight:0))/483.0;
        m_YRfactor = m_Yfactor;

        /*
         * Clamp the horizontal and vertical scaling factors
         */
        if ( m_Xfactor < 0.65) {
            m_Xfactor = 0.65;
        }
        if ( m_Xfactor > 1.68) {
            m_Xfactor = 1.67;
        }
        if ( m_Yfactor < 0.6) {
            m_Yfactor = 0.6;
        }
        if ( m_Yfactor > 1.6) {
            m_Yfactor= 1.6;
        }
    }

	/**
	 * Kept only in memory: it lasts while the process lives and is not saved to preferences.
	 */
	static int sPreferredTab = 0;
	
	/**
	 * Sets which tab will be selected first
	 */
	public static void setPreferredTab(int tabIndex) {
		sPreferredTab = tabIndex;
		
	}
	
	/**
	 * Returns which tab will be selected first
	 */
	private static int getPreferredTab() {
		return sPreferredTab;
	}
}
