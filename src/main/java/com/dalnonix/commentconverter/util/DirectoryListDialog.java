/*
 * Shows a folder picker dialog. show lists the readable subfolders of a path, plus a "../" parent
 * row unless the path is the root, and records that path in mPath. onClick either reopens show on
 * the tapped row or, on OK, hands a File for mPath to the listener. If the listing for the path
 * comes back null, the root is listed instead. Cancel only closes the dialog.
 */
package com.dalnonix.commentconverter.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import com.dalnonix.commentconverter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the parent entry and the folders of a folder. Tapping a folder reopens the list there, and
 * the positive button hands the folder shown to the listener.
 */
public class DirectoryListDialog implements DialogInterface.OnClickListener {

	private Context _parent = null;
	private onFileListDialogListener _listener = null;
	List<FilerArrayItem> mItems = new ArrayList<FilerArrayItem>();
	private String mPath;

	public DirectoryListDialog(Context context) {
		_parent = context;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (_listener != null) {
				_listener.onClickFileList(new File(mPath));
			}
		} else if (which >= 0 && mItems.size() > which) {
			File selectFile = mItems.get(which).getFile();
			// Each tap builds and shows a new dialog titled with the row's path.
			show(selectFile.getAbsolutePath(), selectFile.getPath());
		}
	}

	public void show(String path, String title) {
		mItems.clear();
		File[] fileList = FileUtil.fileSort(path);
		if (fileList == null) {
			path = "/";
			fileList = FileUtil.fileSort(path);
		}
		// OK returns mPath, so it must hold the "/" fallback rather than the path that was asked
		// for.
		mPath = path;
		if (!path.equals("/")) {
			// "/a/b" gives "/a", and "/a" gives "/" because its only slash is at index 0.
			String backDir = (path.lastIndexOf("/") <= 0) ? "/" : path.substring(0, path.lastIndexOf("/"));
			mItems.add(new FilerArrayItem(R.drawable.folder_up, "../", "", "", new File(backDir)));
		}
		if (fileList != null) {
			for (File file : fileList) {
				if (file.isDirectory() && file.canRead()) {
					mItems.add(new FilerArrayItem(R.drawable.folder, file.getName(), "", "", file));
				}
			}
		}

		ListAdapter adapter = new FilerArrayAdapter(_parent, R.layout.daialog_filer_view, mItems);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_parent);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setAdapter(adapter, this);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, this);
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
		alertDialogBuilder.create().show();
	}

	// フォルダ選択時の通知
	public interface onFileListDialogListener {
		void onClickFileList(File file);
	}

	public void setOnFileListDialogListener(onFileListDialogListener listener) {
		_listener = listener;
	}
}
