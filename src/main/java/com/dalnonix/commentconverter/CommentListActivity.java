/*
 * Lists the subfolders and XML comment files of one directory. From that list the user can browse
 * into folders, open a file in CommentViewActivity, play it through PlayerService, convert it with
 * MessageConverter, move it, or delete one, several or all XML files in the folder. The current
 * directory lives in mDefaultPath; show() redraws it, and it is saved to preferences before
 * leaving for the viewer, the player or a conversion. Converter and dialog results come back as
 * Handler messages to handleMessage, which closes the progress dialog opened by setWait and
 * refreshes the list. Context-menu actions and their dialogs all work on mFilerArrayItem, the row
 * last tapped or long-pressed.
 */
package com.dalnonix.commentconverter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dalnonix.commentconverter.util.DirectoryListDialog;
import com.dalnonix.commentconverter.util.FileUtil;
import com.dalnonix.commentconverter.util.FilerArrayAdapter;
import com.dalnonix.commentconverter.util.FilerArrayItem;
import com.dalnonix.commentconverter.util.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * コメントデータファイルリストアクティビティ
 *
 */
public class CommentListActivity extends AdViewFragmentActivity implements Handler.Callback {
	
	/** ハンドラ */
	private HandlerWrapper mHandler;
	/** アダプータ */
	private ArrayAdapter<FilerArrayItem> mAdapter;
	/** リストビュー */
	private ListView mListView = null;
	/** リスト選択エントリー */
	private FilerArrayItem mFilerArrayItem;
	/** ファイル変換コントローラ */
	private MessageConverter mMessageConverter; 
	/** 待機ダイアログ */
	private ProgressDialog 	mWaitDialog;

	/** デフォルトパス */
	private String mDefaultPath = "";
	/** ソート種 */
	private int mSortKind = 0;

	/* 削除チェックダイアログ用 */
	// チェックアイテム配列
	private FilerArrayItem[] mChkItems;
	// チェック名称配列
	private CharSequence[] mChkNames;
	// チェック状態配列
	private boolean[] mChkSts;

	/**
	 * The handler is created here so it exists before onCreate registers converter callbacks that
	 * post to it. The path and sort kind start empty and zero until onCreate reloads them from
	 * preferences.
	 */
	public CommentListActivity() {
		mHandler = new HandlerWrapper(this);
		mWaitDialog = null;
		mDefaultPath = "";
		mSortKind = 0;
	}
	
