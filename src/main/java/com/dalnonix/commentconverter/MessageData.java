package com.dalnonix.commentconverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The comments of MessageChatController: the wait list in vpos order, the running lists of the
 * naka, ue and shita lanes, and the list of all shown. The wait list is null until chats are set,
 * and is a copy, since the controller removes from it as comments come on screen.
 */
public class MessageData {
	private List<MessageChat> mChatsWait = null;
	private final List<MessageChat> mChatsRunningNaka = new ArrayList<MessageChat>();
	private final List<MessageChat> mChatsRunningUe = new ArrayList<MessageChat>();
	private final List<MessageChat> mChatsRunningShita = new ArrayList<MessageChat>();
	private final List<MessageChat> mChatsDisp = new ArrayList<MessageChat>();

	public List<MessageChat> getChatsWait() {
		return mChatsWait;
	}

	public List<MessageChat> getChatsRunningNaka() {
		return mChatsRunningNaka;
	}

	public List<MessageChat> getChatsRunningUe() {
		return mChatsRunningUe;
	}

	public List<MessageChat> getChatsRunningShita() {
		return mChatsRunningShita;
	}

	public List<MessageChat> getChatsDisp() {
		return mChatsDisp;
	}

	public boolean isMessageOk() {
		return mChatsWait != null;
	}

	public void setChats(Collection<MessageChat> chats) {
		if (chats == null) {
			mChatsWait = null;
			return;
		}
		mChatsWait = new ArrayList<MessageChat>(chats);
		Collections.sort(mChatsWait, MessageChat.getVposComparator());
	}

	public void resetChats(Collection<MessageChat> chats) {
		clear();
		setChats(chats);
	}

	public void clear() {
		mChatsRunningNaka.clear();
		mChatsRunningUe.clear();
		mChatsRunningShita.clear();
		mChatsDisp.clear();
	}

	public void allClear() {
		clear();
		mChatsWait = null;
	}
}
