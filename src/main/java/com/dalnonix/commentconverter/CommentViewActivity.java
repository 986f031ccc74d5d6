/*
 * Shows the comments loaded from the file named by the launching Intent's data string as a list,
 * hiding entries that match the user's NG lists or score level and narrowing them by optional word
 * and user-id searches. onCreate configures a MessageLoader and a MessageConverter whose listeners
 * send message codes through mHandler; handleMessage reacts to those codes and to codes sent back
 * by dialog fragments, dismissing the shared wait dialog and rebuilding the list with show().
 * show() recreates the adapter from the loader's chats each time, so NG and search changes take
 * effect without reloading the file. The context menu adds or removes NG entries, the options menu
 * offers search, jump, playback and conversion of the file, and a finished conversion reloads the
 * list.
 */
package com.dalnonix.commentconverter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dalnonix.commentconverter.util.CommentViewArrayAdapter;
import com.dalnonix.commentconverter.util.CommentViewArrayItem;
import com.dalnonix.commentconverter.util.FileUtil;
import com.dalnonix.commentconverter.util.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentViewActivity extends AdViewFragmentActivity implements Handler.Callback {
	/**
	 * Route back to handleMessage for loader, converter and dialog results; onDestroy releases it
	 * and sets it to null, which is why every listener checks it before sending.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);
	private MessageConverter mMessageConverter;
	private MessageLoaderInterface mMessageLoader;
	private ListView mListView;
	private String mUrl;
    private NgIdRegistry mNgIdRegistry;
    private NgWordRegistry mNgWordRegistry;
    private NgCommandRegistry mNgCommandRegistry;
    /**
     * At most one wait dialog exists at a time; setWait does nothing while this is non-null, so
     * every path that dismisses it must also null it.
     */
    private ProgressDialog mWaitDialog = null;
	/**
	 * Row whose context menu was opened last; onContextItemSelected and the NG-delete confirmation
	 * read it.
	 */
	private CommentViewArrayItem mCommentViewArrayItem;
	/**
	 * True from the moment a conversion starts until code 43, 44 or 45 arrives; it decides whether
	 * cancelling the wait dialog only toasts or closes the activity.
	 */
	private boolean mIsConverting = false;
	private int mShareNgIdThreshold;
	private int mShareNgWordThreshold;
	/**
	 * Score level read once in onCreate and used only by isShareNgLevel; the loader itself is
	 * given level 0.
	 */
	private int mShareNgLevel;
	/**
	 * An empty search term means no filter on that field.
	 */
	private String mSearchId    = "";
	private String mSearchWord  = "";
	/**
	 * Number of rows produced by the last show(); bounds the jump dialog and disables it at 0.
	 */
	private int mTotal          = 0;

	/**
	 * Codes 0 and 1 come from the loader, 43 to 45 from the converter, and 13, 32 and 33 from
	 * dialog fragments; every case returns true.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean result = true;
		switch (msg.what) {
			case 0 : // comments loaded
				if (mWaitDialog != null){
					try {
						mWaitDialog.dismiss();
					}
					catch (Exception e) {
					}finally {
						mWaitDialog = null;
					}
				}
				// A load that succeeds with no chats is reported the same way as a failed load.
				int lastRes = mMessageLoader.getChatsSize();
				if (lastRes > 0){
					show(false);
				}else {
					Util.showErrorDialog(this, getString(R.string.message_not_found_comment_data), true);
				}
				break;
			case 43 : // conversion finished
					mIsConverting = false;
					if (mWaitDialog != null){
						try {
							mWaitDialog.dismiss();
						}
						catch (Exception e) {
						}finally {
							mWaitDialog = null;
						}
					}
					Toast.makeText(getApplicationContext(), R.string.message_comment_convert_complete, Toast.LENGTH_LONG).show();
					// The converted file is re-read: the loader is stopped and restarted, and
					// because the old wait dialog was just dismissed and nulled, setWait can open
					// a fresh one that code 0 or 1 later closes.
					mMessageLoader.finish();
					mMessageLoader.startLoad();
					setWait(getString(R.string.message_preparing_comment));
				break;
			case 1 : // loading failed
				if (mWaitDialog != null){
					try {
						mWaitDialog.dismiss();
					}
					catch (Exception e) {
					}finally {
						mWaitDialog = null;
					}
				}
				Util.showErrorDialog(this, getString(R.string.message_not_found_comment_data), true);
				break;
			case 44 : // conversion failed
				mIsConverting = false;
				if (mWaitDialog != null){
					try {
						mWaitDialog.dismiss();
					}
					catch (Exception e) {
					}finally {
						mWaitDialog = null;
					}
				}
				Util.showErrorDialog(this, R.string.message_fail_comment_convert, false);
				break;
			case 45 : // conversion found no comments
				mIsConverting = false;
				if (mWaitDialog != null){
					try {
						mWaitDialog.dismiss();
					}
					catch (Exception e) {
					}finally {
						mWaitDialog = null;
					}
				}
				Util.showErrorDialog(this, getString(R.string.message_not_found_comment_data), false);
				break;
			// arg1 carries the context-menu id given to the dialog via setArg1 and obj the edited
			// text; a new entry is saved and the list rebuilt at its current scroll position.
			case 13 : { // NG entry entered in the setting dialog
				switch (msg.arg1) {
					case R.string.context_menu_ng_word :
						if (mNgWordRegistry.checkDuplicateData(msg.obj.toString())) {
							Toast.makeText(this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
						} else {
				  			mNgWordRegistry.addData(msg.obj.toString());
				  			mNgWordRegistry.save();
							show(true);
						}
						break;
					case R.string.context_menu_ng_id :
						if (mNgIdRegistry.checkDuplicateData(msg.obj.toString())) {
							Toast.makeText(this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
						} else {
				  			mNgIdRegistry.addData(msg.obj.toString());
				  			mNgIdRegistry.save();
							show(true);
						}
						break;
					default:
						break;
				}
				break;
			}
			case 32 : { // search word entered
				// Re-entering the same term does nothing; a new term rebuilds the list from the
				// top.
				if (!msg.obj.toString().equals(mSearchWord)) {
					mSearchWord = msg.obj.toString();
					show(false);
				}
				break;
			}
			case 33 : { // search user id entered
				if (!msg.obj.toString().equals(mSearchId)) {
					mSearchId = msg.obj.toString();
					show(false);
				}
				break;
			}
			default:
				break;
		}

		return result;
	}

    /**
     * Without a data string the activity finishes before any setup, so later code never sees a
     * null mUrl. The title is the URL-decoded last path segment, e.g. "a%20b+c.xml" becomes "a b
     * c.xml".
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Intent intent = getIntent();
	    mUrl = intent.getDataString();
	    if (mUrl != null){
	    	File file = new File(mUrl);
        	try {
        		setTitle(URLDecoder.decode(file.getName(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				setTitle(file.getName());
				e.printStackTrace();
			}

	    } else {
	    	finish();
	    	return;
	    }

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// comment_count caps how many chats the loader is asked to keep, 5000 by default.
		int maxLastRes = Integer.parseInt(prefs.getString("comment_count", "5000"));
		mNgIdRegistry  = NgIdRegistry.getInstance(this);
		mNgWordRegistry = NgWordRegistry.getInstance(this);
		mNgCommandRegistry = NgCommandRegistry.getInstance(this);

		boolean disableCommand = prefs.getBoolean("disable_command", false);
	  	boolean shareNg = prefs.getBoolean("share_ng", true);
      	mShareNgIdThreshold = Integer.parseInt(prefs.getString("share_ng_id", "5"));
      	mShareNgWordThreshold = Integer.parseInt(prefs.getString("share_ng_word", "5"));
      	mShareNgLevel = Integer.parseInt(prefs.getString("share_ng_level", "0"));
      	boolean lawnMowersEnable = prefs.getBoolean("enable_lawn_mowers", false);
      	String lawnMowersString = prefs.getString("lawn_mowers_string","w");
		setContentView(R.layout.activity_comment_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mMessageConverter = new MessageConverter(prefs);
        // Converter outcomes map to codes 43 (done), 44 (error) and 45 (no comments found).
        mMessageConverter.setEventListener(new MessageConverter.EventListener() {

			@Override
			public void onFinished(MessageConverter sender) {
				if (mHandler != null) {
		  			mHandler.sendEmptyMessage(43);
	  			}
			}

			@Override
			public void onOccurredError(MessageConverter sender,
					String errorMessage) {
				if (mHandler != null) {
		  			mHandler.sendEmptyMessage(44);
	  			}
			}

			@Override
			public void onOccurredError_not_found(MessageConverter sender,
					String errorMessage) {
				if (mHandler != null) {
		  			mHandler.sendEmptyMessage(45);
	  			}
			}
        });


		// The loader gets no NG registries and share level 0; show() applies the registries and
		// mShareNgLevel itself on every rebuild, which is why adding or removing an NG entry only
		// needs show().
		mMessageLoader = new MessageLoader();
	    mMessageLoader.setUrl(mUrl);
	    mMessageLoader.setMaxLastRes(maxLastRes);
		mMessageLoader.setNgIdRegistry(null);
		mMessageLoader.setNgWordRegistry(null);
		mMessageLoader.setNgCommandRegistry(null);
		mMessageLoader.setDisableCommand(disableCommand);
	    mMessageLoader.setShareNg(shareNg);
	    mMessageLoader.setShareNgIdThreshold(mShareNgIdThreshold);
	    mMessageLoader.setShareNgWordThreshold(mShareNgWordThreshold);
	    mMessageLoader.setShareNgLevel(0);
	    mMessageLoader.setNgWordLength(1000);
	    mMessageLoader.setNgWordLengthAA(true);
	    mMessageLoader.setLawnMowersEnable(lawnMowersEnable);
	    mMessageLoader.setLawnMowersString(lawnMowersString);
	    mMessageLoader.setCommentGetTo(MessageLoaderInterface.COMMENT_GET_TO_LOCAL);
	    mMessageLoader.setCommentGetFrom(MessageLoaderInterface.COMMENT_GET_FROM_VIEWER);
		mMessageLoader.setEventListener(new MessageLoaderInterface.EventListener() {

			@Override
			public void onFinished(MessageLoaderInterface loader) {
				if (mHandler != null) {
		  			mHandler.sendEmptyMessage(0);
	  			}
			}

			@Override
			public void onOccurredError(MessageLoaderInterface loader,
					String errorMessage) {
				if (mHandler != null) {
		  			mHandler.sendEmptyMessage(1);
	  			}
			}

		});
		// Loading starts here and reports as code 0 or 1; the show() that code 0 triggers uses
		// mListView, which is assigned just below.
		mMessageLoader.startLoad();
        mListView = (ListView)findViewById(R.id.list_view_comment);
        // A plain tap opens the same context menu as a long press.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				view.showContextMenu();
			}

		});
		registerForContextMenu(mListView);
		setPrefAdDiableTimeKey("ad_disable_time_" + this.getClass().getSimpleName());
		// If the user cancels this dialog while no conversion is running, the cancel handler stops
		// the work and closes the activity.
		setWait(getString(R.string.message_preparing_comment));
	}

	/**
	 * Rebuilds the adapter from the loader's chats. With scroll true the first visible row and its
	 * pixel offset are kept; with false the list returns to the top. Every chat that passes the
	 * search filter adds exactly one to either okCnt or ngCnt, and their sum becomes mTotal.
	 */
	private void show(boolean scroll){
		int position = 0;
		int y = 0;
		if (scroll) {
			if (mListView != null) {
				if (mListView.getChildAt(0) != null) {
					position = mListView.getFirstVisiblePosition();
					y = mListView.getChildAt(0).getTop();
				}
			}
		}
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    // Read on every call, so length settings changed elsewhere apply on the next rebuild.
	    int ngWordLength = Integer.parseInt(prefs.getString("ng_word_length", "30"));
	    boolean ngWordLengthAA = prefs.getBoolean("ng_word_length_aa", true);

		List<CommentViewArrayItem> items = new ArrayList<CommentViewArrayItem>();
		List<MessageChat> chats = mMessageLoader.getChats();
		int okCnt = 0;
		int ngCnt = 0;
		for (MessageChat chat : chats) {
			int ngType = CommentViewArrayItem.NG_TYPE_NONE;
			String text = chat.getText();
			int color = chat.getColor();
			if (color == Color.BLACK) {
				color = Color.WHITE;
			}
			//片方または両方検索のとき
			if ((TextUtils.isEmpty(mSearchWord) || text.contains(mSearchWord)) &&
				(TextUtils.isEmpty(mSearchId)   || (!TextUtils.isEmpty(chat.getUserId()) && chat.getUserId().equals(mSearchId)))
			) {
				// Checks run in a fixed order and the first match wins: NG ID, NG word, NG command,
				// length. After those come shared NG from the loader and score level. The ngType
				// values are read back by the context menu.
				if (isNgId(chat.getUserId())) {
					text = getString(R.string.ng_comment) + "（"  + getString(R.string.pref_title_ng_id) + "）";
					ngType = CommentViewArrayItem.NG_TYPE_ID;
					ngCnt++;
				} else if (isNgWord(text)) {
					text = getString(R.string.ng_comment) + "（"  + getString(R.string.pref_title_ng_word) + "）";
					ngType = CommentViewArrayItem.NG_TYPE_WORD;
					ngCnt++;
				} else if (isNgCommand(chat.getMail())) {
					text = getString(R.string.ng_comment) + "（"  + getString(R.string.pref_title_ng_command) + "）";
					ngType = CommentViewArrayItem.NG_TYPE_COMMAND;
					ngCnt++;
				} else if (text.length() >= ngWordLength ) {
					if (!ngWordLengthAA) {
						text = getString(R.string.ng_comment) + "（"  + getString(R.string.pref_title_ng_word_length) + "）";
						ngType = CommentViewArrayItem.NG_TYPE_LENGTH;
						ngCnt++;
					} else {
						// multi-line comments (ASCII art) are exempt from the length limit
						Pattern p = Pattern.compile("\n");
						Matcher m = p.matcher(chat.getText());
						if (!m.find()) {
							text = getString(R.string.ng_comment) + "（"  + getString(R.string.pref_title_ng_word_length) + "）";
							ngType = CommentViewArrayItem.NG_TYPE_LENGTH;
							ngCnt++;
						}
					}
				}
				// Shared NG and score level are tested only when no local rule matched, so each
				// hidden row is counted once.
				if (ngType == CommentViewArrayItem.NG_TYPE_NONE) {
					if (chat.getNgType() == CommentViewArrayItem.NG_TYPE_SHARE_ID) {
						// The label includes the configured threshold, e.g. with
						// mShareNgIdThreshold 5 it reads as the share-NG ID label followed by ":5"
						// and the count-over suffix.
						text = getString(R.string.ng_comment) + "（"  + getString(R.string.share_ng) + "［" + getString(R.string.pref_title_ng_id) + ":" + mShareNgIdThreshold + getString(R.string.count_over) + "］）";
						ngType = CommentViewArrayItem.NG_TYPE_SHARE_ID;
						ngCnt++;
					} else if (chat.getNgType() == CommentViewArrayItem.NG_TYPE_SHARE_COMMENT){
						text = getString(R.string.ng_comment) + "（"  + getString(R.string.share_ng) + "［" + getString(R.string.pref_title_ng_word) + ":" + mShareNgWordThreshold + getString(R.string.count_over) + "］）";
						ngType = CommentViewArrayItem.NG_TYPE_SHARE_COMMENT;
						ngCnt++;
					} else if (isShareNgLevel(chat.getScore())){
						text = getString(R.string.ng_comment) + "（"  + getString(R.string.pref_title_share_ng_level) + "）";
						ngType = CommentViewArrayItem.NG_TYPE_SHARE_LEVEL;
						ngCnt++;
					} else {
						okCnt++;
					}
				}
				int fontSize;
				// Size type 0 gives 26, 1 gives 18, 2 gives 12, and any other value falls back to
				// 18.
				switch (chat.getFontSizeType()) {
				case 0 :
					fontSize = 26;
					break;
				case 1 :
					fontSize = 18;
					break;
				case 2 :
					fontSize = 12;
					break;
				default :
					fontSize = 18;
					break;
				}
		    	// The row keeps ngType and the user id so the context menu can offer the right
		    	// actions even when its text was replaced by an NG label.
		    	items.add(new CommentViewArrayItem(text, chat.getVpos(), color, fontSize, chat.getPos(), chat.getUserId(), ngType));

			}
		}
		ListAdapter adapter = new CommentViewArrayAdapter(this, R.layout.comment_view, items);
		mListView.setAdapter(adapter);
		// Restores the position captured at the top; both stay 0 when scroll is false or the list
		// had no rows.
		mListView.setSelectionFromTop(position, y);

		// Shows visible and hidden counts, e.g. 120 shown and 3 hidden give the comment label,
		// ":120", the count suffix, then "［NG:3" and the count suffix.
		String subtitle = getString(R.string.comment) + ":" + okCnt + getString(R.string.count) + "［NG:" + ngCnt + getString(R.string.count) + "］" ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		getActionBar().setSubtitle(subtitle);
    	}

  		if (okCnt == 0 && ngCnt == 0) {
 			Toast.makeText(this,  getString(R.string.message_not_found_comment_data), Toast.LENGTH_LONG ).show();
  		} else {
  			Toast.makeText(this, subtitle, Toast.LENGTH_LONG ).show();
  		}
		mTotal = okCnt + ngCnt;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	  super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_commnet_viewer, menu);
		return true;
	}

	 /**
	  * Every item, handled or not, returns true.
	  */
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		    case android.R.id.home :
		    	finish();
		    	break;
			case R.id.menu_search_comment_word :
				// The current search term prefills the dialog; the dialog fragment takes the menu
				// id as its tag and reports through mHandler.
				setSearchDialog(R.id.menu_search_comment_word, mSearchWord);
		        break;
			case R.id.menu_search_comment_id :
				setSearchDialog(R.id.menu_search_comment_id, mSearchId);
		        break;
			case R.id.menu_comment_jump :
				// Only offered when rows exist, so the jump dialog's clamp to mTotal always yields
				// at least row 1.
				if (mTotal > 0) {
					setJumpDialog();
				}
		        break;
		    case R.id.menu_play :
		    	Intent intentPlayer = new Intent(getApplicationContext(), PlayerService.class);
			    // "+" is turned into a space before parsing, matching how the title decoding
			    // treats it.
			    intentPlayer.setData(Uri.parse(mUrl.replace("+", " ")));
			    PlayerServiceContext.getInstance(getApplicationContext()).startService(intentPlayer);
		    	break;
			case R.id.menu_convert:
				setConfirmConvertDialog();
		        break;
			}
		return true;
	}

	/**
	 * Menu item ids reuse string resource ids for the NG actions, and handleMessage code 13
	 * switches on those same ids. NG word and word search are offered only for visible rows, since
	 * a hidden row's text is the NG label; the NG ID entry becomes a delete entry when the row is
	 * hidden by NG ID, and neither ID action appears without a user id.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		   super.onCreateContextMenu(menu, view, info);
		   AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)info;
		   ListView listView = (ListView)view;
		   CommentViewArrayItem item = (CommentViewArrayItem)listView.getItemAtPosition(adapterInfo.position);
		   mCommentViewArrayItem = item;
		   if (item.getNgType() == CommentViewArrayItem.NG_TYPE_NONE) {
			   menu.add(Menu.NONE, R.string.context_menu_ng_word, 0, getString(R.string.context_menu_ng_word));
		   }
		   if (!TextUtils.isEmpty(mCommentViewArrayItem.getUserId())) {
			   if (item.getNgType() != CommentViewArrayItem.NG_TYPE_ID) {
				   menu.add(Menu.NONE, R.string.context_menu_ng_id, 0, getString(R.string.context_menu_ng_id));
			   } else {
				   menu.add(Menu.NONE, R.string.context_menu_ng_id_delete, 0, getString(R.string.context_menu_ng_id_delete));
			   }
		   }
		   if (item.getNgType() == CommentViewArrayItem.NG_TYPE_NONE) {
			   menu.add(Menu.NONE, R.id.menu_search_comment_word, 0, getString(R.string.menu_search_comment_word));
		   }
		   if (!TextUtils.isEmpty(mCommentViewArrayItem.getUserId())) {
			   menu.add(Menu.NONE, R.id.menu_search_comment_id, 0, getString(R.string.menu_search_comment_id));
		   }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuId = item.getItemId();
	    switch (menuId) {
	    case R.string.context_menu_ng_word :
	    	 // Once the list holds pref_max_ng entries, a toast replaces the dialog; otherwise the
	    	 // dialog is prefilled with the row text and its result returns as code 13.
	    	 if (mNgWordRegistry.getSize() >= this.getResources().getInteger(R.integer.pref_max_ng)) {
	    		 Toast.makeText(getApplicationContext(), R.string.message_max_data, Toast.LENGTH_LONG).show();
	    	 } else {
	    		 SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
		 		settingDialogFragment.setHandler(mHandler);
		  		settingDialogFragment.setText1(mCommentViewArrayItem.getText());
		  		settingDialogFragment.setArg1(menuId);
		  		settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(SettingDialogFragment.TAG_NG_WORD_ADD));
	    	 }
	          break;
	    case R.string.context_menu_ng_id :
	    	 if (mNgIdRegistry.getSize() >= this.getResources().getInteger(R.integer.pref_max_ng)) {
	    		 Toast.makeText(getApplicationContext(), R.string.message_max_data, Toast.LENGTH_LONG).show();
	    	 } else {
	    		 SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
		 		settingDialogFragment.setHandler(mHandler);
		  		settingDialogFragment.setText1(mCommentViewArrayItem.getUserId());
		  		settingDialogFragment.setArg1(menuId);
		  		settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(SettingDialogFragment.TAG_NG_ID_ADD));
	    	 }
	          break;
	    case R.string.context_menu_ng_id_delete :
	    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.confirm);
			alertDialogBuilder.setMessage(R.string.message_confirm_release);
			alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int which) {
		    	   // Removal is saved at once and the list rebuilt at the current position, so the
		    	   // unblocked comments reappear in place.
		    	   mNgIdRegistry.removeData(mCommentViewArrayItem.getUserId());
		    	   mNgIdRegistry.save();
		    	   show(true);
		    	}
		    });
			alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog,int id) {
		    	}
	    	});
			alertDialogBuilder.setCancelable(true);
		    AlertDialog alertDialog = alertDialogBuilder.create();
		    alertDialog.show();
          break;
	    case R.id.menu_search_comment_word :
	    		setSearchDialog(R.id.menu_search_comment_word, mCommentViewArrayItem.getText());
	          break;
	    case R.id.menu_search_comment_id :
	    		setSearchDialog(R.id.menu_search_comment_id, mCommentViewArrayItem.getUserId());
	          break;
	    }
	    // The result from super is returned even for handled items.
	    return super.onContextItemSelected(item);
	}

	/**
	 * While a search is active, Back clears both terms and shows the full list, consuming the key;
	 * only a Back with no search reaches super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if ((keyCode ==  KeyEvent.KEYCODE_BACK) && (!TextUtils.isEmpty(mSearchId) || !TextUtils.isEmpty(mSearchWord))){
			mSearchId = "";
			mSearchWord = "";
			show(false);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
    public void onResume(){
    	super.onResume();
	    //プレイヤーを起動するタイミング
    	PlayerServiceContext.getInstance(getApplicationContext());
    }

	/**
	 * Listeners are detached and mHandler nulled, so callbacks arriving after destruction see a
	 * null handler and send nothing. Any exception during teardown is only printed.
	 */
	@Override
    public void onDestroy(){
    	super.onDestroy();
        try {
            if (mListView  != null) {
            	unregisterForContextMenu(mListView);
            	mListView.setAdapter(null);
            	mListView = null;
            }
            if (mMessageLoader != null) {
            	mMessageLoader.clearChats();
            	mMessageLoader.setEventListener(null);
            	mMessageLoader = null;
            }
            if (mMessageConverter != null) {
            	mMessageConverter.destroy();
            	mMessageConverter.setEventListener(null);
            	mMessageConverter = null;
            }
            mHandler.release();
            mHandler = null;
 	    }catch (Exception e) {
		    e.printStackTrace();
	    }
    }

	/**
	 * When a dialog is already showing this is a no-op and its message is not changed.
	 */
	private void setWait(String message){
		if (mWaitDialog == null) {
			mWaitDialog = new ProgressDialog(this);
			mWaitDialog.setMessage(message);
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    mWaitDialog.setCancelable(true);
		    mWaitDialog.setCanceledOnTouchOutside(false);
 		    mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling blocks this thread until the latch of 2 reaches zero; both
					// finishAsync calls receive the same executor and latch, and an interrupt
					// simply repeats the wait.
					ExecutorService executorService = Executors.newCachedThreadPool();
					CountDownLatch latch = new CountDownLatch(2);

					mMessageLoader.finishAsync(executorService, latch);
					mMessageConverter.finishAsync(executorService, latch);

					boolean success = false;
				    do {

				        try {
				            latch.await();
				            success = true;
				        } catch(InterruptedException ex) {
				        }

				    } while(!success);

				    executorService.shutdown();
					try {
						mWaitDialog.dismiss();
					}
					catch (Exception e) {
					}finally {
						mWaitDialog = null;
					}
					// A cancelled conversion leaves the loaded list in place; cancelling anything
					// else closes the activity.
					if (CommentViewActivity.this.mIsConverting) {
						Toast.makeText(CommentViewActivity.this, R.string.message_comment_convert_cancel, Toast.LENGTH_LONG).show();
					} else {
						finish();
					}
				}
		    });
		    mWaitDialog.show();
		}
	}

	/**
	 * The id becomes the fragment's tag; unlike the NG dialogs, no arg1 is set.
	 */
	private void setSearchDialog(final int id, String text) {
		SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
 		settingDialogFragment.setHandler(mHandler);
  		settingDialogFragment.setText1(text);
  		settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(id));
	}

	/**
	 * The field starts at the 1-based first visible row. OK clamps the number to 1..mTotal and
	 * scrolls to index no-1, so with mTotal 50 entering 80 goes to index 49 and entering 0 goes to
	 * index 0.
	 */
	@SuppressLint("InflateParams")
	private void setJumpDialog( ) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		final View dialogView = getLayoutInflater().inflate(R.layout.comment_jump_dialog, null, false);
		final EditText editText = (EditText)dialogView.findViewById(R.id.text_comment_no);
		int position = mListView.getFirstVisiblePosition();
		editText.setText(String.valueOf(position + 1));
		editText.selectAll();
		alertDialog.setTitle(getString(R.string.menu_jump));
		alertDialog.setView(dialogView);
		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				//キーボードを隠す
				InputMethodManager imm = (InputMethodManager)CommentViewActivity.this.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// An empty field, or a number beyond int range, jumps nowhere.
				int no;
				try {
					no = Integer.parseInt(editText.getText().toString());
				} catch (NumberFormatException e) {
					return;
				}
				if (no <= 0){
					no = 1;
				}else if (no > mTotal) {
					no = mTotal;
				}
				mListView.setSelectionFromTop(no - 1, 0);
			}
		});
		alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		ImageButton plus = (ImageButton)dialogView.findViewById(R.id.button_plus);
		plus.setOnClickListener(new View.OnClickListener(){
		      @Override
          public void onClick(View view) {
	  				// An empty field counts as 0.
	  				int no = 0;
	  				try {
	  					no = Integer.parseInt(editText.getText().toString());
	  				} catch (NumberFormatException e) {
	  				}
	  				// Plus is capped at mTotal, so with mTotal 50 and the field at 50 it stays 50.
	  				no++;
	  				if (no > mTotal){
	  					no = mTotal;
	  				}
	  				editText.setText(String.valueOf(no));
	  				editText.selectAll();
	  		}
	  	});
		ImageButton minus = (ImageButton)dialogView.findViewById(R.id.button_minus);
		minus.setOnClickListener(new View.OnClickListener(){
		      @Override
           public void onClick(View view) {
	  				int no = 0;
	  				try {
	  					no = Integer.parseInt(editText.getText().toString());
	  				} catch (NumberFormatException e) {
	  				}
	  				// Minus never goes below 1; an empty field becomes 0 and then 1.
	  				no--;
	  				if (no < 1){
	  					no = 1;
	  				}
	  				editText.setText(String.valueOf(no));
	  				editText.selectAll();
	  		}
	  	});

		alertDialog.show();
	}

	private void setConfirmConvertDialog(){
		String fileName = mUrl;
		if (fileName.startsWith("file://")) {
  			fileName = fileName.replace("file://", "");
  			try {
				fileName = URLDecoder.decode(fileName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
  		}
		File file = new File(fileName);
		fileName = file.getName();
		fileName = fileName.substring(0, fileName.length() - 4);
		final EditText editView = new EditText(this);
		editView.setText(fileName);
		editView.setInputType(InputType.TYPE_CLASS_TEXT);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_comment_convert);
		alertDialogBuilder.setView(editView);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog, int which) {
	    	  String xmlFilePath = mUrl;
	  			  if (xmlFilePath.startsWith("file://")) {
		  			xmlFilePath = xmlFilePath.replace("file://", "");
		  			try {
						xmlFilePath = URLDecoder.decode(xmlFilePath, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
		  		}
				File xmlFile = new File(xmlFilePath);
				if (xmlFile.isFile()) {
					// The flag is set before setWait so a cancel during conversion is treated as a
					// conversion cancel.
					mIsConverting = true;
					CommentViewActivity.this.setWait(getString(R.string.message_comment_converting));

					// Any running conversion is stopped before the converter is reconfigured; the
					// output name is the edited text plus ".xml", passed through
					// FileUtil.fileNameEncode.
					mMessageConverter.finish();
					mMessageConverter.setFileName(FileUtil.fileNameEncode(editView.getText().toString() + ".xml"));
					mMessageConverter.setPath(xmlFilePath);
					// Unlike the loader, the converter is given the user's NG registries.
					mMessageConverter.setNgWordRegistry(mNgWordRegistry);
					mMessageConverter.setNgIdRegistry(mNgIdRegistry);
					mMessageConverter.setNgCommandRegistry(mNgCommandRegistry);
					mMessageConverter.startConvert();
				}

	    	}
	    });
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog,int id) {
	    	}
    	});
		alertDialogBuilder.setCancelable(true);
	    AlertDialog alertDialog = alertDialogBuilder.create();
	    alertDialog.show();
	}

	/**
	 * Exact match against each stored ID; an empty id is never NG.
	 */
	private boolean isNgId(String id){
		boolean flag = false;
		if (!TextUtils.isEmpty(id)) {
	  		if (mNgIdRegistry != null) {
		  		List<String> ngIdList = mNgIdRegistry.getList();
 		  		for (String ngId : ngIdList) {
	 	  			if (id.equals(ngId)) {
	 	  				flag = true;
	 	  				break;
	 	  			}
			  	}
 			}
		}
		return flag;
	}

	/**
	 * Substring match against each stored word; the first hit ends the scan.
	 */
	private boolean isNgWord(String word){
		boolean flag = false;
		if (!TextUtils.isEmpty(word)) {
			if (mNgWordRegistry != null) {
		  		List<String> ngWordList = mNgWordRegistry.getList();
		  		for (String ngWord : ngWordList) {
		  			if (word.contains(ngWord)) {
		  				flag = true;
		  				break;
		  			}
			  	}
 			}
		}
		return flag;
	}

	/**
	 * Only the mail field is lowercased; stored entries are compared as stored.
	 */
	private boolean isNgCommand(String command){
			boolean flag = false;
			if (!TextUtils.isEmpty(command)) {
				if (mNgCommandRegistry != null) {
			  		List<String> ngCommandList = mNgCommandRegistry.getList();
			  		for (String ngCommand : ngCommandList) {
			  			if (command.toLowerCase().contains(ngCommand)) {
			  				flag = true;
			  				break;
			  			}
				  	}
	 			}
			}
			return flag;
	}
	/**
	 * Uses the level captured in onCreate, so a settings change applies only when the activity is
	 * created again.
	 */
	private boolean isShareNgLevel(int score) {
		boolean flag = false;
		// Score filtering is skipped when the comment type is DALNONIX. A higher level hides more:
		// for example, a score of -2000 is hidden at levels 3 and 4 but shown at levels 1 and 2.
		// Level 0 or any other value disables it.
		if (mMessageLoader.getCommentType() != MessageLoaderInterface.COMMENT_TYPE_DALNONIX) {
			switch (mShareNgLevel) {
				case 1 : flag = score <= -10000;
					break;
				case 2 : flag = score <= -4800;
					break;
				case 3 : flag = score <= -1000;
					break;
				case 4 : flag = score <= -1;
					break;
				default:
				break;
			}
		}
		return flag;
	}

}
