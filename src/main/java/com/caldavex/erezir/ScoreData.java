/*
 * Holds one score entry; the three-argument constructor leaves comment and date null, and a null
 * c_score throws when unboxed.
 */
package com.caldavex.erezir;

public class ScoreData {
	String name;
	String comment;
	long score;
	String date;
	String uid;

	public ScoreData() {
	}

	public ScoreData(String c_uid, String c_name, Long c_score) {
		this.name = c_name;
		this.score = c_score;
		this.uid = c_uid;
	}
}
