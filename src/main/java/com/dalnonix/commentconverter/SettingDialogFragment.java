/*
 * Builds the app's small input dialogs from one DialogFragment. The fragment tag, parsed as an
 * integer, picks the layout, title and buttons. Each button turns the typed text or the spinner
 * choice into a Message with a numeric code and sends it through mHandler. The caller sets mArg1,
 * mArg2, mText1, mText2 and the handler before the dialog is shown, and onCreateDialog uses them
 * to prefill the views. Spinner listeners keep mArg1 and mArg2 current while the dialog is open,
 * and the click listeners read the fields and views only when a button is pressed.
 */
package com.dalnonix.commentconverter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One fragment class serves every dialog kind, so the meaning of mArg1, mArg2, mText1 and mText2
 * depends on the tag the fragment was shown with; a maintainer adding a dialog adds a case to
 * onCreateDialog and decides there which of these it reads.
 */
public class SettingDialogFragment extends DialogFragment {

    /**
     * Tags for add and edit dialogs over three lists, paired as odd for add and even for edit.
     * They share one switch with resource ids, so each value must differ from every resource id
     * used as a case label, or the switch does not compile.
     */
    public static final int TAG_NG_ID_ADD = 1;
    public static final int TAG_NG_ID_EDIT = 2;
    public static final int TAG_NG_WORD_ADD = 3;
    public static final int TAG_NG_WORD_EDIT = 4;
    public static final int TAG_NG_COMMAND_ADD = 5;
    public static final int TAG_NG_COMMAND_EDIT = 6;
    
    /**
     * Bundle keys under which the dialogs put their results into Message data: movie id for the
     * URL dialog, title and episode for the title dialog, and mail, body and vpos for the send
     * dialog. The code that receives the messages must read them with the same keys.
     */
    public static final String KEY_MOVIE_ID = "movie_id";
    public static final String KEY_COMMENT_TITLE = "comment_title";
    public static final String KEY_COMMENT_EPISODE = "comment_episode";
    public static final String KEY_CHAT_MAIL = "chat_mail";
    public static final String KEY_CHAT_BODY = "chat_body";
    public static final String KEY_CHAT_VPOS = "chat_vpos";

    /**
     * Integer inputs from the caller. mArg1 is reused per dialog: the list position for the NG
     * dialogs, the shift for comment shift, the URL kind, the vpos, the sort value or the filter
     * kind. For the URL and sort dialogs the spinners overwrite it, so the value sent on OK can
     * differ from the value passed in.
     */
    private int mArg1 = 0;
    /**
     * Second integer input. The URL dialog passes it through unchanged as arg2. The sort dialog
     * first uses it as the layout resource to inflate, then turns it into the order spinner's
     * position.
     */
    private int mArg2 = 0;
    /**
     * Text prefills. Both start as empty strings, not null. The edit and tag cases call
     * mText1.length(), so mText1 must stay non-null for them. The rename dialog also compares the
     * new name against mText1.
     */
    private String mText1 = "";
    private String mText2 = "";

    /**
     * Target for every message this fragment sends. It must be set before any button is pressed,
     * because every positive listener dereferences it, and so do some neutral and negative
     * listeners.
     */
    private HandlerWrapper mHandler;

    /**
     * Assigned anew in each case of onCreateDialog. The listeners read these fields at click time,
     * not the local views, so they always act on the most recently built dialog's fields.
     * mEditText2 is assigned only by the title and send dialogs.
     */
    private EditText mEditText1, mEditText2;
    private TextView mTextView;

    /**
     * Setters only store values. They must be called before the dialog is created, because
     * onCreateDialog reads the fields once to prefill the views.
     */
    public void setArg1(int arg1) {
        mArg1 = arg1;
    }

    public void setArg2(int arg2) {
        mArg2 = arg2;
    }
    
    public void setText1(String text1) {
        mText1 = text1;
    }
    
    public void setText2(String text2) {
        mText2 = text2;
    }
    
    /**
     * The handler is kept as given, and every button press posts to it.
     */
    public void setHandler(HandlerWrapper handler) {
        mHandler = handler;
    }
    
