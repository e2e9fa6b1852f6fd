/*
 * Main menu of a word game. It wires the menu buttons to starting a game, help, high scores, a
 * settings dialog, mail and rating. It shows a banner ad when ads are enabled and Google Play
 * services can serve them. It keeps the player name, an installation id and user settings in the
 * MYSTORE preferences file. At creation it either initialises the dictionary from local data or
 * first fetches fresh server data through a Waiter. Results come back to a Handler on the main
 * thread, which then initialises the dictionary.
 */
package com.caldavex.erezir;

import VelleLor.KSPromo;
import VelleLor.KSScreenMetrics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A single click listener serves every menu button: onClick dispatches on the view id. The
 * DoSomething implementation is where the server work for the dictionary update runs.
 */
public class ErezIrActivity extends Activity implements DoSomething, View.OnClickListener
{
	
	/**
	 * Singleton fetched in onCreate. doSomething reads the user's temporary data and pending stats
	 * from it and hands it the raw server response.
	 */
	Dictionary m_dictionary;
	
	private AdView adView;
	
	/**
	 * Request codes for startActivityForResult. onActivityResult acts only on MAINGAME_ACT, and
	 * RATEME_ACT results are explicitly ignored.
	 */
	static final int	MAINGAME_ACT = 1;
	static final int 	SERVER_UPDATE_ACT = 2;
	static final int 	HELP_ACT = 3;
	static final int 	SCORE_ACT = 4;
	static final int 	RATEME_ACT = 5;
	
	/**
	 * Values of m_asyncOperation, which tells doSomething what work to do. Only ASYNC_UPDATE_DICT
	 * does any network work there.
	 */
	static final int    ASYNC_NOTHING = 0;
	static final int    ASYNC_UPDATE_DICT = 1;
	static final int    ASYNC_UPDATE_SERVER = 2;
	
	static final String MAIL_URI = "mailto:contact@wordgame.example";
	static final String MARKET_URI = "market://details?id=com.caldavex.erezir";	
	
		
	/**
	 * Name of the private SharedPreferences file used for every key read or written in this class.
	 */
	static final String MYSTORE = "ErezIrMain";	
	
	/**
	 * Set to this in onCreate. Used as the context for dialogs, toasts, intents and the promo
	 * helper.
	 */
	Context m_context;
	
	boolean ads = true;  // should we serve ads?
	boolean isAllowIntAd = false;  // are interstitial ads allowed at all to show?
	
	
	String m_defLevelTxt = "";
	/**
	 * Loaded from the "fixheb" key in onCreate. It is reloaded and then overwritten when the
	 * settings dialog is saved.
	 */
	boolean m_fixHeb = false;
	/**
	 * Recreated each time handleSettings builds its dialog. They are fields so that
	 * updateKeyboardOptions can reach them from the click listener.
	 */
	CheckBox handWriteCB;
	CheckBox keyboardCB;
	CheckBox keyboardHWCB;
	
	/**
	 * Random UUID generated on the first launch and persisted under "ksdi". It is sent with the
	 * stats upload together with the player name.
	 */
	String m_uid = "";
	/**
	 * Mirrors the name field. The text watcher rewrites it and its "DefUser" key on every edit.
	 */
	String m_defUser = "";
	/**
	 * Must be set before the Waiter runs, because doSomething switches on it rather than on its
	 * arguments.
	 */
	int m_asyncOperation = ASYNC_NOTHING;
	
	private double m_Xfactor = 1;
	private double m_Yfactor = 1;
	private double m_XRfactor = 1;
	private double m_YRfactor = 1;
	
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        
		KSScreenMetrics.setupScreenMetrics(this);
		
		KSScreenMetrics.checkFrameworkSupportsAds(this);
		
		try
		{
			setContentView(R.layout.main_menu2);
		}
		catch (Exception e) {}
		
		m_context = this;
	
