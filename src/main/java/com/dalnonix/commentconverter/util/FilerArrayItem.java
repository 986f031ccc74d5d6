package com.dalnonix.commentconverter.util;

import java.io.File;

/**
 * A row of a file list: icon, name, comment, extra information and the file itself.
 */
public class FilerArrayItem {
	private int iconResource;
	private String text;
	private String comment;
	private String info;
	private File file;

	public FilerArrayItem(int iconResource, String text, String comment, String info, File file) {
		this.iconResource = iconResource;
		this.text = text;
		this.comment = comment;
		this.info = info;
		this.file = file;
	}

	public int getIconResource() {
		return iconResource;
	}

	public String getText() {
		return text;
	}

	public String getComment() {
		return comment;
	}

	public String getInfo() {
		return info;
	}

	public File getFile() {
		return file;
	}
}
