/*
 * Runs the game's start menu: onCreate either builds the main menu or, when the launching intent
 * carries gameType 1, jumps to the friends menu, first offering a store update if a stored newer
 * version code exceeds the installed one. The main menu keeps the player name, difficulty level
 * and an eight-subject selection in the private ErezIrMain preferences. Every game launch goes
 * through startGame, which reads those preferences back into the MainGame intent. Either menu may
 * host a banner ad whose lifecycle follows onResume, onPause and onDestroy, and when MainGame
 * returns this activity reports result 1 and finishes.
 */
package com.caldavex.erezir;

import VelleLor.KSScreenMetrics;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class GameMenu extends Activity implements View.OnClickListener
{
	/**
	 * Request code for MainGame; onActivityResult reacts to this code alone.
	 */
	static final int MAINGAME_ACT = 1;
	/**
	 * Request code for the store page; its result is ignored, so coming back leaves the menu as it
	 * was.
	 */
	static final int UPDATE_APP_ACT = 2;
	DisplayUtils du;
	AdView adView = null;
	/**
	 * Name of the preferences file that every read and write in this class uses.
	 */
	static final String MYSTORE = "ErezIrMain";
	/**
	 * Loaded from the fixheb preference; when true, rtlReplace reverses the text it inserts.
	 */
	private boolean m_fixHeb = false;
	boolean ads = true;
	/**
	 * The checkbox array is sized from this list when the activity object is constructed, and
	 * buildCategories fills it one box per subject index.
	 */
	ArrayList<String> subjects = MainGame.AVAILABLE_SUBJECTS;
	final CheckBox[] cbSubjects = new CheckBox[subjects.size()]; 


	/**
	 * Guard that limits adjustViews to a single run per activity instance.
	 */
	boolean adjusted = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        KSScreenMetrics.setupScreenMetrics(this);
        Bundle extras = getIntent().getExtras();
		// Without extras the type stays 0 and the main menu is built.
		int type = 0;
		if (extras != null)
		{
			type = extras.getInt("gameType");
		}
		if ( type == 1 )
		{
			// With type 1 the main layout is never set, so the checkboxes, level buttons and name
			// field below are never set up.
			gotoFriendsMenuIfLatestVer();
			return;
		}

		setContentView(R.layout.game_menu2);
		SharedPreferences prefs = getSharedPreferences(MYSTORE,MODE_PRIVATE); 
		// Must be read before initLevelButtons, whose difficulty text goes through rtlReplace.
		m_fixHeb = prefs.getBoolean("fixheb", false);
		
		buildCategories();

        View butt = findViewById(R.id.start_time_game);
        if (butt != null)
        	butt.setOnClickListener(this);
        
        // start friends game
        butt = findViewById(R.id.start_friends_game);
        if (butt != null)
        	butt.setOnClickListener(this);
        
        
		// The banner is created in code and added to the adlayout container, which is then made
		// visible.
		ads = KSScreenMetrics.ads();
		if (ads)
		{
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(MainGame.AD_UNIT_ID);
			LinearLayout adLayout = (LinearLayout)findViewById(R.id.adlayout_gamemenu);
			adLayout.addView(adView);
			adLayout.setVisibility(View.VISIBLE);
			
    		AdRequest adRequest = new AdRequest.Builder().build();
	        adView.loadAd(adRequest);		
		}
		// Keeps the keyboard closed on entry even though the screen has a name field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// init level buttons
		initLevelButtons();
	

		final EditText userET = (EditText)findViewById(R.id.nameEdit );

		// The saved name is restored before the watcher is attached, so restoring it does not
		// trigger a save.
		String defUser = prefs.getString("DefUser", "");
		if (defUser.length() > 0) 
		{
			userET.setText(defUser);
		}

		userET.addTextChangedListener(new TextWatcher()
		{
			// Each edit commits the whole text as DefUser, which startGame later sends as the
			// player extra.
			public void afterTextChanged(Editable s)
			{
				SharedPreferences prefs = getSharedPreferences(MYSTORE,MODE_PRIVATE); 
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("DefUser", s.toString() );
				editor.commit();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){}				
		});

		// show the cursor when the field is clicked
		userET.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				userET.setCursorVisible(true);
			}
		});
	}

	/**
	 * Applies DisplayUtils initialisation and layout update to v; later calls return at once.
	 */
	private void adjustViews(View v) {
		if( adjusted )
			return; 
		adjusted = true;
		du = DisplayUtils.getInstance(this);
		du.initialize(v);
		du.updateLayout(v);
	}
	
	
	/**
	 * A stored latestver of 0, or a failed lookup of the installed version, counts as no update.
	 * E.g. latestver 12 with installed 10 offers the update, while installed 12 opens the friends
	 * menu directly.
	 */
	private void gotoFriendsMenuIfLatestVer()
	{
		SharedPreferences prefs = getSharedPreferences(MYSTORE,MODE_PRIVATE );
		int latestver = prefs.getInt("latestver", 0);
		
		int thisver = 0;
		try { thisver = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch(Exception e){ }
		if( latestver == 0 || thisver == 0 || thisver >= latestver )
		{
			gotoFirstFriendsMenu();
			return;
		}
		
		// latest version exists
		if( !KSDialog.showMessageFirstTime(this,R.string.newer_version_exists,"newerVersionExistsMsg",
			R.string.ok_button, new DialogInterface.OnClickListener()
			{ public void onClick(DialogInterface dialog, int which) {gotoFirstFriendsMenu();}},
			R.string.update_ver,new DialogInterface.OnClickListener()
			{ public void onClick(DialogInterface dialog, int which) {goURI("market://details?id=com.caldavex.erezir"); }},
			0, null  ) )
			gotoFirstFriendsMenu();
	}
	
	/**
	 * Opens uriStr with an ACTION_VIEW intent under UPDATE_APP_ACT.
	 */
	private void goURI(String uriStr) 
	{
		Uri uri = Uri.parse( uriStr );
		Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
		startActivityForResult(intent,UPDATE_APP_ACT);
	}

	private void gotoFirstFriendsMenu() 
	{
		// Replaces the current content view in place, so the main menu's views are gone and all
		// four buttons below route to onClick.
		setContentView(R.layout.friends_menu_first);
		
		KSDialog.showMessageFirstTime(this,R.string.friends_menu_hint,"friendsMenuMsg1",
			R.string.ok_button, new DialogInterface.OnClickListener()
			{ public void onClick(DialogInterface dialog, int which) {}},
			0, null, 0, null  );

		findViewById(R.id.create_private_game_btn).setOnClickListener(this);
		findViewById(R.id.join_private_game_btn).setOnClickListener(this);
		findViewById(R.id.start_bt_game_btn).setOnClickListener(this);
		findViewById(R.id.friends_game_help).setOnClickListener(this);
		
		// The new layout has its own ad container, so a fresh banner is built for it.
		ads = KSScreenMetrics.ads();
		if (ads)
		{
			if( adView != null )
				adView.destroy();	// the main layout's banner is gone with its layout
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(MainGame.AD_UNIT_ID);
			LinearLayout adLayout = (LinearLayout)findViewById(R.id.adlayout_freindsmenu);
			adLayout.addView(adView);
			adLayout.setVisibility(View.VISIBLE);
			
    		AdRequest adRequest = new AdRequest.Builder().build();
	        adView.loadAd(adRequest);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	private void createPrivateGame() 
	{
		// The gid "!" is passed here; joinGame passes the typed id and the other starts pass "*".
		startGame(MainGame.GR_MODE, "!");
	}
	
	private void joinPrivateGame() 
	{
		// Full-screen translucent dialog, centred and dimmed at 0.8 behind it.
		final Dialog joinDlg = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
		joinDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		joinDlg.setContentView(R.layout.private_game_menu);
		Window window = joinDlg.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Nehama.ttf");

    		wlp.gravity = Gravity.CENTER;
		wlp.dimAmount = 0.8f;
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);   
		window.setAttributes(wlp);
	    joinDlg.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);

		final EditText gameIDTXT = (EditText)joinDlg.findViewById(R.id.game_id_et);
		gameIDTXT.setTypeface(face);
		// Numeric keyboard and at most 4 characters; nothing else is checked, so an empty id is
		// passed on as is.
		gameIDTXT.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		gameIDTXT.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
		
		
		joinDlg.findViewById(R.id.join_game_btn).setOnClickListener(new View.OnClickListener() 
		{ 
			public void onClick(View v)
			{
				// The button and the keyboard's Done action both dismiss first and then start the
				// game with the typed id.
				joinDlg.dismiss();
				String gameID = gameIDTXT.getText().toString(); 
				joinGame( gameID );
			}
		});
        
		joinDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        
        gameIDTXT.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
        	@Override  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
        	{
    	        // Masking with IME_MASK_ACTION isolates the action bits before comparing them with
    	        // DONE.
    	        if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) 
    	        {
    	        	joinDlg.dismiss();
					String gameID = gameIDTXT.getText().toString(); 
					joinGame( gameID );
					return true;
    	        }
    	        return false;
        	}
        });	
		joinDlg.show();
	}

	/**
	 * Scales by screen density and adds 0.5 before truncating, which rounds. E.g. 30dp at density
	 * 0.75 gives 22.5 + 0.5 = 23px.
	 */
	public int dp2px(float dip) 
	{
		float scale = getResources().getDisplayMetrics().density;
		return (int)(dip * scale + 0.5f);
	}

	private void buildCategories() 
	{
		SharedPreferences prefs =  getSharedPreferences(MYSTORE,MODE_PRIVATE);
				
		ArrayList<Boolean> selectedSubj = new ArrayList<Boolean>();

		// The saved value is a comma-separated list of true/false, one entry per subject index.
		final String activeSubjectsStr = prefs.getString("active_subjects", "");
		
		if( activeSubjectsStr.length() <= 0 )
		{
			// by default the first 8 subjects are selected
			for(int i=0;i<8;i++)
			{
				selectedSubj.add(true);
			}
			// With fewer than 8 subjects the surplus defaults are never read, because the checkbox
			// loop indexes only below the subject count.
			for(int i=8;i<MainGame.AVAILABLE_SUBJECTS.size();i++)
			{
				selectedSubj.add(false);
			}
		}
		else
		{
			String[] items = activeSubjectsStr.split(",");
			for(int i=0;i<items.length;i++)
			{
				// parseBoolean yields false for anything but "true" in any letter case, and a
				// saved list shorter than the subject list leaves the remaining boxes unchecked.
				selectedSubj.add(Boolean.parseBoolean(items[i]) );
			}
		}

		RelativeLayout checkBoxGroup = (RelativeLayout) findViewById(R.id.cat_layout);
		
		RelativeLayout catLayoutRight = (RelativeLayout) findViewById(R.id.cat_layout_right);
		RelativeLayout catLayoutLeft = (RelativeLayout) findViewById(R.id.cat_layout_left);
		final int len = MainGame.AVAILABLE_SUBJECTS.size();
		for(int i=0;i<len; i++) {
			CheckBox cb = new CheckBox(this);
			cbSubjects[i] = cb;
			cb.setChecked( i < selectedSubj.size() && selectedSubj.get(i) );
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dp2px(140), RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The first len/2 subjects go to the right column, the rest to the left, each row 30dp
			// lower. E.g. 17 subjects gives half 8: right holds 0..7, left holds 8..16.
			int half = len/2;
			if (i<half)
				params.setMargins(0,  dp2px(i*30) , 0, 0);
			else
				params.setMargins(0,  dp2px((i-half)*30) , 0, 0);
			
			cb.setLayoutParams(params);
			cb.setTextColor(Color.parseColor("#0050ff"));
			// Drops the standard check mark and draws the custom checkbox drawable on the right
			// side instead.
			cb.setButtonDrawable(null);
			cb.setCompoundDrawablesWithIntrinsicBounds( 0,0,R.drawable.custom_checkbox,0);
			cb.setText(MainGame.AVAILABLE_SUBJECTS.get(i));
			// Each click recounts the boxes to refresh the hint.
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { updateSubjCountMsg(); }});
			
			if (i<half)
				catLayoutRight.addView(cb);

			else
				catLayoutLeft.addView(cb);
		}
	}

	/**
	 * Shows the hint whenever the number of checked boxes is not exactly 8 and clears it at 8; it
	 * is only refreshed on clicks, never at startup.
	 */
	private void updateSubjCountMsg() {
		int cnt = 0;
		for(int i=0;i<cbSubjects.length;i++) 
			if (cbSubjects[i].isChecked()) cnt++;
		TextView tv = (TextView)findViewById(R.id.subj_count_msg);
		if (cnt != 8)
			tv.setText("יש לבחור 8 נושאים");
		else
			tv.setText("");
	}

	/**
	 * Builds the list in box order, e.g. checked, unchecked, checked gives "true,false,true". It
	 * is saved only when exactly 8 boxes are checked; otherwise a toast is shown, nothing is
	 * stored and false blocks the timed game from starting.
	 */
	private boolean updateCategories()
	{
		String activeSubjects = "";
		int cnt = 0;
		for(int i=0;i<cbSubjects.length;i++) {
			Boolean checked = cbSubjects[i].isChecked();
			activeSubjects += ( ((i>0)?",":"") + checked.toString() );
			if (checked) cnt++;
		}
		if (cnt != 8) {
			Toast.makeText(GameMenu.this, "יש לסמן בדיוק שמונה נושאים", Toast.LENGTH_LONG).show();
			return false;
		}
	
		final SharedPreferences prefs = getSharedPreferences(MYSTORE, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("active_subjects", activeSubjects);
		editor.commit();
			
		return true;
	}

	@Override
	public void onClick(View view) {
		// Handles the buttons of both menus, because either layout may be the one showing.
		switch(view.getId()) {
		case R.id.start_time_game: {
			if (updateCategories()) {
	            initiateStartGame(MainGame.REGULAR_MODE);
			}
			break;
		}
		
		case R.id.start_friends_game: {
			gotoFriendsMenuIfLatestVer();
			break;
		}

		case R.id.start_bt_game_btn: {
        	beforeBTGame();
			break;
		}

		case R.id.create_private_game_btn: {
			createPrivateGame();
			break;
		}

		case R.id.join_private_game_btn: {
			joinPrivateGame();
			break;
		}

		case R.id.friends_game_help: {
			initiateFriendsHelp();
			break;
		}
		}
	}

	
	/**
	 * If showMessageFirstTime returns false, the Bluetooth game starts at once; otherwise the
	 * dialog's buttons open the Bluetooth help or start the game.
	 */
	private void beforeBTGame() 
	{
		boolean skipMsg = KSDialog.showMessageFirstTime(this,R.string.bt_hint,"btHint1",false,
			R.string.bt_help, new DialogInterface.OnClickListener()
			{ public void onClick(DialogInterface dialog, int which) {initiateBTHelp();}},
			R.string.bt_go, new DialogInterface.OnClickListener()
			{ public void onClick(DialogInterface dialog, int which) {initiateStartGame(MainGame.BT_MODE); }},
			0, null  );
		
		if( !skipMsg )
		{
			initiateStartGame(MainGame.BT_MODE);
		}
	}

	/**
	 * Both help screens use request code 99, which onActivityResult ignores.
	 */
	private void initiateBTHelp() {
		 Intent intent = new Intent(this, Help.class);
		 intent.putExtra("helptype", Help.BT_HELP_TYPE);
		 startActivityForResult(intent,99);
	}
	private void initiateFriendsHelp() {
		Intent intent = new Intent(this, Help.class);
		intent.putExtra("helptype", Help.MULTIPLAYER_HELP_TYPE);
		startActivityForResult(intent,99);
    }
	/**
	 * Replaces every "###" in str with rep, reversed when m_fixHeb is set; e.g. rep "ab" is
	 * inserted as "ba".
	 */
	private String rtlReplace(String str, String rep) {
		String insertText = rep; 
		if( m_fixHeb)
			insertText = (new StringBuffer(rep)).reverse().toString();
		return str.replace("###", insertText);
	}
	
    /**
     * The button's tag must be a String. Tags longer than 4 characters are shown as they are, and
     * shorter ones are inserted into the diff_levels template.
     */
    private void updateDifficultyText(ImageButton butt)
    {
		TextView text = (TextView) findViewById(R.id.time_info);
		String descs = (String) butt.getTag();
		if( descs.length()>4 )
		{
			text.setText(descs);
		} else {
			text.setText(rtlReplace(getResources().getString(R.string.diff_levels), descs));
		}
    }

    private void initLevelButtons()
    {
		SharedPreferences prefs = getSharedPreferences(MYSTORE,MODE_PRIVATE);
		// Level 1 is the default; child index 4 - level maps level 1 to child 3 and level 4 to
		// child 0.
		int defLevel = prefs.getInt("DefLevel",1);

		LinearLayout levelLayout = (LinearLayout) findViewById(R.id.game_levels);
		
		// buttons are ordered from the highest level (4) down
		ImageButton defaultButt = (ImageButton) levelLayout.getChildAt(4-defLevel);
		defaultButt.setSelected(true);
		updateDifficultyText(defaultButt);
				
		for(int i=0;i<levelLayout.getChildCount();i++)
		{
			ImageButton butt = (ImageButton) levelLayout.getChildAt(i);
			butt.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					handleLevelClicked(v);
				}
			});
		}
	}

    /**
     * Deselects every other level button and saves 4 - i for the clicked one, e.g. the third child
     * (i = 2) stores level 2. This matches the mapping that initLevelButtons uses to reselect it.
     */
    private void handleLevelClicked(View v) 
    {
    	ImageButton butt = null;
    	SharedPreferences prefs = getSharedPreferences(MYSTORE,MODE_PRIVATE); 
	    SharedPreferences.Editor editor = prefs.edit();
		LinearLayout levelLayout = (LinearLayout) findViewById(R.id.game_levels);
		
		for(int i=0;i<levelLayout.getChildCount();i++)
		{
			butt = (ImageButton) levelLayout.getChildAt(i);
			if( butt != v )
			{
				butt.setSelected(false);
			}
			else
			{
				butt.setSelected(true);
				editor.putInt("DefLevel",4-i);
				editor.commit();
				updateDifficultyText(butt);
			}
		}
	}
	
	private void joinGame(String id) {
		startGame(MainGame.GR_MODE, id);
	}

	public void initiateStartGame(int type)
	{
		startGame(type);
	}
	
	public void startGame(int type)
	{
		startGame(type, "*");
	}
	
	/**
	 * Level and player are read from preferences at launch, so the latest saved values are sent
	 * along with the mode and the gid.
	 */
	public void startGame(int type, String id)
	{
		Intent gameIntent = new Intent(GameMenu.this,MainGame.class);
        gameIntent.putExtra("mode", type);
		SharedPreferences prefs = getSharedPreferences(MYSTORE,MODE_PRIVATE);
		int level = prefs.getInt("DefLevel",1);
        gameIntent.putExtra("level", level);
		String username = prefs.getString("DefUser", "");
		gameIntent.putExtra("player", username);
        gameIntent.putExtra("gid", id); // in case of private game
        startActivityForResult(gameIntent,MAINGAME_ACT);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		if (requestCode == MAINGAME_ACT)
        {
			// After a game returns, this menu reports result 1 to its own caller and closes as
			// well.
			setResult(1,null);
        	finish();
        }
    }
	
    @Override
    public void onResume()
    {
        super.onResume();
        // adView is null when ads are off; otherwise the banner is resumed, paused and destroyed
        // along with the activity.
        if( adView != null)
        	adView.resume();
    }
	
	@Override
    public void onPause()
    {
        if( adView != null)
        	adView.pause();
        super.onPause();
    }
	@Override
	public void onDestroy() {
		if( adView != null )
			adView.destroy();
		super.onDestroy();
	}	
}
