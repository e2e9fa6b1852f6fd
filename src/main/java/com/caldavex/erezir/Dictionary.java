/*
 * Keeps word lists per subject for two uses: checking whether a word exists in a subject, and
 * picking a random word that starts with a given letter. Checking lists come from asset files,
 * from user words stored under "UserTemp" and "User", and from server data under "Data", all in
 * the "erezir_store" preferences. They are merged into the parallel m_subjects/m_words lists as
 * ';'-delimited strings. Files whose names start with '2' fill a separate per-subject array used
 * for random picks. The inner Stats object collects per-topic word strings saved under "Stats".
 * Init must run before getWordsForSubject; isExists runs it lazily.
 */
package com.caldavex.erezir;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Random;

public class Dictionary {
	
	/**
	 * Created by the first getInstance call, and it keeps the context from that call.
	 */
	private static Dictionary instance;
	static final String DICT_STORE = "erezir_store";
	static final String USER_STORE = "erezir_store_user";
	/**
	 * Parallel with m_words: the subject at index i owns the word string at index i. Both are null
	 * until Init.
	 */
	private ArrayList<String> m_subjects = null;
	private ArrayList<String> m_words = null;
	/**
	 * isServerDataStale compares whole elapsed hours with a strict greater-than, so 8h59m is still
	 * fresh and 9h is stale.
	 */
	private int HOURS_TILL_STALE = 8;
	Context m_context;
	Random m_randomizer = new Random();
	private Stats m_statsObj;
	/**
	 * The position of a subject here is its slot in m_wordsHelper and its English name in
	 * SUBJECTS_ENG.
	 */
	public ArrayList<String> SUBJECTS = new ArrayList<String>(Arrays.asList("ארץ", "עיר",
			"חי", "צומח", "דומם", "בן", "בת", "מקצוע",
			"מאכל", "אישיות"));
	private ArrayList<String> SUBJECTS_ENG = new ArrayList<String>(Arrays.asList(
			"country", "city", "animal", "plant", "still", "boy", "girl",
			"occup", "food", "people"));
	/**
	 * One slot per SUBJECTS entry. A slot stays null until a '2' asset file with that topic loads.
	 */
	private String[][] m_wordsHelper = new String[10][];

	/**
	 * Stats reads the stored stats in its constructor through m_context, so m_context must be
	 * assigned first.
	 */
	public Dictionary(Context context) {
		this.m_context = context;
		m_statsObj = new Stats();
	}

	/**
	 * The check is not synchronized, and contexts passed after the first call are ignored.
	 */
	public static Dictionary getInstance(Context context) {
		if (instance == null)
			instance = new Dictionary(context);
		return instance;
	}
	
	/**
	 * The load order (assets, UserTemp, User, server) sets the order in which words are appended
	 * within each subject string. Calling Init again starts from empty lists.
	 */
	public void Init(Context context) {
		
		this.m_context = context;
		m_subjects = new ArrayList<String>();
		m_words = new ArrayList<String>();

		buildDictFromAssets();
		buildDictFromUserWords("UserTemp");
		buildDictFromUserWords("User");
		buildDictFromServerData();
	}
	
	/**
	 * Two passes over the same text: the first counts entries longer than one character to size
	 * the array, and the second fills it. For example, ";ab;c;de" gives ["ab","de"]; the empty
	 * entry and "c" are dropped.
	 */
	private void addWordsToHelper(String subject, String words) {

		int num = SUBJECTS.indexOf(subject);
		if (num < 0)
			return;

		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(
				';');
		splitter.setString(words);

		int index = 0;
		int len = 0;
		for (String word : splitter) {
			if (word.length() > 1)
				len++;
		}

		m_wordsHelper[num] = new String[len];
		splitter.setString(words);

		for (String word : splitter) {
			if (word.length() > 1)
				m_wordsHelper[num][index++] = word;
		}
		
	}
	
	public String getRandomWord(String subject, char letter) {
		
		int num = SUBJECTS.indexOf(subject);
		if(num < 0)
			return "";
		
		// A missing pool triggers a full asset reload before giving up with "".
		if(m_wordsHelper[num] == null) {
			buildDictFromAssets();
			if(m_wordsHelper[num] == null)
				return "";
		}
		
		int len = m_wordsHelper[num].length;
		ArrayList<String> wordSet = new ArrayList<String>();
		
		// Only the first character is compared, exactly, with no letter normalization.
		for(int i = 0 ; i < len ; i++) {
			if(m_wordsHelper[num][i].charAt(0) == letter)
				wordSet.add(m_wordsHelper[num][i]);
		}	
		
		int matchCount = wordSet.size();
		if (matchCount > 0)
			return wordSet.get(m_randomizer.nextInt(matchCount));

		return "";
	}

