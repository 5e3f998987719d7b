/*
 * Draws TeamChatItem rows for the chat list and styles each one as the user's own message or
 * someone else's. getView reuses recycled rows through an ItemHolder stored as the row tag, so
 * inflating, setting fonts and looking up views happen only for new rows. A message counts as the
 * user's own when its sender id equals the employee id from the MySettings preferences.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TeamChatItemAdapter extends ArrayAdapter<TeamChatItem>{
	Context context; 
	int layoutResourceId;    
	/**
	 * getView reads items from this array by position rather than through getItem.
	 */
	TeamChatItem data[] = null;
    /**
     * This is set only when a new row is inflated, and the value is kept on the adapter for every
     * later row, recycled ones included.
     */
    String CurrentEmployeeID;
	
	public TeamChatItemAdapter(Context context, int layoutResourceId, TeamChatItem[] data){
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;   
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;   
		ItemHolder holder = null;

        if(row == null) {
            // context must be an Activity because the inflater comes from it, and any other
            // Context type fails this cast.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
            Utilities.applyFonts(row, font);
            
            //Get current employee ID
            CurrentEmployeeID = context.getSharedPreferences("MySettings", context.MODE_PRIVATE)
            		.getString("MobileUserEmployeeID", "");

            holder = new ItemHolder();
            
            //TextViews
            holder.MessageTextView = (TextView)row.findViewById(R.id.MessageTextView);
            holder.DetailsTextView = (TextView)row.findViewById(R.id.DetailsTextView);
            
            //RelativeLayout
            holder.ParentRelativeLayout = (RelativeLayout)row.findViewById(R.id.ParentRelativeLayout);
            
            //LinearLayout
            holder.LeftLinearLayout = (LinearLayout)row.findViewById(R.id.LeftLinearLayout);
            holder.RightLinearLayout = (LinearLayout)row.findViewById(R.id.RightLinearLayout);

            row.setTag(holder);
        }
        else {
            holder = (ItemHolder)row.getTag();
        }

        TeamChatItem chatItem = data[position];
        
        String UserName = chatItem.SentFromUserName;
        
        // Own messages get the "me" bubble, right-aligned text, the left block shown and the right
        // block hidden, while other messages get the mirror image. Both branches set every styled
        // property, so a recycled row never keeps the look of its previous message.
        if (CurrentEmployeeID.equals(chatItem.SentFromUserID)) {
        	//RelativeLayout
        	holder.ParentRelativeLayout.setBackgroundResource(R.drawable.chat_bubble_me);
        	
        	//TextView
        	holder.DetailsTextView.setGravity(Gravity.RIGHT);
        	holder.MessageTextView.setGravity(Gravity.RIGHT);
        	
        	//LinearLayout
        	holder.LeftLinearLayout.setVisibility(View.VISIBLE);
            holder.RightLinearLayout.setVisibility(View.GONE);
        }
        else {
        	//RelativeLayout
        	holder.ParentRelativeLayout.setBackgroundResource(R.drawable.chat_bubble);
        	
        	//TextView
        	holder.DetailsTextView.setGravity(Gravity.LEFT);
        	holder.MessageTextView.setGravity(Gravity.LEFT);
        	
        	//LinearLayout
        	holder.LeftLinearLayout.setVisibility(View.GONE);
            holder.RightLinearLayout.setVisibility(View.VISIBLE);
        }

        holder.MessageTextView.setText(chatItem.MessageText);
        // The details line is the sender name, a bullet, then the time text.
        holder.DetailsTextView.setText(UserName + " • " + chatItem.DateTimeText);

        return row;
	}

	/**
	 * Caches a row's child views so that recycled rows skip the findViewById lookups.
	 */
	static class ItemHolder {
		TextView MessageTextView;
		TextView DetailsTextView;
		RelativeLayout ParentRelativeLayout;
		LinearLayout RightLinearLayout;
		LinearLayout LeftLinearLayout;
	}
}
