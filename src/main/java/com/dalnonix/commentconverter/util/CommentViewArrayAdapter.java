/*
 * Binds each CommentViewArrayItem to a recycled or freshly inflated row, finding child views by
 * tag and setting the comment text, colour and size, a position label, the play time and the user
 * ID. Items flagged with any NG type show their comment in red, and NG_TYPE_ID also reddens the
 * user ID; empty time or user ID fields are hidden.
 */
package com.dalnonix.commentconverter.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalnonix.commentconverter.R;

import java.util.List;

public class CommentViewArrayAdapter extends ArrayAdapter<CommentViewArrayItem> {
	private LayoutInflater inflater;
	private List<CommentViewArrayItem> items;
	/**
	 * Layout resource inflated for each new row; it must contain views tagged text, pos, time and
	 * user_id, or the lookups below return null.
	 */
	private int textViewResourceId;
	
    public CommentViewArrayAdapter(Context context, int textViewResourceId, List<CommentViewArrayItem> items) {
        super(context, textViewResourceId, items);
        this.textViewResourceId = textViewResourceId;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // A reused convertView still holds the previous item's values, so each field below is
        // reassigned on both branches of its condition.
        if(convertView != null){
            view = convertView;
        }else{
            view = inflater.inflate(textViewResourceId, null);
        }

        CommentViewArrayItem item = items.get(position);
        
        // コメント部分
        TextView text = (TextView) view.findViewWithTag("text");
        text.setText(item.getText());
        if(item.getNgType() == CommentViewArrayItem.NG_TYPE_NONE){
        	text.setTextColor(item.getColor());
        }else{
        	text.setTextColor(Color.RED);
        }
        text.setTextSize(item.getSize());
        
        // 位置 (1: 上, 2: 下, それ以外: 非表示)
        TextView pos = (TextView) view.findViewWithTag("pos");
        switch(item.getPos()){
        case 1:
			pos.setVisibility(View.VISIBLE);
        	pos.setText(getContext().getString(R.string.message_position_ue));
			break;
        case 2:
			pos.setVisibility(View.VISIBLE);
        	pos.setText(getContext().getString(R.string.message_position_shita));
			break;
        default:
			pos.setVisibility(View.GONE);
        	break;
        }
        
        // 再生時間
        TextView time = (TextView) view.findViewWithTag("time");
        // getTime builds a minutes:seconds string from the stored numeric time.
        if(TextUtils.isEmpty(item.getTime())){
			time.setVisibility(View.GONE);
        }else{
        	time.setVisibility(View.VISIBLE);
        	time.setText(item.getTime());
        }
        
        // ユーザーID
        TextView userId = (TextView) view.findViewWithTag("user_id");
        if(TextUtils.isEmpty(item.getUserId())){
        	userId.setVisibility(View.GONE);
        }else{
        	userId.setVisibility(View.VISIBLE);
        	userId.setText(item.getUserId());
        	if(item.getNgType() == CommentViewArrayItem.NG_TYPE_ID){
        		userId.setTextColor(Color.RED);
        	}else{
        		// Opaque grey in ARGB form, used for user IDs that are not flagged with
        		// NG_TYPE_ID.
        		userId.setTextColor(0xFFA0A0A0);
        	}
        }

        return view;
    }

}
