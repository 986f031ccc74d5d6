package com.dalnonix.commentconverter.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.dalnonix.commentconverter.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Helpers shared by the screens and loaders.
 */
@SuppressWarnings("deprecation")
public abstract class Util {
	private static final int HTTP_TIMEOUT_MS = 30 * 1000;
	private static final Pattern LAWN_MOWERS = Pattern.compile("[wWｗＷ]{2,}");
	private static final Pattern NUMERIC_REFERENCE = Pattern.compile("&#(?:([0-9]{1,7})|[xX]([0-9a-fA-F]{1,6}));");

	public static void showErrorDialog(Activity activity, int messageId, boolean finish) {
		showErrorDialog(activity, activity.getString(messageId), finish);
	}

	/**
	 * An alert with the message and an OK button; with finish, OK also closes the activity.
	 */
	public static void showErrorDialog(final Activity activity, String message, final boolean finish) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.error);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (finish) {
					activity.finish();
				}
			}
		});
		builder.show();
	}

	public static DefaultHttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT_MS);
		return new DefaultHttpClient(params);
	}

	/**
	 * Undoes the escapes of XML text; &amp;amp; goes last, so "&amp;amp;lt;" gives "&amp;lt;".
	 */
	public static String convertHtmlEscapedCharacter(String str) {
		if (str == null) {
			return null;
		}
		str = str.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'");
		Matcher m = NUMERIC_REFERENCE.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int code = (m.group(1) != null) ? Integer.parseInt(m.group(1)) : Integer.parseInt(m.group(2), 16);
			// A reference to no character stays as it is.
			String character = Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(character));
		}
		m.appendTail(sb);
		return sb.toString().replace("&amp;", "&");
	}

	/**
	 * Each run of two or more w (half or full width, either case) becomes replacement.
	 */
	public static String lawnMowers(String str, String replacement) {
		if (str == null) {
			return null;
		}
		return LAWN_MOWERS.matcher(str).replaceAll(
				Matcher.quoteReplacement(replacement == null ? "" : replacement));
	}

	/** A base-36 number: "z" is 35. */
	public static long str36ToLong(String str) {
		if (TextUtils.isEmpty(str)) {
			return 0;
		}
		return Long.parseLong(str.trim(), 36);
	}

	/**
	 * Writes value over the end of format: ("#ff000000", "ff0000") gives "#ffff0000".
	 */
	public static String StringFormat(String format, String value) {
		if (value.length() >= format.length()) {
			return value;
		}
		return format.substring(0, format.length() - value.length()) + value;
	}
}
