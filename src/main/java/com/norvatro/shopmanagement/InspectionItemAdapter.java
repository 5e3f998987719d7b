/*
 * Binds an array of InspectionItem records to list rows, each showing date, technician, title, an
 * optional status line and an optional customer/vehicle line, plus four text views whose share of
 * the row width comes from the green, yellow, red and none totals. getView inflates a row only
 * when the list offers no recycled view. It caches that row's child views in an ItemHolder stored
 * as the view's tag, and then fills the holder from data[position] on every call.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InspectionItemAdapter extends ArrayAdapter<InspectionItem> {
    Context context;
    int layoutResourceId;
    InspectionItem data[] = null;

    /**
     * The same array is handed to ArrayAdapter and kept here, so getView indexes it directly; the
     * context must be an Activity because getView casts it to obtain a layout inflater.
     */
    public InspectionItemAdapter(Context context, int layoutResourceId,
                                 InspectionItem[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //method return an individual list_item view - to create an item view you override this
        View ItemView = convertView;
        ItemHolder holder = null;

        // Only a fresh row pays for inflation, font loading and findViewById lookups; recycled
        // rows take the holder back from their tag, so every newly inflated view must get its tag
        // set.
        if (ItemView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            ItemView = inflater.inflate(layoutResourceId, parent, false);
            Utilities.applyFonts(ItemView, Typeface.createFromAsset( context.getAssets(), "fonts/roboto-light.ttf"));

            holder = new ItemHolder();
            holder.DateTimeStampTextView = (TextView)ItemView.findViewById(R.id.InspectionDateTextView);
            holder.GreenTextView = (TextView)ItemView.findViewById(R.id.GreenTextView);
            holder.YellowTextView = (TextView)ItemView.findViewById(R.id.YellowTextView);
            holder.RedTextView = (TextView)ItemView.findViewById(R.id.RedTextView);
            holder.NoneTextView = (TextView)ItemView.findViewById(R.id.NoneTextView);
            holder.TechnicianTextView = (TextView)ItemView.findViewById(R.id.TechnicianTextView);
            holder.ReportTitleTextView = (TextView)ItemView.findViewById(R.id.ReportTitleTextView);
            holder.InspectionStatusTextView = (TextView)ItemView.findViewById(R.id.InspectionStatusTextView);
            holder.CustomerVehicleTextView = (TextView)ItemView.findViewById(R.id.CustomerVehicleTextView);

            ItemView.setTag(holder);

        }
        else {
            holder = (ItemHolder)ItemView.getTag();
        }

        InspectionItem item = data[position];
        holder.DateTimeStampTextView.setText(item.InspectionDate);
        holder.TechnicianTextView.setText(item.Technician);

        // Each total becomes a layout weight with WRAP_CONTENT width, so leftover width is split
        // in proportion; e.g. totals 3, 1, 0, 0 give green three quarters and yellow one quarter
        // of the spare space, while red and none keep only their wrapped width. New params on
        // every bind stop a recycled row from keeping an earlier item's proportions.
        holder.GreenTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, item.GreenTotal));
        holder.YellowTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, item.YellowTotal));
        holder.RedTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, item.RedTotal));
        holder.NoneTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, item.NoneTotal));

        // An empty title is replaced in the item itself, so the item keeps the default after this
        // row is drawn.
        if (item.ReportTitle.equals(""))
            item.ReportTitle = "Multipoint Inspection";
        holder.ReportTitleTextView.setText(item.ReportTitle);
        // Visibility is set both ways because a recycled row may still carry the state of the item
        // it last showed.
        if (item.InspectionStatus.equals(""))
            holder.InspectionStatusTextView.setVisibility(View.GONE);
        else {
            holder.InspectionStatusTextView.setVisibility(View.VISIBLE);
            holder.InspectionStatusTextView.setText(item.InspectionStatus);
        }
        // The line is hidden only when both parts are empty; with one empty the separator still
        // shows, e.g. customer "A" and empty vehicle gives "A - ".
        if (item.Customer.equals("") && item.Vehicle.equals(""))
            holder.CustomerVehicleTextView.setVisibility(View.GONE);
        else {
            holder.CustomerVehicleTextView.setVisibility(View.VISIBLE);
            holder.CustomerVehicleTextView.setText(item.Customer + " - " + item.Vehicle);
        }

        return ItemView;
    }

    /**
     * Holds one row's child views so rebinding a recycled row needs no lookups.
     */
    static class ItemHolder
    {

        TextView DateTimeStampTextView;
        TextView GreenTextView;
        TextView YellowTextView;
        TextView RedTextView;
        TextView NoneTextView;
        TextView TechnicianTextView;
        TextView ReportTitleTextView;
        TextView InspectionStatusTextView;
        TextView CustomerVehicleTextView;
    }
}
