/*
 * Binds FilerArrayItem entries to rows for the file dialogs, setting an optional icon sized to 48
 * density-independent pixels, a name, and comment and info lines that are hidden when empty. The
 * display density is read once in the constructor from the default display and reused for every
 * row.
 */
package com.dalnonix.commentconverter.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class FilerArrayAdapter extends ArrayAdapter<FilerArrayItem> {
	private LayoutInflater inflater;
	private List<FilerArrayItem> items;
	private int textViewResourceId;
	/**
	 * Pixels per density-independent pixel on the default display; for example, 2.0 makes the icon
	 * 96 by 96 pixels.
	 */
	private float density;

	public FilerArrayAdapter(Context context, int textViewResourceId,
			List<FilerArrayItem> items) {
		super(context, textViewResourceId, items);
		this.textViewResourceId = textViewResourceId;
		this.items = items;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		density = metrics.density;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		// Recycled rows keep their earlier state, so each optional view's visibility is set on
		// both branches below.
		if (convertView != null) {
			view = convertView;
		} else {
			view = inflater.inflate(textViewResourceId, null);
		}

		FilerArrayItem item = items.get(position);

		// アイコン
		ImageView icon = (ImageView) view.findViewWithTag("icon");
		// An icon resource of 0 means no icon and collapses the image view.
		if (item.getIconResource() == 0) {
			icon.setVisibility(View.GONE);
		}else{
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(item.getIconResource());
			// 画像サイズを設定
			ViewGroup.LayoutParams param = icon.getLayoutParams();
			// The existing layout params object is changed in place; the int cast truncates
			// fractional pixel sizes.
			param.height = (int) (48 * density);
			param.width = (int) (48 * density);
			icon.setScaleType( ImageView.ScaleType.FIT_CENTER );
		}

		// 名前部分
		TextView text = (TextView) view.findViewWithTag("text");
		text.setText(item.getText());

		// コメント
		TextView comment = (TextView) view.findViewWithTag("comment");
		if (TextUtils.isEmpty(item.getComment())) {
			comment.setVisibility(View.GONE);
		} else {
			comment.setVisibility(View.VISIBLE);
			comment.setText(item.getComment());
		}

		// 追加情報
		TextView info = (TextView) view.findViewWithTag("info");
		if (TextUtils.isEmpty(item.getInfo())) {
			info.setVisibility(View.GONE);
		} else {
			info.setVisibility(View.VISIBLE);
			info.setText(item.getInfo());
		}
		return view;
	}
}
