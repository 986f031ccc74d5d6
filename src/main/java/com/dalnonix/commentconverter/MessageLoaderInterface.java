/*
 * Declares the contract for a loader that fetches comments and applies NG filtering to them. It
 * covers the request settings (URL, post data, movie ID, ticket, comment counts), filter options,
 * where a fetch comes from and where its result is stored, and the chat list it produces. The NG
 * word, ID and command registries are supplied to it through setters.
 */
package com.dalnonix.commentconverter;

import java.util.List;
import java.util.Vector;

/**
 * コメントの取得・送信コマンドを制御するインターフェース
 *
 */
public interface MessageLoaderInterface extends XmlLoaderInterface {


	/**
	 * Source of a fetch request, passed to setCommentGetFrom.
	 */
	public static final int COMMENT_GET_FROM_PLAYER = 0;	//プレイヤーから
	public static final int COMMENT_GET_FROM_FILER = 1;		//FILERから
	public static final int COMMENT_GET_FROM_VIEWER = 2;	//ビューワから

	/**
	 * Storage target, passed to setCommentGetTo; the two values share 0 and 1 with the source
	 * constants, so the two setters must not be mixed up.
	 */
	public static final int COMMENT_GET_TO_SERVER = 0;		//通常通りサーバ保存
	public static final int COMMENT_GET_TO_LOCAL = 1;		//ローカルに保存

	/** 通常コメント */
	public static final int COMMENT_TYPE_NORMAL = 0;
	/** DALNONIX */
	public static final int COMMENT_TYPE_DALNONIX = 1;
	/** NOSUB */
	public static final int COMMENT_TYPE_NOSUB = 2;
	/** SAYMOVE */
	public static final int COMMENT_TYPE_SAYMOVE = 3;
	/** MOMOIRO */
	public static final int COMMENT_TYPE_MOMOIRO = 4;

	public static final int COMMENT_TYPE_NICO = 5;

	public void setUrl(String url);
	public void setPostaData(String postaData);
	public void setMovieId(String movieId);
	public void setTicket(String ticket);
	/**
	 * setLastRes and setMaxLastRes pair with the count and cap that MessageInfoLoader computes.
	 */
	public void setLastRes(int lastRes);
	public void setMaxLastRes(int maxLastRes);
	public void setDisableCommand(boolean disableCommand);
	public void setLawnMowersEnable(boolean lawnMowersEnable);
	public void setNgWordLength(int ngWordLength);
	public void setNgWordLengthAA(boolean ngWordLengthAA);
	public void setShareNg(boolean shareNg);
	public void setShareNgLevel(int shareNgLevel);
	public void setShareNgIdThreshold(int shareNgIdThreshold);
	public void setShareNgWordThreshold(int shareNgWordThreshold);
	public int getLastRes();
	public int getCommentType();
	public String getTicket();
	public String getMovieId();


	public void setLastCommentNo(int lastCommentNo);
	public int getLastCommentNo();


	public void setLawnMowersString(final String patternString);
	public void setCommentGetFrom(final int type);
	public void setCommentGetTo(final int type);
	public int getCommentGetTo();
	/**
	 * Takes the groups produced by MessageInfoLoader, including their enable flags.
	 */
	public void setGroupInfos(final List<MessageInfoLoaderInterface.GroupInfo> infos);
	public void clearChats();
	public void setChats(Vector<MessageChat> chats);
	public Vector<MessageChat> getChats();
	public int getChatsSize();

	//cache
	public void setCacheXmlPath(String filePath);

	public void setNgWordRegistry(NgWordRegistry registry);
	public NgWordRegistry getNgWordRegistry();
	public void setNgIdRegistry(NgIdRegistry registry);
	public NgIdRegistry getNgIdRegistry();
	public void setNgCommandRegistry(NgCommandRegistry registry);
	public NgCommandRegistry getNgCommandRegistry();

	public void setEventListener(EventListener listener);


	/**
	 * コメント更新中に発生したイベントを受け取るリスナ
	 *
	 */
	interface EventListener {
		public void onFinished(MessageLoaderInterface info);
		public void onOccurredError(MessageLoaderInterface info, String error);
	}


}
