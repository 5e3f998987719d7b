/*
 * Draws StartOrderSearchItem rows for the start-order list. A row with VehicleID "0" shows only
 * the customer block and a separator line; any other row shows only the vehicle block. New rows
 * are inflated once, given the font, and given an ItemHolder in their tag. Recycled rows reuse
 * that holder and skip the view lookups. The activity passes in an array and handles the clicks
 * itself.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class StartOrderSearchItemAdapter extends ArrayAdapter<StartOrderSearchItem> {

    Context context;
    int layoutResourceId;
    /**
     * The same array handed to the superclass; getView indexes it directly by position.
     */
    StartOrderSearchItem data[] = null;

    public StartOrderSearchItemAdapter(Context context, int layoutResourceId, StartOrderSearchItem[] data) {

        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;

    }





    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder;


        if (row == null) {
            // The context is cast to Activity, so the adapter must be built with an Activity, as
            // the search screen does by passing itself.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            // load font
            final Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
            Utilities.applyFonts(row,font);

            holder = new ItemHolder();
            holder.CustomerTextView = (TextView)row.findViewById(R.id.CustomerVehicleTextView);
            holder.CustomerSubTextView = (TextView)row.findViewById(R.id.CustomerSubTextView);
            holder.VehicleTextView = (TextView)row.findViewById(R.id.VehicleTextView);
            holder.VehicleSubTextView = (TextView)row.findViewById(R.id.VehicleSubTextView);
            holder.CustomerRelativeLayout = (RelativeLayout)row.findViewById(R.id.CustomerRelativeLayout);
            holder.VehicleRelativeLayout = (RelativeLayout)row.findViewById(R.id.VehicleRelativeLayout);
            holder.LineTextView = (TextView)row.findViewById(R.id.LineTextView);


            // The holder is stored on the row so that a recycled convertView can reach its child
            // views without findViewById.
            row.setTag(holder);
        }
        else
        {
            holder = (ItemHolder)row.getTag();
        }



        StartOrderSearchItem item = data[position];


        // Both branches set all three visibilities, because a recycled row may still show the
        // other layout.
        if (item.VehicleID.equals("0"))
        {
            holder.CustomerRelativeLayout.setVisibility(View.VISIBLE);
            holder.VehicleRelativeLayout.setVisibility(View.GONE);
            holder.LineTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.CustomerRelativeLayout.setVisibility(View.GONE);
            holder.VehicleRelativeLayout.setVisibility(View.VISIBLE);
            holder.LineTextView.setVisibility(View.GONE);
        }

        holder.CustomerTextView.setText(item.CustomerName.toUpperCase());
        holder.CustomerSubTextView.setText(item.Address);
        holder.VehicleTextView.setText(item.YMM);
        final char dot = 0x2022;
        // An empty Unit leaves off the unit part; a Unit of 7 appends the dot and then "UNIT #:
        // 7".
        String allInfoText = "LICENSE: " + item.License + " " + dot + " VIN: " + item.Vin;
        if (!item.Unit.equals(""))
            allInfoText += " " + dot + " UNIT #: " + item.Unit;
        holder.VehicleSubTextView.setText(allInfoText);


        return row;
    }



    /**
     * Caches the child views found once for each inflated row.
     */
    static class ItemHolder
    {
        TextView CustomerTextView;
        TextView VehicleTextView;
        TextView CustomerSubTextView;
        TextView VehicleSubTextView;
        TextView LineTextView;
        RelativeLayout CustomerRelativeLayout;
        RelativeLayout VehicleRelativeLayout;
        RelativeLayout LineRelativeLayout;

    }
}
