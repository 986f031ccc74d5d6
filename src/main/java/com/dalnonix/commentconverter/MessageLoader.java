/*
 * Loads a video's comments from an HTTP endpoint or a local file and turns them into a Vector of
 * MessageChat, dropping comments by NG id, NG word, NG command, score level and text length.
 * Setters run first: setUrl fixes the comment type, and setGroupInfos builds the query onto that
 * URL, so the movie id and limit must already be set. createRequest or readLocalXml supplies the
 * input, and readAndCreateData decodes it and hands it to createDataFromXml. That method runs
 * parse, which reads a line format for MOMOIRO and pull-parses XML for the rest, then caches the
 * server copy with the movie id embedded and sorts the chats by vpos. parse overwrites mChats,
 * mLastRes, mMovieId, mTicket and mLastCommentNo, which callers read afterwards.
 */
package com.dalnonix.commentconverter;

import android.text.TextUtils;
import android.util.Xml;

import com.dalnonix.commentconverter.util.CommentViewArrayItem;
import com.dalnonix.commentconverter.util.FileUtil;
import com.dalnonix.commentconverter.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageLoader extends HttpXmlLoader implements
		MessageLoaderInterface {

	/**
	 * Accepted comments. parse replaces this with a new Vector on every run, and clearChats sets
	 * it back to null.
	 */
	private Vector<MessageChat> mChats;
	private String mUrl;
	/**
	 * Before setGroupInfos this is the limit written into the URL. parse resets it to 0 and counts
	 * accepted comments, so afterwards it equals the list size.
	 */
	private int mLastRes;
	/**
	 * Decides whether share-NG comments are removed and whether user numbers are mapped back to
	 * ids. FILER on NORMAL or DALNONIX also stops parsing after the first accepted comment.
	 */
	private int mCommentGetFrom = COMMENT_GET_FROM_PLAYER;
	private int mCommentGetTo;
	private List<MessageInfoLoaderInterface.GroupInfo> mGroupInfos;
	private String mPostData = null;
	private boolean mDisableCommand = false;
	/**
	 * Cap on accepted comments. Both parse paths stop once mLastRes reaches it.
	 */
	private int mMaxLastRes = 50000;
	/**
	 * Text of this length or longer is dropped, unless mNgWordLengthAA is on and the text holds a
	 * newline. With 30, a 29-character comment is kept and a 30-character single-line one is
	 * dropped.
	 */
	private int mNgWordLength = 30;
	private boolean mNgWordLengthAA = true;
	private boolean mShareNg = false;
	private int mShareNgIdThreshold = 0;
	private int mShareNgWordThreshold = 0;
	private int mShareNgLevel = 0;
	private boolean mLawnMowersEnable = false;
	private String mLawnMowersString = null;
	private EventListener mEventListener = null;

	private String mMovieId;
	private String mTicket;
	private int mLastCommentNo;

	/**
	 * Set by setUrl and switched to DALNONIX by parse when a "base" tag appears. It picks the
	 * parse path, the cache form and which share-NG rule applies.
	 */
	private int mCommnetType;

	private String mCacheXmlPath;

	private NgIdRegistry mNgIdRegistry;
	private NgWordRegistry mNgWordRegistry;
	private NgCommandRegistry mNgCommandRegistry;
	/**
	 * Per-user score totals and counts, filled only while parsing DALNONIX with mShareNg on. The
	 * XML path nulls it at the end, so isShareNg sees it only during a parse.
	 */
	private List<MessageInfoLoaderInterface.NgUserInfo> mNgUserInfos;

	/**
	 * Adds up groupId over the first 10 entries of mGroupInfos that are enabled with a positive
	 * last_res, then multiplies by 1367 and takes the remainder by 211. For groups 3 and 5: 8 *
	 * 1367 = 10936, and 10936 % 211 = 175.
	 */
	private long getGroupKey(List<MessageInfoLoaderInterface.GroupInfo> sGroups) {
		final int commentkey = 1367;
		final int max_group = 10;
		final int mod = 211;
		long groups = 0;
		int cnt = 0;

		for (MessageInfoLoaderInterface.GroupInfo info : mGroupInfos) {
			if (info.enable == false || info.last_res <= 0)
				continue;

			groups += info.groupId;

			++cnt;
			if (cnt >= max_group)
				break;
		}

		groups *= commentkey;
		groups = groups % mod;

		return groups;
	}

	@Override
	public void setChats(Vector<MessageChat> chats) {
		mChats = chats;
	}

	@Override
	public Vector<MessageChat> getChats() {
		return mChats;
	}

	@Override
	public int getChatsSize() {
		return (mChats == null) ? 0 : mChats.size();
	}

	@Override
	public void clearChats() {
		// The Vector is emptied before the field is nulled, so any caller still holding it from
		// getChats also sees it empty.
		if (mChats != null) {
			mChats.clear();
			mChats = null;
		}
	}

	@Override
	public void setUrl(String url) {
		mUrl = url;
		// The order matters: exact prefixes come first, and nicovideo is matched anywhere in the
		// URL. parse may later switch the type to DALNONIX when it meets a "base" tag.
		if (mUrl.startsWith("https://www.nosub.tv/"))
			mCommnetType = COMMENT_TYPE_NOSUB;
		else if (mUrl.startsWith("http://comment.saymove.org/"))
			mCommnetType = COMMENT_TYPE_SAYMOVE;
		else if (mUrl.startsWith("http://comment.momovideo.net/"))
			mCommnetType = COMMENT_TYPE_MOMOIRO;
		else if (mUrl.contains("nicovideo.jp/"))
			mCommnetType = COMMENT_TYPE_NICO;
		else
			mCommnetType = COMMENT_TYPE_NORMAL;
	}

	@Override
	public int getLastRes() {
		return mLastRes;
	}

	@Override
	public void setLastRes(int lastRes) {
		mLastRes = lastRes;
	}

	@Override
	public String getMovieId() {
		return mMovieId;
	}

	@Override
	public void setMovieId(String movieId) {
		mMovieId = movieId;
	}

	@Override
	public int getLastCommentNo() {
		return mLastCommentNo;
	}

	@Override
	public void setLastCommentNo(int lastCommentNo) {
		mLastCommentNo = lastCommentNo;
	}

	@Override
	public String getTicket() {
		return mTicket;
	}

	@Override
	public void setTicket(String ticket) {
		mTicket = ticket;
	}

	@Override
	public void setCacheXmlPath(String cacheXmlPath) {
		mCacheXmlPath = cacheXmlPath;
	}

	@Override
	public void setGroupInfos(List<MessageInfoLoaderInterface.GroupInfo> groupInfos) {
		mGroupInfos = groupInfos;

		// URLを生成する
		boolean firstFlg = true;
		int cnt = 0;

		// Appends to whatever mUrl holds, so setUrl, setMovieId and setLastRes must come first,
		// and each call appends again. A null list leaves the URL unchanged. For movie 123, limit
		// 500 and groups 3 and 5 this adds
		// "?mode=comment&id=123&limit=500&key=175&group_id=3,5&start=0&ver=20100220".
		if (mGroupInfos != null) {
			mUrl += "?mode=comment&id=";
			mUrl += mMovieId;
			mUrl += "&limit=";
			mUrl += mLastRes;

			mUrl += "&key=";
			mUrl += getGroupKey(mGroupInfos);

			mUrl += "&group_id=";

			// Uses the same filter and the same cap of 10 as getGroupKey, so the key and the
			// group_id list cover the same groups.
			for (MessageInfoLoaderInterface.GroupInfo info : mGroupInfos) {
				if (info.enable == false || info.last_res <= 0)
					continue;

				if (firstFlg) {
					firstFlg = false;
				} else {
					mUrl += ",";
				}

				mUrl += info.groupId;

				++cnt;
				if (cnt >= 10)
					break;
			}

			mUrl += "&start=0&ver=20100220";
		}
	}

	@Override
	public void setPostaData(String data) {
		mPostData = data;
	}

	@Override
	public int getCommentType() {
		return mCommnetType;
	}

	@Override
	public int getCommentGetTo() {
		return mCommentGetTo;
	}

	@Override
	public void setCommentGetTo(int getTo) {
		mCommentGetTo = getTo;
	}

	@Override
	public void setCommentGetFrom(int getFrom) {
		mCommentGetFrom = getFrom;
	}

	@Override
	public NgIdRegistry getNgIdRegistry() {
		return mNgIdRegistry;
	}

	@Override
	public void setNgIdRegistry(NgIdRegistry ngIdRegistry) {
		mNgIdRegistry = ngIdRegistry;

	}

	@Override
	public NgWordRegistry getNgWordRegistry() {
		return mNgWordRegistry;
	}

	@Override
	public void setNgWordRegistry(NgWordRegistry ngWordRegistry) {
		mNgWordRegistry = ngWordRegistry;
	}

	@Override
	public NgCommandRegistry getNgCommandRegistry() {
		return mNgCommandRegistry;
	}

	@Override
	public void setNgCommandRegistry(NgCommandRegistry ngCommandRegistry) {
		mNgCommandRegistry = ngCommandRegistry;
	}

	@Override
	public void setDisableCommand(boolean disable) {
		mDisableCommand = disable;
	}

	@Override
	public void setMaxLastRes(int maxRes) {
		mMaxLastRes = maxRes;
	}

	@Override
	public void setNgWordLength(int length) {
		mNgWordLength = length;
	}

	@Override
	public void setNgWordLengthAA(boolean enable) {
		mNgWordLengthAA = enable;
	}

	@Override
	public void setShareNg(boolean enable) {
		mShareNg = enable;
	}

	@Override
	public void setShareNgIdThreshold(int threshold) {
		mShareNgIdThreshold = threshold;
	}

	@Override
	public void setShareNgWordThreshold(int threshold) {
		mShareNgWordThreshold = threshold;
	}

	@Override
	public void setShareNgLevel(int level) {
		mShareNgLevel = level;
	}

	@Override
	public void setLawnMowersEnable(boolean enable) {
		mLawnMowersEnable = enable;
	}

	@Override
	public void setLawnMowersString(String str) {
		mLawnMowersString = str;
	}

	/** Returns false when the body could not be read to its end. */
	private boolean parse(String body) {
		// State is reset before any early return, so an empty body gives an empty list with
		// mLastRes at 0 and a true result.
		mChats = new Vector<MessageChat>(0);
		mLastRes = 0;

		if (mNgUserInfos == null) {
			mNgUserInfos = new ArrayList<MessageInfoLoaderInterface.NgUserInfo>();
		} else {
			mNgUserInfos.clear();
		}

		if (TextUtils.isEmpty(body))
			return true;
		// A leading byte-order mark is removed so that the header line or the first tag still
		// matches at position 0.
		if (body.charAt(0) == '\uFEFF')
			body = body.substring(1);

		// Line format: each newline-ended line splits on "<>" into user id [0], seconds [2], text
		// [3] and optional commands [4]. Seconds are scaled to vpos, so "12" becomes 1200. A
		// non-numeric seconds field throws, and the catch below makes the whole parse return
		// false.
		if (mCommnetType == COMMENT_TYPE_MOMOIRO
				|| body.startsWith("<movie_id_momoiro>")) {
			int pos = 0;
			try {
				while (!mIsFinish) {
					int endPos = body.indexOf("\n", pos);
					if (endPos <= 0)
						break;
					String dataStr = body.substring(pos, endPos);
					dataStr = dataStr.trim();

					if (pos == 0 && dataStr.startsWith("<movie_id_momoiro>")) {
						dataStr = dataStr.replace("<movie_id_momoiro>", "");
						dataStr = dataStr.replace("</movie_id_momoiro>", "");
						if (TextUtils.isDigitsOnly(dataStr))
							mMovieId = dataStr;
					} else {
						String array[] = dataStr.split("<>");

						if (array.length >= 4) {
							String userId = array[0];
							int vpos = Integer.parseInt(array[2]) * 100;
							String text = array[3].trim();
							String commands = "";
							if (array.length >= 5
									&& mDisableCommand == false) {
								commands = array[4];
							}

							if (TextUtils.isEmpty(text)) {
								pos = endPos + 1;
								continue;
							}

							// This format carries no group, number, date or score, so all of them
							// are 0.
							MessageChat data = createMessageChat(0, commands,
									vpos, 0, 0, userId, 0);

							text = Util.convertHtmlEscapedCharacter(text);
							if (mLawnMowersEnable) {
								text = Util
										.lawnMowers(text, mLawnMowersString);
							}
							data.setText(text);

							if (isNgId(userId)) {
								pos = endPos + 1;
								continue;
							}

							// As in the XML form, an NG word drops the comment.
							if (isNgWord(data.getText())) {
								// With auto-add on, the author of an NG-word comment joins the NG
								// id registry. The registry is saved on each new id, and ids
								// already present are skipped.
								if (mNgIdRegistry.getAutoAdd()) {
									if (mNgIdRegistry
											.checkDuplicateData(userId) == false) {
										mNgIdRegistry.addData(userId);
										mNgIdRegistry.save();
									}
								}
								pos = endPos + 1;
								continue;
							}

							if (isNgCommand(commands)) {
								pos = endPos + 1;
								continue;
							}

							if (data.getText().length() < mNgWordLength) {
								mChats.add(data);
								mLastRes++;

								if (mLastRes >= mMaxLastRes) {
									break;
								}
							} else if (mNgWordLengthAA) {
								// Over-length text survives only if it spans several lines.
								Pattern p = Pattern.compile("\n");
								Matcher m = p.matcher(data.getText());
								if (m.find()) {
									mChats.add(data);
									mLastRes++;

									if (mLastRes >= mMaxLastRes) {
										break;
									}
								}
							}
						}
					}
					pos = endPos + 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		// Maps a comment's user number (the n attribute) to its real id (the u attribute), read
		// from the "<d>" entries.
		HashMap<String, String> userIds = new HashMap<String, String>();

		XmlPullParser parser = Xml.newPullParser();
		StringReader sw = null;
		try {
			// Puts a space between a closing quote and a glued-on u= attribute so the pull parser
			// accepts the tag.
			body = body.replace("\"u=\"", "\" u=\"");

			// The "<d>" entries come after the comments. This first pass reads from the first "<d
			// n=" onward, with a "<packet>" prefix to give them a root element. It runs only when
			// the index is above 0.
			int userListIndex = body.indexOf("<d n=");
			if (userListIndex > 0) {
				String body_user = "<packet>" + body.substring(userListIndex);

				sw = new StringReader(body_user);
				parser.setInput(sw);

				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT && !mIsFinish) {
					switch (eventType) {
					case XmlPullParser.START_TAG: {
						String tagName = parser.getName();
						if ("d".equals(tagName)) {
							String no = parser.getAttributeValue(null, "n");
							String userId = parser.getAttributeValue(null, "u");
							userIds.put(no, userId);
						}
						break;
					}
					case XmlPullParser.TEXT:
						break;
					default:
					}

					eventType = parser.next();
				}
				sw.close();
			}

			sw = new StringReader(body);

			// XmlPullParser の設定
			parser.setInput(sw);

			long baseDate = 0;
			int vpos = 0;
			String userId = "";
			String tagName = null;
			MessageChat data = null;

			// XMLの読み込みループ
			int eventType = parser.getEventType();
			boolean exit = false;
			while (eventType != XmlPullParser.END_DOCUMENT && !mIsFinish) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tagName = parser.getName();
					// A "base" tag marks DALNONIX. Its d attribute is the base date in base 36, and
					// each "c" date is taken as an offset back from it.
					if ("base".equals(tagName)) {
						mCommnetType = COMMENT_TYPE_DALNONIX;

						baseDate = Util.str36ToLong(parser.getAttributeValue(
								null, "d"));
					} else if ("c".equals(tagName)) {
						// The p attribute holds comma-separated base-36 fields: vpos, date offset,
						// number, user, score (decimal), group (quotes removed) and optional
						// commands. With base "a" (10) and offset "3", the date is 7. Entries with
						// fewer than 6 fields create no chat.
						String value = parser.getAttributeValue(null, "p");
						if (value != null) {
							String array[] = value.split(",");
							if (array.length >= 6) {
								vpos = (int) Util.str36ToLong(array[0]);

								long date = baseDate
										- Util.str36ToLong(array[1]);

								int no = (int) Util.str36ToLong(array[2]);

								userId = array[3];
								int score = Integer.parseInt(array[4]);
								int groupId = (int) Util
										.str36ToLong(array[5].replace("'", ""));

								String commands = "";
								if (array.length >= 7
										&& mDisableCommand == false) {
									commands = array[6].replace("'", "");
								}

								data = createMessageChat(groupId, commands,
										vpos, no, date, userId, score);

								if (mShareNg) {
									createNgUserInfo(userId, score);
								}
							}
						}
					} else if ("chat".equals(tagName)) {
						// A missing or non-numeric vpos throws, which ends the parse with false.
						// Number and score default to 0. Each parsed number is stored in
						// mLastCommentNo, so after the loop it holds the last one read.
						vpos = Integer.parseInt(parser.getAttributeValue(null,
								"vpos"));
						long date = 0;
						int no = 0;
						try {
							no = Integer.parseInt(parser.getAttributeValue(
									null, "no"));
							mLastCommentNo = no;
						} catch (Exception e) {

						}
						userId = parser.getAttributeValue(null, "user_id");
						if (TextUtils.isEmpty(userId)) {
							userId = parser.getAttributeValue(null, "id");
							if (userId == null)
								userId = "";
						}
						int score = 0;
						try {
							score = Integer.parseInt(parser.getAttributeValue(
									null, "score"));
						} catch (Exception e) {
						}
						int groupId = 0;
						String commands = "";
						if (mDisableCommand == false) {
							commands = parser.getAttributeValue(null, "mail");
						}

						data = createMessageChat(groupId, commands, vpos, no,
								date, userId, score);
					} else if ("d".equals(tagName)) {
						// The first "<d>" tag ends the comment pass, because the user map was
						// already read in the first pass.
						exit = true;
						break;
					} else if ("message".equals(tagName)) {
						// vpos comes from the last playTime text seen. fontsize is compared as a
						// string against "25" and gives big or small. color is read as a decimal,
						// turned into hex and formatted, and plain white adds no command. mode 2
						// gives ue and mode 4 gives shita.
						long date = 0;
						int score = 0;
						int no = 0;
						userId = "";
						int groupId = 0;
						String commands = "";
						if (mDisableCommand == false) {
							String attr = parser.getAttributeValue(null,
									"fontsize");
							if (!TextUtils.isEmpty(attr)) {
								if (attr.compareTo("25") > 0) {
									commands = "big ";
								} else if (attr.compareTo("25") < 0) {
									commands = "small ";
								}
							}
							attr = parser.getAttributeValue(null, "color");
							if (!TextUtils.isEmpty(attr)) {
								String color = Long.toHexString(Long
										.parseLong(attr));
								color = Util.StringFormat("#ff000000", color);
								if (!color.equals("#ffffffff")) {
									commands += color;
									commands += " ";
								}
							}
							attr = parser.getAttributeValue(null, "mode");
							if (!TextUtils.isEmpty(attr)) {
								if (!attr.equals("1")) {
									if (attr.equals("2")) {
										commands += "ue ";
									} else if (attr.equals("4")) {
										commands += "shita ";
									}
								}
							}
						}

						data = createMessageChat(groupId, commands, vpos, no,
								date, userId, score);
					} else if ("view_counter".equals(tagName)) {
						String movieId = parser.getAttributeValue(null, "id");
						if (!TextUtils.isEmpty(movieId)
								&& TextUtils.isDigitsOnly(movieId))
							mMovieId = movieId;
					} else if ("thread".equals(tagName)) {
						try {
							mTicket = parser.getAttributeValue(null, "ticket");
						} catch (Exception e) {

						}
					}

					break;
				case XmlPullParser.TEXT:
					String str = parser.getText();

					// Text goes to the chat built at the latest start tag. tagName is cleared at
					// every end tag, so text after a closing tag is ignored.
					if (tagName != null) {
						if ("c".equals(tagName) || "chat".equals(tagName)
								|| "message".equals(tagName)) {
							assert (data != null);

							str = Util.convertHtmlEscapedCharacter(str);

							if (mLawnMowersEnable) {
								str = Util.lawnMowers(str, mLawnMowersString);
							}

							data.setText(str);
						} else if ("movie_id".equals(tagName)
								|| "movie_id_nosub".equals(tagName)
								|| "movie_id_momoiro".equals(tagName)
								|| "movie_id_nico".equals(tagName)) {
							mMovieId = str;
						} else if ("ticket".equals(tagName)) {
							mTicket = str;
						} else if ("playTime".equals(tagName)) {
							// The decimal is truncated, so "12.7" gives vpos 1200 for the message
							// tags that follow.
							int playTime = (int) Double.parseDouble(str);
							vpos = playTime * 100;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					tagName = parser.getName();
					// Chats with empty text are dropped. Filters run in order: NG id, NG word
					// (with auto-add), NG command, score level, then length.
					if (("c".equals(tagName) || "chat".equals(tagName)
							|| "message".equals(tagName)) && data != null
							&& !TextUtils.isEmpty(data.getText())) {

						// The number is mapped to a real id only for the NG checks. The chat keeps
						// its number until the pass after the loop.
						userId = getUserId(userIds, data.getUserId());

						if (!isNgId(userId)) {
							if (isNgWord(data.getText())) {
								if (mNgIdRegistry.getAutoAdd()) {
									if (mNgIdRegistry
											.checkDuplicateData(userId) == false) {
										mNgIdRegistry.addData(userId);
										mNgIdRegistry.save();
									}
								}
							} else if (!isNgCommand(data.getMail())
									&& !isShareNgLevel(data.getScore())) {
								if (data.getText().length() < mNgWordLength) {
									mChats.add(data);
									mLastRes++;

									if (mLastRes >= mMaxLastRes) {
										exit = true;
									}

									// From the filer on NORMAL and DALNONIX, only the first
									// accepted comment is taken.
									if (mCommentGetFrom == COMMENT_GET_FROM_FILER
											&& (mCommnetType == COMMENT_TYPE_NORMAL || mCommnetType == COMMENT_TYPE_DALNONIX)) {
										exit = true;
									}
								} else if (mNgWordLengthAA) {
									Pattern p = Pattern.compile("\n");
									Matcher m = p.matcher(data.getText());
									if (m.find()) {
										mChats.add(data);
										mLastRes++;

										if (mLastRes >= mMaxLastRes) {
											exit = true;
										}

										if (mCommentGetFrom == COMMENT_GET_FROM_FILER
												&& (mCommnetType == COMMENT_TYPE_NORMAL
														|| mCommnetType == COMMENT_TYPE_DALNONIX)) {
											exit = true;
										}
									}
								}
							}
						}
						// Clearing data stops a later closing tag from adding the same chat again.
						data = null;
					}
					tagName = null;
					break;
				default:
				}

				// exit is checked before next(), so the parser does not move past the tag that
				// ended the pass.
				if (exit)
					break;

				eventType = parser.next();
			}

			// Share-NG filtering runs only after all comments are collected, because per-user
			// averages need every score. The viewer keeps flagged comments, which then carry their NG
			// type.
			for (Iterator<MessageChat> it = mChats.iterator(); it.hasNext();) {
				if (mIsFinish) {
					break;
				}
				MessageChat chat = it.next();
				if (isShareNg(chat) && mCommentGetFrom != COMMENT_GET_FROM_VIEWER) {
					it.remove();
				} else if (mCommentGetFrom == COMMENT_GET_FROM_PLAYER || mCommentGetFrom == COMMENT_GET_FROM_VIEWER) {
					// Only PLAYER and VIEWER get the real user id written back, so other modes
					// keep the user number from the XML.
					userId = getUserId(userIds, chat.getUserId());
					chat.setUserId(userId);
				}

			}

			sw.close();
			mNgUserInfos.clear();
			mNgUserInfos = null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns the mapped id when the map has one, or else the input unchanged. With the map {"5":
	 * "abc"}, "5" gives "abc" and "7" gives "7".
	 */
	protected String getUserId(HashMap<String, String> userIds, String no) {
		String userId = no;
		if (!userIds.isEmpty()) {
			if (userIds.containsKey(no)) {
				userId = userIds.get(no);
			}
		}
		return userId;
	}

	private boolean isNgId(String userId) {
		boolean ub_ng = false;
		// Needs an exact match, and an empty or null id never matches.
		if (!TextUtils.isEmpty(userId) && mNgIdRegistry != null) {
			List<String> ngIds = mNgIdRegistry.getList();
			for (String ngId : ngIds) {
				if (userId.equals(ngId)) {

					ub_ng = true;
					break;
				}
			}
		}
		return ub_ng;
	}

	private boolean isNgWord(String str) {
		boolean ub_ng = false;
		// Matches a registry word anywhere in the text, so "ab" flags "xaby".
		if (!TextUtils.isEmpty(str) && mNgWordRegistry != null) {
			List<String> ngWords = mNgWordRegistry.getList();
			for (String ngWord : ngWords) {
				if (str.contains(ngWord)) {

					ub_ng = true;
					break;
				}
			}
		}
		return ub_ng;
	}

	private boolean isNgCommand(String str) {
		boolean ub_ng = false;
		if (!TextUtils.isEmpty(str) && mNgCommandRegistry != null) {
			List<String> ngCommands = mNgCommandRegistry.getList();
			for (String ngCommand : ngCommands) {
				// Only the commands are lowercased, and registry entries are compared as stored.
				if (str.toLowerCase().contains(ngCommand)) {

					ub_ng = true;
					break;
				}
				
			}
		}

		return ub_ng;
	}

	private boolean isShareNgLevel(int score) {
		boolean result = false;
		// Score levels apply to every type except DALNONIX, which uses isShareNg instead.
		if (mCommnetType == COMMENT_TYPE_DALNONIX) {
			return result;
		}
		// Levels 1 to 4 lower the threshold step by step, and any other level flags nothing. A
		// score of -5000 is flagged at levels 2, 3 and 4 but not at level 1.
		switch (mShareNgLevel) {
		case 1:
			if (score <= -10000) {
				result = true;
			}
			break;
		case 2:
			if (score <= -4800) {
				result = true;
			}
			break;
		case 3:
			if (score <= -1000) {
				result = true;
			}
			break;
		case 4:
			if (score <= -1) {
				result = true;
			}
			break;
		}

		return result;
	}

	/**
	 * Applies only to DALNONIX while the per-user list exists. An average is total / count, e.g.
	 * 12 / 3 = 4, and it flags NG_TYPE_SHARE_ID when the average is at or above the id threshold.
	 * NG_TYPE_SHARE_COMMENT flags a single comment's score.
	 */
	boolean isShareNg(MessageChat chat) {
		boolean result = false;
		if (mCommnetType != COMMENT_TYPE_DALNONIX) {
			return result;
		}
		if (mShareNg == false || mNgUserInfos == null) {
			return result;
		}
		// A threshold of 0 or less turns that check off. The id check returns first, so a comment
		// that meets both thresholds is tagged SHARE_ID.
		if (mShareNgIdThreshold > 0) {
			for (MessageInfoLoaderInterface.NgUserInfo item : mNgUserInfos) {
				if (item.userId.equals(chat.getUserId())) {
					// The float cast keeps the fraction, so a total of 7 over 2 comments averages
					// 3.5, not 3.
					if (((float) item.score / item.count) >= mShareNgIdThreshold) {
						chat.setNgType(CommentViewArrayItem.NG_TYPE_SHARE_ID);
						result = true;
						return result;
					}
				}
			}
		}
		if (mShareNgWordThreshold > 0) {
			if (chat.getScore() >= mShareNgWordThreshold) {
				chat.setNgType(CommentViewArrayItem.NG_TYPE_SHARE_COMMENT);
				result = true;
			}
		}
		return result;
	}

	@Override
	protected HttpUriRequest createRequest() {
		HttpUriRequest req = null;
		// No post data means a GET, otherwise a POST. A URL that does not start with "http" builds
		// no request here.
		if (mUrl.startsWith("http") || mUrl.startsWith("https")) {
			if (TextUtils.isEmpty(mPostData)) {
				req = new HttpGet(mUrl);
			} else {
				req = new HttpPost(mUrl);
			}
			req.setHeader(
					"User-Agent",
					"Mozilla/5.0 (Windows NT 5.1; rv:30.0) Gecko/20100101 Firefox/32.0");
			req.addHeader("Accept-Language", "ja-JP");
			req.addHeader("Connection", "keep-alive");
		}

		if (!TextUtils.isEmpty(mPostData)) {
			StringEntity se = null;
			try {
				se = new StringEntity(mPostData, "UTF-8");
				// nicovideo takes its post body as XML, and every other host takes it as a form.
				if (mUrl.contains("nicovideo.jp")) {
					se.setContentType("text/xml");
				} else {
					se.setContentType("application/x-www-form-urlencoded");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// An encoding failure returns null instead of a request.
				return null;
			}
			((HttpPost) req).setEntity(se);
			// The post data is cleared once attached, so the next request from this loader is a
			// GET unless new data is set.
			mPostData = "";
		}

		return req;
	}

	@Override
	protected InputStream readLocalXml() throws FileNotFoundException {
		if (mUrl.startsWith("file://")) {
			mUrl = mUrl.replace("file://", "");
			try {
				mUrl = URLDecoder.decode(mUrl, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return new FileInputStream(mUrl);
	}

	@Override
	protected void writeLocalXml(String cachePath, String xml) {
		// The cache file is written, then marked for deletion when the JVM exits. An IOException
		// is only printed.
		try {
			FileUtil.writeFile(cachePath, xml);

			File workFile = new File(cachePath);
			workFile.deleteOnExit();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected boolean createDataFromXml(String body) {
		if (!parse(body)) {
			return false;
		}

		// An empty result skips caching and sorting and still counts as success.
		if (mChats == null || mChats.size() <= 0) {
			return true;
		}

		// The movie id is embedded in the cached copy so that parse can restore mMovieId when the
		// file is read back. For MOMOIRO it is a header line that parse accepts only at position 0.
		if (mCommentGetTo == COMMENT_GET_TO_SERVER) {
			// SAYMOVE gets no embedded id. NOSUB, NICO and the other XML types insert it after the
			// first <information> or <packet> tag, which String.replace does for every match.
			if (mCommnetType == COMMENT_TYPE_NOSUB) {
				body = body.replace("<information>",
						"<information><movie_id_nosub>" + mMovieId
								+ "</movie_id_nosub>");
			} else if (mCommnetType == COMMENT_TYPE_SAYMOVE) {
				// 動画IDは埋め込まない
			} else if (mCommnetType == COMMENT_TYPE_MOMOIRO) {
				String tmp = "<movie_id_momoiro>";
				tmp += mMovieId;
				tmp += "</movie_id_momoiro>";
				tmp += "\r\n";
				body = tmp + body;
			} else if (mCommnetType == COMMENT_TYPE_NICO) {
				body = body.replace("<packet>", "<packet><movie_id_nico>"
						+ mMovieId + "</movie_id_nico>");
			} else {
				body = body.replace("<packet>", "<packet><movie_id>" + mMovieId
						+ "</movie_id>");
			}

			// ベースXMLを保存
			writeLocalXml(mCacheXmlPath, body);
		}

		// A failed sort is ignored, so the chats stay in parse order.
		try {
			// コメントをvpos順にソートする
			Collections.sort(mChats, MessageChat.getVposComparator());
		} catch (Exception e) {

		}

		return true;
	}

	@Override
	protected void dispatchOnFinished() {
		if (mEventListener != null) {
			mEventListener.onFinished(this);
		}
	}

	@Override
	protected void dispatchOnOccurredError(String error) {
		if (mEventListener != null) {
			mEventListener.onOccurredError(this, error);
		}
	}

	@Override
	protected boolean readAndCreateData(InputStream is) throws IOException {
		// Decodes the whole stream into one string first, because parse needs the full body for
		// its two passes.
		String body = readEntityAndDecode(is);

		return createDataFromXml(body);
	}

	@Override
	protected String getXmlParseErrorString() {
		return "Comment XML parse failed";
	}

	/**
	 * Both parse paths build every chat through this method, so overriding it changes the type for
	 * all of them.
	 */
	protected MessageChat createMessageChat(int groupId, String commands,
			int vpos, int no, long date, String userId, int score) {
		return new MessageChat(groupId, commands, vpos, no, date, userId, score);
	}

	/**
	 * Only call this while mNgUserInfos exists, which means during a parse. Zero scores are
	 * neither totalled nor counted. Scores -100 and -200 for one user give total -300, count 2 and
	 * an average of -150.
	 */
	protected void createNgUserInfo(String userId, int score) {
		boolean setFlg;
		if (score != 0) {
			setFlg = false;
			for (MessageInfoLoaderInterface.NgUserInfo item : mNgUserInfos) {
				if (item.userId.equals(userId)) {
					item.score += score;
					item.count += 1;
					setFlg = true;
					break;
				}
			}
			if (!setFlg) {
				MessageInfoLoaderInterface.NgUserInfo info = new MessageInfoLoaderInterface.NgUserInfo();
				info.userId = userId;
				info.score = score;
				info.count = 1;
				mNgUserInfos.add(info);
			}
		}
	}

	@Override
	public void setEventListener(EventListener listener) {
		mEventListener = listener;
	}

	@Override
	public void setCookie(CookieStore cookieStore) {
		// Cookies are held by the HttpXmlLoader base, and both methods delegate to it.
		setCookieStore(cookieStore);
	}

	@Override
	public CookieStore getCookie() {
		return getCookieStore();
	}
}
