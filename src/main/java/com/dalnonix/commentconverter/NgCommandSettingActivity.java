/*
 * Lets the user view and edit a list of lowercase command strings held by NgCommandRegistry, shown
 * in a ListView through an ArrayAdapter. Tapping a row or the add button opens a
 * SettingDialogFragment that is given mHandler, and results come back to handleMessage.
 * handleMessage applies each add, modify or delete to both the adapter and the registry, then
 * saves the registry. The two lists must stay in the same order, because list view positions are
 * used as registry indexes. A button clears everything after confirmation, and the options menu
 * exports or imports the whole list through a file in a configurable folder.
 */
package com.dalnonix.commentconverter;

import android.annotation.SuppressLint;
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

public class NgCommandSettingActivity extends FragmentActivity implements Handler.Callback {

	/**
	 * Passed to every SettingDialogFragment this activity opens, so dialog results reach
	 * handleMessage; it is released and nulled in onDestroy.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);
	private ListView mListView;
	private ArrayAdapter<String> mAdapter;

	private Button mAddButton;
	private Button mAllDeleteButton;

	/*バージョンがAPI 11未満の場合のみ有効*/
	private ImageButton mBackButton;

	NgCommandRegistry mNgCommandRegistry;

	/**
	 * Message codes 13, 14 and 15 select add, modify and delete. msg.obj holds the entered text,
	 * and msg.arg1 is used both as the list row and as the registry index. Always returns true, so
	 * every message counts as handled.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean handleMessage(Message msg) {
		
		String change = null;
    	
		switch (msg.what) {
	    	case 13: //add
	    		
	    		// Lowercasing before the duplicate check makes entries differ by letters, not by
	    		// case: entering "Foo" while "foo" is listed shows the duplicate toast and changes
	    		// nothing.
	    		change = msg.obj.toString().toLowerCase();
	    		
	    		if(mNgCommandRegistry.checkDuplicateData(change)) {
	    			Toast.makeText(this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
	    			break;
	    		}
	    		
	    		// Both the adapter and the registry append at the end, so the new row's position
	    		// matches its registry index.
	    		mAdapter.add(change);
	    		
	    		mNgCommandRegistry.addData(change);
	    		mNgCommandRegistry.save();
	    		
	    		mAdapter.notifyDataSetChanged();
	    		
	    		break;
	    	case 14: //modify
	    		
	    		change = msg.obj.toString().toLowerCase();
	    		String orginalData = mAdapter.getItem(msg.arg1);
	    		
	    		// Saving unchanged text is a no-op; without this check the duplicate check would
	    		// find the entry itself and warn.
	    		if(change.equals(orginalData)) {
	    			break;
	    		}
	    		
	    		if(mNgCommandRegistry.checkDuplicateData(change)) {
	    			Toast.makeText(this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
	    			break;
	    		}
	    		
	    		// Removing and then inserting at the same position replaces the row in place,
	    		// matching the registry's setData at that index; removal by value finds the right
	    		// row only because duplicates are kept out.
	    		mAdapter.remove(orginalData);
	    		mAdapter.insert(change, msg.arg1);
	    		
	    		mNgCommandRegistry.setData(change, msg.arg1);
	    		mNgCommandRegistry.save();
	    		
	    		mAdapter.notifyDataSetChanged();
	    		
	    		break;
	    	case 15: //delete
	    		// The adapter removes by value and the registry by index; both hit the same row
	    		// because the lists hold no duplicates and share one order.
	    		mAdapter.remove(mAdapter.getItem(msg.arg1));
				
				mNgCommandRegistry.removeData(msg.arg1);
				mNgCommandRegistry.save();
	    		
	    		mAdapter.notifyDataSetChanged();
	    		break;
		}
		
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ng_setting);
		
		

		// The action bar and its up arrow exist only from API 11; older devices use mBackButton
		// instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		mNgCommandRegistry = NgCommandRegistry.getInstance(this);
		ArrayList<String> imputs = mNgCommandRegistry.getList();

		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		// ArrayAdapter.addAll needs API 11, so older versions add the items one by one.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mAdapter.addAll(imputs);
		}else {
			for(String item: imputs) {
				mAdapter.add(item);
			}
		}

		mListView = (ListView) findViewById(R.id.listViewNg);

		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView listView = (ListView) parent;

				// The row position and its current text go to the edit dialog; handleMessage
				// expects that position back in arg1 for modify and delete.
				String item = (String) listView.getItemAtPosition(position);

				SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
				settingDialogFragment.setHandler(mHandler);
				settingDialogFragment.setArg1(position);
				settingDialogFragment.setText1(item);
				settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(SettingDialogFragment.TAG_NG_COMMAND_EDIT));
			}
		});
		
		mBackButton = (ImageButton)findViewById(R.id.button_ng_back);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mBackButton.setVisibility(View.GONE);
		}else {
			mBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		mAddButton = (Button) findViewById(R.id.button_ng_add);
		mAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The registry size is checked against pref_max_ng before the dialog opens, so a
				// full list never shows the add dialog.
				if(mNgCommandRegistry.getSize() >= getResources().getInteger(R.integer.pref_max_ng)) {
					Toast.makeText(getApplicationContext(), R.string.message_max_data, Toast.LENGTH_LONG).show();
				}else {
					SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
					settingDialogFragment.setHandler(mHandler);
					settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(SettingDialogFragment.TAG_NG_COMMAND_ADD));
				}
			}
		});

		mAllDeleteButton = (Button) findViewById(R.id.button_ng_all_delete);
		mAllDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an empty list the button does nothing; otherwise the user must confirm
				// before both lists are cleared and the empty registry is saved.
				if(mNgCommandRegistry.getSize() > 0) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NgCommandSettingActivity.this);
					alertDialogBuilder.setTitle(R.string.confirm);
					alertDialogBuilder.setMessage(R.string.message_confirm_delete);
					alertDialogBuilder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mAdapter.clear();
							
							mNgCommandRegistry.clearData();
							mNgCommandRegistry.save();
							
							mAdapter.notifyDataSetChanged();
						}
					});
					alertDialogBuilder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertDialogBuilder.setCancelable(true);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();	
				}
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
		
    	switch (item.getItemId()) {
	    	// home is the action bar up arrow, which closes the activity just as mBackButton does
	    	// on older versions.
	    	case android.R.id.home:
	            finish();
	    		break;
			case R.id.menu_export:
	            setConfirmExportDialog();
				break;
			case R.id.menu_import:
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				
				// The folder comes from the "filer_default_path" preference, falling back to
				// FileUtil.getWorkDir, with a trailing slash added.
				final String defaultFolder = sharedPreferences.getString(
						"filer_default_path",FileUtil.getWorkDir(this)
						) + "/";
				
				ConfFileListDialog cfgFileList = new ConfFileListDialog(this, "NGCOMMAND.conf");
				cfgFileList.show(defaultFolder, defaultFolder);
				cfgFileList.setOnFileListDialogListener(new ConfFileListDialog.onFileListDialogListener() {
					
					@SuppressLint("NewApi")
					@Override
					public void onClickFileList(File file) {
						// A null file does nothing. A successful import rebuilds the adapter from
						// the registry's list, because the import may have added entries; on
						// failure the adapter is left as it was.
						if(file != null) {

							if(mNgCommandRegistry.importFile(file.getAbsolutePath())) {

								final ArrayList<String> ngCommandList = mNgCommandRegistry.getList();

								mAdapter.clear();
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									mAdapter.addAll(ngCommandList);
								}else {
									for(String commandItem: ngCommandList) {
										mAdapter.add(commandItem);
									}
								}
								
								mAdapter.notifyDataSetChanged();

								Toast.makeText(getApplicationContext(), getString(R.string.message_import_complete), Toast.LENGTH_LONG).show();

							}else {
								Toast.makeText(getApplicationContext(), getString(R.string.message_fail_import), Toast.LENGTH_LONG).show();
							}
						}
					}
				});
				
				break;
			default:
				break;
    	}

    	return true;
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			// Drops the activity's references to the list view, adapter and handler; any exception
			// during this teardown is printed and ignored.
			if(mListView != null) {
				mListView.setAdapter(null);
				mListView = null;
			}
			if(mAdapter != null) {
				mAdapter.clear();
				mAdapter = null;
			}
			mHandler.release();
			mHandler = null;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Asks for confirmation, then exports the registry to NGCOMMAND.conf in the same
	 * preference-chosen folder that import starts from. The toast shows the full path whether the
	 * export succeeded or failed.
	 */
	private void setConfirmExportDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_export);
		alertDialogBuilder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				
				String filePath = sharedPreferences.getString(
						"filer_default_path",FileUtil.getWorkDir(getApplicationContext())
						) + "/NGCOMMAND.conf";
				
				if(mNgCommandRegistry.exportFile(filePath)) {
					
					Toast.makeText(NgCommandSettingActivity.this, getString(R.string.message_export_complete) + "\r\n\r\n" + filePath, Toast.LENGTH_LONG).show();
				}else {
					Toast.makeText(NgCommandSettingActivity.this, getString(R.string.message_fail_export) + "\r\n\r\n" + filePath, Toast.LENGTH_LONG).show();
				}
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();		
	}
}
