/*
 * Shows a navigable folder browser in an AlertDialog listing subfolders, a parent entry and only
 * files whose name equals the configured file name. show reads and filters a directory into mItems
 * and opens a dialog with itself as click handler. onClick reads the same mItems to either call
 * show again on the chosen folder or remember the chosen file and pass it to the listener.
 */
package com.dalnonix.commentconverter.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

import com.dalnonix.commentconverter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConfFileListDialog extends Activity implements View.OnClickListener, DialogInterface.OnClickListener {

	private Context _parent = null;
	/**
	 * Called without a null check when a file is picked, so it must be set before the dialog is
	 * shown.
	 */
	private onFileListDialogListener _listener = null;
	List<FilerArrayItem> mItems = new ArrayList<FilerArrayItem>();
	private FilerArrayItem mFilerArrayItem;
	private String mFileName;

	public ConfFileListDialog(Context context, String fileName) {
		_parent = context;
		mFileName = fileName;
	}
	/**
	 * Returns an empty string until a file has been picked.
	 */
	public String getSelectedFileName(){
		String ret = "";
		if(mFilerArrayItem != null){
			ret = mFilerArrayItem.getFile().getName();
		}
		return ret;
	}

	
	public void onClick(View v) {
	}

	public void onClick(DialogInterface dialog, int which) {
		if(mItems.size() > which){
			File selectFile = mItems.get(which).getFile(); 
			if(selectFile.isDirectory()){
				show(selectFile.getAbsolutePath(), selectFile.getPath());
			}else{
				mFilerArrayItem = mItems.get(which);
				_listener.onClickFileList(selectFile);
			}
		}
	}

	public void show(String path, String title) {
		try{
			mItems.clear();
			List<File> viewFileList = new ArrayList<File>();

			File[] fileList = FileUtil.fileSort(path);
			// When fileSort returns null for the path, the root directory is listed instead.
			if(fileList == null){
				path = "/";
				fileList = FileUtil.fileSort(path);
			}
			String backDir = "";
			if(!path.equals("/")){
				// Example: /sdcard/conf gives parent /sdcard, while /sdcard (slash at index 0)
				// gives /; the root itself gets no parent entry.
				if(path.lastIndexOf("/") <= 0){
					backDir = "/";
				}else{
					backDir = path.substring(0, path.lastIndexOf("/"));
				}
				viewFileList.add(new File(backDir));
			}
			for (File file : fileList) {
				if(!file.isFile() && !file.isDirectory()){
					continue;
				}
				if(!file.canRead()){
					continue;
				}
				if (file.isFile()) {
					int p = file.getName().lastIndexOf('.');
					String ext = null;
					if (p >= 0) {
						ext = file.getName().substring(p + 1);
					}
					// Files without a dot or ending in a dot are dropped; the rest must match
					// mFileName exactly, case included.
					if (ext == null || ext.equals("")) {
						continue;
					}else{
						if(!file.getName().equals(mFileName)){
							continue;
						}
					}
				} 
				viewFileList.add(file);
			}

			for(File file: viewFileList){
				// The parent entry is recognised by comparing its absolute path with backDir and
				// is shown as ../.
				if(backDir.equals(file.getAbsolutePath())){
					mItems.add(new FilerArrayItem(R.drawable.folder_up, "../", "", "", file));
				}else{
					if(file.isDirectory()){
						mItems.add(new FilerArrayItem(R.drawable.folder, file.getName(), "", "", file));
					}else{
						mItems.add(new FilerArrayItem(R.drawable.file_system, file.getName(), "", "", file));
					}
				}
			}

			ListAdapter adapter = new FilerArrayAdapter(_parent, R.layout.daialog_filer_view, mItems);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_parent);
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setAdapter(adapter, this);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();	

		}catch (SecurityException se){
			se.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}

	}


	// ファイル選択時の通知
	public interface onFileListDialogListener {
		void onClickFileList(File file);
	}

	public void setOnFileListDialogListener(
			onFileListDialogListener listener) {
		_listener = listener;
	}
}