	// Handler.Callback Override start -->
	@Override
	public boolean handleMessage(Message msg) {
		// Every message is consumed, since true is returned at the end. Codes 43, 44 and 45 are
		// the converter's completion, error and not-found results, posted by the listener set in
		// onCreate; each one closes the progress dialog first.
		switch (msg.what) {
		case 43:
			// 変換完了
			if (mWaitDialog != null) {
				// dismiss is wrapped so that mWaitDialog is nulled even if it throws. setWait only
				// builds a new dialog while this field is null, so a stale reference would block
				// the next progress dialog.
				try {
					mWaitDialog.dismiss();
				} catch (Exception e) { // Dummy
				} finally {
					mWaitDialog = null;
				}
			}
			
			Toast.makeText(getApplicationContext(), R.string.message_comment_convert_complete, Toast.LENGTH_LONG).show();
			// Redraws with the scroll position kept, so the list reflects the folder after
			// conversion without jumping to the top.
			show(mDefaultPath, true);
			break;
		case 45:
			// コメントデータ未発見
			if (mWaitDialog != null) {
				try {
					mWaitDialog.dismiss();
				} catch (Exception e) { // Dummy
				} finally {
					mWaitDialog = null;
				}
			}
			
			Util.showErrorDialog(this, getString(R.string.message_not_found_comment_data), false);
			break;
		case 44:
			// 変換エラー
			if (mWaitDialog != null) {
				try {
					mWaitDialog.dismiss();
				} catch (Exception e) { // Dummy
				} finally {
					mWaitDialog = null;
				}
			}
			
			Util.showErrorDialog(this, R.string.message_fail_comment_convert, false);
			break;
		// Treated as the sort dialog's result, with the chosen kind in arg1. An unchanged kind
		// only refreshes in place; a new kind is saved and the list is redrawn from the top.
		case 31:
			// ソートダイアログ終了
			if (mSortKind == msg.arg1) {
				show(mDefaultPath, true);
			} else {
				// ソート条件保存
				mSortKind = msg.arg1;
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Stored as a string because onCreate reads it back with getString and
				// Integer.parseInt; kind 2, for example, is saved as "2".
				editor.putString("comment_list_sort_kind", String.valueOf(mSortKind));
				editor.commit();
				
				// 再描画
				show(mDefaultPath, false);
			}
			break;
		case 34:
			// 移動先ディレクトリ選択ダイアログ表示
			DirectoryListDialog directoryListDlg = new DirectoryListDialog(this);
			// The folder dialog opens at the current directory. Its listener, attached after show,
			// moves mFilerArrayItem, the row chosen in the context menu, into the picked folder
			// under its own name.
			directoryListDlg.show(mDefaultPath, mDefaultPath);
			directoryListDlg.setOnFileListDialogListener(new DirectoryListDialog.onFileListDialogListener() {
				public void onClickFileList(File target) {
					if (null == target) {
						return;
					} else if (target.getAbsolutePath().equals(mDefaultPath)) {
						// 移動先と移動元が同じなら何もしない
						return;
					}
					
					// 移動実行
					File moveFile = mFilerArrayItem.getFile();
					// A source that vanished after the list was drawn is skipped, and the refresh
					// below then drops its row.
					if (moveFile.exists()) {
						moveFile.renameTo(new File(target, moveFile.getName()));
					}
					
					// 画面リフレッシュ
					show(mDefaultPath, true);
					
					// メッセージ表示 (only once the file has left this folder)
					if (!moveFile.exists()) {
						Toast.makeText(getApplicationContext(), target.getAbsolutePath() + " " + getString(R.string.message_complete_move), Toast.LENGTH_LONG).show();
					}
					
				}
			});
			break;
		case 39:
			showAdView();
			break;
		default:
			break;
		}

		return true;
	}
	// <-- Handler.Callback Override end
	
	
	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 通知からの起動ならブロードキャストを送信して終了
		Intent intent = getIntent();
		// A launch carrying the boolean extra notification forwards the PLAYER_NOTIFICATION_ACTION
		// broadcast and finishes. finish() does not return from onCreate, so the setup below still
		// runs for this instance.
		if (intent.getBooleanExtra("notification", false)) {
			Intent intentSend = new Intent("com.dalnonix.commentconverter.PLAYER_NOTIFICATION_ACTION");
			this.sendBroadcast(intentSend);
			finish(); // Activity破棄
		}
		
		setContentView(R.layout.activity_main);
		
		// getActionBar exists from API 11, hence the version check. The home button is handled in
		// onOptionsItemSelected by finishing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Honeycomb以降はActionBarのホーム選択を有効化
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		// パスセット 無ければワーキングディレクトリ
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// This is the last browsed directory, saved before opening a viewer, player or conversion.
		// On first run FileUtil.getWorkDir supplies the start folder.
		mDefaultPath = sharedPreferences.getString("filer_default_path", FileUtil.getWorkDir(this));
		// ソート種別
		mSortKind = Integer.parseInt(sharedPreferences.getString("comment_list_sort_kind", "0"));
		
		// メッセージコンバータ
		mMessageConverter = new MessageConverter(sharedPreferences);
		// The converter reports back through callbacks that only post message codes 43, 44 and 45,
		// so all UI work happens in handleMessage. The null checks keep late callbacks silent once
		// onDestroy has cleared mHandler.
		mMessageConverter.setEventListener(new MessageConverter.EventListener() {
			/** 完了イベント */
			public void onFinished(MessageConverter sender) {
				if (null != mHandler) {
					mHandler.sendEmptyMessage(43);
				}
			}
			/** エラー発生イベント */
			public void onOccurredError(MessageConverter sender, String message) {
				if (null != mHandler) {
					mHandler.sendEmptyMessage(44);
				}
			}
			/** エラー発生イベント(メッセージ未発見) */
			public void onOccurredError_not_found(MessageConverter sender, String message) {
				if (null != mHandler) {
					mHandler.sendEmptyMessage(45);
				}
			}
		});
		
