/*
 * Fills navigation drawer rows, each showing the string at its position and an icon chosen by that
 * position. The row at Constants.DRAWER_MAIN_USER replaces its text with the employee name stored
 * in the "MySettings" preferences, or "User" when none is stored, and gets the primary background
 * colour. Recycled rows are reused through convertView, so inflation and font setup happen only
 * for new rows.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DrawerItemAdapter extends ArrayAdapter<String>
{
	Context context;

	int layoutResourceId;

	String[] objects;

	public DrawerItemAdapter(Context context, int textViewResourceId, String[] objects)
	{
		super(context, textViewResourceId, objects);
		this.context = context;
		layoutResourceId = textViewResourceId;
		this.objects = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		if (row == null)
		{
			// context must be an Activity, or this cast throws ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			AssetManager am = context.getAssets();
			// Each newly inflated row loads the typeface from assets and applies it to the row's
			// views.
			Typeface robotoLight = Typeface.createFromAsset(am, "fonts/roboto-light.ttf");
			Utilities.applyFonts(row, robotoLight);
		}

		LinearLayout lTop = (LinearLayout) row.findViewById(R.id.ParentLinearLayout);
		TextView textViewHolder = (TextView) row.findViewById(R.id.DrawerItemTextView);
		ImageView imageViewHolder = (ImageView) row.findViewById(R.id.DrawerImageView);

		String itemText = objects[position];
		// Set for every row first, so only the user row's text is replaced below.
		textViewHolder.setText(itemText);

		switch (position)
		{
			case Constants.DRAWER_MAIN_USER:
			{
				SharedPreferences preferences = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
				String empName = preferences.getString("MobileUserEmployeeName", "");
				// An empty stored name, including a missing key, falls back to the label "User".
				if (empName.equals(""))
					textViewHolder.setText("User");
				else
					textViewHolder.setText(empName);

				lTop.setBackgroundResource(R.color.primary);
				imageViewHolder.setImageDrawable(context.getResources().getDrawable(R.drawable.person));
				break;
			}
			case Constants.DRAWER_MAIN_WIP:
			{
				imageViewHolder.setImageDrawable(context.getResources().getDrawable(R.drawable.wip));
				break;
			}
			case Constants.DRAWER_MAIN_INSPECTIONS:
			{
				imageViewHolder.setImageDrawable(context.getResources().getDrawable(R.drawable.mpimenu));
				break;
			}
			case Constants.DRAWER_MAIN_SCHEDULE:
			{
				imageViewHolder.setImageDrawable(context.getResources().getDrawable(R.drawable.schedule));
				break;
			}
			case Constants.DRAWER_MAIN_TEAMCHAT:
			{
				imageViewHolder.setImageDrawable(context.getResources().getDrawable(R.drawable.chat));
				break;
			}
			case Constants.DRAWER_MAIN_SETTINGS:
			{
				imageViewHolder.setImageDrawable(context.getResources().getDrawable(R.drawable.settings));
				break;
			}
		}

		return row;
	}
}
