/*
 * Declares the contract for loading comment-group information, together with its type and share
 * constants, the GroupInfo and NgUserInfo records, and a listener for load completion and errors.
 */
package com.dalnonix.commentconverter;

import java.util.List;

//コメントXMLの情報を読み出すインターフェース
public interface MessageInfoLoaderInterface extends XmlLoaderInterface {
	/**
	 * Comment-type values returned by getCommentType.
	 */
	static final int COMMENT_TYPE_FILE_NAME = 0;
	static final int COMMENT_TYPE_MOVIE_ID = 1;
	static final int COMMENT_TYPE_NOSUB = 2;
	static final int COMMENT_TYPE_SAYMOVE = 3;
	static final int COMMENT_TYPE_MOMOIRO = 4;

	/**
	 * Share modes read by getCommentShare; 1 enables only official 1 groups, 2 adds official 2,
	 * and 3 enables all.
	 */
	static public final int COMMENT_SHARE_TYPE_OFFICIAL_LINK = 1;
	static public final int COMMENT_SHARE_TYPE_USER_LINK = 2;
	static public final int COMMENT_SHARE_TYPE_AUTO_LINK = 3;

	public String getSourceId();
	public String getFileName();
	public int getCommentType();
	public int getLastRes();
	public int getCommentShare();
	public void setCommentShare(int type);
	public String getMovieId();
	public void setMovieId(String movieId);
	public void setFileName(String fileName);

	public List<GroupInfo> getGroupInfos();

	public int getGroupInfosSize();
	public int getGroupInfosEnableSize();
	public int getGroupId();

	public void setUrl(String url);


	public void setEventListener(EventListener listener);

	public static class GroupInfo {
		public int groupId;
		public int last_res;
		public int official;
		public int rate;
		public int source;
		/**
		 * Package-private; set during parsing from the share mode and the group's official value.
		 */
		boolean enable;
	}
	public static class NgUserInfo {
		public String userId;
		public int score;
		public int count;
	}
	/**
	 * コメントXMLロード中に発生したイベントを受け取るリスナ
	 *
	 */
	interface EventListener {
		public void onFinished(MessageInfoLoaderInterface info);
		public void onOccurredError(MessageInfoLoaderInterface info, String error);
	}

}