		mListView = (ListView)this.findViewById(R.id.list_view_main);
		// リストアイテムクリックイベント
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// 選択エントリー取得
				mFilerArrayItem = (FilerArrayItem)mListView.getItemAtPosition(position);
				// Directories are entered in place. Any other row is a file that passed the
				// text/xml filter in show, and it is opened in the viewer.
				if (mFilerArrayItem.getFile().isDirectory()) {
					// Set first, so that a fall back to the root in show() is remembered.
					mDefaultPath = mFilerArrayItem.getFile().getAbsolutePath();
					show(mFilerArrayItem.getFile().getAbsolutePath(), false);
				} else {
					// XMLファイルを選択したら内部コメントビューア起動
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = sharedPreferences.edit();
					// The current folder is saved first so that onCreate comes back to it next
					// time.
					editor.putString("filer_default_path", mDefaultPath);
					editor.commit();
					
					Intent intentCommentViewer = new Intent(getApplicationContext(), CommentViewActivity.class);
					try {
						if (mFilerArrayItem.getFile().getParent().equals("/")) {
							intentCommentViewer.setData(Uri.parse("file://" + mFilerArrayItem.getFile().getParent() + URLEncoder.encode(mFilerArrayItem.getFile().getName(), "UTF-8")));
						} else {
							intentCommentViewer.setData(Uri.parse("file://" + mFilerArrayItem.getFile().getParent() + "/" + URLEncoder.encode(mFilerArrayItem.getFile().getName(), "UTF-8")));
						}
						CommentListActivity.this.startActivity(intentCommentViewer);
					} catch (UnsupportedEncodingException e) {
						// If UTF-8 encoding fails, the viewer is not started and only a stack
						// trace is printed.
						e.printStackTrace();
					}
				}
			}
		});
		// コンテキストメニュー有効
		registerForContextMenu(mListView);
		
		// 広告非表示設定リソースKeyセット
		this.setPrefAdDiableTimeKey("ad_disable_time_" + this.getClass().getSimpleName());
	}

	/**
	 * show
	 * @param currentDir : カレントディレクトリ
	 */
	private void show(String currentDir, boolean isMemoryScroll) {
		// Rebuilds the whole list for currentDir. It adds an optional parent row, then readable
		// subfolders and readable files whose extension maps to text/xml, in the order
		// FileUtil.fileSort returns. Any exception, SecurityException included, is caught and
		// printed.
		try {
			int index = 0;
			int top = 0;
			// The scroll position is read only when asked for and when a first row is laid out;
			// otherwise index and top stay 0.
			if (isMemoryScroll	
					&& null != mListView
					&& null != mListView.getChildAt(0)) {
				// ListView位置保存
				index = mListView.getFirstVisiblePosition();
				// top is the pixel offset of the first visible row, so restoring it puts a
				// half-scrolled row back exactly where it was.
				top = mListView.getChildAt(0).getTop();
			}
			
			String parentDir = "";
			// とりあえずテーブル作成
			List<File> viewFileList = new ArrayList<File>();
			File[] currentFileList = FileUtil.fileSort(currentDir, mSortKind);
			
			// ファイルリスト取得失敗時はルートで再表示
			if (null == currentFileList) {
				// A null listing, such as a missing or unreadable folder, falls back to the root
				// and also makes the root the remembered path.
				mDefaultPath = "/";
				currentDir = "/";
				currentFileList = FileUtil.fileSort("/", mSortKind);
			}
			
			// 親ディレクトリへの遷移用データ設定
			if (!currentDir.equals("/")) {
				// Example: /sdcard/comments has its last slash at index 7, giving parent /sdcard;
				// /sdcard has it at index 0, giving /.
				if (currentDir.lastIndexOf("/") <= 0){
					parentDir = "/";
				} else {
					parentDir = currentDir.substring(0, currentDir.lastIndexOf("/"));
				}
				// The parent entry is added before any listing, so it is always row 0. The adapter
				// loop below recognises it by comparing paths with parentDir.
				viewFileList.add(new File(parentDir));
			}
			
			// 表示テーブルの作成
			for(File file : currentFileList) {
				// ファイルorディレクトリ以外は除外
				if (!file.isFile()
						&& !file.isDirectory()) {
					continue;
				}
				// 取得できないファイルを除外
				if (!file.canRead()) {
					continue;
				}
				// 通常ファイルなら拡張子で判別
				if (file.isFile()) {
					String fileExt = FileUtil.getFileExt(file.getName());
					// Files without an extension are dropped before the MIME lookup. This later
					// lets the label be cut at the last dot without a missing-dot case.
					if (fileExt == null	|| fileExt.equals("")){
						continue;
					} else {
						// MIMEタイプで判別
						String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt.toLowerCase(Locale.getDefault()));
						if (type == null || ! type.equals("text/xml")) {
							continue;
						}
					}
				}
				viewFileList.add(file);
			}
			
			// リストアダプタ生成
			List<FilerArrayItem> filerArrayItemList = new ArrayList<FilerArrayItem>();
			for(File file: viewFileList){
				// Only the parent row can have this path, since every other entry lies inside
				// currentDir. Its label is .. followed by the current path.
				if (parentDir.equals(file.getAbsolutePath())) {
					// 親ディレクトリ
					filerArrayItemList.add(new FilerArrayItem(R.drawable.folder_up, ".." + currentDir, "", "", file));
				} else if(file.isDirectory()){
					filerArrayItemList.add(new FilerArrayItem(R.drawable.folder, file.getName(), "", "", file));
				} else {
					// ファイル一覧用情報を収集しアイテムに加える
					String fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
					String ext = "";
					Date day = new Date(file.lastModified());
					SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
					String fileInfo = date.format(day);
					filerArrayItemList.add(new FilerArrayItem(R.drawable.text_xml, fileName, ext, fileInfo, file));
				}
			}
			if (null != mAdapter) {
				// The old adapter is emptied before a new one replaces it; each redraw builds a
				// fresh FilerArrayAdapter.
				mAdapter.clear();
			}
			mAdapter = new FilerArrayAdapter(this, R.layout.filer_view, filerArrayItemList);
			mListView.setAdapter(mAdapter);
			
			// The position is applied only after the new adapter is set, using the values captured
			// before the rebuild.
			if (isMemoryScroll) {
				// 表示位置復元
				mListView.setSelectionFromTop(index, top);
			}
		} catch (SecurityException se) {
			se.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * onResume
	 */
	@Override
	public void onResume() {
		super.onResume();
		// プレイヤーサービスコンテキスト生成
		PlayerServiceContext.getInstance(getApplicationContext());
		
		// パスが設定されていればそのフォルダを表示
		if (! TextUtils.isEmpty(mDefaultPath)) {
			// Each return to the activity rereads the folder and keeps the scroll position, so
			// changes made elsewhere show up.
			show(mDefaultPath, true);
		}
	}
	
	/**
	 * オプションメニュー生成(Callback)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// オプションメニューインスタンス生成
		this.getMenuInflater().inflate(R.menu.menu_comment_list, menu);
		return true;
	}	

	/**
	 * オプションメニュー選択時
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// アイコン（デバイスによってはテキストも）選択
			finish();	// ActionBar選択時は戻る
			break;
		case R.id.menu_refresh:
			// Refresh rereads the folder and scrolls back to the top.
			show(mDefaultPath, false);
			break;
		case R.id.menu_sort:
			// ソートダイアログ表示
			SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
			// The fragment gets mHandler, the current kind as arg1 and the sort dialog layout as
			// arg2. handleMessage case 31 reads the chosen kind from arg1.
			settingDialogFragment.setHandler(mHandler);
			settingDialogFragment.setArg1(mSortKind);
			settingDialogFragment.setArg2(R.layout.comment_list_sort_dialog);
			settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(R.id.menu_sort));
			break;
		case R.id.menu_delete:
			// false builds the checklist afresh from the rows now shown.
			setSelectDeleteDialog(false);
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * コンテキストメニュー作成
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		ListView listView = (ListView)v;
		// 選択エントリー取得
		mFilerArrayItem = (FilerArrayItem)listView.getItemAtPosition(info.position);
		
		// 通常ファイルならメニュー生成
		if (mFilerArrayItem.getFile().isFile()) {
			// Menu item ids reuse the string resource ids, and onContextItemSelected switches on
			// them.
			menu.add(0, R.string.context_menu_comment_viewer, 0, getString(R.string.context_menu_comment_viewer));
			menu.add(0, R.string.context_menu_play, 0, getString(R.string.context_menu_play));
			menu.add(0, R.string.context_menu_convert, 0, getString(R.string.context_menu_convert));
			menu.add(0, R.string.context_menu_move, 0, getString(R.string.context_menu_move));
			menu.add(0, R.string.context_menu_delete, 0, getString(R.string.context_menu_delete));
		} else {
			// ディレクトリならファイルリストをこのダイレクトリにする
			show(mFilerArrayItem.getFile().getAbsolutePath(), false);
			// A long-press on a folder, including the parent row, opens that folder instead of
			// building menu items. show runs with the new path before mDefaultPath is updated.
			mDefaultPath = mFilerArrayItem.getFile().getAbsolutePath();
		}
	}
	
	/**
	 * コンテキストメニュー選択効果生成
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every action here works on mFilerArrayItem, which was set when the menu was built.
		switch (item.getItemId()) {
		case R.string.context_menu_play:
			// プレイヤー再生
			String playPath = mFilerArrayItem.getFile().getAbsolutePath();
			// 拡張子を変更(後ろから3文字を削除)
			playPath = playPath.substring(0, playPath.length() - 3);
			// xml拡張子付加
			playPath += "xml";
			
			// Dropping the last three characters and appending xml lower-cases the extension, so
			// /sdcard/a.XML becomes /sdcard/a.xml. Playback starts only if that path is a file.
			File xmlFile = new File(playPath);
			if (xmlFile.isFile()) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("filer_default_path", mDefaultPath);
				editor.commit();
				
				// コメントファイル読み込み再生起動
				Intent intentPlayer = new Intent(getApplicationContext(), PlayerService.class);
				intentPlayer.setData(Uri.parse("file://" + playPath));
				// The service is started through the PlayerServiceContext singleton, with the XML
				// file as the intent data.
				PlayerServiceContext.getInstance(getApplicationContext()).startService(intentPlayer);
			}
			break;
		case R.string.context_menu_comment_viewer:
			// コメントビューア起動
			String xmlFilePath = mFilerArrayItem.getFile().getAbsolutePath();
			// 拡張子を変更(後ろから3文字を削除)
			xmlFilePath = xmlFilePath.substring(0, xmlFilePath.length() - 3);
			// xml拡張子付加
			xmlFilePath += "xml";
			
			// This uses the same extension rewrite as playback. The viewer opens only if the
			// rewritten path is a file, and its URI is built as in the list click handler.
			File xmlFileData = new File(xmlFilePath);
			if (xmlFileData.isFile()) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("filer_default_path", mDefaultPath);
				editor.commit();
				
				Intent intentCommentViewer = new Intent(getApplicationContext(), CommentViewActivity.class);
				try {
					if (xmlFileData.getParent().equals("/")) {
						intentCommentViewer.setData(Uri.parse("file://" + xmlFileData.getParent() + URLEncoder.encode(xmlFileData.getName(), "UTF-8")));
					} else {
						intentCommentViewer.setData(Uri.parse("file://" + xmlFileData.getParent() + "/" + URLEncoder.encode(xmlFileData.getName(), "UTF-8")));
					}
					CommentListActivity.this.startActivity(intentCommentViewer);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.string.context_menu_convert:
			// コメントファイル変換
			setConfirmConvertDialog();
			break;
		case R.string.context_menu_move:
			// ファイル移動
			mHandler.sendEmptyMessage(34);
			break;
		case R.string.context_menu_delete:
			// ファイル削除
			setConfirmDeleteDialog();
			break;
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * onPause
	 */
	@Override
	public void onPause(){
		super.onPause();
	}
	
	/**
	 * onDestroy
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		try {
			// The context-menu registration and the adapter are removed before the references are
			// dropped.
			if (null != mListView) {
				unregisterForContextMenu(mListView);
				mListView.setAdapter(null);
				mListView = null;
			}
			if (null != mAdapter) {
				mAdapter.clear();
				mAdapter = null;
			}
			// The converter is stopped before its listener is detached. mHandler is released and
			// nulled last, which silences the converter callbacks set in onCreate.
			if (null != mMessageConverter) {
				mMessageConverter.destroy();
				mMessageConverter.setEventListener(null);
				mMessageConverter = null;
			}
			
			mHandler.release();
			mHandler = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * コメント変換確認ダイアログ表示
	 */
	private void setConfirmConvertDialog() {
		String fileName = mFilerArrayItem.getFile().getName();
		// This assumes a four-character ".xml" suffix, so "movie.xml" proposes "movie". The user's
		// text gets ".xml" appended again when OK is pressed.
		fileName = fileName.substring(0, fileName.length() - 4); // 末尾の拡張子(4文字)を除去
		// The edit box holds the proposed output name without its extension.
		final EditText editView = new EditText(this);
		editView.setText(fileName);
		editView.setInputType(InputType.TYPE_CLASS_TEXT);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		// ダイアログ設定	
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_comment_convert);
		alertDialogBuilder.setView(editView); // 入力EditText

		// 確認時のＯＫボタンとイベントリスナ
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
				// Re-checked when OK is pressed, since the file may have been removed while the
				// dialog was open.
				if (mFilerArrayItem.getFile().isFile()) {
					// コメントデータ変換
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("filer_default_path", mDefaultPath);
					editor.commit();
					
					// The progress dialog opens before conversion starts. handleMessage closes it
					// on message 43, 44 or 45, and cancelling it stops the converter through
					// setWait.
					setWait(getString(R.string.message_comment_converting));

					// Any previous run is finished before the name and path are replaced. The
					// three NG registries are then set, and startConvert comes last with all
					// settings in place. The output name is the edited text plus .xml, passed
					// through FileUtil.fileNameEncode.
					mMessageConverter.finish();
					mMessageConverter.setFileName(FileUtil.fileNameEncode(editView.getText().toString() + ".xml"));
					mMessageConverter.setPath(mFilerArrayItem.getFile().getAbsolutePath());
					
					// NGレジストリを生成し、コメント変換直前にNGワードセット
					mMessageConverter.setNgWordRegistry(NgWordRegistry.getInstance(CommentListActivity.this));
					// NG IDをセット
					mMessageConverter.setNgIdRegistry(NgIdRegistry.getInstance(CommentListActivity.this));
					// NGコマンドをセット
					mMessageConverter.setNgCommandRegistry(NgCommandRegistry.getInstance(CommentListActivity.this));
					
					mMessageConverter.startConvert();
				}
			}
		});

		// キャンセルボタン
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
				// 何もせず閉じる
			}
		});

		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * ファイル削除確認ダイアログ表示
	 */
	private void setConfirmDeleteDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		// ダイアログ設定	
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_delete);

		// 確認時のＯＫボタンとイベントリスナ
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			// Deletes the row chosen in the context menu, shows a toast only on success, then
			// redraws from the top.
			public void onClick(DialogInterface dialog, int button) {
				// ファイル削除
				deleteFile(mFilerArrayItem.getFile(), true);
				// 再表示
				show(mDefaultPath, false);	
			}
		});

		// キャンセルボタン
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
				// 何もせず閉じる
			}
		});

		alertDialogBuilder.setCancelable(true);
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * ファイル選択削除ダイアログ表示
	 * @param isRedis : 既存のチェックテーブルで再表示するか
	 */
	private void setSelectDeleteDialog(boolean isRedis)
	{
		// 再表示でなければテーブルを作成する
		if (!isRedis) {
			// With no list there is nothing to choose from, so the menu item does nothing.
			if (mAdapter == null) {
				return;
			}
			
			// 表示データが存在しているかチェック
			int xmlCount = 0;
			// The first pass counts files so the three parallel arrays can be sized exactly.
			// Folders, the parent row among them, are skipped.
			for (int i = 0; i < mAdapter.getCount(); i++) {
				File file = mAdapter.getItem(i).getFile();
				if (file.isFile()) {
					xmlCount++;
				} else {
					// ディレクトリならとばす
					continue;
				}
			}
			if (xmlCount == 0) {
				// When only folders are shown, a toast appears instead of the dialog.
				Toast.makeText(this, R.string.message_no_data, Toast.LENGTH_LONG).show();
				return;
			}
			// チェックデータ表示テーブルの作成(xmlのみ)
			int settingPos = 0;
			mChkItems = new FilerArrayItem[xmlCount];
			mChkNames = new CharSequence[xmlCount];
			mChkSts = new boolean[xmlCount];
			
			// The second pass fills the arrays in list order, so index i of mChkItems, mChkNames
			// and mChkSts describes one file. Every box starts unchecked.
			for (int i = 0; i < mAdapter.getCount(); i++) {
				File file = mAdapter.getItem(i).getFile();
				if (file.isFile()) {
					mChkItems[settingPos] = mAdapter.getItem(i);
					// The shown name drops the last four characters, so movie.xml appears as
					// movie.
					mChkNames[settingPos] = file.getName().substring(0, file.getName().length() - 4);
					mChkSts[settingPos] = false;
					settingPos++;
				} else {
					// ディレクトリならとばす
					continue;
				}
			}
		}
	
		// When isRedis is true the arrays from the previous build are reused, so earlier ticks
		// reappear checked.
		AlertDialog.Builder checkDlg = new AlertDialog.Builder(this);
	
		// ダイアログ設定
		checkDlg.setTitle(R.string.context_menu_delete);
		// マルチセレクトアイテムとチェック設定
		checkDlg.setMultiChoiceItems(mChkNames, mChkSts, new DialogInterface.OnMultiChoiceClickListener() {
			// Ticks are written back into mChkSts, which the Delete button and
			// setConfirmSelectDeleteDialog read.
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// チェック状態を配列に格納
				mChkSts[which] = isChecked;
			}
		});
	
		// 全削除ボタン
		checkDlg.setPositiveButton(getString(R.string.button_all_delete),	new DialogInterface.OnClickListener() {
			// All-delete ignores the ticks and acts on the whole folder after a second
			// confirmation.
			public void onClick(DialogInterface dialog, int button) {
				// 全削除確認ダイアログ表示
				setConfirmAllDeleteDialog();
			}
		});
		
		// 削除ボタン
		checkDlg.setNeutralButton(R.string.button_delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
				// 選択したものがあるかチェック
				boolean isCheckOn = false;
				// With nothing ticked, the same checklist is shown again instead of a
				// confirmation.
				for (int i = 0; i < mChkItems.length; i++) {
					if (mChkSts[i] == true) {
						isCheckOn = true;
						break;
					}
				}
				if (isCheckOn) {
					// 選択削除確認ダイアログ表示
					setConfirmSelectDeleteDialog();
				} else {
					// 再表示
					setSelectDeleteDialog(true);
				}
			}
		});

		// キャンセルボタンを押した時はなにもしない
		checkDlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int button) {  
				// なにもしない
			}
		});

		AlertDialog alertDlg = checkDlg.create();
		alertDlg.show();
	}

	/**
	 * 全て削除の確認ダイアログ
	 */
	private void setConfirmAllDeleteDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		// ダイアログ設定	
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_delete);

		// 確認時のＯＫボタンとイベントリスナ
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			// Removes files by directory contents rather than by list rows, then shows a toast and
			// redraws.
			public void onClick(DialogInterface dialog, int button) {
				// ファイル群削除
				allDeleteFile(new File(mDefaultPath));
				// 完了表示
				Toast.makeText(CommentListActivity.this, R.string.message_complete_delete, Toast.LENGTH_LONG).show();
				// 画面再表示
				show(mDefaultPath, false);
			}
		});

		// キャンセルボタン
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
				// 何もせず閉じる
			}
		});

		alertDialogBuilder.setCancelable(true);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * 選択削除の確認ダイアログ
	 */
	private void setConfirmSelectDeleteDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		// ダイアログ設定	
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_delete);
		
		// 確認時のＯＫボタンとイベントリスナ
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
				// Each ticked file is deleted and its row removed from the adapter. show then
				// rebuilds the list from disk in any case.
				for (int i = 0; i < mChkItems.length; i++) {
					if (mChkSts[i] == true) {
						// 選択したファイル削除
						deleteFile(mChkItems[i].getFile(), false);
						// テーブルから削除
						mAdapter.remove(mChkItems[i]);
					}
				}
				// 再表示
				show(mDefaultPath, false);
				// 完了表示
				Toast.makeText(CommentListActivity.this, R.string.message_complete_delete, Toast.LENGTH_LONG).show();
			}
		});

		// キャンセル時は選択ダイアログを再表示
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			// Cancel returns to the checklist with the ticks kept.
			public void onClick(DialogInterface dialog, int button) {
				// 再表示
				setSelectDeleteDialog(true);
			}
		});

		alertDialogBuilder.setCancelable(true);

    	AlertDialog alertDialog = alertDialogBuilder.create();
    	alertDialog.show();
	}

	/**
	 * ファイル群削除
	 * @param srcDir : コメントファイルディレクトリ
	 */
	private void allDeleteFile(File srcDir) {
		try{
			// Every regular file directly in srcDir whose absolute path ends in .xml is deleted.
			// Subfolders are not entered, the suffix test is case-sensitive, and a null listing
			// deletes nothing.
			File[] files = new File(srcDir.getAbsolutePath()).listFiles();
			if (files != null) {
				for (File file : files)	{
					if (file.isFile()) {
						if (file.getAbsolutePath().endsWith(".xml")) {
							// ファイル削除
							file.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * ファイル削除
	 * @param file : ファイル
	 * @param isMessage : 完了メッセージを表示するか
	 */
	private void deleteFile(File file, boolean isMessage)
	{
		// Whether the deletion worked is judged afterwards by exists(), not by the result of
		// delete.
		if (file.exists())
		{
			// ファイル削除
			file.delete();
		}
		// The toast appears only when the file is gone.
		if (isMessage && !file.exists()) {
			Toast.makeText(this, R.string.message_complete_delete, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * プログレスダイアログ表示
	 */
	private void setWait(String message) {
		// Only one progress dialog exists at a time. While mWaitDialog is set, further calls are
		// ignored, their message included.
		if (mWaitDialog == null) {
			mWaitDialog = new ProgressDialog(this);
			mWaitDialog.setMessage(message);
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Back can cancel it, but a touch outside cannot.
			mWaitDialog.setCancelable(true);
			mWaitDialog.setCanceledOnTouchOutside(false);
			
			// キャンセル時はコメント変換を終了させる
			mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// 変換の終了を同期で待つ
					ExecutorService executor = Executors.newCachedThreadPool();
					CountDownLatch latch = new CountDownLatch(1); 
					mMessageConverter.finishAsync(executor, latch);
					while (true) {
						try {
							// An interrupt does not end the wait; the loop calls await again until
							// the count reaches zero.
							latch.await();
							break;
						} catch (InterruptedException e) {
							// 割り込まれても終了まで待ち続ける
						}
					}
					executor.shutdown();
					
					try {
						// As in handleMessage, the field is nulled even if dismiss throws, so the
						// next setWait can build a new dialog.
						mWaitDialog.dismiss();
					} catch (Exception e) { // Dummy
					} finally {
						mWaitDialog = null;
					}
					
					// 中断メッセージ
					Toast.makeText(CommentListActivity.this, R.string.message_comment_convert_cancel, Toast.LENGTH_LONG).show();
				}
			});
	    	mWaitDialog.show();
		}
	}
}