    /**
     * Parses the fragment tag as a decimal integer and builds the matching dialog. A tag that is
     * null or not a number makes parseInt throw. A number with no matching case returns an
     * AlertDialog with no title, buttons or content.
     */
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        switch (Integer.parseInt(getTag())) {
            // Add NG ID: the positive button sends code 13 with the trimmed ID as the message
            // object and mArg1 as arg1. Blank input only shows a toast, and since AlertDialog
            // buttons dismiss the dialog, the typed text is dropped.
            case TAG_NG_ID_ADD: {
                View view = inflater.inflate(R.layout.ng_id_dialog, null, false);
                builder.setTitle(R.string.pref_title_ng_id);
                builder.setPositiveButton(R.string.button_add, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming first means input of only spaces counts as empty and is
                        // rejected by the check below.
                        String ngId = mEditText1.getText().toString().trim();
                        if (TextUtils.isEmpty(ngId)) {
                            Toast.makeText(getActivity(), R.string.message_no_input_data, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The text goes in obj and the position in arg1. Sending through
                            // mHandler delivers the message to the handler that built it.
                            Message msg = mHandler.obtainMessage(13, ngId);
                            msg.arg1 = mArg1;
                            mHandler.sendMessage(msg);
                        }
                    }
                });
                // A listener that does nothing still lets the button dismiss the dialog.
                builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                });
                builder.setView(view);
                mEditText1 = (EditText)view.findViewById(R.id.text_ng_id);
                // TextUtils.isEmpty accepts null, so this add dialog tolerates a null mText1,
                // unlike the edit dialog below.
                if (!TextUtils.isEmpty(mText1)) {
                    mEditText1.setText(mText1);
                }
                break;
            }
            // Edit NG ID: the same field and layout as add, but Change sends code 14 and Delete
            // sends code 15. Both carry mArg1 as arg1, so the caller must set mArg1 to the entry
            // being edited.
            case TAG_NG_ID_EDIT: {
                View view = inflater.inflate(R.layout.ng_id_dialog, null, false);
                builder.setTitle(R.string.pref_title_ng_id);
                builder.setPositiveButton(R.string.button_change, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String ngId = mEditText1.getText().toString().trim();
                        if (TextUtils.isEmpty(ngId)) {
                            Toast.makeText(getActivity(), R.string.message_no_input_data, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Message msg = mHandler.obtainMessage(14, ngId);
                            msg.arg1 = mArg1;
                            mHandler.sendMessage(msg);
                        }
                    }});
                builder.setNeutralButton(R.string.button_delete, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete ignores whatever is typed. It sends only the position in arg1,
                        // with arg2 fixed at 0.
                        mHandler.obtainMessage(15, mArg1, 0).sendToTarget();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                });
                builder.setView(view);
                mEditText1 = (EditText)view.findViewById(R.id.text_ng_id);
                // Uses length() directly, so mText1 must not be null here.
                if (mText1.length() > 0) {
                    mEditText1.setText(mText1);
                    // Selecting the prefilled text lets the first keystroke replace it instead of
                    // appending.
                    mEditText1.selectAll();
                }
                break;
            }
            // Add NG word: the same flow as Add NG ID, with code 13 and mArg1 as arg1, but it uses
            // the word layout and its field id.
            case TAG_NG_WORD_ADD: {
                View view = inflater.inflate(R.layout.ng_word_dialog, null, false);
                builder.setTitle(R.string.pref_title_ng_word);
                builder.setPositiveButton(R.string.button_add, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String ngWord = mEditText1.getText().toString().trim();
                        if (TextUtils.isEmpty(ngWord)) {
                            Toast.makeText(getActivity(), R.string.message_no_input_data, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Message msg = mHandler.obtainMessage(13, ngWord);
                            msg.arg1 = mArg1;
                            mHandler.sendMessage(msg);
                        }
                    }});
                builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                });
                builder.setView(view);
                mEditText1 = (EditText)view.findViewById(R.id.text_ng_word);
                if (!TextUtils.isEmpty(mText1)) {
                    mEditText1.setText(mText1);
                }
                break;
            }
            // Edit NG word: codes 14 for Change and 15 for Delete, as with IDs. Only the layout
            // and field id differ.
            case TAG_NG_WORD_EDIT: {
                View view = inflater.inflate(R.layout.ng_word_dialog, null, false);
                builder.setTitle(R.string.pref_title_ng_word);
                builder.setPositiveButton(R.string.button_change, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String ngWord = mEditText1.getText().toString().trim();
                        if (TextUtils.isEmpty(ngWord)) {
                            Toast.makeText(getActivity(), R.string.message_no_input_data, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Message msg = mHandler.obtainMessage(14, ngWord);
                            msg.arg1 = mArg1;
                            mHandler.sendMessage(msg);
                        }
                    }});
                builder.setNeutralButton(R.string.button_delete, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mHandler.obtainMessage(15, mArg1, 0).sendToTarget();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                });
                builder.setView(view);
                mEditText1 = (EditText)view.findViewById(R.id.text_ng_word);
                if (mText1.length() > 0) {
                    mEditText1.setText(mText1);
                    mEditText1.selectAll();
                }
                break;
            }
            // Add NG command: the same pattern again, with code 13 on the command layout's field.
            case TAG_NG_COMMAND_ADD: {
                View view = inflater.inflate(R.layout.ng_command_dialog, null, false);
                builder.setTitle(R.string.pref_title_ng_command);
                builder.setPositiveButton(R.string.button_add, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String ngCommand = mEditText1.getText().toString().trim();
                        if (TextUtils.isEmpty(ngCommand)) {
                            Toast.makeText(getActivity(), R.string.message_no_input_data, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Message msg = mHandler.obtainMessage(13, ngCommand);
                            msg.arg1 = mArg1;
                            mHandler.sendMessage(msg);
                        }
                    }});
                builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                });
                builder.setView(view);
                mEditText1 = (EditText)view.findViewById(R.id.text_ng_command);
                if (!TextUtils.isEmpty(mText1)) {
                    mEditText1.setText(mText1);
                }
                break;
            }
            // Edit NG command: Change sends 14 with the trimmed command and Delete sends 15, both
            // with mArg1 as arg1.
            case TAG_NG_COMMAND_EDIT: {
                View view = inflater.inflate(R.layout.ng_command_dialog, null, false);
                builder.setTitle(R.string.pref_title_ng_command);
                builder.setPositiveButton(R.string.button_change, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String ngCommand = mEditText1.getText().toString().trim();
                        if (TextUtils.isEmpty(ngCommand)) {
                            Toast.makeText(getActivity(), R.string.message_no_input_data, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Message msg = mHandler.obtainMessage(14, ngCommand);
                            msg.arg1 = mArg1;
                            mHandler.sendMessage(msg);
                        }
                    }});
                builder.setNeutralButton(R.string.button_delete, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mHandler.obtainMessage(15, mArg1, 0).sendToTarget();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                });
                builder.setView(view);
                mEditText1 = (EditText)view.findViewById(R.id.text_ng_command);
                if (mText1.length() > 0) {
                    mEditText1.setText(mText1);
                    mEditText1.selectAll();
                }
                break;
            }
            // Comment shift: the field starts at mArg1, plus and minus buttons step it by one, and
            // OK sends code 10 with the parsed integer as arg1.
            case R.id.menu_comment_shift: {
                View view = inflater.inflate(R.layout.comment_shift_dialog, null, false);
                builder.setTitle(R.string.menu_comment_shift);
                builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A blank field closes the dialog and sends no message at all, rather than
                        // a shift of 0.
                        String value = mEditText1.getText().toString().trim();
                        if (value.length() == 0)
                            return;
                        
                        // Empty input sends nothing, and so does text that is not a plain integer,
                        // such as a lone "-", or a value beyond int range.
                        int arg1;
                        try {
                            arg1 = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // The typed value reaches the receiver as arg1. For example " -12 " trims
                        // to "-12" and is sent as -12.
                        mHandler.obtainMessage(10, arg1, 0).sendToTarget();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                });
                // Plus and minus change only the text field. Nothing is sent until OK, which
                // parses whatever the field then holds.
                ImageButton plus = (ImageButton)view.findViewById(R.id.button_plus);
                plus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty field, or one that is not a number, becomes 0, not 1. Plus never
                        // goes above 99999, so 99999 stays 99999. The cap applies only to button
                        // presses; a typed value is sent by OK unclamped.
                        int value = 0;
                        if (!TextUtils.isEmpty(mEditText1.getText())) {
                            try {
                                // For example "41" becomes 42 and "-3" becomes -2. If parsing
                                // fails, value stays 0 and the field shows "0".
                                value = Integer.parseInt(mEditText1.getText().toString()) + 1;
                            } catch (NumberFormatException e) {
                            }
                            if (value > 99999) {
                                value = 99999;
                            }
                        }
                        // Writing the result back and selecting it means the next typed digit
                        // replaces the number.
                        mEditText1.setText(String.valueOf(value));
                        mEditText1.selectAll();
                    }
                });
                ImageButton minus = (ImageButton)view.findViewById(R.id.button_minus);
                minus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty field, or one that is not a number, becomes 0, not -1. Minus
                        // never goes below -9999, so -9999 stays -9999. As with plus, only button
                        // presses are clamped, not typed values.
                        int value = 0;
                        if (!TextUtils.isEmpty(mEditText1.getText())) {
                            try {
                                // For example "0" becomes -1 and "-9999" becomes -10000, which the
                                // check below pulls back to -9999.
                                value = Integer.parseInt(mEditText1.getText().toString()) - 1;
                            } catch (NumberFormatException e) {
                            }
                            if (value < -9999) {
                                value = -9999;
                            }
                        }
                        mEditText1.setText(String.valueOf(value));
                        mEditText1.selectAll();
                    }
                });
                builder.setView(view);
                mEditText1 = (EditText)view.findViewById(R.id.text_comment_shift);
                // mArg1 is always shown, so a caller passing 0 opens the dialog with "0" selected.
                mEditText1.setText(String.valueOf(mArg1));
                mEditText1.selectAll();
                break;
            }
            // Comment URL: a spinner picks the site kind, a label shows the fixed prefix for that
            // kind, and the field takes the rest. OK sends code 11 with the current kind and mArg2
            // as the message arguments, and the typed text in the data bundle.
            case R.id.menu_comment_url: {
                View view = inflater.inflate(R.layout.comment_url_dialog, null, false);
                builder.setTitle(R.string.menu_comment_url);
                builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No emptiness check here, so a blank field is still sent as an empty
                        // movie id.
                        String value = mEditText1.getText().toString().trim();
                        // mArg1 is read at click time, so it carries any kind chosen in the
                        // spinner, not necessarily the value the caller passed in.
                        Message msg = mHandler.obtainMessage(11, mArg1, mArg2);
                        Bundle data = new Bundle(1);
                        data.putString(SettingDialogFragment.KEY_MOVIE_ID, value);
                        msg.setData(data);
                        msg.sendToTarget();
                        
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden only after the message has been queued.
                        imm.hideSoftInputFromWindow(mEditText1.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                });
                builder.setView(view);
                mEditText1 = (EditText)view.findViewById(R.id.text_movie_id);
                // Prefilled text is selected so that typing replaces it. With a null or empty
                // mText1 the field stays blank.
                if (!TextUtils.isEmpty(mText1)) {
                    mEditText1.setText(mText1);
                    mEditText1.selectAll();
                }
                mTextView = (TextView) view.findViewById(R.id.label_comment_url);
                Spinner spinner = (Spinner) view.findViewById(R.id.spinner_comment_url);
                // Select the site matching the current URL kind
                switch (mArg1) {
                    case 2:
                    case 3:
                        spinner.setSelection(1);
                        mTextView.setText("http://www.nosub.tv/watch/");
                        mEditText1.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
                    case 4:
                    case 5:
                        spinner.setSelection(2);
                        mTextView.setText("http://say-move.org/comeplay.php?comeid=");
                        mEditText1.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
                    case 6:
                    case 7:
                        spinner.setSelection(3);
                        mTextView.setText("http://momovideo.net/mediaview/playback/");
                        mEditText1.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
                    case 13:
                    case 14:
                        spinner.setSelection(4);
                        mTextView.setText("http://www.nicovideo.jp/watch/");
                        mEditText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                        break;
                    // Catches 1, 0 and every kind not listed above, and shows them as position 0.
                    default:
                        spinner.setSelection(0);
                        mTextView.setText("http://dalnonix.in/");
                        mEditText1.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
                }
                // Each position writes back the first kind of its pair (1, 2, 4, 6, 13). If the
                // spinner reports its starting position, a kind such as 3 is rewritten to 2 before
                // OK is pressed.
                spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                mArg1 = 1;
                                mTextView.setText("http://dalnonix.in/");
                                break;
                            case 1:
                                mArg1 = 2;
                                mTextView.setText("http://www.nosub.tv/watch/");
                                break;
                            case 2:
                                mArg1 = 4;
                                mTextView.setText("http://say-move.org/comeplay.php?comeid=");
                                break;
                            case 3:
                                mArg1 = 6;
                                mTextView.setText("http://momovideo.net/mediaview/playback/");
                                break;
                            case 4:
                                mArg1 = 13;
                                mTextView.setText("http://www.nicovideo.jp/watch/");
                                break;
                        }
                        // As when the dialog opens: free text for position 4, digits for the rest.
                        mEditText1.setInputType(position == 4 ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE : InputType.TYPE_CLASS_NUMBER);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing
                    }
                });
                break;
            }
            // Comment title: two fields for title and episode. OK sends code 18 with both trimmed
            // values in the bundle, even when they are empty.
            case R.id.menu_comment_title: {
                View view = inflater.inflate(R.layout.comment_title_dialog, null, false);
                builder.setTitle(R.string.menu_comment_tilte);
                builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = mEditText1.getText().toString().trim();
                        String episode = mEditText2.getText().toString().trim();
                        Message msg = mHandler.obtainMessage(18);
                        Bundle data = new Bundle(2);
                        data.putString(SettingDialogFragment.KEY_COMMENT_TITLE, title);
                        data.putString(SettingDialogFragment.KEY_COMMENT_EPISODE, episode);
                        msg.setData(data);
                        msg.sendToTarget();
                        
                        // Hides the keyboard for both fields after the message is queued, since
                        // either one may hold focus.
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mEditText1.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        imm.hideSoftInputFromWindow(mEditText2.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                });
                builder.setView(view);
                mEditText1 = (EditText)view.findViewById(R.id.text_comment_title);
                mEditText1.setText(mText1);
                mEditText2 = (EditText)view.findViewById(R.id.text_comand_episode);
                mEditText2.setText(mText2);
                // Focus goes to the first empty field: title first, then episode. If both are
                // filled, focus stays wherever the layout puts it.
                if (TextUtils.isEmpty(mText1)) {
                    mEditText1.requestFocus();
                }
                else if (TextUtils.isEmpty(mText2)) {
                    mEditText2.requestFocus();
                }
                break;
            }
            // Comment send: a body field and a mail field. OK with a body sends code 12 with mail,
            // body and the vpos from mArg1. Every other outcome sends code 3.
            case R.id.menu_comment_send: {
                View view = inflater.inflate(R.layout.comment_send_dialog, null, false);
                builder.setTitle(R.string.menu_comment_send);
                builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String body = mEditText1.getText().toString().trim();
                        String mail = mEditText2.getText().toString().trim();
                        // Only the body is required. An empty mail is sent as an empty string.
                        if (TextUtils.isEmpty(body)) {
                            // message no input data
                            mHandler.obtainMessage(3).sendToTarget();
                        }
                        else {
                            body = body.trim();
                            mail = mail.trim();
                            Message msg = mHandler.obtainMessage(12);
                            Bundle data = new Bundle(4);
                            data.putString(SettingDialogFragment.KEY_CHAT_MAIL, mail);
                            data.putString(SettingDialogFragment.KEY_CHAT_BODY, body);
                            // vpos is passed straight through from the caller's mArg1. Nothing in
                            // this dialog changes it.
                            data.putInt(SettingDialogFragment.KEY_CHAT_VPOS, mArg1);
                            msg.setData(data);
                            msg.sendToTarget();
                            
                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The keyboard is hidden only on a successful send. When the body is
                            // empty, only code 3 is sent.
                            imm.hideSoftInputFromWindow(mEditText1.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // message cancel
                        mHandler.obtainMessage(3).sendToTarget();
                    }
                });
                builder.setView(view);
                mEditText1 = (EditText)view.findViewById(R.id.text_comment_send);
                mEditText2 = (EditText)view.findViewById(R.id.text_comand_send);
                break;
            }
            // Sort: the layout to inflate comes from the caller through mArg2. After that, mArg2
            // is reused to hold the order spinner's position, and OK sends code 31 with the
            // combined sort value in arg1.
            case R.id.menu_sort: {
                View view = inflater.inflate(mArg2, null, false);
                builder.setTitle(R.string.menu_sort);
                builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends whatever mArg1 holds after any spinner changes.
                        mHandler.obtainMessage(31, mArg1, 0).sendToTarget();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                });
                builder.setView(view);
                Spinner kindSpinner = (Spinner) view.findViewById(R.id.spinner_sort_kind);
                Spinner orderSpinner = (Spinner) view.findViewById(R.id.spinner_sort_order);
                // Sort value = kind * 2 + order
                switch(mArg1) {
                    // Splits the incoming value into spinner positions. For example 3 gives kind 1
                    // and order 1, and 4 gives kind 2 and order 0. Values outside 0 to 5 leave the
                    // spinners and mArg2 as they are.
                    case 0:
                        kindSpinner.setSelection(0);
                        orderSpinner.setSelection(0);
                        mArg2 = 0;
                        break;
                    case 1:
                        kindSpinner.setSelection(0);
                        orderSpinner.setSelection(1);
                        mArg2 = 1;
                        break;
                    case 2:
                        kindSpinner.setSelection(1);
                        orderSpinner.setSelection(0);
                        mArg2 = 0;
                        break;
                    case 3:
                        kindSpinner.setSelection(1);
                        orderSpinner.setSelection(1);
                        mArg2 = 1;
                        break;
                    case 4:
                        kindSpinner.setSelection(2);
                        orderSpinner.setSelection(0);
                        mArg2 = 0;
                        break;
                    case 5:
                        kindSpinner.setSelection(2);
                        orderSpinner.setSelection(1);
                        mArg2 = 1;
                        break;
                    default:
                        break;
                }
                // Rebuilds mArg1 from the new kind and the stored order in mArg2. For example,
                // with order 1 stored, picking kind 2 sets mArg1 to 5. Because the values match
                // the positions set above, a report of the starting positions keeps mArg1
                // unchanged.
                kindSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                if (mArg2 == 0) {
                                    mArg1 = 0;
                                }
                                else {
                                    mArg1 = 1;
                                }
                                break;
                            case 1:
                                if (mArg2 == 0) {
                                    mArg1 = 2;
                                }
                                else {
                                    mArg1 = 3;
                                }
                                break;
                            case 2:
                                if (mArg2 == 0) {
                                    mArg1 = 4;
                                }
                                else {
                                    mArg1 = 5;
                                }
                                break;
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do Nothing
                    }
                });
                orderSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Stores the order first, so a later kind change combines with it.
                        mArg2 = position;
                        // Keeps the kind implied by the current mArg1 and swaps only the order
                        // half. For example, mArg1 = 5 with order 0 chosen becomes 4. A value
                        // outside 0 to 5 is left unchanged.
                        switch (mArg1) {
                            case 0:
                            case 1:
                                if (mArg2 == 0) {
                                    mArg1 = 0;
                                }
                                else {
                                    mArg1 = 1;
                                }
                                break;
                            case 2:
                            case 3:
                                if (mArg2 == 0) {
                                    mArg1 = 2;
                                }
                                else {
                                    mArg1 = 3;
                                }
                                break;
                            case 4:
                            case 5:
                                if (mArg2 == 0) {
                                    mArg1 = 4;
                                }
                                else {
                                    mArg1 = 5;
                                }
                                break;
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do Nothing
                    }
                });
                break;
            }
            // Filter: one spinner picks the filter kind, and OK sends code 40 with the chosen kind
            // in arg1.
            case R.id.menu_filter: {
                View view = inflater.inflate(R.layout.filter_dialog, null, false);
                builder.setTitle(R.string.menu_filter);
                builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // mArg1 is read at click time, so it is the kind set by the spinner
                        // listener, or the caller's value if the spinner never reported a choice.
                        mHandler.obtainMessage(40, mArg1, 0).sendToTarget();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                });
                builder.setView(view);
                Spinner filterKindSpinner = (Spinner) view.findViewById(R.id.spinner_filter_kind);
                // Map the filter kind to its spinner position
                switch (mArg1) {
                    case 0:
                        filterKindSpinner.setSelection(0);
                        break;
                    case 1:
                        filterKindSpinner.setSelection(1);
                        break;
                    case 3:
                        filterKindSpinner.setSelection(2);
                        break;
                    case 5:
                        filterKindSpinner.setSelection(3);
                        break;
                    case 7:
                        filterKindSpinner.setSelection(4);
                        break;
                    case 8:
                        filterKindSpinner.setSelection(5);
                        break;
                    case 9:
                        filterKindSpinner.setSelection(6);
                        break;
                    case 10:
                        filterKindSpinner.setSelection(7);
                        break;
                    case 11:
                        filterKindSpinner.setSelection(8);
                        break;
                    case 12:
                        filterKindSpinner.setSelection(9);
                        break;
                    case 14:
                        filterKindSpinner.setSelection(10);
                        break;
                }
                // The reverse mapping of the switch above, so opening with a kind and sending
                // without changes returns the same kind. For example, position 10 sets mArg1 to
                // 14.
                filterKindSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                mArg1 = 0;
                                break;
                            case 1:
                                mArg1 = 1;
                                break;
                            case 2:
                                mArg1 = 3;
                                break;
                            case 3:
                                mArg1 = 5;
                                break;
                            case 4:
                                mArg1 = 7;
                                break;
                            case 5:
                                mArg1 = 8;
                                break;
                            case 6:
                                mArg1 = 9;
                                break;
                            case 7:
                                mArg1 = 10;
                                break;
                            case 8:
                                mArg1 = 11;
                                break;
                            case 9:
                                mArg1 = 12;
                                break;
                            case 10:
                                mArg1 = 14;
                                break;
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do Nothing
                    }
                });
                break;
            }
            // Search by word reuses the NG word layout with a search hint. Search sends code 32
            // with the trimmed keyword as obj, even when it is empty.
            case R.id.menu_search_comment_word: {
                View view = inflater.inflate(R.layout.ng_word_dialog, null, false);
                builder.setTitle(R.string.menu_search_comment_word);
                builder.setPositiveButton(android.R.string.search_go, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String keyword = mEditText1.getText().toString().trim();
                        mHandler.obtainMessage(32, keyword).sendToTarget();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                });
                builder.setView(view);
                mEditText1 = (EditText)view.findViewById(R.id.text_ng_word);
                mEditText1.setHint(R.string.description_search_keyword);
                if (!TextUtils.isEmpty(mText1)) {
                    mEditText1.setText(mText1);
                }
                break;
            }
            // Search by ID reuses the NG ID layout with its own hint, and Search sends code 33
            // with the trimmed keyword, empty or not.
            case R.id.menu_search_comment_id: {
                View view = inflater.inflate(R.layout.ng_id_dialog, null, false);
                builder.setTitle(R.string.menu_search_comment_id);
                builder.setPositiveButton(android.R.string.search_go, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String keyword = mEditText1.getText().toString().trim();
                        mHandler.obtainMessage(33, keyword).sendToTarget();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                });
                builder.setView(view);
                mEditText1 = (EditText)view.findViewById(R.id.text_ng_id);
                mEditText1.setHint(R.string.description_search_id);
                if (!TextUtils.isEmpty(mText1)) {
                    mEditText1.setText(mText1);
                }
                break;
            }
            // Rename tag: this case label is a string resource id, not a layout or menu id, so the
            // tag shown for it must be that string id's number. OK sends code 42 with the new
            // name.
            case R.string.context_menu_tag_name_change: {
                View view = inflater.inflate(R.layout.tag_dialog, null, false);
                builder.setTitle(R.string.context_menu_tag_name_change);
                builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String tagName = mEditText1.getText().toString().trim();
                        if (TextUtils.isEmpty(tagName)) {
                            Toast.makeText(getActivity(), R.string.message_no_input_data, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // A name that matches the current one apart from case sends nothing.
                            // For example, renaming "News" to "news" does nothing.
                            if (!tagName.equalsIgnoreCase(mText1)) {
                                Message msg = mHandler.obtainMessage(42, tagName);
                                mHandler.sendMessage(msg);
                            }
                        }
                    }});
                builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                });
                builder.setView(view);
                mEditText1 = (EditText)view.findViewById(R.id.text_tag_name);
                if (mText1.length() > 0) {
                    mEditText1.setText(mText1);
                    mEditText1.selectAll();
                }
                break;
            }
            // Create tag: the same layout as rename. OK sends code 41 with the trimmed name, and a
            // blank name shows only a toast. No comparison with mText1 is made here.
            case R.id.menu_tag_create: {
                View view = inflater.inflate(R.layout.tag_dialog, null, false);
                builder.setTitle(R.string.menu_tag_create);
                builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String tagName = mEditText1.getText().toString().trim();
                        if (TextUtils.isEmpty(tagName)) {
                            Toast.makeText(getActivity(), R.string.message_no_input_data, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Message msg = mHandler.obtainMessage(41, tagName);
                            mHandler.sendMessage(msg);
                        }
                    }});
                builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                });
                builder.setView(view);
                mEditText1 = (EditText)view.findViewById(R.id.text_tag_name);
                if (mText1.length() > 0) {
                    mEditText1.setText(mText1);
                    mEditText1.selectAll();
                }
                break;
            }
        }
        // Each case has already added its title, buttons and view to the builder. A tag with no
        // matching case reaches this point untouched.
        return builder.create();
    }
}