	/**
	 * A new subject stores words as given. A known subject gets them appended with a ';' separator
	 * and a closing ';'. For example, ";a;b;" plus "c" becomes ";a;b;c;", and "x" plus "y" becomes
	 * "x;y;".
	 */
	private void addWords(String subject, String words) {
		
		int num = m_subjects.indexOf(subject);
		if(num < 0) {
			m_subjects.add(subject);
			m_words.add(words);
		}
		else {
			String oldWords = m_words.get(num);
			if(oldWords.charAt(oldWords.length() - 1) == ';' )
				oldWords += (words +";");
			else
				oldWords += (";" + words +";");
			m_words.set(num, oldWords);
		}
		
	}

	/**
	 * Data has the form "$subject@words$subject@words...". Entries of one character or less are
	 * skipped. The first entry without '@' ends the loop, so later entries are not loaded. Doubled
	 * letters are collapsed to match how isExists normalizes words.
	 */
	public void buildDictFromServerData() {

		SharedPreferences prefs = m_context.getSharedPreferences(DICT_STORE,
				Context.MODE_PRIVATE);
		String data = prefs.getString("Data", "");
		data = data.replace("יי", "י");
		data = data.replace("וו", "ו");

		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(
				'$');
		splitter.setString(data);

		for (String sub : splitter) {
			if (sub.length() > 1) {
				int index = sub.indexOf('@');
				if (index < 0) {
					break;
				}
				String key = sub.substring(0, index);
				String value = sub.substring(index + 1, sub.length());

				addWords(key, value);
			}
		}

	}

	/**
	 * Same format as the server data, but every entry longer than one character must contain '@'.
	 */
	public void buildDictFromUserWords(String keyname) {

		SharedPreferences prefs = m_context.getSharedPreferences(DICT_STORE,
				Context.MODE_PRIVATE);
		String data = prefs.getString(keyname, "");
		data = data.replace("יי", "י");
		data = data.replace("וו", "ו");

		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(
				'$');
		splitter.setString(data);

		for (String sub : splitter) {
			if (sub.length() > 1) {
				int index = sub.indexOf('@');

				String key = sub.substring(0, index);
				String value = sub.substring(index + 1, sub.length());

				addWords(key, value);
			}
		}

	}

	public String getUserTempData() {

		SharedPreferences prefs = m_context.getSharedPreferences(DICT_STORE,
				Context.MODE_PRIVATE);
		return prefs.getString("UserTemp", "");

	}

	/**
	 * Stale when no date is stored, when the date cannot be parsed, or when more than
	 * HOURS_TILL_STALE whole hours have passed.
	 */
	public boolean isServerDataStale() {

		SharedPreferences prefs = m_context.getSharedPreferences(DICT_STORE,
				Context.MODE_PRIVATE);
		String oldDate = prefs.getString("date", "");

		if (oldDate.length() < 1)
			return true;

		// time of the last stored server data
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar oldTime = Calendar.getInstance();
		try {
			oldTime.setTime(df.parse(oldDate));
		} catch (Exception e) {
			return true;
		}

		// hours passed since then
		Calendar curTime = Calendar.getInstance();
		long diff = curTime.getTimeInMillis() - oldTime.getTimeInMillis();
		// Integer division drops the remainder, so 539 minutes counts as 8 hours.
		diff = diff / (60 * 60 * 1000);
		if (diff > HOURS_TILL_STALE)
			return true;

		return false;
	}

