/*
 * Moves timed comments from a wait list into on-screen lists and draws them, scaled to the view,
 * onto an Android Canvas. Each drawMessage call first drops running comments whose time has
 * passed. It then takes due comments off the front of the wait list and gives each a Y position in
 * the list for its position: naka (0), ue (1) or shita (2). Last, it draws those running lists.
 * The drawing path and the methods that add, replace or clear chats all lock mSyncMessageData, so
 * a frame never sees the lists change halfway through.
 */
package com.dalnonix.commentconverter;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public class MessageChatController {
    /**
     * One Paint is shared by every MessageChat for preparing, placing and drawing, so its typeface
     * and flags apply to all comments.
     */
    private Paint mPaintText = new Paint();   // message

    /**
     * Passed to the Y-placement methods on each add.
     */
    private Random mRandom = new Random();

    /**
     * Reused on each frame and reset before it is rebuilt.
     */
    private Matrix mMatrixMessage = new Matrix();         // message

    private MessageData mMessageData = new MessageData();
    /**
     * Lock object for mMessageData, shared by the drawing path and the methods that add, replace
     * or clear chats.
     */
    private final Object mSyncMessageData = new Object();

    /**
     * Limit on running naka comments. Once it is reached, due naka comments whose user id is not
     * "my_self" are taken off the wait list and not shown. A value of zero or less hides every
     * such comment, because the size check is then always true.
     */
    private int mMaxDispCount = 10;


    public MessageChatController() {
    }


    public void setAntiAlias(boolean messageAntialias) {
        mPaintText.setAntiAlias(messageAntialias);
    }

    // フォントのセット
    public void setTypeface(Typeface typeface) {
        mPaintText.setTypeface(typeface);
        // setFlags replaces the whole flag set, so an anti-alias setting made before this call
        // does not survive it.
        mPaintText.setFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
    }


    /**
     * vpos is the current position, in the same units as MessageChat.getVpos. With a null canvas
     * the matrix step is skipped, but the lists still advance and each running chat's draw is
     * called with null.
     */
    public void drawMessage(Canvas canvas, int vpos, int width, int height, boolean disableMessages) {
        synchronized(mSyncMessageData) {
            if(canvas != null) {
                setMatrixToCanvas(canvas, width, height); // 反映させる
            }

            drawMessageCommon(canvas, vpos, disableMessages, false); // for message
        }
    }


    private void drawMessageCommon(Canvas canvas, int vpos, boolean disableMessages, boolean updateDrawForkProgressTexts) {
        List<MessageChat> userMessageChatsWait = mMessageData.getChatsWait();	// for message
        if(userMessageChatsWait == null) {
            // With no wait list there is nothing loaded, so no comment is pruned, placed or drawn.
            return;
        }

        // Pruning runs before new comments are added, so the mMaxDispCount check below counts only
        // naka comments still on screen.
        removeMessageChatByPassage(vpos);	// 画面に表示を終わっているものを削除

        // 表示すべき可能性があるものを取り出す(古すぎるものはIteratorで削除)
        Iterator<MessageChat> iteratorWait = userMessageChatsWait.iterator();
        while(iteratorWait.hasNext()) {		// for message
            MessageChat mc = iteratorWait.next(); // for message
            // Entries more than 100 behind the current position are discarded unseen. For example,
            // at vpos 5000 an entry at 4899 is removed, while one at 4900 is checked further.
            if(mc.getVpos() < vpos - 100) {
                iteratorWait.remove();		// 時間を過ぎてるので削除
                continue;
            }

            // 必要ないものがまじっていることがあるようなので
            // ここでvposでの判定をする
            if(! mc.isDisplayedTiming(vpos)) {
                // Later entries stay on the wait list for coming frames.
                break;
            }

            // The entry leaves the wait list before the limit check, so a comment skipped at the
            // next step is lost for good.
            iteratorWait.remove();

            // 中コメントが最大表示数に達していれば自分のコメント以外は表示しない
            if(mc.getPos() == 0 && mMessageData.getChatsRunningNaka().size() >= mMaxDispCount &&
                !"my_self".equals(mc.getUserId())) {
                // Example: with mMaxDispCount 10 and 10 naka comments running, a due naka comment
                // from another user is dropped. A ue or shita comment, or one whose user id is
                // "my_self", is still placed.
                continue;
            }
            addMessageChatToData(mc, vpos);
        }

        // When messages are disabled the lists keep moving, but draw receives a null canvas.
        drawMessageChatMain(vpos, (disableMessages) ? null : canvas);
    }

    /**
     * Removes every entry for which isRemovedTiming(vpos) holds from the three running lists and
     * from the display list. A null list is skipped.
     */
    private void removeMessageChatByPassage(int vpos) {
        List<MessageChat> userMsgChatsNaka = mMessageData.getChatsRunningNaka();		// for message
        List<MessageChat> userMsgChatsShita = mMessageData.getChatsRunningShita();// for message
        List<MessageChat> userMsgChatsUe = mMessageData.getChatsRunningUe();			// for message
        List<MessageChat> userMessageChatsDisp = mMessageData.getChatsDisp();		// for message

        Iterator<MessageChat> iter;
        if(userMsgChatsNaka != null) {	// for message
            iter = userMsgChatsNaka.iterator();	// for message
            while(iter.hasNext()) {	// for message
                MessageChat mc = iter.next();		// for message
                if(mc.isRemovedTiming(vpos)) {
                    iter.remove();	// 時間が切れてるやつを削除
                }
            }
        }

        if(userMsgChatsShita != null) {// for message
            iter = userMsgChatsShita.iterator();// for message
            while(iter.hasNext()) {// for message
                MessageChat mc = iter.next();// for message
                if(mc.isRemovedTiming(vpos)) {
                    iter.remove();
                }
            }
        }

        if(userMsgChatsUe != null) {	// for message
            iter = userMsgChatsUe.iterator();	// for message
            while(iter.hasNext()) {	// for message
                MessageChat mc = iter.next();	// for message
                if(mc.isRemovedTiming(vpos)) {
                    iter.remove();
                }
            }
        }

        if(userMessageChatsDisp != null) {	// for message
            iter = userMessageChatsDisp.iterator();	// for message
            while(iter.hasNext()) {	// for message
                MessageChat mc = iter.next();		// for message
                if(mc.isRemovedTiming(vpos)) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * prepareAdd runs with the shared paint before the Y is computed from the running list of the
     * same position. The chat then joins both that list and the display list. A pos other than 0,
     * 1 or 2 is prepared but added nowhere, so it is never drawn.
     */
    private void addMessageChatToData(MessageChat messageChat, int vpos) {	// for message
        List<MessageChat> userMessageChatsNaka = mMessageData.getChatsRunningNaka();		// for message
        List<MessageChat> userMessageChatsShita = mMessageData.getChatsRunningShita();	// for message
        List<MessageChat> userMessageChatsUe = mMessageData.getChatsRunningUe();			// for message
        List<MessageChat> userMessageChatsDisp = mMessageData.getChatsDisp();			// for message

        Paint paint = mPaintText;
        Random random = mRandom;
        messageChat.prepareAdd(this, paint, vpos);

        if(messageChat.getPos() == 0) {// naka
            // Only naka placement takes the current vpos into account.
            int displayY = messageChat.computeNakaNextY(vpos, userMessageChatsNaka, random);
            messageChat.setY(displayY, paint);
            messageChat.addNakaOrder(userMessageChatsNaka);		// for message
            messageChat.addNakaOrder(userMessageChatsDisp);		// for message
        } else if(messageChat.getPos() == 2) {// shita
            int displayY = messageChat.computeShitaNextY(userMessageChatsShita, random);
            messageChat.setY(displayY, paint);
            messageChat.addShitaOrder(userMessageChatsShita);	// for message
            messageChat.addShitaOrder(userMessageChatsDisp);	// for message
        } else if(messageChat.getPos() == 1) {// ue
            int displayY = messageChat.computeUeNextY(userMessageChatsUe, random);
            messageChat.setY(displayY, paint);
            messageChat.addUeOrder(userMessageChatsUe);		// for message
            messageChat.addUeOrder(userMessageChatsDisp);	// for message
        }
    }

    /**
     * Draw order is naka, then shita, then ue, so where they overlap a later list paints over an
     * earlier one.
     */
    private void drawMessageChatMain(int vpos, Canvas canvas) {
        List<MessageChat> userMessageChatsNaka = mMessageData.getChatsRunningNaka();  // for message
        List<MessageChat> userMessageChatsShita = mMessageData.getChatsRunningShita(); // for message
        List<MessageChat> userMessageChatsUe = mMessageData.getChatsRunningUe();	    // for message

        Paint paint = mPaintText;

        for(MessageChat mc : userMessageChatsNaka) {//for message
            mc.draw(vpos, canvas, paint, this);
        }

        for(MessageChat mc : userMessageChatsShita) {//for message
            mc.draw(vpos, canvas, paint, this);
        }

        for(MessageChat mc : userMessageChatsUe) {//for message
            mc.draw(vpos, canvas, paint, this);
        }
    }

    private void setMatrixToCanvas(Canvas canvas, int width, int height) {
        setPlayerMatrixToCanvas(canvas, width, height, mMatrixMessage);
    }

    /**
     * Maps a 512x384 comment space onto the view at a uniform scale set by height. Example:
     * 1280x720 gives a scale of 720/384 = 1.875. 1280/1.875 = 682.67, so the shift is (682.67 -
     * 512)/2 = 85.33 units before scaling, which is 160 pixels on screen. preTranslate applies the
     * shift before the scale, which is why the shift is measured in unscaled units.
     */
    public static void setPlayerMatrixToCanvas(Canvas canvas, int width, int height, Matrix matrix) {
        matrix.reset();
        // 高さに合わせて縦横同じ倍率で拡大し、512x384の領域を左右中央に寄せる
        matrix.setScale((float) height / 384, (float) height / 384);
        matrix.preTranslate((((float) width / ((float) height / 384)) - 512) / 2, 0);
        canvas.concat(matrix);
    }





    public int getDefaultColor() {
        // -1 is opaque white as an ARGB int. MessageConverter treats this value as "no colour" and
        // writes no colour code for it.
        return -1;
    }

    public int getDefaultFontSize() {
        return ComApplication.getFontSizeMedium();
    }

    public int getDefaultFontSizeType() {
        // MessageConverter writes "big" for type 0 and "small" for type 2, so the default 1 adds
        // no size word.
        return 1;
    }
    public int getDefaultLineHeight() {
        // Font size plus 20 percent, with the fraction dropped. For example, a size of 24 gives 24
        // + 4 = 28.
        return getDefaultFontSize() + (int)(getDefaultFontSize() * 0.2);
    }

    public int getDefaultPos() {
        // 0 is the naka position in addMessageChatToData.
        return 0;
    }




    /**
     * The message is inserted before the first wait entry the vpos comparator does not rank ahead
     * of it, or at the end when there is none. This keeps the vpos order that drawMessageCommon's
     * break depends on.
     */
    public void addMessage(String mail, String body, int vpos, String userId) {	// for message
        // Current time in whole seconds, passed to the MessageChat constructor.
        long time = System.currentTimeMillis() / 1000;
        MessageChat mc = new MessageChat(0, mail, vpos, 0, time, userId, 0);// for message
        mc.setText(body);	// for message
        mc.setMySendComment();
        Comparator<MessageChat> comp = MessageChat.getVposComparator();	// for message
        synchronized(mSyncMessageData) {
            List<MessageChat> userMessageChatsWait = mMessageData.getChatsWait();	// for message
            // With no wait list the new message is dropped.
            if(userMessageChatsWait != null) {
                int i, n;
                for(i=0, n=userMessageChatsWait.size(); i<n; i++) {
                    // "<= 0" puts the new chat ahead of entries the comparator ranks equal. For
                    // example, with wait vpos values 100, 200, 200, 300, a new chat at 200 goes in
                    // at index 1.
                    if(comp.compare(mc, userMessageChatsWait.get(i)) <= 0) {	// for message
                        userMessageChatsWait.add(i, mc);// for message
                        break;
                    }
                }
                // i equals n only when the loop ended without inserting, which includes an empty
                // list.
                if(i == n) {
                    userMessageChatsWait.add(mc);
                }
            }
        }
    }

    /**
     * Same ordered insert as above, but into a list the caller supplies. The lock only serialises
     * this insert with other code that holds mSyncMessageData.
     */
    public void addMessage(Vector<MessageChat> chats, String mail, String body,
                           int vpos, String userId) {	// for message
        long time = System.currentTimeMillis() / 1000;
        MessageChat mc = new MessageChat(0, mail, vpos, 0, time, userId, 0);	// for message
        mc.setText(body);	// for message
        mc.setMySendComment();
        Comparator<MessageChat> comp = MessageChat.getVposComparator();	// for message
        synchronized(mSyncMessageData) {
            int i, n;
            for(i=0, n=chats.size(); i<n; i++) {
                if(comp.compare(mc, chats.get(i)) <= 0) {	// for message
                    chats.add(i, mc);// for message
                    break;
                }
            }
            if(i == n) {
                chats.add(mc);
            }
        }
    }




    public boolean isMessageDataOk() {	// for message
        return mMessageData.isMessageOk();
    }

    /**
     * Runs under the lock, so any frame being drawn finishes before the data is replaced.
     */
    public void setMessageDataChats(Collection<MessageChat> chats) {// for message
        synchronized(mSyncMessageData) {
            mMessageData.setChats(chats);
        }
    }

    public List<MessageChat> getMessageDataChats() {	// for message
        synchronized(mSyncMessageData) {
            // Sorted in place by vpos under the lock, so the sort does not race with drawing
            // inserting into the same list.
            List<MessageChat> ret = mMessageData.getChatsDisp();
            if(ret != null) {
                Collections.sort(ret, MessageChat.getVposComparator());	// for message
            }
            return ret;
        }
    }

    public void resetMessageDataChats(Collection<MessageChat> chats) {	// for message
        synchronized(mSyncMessageData) {
            mMessageData.resetChats(chats);
        }
    }




    /**
     * Like the other mutators, this waits for any frame in progress to finish.
     */
    public void clearMessageData() {// for message
        synchronized(mSyncMessageData) {
            mMessageData.clear();
        }
    }

    public void allClearMessageData() {	// for message
        synchronized(mSyncMessageData) {
            mMessageData.allClear();
        }
    }


    public void setMaxDispCount(int maxDispCount) {
        // Not locked. The new limit applies from the next due check in drawMessageCommon.
        mMaxDispCount = maxDispCount;
    }


    /**
     * Returns the vpos of the last wait entry, the latest one given vpos order, or 0 when there is
     * no wait list or it is empty.
     */
    public int getLastVPos() {
        // Reads the wait list without taking mSyncMessageData.
        int ret = 0;

        List<MessageChat> userMessageChatsWait = mMessageData.getChatsWait();	// for message

        if(userMessageChatsWait != null && !userMessageChatsWait.isEmpty()) {
            // Example: wait vpos values 100, 250, 400 give 400.
            ret = userMessageChatsWait.get((mMessageData.getChatsWait().size() - 1)).getVpos();	// for message
        }
        return ret;
    }
}
