/*
 * Fetches the comment-group listing for a video, either by HTTP POST of a form body built from a
 * file name or movie ID, or by HTTP GET of a page URL, and turns the response into a list of
 * GroupInfo records plus a total comment count. setUrl picks the comment type from the URL, and
 * createRequest builds the request for that type. Because createRequest calls createXmlForRequest,
 * which may switch the type between file name and movie ID, the type read later by parse comes
 * from that step. readAndCreateData decodes the response and hands it through createDataFromXml to
 * parse, which resets the group list, mLastRes and, per type, the source ID or movie ID.
 */
package com.dalnonix.commentconverter;

import android.text.TextUtils;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * コメント情報の読み出し
 *
 */
public class MessageInfoLoader extends HttpXmlLoader implements MessageInfoLoaderInterface   {

	/**
	 * Null until the first parse; each parse then clears and refills the same list.
	 */
	private List<GroupInfo> mGroupInfos;
	/**
	 * Sum of last_res over enabled groups, or the reply count scraped from a page; getLastRes may
	 * cap it.
	 */
	private int mLastRes;
	/**
	 * Cap applied by getLastRes for the file-name and movie-ID types only.
	 */
	private int mMaxLastRes;
	/**
	 * One of the COMMENT_SHARE_TYPE values; decides which groups parse enables.
	 */
	private int mCommentShare;
	private String mMovieId;
	private String mSourceId;
	private String mFileName;

	private String mUrl;
	/**
	 * Written by setUrl and again by createXmlForRequest, so its value depends on which ran last.
	 */
	private int mCommnetType = COMMENT_TYPE_FILE_NAME;
	private EventListener mEventListener = null;

	public MessageInfoLoader(int maxLastRes, int commentShare) {
		mMaxLastRes = maxLastRes;
		mCommentShare = commentShare;

	}

	@Override
	public void setUrl(String url) {

		mUrl = url;

		// Only this URL prefix selects the page-scraping path; every other URL falls back to the
		// file-name type.
		if(mUrl.startsWith("http://www.nosub.tv/")) {
			mCommnetType = COMMENT_TYPE_NOSUB;
		}
		else {
			mCommnetType = COMMENT_TYPE_FILE_NAME;
		}

	}

	@Override
	public List<GroupInfo> getGroupInfos() {
		return mGroupInfos;
	}
	@Override
	public int getGroupInfosSize() {
		// Needs a parse to have run first, since mGroupInfos starts out null.
		return mGroupInfos.size();
	}

	@Override
	public int getGroupInfosEnableSize() {
		int size = 0;

		for(GroupInfo g : mGroupInfos) {
			if(g.enable)
				size++;
		}

		return size;
	}

	/**
	 * 最初に有効になっているグループのIDを返す
	 *
	 */
	@Override
	public int getGroupId() {
		// Stays 0 when the list is null or no group is enabled.
		int id = 0;
		if(mGroupInfos != null) {

			for(GroupInfo info : mGroupInfos) {
				if(info.enable) {
					id = info.groupId;
					break;
				}
			}


		}
		return id;
	}

