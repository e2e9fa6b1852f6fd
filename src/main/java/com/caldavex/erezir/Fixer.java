/*
 * Suggests spelling corrections for a word entered under a subject by finding the nearest
 * dictionary word by edit distance. suggestFix normalizes the input and calls suggestFixWithScore.
 * That method cuts the subject's ';'-separated word list down to the block for the given first
 * letter, then scans the block with distance. suggestFix accepts the match only if its distance is
 * within a fraction of the shorter word's length, and that fraction is read from preferences.
 * getCommonMistake builds messages for specific subject and word cases.
 */
package com.caldavex.erezir;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class Fixer {

	/**
	 * Letter order used to find where the next letter's block begins; the slicing only works if
	 * the word list is grouped by first letter in this order.
	 */
	private String LETTERS = "אבגדהוזחטיכלמנסעפצקרשת";

	private Dictionary m_dictionary; 
	private Context m_context;

	private ArrayList<String> SUBJECTS = new ArrayList<String>(Arrays.asList("ארץ", "עיר", "חי", "צומח", "דומם", "בן", "בת", "מקצוע"));
	private String words = "";
	/**
	 * Fraction of the shorter word's length allowed as edit distance; the constructor replaces
	 * this default with the stored "spellerflex" value.
	 */
	private float m_spellerFlex = 0.3f;
	
	Fixer(Context context) {
		m_context = context;
		m_dictionary = Dictionary.getInstance(m_context);
		SharedPreferences preferences = m_context.getSharedPreferences("ErezIrMain",Context.MODE_PRIVATE);
		m_spellerFlex = preferences.getFloat("spellerflex", 0.3f);
	}

	public void test() {
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(';');

		splitter.setString("אאוגנדה;אירלנדד;אירראן;אירלאנד;איריאן;אבו דאבו;אולנד;אונגריה;אונדורס;אוקלאומה;אוסבקיסטן;אוסתריה;אוסתרליה;איתליה;אטיופיה;אירק;ברית המואצות;ארקנטינה;אובטרליה;אידראל;ארמות הברית;אגליה;אוסטליה;אוקאינה;אידונזיה;איסלד;אירלד;ארלנד;ארנטינה;אוקראי נה;ארצותהברית;אוקראניה;אטיליה;ברצולנה;ארמצות הברית;ארצותת הברית;איסטנבול;אלוני יצחק;אריאל;אריה;ארכאולוג;אאירעק;אגרטינה;אוגדנדה;אולהנד;אולנדיה;איגוסלביה;איטיופיה;אוצות הברית;אלגריה;אוקאראינה;אוקראניה;אוקריאינה;אוקרינה;אוקרניה;איריאן;אנגרטינה;ארגנטינה איטליה; ארגנטינה אירן;ארות הברית;ארצותנהברית;אוקאינה;אוקאראינה;אוקיניה;אוקלאומה;אוקראי;נה;אוקראניה;אוקריאינה;אוקרינה;אוקרניה;אורגאוי;אורגוואי;אורגווי;אורוגווי;איתופיה;איתיופה;איתיופיה;אמריה;אמריכה;אמריקא;אמריקב;אמריקה;אמריקנה;אמריקנ;אמריקרה;אמרקה;אפגיסטן;אפגניבטן;אפגניסטאן;אפגניסתן;אפיגנסטן;ארגטינה;ארגטי נה;ארגינטינה;ארגנאינה;ארגנטונה;ארגנטיה;ארגנטי ה;ארגנתינה;ארגנ;ארגרטינה;ארג טינה;ארג נטיה;אריטראה;אריתרה;אריתריאה;אריתריה;ארצוצ הברית;ארצותהברית;ארצותנהברית;ארצותת הברית;ארצות;ארצות אברית;ארצות הברית;ארצות הברי;ארצות הברת;ארצות ההרית;ארצות הרבית;ארצות  הבריצ;ארצו הברית;ארצת הברית");

		for(String word : splitter) {
			// Every sample word is checked under "ארץ", keyed by its own first character.
			Result res = suggestFixWithScore("ארץ",  word, word.charAt(0));
			int minSize = Math.min(word.length(), res.word.length()); 

			// A word is logged as an error when its distance exceeds 80% of the shorter length.
			if (res.score > minSize*0.8) {
				Log.w("Fixer",word + "-->" + res.word + " " + res.score + " [ERROR]");
			} else {
				Log.w("Fixer",word + "-->" + res.word + " " + res.score + " ");
			}


		}
	}



	private boolean isCloseStr(String stringToTest, String stringToMatch, int maxError) {
		int distance = distance(stringToTest, stringToMatch);
		if (distance <= maxError) {
			return true;				
		}

		return false;
	}

	public class Comment {
		String displayText;
		boolean allowAddToDictionary;
	}

	public Comment getCommonMistake(String subject, String wordToTest) {
		Comment comment = new Comment();
		comment.allowAddToDictionary = false;

		String comment_str = "";

		if (subject.equals("ארץ")) {

			String wrongWords[] = { "אמריקה", "אפריקה", "אסיה", "אירופה", "אנטארטיקה" };

			for (int i = 0; i < wrongWords.length; i++) {

				// A word within one edit of a continent name gets the continent message.
				if (isCloseStr(wordToTest, wrongWords[i], 1)) {
					comment_str = "מצטערים!\n" + wordToTest + " היא יבשת ולא ארץ.";
				}
			}
		}

		if (subject.equals("חי"))
			if (isCloseStr(wordToTest, "וירוס", 0)) {
				comment.allowAddToDictionary = true;
				comment_str = "\nלידיעתך, וירוס אינו נחשב יצור חי!\n\nהאם להכניס אותו בכל זאת למילון?\n";
			}
		
		comment.displayText = comment_str;
		return comment;
	}

	public String suggestFix(String subject, String wordToTest, char firstLetter) {
		// Doubled י and ו are collapsed before searching, so these spelling variants cost no
		// edits.
		String word = wordToTest.trim().replace("יי","י").replace("וו","ו");
		Result res = suggestFixWithScore(subject,  word, firstLetter);
		int minSize = Math.min(word.length(), res.word.length());

		// Worked example: input length 7, match length 6, flex 0.3 gives round(1.8) = 2, so a
		// distance of 2 is accepted. When the match is empty, minSize is 0 and the result is ""
		// either way.
		int maxError = Math.round(minSize*m_spellerFlex); 
		if (res.score <= maxError) {
			return res.word;
		}

		return "";
	}


	public Result suggestFixWithScore(String subject, String word, char firstLetter) {
				
		// An exact dictionary hit returns the word itself with score 0.
		if (m_dictionary.isExists(subject, word)) {
				return new Result(word);
		}

		String wordToTest = word.trim();

		String words = m_dictionary.getWordsForSubject(subject);

		int startIndex = 0;
		int lastIndex = 0;

		// Only the words starting with firstLetter are searched
		if (firstLetter != 'א') {
			// For 'א' the block starts at index 0; other letters are found by their preceding ';'.
			startIndex = words.indexOf(";" + firstLetter);
		}

		if (firstLetter != 'ת') {
			int next = LETTERS.indexOf(firstLetter) + 1;
			lastIndex = words.indexOf(";" + LETTERS.charAt(next));
			// Following letters with no words are skipped; with none left the range runs to the end.
			while (lastIndex < 0 && ++next < LETTERS.length())
				lastIndex = words.indexOf(";" + LETTERS.charAt(next));
			if (lastIndex < 0)
				lastIndex = words.length() - 1;
		} else {
			lastIndex = words.length() - 1;
		}

		// If the letter has no words, the result is empty with score 0.
		if (lastIndex < 0 || startIndex < 0) {
			return new Result("");
		}

		if (lastIndex > words.length()) {
			lastIndex = words.length() - 1;
		}

		// An empty or inverted range yields an empty result with score 0.
		if (lastIndex <= startIndex) {
			return new Result("");
		}

		// The slice begins with ';', so its first token is empty and is dropped by the length
		// check below.
		words = words.substring(startIndex, lastIndex);

		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(';');

		splitter.setString(words);

		String bestMatch = "";
		// This sentinel remains as the score when no word longer than one character is found.
		int minError = 1000;
		int dist = 0;

		for (String w : splitter) {
			if (w.length() > 1) {
				dist = distance(w, wordToTest);
				// Strict comparison keeps the earliest word when distances tie.
				if (dist < minError) {
					bestMatch = w;
					minError = dist;
				}
			}
		}

		Result res = new Result("");
		res.score = minError;
		res.word = bestMatch;
		return res;
	}


	/**
	 * Holds a candidate word and its edit distance from the input.
	 */
	private class Result {
		Result(String word) {
			this.word = word;
			this.score = 0;
		}

		String word;
		int score;
	}


	// Levenshtein edit distance
	private int distance(String s1, String s2) {
		// dist[i][j] is the edit count between the first i chars of s1 and the first j of s2. For
		// example, "אב" versus "אג" gives 1.
		int[][] dist = new int[s1.length() + 1][s2.length() + 1];
		for (int i = 0; i <= s1.length(); i++) {
			dist[i][0] = i;
		}
		for (int j = 1; j <= s2.length(); j++) {

			dist[0][j] = j;
		}

		for (int i = 1; i <= s1.length(); i++) {
			for (int j = 1; j <= s2.length(); j++) {
				dist[i][j] = Math.min(
						dist[i - 1][j] + 1,
						Math.min(dist[i][j - 1] + 1,
								dist[i - 1][j - 1] + ((s1.charAt(i - 1) == s2.charAt(j - 1)) ? 0 : 1)));
			}
		}
		return dist[s1.length()][s2.length()];
	}

}
