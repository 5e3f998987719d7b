/*
 * Binds an array of HistoryItem rows to list row views and reuses recycled views through an
 * ItemHolder stored in each view's tag. Inflation, font loading and view lookups therefore happen
 * only when a row is first created. Each bind fills the text fields, colours the type label by
 * item type, and shows the image indicator only when the item has images.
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

public class HistoryItemAdapter extends ArrayAdapter<HistoryItem>
{
    Context context;
    int layoutResourceId;
    /**
     * The same array handed to super; getView reads rows from it directly by position.
     */
    HistoryItem data[] = null;

    public HistoryItemAdapter(Context context, int layoutResourceId, HistoryItem[] data)
    {
        super(context, layoutResourceId, data);

        //Initialize the variables
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        ItemHolder holder = null;

        // A row is inflated only when no recycled view is offered. The font is loaded from assets
        // and applied once per newly inflated row.
        if(row == null)
        {
            // Requires the context to be an Activity, as HistoryFragment's getActivity is.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            //Get the font from assets
            Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");

            //Handed off to our utility class to recursively apply the font to all controls in the row
            Utilities.applyFonts(row, myTypeface);

            //Initialize the textviews
            holder = new ItemHolder();
            holder.DescriptionTextView = (TextView)row.findViewById(R.id.TitleTextView);
            holder.CategoryTextView = (TextView)row.findViewById(R.id.CategoryTextView);
            holder.OrderTextView = (TextView)row.findViewById(R.id.OrderTextView);
            holder.DateTextView = (TextView)row.findViewById(R.id.DateTextView);
            holder.OdometerTextView = (TextView)row.findViewById(R.id.OdometerTextView);
            holder.TechnicianTextView = (TextView)row.findViewById(R.id.TechnicianTextView);
            holder.ImageCountImageView = (ImageView)row.findViewById(R.id.ImageCountImageView);
            holder.TypeTextView = (TextView)row.findViewById(R.id.LineTypeTextView);
            row.setTag(holder);
        }
        else
        {
            holder = (ItemHolder)row.getTag();
        }

        HistoryItem item = data[position];
        holder.DescriptionTextView.setText(item.Description.toUpperCase());
        holder.CategoryTextView.setText(item.Category);
        // An invoice of 1042 shows as "INV#" on one line and "1042" beneath it.
        holder.OrderTextView.setText("INV#\n" + item.Invoice);
        holder.DateTextView.setText(item.DatePerformed);
        holder.OdometerTextView.setText(item.Odometer+" mi");
        holder.TechnicianTextView.setText(item.Technician);
        holder.TypeTextView.setText(item.Type);

        // The type is compared in upper case. Types other than these five get no background set
        // here.
        if (item.Type.toUpperCase().equals("LABOR"))
        {
            holder.TypeTextView.setBackgroundColor(Color.parseColor("#81D2FF"));
        }
        else if (item.Type.toUpperCase().equals("PART"))
        {
            holder.TypeTextView.setBackgroundColor(Color.parseColor("#FFB337"));
        }
        else if (item.Type.toUpperCase().equals("SUBLET"))
        {
            holder.TypeTextView.setBackgroundColor(Color.parseColor("#FF8E93"));
        }
        else if (item.Type.toUpperCase().equals("NOTE"))
        {
            holder.TypeTextView.setBackgroundColor(Color.parseColor("#8CFF93"));
        }
        else if (item.Type.toUpperCase().equals("TSB"))
        {
            holder.TypeTextView.setBackgroundColor(Color.parseColor("#D2A5E1"));
        }

        // A count of zero hides the indicator completely. Any other count shows the same icon,
        // with no number.
        if (item.ImageCount == 0)
        {
            holder.ImageCountImageView.setVisibility(View.GONE);
        }
        else
        {
            //Recycled rows may have the image hidden from a previous item
            holder.ImageCountImageView.setVisibility(View.VISIBLE);
        }

        return row;
    }

    /**
     * One instance per inflated row, kept in the row's tag so recycled rows skip findViewById.
     */
    static class ItemHolder
    {
        TextView DescriptionTextView;
        TextView CategoryTextView;
        TextView OrderTextView;
        TextView DateTextView;
        TextView OdometerTextView;
        TextView TechnicianTextView;
        ImageView ImageCountImageView;
        TextView TypeTextView;
    }
}
