/*
 * Shows the stored NG word list in a ListView and lets the user add, edit, delete, clear, import
 * and export it. The adapter mirrors NgWordRegistry index for index: each change is applied to
 * both, the registry is saved at once, and the list is then notified. Add and edit go through
 * SettingDialogFragment instances that are given mHandler, and their results are applied in
 * handleMessage. Delete-all, import and export are handled directly in click and menu callbacks.
 * Import and export both take their folder from the "filer_default_path" preference, falling back
 * to FileUtil.getWorkDir.
 */
package com.dalnonix.commentconverter;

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
import android.view.MenuInflater;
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

public class NgWordSettingActivity extends FragmentActivity implements Handler.Callback
{
	/**
	 * Registry from NgWordRegistry.getInstance, set in onCreate; every branch that changes the
	 * list calls its save() straight after the change, so nothing is left unsaved between edits.
	 */
	NgWordRegistry mNgWordRegistry;
	private ListView mListView;
	private ArrayAdapter<String> mAdapter;
	/**
	 * Built with this activity as its Handler.Callback; handed to every dialog opened here and
	 * released and nulled in onDestroy.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);
	private Button mAddButton;
	private Button mAllDeleteButton;
	private ImageButton mBackButton;

	/**
	 * Applies a dialog result to both the adapter and the registry: what 13 adds msg.obj, 14
	 * replaces the entry at position arg1 with msg.obj, 15 removes the entry at arg1. Returns true
	 * for every message, including codes it does not handle.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case 13:
			// A text already in the registry is refused with a toast, so an add never stores the
			// same word twice.
			if(mNgWordRegistry.checkDuplicateData(msg.obj.toString()))
			{
				Toast.makeText(this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
			}
			else
			{
				mAdapter.add(msg.obj.toString());
				mNgWordRegistry.addData(msg.obj.toString());
				mNgWordRegistry.save();
				mAdapter.notifyDataSetChanged();
			}
			break;
		case 14:
		{
			// Unchanged text does nothing; changed text must not already exist. Example: list [a,
			// b, c], editing position 1 to x removes b, inserts x at 1 and sets registry index 1,
			// giving [a, x, c] in both.
			String orginalData = mAdapter.getItem(msg.arg1);
			if(msg.obj.toString().equals(orginalData) == false)
			{
				if(mNgWordRegistry.checkDuplicateData(msg.obj.toString()))
				{
					Toast.makeText(this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
				}
				else
				{
					// remove(Object) drops the first equal entry, so this relies on the texts
					// being distinct for that entry to be the one at arg1.
					mAdapter.remove(orginalData);
					mAdapter.insert(msg.obj.toString(), msg.arg1);
					mNgWordRegistry.setData(msg.obj.toString(), msg.arg1);
					mNgWordRegistry.save();
					mAdapter.notifyDataSetChanged();
				}
			}
			break;
		}
		case 15:
			// The same position is removed from adapter and registry so their indices stay aligned
			// for later edits and deletes.
			mAdapter.remove(mAdapter.getItem(msg.arg1));
			mNgWordRegistry.removeData(msg.arg1);
			mNgWordRegistry.save();
			mAdapter.notifyDataSetChanged();
			break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ng_setting);

		// getActionBar exists only from API 11, so older devices use the image back button
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// Show the Up button in the action bar.
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		mNgWordRegistry = NgWordRegistry.getInstance(this);

		ArrayList<String> imputs = mNgWordRegistry.getList();

		// ArrayAdapter.addAll needs API 11, so older devices add the items one at a time.
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mAdapter.addAll(imputs);
		}
		else
		{
			for(String item : imputs)
			{
				mAdapter.add(item);
			}
		}
		mListView = (ListView)findViewById(R.id.listViewNg);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
			{
				// The list position given to the dialog is the index handleMessage later uses in
				// both the adapter and the registry.
				ListView listView = (ListView)adapter;
				String item = (String)listView.getItemAtPosition(position);

				SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
				settingDialogFragment.setHandler(mHandler);
				settingDialogFragment.setArg1(position);
				settingDialogFragment.setText1(item);

				// Unlike the add dialog, the edit dialog also gets the position and the current text.
				settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(SettingDialogFragment.TAG_NG_WORD_EDIT));
			}
		});

		mBackButton = (ImageButton)findViewById(R.id.button_ng_back);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// The action bar provides the Up button, so the back button is hidden.
			mBackButton.setVisibility(View.GONE);
		}
		else
		{
			mBackButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		}

		mAddButton = (Button)findViewById(R.id.button_ng_add);
		mAddButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The cap comes from the pref_max_ng integer resource; once that many words are
				// stored the add dialog is not opened at all.
				if(mNgWordRegistry.getSize() >= getResources().getInteger(R.integer.pref_max_ng))
				{
					Toast.makeText(getApplicationContext(), R.string.message_max_data, Toast.LENGTH_LONG).show();
				}
				else
				{
					SettingDialogFragment settingDialogFragment = new SettingDialogFragment();
					settingDialogFragment.setHandler(mHandler);
					settingDialogFragment.show(getSupportFragmentManager(), String.valueOf(SettingDialogFragment.TAG_NG_WORD_ADD));
				}
			}
		});

		mAllDeleteButton = (Button)findViewById(R.id.button_ng_all_delete);
		mAllDeleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An empty list shows no confirmation and does nothing.
				if( mNgWordRegistry.getSize() > 0 )
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NgWordSettingActivity.this);
					alertDialogBuilder.setTitle(R.string.confirm);
					alertDialogBuilder.setMessage(R.string.message_confirm_delete);
					alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both copies are cleared and the empty registry is saved, so the
							// cleared state persists.
							mAdapter.clear();
							mNgWordRegistry.clearData();
							mNgWordRegistry.save();
							mAdapter.notifyDataSetChanged();
						}
					});
					alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
					alertDialogBuilder.setCancelable(true);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		});
	}

	/**
	 * Inflates menu_ng_setting, which holds the export and import items handled in
	 * onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_ng_setting, menu);
		return true;
	}

	/**
	 * Returns true for every item, handled or not.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_export:
			setConfirmExportDialog();
			break;
		case R.id.menu_import:
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Stored folder, or the work directory when none is stored, with a trailing slash; the
			// same path is passed as both arguments to show.
			String defaultPath = sharedPreferences.getString("filer_default_path",FileUtil.getWorkDir(this)) + "/";
			ConfFileListDialog confFileListDlg = new ConfFileListDialog(this, "NGWORD.conf");
			confFileListDlg.show(defaultPath, defaultPath);
			confFileListDlg.setOnFileListDialogListener(new ConfFileListDialog.onFileListDialogListener()
			{
				@Override
				public void onClickFileList(File file)
				{
					// A null file means nothing was chosen, and the list is left unchanged.
					if (file != null)
					{
						// On success the adapter is emptied and refilled from the registry's list
						// so the two match again; on failure the adapter is not touched.
						if(mNgWordRegistry.importFile(file.getAbsolutePath()))
						{
							ArrayList<String> imputs = mNgWordRegistry.getList();

							mAdapter.clear();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							{
								mAdapter.addAll(imputs);
							}
							else
							{
								for(String item : imputs)
								{
									mAdapter.add(item);
								}
							}
							mAdapter.notifyDataSetChanged();
							Toast.makeText(getApplicationContext(), getString(R.string.message_import_complete), Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(getApplicationContext(), getString(R.string.message_fail_import), Toast.LENGTH_LONG).show();
						}
					}
				}
			});
			break;
		}
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Detaches and empties the adapter and releases the handler; any exception here is printed
		// and swallowed.
		try
		{
			if(mListView != null)
			{
				mListView.setAdapter(null);
				mListView = null;
			}
			if(mAdapter != null)
			{
				mAdapter.clear();
				mAdapter = null;
			}
			mHandler.release();
			mHandler = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Asks for confirmation, then on OK writes the registry to NGWORD.conf in the configured
	 * folder; the toast shows the result, a blank line and the full path.
	 */
	private void setConfirmExportDialog()
	{
		AlertDialog.Builder alertDialogBuilder =  new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_export);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String filePath = sharedPreferences.getString("filer_default_path",FileUtil.getWorkDir(getApplicationContext())) + "/NGWORD.conf";
				if(mNgWordRegistry.exportFile(filePath))
				{
					Toast.makeText(NgWordSettingActivity.this, getString(R.string.message_export_complete) + "\r\n\r\n" + filePath, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(NgWordSettingActivity.this, getString(R.string.message_fail_export) + "\r\n\r\n" + filePath, Toast.LENGTH_LONG).show();
				}
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
