/*
 * Binds an array of OrderItem objects to list rows built from one layout. Each new row is inflated
 * once, has its fonts applied and caches its views in an ItemHolder stored as the row's tag;
 * recycled rows reuse that holder. Binding fills the texts, colours the type label by line type
 * and shows an image icon when the item has images. Ticking the completion checkbox prompts for a
 * user, writes the new state through a formatted SQL query and shows the time clock when the query
 * reports no line items left.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import net.casper.data.model.CDataRowSet;

/**
 * An ArrayAdapter for boxed Order data.
 */
public class OrderItemAdapter extends ArrayAdapter<OrderItem> {

    /**
     * Must be an Activity, because getView casts it to get a layout inflater.
     */
    Context context;
    int layoutResourceId;
    /**
     * The same array is passed to the superclass, and getView reads rows from it by position.
     */
    OrderItem data[] = null;
    
    public OrderItemAdapter(Context context, int layoutResourceId, OrderItem[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final ItemHolder holder;

        if (row == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            // A Typeface is created from the asset each time a new row is inflated, but not when a
            // recycled row is rebound.
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
            Utilities.applyFonts(row, font);
            
            holder = new ItemHolder();
            holder.DescriptionTextView = (TextView)row.findViewById(R.id.TitleTextView);
            holder.CategoryTextView    = (TextView)row.findViewById(R.id.CategoryTextView);
            holder.TypeTextView        = (TextView)row.findViewById(R.id.LineTypeTextView);
            holder.TechnicianTextView  = (TextView)row.findViewById(R.id.TechnicianTextView);
            holder.ImageCountImageView = (ImageView)row.findViewById(R.id.ImageCountImageView);
            holder.IsCompleteCheckBox = (CheckBox)row.findViewById(R.id.IsCompleteCheckBox);
            
            row.setTag(holder);
        } else {
            holder = (ItemHolder)row.getTag();
        }

        //Get OrderItem object from the array.
        final OrderItem item = data[position];
        // The description is upper-cased for display only; the item keeps its original text.
        holder.DescriptionTextView.setText(item.Description.toUpperCase());
        holder.CategoryTextView.setText(item.Category);
        holder.TypeTextView.setText(item.Type);
        holder.TechnicianTextView.setText(item.Technician);
        holder.IsCompleteCheckBox.setChecked(item.IsComplete);
        int DARK_BLUE      = Color.parseColor("#81D2FF");
        int ORANGE         = Color.parseColor("#FFB337");
        int PURPLE         = Color.parseColor("#D2A5E1");
        int GREEN          = Color.parseColor("#8CFF93");
        int RED            = Color.parseColor("#FF8E93");
        
        // Type names are compared after upper-casing, so "labor" gets the dark blue background.
        // Any other type sets no background colour.
        if(item.Type.toUpperCase().equals("LABOR")){
            holder.TypeTextView.setBackgroundColor(DARK_BLUE);
        } else if (item.Type.toUpperCase().equals("PART")){
            holder.TypeTextView.setBackgroundColor(ORANGE);
        } else if (item.Type.toUpperCase().equals("SUBLET")){
            holder.TypeTextView.setBackgroundColor(PURPLE);
        } else if (item.Type.toUpperCase().equals("NOTE")){
            holder.TypeTextView.setBackgroundColor(GREEN);
        } else if (item.Type.toUpperCase().equals("CHARGE")){
            holder.TypeTextView.setBackgroundColor(RED);
        }
        // Any non-zero image count shows the icon.
        if(item.ImageCount==0){
            holder.ImageCountImageView.setVisibility(View.GONE);
        }else{
            holder.ImageCountImageView.setVisibility(View.VISIBLE);
        }
        // A new listener is set on every bind so that it captures the item now shown in this row.
        holder.IsCompleteCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// updating the datasource
				
				// because we are talking about tech complete here, we 
				// want to prompt for user. It's better than nothing!
				
				MobileUser mu = new MobileUser(context);
				// The user prompt comes before the preferences are read. If no employee id is
				// stored, -1 is sent.
				mu.PromptForUser(true);
				SharedPreferences prefs = context.getSharedPreferences("MySettings",Context.MODE_PRIVATE); 
				
				String q = getContext().getResources().getString(R.string.sql_insert_or_update_tech_worksheet_complete_and_alert);
				String employeeID = prefs.getString("MobileUserEmployeeID", "-1");
				// The status code defaults to "" and has its single quotes doubled for the SQL
				// literal.
				String estimateStatusCodeId = prefs.getString("StatusEstimateCompleted", "").replace("'", "''");
				// The arguments go in this order: line item id, checked state as converted by
				// BooleanToString, employee id, status code. The placeholders in the query
				// resource must follow the same order.
				q = String.format(q, item.LineItemID, Utilities.BooleanToString(((CheckBox) view).isChecked()), employeeID, estimateStatusCodeId);
				SQLHelper sql = new SQLHelper(context);
				sql.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
					@Override
					public void onQueryComplete(CDataRowSet cds) {
						try {
							// Guards against a null or empty result. When
							// LineItemsLeftUntilComplete is 0, the time clock for the returned
							// RepairOrderID is shown, but only if someone is clocked in.
							if (cds != null) {
								if (cds.next()) {
									int a = cds.getInt("LineItemsLeftUntilComplete");
									if (a == 0) {
										TimeClockHelper tch = new TimeClockHelper(getContext(), cds.getString("RepairOrderID"));
										tch.showTimeClockIfClockedIn();
									}
								}
							}
						} catch (Exception e) {}
					}
				});
				sql.fill(q);
				// The item's state is updated right away rather than in the callback, so a
				// recycled row shows the new state even before the query returns.
				item.IsComplete = ((CheckBox) view).isChecked();
			}
		});

        return row;
    }

    /**
     * Holder for the list items.
     */
    static class ItemHolder{
        TextView DescriptionTextView;
        TextView CategoryTextView;
        TextView TypeTextView;
        TextView TechnicianTextView;
        ImageView ImageCountImageView;
        CheckBox IsCompleteCheckBox;
    }
}
