package com.dalnonix.commentconverter.util.subtitleFile;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;

import subtitleFile.Caption;
import subtitleFile.FormatASS;
import subtitleFile.FormatSCC;
import subtitleFile.FormatSRT;
import subtitleFile.FormatSTL;
import subtitleFile.TimedTextFileFormat;
import subtitleFile.TimedTextObject;

/**
 * Turns a subtitle file (SRT, ASS/SSA, STL or SCC, by its extension) into a comment file in the
 * form MessageConverter writes: one chat per caption at its start time.
 */
public class Convert {
	private static volatile boolean sCancelled = false;

	/**
	 * Makes a running start stop; it deletes its partial output and throws InterruptedException.
	 */
	public static void cancel() {
		sCancelled = true;
	}

	/**
	 * @param pos 1 puts the comments at the bottom (shita), anything else lets them flow
	 */
	public static void start(String source, String output, int pos) throws Exception {
		File outputFile = new File(output);
		Writer writer = null;
		boolean writing = false;
		try {
			TimedTextObject tto;
			InputStream is = new FileInputStream(source);
			try {
				tto = getFormat(source).parseFile(new File(source).getName(), is);
			} finally {
				is.close();
			}
			if (tto.captions.isEmpty()) {
				throw new IOException("no caption in " + source);
			}
			checkCancelled();

			String mail = (pos == 1) ? "shita" : "";
			writing = true;
			writer = new FileWriter(outputFile);
			writer.write("<packet>\n");
			int no = 1;
			for (Map.Entry<Integer, Caption> entry : tto.captions.entrySet()) {
				checkCancelled();
				String text = entry.getValue().content.replaceAll("(?i)<br\\s*/?>", "\n").trim();
				writer.write("<chat mail=\"" + mail + "\" vpos=\"" + (entry.getKey() / 10)
						+ "\" date=\"" + System.currentTimeMillis() + "\" no=\"" + no
						+ "\" user_id=\"\">" + TextUtils.htmlEncode(text) + "</chat>\n");
				no++;
			}
			writer.write("</packet>");
			writer.close();
			writer = null;
			checkCancelled();
		} catch (Exception e) {
			if (writer != null) {
				writer.close();
			}
			// Only what this run wrote goes; a file it never reached stays.
			if (writing) {
				outputFile.delete();
			}
			throw e;
		} finally {
			sCancelled = false;
		}
	}

	private static void checkCancelled() throws InterruptedException {
		if (sCancelled) {
			throw new InterruptedException("subtitle conversion cancelled");
		}
	}

	private static TimedTextFileFormat getFormat(String source) throws IOException {
		String ext = source.substring(source.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		if (ext.equals("srt")) {
			return new FormatSRT();
		} else if (ext.equals("ass") || ext.equals("ssa")) {
			return new FormatASS();
		} else if (ext.equals("stl")) {
			return new FormatSTL();
		} else if (ext.equals("scc")) {
			return new FormatSCC();
		}
		throw new IOException("unknown subtitle format: " + source);
	}
}
