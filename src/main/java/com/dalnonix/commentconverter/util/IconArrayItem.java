package com.dalnonix.commentconverter.util;

/**
 * A row of the main screen: an icon and its text.
 */
public class IconArrayItem {
	private int iconResource;
	private String text;

	public IconArrayItem(int iconResource, String text) {
		this.iconResource = iconResource;
		this.text = text;
	}

	public int getIconResource() {
		return iconResource;
	}

	public String getText() {
		return text;
	}
}
