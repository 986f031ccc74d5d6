/*
 * Main screen: a list of three entries opens the comment list, a subtitle-file conversion flow, or
 * settings. On start it unpacks a bundled TrueType font from an asset zip in the background if the
 * file is absent, and it shows the version dialog whenever the installed version code differs from
 * the one saved in preferences. Conversion runs as a chain: setSubFileListDialog picks a file,
 * setConfirmConvertDialog gathers the output name and position, setWait shows a cancelable
 * spinner, and ConvertTask calls Convert.start off the main thread and reports the result.
 * Cancelling the spinner calls Convert.cancel.
 */
package com.dalnonix.commentconverter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnonix.commentconverter.util.FileUtil;
import com.dalnonix.commentconverter.util.IconArrayAdapter;
import com.dalnonix.commentconverter.util.IconArrayItem;
import com.dalnonix.commentconverter.util.SubFileListDialog;
import com.dalnonix.commentconverter.util.Util;
import com.dalnonix.commentconverter.util.subtitleFile.Convert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends AdViewActivity implements Handler.Callback {
	/**
	 * Routes messages to handleMessage; released and cleared in onDestroy.
	 */
	private HandlerWrapper mHandler = new HandlerWrapper(this);
	/**
	 * Non-null only while the conversion spinner is up; both the cancel listener and ConvertTask
	 * clear it.
	 */
	private ProgressDialog mWaitDialog = null;
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Message 39 is the request to show the ad view.
		case 39:
			showAdView();
			break;
		}
		return false;
	}

	@SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // TTFファイルの存在確認
		String filename = getFilesDir().getAbsolutePath() + "/mspgothic.ttf";		
		File f = new File(filename);
		// Only presence is checked; the font is extracted in the background so onCreate goes on
		// building the screen at once.
		if (!f.exists()) {
			 AsyncTask<Void, Void, Void> initTask = new InitFontTask();
			 // executeOnExecutor exists only from Honeycomb on; the thread pool executor lets this
			 // task run alongside others such as ConvertTask.
			 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				 initTask.execute();
			 } else {
				 initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			 }
		}
        
        
        setContentView(R.layout.activity_main);
        // The order of adding sets the positions both click listeners handle: 0 comment list, 1
        // subtitle conversion, 2 settings.
        List<IconArrayItem> iconList = new ArrayList<IconArrayItem>();
		IconArrayItem iconArrayItem = new IconArrayItem(R.drawable.text_xml, getString(R.string.comment_file));
		iconList.add(iconArrayItem);
		iconArrayItem = new IconArrayItem(R.drawable.subtitles, getString(R.string.convert_sub_file));
		iconList.add(iconArrayItem);
		iconArrayItem = new IconArrayItem(android.R.drawable.ic_menu_preferences, getString(R.string.setting));
		iconList.add(iconArrayItem);

		final ListView listView =  (ListView) findViewById(R.id.list_view_main);
		ListAdapter adapter = new IconArrayAdapter(this, R.layout.icon_view, iconList);
		listView.setAdapter(adapter);	
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				switch (position) {
				case 0:
					Intent intentCommentList = new Intent(getApplicationContext(), CommentListActivity.class);
					startActivity(intentCommentList);
					break;
				case 1:
					setSubFileListDialog();
					break;
				case 2:
					Intent intentSetiing = new Intent(getApplicationContext(), SettingsActivity.class);
					startActivity(intentSetiing);
					break;
				default:
					view.setEnabled(false);
					break;
				}
			}
		});
		
		listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				switch (position) {
				case 0:
					Intent intentCommentList = new Intent(getApplicationContext(), CommentListActivity.class);
					startActivity(intentCommentList);
					break;
				case 1:
					setSubFileListDialog();
					break;
				case 2:
					Intent intentSetiing = new Intent(getApplicationContext(), SettingsActivity.class);
					startActivity(intentSetiing);
					break;
				default:
					view.setEnabled(false);
					break;
				}
				// Consumed, so the click that follows the press does not open it again.
				return true;
			}
		});
		
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The stored code is 0 before the first save, so the dialog appears on first launch and
		// once after each version change; if the package lookup fails, new_version stays 0.
		int old_version = sharedPref.getInt("version", 0);
		int new_version = 0;
		PackageManager pm = getPackageManager();

		try {
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			new_version = packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (old_version != new_version) {
			showVersionInfoDialog();
			
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("version", new_version);
			editor.commit();
		}
		
		// The key is built from the class name, e.g. "ad_disable_time_MainActivity".
		setPrefAdDiableTimeKey("ad_disable_time_" + getClass().getSimpleName());
    }
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override		
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_version_info:
			showVersionInfoDialog();
			break;
		default:
			break;
		}

		// Every item is reported as handled, including ones outside the switch.
		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
	 	super.onResume();
	 	PlayerServiceContext.getInstance(getApplicationContext());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Detaching the adapter and releasing the handler before nulling it drops their links
			// to this activity; any exception here is only logged.
			ListView list = (ListView)findViewById(R.id.list_view_main);
			if(list!= null){
				list.setAdapter(null);
			}
			mHandler.release();
			mHandler = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	private class InitFontTask extends AsyncTask<Void, Void, Void> {
		@SuppressLint({ "WorldReadableFiles" })
		@Override
		protected Void doInBackground(Void... params) {
			ZipInputStream zis = null;
			FileOutputStream fos = null;
			try {
				// TTFファイルの削除
				File[] fileList = getFilesDir().listFiles();
				if (fileList != null) {
					for (File f : fileList) {
						if (f.isFile()) {
							if (f.getName().toLowerCase(Locale.getDefault()).endsWith(".ttf")) {
								f.delete();
							} 
						}
					}
				}
				
				// mspgothic.ttfファイルの展開
				String filename = getFilesDir().getAbsolutePath() + "/mspgothic.ttf";
				
				InputStream is = getResources().getAssets().open("msgothic.zip", AssetManager.ACCESS_STREAMING);

				zis = new ZipInputStream(is);
				ZipEntry ze;
				// Only the first zip entry is extracted, under the fixed name mspgothic.ttf
				// whatever the entry is called; an empty zip writes nothing.
				if ((ze = zis.getNextEntry()) != null) {
					fos = openFileOutput("mspgothic.ttf", MODE_WORLD_READABLE);
					byte[] buffer = new byte[1024];
					int size = 0;
					// read returns -1 at the end of the current entry, which ends the copy.
					while ((size = zis.read(buffer, 0, buffer.length)) > -1) {
						fos.write(buffer, 0, size);
					}
					fos.close();
					zis.closeEntry();
				    
				    // The file permission setters exist from Gingerbread; they make the font
				    // readable and executable by all and writable by the owner only.
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				    	File ttf = new File(filename);					    	
				    	ttf.setReadable(true, false);
				    	ttf.setWritable(true, true);
				    	ttf.setExecutable(true, false);
				    }
				}
				zis.close();
			} catch (Exception e) {
				e.printStackTrace();
				// A partly written font would be taken as whole at the next start.
				deleteFile("mspgothic.ttf");
			} finally {
				if (fos != null) {
					FileUtil.closeIgnoreException(fos);
				}
				if (zis != null) {
					FileUtil.closeIgnoreException(zis);
				}
			}
		    
			return null;
		}	
	}
	 
	private void showVersionInfoDialog() {
    	TextView msg = new TextView(MainActivity.this);
		// Newlines become <br> because Html.fromHtml treats plain newlines as whitespace;
		// LinkMovementMethod then makes links in the text clickable.
		msg.setText(Html.fromHtml((getString(R.string.version_info)
				+ "\n"
				+ "\n" + getString(R.string.history_title)
				+ "\n" + getString(R.string.history_info)
				).replace("\n", "<br>")));
		msg.setMovementMethod(LinkMovementMethod.getInstance());
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
		dialogBuilder.setTitle(R.string.menu_version_info);    	
		dialogBuilder.setView(msg);
		// Not cancelable, so only the OK button closes it.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
		    }
		});
		dialogBuilder.show();
	}
	
	private void setSubFileListDialog() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Uses the folder saved by the last confirmed conversion, else the work directory, with a
		// trailing slash added.
		String defaultPath = sharedPref.getString("filer_default_path", FileUtil.getWorkDir(this))
				+ "/";

		SubFileListDialog dialog = new SubFileListDialog(MainActivity.this);
		dialog.show(defaultPath, defaultPath);
		dialog.setOnFileListDialogListener(new SubFileListDialog.onFileListDialogListener() {
			@Override
			public void onClickFileList(File file) {
				// A null file means nothing was picked and is ignored.
				if (file != null) {
					setConfirmConvertDialog(file);
				}
			}
		});
	}
	
	private void setConfirmConvertDialog(final File file) {		
		String filename = file.getName();
		// Drops the last four characters, e.g. "movie.srt" becomes "movie", as the suggested
		// output name.
		filename = filename.substring(0, filename.length() - 4);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.subfile_convert_dialog, null);
		
		final EditText editView = (EditText)layout.findViewById(R.id.text_file_name);
		editView.setText(filename);
		editView.setInputType(InputType.TYPE_CLASS_TEXT);
        
		final RadioButton raidoBtnPosShita = (RadioButton)layout.findViewById(R.id.radio_button_pos_shita);
		// Checked by default, which later maps to position 1.
		raidoBtnPosShita.setChecked(true);
		
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
 
        alertDialogBuilder.setTitle(R.string.confirm);
        alertDialogBuilder.setMessage(R.string.message_confirm_comment_convert_subfile);
        alertDialogBuilder.setView(layout);
        
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Nothing happens unless the picked path is still a regular file.
					if (file.isFile()) {
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = sharedPref.edit();
						// Remembers this folder as the next default for setSubFileListDialog.
						editor.putString("filer_default_path", file.getParent());
						editor.commit();
						
						setWait(getString(R.string.message_comment_converting));
						
						// The output goes next to the input, named from the edited text plus .xml
						// and passed through FileUtil.fileNameEncode; e.g. "movie" gives movie.xml
						// in the same folder when the encoding leaves the name unchanged.
						File outputFile = new File(file.getParent() + "/"
								+ FileUtil.fileNameEncode(editView.getText().toString() + ".xml"));

						// Position argument for Convert.start: 1 when raidoBtnPosShita is checked,
						// otherwise 0.
						Integer pos = 0;
						if (raidoBtnPosShita.isChecked()) {
							pos = 1;
						}
						
						
						AsyncTask<Object, Void, Integer> convertTask = new ConvertTask();
						
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							// ConvertTask reads the arguments by index: input file, output file,
							// position.
							convertTask.execute(file, outputFile, pos);
						} else {
							convertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file, outputFile, pos);	
						}
					}
				}  
			});  
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) {		
				}  
			});  
  	
  			alertDialogBuilder.setCancelable(true); 
  			AlertDialog alertDialog = alertDialogBuilder.create();
  			alertDialog.show();

	}
	
	// アニメーション付きダイアログ
	private void setWait(String message) {
        // Creates a dialog only when none is showing, so repeated calls keep a single spinner.
        if (mWaitDialog == null) {
	        mWaitDialog = new ProgressDialog(this);
	        mWaitDialog.setMessage(message);
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mWaitDialog.setCancelable(true);
			mWaitDialog.setCanceledOnTouchOutside(false);
			mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {		
				@Override
				public void onCancel(DialogInterface dialog) {
					// Stops the conversion and clears mWaitDialog, so onPostExecute in ConvertTask
					// later finds nothing to dismiss.
					Convert.cancel();
					
					try {
						mWaitDialog.dismiss();
					} catch (Exception e) {
					} finally {
						mWaitDialog = null;
					}
					
					Toast.makeText(MainActivity.this, R.string.message_comment_convert_cancel, Toast.LENGTH_LONG).show();
				}
			});
			
			mWaitDialog.show();
        }
	}

	
	private class ConvertTask extends AsyncTask<Object, Void, Integer> {
		final static int RESULT_OK = 0;
		final static int RESULT_CANCELLED = 1;
		final static int RESULT_NG = 2;
		
		@Override
		protected Integer doInBackground(Object... param) {
			int result = 0;
			try {
				// The casts follow the argument order set in setConfirmConvertDialog.
				Convert.start(((File)param[0]).getAbsolutePath(), ((File)param[1]).getAbsolutePath(), (Integer)param[2]);
				result = RESULT_OK;
			} catch (InterruptedException e) {
				// An InterruptedException is taken as a user cancel; the cancel listener already
				// showed its toast, so onPostExecute shows nothing more.
				result = RESULT_CANCELLED;
			}  catch (Exception e) {
				result = RESULT_NG;
				e.printStackTrace();
			}
			
			return result;	
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Already null when the user cancelled first.
			if (mWaitDialog != null) {
				try {
					mWaitDialog.dismiss();
				} catch (Exception e) {
				} finally {
					mWaitDialog = null;
				}
			}
			
			switch (result) {
			case RESULT_OK:
				Toast.makeText(MainActivity.this, R.string.message_comment_convert_complete, Toast.LENGTH_LONG).show();
				break;
			case RESULT_CANCELLED:
				break;
			case RESULT_NG:
				Util.showErrorDialog(MainActivity.this, R.string.message_fail_comment_convert_subfile, false);
				break;
			}
		}
	}
}
