/*
 * Declares the game-side calls for multiplayer play: starting rounds, choosing or awaiting a
 * letter, setting subjects, exchanging scores, reporting results, and returning to the menu.
 */
package com.caldavex.erezir;

public interface SocialGameInterface {
	public boolean startNewRound();

	public void selectLetter();

	public void waitForLetter();

	public void setSubjects(String subs);

	public String getResultsStr();

	public int getMyScore();

	public int getOtherScore();

	public void addMultiScores(int myScore, int otherScore);

	public void showMultiFinalMessage();

	void letterSelectedByOther(char letter);

	int getGamesLeft();

	void returnToMenu();

	public void userFinished(boolean needToSendInfo);

}
