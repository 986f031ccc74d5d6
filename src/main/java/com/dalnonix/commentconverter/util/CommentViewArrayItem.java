/*
 * Holds one comment row's data for CommentViewArrayAdapter: text, numeric time, colour, text size,
 * position code, user ID and an NG type code. getTime turns the stored time into a zero-padded
 * minutes:seconds string.
 */
package com.dalnonix.commentconverter.util;

import java.util.Locale;

public class CommentViewArrayItem {
	private String text;
	/**
	 * Read by getTime as hundredths of a second.
	 */
	private int time;
	private int color;
	private int size;
	private int pos;
	private String userId;
	/**
	 * This default is overwritten by the constructor, which takes ngType explicitly.
	 */
	private int ngType = NG_TYPE_NONE;
	
	public static final int NG_TYPE_NONE = 0;
	public static final int NG_TYPE_WORD = 1;
	public static final int NG_TYPE_ID = 2;
	public static final int NG_TYPE_LENGTH = 3;
	public static final int NG_TYPE_SHARE_ID = 4;
	public static final int NG_TYPE_SHARE_COMMENT = 5;
	public static final int NG_TYPE_COMMAND = 6;
	public static final int NG_TYPE_SHARE_LEVEL = 7;
	
	public CommentViewArrayItem(String text, int time, int color, int size, int pos, String userId, int ngType) {
		this.text = text;
		this.time = time;
		this.color = color;
		this.size = size;
		this.pos = pos;
		this.userId = userId;
		this.ngType = ngType;
	}
	
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getTime() {
		// Example: time 12345 gives 123 seconds, so 2 minutes and 3 seconds, formatted as 02:03;
		// minutes above 99 print with more digits.
		String play_time_min = String.format(Locale.getDefault(), "%1$02d",(this.time/100/60));  
		play_time_min += ":";
		play_time_min += String.format(Locale.getDefault(), "%1$02d",(this.time/100 % 60));  
		return play_time_min;
	}
	public void setTime(int time) {
		this.time = time;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public int getPos() {
		return pos;
	}
	public void setPos(int pos) {
		this.pos = pos;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public int getNgType() {
		return ngType;
	}
	public void setNgType(int ngType) {
		this.ngType = ngType;
	}
}
