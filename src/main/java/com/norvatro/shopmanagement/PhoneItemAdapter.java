package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Fills list rows from a PhoneItem array. Each row shows the number and description, and the two
 * TextViews are cached in an ItemHolder stored as the row's tag. Recycled rows reuse that holder,
 * so inflating, applying fonts and looking up views happen once per row view.
 */
public class PhoneItemAdapter extends ArrayAdapter<PhoneItem> {
    Context context;
    int layoutResourceId;
    PhoneItem data[] = null;

    public PhoneItemAdapter(Context context, int layoutResourceId, PhoneItem[] data) {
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
            // context must be an Activity because its layout inflater is taken through a cast.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // attachToRoot is false because the list adds the returned row itself.
            row = inflater.inflate(layoutResourceId, parent, false);
            // The font is loaded and applied only when a row is inflated, not each time a row is
            // rebound.
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-light.ttf");
            Utilities.applyFonts(row, font);

            holder = new ItemHolder();
            holder.PhoneNumTextView = (TextView) row.findViewById(R.id.PhoneNumTextView);
            holder.DescriptionTextView = (TextView) row.findViewById(R.id.TitleTextView);
            row.setTag(holder);

        } else {
            // A recycled row already has its holder in the tag, so no findViewById is needed.
            holder = (ItemHolder) row.getTag();
        }

        // position indexes the constructor's array directly.
        PhoneItem phone = data[position];
        // PhoneNumber defaults to an empty string in PhoneItem, so an item left unset shows blank.
        holder.PhoneNumTextView.setText(phone.PhoneNumber.toString());
        holder.DescriptionTextView.setText(phone.PhoneDescription);
        return row;
    }


    static class ItemHolder {
        TextView PhoneNumTextView;
        TextView DescriptionTextView;
    }

}
