/*
 * Binds an array of WIPItem records to list rows inflated from the given layout. Each row shows
 * the technician, total hours, a colored type indicator, order, customer, vehicle, description and
 * promised date. getCount and getView read the adapter's own data field instead of ArrayAdapter's
 * item list, so repopulateData swaps what the list shows by replacing that field and notifying.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class TimeClockItemAdapter extends ArrayAdapter<WIPItem> {
	Context context; 
	int layoutResourceId;
	WIPItem data[] = null;
	
	public TimeClockItemAdapter(Context context, int layoutResourceId, WIPItem[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		
	}
	
	public void repopulateData(WIPItem[] incomingData) {
		data = null;
		data = incomingData;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// data must be non-null, so the constructor and repopulateData need a real array, even an
		// empty one.
		return data.length;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		WIPItemHolder holder = null;
		
		// New rows are inflated, given the Roboto Light font from assets and tagged with a holder
		// of their views. Recycled rows reuse that holder, so the font and view lookups run once
		// per row view.
		if (row == null)	{
			// Requires the context to be an Activity, because of this cast.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			Typeface roboto = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
			Utilities.applyFonts(row, roboto);
				
			holder = new WIPItemHolder();
			holder.imgIcon = (ImageView)row.findViewById(R.id.imgIcon);
			holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
			holder.txtSubTitle = (TextView)row.findViewById(R.id.Line2TextView);
			holder.txtTopRight = (TextView)row.findViewById(R.id.txtTopRight);
			holder.StatusTextView = (TextView)row.findViewById(R.id.StatusTextView);
			holder.PromisedTextView = (TextView)row.findViewById(R.id.PromisedTextView);
			holder.ScheduledTextView = (TextView)row.findViewById(R.id.ScheduledTextView);
			holder.OrderTypeIndicatorTextView = (TextView)row.findViewById(R.id.OrderTypeIndicatorTextView);
		
			row.setTag(holder);
		}	else	{
			holder = (WIPItemHolder)row.getTag();
		}
	
		WIPItem item = data[position];
		holder.txtTitle.setText(item.Technician);
		holder.txtTopRight.setText(String.valueOf(item.TotalHours));
		
		// Only EST, RO and INV set the indicator color; for any other type the view keeps its
		// current background.
		if (item.Type.equals("EST"))	{
        	holder.OrderTypeIndicatorTextView.setBackgroundColor(Color.parseColor("#81D2FF"));
        }	else	if (item.Type.equals("RO"))	{
        	holder.OrderTypeIndicatorTextView.setBackgroundColor(Color.parseColor("#FFB337"));
        }	else	if (item.Type.equals("INV"))	{
        	holder.OrderTypeIndicatorTextView.setBackgroundColor(Color.parseColor("#8CFF93"));
        } 
		
		holder.txtSubTitle.setText(item.Type + " #" + item.WorkOrder + " \u2022 " + item.Customer + " \u2022 " + item.Vehicle);
		holder.StatusTextView.setText(item.Description);
		// An empty Promised string hides the field. Otherwise it is made visible again, since a
		// recycled row may arrive hidden.
		if (item.Promised.equals(""))	{
			holder.PromisedTextView.setVisibility(View.GONE);
		}	else	{
			holder.PromisedTextView.setVisibility(View.VISIBLE);
			holder.PromisedTextView.setText("Promised: " + item.Promised);
		}
		return row;
	}
	
	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	static class WIPItemHolder	{
		TextView txtTitle;
		TextView txtSubTitle;
		TextView txtTopRight;
		ImageView imgIcon;
		TextView StatusTextView;
		TextView PromisedTextView;
		TextView ScheduledTextView;
		TextView OrderTypeIndicatorTextView;
		boolean isImageNeeded = true;
	}
}