	@Override
	//有効なグループのlast_resの合計を返す（ファイル名・動画IDの場合は上限あり）
	public int getLastRes() {

		// Example: mLastRes 1200 with mMaxLastRes 1000 returns 1000 for the file-name type but
		// 1200 for the NOSUB type.
		if(mCommnetType == COMMENT_TYPE_MOVIE_ID || mCommnetType == COMMENT_TYPE_FILE_NAME ) {
			if(mLastRes > mMaxLastRes) {
				return mMaxLastRes;
			}
		}

		return mLastRes;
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
	public String getSourceId() {
		return mSourceId;
	}


	@Override
	public String getFileName() {
		return mFileName;
	}

	@Override
	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	@Override
	public int getCommentType() {
		return mCommnetType;
	}

	@Override
	public int getCommentShare() {
		return mCommentShare;
	}

	@Override
	public void  setCommentShare(int commentShare) {
		mCommentShare = commentShare;
	}

	/**
	 * Resets all results first, so a failed or partial parse leaves only what this call produced.
	 */
	private void parse(String data) {
		if (mGroupInfos == null) {
			mGroupInfos = new ArrayList<GroupInfo>();
		} else {
			mGroupInfos.clear();
		}

		mLastRes = 0;

		if (mCommnetType == COMMENT_TYPE_NOSUB) {
			// 動画IDを独自抜き取り //
			Pattern pattern = Pattern.compile("addVideo\\(.*?\\);");
			Matcher matcher = pattern.matcher(data);
			// Stops at the first addVideo call holding a cid= value; e.g. a match of cid=abc123"
			// leaves mSourceId as abc123.
			while (matcher.find()) {
				pattern = Pattern.compile("cid=.*?\"");
				Matcher matcherId = pattern.matcher(matcher.group());
				if (matcherId.find()) {
					mSourceId = matcherId.group();
					mSourceId = mSourceId.replace("cid=", "");
					mSourceId = mSourceId.replace("\"", "");
					break;
				}
			}

			// コメント数（last_res）を独自抜き取り
			pattern = Pattern
					.compile("<div class=\"reply\">.*?</div>");
			Matcher matcherlastres = pattern.matcher(data);

			if (matcherlastres.find()) {
				// Takes the text between the first reply div tags as the count; only the first
				// such div is read.
				mLastRes = Integer.parseInt(matcherlastres.group()
						.replace(
								"<div class=\"reply\">",
								"")
						.replace(
								"</div>",
								""));

			}

		} else {
			XmlPullParser parser = Xml.newPullParser();
			try {

				/* <commentLink>以降を抜き出す */
				Pattern pattern = Pattern.compile("<commentLink>.*?$", Pattern.DOTALL);
				Matcher m = pattern.matcher(data);
				if (m.find()) {
					data = m.group();
				}

				//属性の前に空白を補う
				data = data
						.replace(
								"last_res",
								" last_res")
						.replace(
								"rate",
								" rate")
						.replace(
								"source",
								" source")
						.replace(
								"official",
								" official");

				StringReader reader = new StringReader(data);

				parser.setInput(reader);

				GroupInfo groupInfo = null;


				while (true) {
					int eventType = parser.next();
					if (eventType == XmlPullParser.END_DOCUMENT) {
						reader.close();
						break;
					}

					switch (eventType) {
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if("movie".equals(tag)) {
							// Updates mMovieId from the response, overwriting any value set
							// through setMovieId.
							mMovieId = parser.getAttributeValue(null, "id");
						}
						else if ("group".equals(tag)) {
							groupInfo = new GroupInfo();
							groupInfo.groupId = Integer.parseInt(parser.getAttributeValue(null, "id"));
							groupInfo.last_res = Integer.parseInt(parser.getAttributeValue(null, "last_res"));
							groupInfo.official = Integer.parseInt(parser.getAttributeValue(null, "official"));
							groupInfo.rate = Integer.parseInt(parser.getAttributeValue(null, "rate"));
							groupInfo.source = Integer.parseInt(parser.getAttributeValue(null, "source"));

							//有効グループ選択
							switch(mCommentShare) {
							case COMMENT_SHARE_TYPE_OFFICIAL_LINK:
								if(groupInfo.official == 1)
									groupInfo.enable = true;
								else
									groupInfo.enable = false;
								break;
							case COMMENT_SHARE_TYPE_USER_LINK:
								if(groupInfo.official == 1 || groupInfo.official == 2)
									groupInfo.enable = true;
								else
									groupInfo.enable = false;
								break;
							case COMMENT_SHARE_TYPE_AUTO_LINK:
							default:
								groupInfo.enable = true;
								break;
							}

							if(groupInfo.enable)
								mLastRes += groupInfo.last_res;
						}
						break;
					case XmlPullParser.END_TAG:
						tag = parser.getName();

						// A group is added only when its end tag arrives, so a parse that stops
						// mid-group keeps the groups finished before it.
						if ("group".equals(tag)) {
							assert groupInfo != null;
							mGroupInfos.add(groupInfo);
							groupInfo = null;
						}
						break;
					}
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return;
	}

	@Override
	protected HttpUriRequest createRequest() {
		HttpUriRequest request;
		// The two POST types send a form body; the NOSUB type is a plain GET of the page.
		if (mCommnetType == COMMENT_TYPE_FILE_NAME || mCommnetType == COMMENT_TYPE_MOVIE_ID) {
			request = new HttpPost(mUrl);
		} else {
			request = new HttpGet(mUrl);
		}
		request.setHeader("User-Agent",
				"Mozilla/5.0 (Windows NT 5.1; rv:30.0) Gecko/20100101 Firefox/32.0");

		request.addHeader("Connection", "keep-alive");
		if (mCommnetType == COMMENT_TYPE_FILE_NAME || mCommnetType == COMMENT_TYPE_MOVIE_ID) {
			HttpEntity entity = null;
			try {

				// This call may change mCommnetType, but only between the two POST types, so the
				// cast below still holds.
				final String xmlStr = createXmlForRequest();
				final StringEntity stringEntity = new StringEntity(xmlStr, "UTF-8");
				// The body is form fields (key=value joined by &), hence this content type.
				stringEntity.setContentType("application/x-www-form-urlencoded");
				entity = stringEntity;


			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();

				// Returning null leaves the caller with no request to send.
				return null;
			}

			((HttpPost) request)
					.setEntity(entity);
		}

		return request;
	}

	@Override
	public InputStream readLocalXml() throws FileNotFoundException {
		return null;
	}

	@Override
	public void writeLocalXml(String cacheXmlPath, String xml) {

	}

	@Override
	protected boolean createDataFromXml(String xml) {
		parse(xml);

		// Reports success even when parse hit an error and stopped.
		return true;
	}


	@Override
	protected void dispatchOnFinished() {
		if (mEventListener != null)
			mEventListener.onFinished(this);
	}

	@Override
	protected void dispatchOnOccurredError(String error) {

		if (mEventListener != null)
			mEventListener.onOccurredError(this, error);

	}

	@Override
	protected boolean readAndCreateData(InputStream in) throws IOException  {

		final String data = readEntityAndDecode(in);
		return createDataFromXml(data);
	}
	@Override
	protected String getXmlParseErrorString() {
		return "Comment XML parse failed";
	}
	/**
	 * Uses the movie ID when one is set, otherwise the file name, and records which of the two it
	 * chose in mCommnetType.
	 */
	protected String createXmlForRequest() {
		StringBuilder builder = new StringBuilder(256);

		if (TextUtils.isEmpty(mMovieId)) {
			String fileName = mFileName;

			// Rewrites either of two encoded marks to %23 so the episode-number checks below see
			// one form.
			if (fileName.contains("%E2%99%AF")) {
				fileName = fileName.replace("%E2%99%AF", "%23");
			} else if (fileName.contains("%EF%BC%83")) {
				fileName = fileName.replace("%EF%BC%83", "%23");
			}

			Pattern pattern = Pattern.compile("%23[0-9]|%91%E6[0-9]");
			Matcher matcher = pattern.matcher(fileName);

			// A name that already has %23 followed by a digit, or matches the other pattern, is
			// sent unchanged.
			if (matcher.find()) {
			} else {
				pattern = Pattern.compile(" [0-9]+|%20[0-9]+");
				matcher = pattern.matcher(fileName);

				if (matcher.find()) {
					if (!TextUtils.isEmpty(matcher.group(0))) {

						//取得した文字列で分割
						fileName = fileName.substring(0, fileName.indexOf(matcher.group(0))).trim();

						//取得文字列の先頭の空白を%20%23に置き換えて連結
						if (matcher.group(0).startsWith(" ")) {
							fileName += matcher.group(0).replace(" ", "%20%23");
						}
						else {
							fileName += matcher.group(0).replace("%20", "%20%23");
						}
					}
				}
				else {
					// A name with no number at all gets episode 0 appended, e.g. Title becomes
					// Title%20%230.
					fileName += "%20%230";
				}
			}


			builder.append("ver=20100220");
			builder.append("&filename=")
					.append(fileName);
			builder.append("&cnt=0");
			builder.append("&mode=mySourceSearch");
			mCommnetType = COMMENT_TYPE_FILE_NAME;
		}
		else {
			builder.append("id=")
					.append(mMovieId);
			builder.append("&mode=commentList");
			mCommnetType = COMMENT_TYPE_MOVIE_ID;

		}


		return builder.toString();
	}
	@Override
	public void setEventListener(EventListener listener) {
		mEventListener = listener;
	}
	@Override
	public void setCookie(CookieStore cookie) {
		setCookieStore(cookie);
	}

	@Override
	public CookieStore getCookie() {
		return getCookieStore();
	}
}