		try
		{
			ads = KSScreenMetrics.ads();
		
			// Every child of the buttons layout gets this activity as its listener. A child whose
			// id has no case in onClick does nothing when tapped.
			RelativeLayout gameButtonsLayout = (RelativeLayout)findViewById(R.id.game_buttonsLayout);
			for (int i = 0; i < gameButtonsLayout.getChildCount(); i++)
			{
				View v = gameButtonsLayout.getChildAt(i);
				v.setOnClickListener(this);
			}
			
		}
		catch (Exception e) {}
		View mailme = findViewById(R.id.mailmeButton);
		mailme.setOnClickListener(this);
		
		View rateme = findViewById(R.id.ratemeButton);
		rateme.setOnClickListener(this);
		
		// ads need Google Play services (available or only needing an update)
        if (ads)
        {
    		// When this check turns ads off, adView is never created. onResume, onPause and
    		// onDestroy then skip it through their null checks.
    		final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
    		int playServicesStatus = apiAvailability.isGooglePlayServicesAvailable(this.getApplicationContext());
    		if ((playServicesStatus != ConnectionResult.SUCCESS) && (playServicesStatus != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED))
    			ads = false;
        }
	    
		
        if (ads)
		{
			// The completion listener is empty. The banner is created and its request sent
			// straight away, without waiting for initialisation to finish.
			MobileAds.initialize(this, new OnInitializationCompleteListener() {
		        @Override
		        public void onInitializationComplete(InitializationStatus initializationStatus) {
		        }
			  });
			  
   		   	// Create the adView
			adView = new AdView(this);
  		  	// Size and ad unit id are set before loadAd is called further down. The ad unit id
  		  	// comes from MainGame.
  		  	adView.setAdSize(AdSize.BANNER);
  		  	adView.setAdUnitId(MainGame.AD_UNIT_ID);
  		  	
  		  	LinearLayout ll = (LinearLayout)findViewById(R.id.adlayout_main);
  		  	ll.addView(adView);
  		  	// The ad container is made visible only on this path, once the banner has been added
  		  	// to it.
  		  	ll.setVisibility(View.VISIBLE);
  		  		
  		  	AdRequest adRequest = new AdRequest.Builder().build();
  		   adView.loadAd(adRequest);
		} 
        
		// Every preference in this class lives in the MYSTORE file.
		SharedPreferences settings = getSharedPreferences(MYSTORE, MODE_PRIVATE);
	    m_defUser = settings.getString("DefUser", "");
	    settings.getInt("DefLevel", 1);
		m_fixHeb = settings.getBoolean("fixheb", false);
		// Restores the interstitial permission last derived from a server response by
		// setAllowIntAd.
		isAllowIntAd = settings.getBoolean("intad", false);
		
		// persistent identifier of this installation
		m_uid = settings.getString("ksdi", "");
		// An empty value means no id has been stored yet. commit writes synchronously, so the id
		// is on disk before the rest of onCreate runs.
		if (m_uid.length() == 0)
		{
			m_uid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("ksdi", m_uid);
			editor.commit();
		}
		
	    EditText userET = (EditText)findViewById(R.id.nameEdit);
	    
