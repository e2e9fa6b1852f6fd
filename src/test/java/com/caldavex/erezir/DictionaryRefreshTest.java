package com.caldavex.erezir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.DictionaryServer;

/** The dictionary refresh and stats at start, against the stand-in dictionary server. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryRefreshTest
{
	private Context app;
	private DictionaryServer server;

	@Before
	public void setUp()
	{
		// a fresh process: no Dictionary kept from an earlier test
		ReflectionHelpers.setStaticField(Dictionary.class, "instance", null);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop();
	}

	@Test
	public void startFetchesStoresAndLoadsTheServerWordsAndSendsTheStats() throws Exception
	{
		// an earlier run: a word added by the player and a right answer counted in the stats
		Dictionary earlier = Dictionary.getInstance(app);
		earlier.Init(app);
		earlier.AddUserWords(list("דורס"), list("חי"), "UserTemp", true);
		earlier.addUserStats(0, "אנגליה");
		earlier.commitUserStats();
		ReflectionHelpers.setStaticField(Dictionary.class, "instance", null);
		main().edit().putString("DefUser", "דנה").commit();
		server = DictionaryServer.start();
		server.latestVersion = 123;
		server.interstitial = true;

		startMenu();

		assertEquals(list("$חי@דורס"), server.userData);
		assertEquals(1, server.stats.size());
		Map<String, String> sent = server.stats.get(0);
		assertEquals("דנה", sent.get("pl"));
		assertEquals(main().getString("ksdi", null), sent.get("ksdi"));
		assertTrue(sent.get("Stats"), sent.get("Stats").startsWith("!country@אנגליה!city@!animal@"));

		SharedPreferences dict = dict();
		assertTrue(dict.getString("Data", "").startsWith("$ארץ@בהוטן;טובלו;קיריבטי$עיר@"));
		assertTrue(dict.getString("Data", "").endsWith("$123$Y$"));
		assertEquals(123, main().getInt("latestver", 0));
		assertTrue(main().getBoolean("intad", false));
		assertEquals(app.getString(R.string.dictionary_updated_txt), ShadowToast.getTextOfLatestToast());
		// the player's words moved to User, the stats sent are cleared
		assertEquals("", dict.getString("UserTemp", null));
		assertEquals("$חי@דורס", dict.getString("User", null));
		assertEquals("", dict.getString("Stats", null));

		Dictionary d = Dictionary.getInstance(app);
		assertFalse(d.isServerDataStale());
		// as the round checks an answer: a word only the server has, an asset word, the player's
		assertTrue(d.isExists("חי", "ברדלס"));
		assertTrue(d.isExists("אישיות", "טשרניחובסקי"));
		assertTrue(d.isExists("חי", "אריה"));
		assertTrue(d.isExists("חי", "דורס"));
	}

	@Test
	public void withTheServerDownTheLocalDictionaryLoadsAndTheDataStaysStale()
	{
		startMenu();

		Dictionary d = Dictionary.getInstance(app);
		assertTrue(d.isExists("חי", "אריה"));
		assertFalse(d.isExists("חי", "ברדלס"));
		assertTrue(d.isServerDataStale());
		assertEquals("", dict().getString("Data", ""));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void versionAndAdFlagComeFromTheEndOfTheReply() throws Exception
	{
		server = DictionaryServer.start();
		server.latestVersion = 7;

		startMenu();

		assertTrue(dict().getString("Data", "").endsWith("$007$N$"));
		assertEquals(7, main().getInt("latestver", 0));
		assertFalse(main().getBoolean("intad", false));
		// the suffix is not taken for words: the server's last subject still loads whole
		assertTrue(Dictionary.getInstance(app).isExists("אישיות", "טשרניחובסקי"));
	}

	@Test
	public void serverDataAndUserWordsAreParsedAndMerged()
	{
		Dictionary d = Dictionary.getInstance(app);
		// the server's data: words added to the subjects' lists; parsing stops at the first
		// chunk without '@' (the version suffix)
		d.storeServerData("$חי@אוגר;ברדלס$מאכל@חמין$123$Y$$בת@שקד");
		d.Init(app);
		// the player's words: a new subject is added, a stored one is extended
		d.AddUserWords(list("דורס"), list("חי"), "User", false);
		d.AddUserWords(list("נחליאלי", "ג'חנון"), list("חי", "מאכל"), "User", false);
		assertEquals("$חי@דורס;נחליאלי$מאכל@ג'חנון", dict().getString("User", null));
		d.Init(app); // a new start reads them back

		for (String w : new String[] {"אוגר", "ברדלס", "דורס", "נחליאלי", "אריה"})
			assertTrue(w, d.isExists("חי", w));
		assertTrue(d.isExists("מאכל", "חמין"));
		assertTrue(d.isExists("מאכל", "ג'חנון"));
		assertFalse(d.isExists("בת", "שקד"));
	}

	@Test
	public void isExistsFoldsDoubledLettersAndMatchesWholeWords()
	{
		Dictionary d = Dictionary.getInstance(app);
		// the lists hold קוקייה, לווייתן, כוכב ים; תרנגולת is the animal list's last word
		assertTrue(d.isExists("חי", "קוקיה"));
		assertTrue(d.isExists("חי", "קוקייה"));
		assertTrue(d.isExists("חי", "לןיתן")); // a final nun inside a word is read as vav
		assertTrue(d.isExists("חי", "כוכב   ים"));
		assertTrue(d.isExists("חי", "תרנגולת"));
		assertTrue(d.isExists("ארץ", "אוזבקיסטן"));
		assertFalse(d.isExists("חי", "ארי"));
		assertFalse(d.isExists("חי", "ריה"));
		assertFalse(d.isExists("חי", ""));
		assertFalse(d.isExists("ארץ", "אריה"));
		assertFalse(d.isExists("כוכב", "אריה"));
	}

	@Test
	public void serverDataIsStaleWhenMissingOrOlderThanEightHours()
	{
		Dictionary d = Dictionary.getInstance(app);
		assertTrue(d.isServerDataStale());
		d.storeServerData("$חי@אוגר$048$N$");
		assertFalse(d.isServerDataStale());
		storedHoursAgo(7);
		assertFalse(d.isServerDataStale());
		storedHoursAgo(9.5);
		assertTrue(d.isServerDataStale());
		dict().edit().putString("date", "yesterday").commit();
		assertTrue(d.isServerDataStale());
	}

	private void storedHoursAgo(double hours)
	{
		long then = System.currentTimeMillis() - (long)(hours * 3600 * 1000);
		String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(then));
		dict().edit().putString("date", date).commit();
	}

	/** Starts the main menu and waits (bounded) for the dictionary fetch to report back. */
	private void startMenu()
	{
		Robolectric.buildActivity(ErezIrActivity.class).setup();
		for (int i = 0; i < 200 && fetching(); i++)
		{
			try
			{
				Thread.sleep(25);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse("the fetch did not report back", fetching());
	}

	private static boolean fetching()
	{
		Dialog progress = ShadowDialog.getLatestDialog();
		return progress != null && progress.isShowing();
	}

	private SharedPreferences main()
	{
		return app.getSharedPreferences(ErezIrActivity.MYSTORE, 0);
	}

	private SharedPreferences dict()
	{
		return app.getSharedPreferences(Dictionary.DICT_STORE, 0);
	}

	private static ArrayList<String> list(String... items)
	{
		return new ArrayList<>(Arrays.asList(items));
	}
}
