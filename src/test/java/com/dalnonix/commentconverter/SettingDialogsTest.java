/*
 * Shows SettingDialogFragment with a tag naming the dialog to build, presses its buttons and
 * checks the Message each answer sends. The test class is itself the Handler.Callback behind the
 * HandlerWrapper given to each fragment, so answers collect in messages. show clears that list,
 * shows the fragment on a CommentListActivity, runs the main looper so the dialog exists, and
 * keeps it in dialog for edit and select. The arg and text setters give a dialog its starting
 * values and are called before show.
 */
package com.dalnonix.commentconverter;

import static com.dalnonix.commentconverter.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The dialogs that a caller opens by tag and whose answers come back as messages. */
@RunWith(RobolectricTestRunner.class)
public class SettingDialogsTest implements Handler.Callback {
	private final List<Message> messages = new ArrayList<Message>();
	private HandlerWrapper handler;
	private FragmentActivity host;
	private AlertDialog dialog;

	@Override
	public boolean handleMessage(Message msg) {
		// A copy is kept, as the handled Message may be recycled once dispatch ends.
		messages.add(Message.obtain(msg));
		return true;
	}

	@Before
	public void setUp() {
		handler = new HandlerWrapper(this);
		host = Robolectric.buildActivity(CommentListActivity.class).setup().get();
	}

	private SettingDialogFragment fragment() {
		SettingDialogFragment fragment = new SettingDialogFragment();
		fragment.setHandler(handler);
		return fragment;
	}

