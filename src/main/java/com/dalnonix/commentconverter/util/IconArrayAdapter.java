/*
 * Shows IconArrayItem rows: getView reuses a recycled row when the list offers one, otherwise
 * inflates the layout given at construction, then fills its icon and text from the item at that
 * position.
 */
package com.dalnonix.commentconverter.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnonix.commentconverter.R;

import java.util.List;

/**
 * Rows from a layout holding icon_view_icon and icon_view_text.
 */
public class IconArrayAdapter extends ArrayAdapter<IconArrayItem> {
	private LayoutInflater inflater;
	private int resourceId;

	public IconArrayAdapter(Context context, int resourceId, List<IconArrayItem> items) {
		super(context, resourceId, items);
		this.resourceId = resourceId;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflating with the parent but attachToRoot false gives the row the parent's layout
		// params without adding it, since the list adds rows itself.
		View view = (convertView != null) ? convertView : inflater.inflate(resourceId, parent, false);
		IconArrayItem item = getItem(position);
		((ImageView) view.findViewById(R.id.icon_view_icon)).setImageResource(item.getIconResource());
		((TextView) view.findViewById(R.id.icon_view_text)).setText(item.getText());
		return view;
	}
}
