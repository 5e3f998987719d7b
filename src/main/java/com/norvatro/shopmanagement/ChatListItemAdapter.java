/*
 * Draws each ChatListItem into a chat-selection row with name, last message, timestamp and a round
 * icon. getView reuses convertView when given, keeping its view lookups in an ItemHolder stored as
 * the row's tag, and inflates and applies the custom font only for new rows. Team and private
 * styling are both set explicitly on each call because a recycled row may have shown the other
 * kind.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ChatListItemAdapter extends ArrayAdapter<ChatListItem> {
	Context context;
	int layoutResourceId;
	/**
	 * The same array is passed to the superclass, so getCount and the positions used below agree.
	 */
	ChatListItem data[] = null;

	public ChatListItemAdapter(Context context, int layoutResourceId,
			ChatListItem[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ItemHolder holder = null;

		// Only new rows are inflated and given the font; recycled rows already carry both.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			Typeface CustomFont = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
			Utilities.applyFonts(row, CustomFont);
			
			holder = new ItemHolder();
			holder.Line1TextView = (TextView) row
					.findViewById(R.id.Line1TextView);
			holder.Line2TextView = (TextView) row
					.findViewById(R.id.Line2TextView);
			holder.Line3TextView = (TextView) row
					.findViewById(R.id.StatusTextView);
			holder.IconTextView = (TextView) row
					.findViewById(R.id.IconTextView);
			holder.IconRelativeLayout = (RelativeLayout) row
					.findViewById(R.id.IconRelativeLayout);
			holder.StarImageView = (ImageView) row
					.findViewById(R.id.StarImageView);

			row.setTag(holder);
		} else {
			holder = (ItemHolder) row.getTag();
		}

		ChatListItem item = data[position];
		
		holder.Line1TextView.setText(item.EmployeeName);
		holder.Line2TextView.setText(item.MessageText);
		holder.Line3TextView.setText(item.DateTimeStamp);
		
		// The first letter of the name becomes the icon text; an empty name skips this, so
		// substring(0,1) never runs on an empty string.
		if(item.EmployeeName.length() > 0) {
			holder.IconTextView.setText(item.EmployeeName.substring(0,1));
		}
		
		// Team rows override the initial just set: blue circle, visible star, and the users
		// drawable instead of icon text.
		if(item.isTeam == true) {
			holder.IconRelativeLayout.setBackgroundResource(R.drawable.circle_blue);
			holder.StarImageView.setVisibility(ImageView.VISIBLE);
			holder.IconTextView.setText("");
			holder.IconTextView.setBackgroundResource(R.drawable.users);
		} else {
			holder.IconRelativeLayout.setBackgroundResource(R.drawable.circle);
			holder.StarImageView.setVisibility(ImageView.GONE);
			// Resource 0 removes the background, so a recycled row that last showed the team icon
			// loses it.
			holder.IconTextView.setBackgroundResource(0);
		}

		return row;
	}

	static class ItemHolder {
		TextView Line1TextView;
		TextView Line2TextView;
		TextView Line3TextView;
		TextView IconTextView;
		RelativeLayout IconRelativeLayout;
		ImageView StarImageView;
	}
}