	private void show(SettingDialogFragment fragment, int tag) {
		messages.clear();
		// The tag is the menu or string id as a decimal string, and it picks which dialog is
		// built.
		fragment.show(host.getSupportFragmentManager(), String.valueOf(tag));
		shadowOf(Looper.getMainLooper()).idle();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private EditText edit(int id) {
		return dialog.findViewById(id);
	}

	private void select(int spinner, int position) {
		((Spinner) dialog.findViewById(spinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void commentShiftStepsWithinItsClampsAndSendsTheValue() {
		SettingDialogFragment shift = fragment();
		// arg1 sets the starting shift shown in the field.
		shift.setArg1(3);
		show(shift, R.id.menu_comment_shift);
		EditText value = edit(R.id.text_comment_shift);
		assertEquals("3", value.getText().toString());
		dialog.findViewById(R.id.button_plus).performClick();
		assertEquals("4", value.getText().toString());
		value.setText("99999");
		// Plus and minus stop at 99999 and -9999, and minus on an empty field gives 0.
		dialog.findViewById(R.id.button_plus).performClick();
		assertEquals("99999", value.getText().toString());
		value.setText("-9999");
		dialog.findViewById(R.id.button_minus).performClick();
		assertEquals("-9999", value.getText().toString());
		value.setText("");
		dialog.findViewById(R.id.button_minus).performClick();
		assertEquals("0", value.getText().toString());
		value.setText("-7");
		click(AlertDialog.BUTTON_POSITIVE);
		// OK sends what 10 with the field's value in arg1.
		assertEquals(10, messages.get(0).what);
		assertEquals(-7, messages.get(0).arg1);

		// A lone minus sign is no number: plus starts from 0 and OK sends nothing.
		show(shift, R.id.menu_comment_shift);
		edit(R.id.text_comment_shift).setText("-");
		dialog.findViewById(R.id.button_plus).performClick();
		assertEquals("0", edit(R.id.text_comment_shift).getText().toString());
		edit(R.id.text_comment_shift).setText("-");
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(messages.isEmpty());
	}

	@Test
	public void commentUrlOffersFiveSitesAndSendsTheKindAndId() {
		SettingDialogFragment url = fragment();
		url.setArg1(3);
		url.setArg2(9);
		url.setText1("123");
		show(url, R.id.menu_comment_url);
		Spinner sites = dialog.findViewById(R.id.spinner_comment_url);
		assertEquals(5, sites.getAdapter().getCount());
		// arg1 3 comes up as site position 1, and the label shows that site's base address.
		assertEquals(1, sites.getSelectedItemPosition());
		assertEquals("http://www.nosub.tv/watch/", ((TextView) dialog.findViewById(R.id.label_comment_url)).getText().toString());
		select(R.id.spinner_comment_url, 4);
		// Position 4 takes free text for the movie id, and its label changes to match.
		assertEquals(InputType.TYPE_CLASS_TEXT, edit(R.id.text_movie_id).getInputType() & InputType.TYPE_MASK_CLASS);
		assertEquals("http://www.nicovideo.jp/watch/", ((TextView) dialog.findViewById(R.id.label_comment_url)).getText().toString());
		edit(R.id.text_movie_id).setText("sm9");
		click(AlertDialog.BUTTON_POSITIVE);
		Message msg = messages.get(0);
		// The answer carries what 11, arg1 13 for position 4, arg2 9 passed through from setArg2,
		// and the id in the data bundle.
		assertEquals(11, msg.what);
		assertEquals(13, msg.arg1);
		assertEquals(9, msg.arg2);
		assertEquals("sm9", msg.getData().getString(SettingDialogFragment.KEY_MOVIE_ID));
	}

	@Test
	public void commentTitleAndSendCarryTheirTexts() {
		SettingDialogFragment title = fragment();
		title.setText1("Title");
		show(title, R.id.menu_comment_title);
		assertEquals("Title", edit(R.id.text_comment_title).getText().toString());
		edit(R.id.text_comand_episode).setText(" 12 ");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(18, messages.get(0).what);
		assertEquals("Title", messages.get(0).getData().getString(SettingDialogFragment.KEY_COMMENT_TITLE));
		// The episode is sent trimmed: " 12 " arrives as "12".
		assertEquals("12", messages.get(0).getData().getString(SettingDialogFragment.KEY_COMMENT_EPISODE));

		SettingDialogFragment send = fragment();
		send.setArg1(1234);
		show(send, R.id.menu_comment_send);
		edit(R.id.text_comment_send).setText("hello");
		edit(R.id.text_comand_send).setText("ue red");
		click(AlertDialog.BUTTON_POSITIVE);
		Message msg = messages.get(0);
		assertEquals(12, msg.what);
		assertEquals("hello", msg.getData().getString(SettingDialogFragment.KEY_CHAT_BODY));
		assertEquals("ue red", msg.getData().getString(SettingDialogFragment.KEY_CHAT_MAIL));
		// The arg1 given to the send dialog comes back as the chat vpos in the bundle.
		assertEquals(1234, msg.getData().getInt(SettingDialogFragment.KEY_CHAT_VPOS));

		show(fragment(), R.id.menu_comment_send);
		click(AlertDialog.BUTTON_POSITIVE);
		// Pressing OK with nothing entered sends what 3 instead of 12.
		assertEquals(3, messages.get(0).what);
	}

	@Test
	public void filterOffersElevenKindsAndSendsTheChosenOne() {
		SettingDialogFragment filter = fragment();
		filter.setArg1(7);
		show(filter, R.id.menu_filter);
		Spinner kinds = dialog.findViewById(R.id.spinner_filter_kind);
		assertEquals(11, kinds.getAdapter().getCount());
		// arg1 7 opens at position 4; choosing position 10 sends what 40 with arg1 14.
		assertEquals(4, kinds.getSelectedItemPosition());
		select(R.id.spinner_filter_kind, 10);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(40, messages.get(0).what);
		assertEquals(14, messages.get(0).arg1);
	}

	@Test
	public void tagsAreCreatedAndRenamed() {
		show(fragment(), R.id.menu_tag_create);
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(messages.isEmpty());
		// An empty tag name is refused with a toast and sends nothing.
		assertEquals(host.getString(R.string.message_no_input_data), ShadowToast.getTextOfLatestToast());
		show(fragment(), R.id.menu_tag_create);
		edit(R.id.text_tag_name).setText("new tag");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(41, messages.get(0).what);
		assertEquals("new tag", messages.get(0).obj);

		SettingDialogFragment rename = fragment();
		rename.setText1("Tag");
		// Renaming is opened with a string resource id as its tag rather than a menu id.
		show(rename, R.string.context_menu_tag_name_change);
		assertEquals("Tag", edit(R.id.text_tag_name).getText().toString());
		edit(R.id.text_tag_name).setText("TAG");
		click(AlertDialog.BUTTON_POSITIVE);
		// A name that differs from the old one only in case sends nothing; a new name sends what
		// 42 with the name as obj.
		assertTrue(messages.isEmpty());
		show(rename, R.string.context_menu_tag_name_change);
		edit(R.id.text_tag_name).setText("Other");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(42, messages.get(0).what);
		assertEquals("Other", messages.get(0).obj);
	}
}
