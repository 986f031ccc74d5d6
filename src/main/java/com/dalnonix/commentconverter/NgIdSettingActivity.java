/*
 * Shows the registered NG IDs in a list and keeps an ArrayAdapter in step with the NgIdRegistry
 * singleton. The user can add, edit, remove, clear, import and export entries. Row clicks and the
 * add button open a SettingDialogFragment that is handed mHandler. handleMessage then applies add,
 * edit and remove results, reading the text from msg.obj and the row position from msg.arg1. Each
 * change touches the adapter and the registry at the same position and is then saved, so adapter
 * position and registry index are expected to match. Import and export use a file named NGID.conf
 * in the preferred filer directory, or in the app work directory when that preference is unset.
 */
package com.dalnonix.commentconverter;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.dalnonix.commentconverter.util.ConfFileListDialog;
import com.dalnonix.commentconverter.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class NgIdSettingActivity extends FragmentActivity implements Handler.Callback {

	/**
	 * The two dialog IDs are used only as fragment tags. The CONFIRM values are the msg.what codes
	 * matched in handleMessage.
	 */
	private static final int ADD_NG_ID_DIALOG_ID = 1;
	private static final int EDIT_NG_ID_DIALOG_ID = 2;
	private static final int CONFIRM_ADD_DIALOG = 13;
	private static final int CONFIRM_EDIT_DIALOG = 14;
	private static final int CONFIRM_REMOVE_DIALOG = 15;

	private ArrayAdapter<String> mAdapter;
	NgIdRegistry mNgIdRegistry;
	private ListView mListView;
	private ImageButton mBackButton;
	private Button mAddButton;
	private Button mAllDeleteButton;
	/**
	 * Passed to every setting dialog as its callback target; it is released and dropped in
	 * onDestroy.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ng_setting);
		// The action bar and its up arrow exist from Honeycomb (API 11) on; older devices get the
		// back image button wired up further down instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		mNgIdRegistry = NgIdRegistry.getInstance(this);

		ArrayList<String> imputs = mNgIdRegistry.getList();

		//Adapterの作成.
		mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1 );

		// ArrayAdapter.addAll exists only from API 11, so older versions add the strings one at a
		// time with the same result.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			mAdapter.addAll(imputs);
		}else{
			for(String msg : imputs){
				mAdapter.add(msg);
			}
		}

		//リストビューを得ます。
		mListView =  (ListView) findViewById(R.id.listViewNg);

		//アダプタをセットします　
		mListView.setAdapter(mAdapter);

		//クリックイベント
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ListView listView = (ListView) parent;
				String item = (String) listView.getItemAtPosition(position);
				SettingDialogFragment fragment = new SettingDialogFragment();
				fragment.setHandler(mHandler);
				// The clicked position travels to the dialog so that handleMessage can find the
				// same row again as msg.arg1.
				fragment.setArg1(position);
				fragment.setText1(item);
				fragment.show(getSupportFragmentManager(), String.valueOf(EDIT_NG_ID_DIALOG_ID));

			}
		});

		mBackButton = (ImageButton)findViewById(R.id.button_ng_back);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			mBackButton.setVisibility(View.GONE);
		}else{
			mBackButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}

		mAddButton = (Button)findViewById(R.id.button_ng_add);
		mAddButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The cap comes from R.integer.pref_max_ng. If it were 100 and 100 IDs were
				// stored, only the toast appears and no dialog opens.
				if(mNgIdRegistry.getSize() >= getResources().getInteger(R.integer.pref_max_ng)){
					Toast.makeText(getApplicationContext(), R.string.message_max_data, Toast.LENGTH_LONG).show();
					return;
				}
				SettingDialogFragment fragment = new SettingDialogFragment();
				fragment.setHandler(mHandler);
				fragment.show(getSupportFragmentManager(), String.valueOf(ADD_NG_ID_DIALOG_ID));
			}
		});

		mAllDeleteButton = (Button)findViewById(R.id.button_ng_all_delete);
		mAllDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing stored, no confirmation is shown at all.
				if(mNgIdRegistry.getSize() <= 0){
					return;
				}

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NgIdSettingActivity.this);
				// アラートダイアログのタイトルを設定します
				alertDialogBuilder.setTitle(R.string.confirm);
				// アラートダイアログのメッセージを設定します
				alertDialogBuilder.setMessage(R.string.message_confirm_delete);
				// アラートダイアログのPositiveButtonを設定します
				alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The adapter and the registry are emptied together and the empty list is
						// saved, so the cleared state survives a restart.
						mAdapter.clear();
						mNgIdRegistry.clearData();

						mNgIdRegistry.save();

						mAdapter.notifyDataSetChanged();

					}
				});
				// アラートダイアログのNegativeButtonを設定します
				alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//何もしない
					}
				});
				// アラートダイアログのキャンセルが可能かどうかを設定します
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog = alertDialogBuilder.create();
				// アラートダイアログを表示します
				alertDialog.show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ng_setting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.menu_import:
			//import
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(NgIdSettingActivity.this.getApplicationContext());
			// The directory comes from the "filer_default_path" preference, falling back to
			// FileUtil's work dir, with a slash appended. The same path is passed as both show()
			// arguments.
			String defaultPath = pref.getString("filer_default_path", FileUtil.getWorkDir(NgIdSettingActivity.this)) + "/";
			ConfFileListDialog dialog = new ConfFileListDialog(NgIdSettingActivity.this, "NGID.conf");
			dialog.show(defaultPath, defaultPath);

			//リスナの設定
			dialog.setOnFileListDialogListener(new ConfFileListDialog.onFileListDialogListener(){
				@Override
				public void onClickFileList(File file) {
					// A null file produces no action and no toast.
					if(file != null){
						//ファイルインポート
						boolean result = mNgIdRegistry.importFile(file.getAbsolutePath());
						if(result){
							// The adapter is rebuilt from the registry's full list rather than
							// appended to, so its rows follow the registry order after the import.
							ArrayList<String> imputs = mNgIdRegistry.getList();
							mAdapter.clear();
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
								mAdapter.addAll(imputs);
							}else{
								for(String msg : imputs){
									mAdapter.add(msg);
								}
							}
							mAdapter.notifyDataSetChanged();
							Toast.makeText(getApplicationContext(), getString(R.string.message_import_complete), Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(getApplicationContext(), getString(R.string.message_fail_import), Toast.LENGTH_LONG).show();
						}
					}
				}});

			break;
		case R.id.menu_export:
			//export
			setConfirmExportDialog();

			break;
		case android.R.id.home:
			finish();
			break;
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// resource release
		try{
			// Detaches and empties the adapter, then releases the handler. Any exception during
			// this cleanup is printed and swallowed.
			if(mListView != null){
				mListView.setAdapter(null);
				mListView = null;
			}
			if(mAdapter != null){
				mAdapter.clear();
				mAdapter = null;
			}

			mHandler.release();
			mHandler = null;

		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
		case CONFIRM_ADD_DIALOG:
			// A duplicate text shows a toast and changes neither the list nor the stored data.
			if(mNgIdRegistry.checkDuplicateData(msg.obj.toString())){
				Toast.makeText(this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
				break;
			}
			// Both the adapter and the registry append at the end, which keeps row positions
			// aligned with registry indexes.
			mAdapter.add(msg.obj.toString());
			mNgIdRegistry.addData(msg.obj.toString());
			mNgIdRegistry.save();
			mAdapter.notifyDataSetChanged();
			break;
		case CONFIRM_EDIT_DIALOG:
			//dialog & setadapter
			final String orginalData = mAdapter.getItem(msg.arg1);
			// Unchanged text skips all work, including the duplicate check, which would otherwise
			// reject the text for matching its own entry.
			if(!msg.obj.toString().equals(orginalData)){
				if(mNgIdRegistry.checkDuplicateData(msg.obj.toString())){
					Toast.makeText(this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
					break;
				}
				// Removes the first row equal to the old text, then inserts the new text at arg1.
				// For example, rows [a, b, c] edited at 1 to x become [a, c] and then [a, x, c].
				// The registry replaces index 1 in place.
				mAdapter.remove(orginalData);
				mAdapter.insert(msg.obj.toString(), msg.arg1);
				mNgIdRegistry.setData(msg.obj.toString(), msg.arg1);
				mNgIdRegistry.save();
				mAdapter.notifyDataSetChanged();
			}
			break;
		case CONFIRM_REMOVE_DIALOG:
			// The adapter row is removed by its value and the registry entry by index, both taken
			// from arg1.
			mAdapter.remove(mAdapter.getItem(msg.arg1));
			mNgIdRegistry.removeData(msg.arg1);
			mNgIdRegistry.save();
			mAdapter.notifyDataSetChanged();
			break;
		}
		return true;
	}

	/**
	 * 確認ダイアログ表示する.
	 */
	private void setConfirmExportDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// アラートダイアログのタイトルを設定します
		alertDialogBuilder.setTitle(R.string.confirm);
		// アラートダイアログのメッセージを設定します
		alertDialogBuilder.setMessage(R.string.message_confirm_export);
		// アラートダイアログのPositiveButtonを設定します
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(NgIdSettingActivity.this.getApplicationContext());
				// For example, a preference value of dir gives dir/NGID.conf. The path is built
				// only when OK is pressed.
				String exportFilePath = pref.getString("filer_default_path", FileUtil.getWorkDir(NgIdSettingActivity.this.getApplicationContext())) + "/NGID.conf";

				boolean result = mNgIdRegistry.exportFile(exportFilePath);
				if(result){
					//ここに保存先の表示

					Toast.makeText(NgIdSettingActivity.this, getString(R.string.message_export_complete) + "\r\n\r\n" + exportFilePath ,Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(NgIdSettingActivity.this, getString(R.string.message_fail_export) + "\r\n\r\n" + exportFilePath ,Toast.LENGTH_LONG).show();

				}
			}
		});
		// アラートダイアログのNegativeButtonを設定します
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//何もしない
			}
		});
		// アラートダイアログのキャンセルが可能かどうかを設定します
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		// アラートダイアログを表示します
		alertDialog.show();
	}
}