	/**
	 * The time is written in the same pattern that isServerDataStale parses. Both values go
	 * through one editor, committed after each.
	 */
	public void storeServerData(String data) {

		SharedPreferences prefs = m_context.getSharedPreferences(DICT_STORE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("Data", data);
		editor.commit();

		// save the time
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		editor.putString("date", df.format(calendar.getTime()));
		editor.commit();
	}

	/**
	 * Each file in "subjects" is decoded as Cp1255. Its first line is the topic and every later
	 * line is one word. Words are joined with a leading ';', e.g. lines "a","b" give ";a;b", and a
	 * checking list gets a closing ';' (";a;b;") so isExists finds its last word too. File
	 * names starting with '2' feed the random pool; others feed the checking lists. Any exception
	 * silently stops loading the remaining files.
	 */
	public void buildDictFromAssets() {

		final String topicsFolder = "subjects";
		AssetManager assets = m_context.getAssets();
		String files[];

		try {
			files = assets.list(topicsFolder);
			for (String fileName : files) {
				InputStream instream = assets.open(topicsFolder + "/" + fileName);
				BufferedReader myReader = new BufferedReader(
						new InputStreamReader(instream, "Cp1255"));
				String line = "";
				String topic = "";
				String words = "";
				try {
					topic = myReader.readLine();
					while ((line = myReader.readLine()) != null) {
						line = line.replace("יי", "י");
						line = line.replace("וו", "ו");
						line = ";" + line;
						words += line;
					}

				} catch (IOException e) { // do nothing
				}
				myReader.close();

				if (fileName.charAt(0) != '2')
					addWords(topic, words + ";");
				else
					addWordsToHelper(topic, words);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * subjToAdds and wordsToAdd are parallel lists. Pairs whose subject is already stored are
	 * merged into that entry and removed from the caller's lists. The pairs left over are appended
	 * as new entries and also added to memory. Merged entries reach memory only when isTemp is
	 * true.
	 */
	public void AddUserWords(ArrayList<String> wordsToAdd,
			ArrayList<String> subjToAdds, String whichDB, boolean isTemp) {

		if (wordsToAdd == null || wordsToAdd.size() == 0 || subjToAdds == null
				|| subjToAdds.size() == 0)
			return;

		SharedPreferences prefs = m_context.getSharedPreferences(DICT_STORE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String value = "";
		String oldData = prefs.getString(whichDB, "");

		// The loop stops when the subjects run out, so wordsToAdd must be at least as long as
		// subjToAdds.
		if (oldData.length() == 0) { // nothing stored yet under this key
			Iterator<String> subjIter = subjToAdds.iterator();
			Iterator<String> wordsIter = wordsToAdd.iterator();

			while (subjIter.hasNext()) {
				String sub = subjIter.next();
				String w = wordsIter.next();
				addWords(sub, w);
				value += ("$" + sub + "@" + w);
			}
		} else {
			TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(
					'$');
			splitter.setString(oldData);
			for (String sub : splitter) {
				if (sub.length() > 1) {
					int index = sub.indexOf('@');

					String key = sub.substring(0, index);
					String oldWords = sub.substring(index + 1, sub.length());
					// Check if we have new words for the current subject
					int num = subjToAdds.indexOf(key);
					if (num >= 0) {
						String newWords = wordsToAdd.get(num);
						oldWords += (";" + newWords);
						wordsToAdd.remove(num);
						subjToAdds.remove(num);
					}

					value += ("$" + key + "@" + oldWords);

					if (isTemp)
						addWords(key, oldWords);
				}
			}

			Iterator<String> subjIter = subjToAdds.iterator();
			Iterator<String> wordsIter = wordsToAdd.iterator();

			while (subjIter.hasNext()) {
				String sub = subjIter.next();
				String w = wordsIter.next();
				addWords(sub, w);
				value += ("$" + sub + "@" + w);
			}
		}

		editor.putString(whichDB, value);
		editor.commit();
	}

	private String replaceCharAt(String s, int pos, char c) {
		StringBuffer buf = new StringBuffer(s);
		buf.setCharAt(pos, c);
		return buf.toString();
	}

	/**
	 * Normalizes the word the way stored data is normalized. It then wraps the word in ';' so only
	 * whole entries match: "ab" is found in ";x;ab;" but not in ";xaby;".
	 */
	public boolean isExists(String subject, String word) {

		if (word.length() == 0)
			return false;

		// Lazily loads everything when Init has not run yet.
		if (m_subjects == null)
			Init(m_context);

		int index = m_subjects.indexOf(subject);
		if (index < 0)
			return false;

		word = word.replace("יי", "י");
		word = word.replace("וו", "ו");

		// locate final ן in middle of word!
		int pos = word.indexOf('ן');
		// Only the first 'ן' is examined. It becomes 'ו' unless it is last or followed by a space.
		if (pos != -1 && pos < word.length() - 1) {
			if (word.charAt(pos + 1) != ' ')
				word = replaceCharAt(word, pos, 'ו');
		}

		// Runs of whitespace collapse to a single space, so "a  b" matches the entry "a b".
		word = word.replaceAll("\\s+", " ");
		word = ";" + word + ";";

		if (m_words.get(index).contains(word))
			return true;
		return false;
	}

	public void commitUserStats() {
		m_statsObj.writeStats();
	}

	/**
	 * With commit false, the word stays in memory until commitUserStats writes it.
	 */
	public void addUserStats(int topicNum, String word) {
		m_statsObj.updateStats(topicNum, word, false);
	}

	public String getStatsToSend() {
		return m_statsObj.getStats();
	}

	/**
	 * Moves every UserTemp pair into "User" (isTemp false), then empties UserTemp. AddUserWords
	 * commits its own editor before this one clears the key.
	 */
	private void moveFromUserTemp() {

		// Here we need to add the previous words in user to the current on.
		// 1. go over all entries in UserTemp
		// 2. add them to User
		// 3. clear user temp!
		ArrayList<String> subjects = new ArrayList<String>();
		ArrayList<String> words = new ArrayList<String>();

		SharedPreferences prefs = m_context.getSharedPreferences(DICT_STORE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		String oldData = prefs.getString("UserTemp", "");
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(
				'$');
		splitter.setString(oldData);

		for (String sub : splitter) {
			if (sub.length() <= 1)
				continue;
			int index = sub.indexOf('@');
			String subject = sub.substring(0, index);
			String word = sub.substring(index + 1, sub.length());

			subjects.add(subject);
			words.add(word);
		}

		AddUserWords(words, subjects, "User", false);

		editor.putString("UserTemp", "");
		editor.commit();
	}

	/**
	 * Moves temporary user words first, then wipes the stats.
	 */
	public void serverUpdated() {
		moveFromUserTemp();
		m_statsObj.clearStats();
	}
	
	/**
	 * m_subjects must be set by Init first; unlike isExists, this does not initialize lazily.
	 */
	public String getWordsForSubject(String subject) {
		
		int index = m_subjects.indexOf(subject);
		if (index != -1) {
			return m_words.get(index);
		}
		return "";
	}

	/**
	 * Per-topic word strings, persisted as "!name@words" entries. m_isDirty tracks unsaved updates
	 * so writeStats writes only when needed.
	 */
	public class Stats {

		private ArrayList<String> m_words = new ArrayList<String>();
		private boolean m_isDirty = false;

		public Stats() {

			readStats();
		}

		public void readStats() {

			SharedPreferences prefs = m_context.getSharedPreferences(
					DICT_STORE, Context.MODE_PRIVATE);
			String data = prefs.getString("Stats", "");

			// Keys are discarded and values are kept in stored order, so a slot is identified by
			// its position, not its name. An empty store gives [""], which is skipped.
			String[] splitItems = data.split("\\!"); // split by !
			m_words.clear();

			for (int i = 0; i < splitItems.length; i++) {
				String entry = splitItems[i];
				if (entry.length() > 1) {
					int index = entry.indexOf('@');

					String key = entry.substring(0, index);
					String value = entry.substring(index + 1, entry.length());

					m_words.add(value);

				}
			}

			// Nothing stored gives eight empty slots.
			if (m_words.size() == 0)
				m_words = new ArrayList<String>(Arrays.asList("", "", "", "",
						"", "", "", ""));
		}

		public void writeStats() {
			if (m_isDirty) {
				SharedPreferences prefs = m_context.getSharedPreferences(
						DICT_STORE, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("Stats", getStats());
				editor.commit();
				m_isDirty = false;
			}
		}

		public void updateStats(int topicNum, String word, boolean commit) {

			if (m_words.size() == 0) // Was never initialized
				readStats();

			String oldWords = m_words.get(topicNum);

			// Words are joined with ';': "" plus "x" gives "x", and "x" plus "y" gives "x;y".
			if (oldWords.length() > 0)
				oldWords += ";";
			oldWords = oldWords + word;
			m_words.set(topicNum, oldWords);
			m_isDirty = true;
			if (commit)
				writeStats();

		}

		/**
		 * Each slot i is labelled with SUBJECTS_ENG.get(i). When every slot has at most one
		 * character, "" is returned, so a single one-letter word counts as empty. For example,
		 * ["ab","",…] gives "!country@ab!city@…".
		 */
		public String getStats() {
			String data = "";
			int i;
			boolean empty = true;
			for (i = 0; i < m_words.size(); i++) {
				String words = m_words.get(i);
				if (words.length() > 1)
					empty = false;
				data = data + "!" + SUBJECTS_ENG.get(i) + "@" + words;
			}

			if (empty)
				return "";

			return data;
		}

		/**
		 * Clears both the stored value and memory, going back to eight empty slots. m_isDirty is
		 * left unchanged.
		 */
		public void clearStats() {

			// update the words status
			SharedPreferences prefs = m_context.getSharedPreferences(
					DICT_STORE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("Stats", "");
			editor.commit();
			m_words = new ArrayList<String>(Arrays.asList("", "", "", "", "",
					"", "", ""));
		}

	}

	
}
