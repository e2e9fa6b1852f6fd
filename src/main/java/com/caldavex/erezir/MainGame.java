/*
 * Runs one session of a Hebrew letter-and-categories word game as an Android activity. Each round
 * shows a letter-selection overlay: in single player the player spins and stops a letter, and in
 * Bluetooth or Game Ring mode the letter comes from the m_btManager side. The player then fills
 * eight category boxes, using the custom on-screen keyboard or the system input method, while an
 * hourglass counts down in single-player timed levels. When the round ends, checkAnswers grades
 * the boxes against the Dictionary, and showAnswersDialog scores them and offers show-answers, fix
 * and continue actions. The call order is init, initSocial, startGame, initGameUI, selectLetter or
 * the multiplayer path, then startUI, with userFinished closing each round; m_gamesLeft counts
 * rounds until a final dialog saves the score through HighScore.
 */
package com.caldavex.erezir;

import VelleLor.KSRelativeLayout;
import VelleLor.KSScreenMetrics;
import VelleLor.ScaleNotify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class MainGame extends Activity implements SocialGameInterface, OnKeyboardActionListener, ScaleNotify {

    /**
     * Ad unit id given to every banner AdView that initAds creates.
     */
    static String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * Number of hourglass images, equal to the length of HGImages. timerAnimation divides the
     * round length by it to get the tick interval. At EASY, 90000 / 17 gives 5294 ms per tick.
     */
    final long HG_IMAGES = 17;
    /**
     * Handler built when the activity is constructed, so it posts to the main thread. It carries
     * the hourglass ticks, and cleanAnimations removes them from it.
     */
    final Handler mHandler = new Handler();
    /**
     * Hourglass images indexed by the tick count that timerAnimation keeps in the timer view's
     * tag. Index 0 is the starting image and index 16 is shown on the last tick.
     */
    final int[] HGImages = { R.drawable.nhg00, R.drawable.nhg01,
            R.drawable.nhg02, R.drawable.nhg03, R.drawable.nhg04,
            R.drawable.nhg05, R.drawable.nhg06, R.drawable.nhg07, R.drawable.nhg08,
            R.drawable.nhg09, R.drawable.nhg10, R.drawable.nhg11, R.drawable.nhg12,
            R.drawable.nhg13, R.drawable.nhg14, R.drawable.nhg15, R.drawable.nhg16
    };
    /**
     * Tick runnable of the current round. cleanAnimations removes it from mHandler and sets it
     * back to null.
     */
    Runnable mUpdateTimeTask = null;
    /**
     * One frame animation shared by all rounds and used as the timer view's background.
     * cleanAnimations stops it when a round ends.
     */
    final AnimationDrawable animation = new AnimationDrawable();
    ImageView timerView = null;

    DisplayUtils du;

    // Available subjects
    static int CAT_HEIGHT = 50;
    /**
     * Ten subject names kept in the same order as m_icons, because subjIndex finds a subject's
     * icon by its position here. Position i is also what the i-th comma-separated flag in
     * initActiveSubjectsByString switches on. The list is static and shared by every instance.
     */
    public static ArrayList<String> AVAILABLE_SUBJECTS =
            new ArrayList<String>(
                    Arrays.asList(
                            "ארץ","עיר","חי","צומח",
                            "דומם","בן","בת",
                            "מקצוע","מאכל",
                            "אישיות"));

    // Active subjects
    public static ArrayList<String> ACTIVE_SUBJECTS = new ArrayList<String>();

    // Internal
    int m_mode = 0;
    String m_gameID = "";
    boolean adjusted = false;
    /**
     * Per-activity toggle for the selection letter's click handler: the first tap starts the spin
     * and the second stops it. It is separate from the static s_spinning flag, which the spin
     * runnable polls.
     */
    private boolean m_isSpinning = false;
    /**
     * Placeholder that checkAnswers writes into empty boxes. getAnswers and getResultsStr turn it
     * back into "". isRealWrongExists, doNextFix and doAppeal skip boxes that hold it.
     */
    static String EMPTY_WORD = "חסר";
    /**
     * Level labels returned by levelIntToStr for levels 4, 1, 3, 2 and 0 in the order declared.
     */
    static String MI_LEVEL = "אקסטרים";
    static String EASY_LEVEL = "קל";
    static String HARD_LEVEL = "קשה";
    static String MEDIUM_LEVEL = "בינוני";
    static String PRACTICE_LEVEL = "אימון";
    /**
     * Mode values read from the "mode" extra. BT_MODE and GR_MODE are the two that isMultiplayer
     * treats as multiplayer.
     */
    static int REGULAR_MODE = 0;
    static int PRACTICE_MODE = 1;
    static int BT_MODE = 2;
    static int GR_MODE = 3;
    /**
     * The 22 base letters the spinner can land on. m_letters starts from this string and
     * spinLetter restores it once two or fewer letters remain.
     */
    static String ALL_LETTERS = "אבגדהוזחטיכלמנסעפצקרשת";
    /**
     * Level index of practice. A self-chosen letter at this level starts no hourglass, and
     * getSecondsForCurrentLevel gives it 1000 seconds.
     */
    static int PRACTICE_LEVEL_IDX = 0;
    /**
     * Rounds per session. init and startGame reset m_gamesLeft to this value.
     */
    public static int NUM_GAMES = 10;
    /**
     * Decremented once per round when the selection screen is built in selectLetter or
     * waitForLetter. It therefore holds the rounds left after the current one, and the continue
     * button ends the session when it reaches 0.
     */
    int m_gamesLeft = NUM_GAMES;
    /**
     * Whether a banner is shown. initializeScaling clears it for screens under 440 px high, and
     * startGame reassigns it from KSScreenMetrics.ads() at every round.
     */
    boolean ads = true;
    /**
     * Key code of backspace in the custom keyboard layout. onKey sends codes above the 28
     * characters of m_keysLetters to handleSpecialKey, which acts only on this code.
     */
    private final int SPECIAL_KEY_BS = 29;
    /**
     * Boxes per round: four rows in each of the two category layouts, walked by updateCategories.
     */
    private final int SUBJECTS_NUM = 8;
    private final boolean CONTINUED_GAME = true;
    /**
     * Static round-over flag. userFinished sets it and startGame clears it. While it is set, the
     * hourglass does not repost its tick, startTimerAnimation does not begin ticking, and the
     * focus listeners of updateCatLine ignore focus.
     */
    private static boolean s_finishedState = false;
    /**
     * Preference that makes the spinner jump to random letters instead of stepping through
     * m_letters in order.
     */
    private boolean m_scrambleLetters = false;
    /**
     * Reset by startGame and set by the first saveScore. Later saveScore calls from the final
     * dialog, returnToMenu or onDestroy then add nothing.
     */
    private boolean m_scoreSaved = false;
    /**
     * The activity itself, assigned in init and used wherever a Context or Activity is needed.
     */
    private Activity m_context;
    /**
     * Multiplayer session manager: GameRingManagerWS in GR mode and BTManager in BT mode.
     * initSocial leaves it null in the other modes, so every use sits behind an isMultiplayer or
     * null check.
     */
    private SocialManagerInterface m_btManager;
    private AdRequest adreq;
    /**
     * Full-screen overlay that the selection methods add on top of top_layout.
     * letterSelectedByOther hides its children when the chosen-letter animation ends.
     */
    private RelativeLayout parent;
    Keyboard myKeyboard;
    KeyboardView myKeyboardView;
    /**
     * Preference that reverses the digits rtlReplace inserts, right-aligns the boxes and picks the
     * _rtl result strings.
     */
    private boolean m_fixHeb = false;
    /**
     * Set by setSubjects when a new subject list arrives. The next selectLetter, or the end of
     * letterSelectedByOther's animation, rebuilds icons and hints, and updateCategories clears it.
     */
    private boolean m_catUINeedUpdate;
    private boolean m_useHandWriting = true;
    private boolean m_useTransparentKeyboard = true;
    private boolean m_useHWKeyboard = false;
    /**
     * Letter of the current round. Boxes are colored red while their first character differs from
     * it, and an answer must start with it to be graded correct.
     */
    private char m_activeLetter;
    private static TextView m_selectedLetter;
    private ImageButton m_finishedBut;
    /**
     * Position in m_letters of the letter the spinner is showing. spinLetter resets it to 0 before
     * the first tick.
     */
    private static int m_selectedIndex = 0;
    /**
     * Static flag polled by the spin runnable: it keeps reposting itself while the flag is true.
     * The second tap on the letter and onDestroy clear it.
     */
    private static boolean s_spinning = false;
    /**
     * Number of rows registered so far in m_boxes, m_answers and m_ellipses. initGameUI resets it
     * to 0 and each updateCatLine or addUICategory call fills the next slot, so the slot index
     * equals the row index.
     */
    private int m_boxesNum;
    /**
     * Three arrays filled in step by row index: the input box, its check or cross mark, and its
     * focus ellipse.
     */
    private EditText[] m_boxes;
    private ImageView[] m_answers;
    private ImageView[] m_ellipses;
    private AdView adView;
    private Typeface m_tf;
    private static ImageView m_letterSelectionView;
    /**
     * Shared Dictionary used to grade answers, record stats, add user words and supply show-me
     * words.
     */
    private Dictionary m_dictionary;
    /**
     * Icon for each AVAILABLE_SUBJECTS position, in the same order.
     */
    private int m_icons[] = {R.drawable.world, R.drawable.city, R.drawable.animal,
            R.drawable.plant, R.drawable.still,
            R.drawable.boy, R.drawable.girl, R.drawable.occupation,
            R.drawable.food, R.drawable.people};
    /**
     * Array copy of ACTIVE_SUBJECTS: element i is the category and hint of box i.
     * initActiveSubjectsByString rebuilds it.
     */
    private String[] m_categories;
    private String[][] m_keys =
            {

                    {"ק", "ר", "א", "ט", "ו", "ן", "ם", "פ", "@BS"},
                    {"ש", "ד", "ג", "כ", "ע", "י", "ח", "ל", "ך", "ף"},
                    {"ז", "ס", "ב", "ה", "@SPACE", "נ", "מ", "צ", "ת", "ץ"},
            };
    private static ImageView m_arrowView;
    private String m_letters = ALL_LETTERS;
    /**
     * Characters reached by key code: code n types character n - 1. It holds 28 entries, the 22
     * base letters, five final forms and a space, so code 28 is the space key.
     */
    private String m_keysLetters = "אבגדהוזחטיכלמנסעפצקרשתןםךףץ ";
    /**
     * Own running score. In single player showAnswersDialog and replaceWord raise it; in
     * multiplayer it grows only through addMultiScores.
     */
    private int m_score;
    private int m_otherScore;
    /**
     * Count of consecutive rounds with all eight answers correct. showAnswersDialog resets it to 0
     * on any other result.
     */
    private int m_successInARow;
    ImageButton appeal = null;
    ImageButton cont = null;
    ImageButton showMe = null;
    private boolean[] m_stars = new boolean[10];
    private Bitmap m_ellipseRes;
    /**
     * One scaled icon per box, sized X(CAT_HEIGHT) by Y(CAT_HEIGHT) and built by updateIcons in
     * ACTIVE_SUBJECTS order.
     */
    private Bitmap[] resizedCat;
    /**
     * Level from 0 (practice) to 4 (extreme). It drives getSecondsForCurrentLevel, the level label
     * and the level stored with the high score.
     */
    int m_level = 1;
    String m_player = "";

    /**
     * Allocates the row arrays so they exist before the first initGameUI. initGameUI reallocates
     * m_boxes and m_answers each round, but m_ellipses is allocated only here and its slots are
     * overwritten row by row.
     */
    public MainGame() {
        m_boxesNum = 0;
        m_boxes = new EditText[SUBJECTS_NUM];
        m_answers = new ImageView[SUBJECTS_NUM];
        this.m_ellipses = new ImageView[SUBJECTS_NUM];
    }

    /**
     * init must run first, because initSocial reads m_mode and m_player from it and startGame
     * needs m_btManager in multiplayer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        init();
        initSocial(); // initializes the multiplayer connection in BT or Game Ring mode

        if (!isFinishing()) // a failed initSocial has already returned to the menu
            startGame(false);
    }

    /**
     * Shows the letter-entry input once a letter is chosen. The custom view is the one
     * initKeyboard picked; with the system input method, ads stay paused until hideKeyboard
     * resumes them.
     */
    public void startKeyboard() {
        if (!m_useHWKeyboard) { // Custom on-screen keyboard
            myKeyboardView.setVisibility(View.VISIBLE);
        } else { // System input method
            adsPause();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Hides both custom keyboard views whichever is in use. In hardware-keyboard mode it resumes
     * the ads that startKeyboard paused.
     */
    private void hideKeyboard() {
        KeyboardView transKeyboardView = (KeyboardView) findViewById(R.id.myKeyboardViewXMLTrans);
        transKeyboardView.setVisibility(View.GONE);
        KeyboardView regKeyboardView = (KeyboardView) findViewById(R.id.myKeyboardViewXMLReg);
        regKeyboardView.setVisibility(View.GONE);
        if (m_useHWKeyboard) {
            adsResume();
        }
    }

    /**
     * The round flags are reset before anything else so the new round's timer and focus listeners
     * work. clearContent removes the old banner and boxes before setContentView replaces the
     * layout; initAds and initGameUI then look up views in the fresh layout.
     */
    public void startGame(boolean clearContent) { // called on init and for each new round

        s_finishedState = false;
        m_scoreSaved = false;
        ads = KSScreenMetrics.ads();
        if (clearContent)
            clearPageContent();
        m_context.setContentView(R.layout.main_game);
        initAds();
        initGameUI();

        // Restores the full count when a finished session starts over, since the continue button
        // calls startGame only while rounds remain.
        if (m_gamesLeft <= 0)
            m_gamesLeft = NUM_GAMES;

        if (!isMultiplayer()) {
            selectLetter();
        } else {
            // Multiplayer rounds start with the keyboard and buttons hidden until
            // letterSelectedByOther or the manager brings a letter.
            disableUI();
            m_btManager.initUI();
        }

        // Runs after the selection overlay is set up. It builds the eight rows and binds the
        // buttons for the round.
        startUI();
    }

    /**
     * When extras exist but lack a key, Bundle.getInt gives 0 (REGULAR_MODE, practice level) and
     * getString gives null. When extras are absent, the defaults are regular mode, level 1 and an
     * empty name.
     */
    private void init() {
        this.m_context = this;
        KSScreenMetrics.setupScreenMetrics(this);
        Bundle extras = getIntent().getExtras();
        this.m_mode = (extras != null ? extras.getInt("mode") : REGULAR_MODE);
        this.m_level = (extras != null ? extras.getInt("level") : 1);
        this.m_player = (extras != null ? extras.getString("player") : "");
        this.m_tf = Typeface.createFromAsset(m_context.getAssets(),
                "fonts/koby.ttf");
        this.m_catUINeedUpdate = false;

        this.m_dictionary = Dictionary.getInstance(this);

        // Reads the input and display preferences from the private "ErezIrMain" file, which also
        // holds the "active_subjects" string read later by initActiveSubjects.
        SharedPreferences prefs = getSharedPreferences("ErezIrMain",
                Context.MODE_PRIVATE);
        this.m_useHandWriting = prefs.getBoolean("usehandwrite", true);
        this.m_useTransparentKeyboard = prefs.getBoolean("usetranskeyboard",
                true);
        this.m_fixHeb = prefs.getBoolean("fixheb", false);
        this.m_scrambleLetters = prefs.getBoolean("scrambleletters", false);
        this.m_useHWKeyboard = prefs.getBoolean("useHWkeyboard", false);
        // Computes the scale factors before any row or icon is sized with X, Y or XR.
        initializeScaling();
        m_gamesLeft = NUM_GAMES;
        initActiveSubjects();
    }

    /**
     * Sets up m_btManager for the two multiplayer modes; other modes leave it null. In GR mode any
     * exception leaves init false, so the activity returns to the menu just as a false initialize
     * result would.
     */
    private void initSocial() {
        if (isGRMode()) {
            boolean init = false;

            try {
                // init the Game Ring connection
                Bundle extras = getIntent().getExtras();
                String gid = (extras != null ? extras.getString("gid") : "");
                m_btManager = GameRingManagerWS.getInstance(this);
                init = m_btManager.initialize(m_player, gid);
            } catch (Exception e) {

            }
            if (!init) {
                returnToMenu();
            }
        } else if (isBTMode()) { // can be only BT mode
            try {
                m_btManager = BTManager.getBTInstance(this);
                boolean init = m_btManager.initialize(m_player, "");
                if (!init) {
                    returnToMenu();
                }
            } catch (Exception e) {
                returnToMenu();
            }

        }
    }

    /**
     * Pauses the banner whenever the activity leaves the foreground; onResume resumes it.
     */
    @Override
    public void onPause() {
        adsPause();
        super.onPause();
    }

    /**
     * Saves the score before tearing down, so a session left early is still recorded unless
     * saveScore already ran this round.
     */
    @Override
    public void onDestroy() {

        saveScore();
        s_spinning = false; // a letter spinner still running stops reposting itself
        if (this.adView != null)
            this.adView.destroy();

        if (isMultiplayer()) {
            if (m_btManager != null) {
                m_btManager.onDestroy();
            }
        }
        super.onDestroy();
    }

    /**
     * Plays the sliding start animation on the hourglass view. The ticking begins only when it
     * ends, and only if the round was not already finished during the slide.
     */
    private void startTimerAnimation() {
        timerView = (ImageView) findViewById(R.id.timerView);
        timerView.setImageResource(R.drawable.nhg00);

        // Start animating
        Animation sliderAnim = AnimationUtils.loadAnimation(this,
                R.anim.starthg);
        sliderAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                timerView.setImageResource(R.drawable.nhg00);
                if (!s_finishedState)
                    timerAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        timerView.startAnimation(sliderAnim);
    }

    /**
     * Round length in seconds for m_level. Unknown levels get 80.
     */
    private int getSecondsForCurrentLevel() {
        int seconds = 80;

        switch (this.m_level) {
            case 0:
                seconds = 1000; // PRACTICE
                break;
            case 1:
                seconds = 90; // EASY
                break;
            case 2:
                seconds = 60; // MEDIUM
                break;
            case 3:
                seconds = 45; // HARD
                break;
            case 4:
                seconds = 25; // EXTREME
                break;
            default:
                seconds = 80;
                break;
        }
        return seconds;
    }

    /**
     * Runs two things at once: a looping background animation of six 200 ms frames that go
     * 0-1-2-3-2-1 in a 1.2 s cycle, and the hourglass ticks that end the round.
     */
    @SuppressWarnings("deprecation")
    private void timerAnimation() {
        animation.addFrame(getResources().getDrawable(R.drawable.nhganim0), 200);
        animation.addFrame(getResources().getDrawable(R.drawable.nhganim1), 200);
        animation.addFrame(getResources().getDrawable(R.drawable.nhganim2), 200);
        animation.addFrame(getResources().getDrawable(R.drawable.nhganim3), 200);
        animation.addFrame(getResources().getDrawable(R.drawable.nhganim2), 200);
        animation.addFrame(getResources().getDrawable(R.drawable.nhganim1), 200);
        animation.setOneShot(false);

        final ImageView timerView = (ImageView) findViewById(R.id.timerView);
        timerView.setBackgroundDrawable(animation);

        // The animation start is sent as a message, so it runs on a later pass of the main looper,
        // after the drawable has been set as the background.
        Handler startAnimationHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                animation.start();
            }
        };
        startAnimationHandler.sendMessage(new Message());
        // The tag holds the index of the hourglass image now shown; 0 matches the nhg00 image set
        // by startTimerAnimation.
        timerView.setTag(0);
        // Worked example at EASY: 90 * 1000 / 17 gives 5294 ms. The round ends on the 16th tick,
        // about 16 * 5294 = 84704 ms after ticking starts.
        final long every = getSecondsForCurrentLevel() * 1000 / HG_IMAGES;

        mUpdateTimeTask = new Runnable() {
            public void run() {
                // Timing the next tick from this tick's start keeps the time spent inside run from
                // adding up across ticks.
                final long start = SystemClock.uptimeMillis();
                int count = (Integer) timerView.getTag() + 1;
                timerView.setImageResource(HGImages[count]);
                // count reaches 16 on the 16th tick, which shows the last image and ends the round
                // through userFinished in the same step.
                if (count + 1 >= HG_IMAGES)
                    userFinished(true);
                else {
                    timerView.setTag(count);
                    if (!s_finishedState) {
                        mHandler.postAtTime(this, start + every);
                    }
                }
            }
        };
        mHandler.removeCallbacks(mUpdateTimeTask);
        if (!s_finishedState)
            mHandler.postDelayed(mUpdateTimeTask, every);
    }

    /**
     * Accessors for the round counter and the two scores.
     */
    public int getGamesLeft() {
        return this.m_gamesLeft;
    }

    public int getMyScore() {
        return m_score;
    }

    public int getOtherScore() {
        return this.m_otherScore;
    }

    /**
     * Adds one round's points for both players and refreshes the score labels. Single-player
     * scoring does not go through here.
     */
    public void addMultiScores(int myscore, int otherscore) {

        m_score += myscore;
        m_otherScore += otherscore;
        updateScoresUI();
    }

    /**
     * Starts an 80 ms spin on the letter view, driven by a Handler created on the calling main
     * thread. The runnable reposts itself until s_spinning is cleared, then does nothing more. It
     * either steps through m_letters, wrapping at its end, or picks random positions.
     */
    private void spinLetter(final TextView letterView) {

        final Handler spinHandler = new Handler();
        final Random rand = new Random();

        Runnable spinTask = new Runnable() {
            long mStartTime = System.currentTimeMillis();

            public void run() {
                final int len = m_letters.length();
                if (s_spinning) {
                    if (m_scrambleLetters) {
                        m_selectedIndex = rand.nextInt(len);
                    } else {
                        // With the index reset to 0 below, the first sequential tick shows
                        // m_letters position 1, then 2, and wraps to 0 after the last.
                        m_selectedIndex++;
                        if (m_selectedIndex >= len) {
                            m_selectedIndex = 0;
                        }
                    }
                    final char letter = m_letters.charAt(m_selectedIndex);
                    MainGame.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            letterView.setText(Character.toString(letter));
                        }
                    });
                }
                if (s_spinning) {
                    spinHandler.postDelayed(this, 80);
                }
            }
        };
        // Refills the pool when two or fewer letters are left, before the first tick reads it.
        if (m_letters.length() <= 2) {
            m_letters = ALL_LETTERS;
        }
        spinHandler.postDelayed(spinTask, 80);
        m_selectedIndex = 0;
        // Both lines run on the main thread before the first delayed tick, so that tick sees the
        // spin flag set and a zero index.
        s_spinning = true;
    }

    /**
     * Replaces "###" with the number. With m_fixHeb the digits are reversed first, so 12 is
     * inserted as "21".
     */
    private String rtlReplace(String str, int numScores) {
        String scoresLeft = Integer.toString(numScores);
        if (this.m_fixHeb) {
            scoresLeft = new StringBuffer(scoresLeft).reverse().toString(); // Fix Heb
        }

        return str.replace("###", scoresLeft);
    }

    /**
     * Builds the selection overlay for a multiplayer player who waits for the letter, showing "?"
     * and a waiting instruction. It decrements m_gamesLeft like selectLetter does. In GR mode it
     * names the opponent whose turn it is; in BT mode that label is hidden.
     */
    public void waitForLetter() {
        updatePlayerNames();
        showSelectionViews(true);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.top_layout);
        this.parent = new RelativeLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.parent.setLayoutParams(params);
        mainLayout.addView(parent);
        this.m_letterSelectionView = (ImageView) findViewById(R.id.selectionView);
        this.m_letterSelectionView.setVisibility(View.VISIBLE);
        Bitmap result = BitmapFactory.decodeResource(getResources(),
                R.drawable.select_letter);
        this.m_letterSelectionView.setImageBitmap(result);
        this.m_letterSelectionView.setAlpha(110);

        TextView txtLevelText = (TextView) findViewById(R.id.selectionLevelText);
        txtLevelText.setTextColor(Color.CYAN);
        txtLevelText.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.BOTTOM);

        // In multiplayer the level label is blanked with spaces.
        if (isMultiplayer()) {
            txtLevelText.setText("   ");
        } else {
            String levelTemplate = getResources().getString(R.string.level_txt);
            txtLevelText.setText(levelTemplate.replace("###",
                    levelIntToStr(m_level)));
            txtLevelText.setSingleLine();
        }

        TextView txtRoundsText = (TextView) findViewById(R.id.selectionRoundsText);
        txtRoundsText.setSingleLine();
        txtRoundsText.setTextColor(Color.YELLOW);
        txtRoundsText.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.BOTTOM);

        String str = "";
        // Worked example: with 10 rounds left the label shows 10 through rtlReplace and the
        // counter becomes 9. At 1 the single-round text is shown, and at 0 or below the label is
        // empty.
        if (this.m_gamesLeft > 1) {
            str = rtlReplace(getResources().getString(R.string.games_left),
                    this.m_gamesLeft);
        } else if (this.m_gamesLeft == 1) {
            str = getResources().getString(R.string.single_game_left);
        }
        this.m_gamesLeft--;
        txtRoundsText.setText(str);
        if (isMultiplayer()) {
            TextView txtPlayerTurn = (TextView) findViewById(R.id.playerTurn);
            if (isGRMode()) {
                String player = this.m_btManager.getOpponentName();
                str = getResources().getString(R.string.opponent_turn);
                txtPlayerTurn.setText(str.replace("###", player));
                txtPlayerTurn.setTextColor(Color.GREEN);
                txtPlayerTurn.setVisibility(View.VISIBLE);
            } else {
                txtPlayerTurn.setVisibility(View.INVISIBLE);
            }
        }

        TextView txtSelectionInstructionsText = (TextView) findViewById(R.id.selectionInstructionsText);
        txtSelectionInstructionsText.setTextColor(Color.WHITE);
        txtSelectionInstructionsText.setGravity(Gravity.CENTER_HORIZONTAL
                + Gravity.BOTTOM);
        txtSelectionInstructionsText.setText("המתן לבחירת אות...");
        txtSelectionInstructionsText.setSingleLine();

        this.m_selectedLetter = (TextView) findViewById(R.id.selectionLetterText);
        this.m_selectedLetter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 150);
        this.m_selectedLetter.setTextColor(Color.WHITE);
        this.m_selectedLetter.setText("?");

        return;
    }

    private void showSelectionViews(boolean val) {
        RelativeLayout selectionLayout = (RelativeLayout) findViewById(R.id.selectionLayout);
        int visibility = (val) ? View.VISIBLE : View.INVISIBLE;
        for (int i = 0; i < selectionLayout.getChildCount(); i++) {
            selectionLayout.getChildAt(i).setVisibility(visibility);
        }

    }

    /**
     * Applies a letter chosen on the other side. It hides the selection screen and makes the
     * letter active. It then removes the letter from the spin pool and animates it in red before
     * opening input. No hourglass is started on this path.
     */
    public void letterSelectedByOther(char letter) {

        this.m_letterSelectionView = (ImageView) findViewById(R.id.selectionView);
        this.m_letterSelectionView.setVisibility(View.INVISIBLE);

        RelativeLayout selectionLayout = (RelativeLayout) findViewById(R.id.selectionLayout);
        for (int i = 0; i < selectionLayout.getChildCount(); i++) {
            selectionLayout.getChildAt(i).setVisibility(View.INVISIBLE);
        }
        // Creates the overlay when waitForLetter has not already added one in this layout.
        if (this.parent == null) {
            RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.top_layout);
            this.parent = new RelativeLayout(this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            this.parent.setLayoutParams(params);
            mainLayout.addView(parent);
        }
        this.parent.invalidate();


        this.m_activeLetter = letter;

        TextView txtActiveLetter = (TextView) findViewById(R.id.letter_txt);

        txtActiveLetter.setText(Character.toString(letter));

        // Remove the selected letter
        String cutLetters = "";
        // Drops every copy of the letter, so a 22-letter pool becomes 21 and the letter cannot be
        // spun again until the pool is refilled.
        for (int i = 0; i < m_letters.length(); i++) {
            if (m_letters.charAt(i) != this.m_activeLetter)
                cutLetters += m_letters.charAt(i);
        }
        m_letters = cutLetters;
        m_selectedLetter.setTextColor(Color.RED);
        m_selectedLetter.setText(Character.toString(letter));


        Animation anim = AnimationUtils.loadAnimation(m_context,
                R.anim.selectedletter);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Stops further taps on the letter, then reveals the letter label, keyboard and
                // navigation buttons. A pending subject change is applied here so the rows match
                // the new list before typing starts.
                m_selectedLetter.setClickable(false);
                for (int i = 0; i < parent.getChildCount(); i++) {
                    parent.getChildAt(i).setVisibility(View.GONE);
                }
                if (MainGame.this.m_catUINeedUpdate) {
                    updateIcons(true);
                    updateCategories(true);
                }
                ((TextView) m_context.findViewById(R.id.letter_txt))
                        .setVisibility(View.VISIBLE);
                startKeyboard();
                ((ImageButton) findViewById(R.id.finished_but))
                        .setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.next_but))
                        .setVisibility(View.VISIBLE);
                ((ImageButton) findViewById(R.id.prev_but))
                        .setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        });
        m_selectedLetter.startAnimation(anim);
    }

    /**
     * Hides the keyboard in use with INVISIBLE, which keeps its space in the layout, and the other
     * with GONE. It also hides the finish and navigation buttons until a letter is chosen.
     */
    private void disableUI() {
        if (this.m_useTransparentKeyboard) {
            KeyboardView kv = (KeyboardView) findViewById(R.id.myKeyboardViewXMLTrans);
            kv.setVisibility(View.INVISIBLE);
            kv = (KeyboardView) findViewById(R.id.myKeyboardViewXMLReg);
            kv.setVisibility(View.GONE);
        } else {
            KeyboardView kv = (KeyboardView) findViewById(R.id.myKeyboardViewXMLReg);
            kv.setVisibility(View.INVISIBLE);
            kv = (KeyboardView) findViewById(R.id.myKeyboardViewXMLTrans);
            kv.setVisibility(View.GONE);
        }
        ((ImageButton) findViewById(R.id.finished_but)).setVisibility(View.INVISIBLE);
        (findViewById(R.id.next_but)).setVisibility(View.INVISIBLE);
        (findViewById(R.id.prev_but)).setVisibility(View.INVISIBLE);

    }

    /**
     * Builds the selection overlay for a player who picks the letter, applying any pending subject
     * change first. The click listener on the big letter drives the rest: one tap spins, the next
     * stops, marks the letter chosen and opens input for the round.
     */
    public void selectLetter() {
        if (m_catUINeedUpdate) {
            updateIcons(true);
            updateCategories(true);
        }

        updatePlayerNames();
        disableUI();
        showSelectionViews(true);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.top_layout);
        this.parent = new RelativeLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.parent.setLayoutParams(params);
        mainLayout.addView(parent);
        this.m_letterSelectionView = (ImageView) findViewById(R.id.selectionView);
        this.m_letterSelectionView.setVisibility(View.VISIBLE);
        Bitmap result = BitmapFactory.decodeResource(getResources(),
                R.drawable.select_letter);
        this.m_letterSelectionView.setImageBitmap(result);
        this.m_letterSelectionView.setAlpha(110);

        TextView txtLevelText = (TextView) findViewById(R.id.selectionLevelText);
        txtLevelText.setTextColor(Color.CYAN);
        txtLevelText.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.BOTTOM);

        if (isMultiplayer()) {
            txtLevelText.setText("   ");
        } else {
            String levelTemplate = getResources().getString(R.string.level_txt);
            txtLevelText.setText(levelTemplate.replace("###",
                    levelIntToStr(m_level)));
            txtLevelText.setSingleLine();
        }

        TextView txtPlayerTurn = (TextView) findViewById(R.id.playerTurn);
        txtPlayerTurn.setVisibility(View.INVISIBLE);

        TextView txtRoundsText = (TextView) findViewById(R.id.selectionRoundsText);
        txtRoundsText.setSingleLine();
        txtRoundsText.setTextColor(Color.YELLOW);
        txtRoundsText.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.BOTTOM);

        String str = "";
        if (this.m_gamesLeft > 1) {
            str = rtlReplace(getResources().getString(R.string.games_left),
                    this.m_gamesLeft);
        } else if (this.m_gamesLeft == 1) {
            str = getResources().getString(R.string.single_game_left);
        }
        this.m_gamesLeft--;
        txtRoundsText.setText(str);

        TextView txtSelectionInstructionsText = (TextView) findViewById(R.id.selectionInstructionsText);
        txtSelectionInstructionsText.setTextColor(Color.WHITE);
        txtSelectionInstructionsText.setText("לחץ לבחירת אות");
        txtSelectionInstructionsText.setSingleLine();

        this.m_selectedLetter = (TextView) findViewById(R.id.selectionLetterText);
        this.m_selectedLetter.setTextColor(Color.WHITE);
        // This letter is what a stop reads if the second tap comes before the first 80 ms tick has
        // changed it.
        this.m_selectedLetter.setText("א");
        this.m_selectedLetter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spin the letter
                if (!m_isSpinning) {
                    m_isSpinning = true;
                    spinLetter((TextView) v);
                } else { // Stop the spin at the selected letter + activate the
                    // keyboards layout

                    s_spinning = false;
                    m_isSpinning = false;
                    parent.invalidate();

                    // The active letter is whatever the spinner was showing at the moment of the
                    // stop.
                    m_activeLetter = ((TextView) v).getText().charAt(0);

                    TextView txtActiveLetter = (TextView) findViewById(R.id.letter_txt);
                    txtActiveLetter.setText(((TextView) v).getText());

                    // remove the selected letter
                    String cutLetters = "";
                    for (int i = 0; i < m_letters.length(); i++) {
                        if (m_letters.charAt(i) != m_activeLetter)
                            cutLetters += m_letters.charAt(i);
                    }
                    m_letters = cutLetters;
                    m_selectedLetter.setTextColor(Color.RED);

                    Animation anim = AnimationUtils.loadAnimation(
                            m_context, R.anim.selectedletter);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Making the letter unclickable keeps a further tap from restarting
                            // the spin during the round.
                            m_selectedLetter.setClickable(false);
                            m_letterSelectionView = (ImageView) findViewById(R.id.selectionView);
                            m_letterSelectionView
                                    .setVisibility(View.INVISIBLE);
                            RelativeLayout selectionLayout = (RelativeLayout) findViewById(R.id.selectionLayout);
                            for (int i = 0; i < selectionLayout.getChildCount(); i++) {
                                selectionLayout.getChildAt(i).setVisibility(View.INVISIBLE);
                            }

                            ((TextView) m_context
                                    .findViewById(R.id.letter_txt))
                                    .setVisibility(View.VISIBLE);
                            startKeyboard();

                            ((ImageButton) findViewById(R.id.finished_but))
                                    .setVisibility(View.VISIBLE);
                            ((ImageButton) findViewById(R.id.next_but))
                                    .setVisibility(View.VISIBLE);
                            ((ImageButton) findViewById(R.id.prev_but))
                                    .setVisibility(View.VISIBLE);

                            // Only a single-player round that is not practice gets the hourglass.
                            if (!isMultiplayer() && m_level != PRACTICE_LEVEL_IDX)
                                startTimerAnimation();


                            // Reports the chosen letter to the multiplayer manager once the
                            // animation has finished.
                            if (isMultiplayer()) {
                                m_btManager.letterSelected(m_activeLetter,
                                        true);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    m_selectedLetter.startAnimation(anim);
                }
            }
        });
    }

    private void flashLetter() {
        ((TextView) findViewById(R.id.letter_txt))
                .startAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.flashletter));

    }

    /**
     * handleKey runs on a new thread, but it performs the edit through runOnUiThread, so the text
     * change itself happens on the main thread.
     */
    @Override
    public void onText(CharSequence ch) {
        new Thread() {
            @Override
            public void run() {
                handleKey(ch);
            }
        }.start();
    }

    /**
     * Codes up to 28 index m_keysLetters at code - 1: code 1 types the first letter and code 28
     * types a space. Code 29, backspace, and anything higher go to handleSpecialKey.
     */
    @Override
    public void onKey(int keyCode, int[] keyCodes) {
        if (keyCode <= m_keysLetters.length()) {
            handleKey(Character.toString(m_keysLetters.charAt(keyCode - 1)));
        } else {
            handleSpecialKey(keyCode);
        }
    }

    /**
     * Press, release and swipe events are not used; the keyboard acts only through onKey and
     * onText.
     */
    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeUp() {
    }

    /**
     * Refresh path used when the subject list changes after the rows exist. It swaps the icon and
     * hint but leaves text, listeners and sizes as they are.
     */
    private void updateCatLineNoSize(RelativeLayout cl, int idx) {
        ImageView iconView = (ImageView) cl.findViewById(R.id.cat_icon);
        iconView.setImageBitmap(resizedCat[idx]);
        EditText et = (EditText) cl.findViewById(R.id.cat_edit);
        // The first pass finds the layout's cat_edit and renumbers it to 8000 + idx. Later passes
        // can no longer find cat_edit and must look it up by that number.
        if (et != null)
            et.setId(idx + 8000);
        else {
            et = (EditText) cl.findViewById(idx + 8000);
        }
        et.setHint(m_categories[idx]);
    }

    /**
     * Resets one row for a new round and registers its box, mark and ellipse in the next array
     * slot. Ids follow one scheme: row 9000 + idx, box 8000 + idx, ellipse 8100 + idx, shadow 8200
     * + idx, mark 9100 + idx. Row 3 therefore gets box 8003, ellipse 8103 and shadow 8203.
     */
    private void updateCatLine(RelativeLayout cl, int idx) {
        cl.setId(idx + 9000);

        ImageView iconView = (ImageView) cl.findViewById(R.id.cat_icon);
        iconView.setImageBitmap(resizedCat[idx]);
        EditText et = (EditText) cl.findViewById(R.id.cat_edit);
        if (et != null)
            et.setId(idx + 8000);
        else {
            et = (EditText) cl.findViewById(idx + 8000);
        }
        et.setText("");
        et.setTypeface(null, Typeface.BOLD);
        et.setTextColor(Color.BLUE);
        et.setHint(m_categories[idx]);
        et.setPadding(0, Y(6), 0, 0);
        if (m_fixHeb)
            et.setGravity(Gravity.RIGHT);
        et.setHintTextColor(Color.GRAY);
        et.setBackgroundColor(Color.TRANSPARENT);
        et.setWidth(XR(130));
        et.setHeight(Y(CAT_HEIGHT));
        et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        et.setCursorVisible(true);
        et.setMaxLines(1);

        // With the system input method the boxes take text directly. With the custom keyboard they
        // start disabled, and a tap reaches the transparent shadow view laid over the box instead.
        if (m_useHWKeyboard) {
            et.setEnabled(true);
            et.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            et.setEnabled(false);
        }


        if (m_useHandWriting) {
            et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            et.setTypeface(m_tf);
        } else {
            et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }

        et.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus after the round ends is ignored. Otherwise, for a box id from 8000
                // to 8009, all eight ellipses are hidden and the one at id + 100 is shown.
                if (hasFocus && !s_finishedState) {
                    int id = view.getId();
                    if (id < 8010 && id >= 8000) {
                        ImageView focusedEllipse = (ImageView) findViewById(id + 100);
                        if (hasFocus) {
                            for (int i = 0; i < SUBJECTS_NUM; i++) {
                                m_ellipses[i].setVisibility(View.INVISIBLE);
                            }
                            focusedEllipse.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Runs on every focus change, gained or lost, and refits the font of all eight
                // boxes.
                updateTextBoxes();
            }
        });

        // Answer Mark
        ImageButton ansBut = (ImageButton) cl.findViewById(R.id.answer_icon);
        if (ansBut != null)
            ansBut.setId(idx + 9100);
        else {
            ansBut = (ImageButton) cl.findViewById(idx + 9100);
        }
        ansBut.setVisibility(View.INVISIBLE);


        ImageView ellipseView = (ImageView) cl.findViewById(R.id.ellipse_selector);
        if (ellipseView != null)
            ellipseView.setId(idx + 8100);
        else {
            ellipseView = (ImageView) cl.findViewById(idx + 8100);
        }
        ellipseView.setVisibility(View.INVISIBLE);

        if (!m_useHWKeyboard) {
            ImageView shadowView = (ImageView) cl.findViewById(R.id.cat_edit_shadow);
            if (shadowView != null)
                shadowView.setId(idx + 8200);
            else {
                shadowView = (ImageView) cl.findViewById(idx + 8200);
            }

            shadowView.setBackgroundColor(Color.TRANSPARENT);
            shadowView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Shadow ids sit 200 above their boxes, so shadow 8203 enables and focuses box
                    // 8003.
                    int boxId = v.getId() - 200;
                    EditText edit = (EditText) findViewById(boxId);
                    edit.setEnabled(true);
                    edit.requestFocus();
                }
            });

        }
        // m_boxesNum equals idx here because startUI calls updateCategories right after initGameUI
        // reset the counter.
        m_ellipses[m_boxesNum] = ellipseView;
        m_answers[m_boxesNum] = ansBut;
        m_boxes[m_boxesNum] = et;

        m_boxes[m_boxesNum].setVisibility(View.VISIBLE);
        m_boxes[m_boxesNum].setFocusable(true);
        m_boxes[m_boxesNum].setFocusableInTouchMode(true);
        m_boxesNum++;
    }

    /**
     * Bisects pixel text sizes in [i, j - 1] against the available width. testEditBox never
     * returns 0, so the loop always runs until the range is empty, and the result is whatever
     * best holds at that point.
     */
    private int binarySearch(EditText edit, int i, int j, int width) {
        int hi = j - 1;
        int best = i;
        while (i <= hi) {
            // Addition binds tighter than >>>, so this is (i + hi) >>> 1, and the unsigned shift
            // keeps the midpoint non-negative.
            int mid = i + hi >>> 1;
            int cmp = testEditBox(edit, mid, width);
            // Worked example over 27..36 when text fits up to 31 px: mid 31 fits, so i becomes 32.
            // Mid 34 does not fit, so best and hi become 33. Mid 32 does not fit, so best and hi
            // become 31. The loop then exits and returns 31.
            if (cmp < 0) {
                best = i;
                i = mid + 1;
            } else if (cmp > 0) {
                best = hi = mid - 1;
            } else {
                best = mid;
                break;
            }
        }
        return best;
    }

    /**
     * Measures the box's text on a copy of its paint at the trial size, so the box's own paint is
     * not changed. It returns -1 when the text is narrower than the width and 1 otherwise, so an
     * exact fit counts as too wide.
     */
    private int testEditBox(EditText edit, float size, int width) {
        TextPaint textPaint = new TextPaint(edit.getPaint());
        textPaint.setTypeface(edit.getTypeface());
        CharSequence textCS = edit.getText().toString();
        textPaint.setTextSize(size);
        if (width > textPaint.measureText(textCS.toString())) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Recolors a non-empty box red or blue by its first letter and shrinks or grows its font so
     * the text fits the inner width. An empty box keeps its current color and size.
     */
    private void updateTextBox(EditText bx) {
        String boxText = bx.getText().toString();
        if (boxText.length() > 0) {
            if (boxText.charAt(0) != this.m_activeLetter)
                bx.setTextColor(Color.RED);
            else
                bx.setTextColor(Color.BLUE);
            float scale = KSScreenMetrics.scale();
            float density = KSScreenMetrics.density();

            int availableWidth = bx.getMeasuredWidth()
                    - bx.getCompoundPaddingLeft()
                    - bx.getCompoundPaddingRight();

            // Both bounds are in pixels. At density 2 and scale 1 without handwriting, minSizePx =
            // 14 * 2 - 1 = 27 and maxSizePx = 18 * 1 * 2 + 1 = 37, so sizes 27 to 36 px are tried.
            float minSizePx = 14 * density - 1;
            float maxSizePx = (!m_useHandWriting) ? 18 * scale * density + 1
                    : 22 * scale * density + 1;

            int newFontSize = binarySearch(bx, (int) minSizePx, (int) maxSizePx,
                    availableWidth);
            // Converts the pixel result back to dp through int compound assignment, which
            // truncates: 31 px at density 2 becomes 15 dp.
            newFontSize /= density;
            bx.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newFontSize);
            bx.invalidate();
        }
    }

    /**
     * Refits every box; all eight slots must be registered before this runs.
     */
    private void updateTextBoxes() {
        for (int i = 0; i < SUBJECTS_NUM; i++) {
            updateTextBox(m_boxes[i]);
        }
    }

    /**
     * Scale callback that updateScoresUI registers on the top layout. It rebinds the custom
     * keyboard.
     */
    public void ScaleFinished() {
        initKeyboard();

    }

    /**
     * Side 0 is cats_layoutR with rows 0 to 3 and side 1 is cats_layoutL with rows 4 to 7, so each
     * layout must hold four row children. A refresh only retitles rows; otherwise each row is
     * reset and registered.
     */
    private void updateCategories(boolean refresh) {
        this.m_catUINeedUpdate = false;
        for (int side = 0; side < 2; side++) {
            RelativeLayout rl =

                    (side == 1) ? (RelativeLayout) findViewById(R.id.cats_layoutL)
                            : (RelativeLayout) findViewById(R.id.cats_layoutR);

            for (int i = 0; i < 4; i++) {
                int idx = side * 4 + i;
                RelativeLayout cl = (RelativeLayout) rl.getChildAt(i);
                if (!refresh) {
                    updateCatLine(cl, idx);
                } else {
                    updateCatLineNoSize(cl, idx);
                }
            }
        }
        // Chains focus-forward ids in a loop, so box 7 moves forward to box 0.
        for (int i = 0; i < SUBJECTS_NUM; i++) {
            int nextId = (i < SUBJECTS_NUM - 1) ? this.m_boxes[i + 1].getId()
                    : this.m_boxes[0].getId();
            this.m_boxes[i].setNextFocusForwardId(nextId);
        }
    }

    /**
     * Builds one row entirely in code with the same id scheme as updateCatLine and appends it to
     * lv. Relative rules place the mark and ellipse at the box's left edge and the icon to its
     * right, and make the shadow cover the box exactly. Unlike updateCatLine, its focus listener
     * neither checks s_finishedState nor refits text.
     */
    private void addUICategory(int idx, RelativeLayout lv) {
        RelativeLayout cl = new RelativeLayout(this);
        cl.setId(idx + 9000);
        cl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView iconView = new ImageView(this);
        iconView.setImageBitmap(this.resizedCat[idx]);
        EditText et = new EditText(this);
        et.setId(idx + 8000);
        et.setText("");
        et.setTypeface(null, Typeface.BOLD);
        et.setTextColor(Color.BLUE);
        et.setHint(this.m_categories[idx]);
        et.setPadding(0, Y(6), 0, 0);
        if (this.m_fixHeb)
            et.setGravity(Gravity.RIGHT);
        et.setHintTextColor(Color.GRAY);
        et.setBackgroundColor(Color.TRANSPARENT);
        et.setWidth(XR(130));
        et.setHeight(Y(CAT_HEIGHT));

        et.setCursorVisible(true);
        if (!m_useHWKeyboard) {
            et.setEnabled(false);
        } else {
            et.setEnabled(true);
        }
        if (m_useHandWriting) {
            et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            et.setTypeface(m_tf);
        } else {
            et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }
        et.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    int id = view.getId();
                    if (id < 8010 && id >= 8000) {
                        ImageView focusedEllipse = (ImageView) findViewById(id + 100);
                        if (hasFocus) {
                            for (int i = 0; i < SUBJECTS_NUM; i++) {
                                m_ellipses[i].setVisibility(View.INVISIBLE);
                            }
                            focusedEllipse.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });


        final ImageButton ansBut = new ImageButton(this);
        ansBut.setId(idx + 9100);
        ansBut.setPadding(5, 12, 0, 0);
        RelativeLayout.LayoutParams ansParams = new RelativeLayout.LayoutParams(dpToPixels(24), dpToPixels(24));
        ansParams.addRule(RelativeLayout.ALIGN_LEFT, idx + 8000);
        ansParams.addRule(RelativeLayout.CENTER_VERTICAL);
        ansBut.setLayoutParams(ansParams);
        ansBut.setVisibility(View.INVISIBLE);
        this.m_answers[m_boxesNum] = ansBut;


        final ImageView ellipseView = new ImageView(this);
        ellipseView.setId(idx + 8100);
        ellipseView.setPadding(X(-3), Y(-10), X(15), Y(-10));

        RelativeLayout.LayoutParams ellipseParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Y(CAT_HEIGHT));
        ellipseParams.addRule(RelativeLayout.ALIGN_LEFT, idx + 8000);
        ellipseParams.addRule(RelativeLayout.CENTER_VERTICAL);
        ellipseView.setLayoutParams(ellipseParams);
        ellipseView.setImageResource(R.drawable.ellipse);
        ellipseView.setVisibility(View.INVISIBLE);
        this.m_ellipses[m_boxesNum] = ellipseView;


        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconParams.addRule(RelativeLayout.RIGHT_OF, idx + 8000);
        iconParams.setMargins(X(5), 0, 0, 0);
        iconView.setLayoutParams(iconParams);

        RelativeLayout.LayoutParams etParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        etParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        et.setLayoutParams(etParams);

        ImageView shadowView = new ImageView(this);
        shadowView.setBackgroundColor(Color.TRANSPARENT);
        shadowView.setId(idx + 8200);
        RelativeLayout.LayoutParams shadowParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        shadowParams.addRule(RelativeLayout.ALIGN_LEFT, idx + 8000);
        shadowParams.addRule(RelativeLayout.ALIGN_RIGHT, idx + 8000);
        shadowParams.addRule(RelativeLayout.ALIGN_TOP, idx + 8000);
        shadowParams.addRule(RelativeLayout.ALIGN_BOTTOM, idx + 8000);
        shadowParams.addRule(RelativeLayout.CENTER_VERTICAL);
        shadowView.setLayoutParams(shadowParams);

        shadowView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int boxId = v.getId() - 200;
                EditText edit = (EditText) findViewById(boxId);
                edit.setEnabled(true);
                edit.requestFocus();

            }
        });

        cl.addView(et);
        cl.addView(iconView);
        cl.addView(ansBut);
        cl.addView(ellipseView);
        cl.addView(shadowView);


        lv.addView(cl);

        m_boxes[m_boxesNum] = et;
        m_boxes[m_boxesNum].setFocusable(true);
        m_boxes[m_boxesNum].setFocusableInTouchMode(true);

        m_boxesNum++;
    }

    /**
     * Replaces the focused box's selection, or inserts at its cursor, with only the first
     * character of ch. Selecting two characters and typing one letter leaves one letter in their
     * place. When focus is not on an EditText the key is dropped.
     */
    private void handleKey(CharSequence ch) {
        KeyEvent key = new KeyEvent(SystemClock.uptimeMillis(),
                ((String) ch), 0, 0);
        View v = getCurrentFocus();
        if (v instanceof EditText) {
            final EditText et = (EditText) v;

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    int start = et.getSelectionStart();
                    int end = et.getSelectionEnd();
                    et.getText().replace(Math.min(start, end),
                            Math.max(start, end), ch, 0, 1);
                    updateTextBox(et);

                }
            });

        }
    }

    /**
     * Backspace removes the selection when there is one, or else the character before the cursor.
     * Other special codes are ignored.
     */
    private void handleSpecialKey(int code) {
        View v = getCurrentFocus();
        switch (code) {
            case SPECIAL_KEY_BS:
                if (v instanceof EditText) {
                    final EditText et = (EditText) v;
                    int start = et.getSelectionStart();
                    int end = et.getSelectionEnd();
                    if (start != end) {
                        final int selStart = start;
                        final int selEnd = end;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                et.getText().replace(Math.min(selStart, selEnd),
                                        Math.max(selStart, selEnd), "", 0, 0);
                                updateTextBox(et);

                            }
                        });
                    } else {
                        // Worked example: a cursor at 3 deletes the range 2 to 3. At position 0,
                        // start and end stay 0 and the empty replace changes nothing.
                        start = Math.min(start, end);
                        start = (start > 0) ? start - 1 : start;
                        end = Math.max(start, end);
                        final int pos = start;
                        final int pos2 = end;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                et.getText().replace(pos, pos2, "", 0, 0);
                                updateTextBox(et);

                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the slot of the focused box, or -1 when focus is elsewhere or on a box not
     * registered this round.
     */
    private int getActiveBoxIndex() {
        int curBoxIndex = -1;
        View v = getCurrentFocus();
        if (v instanceof EditText) {
            EditText et = (EditText) v;
            for (int i = 0; i < m_boxesNum; i++) {
                if (m_boxes[i] == et) {
                    curBoxIndex = i;
                    break;
                }
            }
        }
        return curBoxIndex;
    }

    /**
     * Slot last moved to by the prev and next buttons; startUI sets it to 0.
     */
    private int m_curBoxIndex;

    /**
     * Moves focus one box back and wraps from box 0 to the last registered box. The target is
     * enabled first because custom-keyboard boxes are created disabled.
     */
    private void handlePrev() {
        int curBoxIndex = getActiveBoxIndex();
        if (curBoxIndex >= 0) {
            this.m_curBoxIndex = curBoxIndex - 1;
            if (m_curBoxIndex < 0) {
                m_curBoxIndex = m_boxesNum - 1;
            }
            m_boxes[m_curBoxIndex].setEnabled(true);
            m_boxes[m_curBoxIndex].requestFocus();
        }
    }

    /**
     * Moves focus one box forward and wraps from the last box to box 0, enabling the target as
     * handlePrev does.
     */
    private void handleNext() {
        int curBoxIndex = getActiveBoxIndex();
        if (curBoxIndex >= 0) {
            this.m_curBoxIndex = curBoxIndex + 1;
            if (m_curBoxIndex >= m_boxesNum) {
                m_curBoxIndex = 0;
            }
            m_boxes[m_curBoxIndex].setEnabled(true);
            m_boxes[m_curBoxIndex].requestFocus();
        }
    }

    /**
     * Must run after initGameUI, because updateCategories(false) registers the eight rows from
     * slot 0. It then binds the three buttons and focuses box 0, which shows that box's ellipse.
     */
    private void startUI() {
        updateCategories(false);
        m_curBoxIndex = 0;
        ((ImageButton) findViewById(R.id.next_but))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleNext();
                    }
                });

        ((ImageButton) findViewById(R.id.prev_but))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handlePrev();
                    }
                });
        ((ImageButton) findViewById(R.id.finished_but))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        userFinished(true);
                    }
                });
        m_boxes[m_curBoxIndex].setEnabled(true);
        m_boxes[m_curBoxIndex].requestFocus();
        m_finishedBut.setEnabled(true);
        updateScoresUI();
    }

    /**
     * Returns without change when the current content view lacks the top row or the score text. In
     * multiplayer it also fills both names and the opponent's score. Each call re-registers this
     * activity for scale notifications.
     */
    private void updateScoresUI() {
        RelativeLayout trLayout = (RelativeLayout) findViewById(R.id.topRow_layout);
        if (trLayout == null) {
            return;
        }
        TextView txtScore = (TextView) findViewById(R.id.score_txt);
        if (txtScore == null) {
            return;
        }
        txtScore.setText(Integer.toString(m_score));
        if (isMultiplayer()) {
            TextView txtOtherScore = (TextView) findViewById(R.id.score_friends_txt);
            txtOtherScore.setText(Integer.toString(m_otherScore));
            TextView txtName = (TextView) findViewById(R.id.score_friends_title_txt);
            txtName.setText(m_btManager.getOpponentName());
            txtName.setVisibility(View.VISIBLE);
            txtName = (TextView) findViewById(R.id.score_title_txt);
            txtName.setText(getPlayerName());
            txtName.setVisibility(View.VISIBLE);
            txtOtherScore.invalidate();
            trLayout.invalidate();
        }
        txtScore.invalidate();
        trLayout.invalidate();
        KSRelativeLayout rl = (KSRelativeLayout) findViewById(R.id.top_layout);
        rl.setScaleNotify(this);

    }

    /**
     * Runs before setContentView replaces the layout. When ads are on it removes and destroys the
     * previous banner, then empties game_layout.
     */
    private void clearPageContent() {
        if (this.ads) {
            LinearLayout adlayout =
                    (LinearLayout) findViewById(R.id.adlayout);
            adlayout.removeView(this.adView);
            this.adView.destroy();
        }
        RelativeLayout rl =
                (RelativeLayout) findViewById(R.id.game_layout);
        rl.removeAllViews();
    }

    /**
     * Creates a fresh banner each round, places it in adlayout and loads it with a default
     * request. When ads are off, it only pauses any banner left from before.
     */
    private void initAds() {
        if (this.ads) {
            this.adView =
                    new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(MainGame.AD_UNIT_ID);

            LinearLayout adlayout =
                    (LinearLayout) findViewById(R.id.adlayout);
            adlayout.removeView(this.adView);
            adlayout.addView(this.adView);
            AdRequest adreq = new AdRequest.Builder().build();
            this.adView.loadAd(adreq);
        } else {
            if (this.adView != null)
                adsPause();
        }
    }


    /**
     * Takes the same comma-separated flag string as the "active_subjects" preference. The row
     * rebuild is deferred through m_catUINeedUpdate to the next letter selection.
     */
    public void setSubjects(String subjects) {
        initActiveSubjectsByString(subjects);
        this.m_catUINeedUpdate = true;

    }

    /**
     * Maps box i's subject to its position in AVAILABLE_SUBJECTS and so to its icon. It falls back
     * to i when the subject is not in that list.
     */
    private int subjIndex(int i) {
        String subject = ACTIVE_SUBJECTS.get(i);
        int res = AVAILABLE_SUBJECTS.indexOf(subject);
        return (res >= 0) ? res : i;
    }

    private String[] getActiveSubjects() {
        return ACTIVE_SUBJECTS.toArray(new String[ACTIVE_SUBJECTS.size()]);
    }

    /**
     * An empty or missing preference string selects the default subjects.
     */
    private void initActiveSubjects() {
        SharedPreferences prefs = getSharedPreferences("ErezIrMain", Context.MODE_PRIVATE);
        String subjIndexes = prefs.getString("active_subjects", "");
        initActiveSubjectsByString(subjIndexes);
    }

    /**
     * Flag i turns on AVAILABLE_SUBJECTS position i when Boolean.parseBoolean accepts it, so
     * "true,false,true" activates positions 0 and 2. The rows read m_categories 0 through 7, so
     * the string is expected to enable eight subjects. The static list is cleared first and shared
     * by every instance.
     */
    private void initActiveSubjectsByString(String subjIndexes) {
        ACTIVE_SUBJECTS.clear();
        if (subjIndexes.length() > 0) {
            String[] idxs = subjIndexes.split(",");
            for (int i = 0; i < idxs.length; i++) {
                if (Boolean.parseBoolean(idxs[i]))
                    ACTIVE_SUBJECTS.add(AVAILABLE_SUBJECTS.get(i));
            }
        } else {
            // default init of all Active subjects
            for (int i = 0; i < SUBJECTS_NUM; i++) {
                ACTIVE_SUBJECTS.add(AVAILABLE_SUBJECTS.get(i));
            }
        }
        m_categories = ACTIVE_SUBJECTS.toArray(new String[ACTIVE_SUBJECTS.size()]);
    }

    /**
     * Decodes and scales the icons when none exist yet or on refresh. Each size follows the scale
     * factors: at an X factor of 1.5 an icon is 75 px wide.
     */
    private void updateIcons(boolean refresh) {
        if (this.resizedCat == null || refresh) {
            resizedCat = new Bitmap[SUBJECTS_NUM];
            for (int i = 0; i < SUBJECTS_NUM; i++) {
                int idx = subjIndex(i);
                Bitmap b = BitmapFactory.decodeResource(getResources(), m_icons[idx]);
                resizedCat[i] = Bitmap.createScaledBitmap(b, X(CAT_HEIGHT), Y(CAT_HEIGHT), false);
            }
        }
    }

    /**
     * Shows the opponent's score and name and the player's own name; it has no effect in single
     * player.
     */
    private void updatePlayerNames() {
        if (isMultiplayer()) {
            ((TextView) findViewById(R.id.score_friends_txt)).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.imageFriendSticky)).setVisibility(View.VISIBLE);
            TextView txt = (TextView) findViewById(R.id.score_friends_title_txt);
            txt.setText(m_btManager.getOpponentName());
            txt.setVisibility(View.VISIBLE);
            txt = (TextView) findViewById(R.id.score_title_txt);
            txt.setText(getPlayerName());
            txt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Per-round reset before startUI registers the rows again. In custom-keyboard mode the window
     * keeps the system input method hidden when boxes take focus.
     */
    private void initGameUI() {
        updatePlayerNames();
        initKeyboard();
        m_finishedBut = ((ImageButton) findViewById(R.id.finished_but));
        m_finishedBut.setEnabled(false);
        m_selectedIndex = 0;
        m_boxesNum = 0;
        m_boxes = new EditText[SUBJECTS_NUM];
        m_answers = new ImageView[SUBJECTS_NUM];
        for (int i = 0; i < 10; i++)
            m_stars[i] = false;
        updateIcons(false);

        if (!m_useHWKeyboard)
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Does nothing in hardware-keyboard mode, where myKeyboardView is not set. Otherwise it loads
     * my_keyboard into the transparent or the regular view and routes its keys to onKey and
     * onText. Only the regular view gets replacement icons for the space key (28) and backspace
     * (29).
     */
    private void initKeyboard() {
        if (this.m_useHWKeyboard)
            return; // ..exit call for HW keyboard.
        myKeyboard = new Keyboard(this, R.layout.my_keyboard);
        if (this.m_useTransparentKeyboard) {
            myKeyboardView =
                    (KeyboardView) findViewById(R.id.myKeyboardViewXMLTrans);
        } else {
            myKeyboardView =
                    (KeyboardView) findViewById(R.id.myKeyboardViewXMLReg);

            List<Key> keys = myKeyboard.getKeys();
            for (Key key : keys) {
                if (key.codes[0] == 28) { // space key icon
                    key.icon = getResources().getDrawable(
                            R.drawable.sym_keyboard_space);
                }
                if (key.codes[0] == SPECIAL_KEY_BS) { // delete key icon
                    key.icon = getResources().getDrawable(
                            R.drawable.sym_keyboard_delete);
                }
            }
        }
        myKeyboardView.setKeyboard(myKeyboard);
        myKeyboardView.setOnKeyboardActionListener(this);
    }

    /**
     * A box counts as correct when its trimmed text is longer than one character, starts with the
     * active letter and exists in the dictionary for its category. The mark's tag records the
     * result, and countCorrects, isAnyWrongExists and the fix path read it.
     */
    private void checkAnswers() {
        boolean hasAnyWrong = false;
        for (int i = 0; i < m_boxesNum; i++) {

            String str = this.m_boxes[i].getText().toString().trim();
            String category = this.m_categories[i];
            if (str.length() > 1 && str.charAt(0) == this.m_activeLetter
                    && this.m_dictionary.isExists(category, str)) {
                // Stats are added for each correct box inside the loop and committed once after
                // it.
                this.m_dictionary.addUserStats(i, str);

                this.m_answers[i].setBackgroundResource(R.drawable.v);
                this.m_answers[i].setOnClickListener(null);

                this.m_answers[i].setVisibility(View.VISIBLE);
                this.m_answers[i].setTag(true); // is correct answer
            } else {
                // An empty box gets the placeholder word so the result screen shows something in
                // it.
                if (str.length() == 0) {
                    this.m_boxes[i].setText(EMPTY_WORD);
                }

                this.m_boxes[i].setTextColor(Color.RED);

                int[] xy = new int[2];
                this.m_boxes[i].getLocationInWindow(xy);
                this.m_answers[i].setBackgroundResource(R.drawable.x);
                this.m_answers[i].setOnClickListener(null); // clear
                // previos

                m_answers[i].setTag(false); // is wrong answer
                this.m_answers[i].setVisibility(View.VISIBLE);
                hasAnyWrong = true;
            }
        }
        this.m_dictionary.commitUserStats(); // commit all updates
        this.showAnswersDialog(hasAnyWrong);
    }

    /**
     * Counts true tags. It casts getTag directly, so checkAnswers must have tagged every mark
     * first.
     */
    private int countCorrects() {
        int n = 0;
        for (int i = 0; i < m_boxesNum; i++) {
            boolean correct = (Boolean) this.m_answers[i].getTag();
            if (correct)
                n++;
        }
        return n;
    }

    /**
     * True as soon as one box is empty or starts with another letter; the text is not trimmed
     * here.
     */
    private boolean isAnyEmptyExists() {
        boolean hasEmpty = false;
        for (int i = 0; i < m_boxesNum; i++) {
            String str = this.m_boxes[i].getText().toString();
            if (str.length() < 1 || str.charAt(0) != this.m_activeLetter) {
                hasEmpty = true;
                break;
            }
        }
        return hasEmpty;
    }

    /**
     * True when any mark is tagged wrong; showAnswersDialog uses it to offer the show-me button.
     */
    private boolean isAnyWrongExists() {

        boolean hasWrong = false;
        for (int i = 0; i < m_boxesNum; i++) {
            boolean correct = (Boolean) this.m_answers[i].getTag();
            if (!correct) {
                hasWrong = true;
                break;
            }
        }
        return hasWrong;
    }

    /**
     * Finds a wrong box that is still shown, is not the placeholder, has more than one character
     * and starts with the active letter. Such a word failed only the dictionary check, which is
     * the case the appeal button offers to fix. showMe sets marks to GONE, so filled-in answers
     * drop out.
     */
    private boolean isRealWrongExists() {

        boolean hasReal = false;
        for (int i = 0; i < m_boxesNum; i++) {
            boolean correct = (Boolean) this.m_answers[i].getTag();
            if (!correct) {
                if (this.m_answers[i].getVisibility() != View.GONE) {
                    String str = this.m_boxes[i].getText().toString();
                    if (!str.equals(EMPTY_WORD) && str.length() > 1
                            && str.charAt(0) == this.m_activeLetter) {
                        hasReal = true;
                        break;
                    }
                }
            }
        }
        return hasReal;
    }

    /**
     * Starts the fix chain from box 0.
     */
    private void doFix() {
        doNextFix(-1);
    }

    /**
     * Opens a dialog for the first wrong, visible, non-placeholder box after start that has more
     * than one character. Each dialog's continue button calls this again from its own index, so
     * the dialogs appear one after another. Unlike isRealWrongExists, the first letter is not
     * checked here.
     */
    private void doNextFix(int start) {
        for (int i = start + 1; i < m_boxesNum; i++) { // Check all words one
            // by one
            boolean correct = (Boolean) m_answers[i].getTag();
            if (!correct) {
                if (m_answers[i].getVisibility() != View.GONE) {
                    String str = m_boxes[i].getText().toString();
                    if (!str.equals(EMPTY_WORD) && str.length() > 1) {
                        doFixWord(i, str);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adds a right-aligned line showing the texts in the order three, two, one. It measures the
     * whole concatenation at 21 dp; when that does not fit, one goes on its own row above the
     * rest. With tag 0 or more, a radio button tagged with that choice code follows one, and taps
     * on any of the texts click it. With a negative tag the radio button is returned but never
     * added.
     */
    private RadioButton fixLine(String one, String two, String three,
            int tag, boolean checked, int middleColor, int outerColor, LinearLayout lLine) {

        LinearLayout nonRTLWrapper = new LinearLayout(this);
        nonRTLWrapper.setOrientation(LinearLayout.VERTICAL);
        nonRTLWrapper.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nonRTLWrapper.setGravity(Gravity.RIGHT);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setGravity(Gravity.RIGHT);

        LinearLayout wrapLine = new LinearLayout(this);
        wrapLine.setOrientation(LinearLayout.HORIZONTAL);
        wrapLine.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wrapLine.setGravity(Gravity.RIGHT);

        // Measure the whole line to decide whether it fits in one row
        TextView fullText = new TextView(this);
        fullText.setText(three + two + one);
        fullText.setSingleLine();

        // Asks DisplayUtils whether the joined text fits on one line at 21 dp with the 0.8
        // argument.
        boolean fullLine = DisplayUtils.isFitLine(this, fullText, 21, 0.8f);

        // Color.WHITE (-1) means keep the default color
        TextView txtThree = new TextView(this);
        txtThree.setText(three);
        txtThree.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
        if (outerColor != Color.WHITE)
            txtThree.setTextColor(outerColor);

        ll.addView(txtThree);


        TextView txtTwo = new TextView(this);
        txtTwo.setText(two);

        txtTwo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
        if (middleColor != Color.WHITE)
            txtTwo.setTextColor(middleColor);
        ll.addView(txtTwo);

        TextView txtOne = new TextView(this);
        txtOne.setText(one);
        txtOne.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
        if (outerColor != Color.WHITE)
            txtOne.setTextColor(outerColor);

        if (fullLine) {
            ll.addView(txtOne);
        } else {
            wrapLine.addView(txtOne);
            nonRTLWrapper.addView(wrapLine);
        }
        nonRTLWrapper.addView(ll);

        RadioButton rb = new RadioButton(this);
        if (tag >= 0) {
            rb.setChecked(checked);
            rb.setClickable(true);
            rb.setHeight((int) (KSScreenMetrics.density() * 20));
            rb.setTag(tag);

            if (fullLine) {
                ll.addView(rb);
            } else {
                wrapLine.addView(rb);
            }
            OnClickListener click = new OnClickListener() {
                public void onClick(View v) {
                    rb.performClick();
                }
            };
            txtOne.setOnClickListener(click);
            txtTwo.setOnClickListener(click);
            txtThree.setOnClickListener(click);
        }
        lLine.addView(nonRTLWrapper);
        return rb;
    }

    /**
     * Builds one fix dialog for box currentIndex. It reads a common-mistake text and a suggested
     * correction from Fixer for the word. If the mistake text must not be added to the dictionary,
     * it only shows that text. Otherwise it offers three radio choices, codes 0 to 2: replace with
     * the suggestion (only when there is one), add the word, or skip, which starts checked.
     */
    private void doFixWord(final int currentIndex, final String word) {

        String category = ACTIVE_SUBJECTS.get(currentIndex);
        final AlertDialog alert = new AlertDialog.Builder(m_context)
                .create();
        LinearLayout lLine = new LinearLayout(this);
        lLine.setOrientation(LinearLayout.VERTICAL);

        String existsMasc = "קיים";
        String existsFem = "קיימת";
        String newStr = "";


        // Two categories get an extra noun inserted before the category name in the not-found
        // sentence.
        if (category.equals("חי")) {
            newStr = " יצור ";
        }
        if (category.equals("דומם")) {
            newStr = " עצם ";
        }


        // Uses existsFem for these three categories and existsMasc for the rest, so the verb
        // agrees with the category noun.
        String existsVerb =
                category.equals("ארץ") || category.equals("עיר") || category.equals("בת") ? existsFem : existsMasc;

        final Fixer fixer = new Fixer(m_context);
        Fixer.Comment commonMistake = fixer.getCommonMistake(category, word);
        String guess_fix = commonMistake.displayText;
        // A text of one character or less counts as no common mistake.
        boolean hasGuess = guess_fix.length() > 1;
        String mainFix = fixer.suggestFix(category, word, word.charAt(0));

        if (hasGuess && !commonMistake.allowAddToDictionary) {
            fixLine(guess_fix,
                    "",
                    "",
                    -1, false, Color.WHITE, Color.WHITE,
                    lLine);
            alert.setButton("המשך", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    doNextFix(currentIndex);
                    alert.dismiss();
                }
            });
        } else {
            ArrayList<RadioButton> rbs = new ArrayList<RadioButton>();

            // The radio buttons sit in separate layouts rather than one group, so this clears the
            // others by hand to keep one choice checked.
            OnClickListener clickAll = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (RadioButton rb : rbs) {
                        if (rb != v) {
                            rb.setChecked(false);
                        }
                    }
                }
            };

            if (!hasGuess) {
                newStr = "לא " + existsVerb + " במילון " + newStr + category + " בשם ";
                fixLine(newStr, word, ".", -1, false, Color.RED,
                        Color.WHITE, lLine);

                fixLine("\nמה ברצונך לעשות?\n",
                        "", "", -1, false, Color.TRANSPARENT, Color.GREEN,
                        lLine);

                if (mainFix.length() > 1) {
                    RadioButton rbFix =
                            fixLine("תיקון אפשרי: ",
                                    mainFix,
                                    "",
                                    0,
                                    false,
                                    Color.GREEN,
                                    Color.WHITE, lLine);
                    rbs.add(rbFix);
                }
            } else {
                fixLine(guess_fix,
                        "",
                        "",
                        -1, false, Color.WHITE, Color.WHITE,
                        lLine);
            }

            RadioButton rbAddWord =
                    fixLine("הוסף את ",
                            word,
                            " למילון ",
                            1,
                            false,
                            Color.RED, Color.WHITE,
                            lLine);

            RadioButton rbSkip =
                    fixLine("דלג ועבור הלאה",
                            "",
                            "",
                            2,
                            true,
                            Color.TRANSPARENT,
                            Color.WHITE, lLine);

            rbs.add(rbAddWord);
            rbs.add(rbSkip);
            for (RadioButton rb : rbs) {
                rb.setOnClickListener(clickAll);
            }

            alert.setButton("המשך", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Uses the tag of the first checked button and falls back to skip when none is
                    // checked. Every choice then moves on to the next wrong box.
                    int choice = 2;
                    for (RadioButton rb : rbs) {
                        if (rb.isChecked()) {
                            choice = (Integer) rb.getTag();
                            break;
                        }
                    }
                    switch (choice) {
                        case 0:
                            replaceWord(currentIndex, mainFix);
                            break;
                        case 1:
                            addWordToDictionary(currentIndex, word);
                            break;
                        case 2:
                            break;
                    }
                    doNextFix(currentIndex);

                    alert.dismiss();
                }
            });
        }
        alert.setView(lLine);

        alert.show();
    }

    /**
     * Writes the suggestion in orange (0xffff8c00) and marks the box correct. In single player a
     * box that was wrong earns 1 point, plus the 2-point all-correct bonus if it completes eight.
     * Seven correct first gives 7, and fixing the eighth adds 3, the same 10 that eight at once
     * would earn.
     */
    private void replaceWord(int index, String mainFix) {

        this.m_boxes[index].setText(mainFix);
        this.m_boxes[index].setTextColor(0xffff8c00);
        boolean prevCorrect = (Boolean) this.m_answers[index].getTag();
        this.m_answers[index].setBackgroundResource(R.drawable.v);
        this.m_answers[index].setOnClickListener(null);
        this.m_answers[index].setVisibility(View.VISIBLE);
        this.m_answers[index].setTag(true); // is correct answer
        if (!isMultiplayer()) { // update score in single player mode
            if (!prevCorrect) {
                this.m_score += 1;
                if (countCorrects() == SUBJECTS_NUM)
                    m_score += 2;
            }
        }
    }

    /**
     * Sends one word with its box's category to the dictionary under the "UserTemp" label.
     */
    private void addWordToDictionary(int index, String word) {

        ArrayList<String> words = new ArrayList<String>();
        ArrayList<String> subjects = new ArrayList<String>();
        words.add(word);
        subjects.add(this.m_categories[index]);
        this.m_dictionary.AddUserWords(words, subjects, "UserTemp", true);

    }

    /**
     * Lists each wrong, visible, non-placeholder word longer than one character, with a checkbox
     * tagged by its box index. On report, the checked words and their categories go to the
     * dictionary as user words.
     */
    private void doAppeal() {
        AlertDialog alert = new AlertDialog.Builder(m_context)
                .create();
        LinearLayout lLine = new LinearLayout(this);
        lLine.setOrientation(LinearLayout.VERTICAL);
        TextView txt1 = new TextView(this);
        txt1.setText(getResources().getString(R.string.wrong_words_txt));
        txt1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
        txt1.setTextColor(Color.GRAY);
        lLine.addView(txt1);

        for (int i = 0; i < m_boxesNum; i++) { // Check all words one by one
            boolean correct = (Boolean) m_answers[i].getTag();
            if (!correct) {
                if (m_answers[i].getVisibility() != View.GONE) {
                    String str = m_boxes[i].getText().toString();
                    if (!str.equals(EMPTY_WORD) && str.length() > 1) {
                        LinearLayout ll = new LinearLayout(this);
                        ll.setOrientation(LinearLayout.HORIZONTAL);
                        ll.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        ll.setGravity(Gravity.RIGHT);

                        txt1 = new TextView(this);
                        txt1.setText(m_categories[i] + " : " + str);
                        txt1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                        ll.addView(txt1);

                        CheckBox cb = new CheckBox(this);
                        cb.setChecked(false);
                        cb.setClickable(true);
                        cb.setHeight((int) KSScreenMetrics.density() * 22);
                        cb.setTag(i);
                        ll.addView(cb);

                        lLine.addView(ll);
                    }
                }
            }
        }

        alert.setButton("דווח והמשך במשחק", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.top_layout);
                ArrayList<String> words = new ArrayList<String>();
                ArrayList<String> subjects = new ArrayList<String>();
                // Child 0 is the heading text, so the walk starts at 1. Each line holds the text
                // and then the checkbox at child 1.
                for (int j = 1; j < lLine.getChildCount(); j++) {
                    LinearLayout ll = (LinearLayout) lLine.getChildAt(j);
                    CheckBox cb = (CheckBox) ll.getChildAt(1);
                    if (cb.isChecked()) {
                        int value = (Integer) cb.getTag();
                        words.add(m_boxes[value].getText().toString().trim());
                        subjects.add(m_categories[value]);
                    }
                }
                m_dictionary.AddUserWords(words, subjects, "UserTemp", true);
            }
        });
        alert.setView(lLine);

        alert.show();
    }

    /**
     * Opens InfoView for the word with request code 999; in multiplayer that result reaches the
     * manager through onActivityResult. The category argument is not used.
     */
    private void handleInfo(String category, String word) {
        Intent infoIntent = new Intent(m_context, InfoView.class);
        infoIntent.putExtra("word", word);
        m_context.startActivityForResult(infoIntent, 999);
    }

    /**
     * Fills every box not marked correct with a random dictionary word for its category and the
     * active letter, treating an untagged mark as wrong. Setting its mark to GONE also removes the
     * box from the appeal and fix scans.
     */
    private void showMe() {
        for (int i = 0; i < m_boxesNum; i++) {
            boolean correct = (m_answers[i].getTag() != null)
                    ? (Boolean) m_answers[i].getTag() : false;
            if (!correct) {
                final String category = m_categories[i];
                final String rndWord =
                        m_dictionary.getRandomWord(category,
                                m_activeLetter);

                m_boxes[i].setText(rndWord);
                m_answers[i].setVisibility(View.GONE);
                // Except for the subjects at AVAILABLE_SUBJECTS positions 5 and 6, it adds a
                // question-mark button to row 9000 + i that opens InfoView for the shown word. It
                // also drops that box's focus listener.
                if (!category.equals("בן") && !category.equals("בת")) {
                    RelativeLayout cl = (RelativeLayout) findViewById(i
                            + 9000);
                    ImageButton ansBut = new ImageButton(this);
                    ansBut.setPadding(5, 12, 0, 0);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            dpToPixels(24), dpToPixels(24));
                    layoutParams.addRule(RelativeLayout.ALIGN_LEFT, i + 8000);
                    layoutParams
                            .addRule(RelativeLayout.CENTER_VERTICAL);
                    ansBut.setLayoutParams(layoutParams);
                    ansBut.setVisibility(View.VISIBLE);
                    cl.addView(ansBut);
                    ansBut.setBackgroundResource(R.drawable.qmark);
                    ansBut.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleInfo(category, rndWord);
                        }
                    });
                    EditText et = (EditText) findViewById(i + 8000);
                    et.setOnFocusChangeListener(null);
                }
            }
        }
    }

    /**
     * Hides the keyboard and controls, then builds the result screen. The count of correct boxes
     * chooses among no-result, one-result and N-results texts, using the _rtl versions when
     * m_fixHeb is set. The method also updates the streak and single-player score and binds the
     * show-me, appeal and continue buttons.
     */
    private void showAnswersDialog(boolean hasAnyWrong) {
        hideKeyboard();
        RelativeLayout controlLayout = (RelativeLayout) findViewById(R.id.control_layout);
        controlLayout.setVisibility(View.INVISIBLE);
        RelativeLayout finalLayout = (RelativeLayout) findViewById(R.id.finalMsg);

        int nCorrects = countCorrects();
        String msg = "";
        if (nCorrects == 0) { // No matching words found
            msg = (!this.m_fixHeb) ?
                    getResources().getString(R.string.no_results)
                    : getResources().getString(R.string.no_results_rtl);
        } else if (nCorrects == 1) { // Only 1 matching word found
            msg = (!this.m_fixHeb) ?
                    getResources().getString(R.string.one_result)
                    : getResources().getString(R.string.one_result_rtl);
        } else if (nCorrects > 1) { // More than 1 matching words found
            msg = (!this.m_fixHeb) ?
                    getResources().getString(R.string.results_txt)
                    : getResources().getString(R.string.results_txt_rtl);
            msg = rtlReplace(msg, nCorrects);
        }
        if (nCorrects == SUBJECTS_NUM) {// all words found
            m_successInARow++;
        } else {
            m_successInARow = 0;
        }


        // Single player earns 1 per correct box plus 2 for all eight: 8 correct gives 10 and 5
        // gives 5. Multiplayer points arrive through addMultiScores instead.
        if (!isMultiplayer()) {
            m_score += nCorrects; // Update score in single player mode
            if (nCorrects == SUBJECTS_NUM)
                m_score += 2;
        }


        TextView resultText = (TextView) findViewById(R.id.resultText);
        resultText.setVisibility(View.VISIBLE);
        resultText.setText(msg);
        resultText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
        resultText.setTextColor(Color.BLUE);
        resultText.setGravity(Gravity.CENTER_HORIZONTAL);
        if (this.m_useHandWriting) {
            resultText.setTypeface(this.m_tf, Typeface.BOLD);
        }

        appeal = (ImageButton) findViewById(R.id.appeal);
        cont = (ImageButton) findViewById(R.id.cont);
        showMe = (ImageButton) findViewById(R.id.showme);

        if (isAnyWrongExists()) {
            showMe.setVisibility(View.VISIBLE);
            showMe.setBackgroundResource(R.drawable.answers_reg);
            showMe.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    view.setVisibility(View.GONE);
                    appeal.setVisibility(View.GONE);
                    showMe();
                }
            });
        } else {
            showMe.setVisibility(View.GONE);
        }

        // The appeal button, which starts the fix dialogs, is offered only in single player.
        if (isRealWrongExists() && !isMultiplayer()) {
            appeal.setVisibility(View.VISIBLE);
            appeal.setBackgroundResource(R.drawable.disagree);
            appeal.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    doFix();
                }
            });
        } else {
            appeal.setVisibility(View.GONE);
        }


        cont.setBackgroundResource(R.drawable.continue_game);
        cont.setVisibility(View.VISIBLE);
        cont.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // While rounds remain, continue starts the next round; otherwise it saves and
                // shows the final dialog for the mode.
                if (m_gamesLeft > 0) {
                    startGame(true);
                } else {
                    saveScore();
                    if (isMultiplayer()) {
                        showMultiFinalMessage();
                    } else {
                        showSingleFinalMessage();
                    }
                }
            }
        });


        finalLayout.invalidate();
    }

    /**
     * Starts the next round and returns true, or returns false once no rounds remain.
     */
    public boolean startNewRound() {
        if (m_gamesLeft > 0) {
            startGame(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the winner or a draw as the title with both scores below, each inserted through
     * rtlReplace. Its button saves and returns to the menu; in single player it does nothing.
     */
    public void showMultiFinalMessage() {
        if (!isMultiplayer())
            return;
        String othPlayer = m_btManager.getOpponentName();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        LinearLayout lv = new LinearLayout(this);
        lv.setOrientation(LinearLayout.VERTICAL);

        alert.setTitle((this.m_score > this.m_otherScore) ? "אתה ניצחת!" :
                (this.m_score < this.m_otherScore) ? othPlayer + " ניצח/ה!" :
                        (this.m_score == this.m_otherScore) ? "תיקו!" : "");


        TextView scoresView = new TextView(this);
        String myString = m_player + ": ### נקודות." + "\n";
        myString = rtlReplace(myString, this.m_score);
        scoresView.setText(myString);
        scoresView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        scoresView.setTextColor(Color.argb(255, 255, 185, 15));
        lv.addView(scoresView);

        scoresView = new TextView(this);
        myString = othPlayer + ":###" + "נקודות." + "\n";
        myString = rtlReplace(myString, this.m_otherScore);
        scoresView.setText(myString);
        scoresView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        scoresView.setTextColor(Color.GREEN);
        lv.addView(scoresView);

        alert.setNegativeButton(R.string.return_to_menu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveScore();
                returnToMenu();
            }

        });
        alert.setView(lv);
        alert.show();
    }

    /**
     * Title tiers by final score: below 10 no title, 10 to 29 feedback0, 30 to 49 feedback1, 50 to
     * 79 feedback2, and 80 or more feedback3. A score of 42 shows feedback1.
     */
    private void showSingleFinalMessage() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        LinearLayout lv = new LinearLayout(this);
        lv.setOrientation(LinearLayout.VERTICAL);

        alert.setTitle(m_score < 10 ? "" :
                m_score < 30 ? getResources().getString(R.string.final_feedback0) :
                        m_score < 50 ? getResources().getString(R.string.final_feedback1) :
                                m_score < 80 ? getResources().getString(R.string.final_feedback2) :
                                        getResources().getString(R.string.final_feedback3)
        );


        TextView scoresView = new TextView(this);
        String msg = getResources().getString(R.string.scores_txt) + "\n";
        msg = rtlReplace(msg, m_score);
        scoresView.setText(msg);
        scoresView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        scoresView.setTextColor(Color.GREEN);
        lv.addView(scoresView);

        alert.setNegativeButton(R.string.return_to_menu,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveScore();
                        returnToMenu();
                    }
                });
        alert.setView(lv);
        alert.show();
    }

    /**
     * Records a single-player score with its level, or a two-player result when the manager
     * exists. It does nothing if a score was already saved since the last startGame.
     */
    private void saveScore() {
        if (!m_scoreSaved) {
        	m_scoreSaved = true; // avoid score double insertion
	        if (!isMultiplayer()) {
	            HighScore.addScore(this, this.m_player, "", this.m_score, this.m_level);
	        } else if (m_btManager != null) {
	            String player2 = m_btManager.getOpponentName();
	            HighScore.addMultiScore(this, this.m_player,
	                    this.m_score, player2, this.m_otherScore);
	        }
        }    
    }

    /**
     * Sets result code 1 with no data and finishes; the save is skipped if it has already
     * happened.
     */
    public void returnToMenu() {
        saveScore();    	
        setResult(1, null);
        this.finish();
    }



    public String getPlayerName() {
        return this.m_player;
    }

    /**
     * Stops the tick and frame animation, clears the hourglass background, and disables every
     * registered box with its ellipse hidden, so no more input reaches the round.
     */
    private void cleanAnimations() {
        mHandler.removeCallbacks(mUpdateTimeTask);
        mUpdateTimeTask = null;
        animation.stop();
        ImageView iv = (ImageView) findViewById(R.id.timerView);
        iv.setBackgroundDrawable(null);
        for (int i = 0; i < m_boxesNum; i++) {
            m_boxes[i].setEnabled(false);
            m_ellipses[i].setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Reached from the finish button or the last hourglass tick, both passing true. The finished
     * flag is set first so pending ticks and focus listeners stop before grading. In BT mode
     * results are sent only when needToSendInfo is true; GR mode sends them regardless.
     */
    public void userFinished(boolean needToSendInfo) {

        s_finishedState = true;
        cleanAnimations();
        checkAnswers();

        if (this.m_mode == BT_MODE) {
            if (isMultiplayer() && needToSendInfo) {
                m_btManager.meFinished(getAnswers(), getCorrects(),
                        getSubjects());

            }
        } else if (this.m_mode == GR_MODE) {
            if (isMultiplayer()) {
                m_btManager.meFinished(getAnswers(), getCorrects(),
                        getSubjects());
            }
        }
    }

    public String[] getSubjects() {
        return getActiveSubjects();
    }

    /**
     * Returns the box texts with the placeholder turned back into "". When the registered boxes do
     * not match the subject count, the array comes back full of nulls.
     */
    public String[] getAnswers() {
        String[] answers = new String[ACTIVE_SUBJECTS.size()];
        if (m_boxesNum == ACTIVE_SUBJECTS.size()) {
            for (int i = 0; i < this.m_boxesNum; i++) {
                answers[i] = this.m_boxes[i].getText().toString();
                answers[i] = (answers[i].equals(EMPTY_WORD)) ? "" : answers[i];
            }
        }
        return answers;
    }

    /**
     * Returns each mark's tag, with an untagged mark counted as false. The same count check as
     * getAnswers leaves the array null-filled on a mismatch.
     */
    public Boolean[] getCorrects() {
        Boolean[] corrects = new Boolean[ACTIVE_SUBJECTS.size()];
        if (m_boxesNum == ACTIVE_SUBJECTS.size()) {
            for (int i = 0; i < this.m_boxesNum; i++) {
                corrects[i] = (this.m_answers[i].getTag() != null)
                        ? (Boolean) this.m_answers[i].getTag() : false;
            }
        }
        return corrects;
    }


    /**
     * Formats "[n]" followed by "$category@" plus "+" or "-" and the box text for each box. Two
     * boxes, the first correct with word W and the second empty, give "[1]$c0@+W$c1@-".
     */
    @Override
    public String getResultsStr() {
        boolean isCorrect;
        String s = "";
        int nCorrect = 0;
        for (int i = 0; i < m_boxesNum; i++) {
            if (this.m_answers[i].getTag() != null)
                isCorrect = (Boolean) this.m_answers[i].getTag();
            else
                isCorrect = false;
            String correct = (isCorrect) ? "+" : "-";
            if (isCorrect)
                nCorrect++;
            String category = m_categories[i];
            String content = m_boxes[i].getText().toString();
            content = (content.equals(EMPTY_WORD)) ? "" : content;
            s += "$" + category + "@" + correct + content;
        }
        return "[" + Integer.toString(nCorrect) + "]" + s;
    }

    /**
     * Rounds half up: 24 dp at density 1.33 is 31.92 + 0.5, which becomes 32 px.
     */
    private int dpToPixels(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        int pixels = (int) (dp * scale + 0.5f);
        return pixels;
    }

    /**
     * Unknown levels are shown with the easy label.
     */
    private String levelIntToStr(int level) {
        switch (level) {
            case 1:
                return EASY_LEVEL;
            case 2:
                return MEDIUM_LEVEL;
            case 3:
                return HARD_LEVEL;
            case 4:
                return MI_LEVEL;
            case 0:
                return PRACTICE_LEVEL;
            default:
                return EASY_LEVEL;
        }
    }

    /**
     * Scale factors against a 320 by 483 reference layout. The R variants keep the unclamped
     * values, while X and Y factors are clamped in initializeScaling.
     */
    private double m_Xfactor = 1;
    private double m_Yfactor = 1;
    private double m_XRfactor = 1;
    private double m_YRfactor = 1;

    /**
     * Reference units to pixels, truncated: at factor 1.5, X(50) gives 75.
     */
    private int X(int x) {
        return (int) (x * m_Xfactor);
    }

    private int XR(int x) {
        return (int) (x * m_XRfactor);
    }

    private int Y(int y) {
        return (int) (y * m_Yfactor);
    }

    private int YR(int r) {
        return (int) (r * m_YRfactor);
    }

    private int F(int f) {
        return (int) (f * m_Xfactor);
    }

    /**
     * Uses the smaller of the two clamped factors for both sides, so the bitmap keeps its aspect
     * ratio.
     */
    private Bitmap getScaledBitmap(int res) {
        double factor = Math.min(m_Xfactor, m_Yfactor);
        Bitmap img = BitmapFactory.decodeResource(getResources(), res);
        img = Bitmap.createScaledBitmap(img,
                (int) (img.getWidth() * factor), (int) (img.getHeight() * factor), true);
        return img;
    }

    /**
     * Worked example for 480 by 800 with ads: the X factor is 1.5, and height 800 - 50 = 750 gives
     * a Y factor of 1.553. For 1080 by 2340, 2290 / 483 is 4.74, so Y is clamped to 2.2 while YR
     * keeps 4.74.
     */
    private void initializeScaling() { // init scale factors
        DisplayMetrics dm = new DisplayMetrics();
        m_context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        int h = dm.heightPixels;

        // Screens under 440 px high drop the banner, so its 50 px are not reserved below.
        if (h < 440) {
            ads = false;
        }

        m_Xfactor = w / 320.0;
        m_XRfactor = m_Xfactor;

        h = h - (ads ? 50 : 0);
        m_Yfactor = h / 483.0;
        m_YRfactor = m_Yfactor;

        // some fixes
        if (m_Xfactor < 0.65) {
            m_Xfactor = 0.65;
        }
        if (m_Yfactor < 0.60) {
            m_Yfactor = 0.6;
        }
        if (m_Yfactor > 2.2) {
            m_Yfactor = 2.2;
        }

    }

    /**
     * Forwards every result to the multiplayer manager, including the InfoView request 999.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isMultiplayer()) {
            m_btManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Resumes the multiplayer manager when it exists, then the banner paused by onPause.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        if (isMultiplayer()) {
            if (m_btManager != null)
                m_btManager.onResume();
        }
        adsResume();
    }

    /**
     * Resumes the banner only while ads are enabled; pausing below does not check that flag.
     */
    public void adsResume() {
        if (this.ads && this.adView != null)
            this.adView.resume();
    }

    public void adsPause() {
        if (this.adView != null)
            this.adView.pause();
    }

    /**
     * Asks for confirmation before leaving. The positive button runs the default back behaviour
     * through MainGame.super, and the negative button just closes the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog dialog =
            new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogCustom))
            .setMessage(R.string.leaving_txt)
            .setNegativeButton(R.string.leaving_no, null)
            .setPositiveButton(R.string.leaving_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MainGame.super.onBackPressed();
                }
            }).create();
            // The message text size is set after show(), once the dialog's message view exists.
            dialog.show();
            ((TextView)dialog.findViewById(android.R.id.message)).setTextSize(
            		TypedValue.COMPLEX_UNIT_DIP, 18);
    }

    private boolean isGRMode() {
        return (this.m_mode == GR_MODE);
    }

    private boolean isBTMode() {
        return (this.m_mode == BT_MODE);
    }

	/**
	 * Bluetooth and Game Ring are the two modes that use m_btManager.
	 */
	private boolean isMultiplayer() {
		return (this.m_mode == BT_MODE || this.m_mode == GR_MODE);
	}


	/**
	 * Forwards permission results to the manager only in BT mode.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		if(isBTMode())
			this.m_btManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
	}
}
