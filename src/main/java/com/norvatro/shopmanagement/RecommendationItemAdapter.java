/*
 * Binds an array of recommendations to list rows, showing the date, category description and text
 * for each. It uses the view-holder pattern: a row is inflated and styled once, its three text
 * views are cached in the row's tag, and recycled rows reuse them.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class RecommendationItemAdapter extends ArrayAdapter<RecommendationItem> {
	Context context;
	int layoutResourceId;
	RecommendationItem data[] = null;

	/**
	 * The context is later cast to Activity for its layout inflater, so it must be an Activity.
	 */
	public RecommendationItemAdapter(Context context, int layoutResourceId, RecommendationItem[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ItemHolder holder = null;

		// The font is loaded and applied only when a new row is inflated; recycled rows keep their
		// styling.
		if(row == null)
		{
			
			row = ((Activity)context).getLayoutInflater().inflate(layoutResourceId, parent, false);
			Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
		    Utilities.applyFonts(row, font);
			holder = new ItemHolder();
			holder.DateNeededTextView= (TextView) row.findViewById(R.id.DateNeededTextView);
			holder.CategoryTextView= (TextView) row.findViewById(R.id.CategoryTextView);
			holder.DescriptionTextView= (TextView) row.findViewById(R.id.TitleTextView);

			row.setTag(holder);
		}
		else
		{
			holder = (ItemHolder)row.getTag();
		}

		// Reads from the array given to the constructor by position, not through the base
		// adapter's own list.
		RecommendationItem item = data[position];
		// Uses Date.toString, so the text follows the default Date format, not the form's
		// month/day/year string.
		holder.DateNeededTextView.setText(item.RecommendDate.toString());
		holder.CategoryTextView.setText(item.CategoryDesc);
		holder.DescriptionTextView.setText(item.RecommendText);

		return row;
	}

	static class ItemHolder
	{
		TextView DateNeededTextView;
		TextView CategoryTextView;
		TextView DescriptionTextView;
	}
}
