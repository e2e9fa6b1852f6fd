/*
 * Data holder for one player's round result, which Gson maps to the JSON keys words, corrects,
 * uid, name, time and round; @Expose keeps every field when Gson excludes unannotated fields.
 */
package com.caldavex.erezir;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PlayerResult {
	@Expose
	@SerializedName("words")
	String m_words[];

	@Expose
	@SerializedName("corrects")
	Boolean m_corrects[];

	@Expose
	@SerializedName("uid")
	String m_uid;

	@Expose
	@SerializedName("name")
	String m_name;

	@Expose
	@SerializedName("time")
	long m_time;

	@Expose
	@SerializedName("round")
	long m_round;

	public PlayerResult() {
	}

	/**
	 * The arrays are stored by reference, not copied.
	 */
	public PlayerResult(String uid, String name, long time, String[] words, Boolean[] corrects, long round) {
		this.m_uid = uid;
		this.m_name = name;
		this.m_time = time;
		this.m_words = words;
		this.m_round = round;
		this.m_corrects = corrects;
	}
}
