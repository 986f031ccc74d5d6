/*
 * Draws comments from MessageChatController onto a RecordingCanvas sized 512 by 384 and checks
 * where each text lands, along with its colour and size. setUp fixes the three font sizes and the
 * comment speed on ComApplication, then builds a new controller. chat queues a MessageChat with a
 * given mail command and vpos. A test hands that queue over with setMessageDataChats, and frame
 * then draws one fresh canvas at a chosen vpos. Positions are compared with widths measured by a
 * Paint of the same size, which relies on the native graphics mode for real text metrics.
 */
package com.dalnonix.commentconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageChatControllerTest {
	private MessageChatController controller;
	private List<MessageChat> chats;

	@Before
	public void setUp() {
		// Font sizes are static, so each test sets them: 32, 24 and 16 give the text sizes
		// asserted below and the 38 and 28 pixel line heights the tests rely on.
		ComApplication.setFontSizeBig(32);
		ComApplication.setFontSizeMedium(24);
		ComApplication.setFontSizeSmall(16);
		// With a speed of 400, a naka comment starting at vpos 100 is expected on screen through
		// vpos 500 and gone at 501.
		ComApplication.setCommentSpeed(400);
		controller = new MessageChatController();
		chats = new ArrayList<MessageChat>();
	}

	private void chat(String text, String mail, int vpos) {
		// Only the text, mail and vpos vary; the other constructor arguments stay fixed for every
		// chat.
		MessageChat chat = new MessageChat(0, mail, vpos, 0, 0, "u", 0);
		chat.setText(text);
		chats.add(chat);
	}

	private static float width(String text, int size) {
		android.graphics.Paint paint = new android.graphics.Paint();
		paint.setTextSize(size);
		return paint.measureText(text);
	}

	private RecordingCanvas frame(int vpos) {
		RecordingCanvas canvas = new RecordingCanvas();
		// The final false draws normally; the last test passes true and expects no text at all.
		controller.drawMessage(canvas, vpos, 512, 384, false);
		return canvas;
	}

	@Test
	public void nakaCrossesFromTheRightEdgeInTheCommentSpeed() {
		chat("flow", "", 100);
		controller.setMessageDataChats(chats);
		assertNull(frame(99).find("flow"));
		RecordingCanvas start = frame(100);
		assertEquals(512f, start.find("flow").x, 0.01f);
		float width = width("flow", 24);
		// At vpos 300, halfway through the 400, the text has moved half of 512 plus its width:
		// with a width of 50 it sits at 512 - 281 = 231.
		assertEquals(512 - (512 + width) / 2, frame(300).find("flow").x, 0.5f);
		assertTrue(frame(500).find("flow").x <= -width + 0.5f);
		assertNull(frame(501).find("flow"));
	}

	@Test
	public void ueStacksFromTheTopAndShitaFromTheBottomForThreeSeconds() {
		chat("top1", "ue red big", 100);
		chat("top2", "ue", 110);
		chat("bottom1", "shita #00ff00 small", 100);
		chat("bottom2", "shita", 110);
		controller.setMessageDataChats(chats);
		RecordingCanvas canvas = frame(120);
		RecordingCanvas.Text top1 = canvas.find("top1"), top2 = canvas.find("top2");
		RecordingCanvas.Text bottom1 = canvas.find("bottom1"), bottom2 = canvas.find("bottom2");
		// Big text has a 38 pixel line, so the first ue baseline falls within the top 38 pixels,
		// in red at size 32.
		assertTrue(top1.y > 0 && top1.y <= 38);
		assertEquals(0xffff0000, top1.color);
		assertEquals(32f, top1.size, 0f);
		// The second ue sits below the first (big, 38 high), centred.
		assertTrue(top2.y >= top1.y + 28 && top2.y < top1.y + 38 + 28);
		assertEquals((512 - width("top2", 24)) / 2, top2.x, 0.01f);
		// A small shita line is 19 high, so its baseline sits in the bottom 19 pixels, and the
		// second shita stacks above it.
		assertTrue(bottom1.y > 384 - 19 && bottom1.y <= 384);
		assertEquals(0xff00ff00, bottom1.color);
		assertEquals(16f, bottom1.size, 0f);
		assertTrue(bottom2.y < bottom1.y - 10);
		// ue and shita last 300 vpos: top1 from 100 is shown at 400 and gone at 401, while top2
		// from 110 is still shown at 410.
		assertNotNull(frame(400).find("top1"));
		assertNull(frame(401).find("top1"));
		assertNotNull(frame(410).find("top2"));
	}

	@Test
	public void nakaCommentsDoNotOverlapWhileRoomRemains() {
		// A cap of 30 keeps the display count from hiding any of the 13 comments; a fourteenth
		// lane would need 392 pixels.
		controller.setMaxDispCount(30);
		for (int i = 0; i < 13; i++) {
			chat("n" + i, "", 100);
		}
		// Long gone from the right edge by 300, so it can take the top lane again.
		chat("later", "", 300);
		controller.setMessageDataChats(chats);
		RecordingCanvas canvas = frame(100);
		java.util.Set<Float> lanes = new java.util.HashSet<Float>();
		for (int i = 0; i < 13; i++) {
			lanes.add(canvas.find("n" + i).y);
		}
		// 13 lanes of 28 fit in 384: all differ.
		assertEquals(13, lanes.size());
		// later is drawn at its own start vpos and must reuse n0's lane.
		assertEquals(canvas.find("n0").y, frame(300).find("later").y, 0f);
	}

	@Test
	public void theDisplayCapLimitsNakaButNotOwnComments() {
		// Only two naka comments may show: a and b are drawn and c is dropped, while the ue
		// comment d and the comment from addMessage are drawn regardless of the cap.
		controller.setMaxDispCount(2);
		chat("a", "", 90);
		chat("b", "", 90);
		chat("c", "", 90);
		chat("d", "ue", 100);
		controller.setMessageDataChats(chats);
		controller.addMessage("", "mine", 100, "my_self");
		RecordingCanvas canvas = frame(100);
		assertNotNull(canvas.find("a"));
		assertNotNull(canvas.find("b"));
		assertNull(canvas.find("c"));
		assertNotNull(canvas.find("d"));
		assertNotNull(canvas.find("mine"));
		// A comment sent by the user is framed.
		assertEquals(1, canvas.frames);
	}

	@Test
	public void sentCommentsLaterThanAllWaitingJoinTheEnd() {
		controller.setMessageDataChats(chats);
		// With nothing loaded the last vpos is 0; a message added later than every loaded comment
		// raises it to that vpos and is drawn there.
		assertEquals(0, controller.getLastVPos());
		controller.addMessage("", "late", 200, "my_self");
		assertEquals(200, controller.getLastVPos());
		assertNotNull(frame(200).find("late"));
		Vector<MessageChat> vector = new Vector<MessageChat>();
		// The overload taking a Vector puts the new comment into that vector.
		controller.addMessage(vector, "", "mine", 5, "my_self");
		assertEquals(1, vector.size());
	}

	@Test
	public void multiLineCommentsDrawALinePerLineAndNothingWhenOff() {
		chat("one\ntwo", "", 100);
		controller.setMessageDataChats(chats);
		RecordingCanvas canvas = frame(100);
		// Each line of a multi-line comment is its own drawText call, 28 pixels below the previous
		// one at medium size.
		assertEquals(28f, canvas.find("two").y - canvas.find("one").y, 0f);
		// Cleared and reloaded, the same comments draw nothing when the last argument of
		// drawMessage is true.
		controller.allClearMessageData();
		controller.setMessageDataChats(chats);
		RecordingCanvas off = new RecordingCanvas();
		controller.drawMessage(off, 100, 512, 384, true);
		assertTrue(off.texts.isEmpty());
	}
}