	    // The watcher is attached before the saved name is restored below. Restoring it with
	    // setText therefore fires afterTextChanged too, which writes the same value back to
	    // "DefUser".
	    userET.addTextChangedListener(new TextWatcher() 
	    {
	    	
			@Override
			public void afterTextChanged(Editable s) 
			{
				// Each keystroke triggers its own synchronous commit of the whole name.
				SharedPreferences settings = getSharedPreferences(MYSTORE, MODE_PRIVATE);
			    SharedPreferences.Editor editor = settings.edit();
			    m_defUser = s.toString();
			    editor.putString("DefUser", m_defUser);
			    editor.commit();				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) 
			{}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
			}
			
		});
	    
	    
	    
	    
	    // With no saved name the field stays empty, so the first game start opens the name prompt
	    // in initiateStartGame.
	    if (m_defUser.length() > 0)
	    	userET.setText(m_defUser);
	    
	    // show the cursor once the name field is tapped
	    userET.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				userET.setCursorVisible(true);
			}
		});
	    
	   // Keeps the soft keyboard hidden when the window gains focus. The name field only shows its
	   // cursor after it is tapped.
	   getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	   updateScore();
		
	    try
	    {
		    // Shows the package versionName. Any exception, such as the package not being found,
		    // leaves the text view unchanged.
		    TextView versionTV = (TextView)findViewById(R.id.versionText);
		    PackageManager manager = getPackageManager();
		    PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
		    versionTV.setText(info.versionName);
	    }
	    catch (Exception e) {}
	    
	    // Exactly one path calls Init. If the server data is stale, updateDictFinished calls it
	    // after the fetch, whether the fetch succeeded or failed; otherwise it is called here.
	    m_dictionary = Dictionary.getInstance(this);
	    if (m_dictionary.isServerDataStale())
	    	getServerWords();
	    else
	    	m_dictionary.Init(this);
	   
	    showIntroMessage();

   }
	
	/**
	 * Starts the game at once when the name field has text. Otherwise it prompts for a name and
	 * starts the game when OK is pressed, even if the prompt was left empty. For example, tapping
	 * OK on a blank prompt still calls startGame with the same type.
	 */
	public void initiateStartGame(final int _gameType)
	{
		EditText userET = (EditText)findViewById(R.id.nameEdit);
	    String user = userET.getText().toString();
	    if (user.length() > 0)
	    	startGame(_gameType);
	    else
	    {
	    	// please enter your user name
			AlertDialog.Builder alert = new AlertDialog.Builder(ErezIrActivity.this);
			
			// Set an EditText view to get user input 
			LinearLayout ll = new LinearLayout(ErezIrActivity.this);
			ll.setOrientation(LinearLayout.VERTICAL);
			
			alert.setTitle(getResources().getString(R.string.enter_missing_name));
			final EditText nameEdit = new EditText(ErezIrActivity.this);
			nameEdit.setSingleLine(true);
			ll.addView(nameEdit);
			alert.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) 
				{
				  String username = nameEdit.getText().toString();
				  
				  // Copying the name into the main field also persists it, through the field's
				  // text watcher.
				  if (username.length() > 0)
					  userET.setText(username);
				  startGame(_gameType);
				}
			});
			alert.setView(ll);
			alert.create();
			nameEdit.requestFocus();
			// Forces the keyboard up for the prompt, because the window's soft input mode keeps it
			// hidden otherwise.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); // show software keyboard
		    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
			alert.show(); 
	    }
	    
	}
	
	/**
	 * gameType arrives from onClick as 0 for start_time_game or 1 for start_friends_game. It
	 * travels to GameMenu as the "gameType" extra, and the result comes back under MAINGAME_ACT.
	 */
	public void startGame(final int _gameType)
	{
		Intent intent = new Intent(m_context, GameMenu.class);
		intent.putExtra("gameType", _gameType);
		startActivityForResult(intent, MAINGAME_ACT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case MAINGAME_ACT:
			updateScore();
			// Only a result code of 1 from the game screen runs the promo check.
			if (resultCode == 1)
				KSPromo.instance(this).handlePromoByTimes(5);
			break;
		case RATEME_ACT:
			break;
		}
	
	}
	
	@Override
	public void onResume() 
	{
	  super.onResume();
	  if (adView != null) 
	  {
		  adView.resume();
	  }
	}
	
	@Override
	public void onPause() 
	{
	  // The ad is paused before the superclass handles the pause. onResume resumes it after the
	  // superclass.
	  if (adView != null) {
	    adView.pause();
	  }
	  super.onPause();
	}
	
	private void initiateHighScore()
	{
		Intent intent = new Intent(this, HighScore.class);
		startActivityForResult(intent, SCORE_ACT);			
	}
	
	private void	updateScore()
	{
	}
	
	/**
	 * Init runs on both outcomes, so the dictionary is usable even after a failed update. Marking
	 * the server data as updated and showing the toast happen only on success.
	 */
	private void updateDictFinished(boolean _success)
	{
		m_dictionary.Init(this);
		if (_success)
		{
			m_dictionary.serverUpdated();
			Toast.makeText(this, R.string.dictionary_updated_txt, Toast.LENGTH_LONG).show();
		}
	}
	
	private void getServerWords()
	{
		// Set before the Waiter starts, because doSomething reads this field instead of its
		// arguments.
		m_asyncOperation  = ASYNC_UPDATE_DICT;
		// Created on the thread running onCreate, so handleMessage runs there. WAITER_ERROR reports
		// failure and WAITER_SUCCEED success; other codes are ignored.
		Handler progressHandler = new Handler()
		{
			public void handleMessage (Message msg)
			{
				switch (msg.what)
				{
					case Waiter.WAITER_ERROR:
						updateDictFinished(false);
						break;
					case Waiter.WAITER_SUCCEED:
						updateDictFinished(true);
						break;
				}
				
			}
		};
		Waiter waiter = new Waiter(this, this, progressHandler, R.string.connecting_txt);
		// The single null argument is not used by doSomething, which takes its instructions from
		// m_asyncOperation.
		waiter.execute(new Object[]{null});
	}
	
	
	private void showIntroMessage()
	{
		// currently we don't have any intro messages
	}
	
	
    /* (non-Javadoc)
     * @see com.caldavex.erezir.DoSomething#doSomething(java.lang.Object[])
     */
    @Override
	public Object doSomething(Object... args)
	{
    	// res stays null when the operation is ASYNC_NOTHING or the dictionary fetch returns null.
    	// That null is also the return value.
    	String res = null;
    	
    	// Both clients are built, and the temporary data and stats read, before the switch,
    	// whatever the operation.
    	Client dictionaryClient = new Client(this, Client.TYPE_MAIN_SERVER);
    	Client statsClient = new Client(this, Client.TYPE_STATS_SERVER);
    	String userTempData = m_dictionary.getUserTempData();
    	String stats = m_dictionary.getStatsToSend();
    	
		switch (m_asyncOperation)
		{
		case ASYNC_UPDATE_DICT:
	    
			res = dictionaryClient.getDictionary(userTempData);
			
			// send stats if non empty
			if (stats.length() > 1)
				statsClient.updateStats(stats, m_defUser, m_uid);
			
			if (res != null)
			{
				// a trailing "$Y$" allows interstitial ads
				if (res.length() > 3)
				{
					// Example: a response ending in "$123$Y$" has "$Y$" as its last three
					// characters. That enables interstitial ads, while any other middle character
					// leaves the stored flag as it was.
					String interStr = res.substring(res.length() - 3);
					if ((interStr.charAt(0) == '$') && (interStr.charAt(2) == '$'))
					{
						if (interStr.charAt(1)=='Y')
							setAllowIntAd(true);
					}
				}
				// a trailing "$NNN$..." carries the latest version number
				if (res.length() > 7)
				{
					// For the same "$123$Y$" ending, the last seven characters have '$' at
					// positions 0 and 4, so version 123 is stored. Non-digit characters between
					// the two '$' make Integer.parseInt throw.
					String verStr = res.substring(res.length() - 7);
					if ((verStr.charAt(0) == '$') && (verStr.charAt(4) == '$'))
						setLatestVersion(Integer.parseInt(verStr.substring(1,4)));
				}
				
				// The full response is stored, trailing markers included.
				m_dictionary.storeServerData(res);

			}
			break;
		case ASYNC_NOTHING:
			break;
		}
		return res;
	}

	/**
	 * Updates the field and commits "intad" right away, so onCreate restores the value at the next
	 * launch.
	 */
	private void setAllowIntAd(boolean _status)
	{
		isAllowIntAd = _status;
	    SharedPreferences settings = getSharedPreferences(MYSTORE, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("intad", _status);
	    editor.commit();
	}
	
	/**
	 * Commits the version number parsed from the server response under "latestver".
	 */
	private void setLatestVersion(int _ver)
	{
	    SharedPreferences settings = getSharedPreferences(MYSTORE, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt("latestver", _ver);
	    editor.commit();		
	}
	
	private String levelIntToStr(int _level)
	{
		switch (_level)
		{
		case 0:
			return(MainGame.PRACTICE_LEVEL);
		case 1:
			return(MainGame.EASY_LEVEL);
		case 2:
			return(MainGame.MEDIUM_LEVEL);
		case 3:
			return(MainGame.HARD_LEVEL);
		case 4:
			return(MainGame.MI_LEVEL);
		}
		return(MainGame.EASY_LEVEL);
	}
	
	private int levelStrToInt(String _level)
	{
		if (_level.equals(MainGame.PRACTICE_LEVEL))
			return 0;
		
		if (_level.equals(MainGame.EASY_LEVEL))
			return 1;
		if (_level.equals(MainGame.MEDIUM_LEVEL))
			return 2;
		if (_level.equals(MainGame.HARD_LEVEL))
			return 3;
		if (_level.equals(MainGame.MI_LEVEL))
			return 4;
		return 1;
	}

	private void startHelp()
	{
		Intent intent = new Intent(this, Help.class);
		startActivityForResult(intent, HELP_ACT);		
	}
	

	/**
	 * Opens the URI with ACTION_VIEW, which gives the mail app for MAIL_URI and the store for
	 * MARKET_URI. The request code is RATEME_ACT, whose result onActivityResult ignores.
	 */
	private void goURI(String address)
	{
		Uri uri = Uri.parse(address);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivityForResult(intent, RATEME_ACT);
	}
	
	/**
	 * Checking the regular keyboard greys out the other two options. Their checked states are kept
	 * and are still saved by handleSettings.
	 */
	private void updateKeyboardOptions()
    {
    	boolean isHWK = keyboardHWCB.isChecked();
     	if (isHWK)
     	{
     		keyboardCB.setEnabled(false);
     		handWriteCB.setEnabled(false);
     	}
     	else
     	{
     		keyboardCB.setEnabled(true);
     		handWriteCB.setEnabled(true);
     	}
    }
	
	/**
	 * Loads each option with its default: handwriting on, transparent keyboard on, regular
	 * keyboard off, Hebrew fix off, letter scrambling off. Nothing is written unless Save is
	 * pressed, which commits all options through the editor created here. Cancel discards every
	 * change.
	 */
	private void handleSettings()
	{
	    SharedPreferences settings = getSharedPreferences(MYSTORE, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();

	    boolean usingHandwrite = settings.getBoolean("usehandwrite", true);
	    boolean usingTransKeyboard = settings.getBoolean("usetranskeyboard", true);
	    boolean usinghwk = settings.getBoolean("useHWkeyboard", false);
	    m_fixHeb = settings.getBoolean("fixheb", false);	    
	    boolean scramble_letters = settings.getBoolean("scrambleletters", false);
	    
	    AlertDialog.Builder alert = new AlertDialog.Builder(ErezIrActivity.this);
	    LinearLayout ll = new LinearLayout(ErezIrActivity.this);
	    ll.setOrientation(LinearLayout.VERTICAL);
	    
	    int showForceAds = KSScreenMetrics.getResolutionType();
	    // the force-ads option is offered only on the smallest resolution type
	    showForceAds = (showForceAds ==0) ? 1 : 0;
	    boolean forceads = settings.getBoolean("forceadsontiny", false);
	    
	    alert.setTitle("הגדרות");
	    
	    handWriteCB = new CheckBox(this);
	    handWriteCB.setText("השתמש בכתב יד");
	    handWriteCB.setChecked(usingHandwrite);
	    ll.addView(handWriteCB);

	    keyboardCB = new CheckBox(this);
	    keyboardCB.setText("מקלדת שקופה");
	    keyboardCB.setChecked(usingTransKeyboard);
	    ll.addView(keyboardCB);
	    
	    keyboardHWCB = new CheckBox(this);
	    keyboardHWCB.setText("מקלדת רגילה");
	    keyboardHWCB.setChecked(usinghwk);
	    ll.addView(keyboardHWCB);
	    
	    // Applies the same enable rule as updateKeyboardOptions to the dialog's initial state.
	    if (keyboardHWCB.isChecked())
     	{
     		keyboardCB.setEnabled(false);
     		handWriteCB.setEnabled(false);
     	}
     	else
     	{
     		keyboardCB.setEnabled(true);
     		handWriteCB.setEnabled(true);
     	}
	    keyboardHWCB.setOnClickListener(new View.OnClickListener() 
	    {
	        @Override
	        public void onClick(View v){updateKeyboardOptions();}
	    });
	    
	    final CheckBox hebFlipCB = new CheckBox(this);
	    hebFlipCB.setText("תיקון עברית הפוכה");
	    hebFlipCB.setChecked(m_fixHeb);
	    ll.addView(hebFlipCB);
	    
	    final CheckBox scramble_lettersCB = new CheckBox(this);
	    scramble_lettersCB.setText("בחירת אותיות אקראית");
	    scramble_lettersCB.setChecked(scramble_letters);
	    ll.addView(scramble_lettersCB);
	    
	    final CheckBox forceAdsCB = new CheckBox(this);
	    // The box is created even when hidden. On other resolution types it stays unchecked, so
	    // Save writes false for "forceadsontiny".
	    if (showForceAds != 0)
	    {
		    forceAdsCB.setText("חלק תחתון חתוך?");
		    forceAdsCB.setChecked(forceads);
		    ll.addView(forceAdsCB);
	    }
	    
	    Button subjectsButton = new Button(this);
	    subjectsButton.setText("בחירת נושאים");
	    subjectsButton.setBackgroundColor(Color.parseColor("#FFA500"));
	    subjectsButton.setOnClickListener(new View.OnClickListener() 
	    {
	        @Override
	        public void onClick(View v){selectActiveSubjects();}
	    });
	    ll.addView(subjectsButton);
	    
	    // Reads every checkbox at the moment Save is pressed. m_fixHeb is updated together with
	    // its key.
	    alert.setPositiveButton("שמור", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  editor.putBoolean("usehandwrite", (handWriteCB.isChecked()));
		  editor.putBoolean("usetranskeyboard", (keyboardCB.isChecked()));
		  editor.putBoolean("useHWkeyboard", (keyboardHWCB.isChecked()));
		  boolean val = forceAdsCB.isChecked();
		  editor.putBoolean("forceadsontiny", val);
		  m_fixHeb = hebFlipCB.isChecked();
		  editor.putBoolean("fixheb", m_fixHeb);
		  editor.putBoolean("scrambleletters", scramble_lettersCB.isChecked());
		  editor.commit();
		}
	    });
	    
	    alert.setNegativeButton("ביטול", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		  }
	    });
	    alert.setView(ll);
	
	    alert.show();
	}
	
	@Override
	public void onDestroy() 
	{

	  // The banner is destroyed before the superclass tears the activity down.
	  if (adView != null) {
	    adView.destroy();
	  }
	  super.onDestroy();
	}
	
	@Override
	public void onClick(View v) 
	{
		// Ids without a case are ignored. The two game buttons map to game types 0 and 1.
		switch (v.getId())
		{
		case R.id.inst_but:
			startHelp();
			break;
		case R.id.start_time_game: 
			initiateStartGame(0);
			break;
		case R.id.start_friends_game: 
			initiateStartGame(1);
			break;

		case R.id.records_but: 
			initiateHighScore();
			break;
		case R.id.settings_but:
			handleSettings();
			break;
		case R.id.mailmeButton:
			mailMe();
			break;
		case R.id.ratemeButton:
			rateMe();
			break;
		}
		
	}
	
	/**
	 * Lets the user pick exactly eight subjects from MainGame.AVAILABLE_SUBJECTS. The choice is
	 * stored under "active_subjects" as comma-separated "true"/"false" flags in list order.
	 * Defaults are the first eight subjects on and the rest off.
	 */
	private void selectActiveSubjects()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(ErezIrActivity.this);

		final LinearLayout ll = new LinearLayout(ErezIrActivity.this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
	    final SharedPreferences settings = getSharedPreferences(MYSTORE, MODE_PRIVATE);
	    ArrayList<Boolean> activeSubjects = new ArrayList<Boolean>();
	    
	    //retrieve active_subjects if present, otherwise activate the first eight
	    String subjStr = settings.getString("active_subjects", "");
	    if (subjStr.length() > 0)
	    {
		    String[] subjSplit = subjStr.split(",");
		    for (int i = 0; i < subjSplit.length; i++)
		    {
		    	activeSubjects.add(Boolean.parseBoolean(subjSplit[i]));
		    }
	    }
	    else  // No settings; init to default
	    {
	    	for (int i = 0; i < 8; i++)
	    		activeSubjects.add(true);
	    	for (int i = 8; i < MainGame.AVAILABLE_SUBJECTS.size(); i++)
	    		activeSubjects.add(false);
	    }
	    
	    alert.setTitle("בחר שמונה נושאים");
	    ArrayList<String> subjects = MainGame.AVAILABLE_SUBJECTS;
	    final CheckBox[] theBoxes = new CheckBox[subjects.size()]; 
	    int cbSize = theBoxes.length;
	    
	    // Builds two columns of cbSize/2 boxes each. Column c covers indexes from c*cbSize/2
	    // upward. For example, with 16 subjects column 1 holds 8..15 and is added to the row
	    // first, then column 0 holds 0..7.
	    for (int c = 1; c >= 0; c--)
	    {
		    LinearLayout options = new LinearLayout(ErezIrActivity.this);
		    options.setOrientation(LinearLayout.VERTICAL);
		    for (int i = 0; i < cbSize/2; i++)
		    {
		    	String subj = subjects.get(c*cbSize/2 + i);
		    	CheckBox subjCheckBox = new CheckBox(this);
		    	theBoxes[c*cbSize/2 + i] = subjCheckBox;
		    	Boolean init = false;
		    	// If the stored flag list is shorter than the subject list, the missing subjects
		    	// start unchecked.
		    	if (activeSubjects.size() > (c*cbSize/2 + i))
		    		init = activeSubjects.get(c*cbSize/2 + i);
		    	subjCheckBox.setChecked(init);
			    subjCheckBox.setText(subj);
			    options.addView(subjCheckBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		    }
		    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    lp.weight = 0.5f;
		    ll.addView(options, lp);
	    }
	    
	    alert.setPositiveButton("שמור", null); // keep null to avoid "auto-dismiss"
	    alert.setNegativeButton("ביטול", null);
	    alert.setView(ll);
	
	    final AlertDialog subjectsDialog = alert.create();
	    // Buttons exist only once the dialog is shown, so their listeners are set in onShow.
	    // Replacing the default listener keeps the dialog open when the count check fails.
	    subjectsDialog.setOnShowListener(new DialogInterface.OnShowListener() 
	    {
            @Override 
            public void onShow(DialogInterface dialog)
            {
                Button saveButton = subjectsDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                saveButton.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View view) 
                    {
                    	// Example: boxes checked, unchecked, checked give "true,false,true".
                    	// Anything other than exactly eight checked shows a toast and keeps the
                    	// dialog open without saving.
                    	String active_subjects = "";
                		int cnt  = 0;
                    	for (int j = 0; j < theBoxes.length; j++)
                    	{
                    		boolean chosen = theBoxes[j].isChecked();
                    		String subjstr = chosen ? "true" : "false";
                    		String sepStr = (j>0) ? "," : "";
                    		active_subjects = active_subjects.concat(sepStr + subjstr);
                    		if (chosen)
                    			cnt++;
                    	}
                    	if (cnt != 8)
                    	{
                   		 Toast.makeText(m_context, "יש לסמן בדיוק שמונה נושאים", Toast.LENGTH_LONG).show();
                   		 return;
                    	}
                    	
                    	SharedPreferences.Editor editor = settings.edit();
                    	editor.putString("active_subjects", active_subjects);
                    	editor.commit();
                        // The dismiss is explicit because the default auto-dismiss is bypassed.
                        subjectsDialog.dismiss();
                    }
                });
                // Cancel closes the dialog without writing anything.
                Button cancelButton = subjectsDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View view) {subjectsDialog.dismiss();}
                });
            }
        });
	    
	    subjectsDialog.show();
	}
	
	/**
	 * The rate button marks the promo as shown before opening the store page. The back button only
	 * closes the dialog.
	 */
	private void rateMe()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(m_context);
	
		String rateme = getResources().getString(R.string.rateme_text);
		final TextView text = new TextView(m_context);
		text.setText(rateme);
		text.setTextSize(20);
		
		alert.setPositiveButton(R.string.rateus_text, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				KSPromo.instance((Activity)m_context).setPromoShowed();
				goURI(MARKET_URI);
			}
		});
	
		alert.setNegativeButton(R.string.back_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			// Canceled.
			}
		});
		alert.setView(text);
		alert.show();
	}
	
	/**
	 * Same dialog pattern as rateMe, but the positive button opens a mail app for MAIL_URI and
	 * does not touch the promo state.
	 */
	private void mailMe()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(m_context);
	
		String mailText = getResources().getString(R.string.mailme_text);
		final TextView text = new TextView(m_context);
		text.setText(mailText);
		text.setTextSize(20);
		
		alert.setPositiveButton(R.string.mailus_text, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				goURI(MAIL_URI);
			}
		});
	
		alert.setNegativeButton(R.string.back_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			// Canceled.
			}
		});
		alert.setView(text);
		alert.show();
	}
	
	private int X(int _x)
	{
		return((int)(_x*m_Xfactor));
	}
	
	private int Y(int _y)
	{
		return((int)(_y*m_Yfactor));
	}
	

	private void initializeScaling()
	{		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		if (height < 440)
			ads = false;
		m_XRfactor = m_Xfactor = width/320.0;
		m_YRfactor = m_Yfactor = (height - (ads? 50 : 0 ))/483.0;
		if (m_Xfactor < 0.65)
			m_Xfactor = 0.65;
		if (m_Xfactor > 1.68)
			m_Xfactor = 1.67;
		if (m_Yfactor < 0.6)
			m_Yfactor = 0.6;
		if (m_Yfactor > 2.2)
			m_Yfactor = 2.2;
	}
	

	boolean adjusted = false;
	DisplayUtils du;
	private void adjustViews(View _view)
	{
		if (adjusted)
			return;
		adjusted = true;
		du = DisplayUtils.getInstance(m_context);
		du.initialize(_view);
		du.updateLayout(_view);
	}
	
	private void createControls()
	{
		du.updateChildren(this, R.id.sticker_layout);
		du.updateChildren(this, R.id.game_buttonsLayout);
	}

	@Override
	public void onBackPressed()
	{
			finish();
	        super.onBackPressed();
	}
}
