/*
 * Declares a multiplayer session manager contract: it mirrors Activity lifecycle, result and
 * permission callbacks, is initialized with a player name and game ID, and reports finished words
 * and letter selections.
 */
package com.caldavex.erezir;

import android.content.Intent;

public interface SocialManagerInterface {
	public void initUI();

	public void onResume();

	public void onActivityResult(int requestCode, int resultCode, Intent data);

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

	public void onDestroy();

	public void meFinished(String[] words, Boolean corrects[], String[] subjects);

	public boolean initialize(String playerName, String gameID);

	public void letterSelected(char letter, boolean selectedByMe);

	public String getOpponentName();

}
