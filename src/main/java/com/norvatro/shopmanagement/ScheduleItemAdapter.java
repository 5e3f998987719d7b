/*
 * Binds ScheduleItem rows to the schedule list layout. Row views are reused through an ItemHolder
 * tag, so the TextView lookups and font setup run only when a new row is inflated. Each row shows
 * the time, the category, the hours with an "Hrs" suffix, the customer name joined to YMM, and the
 * note.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ScheduleItemAdapter extends ArrayAdapter<ScheduleItem> {
    Context context;
    int layoutResourceId;
    /**
     * The same array passed to the superclass; getView indexes it directly by position.
     */
    ScheduleItem data[] = null;

    public ScheduleItemAdapter(Context context, int layoutResourceId, ScheduleItem[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemHolder holder = null;

        if (row == null) {
            // Casting context to Activity means the adapter must be built with an Activity, as
            // ScheduleFragment does.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            Utilities.applyFonts(row, Typeface.createFromAsset(this.context.getAssets(), "fonts/roboto-light.ttf"));

            holder = new ItemHolder();

            holder.ScheduleTimeTextView = (TextView) row.findViewById(R.id.ScheduleTimeTextView);
            holder.CategoryTextView = (TextView) row.findViewById(R.id.CategoryTextView);
            holder.ScheduleHoursTextView = (TextView) row.findViewById(R.id.ScheduleHoursTextView);
            holder.CustomerTextView = (TextView) row.findViewById(R.id.CustomerVehicleTextView);
            holder.NoteTextView = (TextView) row.findViewById(R.id.NoteTextView);

            row.setTag(holder);
        } else {
            holder = (ItemHolder) row.getTag();
        }

        ScheduleItem item = data[position];
        String prettyCustomer = item.CustomerName;
        // YMM is appended only when non-empty: CustomerName N and YMM Y give "N - Y", while an
        // empty YMM leaves just N.
        if (!item.YMM.equals("")) {
            prettyCustomer += " - " + item.YMM;
        }
        holder.ScheduleTimeTextView.setText(item.ScheduleTime);
        holder.CategoryTextView.setText(item.Category);
        // For example, a ScheduledHours value of 1.5 displays as 1.5 Hrs.
        holder.ScheduleHoursTextView.setText((item.ScheduledHours + " Hrs"));
        holder.CustomerTextView.setText(prettyCustomer);
        holder.NoteTextView.setText(item.Note);

        return row;
    }

    /**
     * Cached view references, stored as the row's tag.
     */
    static class ItemHolder {
        TextView ScheduleTimeTextView;
        TextView CategoryTextView;
        TextView ScheduleHoursTextView;
        TextView CustomerTextView;
        TextView NoteTextView;
    }
}
