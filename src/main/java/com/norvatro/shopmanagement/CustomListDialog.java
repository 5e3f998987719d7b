/*
 * Shows a cancelable list dialog of KeyValue entries and reports the tapped row's position to a
 * registered listener. show inflates the dialog layout, fills its ListView through the inner
 * adapter, which displays each entry's value, and closes the dialog after the listener has been
 * told. The listener is read at tap time, so setOnSelectedListener may be called before or after
 * show.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomListDialog {

    private Context context;
    private CustomListDialog.OnSelectedListener listener;

    public CustomListDialog(Context context) {
        this.context  = context;
    }

    @SuppressWarnings("ConstantConditions")
    public void show(ArrayList<KeyValue> items) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        View dialog = View.inflate(context, R.layout.dialog_list, null);
        alertDialog.setView(dialog);
        Dialog finalDialog = alertDialog.create();

        ListView managedListView = (ListView) dialog.findViewById(R.id.ContentListView);
        // toArray copies the list, so adding or removing items after show does not change the
        // rows; the reported position indexes this copy and matches the caller's list only if that
        // list is left unchanged.
        managedListView.setAdapter(new KeyValueItemAdapter(context, R.layout.listview_item, items.toArray(new KeyValue[items.size()])));
        managedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                // Without a listener a tap does nothing and the dialog stays open until it is
                // cancelled with back or a touch outside it.
                if (listener != null) {
                    listener.onSelected(position);
                    finalDialog.dismiss();
                }
            }
        });

        finalDialog.getWindow().setBackgroundDrawableResource(R.color.material_grey);
        finalDialog.setCancelable(true);
        finalDialog.show();
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    private class KeyValueItemAdapter extends ArrayAdapter<KeyValue> {

        private Context context;
        private int layoutResourceId;
        private KeyValue[] data = null;

        public KeyValueItemAdapter(Context context, int layoutResourceId, KeyValue[] data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        public View getView(int position, View row, ViewGroup parent) {
            ItemHolder itemHolder;
            if (row == null) {
                // The context must be an Activity or this cast throws; fonts are applied only to
                // newly inflated rows, because recycled rows keep theirs.
                row = ((Activity)context).getLayoutInflater().inflate(layoutResourceId, parent, false);
                itemHolder = new ItemHolder();
                itemHolder.TitleTextView = (TextView) row.findViewById(R.id.TitleTextView);
                row.setTag(itemHolder);
                Utilities.applyFonts(context, row);
            } else {
                itemHolder = (ItemHolder)row.getTag();
            }

            // The row holder is reused, but the text is set on every call, so a recycled row never
            // shows an older item's value.
            KeyValue item = data[position];

            itemHolder.TitleTextView.setText(item.value);
            return row;
        }

        private class ItemHolder
        {
            TextView TitleTextView;
        }
    }

    public interface OnSelectedListener {
        void onSelected(int which);
    }
}
