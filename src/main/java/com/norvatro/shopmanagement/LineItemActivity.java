/*
 * Shows one line item of a repair order for viewing or editing, with a grid of its photos.
 * onCreate reads the order id, the line item id and the edit flag from the launching intent, wires
 * up the image grid and the technician picker, and starts the async load in fillItem. onResume
 * rebuilds the image grid through FillImages. Leaving through back or the up button calls
 * saveItem. It writes the note to the local database and sends quantity, hours, notes and
 * technician as a PUT to the line item's API path, but only after the load has filled the form and
 * only when editing is allowed.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.norvatro.shopmanagement.Model.LineItemModel;

import java.util.ArrayList;

import net.casper.data.model.CDataRowSet;

public class LineItemActivity extends Activity {

    private EditText ActualHoursEditText;
    private EditText DescriptionEditText;
    private EditText TechnicianEditText;
    private EditText NoteEditText;
    private EditText QuantityEditText;
    private EditText ItemNumberTextBox;
    private Typeface font;

    /**
     * Rebuilt on each FillImages call; its imageUniqueList is indexed by grid position and stays
     * null until the first image query completes.
     */
    private LineItemImages imgs;
    private GridView ImageGridView;
    /**
     * Kept in a field so onActivityResult can hand the camera result back to the helper that
     * launched the capture.
     */
    private CameraHelper camera;
    private Activity activity;
    private String repairOrderId = "";

    private String lineItemID;
    /**
     * Set only when fillItem got a row back; until then back navigation skips saveItem, so a form
     * that never loaded is not sent.
     */
    private boolean ThreadComplete = false;
    /**
     * Read from the intent extras; Bundle.getBoolean gives false when the extra is absent, which
     * makes the screen read-only.
     */
    private Boolean IsEditable;

    /**
     * Zero means no technician is known; saveItem only sends a technician when this is above zero.
     */
    private int techEmployeeId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lineitem);

        activity = this;

        font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");

        Utilities.applyFonts(findViewById(android.R.id.content), font);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle b = this.getIntent().getExtras();
        repairOrderId = b.getString("RepairOrderID");
        lineItemID = b.getString("LineItemID");
        IsEditable = b.getBoolean("IsEditable");

        ItemNumberTextBox = (EditText) findViewById(R.id.ItemNumberTextBox);
        QuantityEditText = (EditText) findViewById(R.id.QuantityEditText);
        ActualHoursEditText = (EditText) findViewById(R.id.ActualHoursEditText);
        DescriptionEditText = (EditText) findViewById(R.id.DescriptionEditText);
        NoteEditText = (EditText) findViewById(R.id.NoteEditText);
        TechnicianEditText = (EditText) findViewById(R.id.TechnicianEditText);

        ImageGridView = (GridView) findViewById(R.id.LaborImageGridView);
        ImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // In edit mode FillImages asks LineItemImages for a camera tile at position 0, so
                // tapping it captures a new photo instead of opening one. In read-only mode there
                // is no such tile and position 0 is a real image.
                if((position == 0) && IsEditable) {
                    camera = new CameraHelper(activity);
                    camera.setOptions(lineItemID, CameraHelper.IMAGE_TYPE_LINEITEM, null);
                    camera.setOnCompleteListener(new CameraHelper.OnCompleteListener() {

                        @Override
                        public void onComplete(String result) {
                            // Reload the grid so the new image and the tile positions line up with
                            // imageUniqueList again.
                            FillImages();
                        }
                    });
                    camera.captureImage();
                }
                else if(imgs.imageUniqueList != null){
                    Bundle b = new Bundle();
                    b.putString("ImageUnique", imgs.imageUniqueList.get(position));
                    b.putSerializable("ImageType",
                            ImageExpandActivity.ImageType.LineItem);
                    b.putString("ID", lineItemID);
                    Intent i = new Intent(activity, ImageExpandActivity.class);
                    i.putExtras(b);
                    activity.startActivity(i);
                }
            }
        });

        ImageGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int SelectedItemPosition, long id) {

                // Position 0 is excluded because in edit mode it is the camera tile, which has
                // nothing to delete.
                if(SelectedItemPosition > 0 && IsEditable) {
                    AlertDialog.Builder Builder = new AlertDialog.Builder(activity);
                    Builder.setTitle("Delete Image");
                    Builder.setMessage("Are you sure you want to " + "delete this image?");
                    Builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            camera = new CameraHelper(activity);
                            camera.setOptions(lineItemID, CameraHelper.IMAGE_TYPE_LINEITEM, imgs.imageUniqueList.get(SelectedItemPosition));
                            camera.setOnCompleteListener(new CameraHelper.OnCompleteListener() {

                                @Override
                                public void onComplete(String result) {
                                    FillImages();
                                }
                            });
                            camera.deleteImage();
                            dialog.dismiss();
                        }
                    });
                    Builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = Builder.create();
                    alert.show();
                }

                // Returning true for every long press marks it handled, so the grid does not also
                // fire an item click.
                return true;

            }
        });

        fillItem();

        TechnicianEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SQLHelper helper = new SQLHelper(activity);
                helper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {

                    @Override
                    public void onQueryComplete(CDataRowSet rs) {

                        // EmployeeList and nameList are filled in the same order, so the index the
                        // dialog reports for a name is also the index of its id in EmployeeList.
                        final ArrayList<KeyValue> EmployeeList = new ArrayList<KeyValue>();

                        ArrayList<String> nameList = new ArrayList<String>();

                        try {

                            while(rs.next()) {
                                EmployeeList.add(new KeyValue(String.valueOf(rs.getInt("TechnicianID")),rs.getString("Technician")));
                                nameList.add(rs.getString("Technician"));
                            }

                        } catch (Exception ex) {

                            ex.printStackTrace();
                        }

                        // No rows, or a read that failed before the first row, shows no dialog at
                        // all.
                        if(EmployeeList.size() > 0) {
                            AlertDialog.Builder Builder = new AlertDialog.Builder(activity);
                            Builder.setItems(nameList.toArray(new String[nameList.size()]), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int pos) {

                                    TechnicianEditText.setText(EmployeeList.get(pos).value);
                                    // Keys were built with String.valueOf from an int column, so
                                    // parsing them back gives the same id; for example, key "14"
                                    // becomes 14.
                                    techEmployeeId = Integer.valueOf(EmployeeList.get(pos).key);
                                    dialog.dismiss();
                                }
                            });

                            Builder.setNegativeButton("Cancel", null);
                            Builder.setTitle("Technician");
                            Builder.show();
                        }
                    }
                });

                helper.fill(getResources().getString(R.string.sql_select_technicians));
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {

        SpannableString s = new SpannableString(title);
        // The span covers the whole title, from index 0 to its length, so every character uses the
        // activity font.
        s.setSpan(new TypeFaceSpan(font), 0, s.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        getActionBar().setTitle(s);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Runs on every return to the screen, so images added or removed elsewhere, such as in
        // ImageExpandActivity, appear without a manual refresh.
        FillImages();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // ThreadComplete keeps saveItem from running before fillItem has put the stored values
        // into the fields.
        if(ThreadComplete && IsEditable)
            saveItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // Routes the up arrow through onBackPressed so it saves the same way the back key
            // does; every menu item returns true.
            onBackPressed();
        }

        return true;
    }

    private void fillItem() {

        SQLHelper helper = new SQLHelper(activity);
        helper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {

            @Override
            public void onQueryComplete(CDataRowSet rs) {

                try {

                    // Only the first row is read; with no row the fields stay empty and
                    // ThreadComplete stays false.
                    if (rs.next()) {

                        ItemNumberTextBox.setText(rs.getString("ItemCode"));
                        QuantityEditText.setText(rs.getString("Qty"));
                        ActualHoursEditText.setText(rs.getString("ActualHrs"));
                        DescriptionEditText.setText(rs.getString("Description"));
                        NoteEditText.setText(rs.getString("Note"));
                        TechnicianEditText.setText(rs.getString("TechName"));

                        techEmployeeId = rs.getInt("EmployeeID");

                        // Set last, so a read that throws partway leaves saving disabled.
                        ThreadComplete = true;
                    }

                } catch (Exception ex) {

                    ex.printStackTrace();
                }
            }
        });

        helper.fill(String.format(getString(R.string.sql_select_lineitem), lineItemID));
    }

    private void saveItem() {

        if (IsEditable) {

            String qty = QuantityEditText.getText().toString();
            String hours = ActualHoursEditText.getText().toString();
            String notes = NoteEditText.getText().toString();

            LineItemModel model = new LineItemModel();

            // an emptied field counts as none
            model.Qty = qty.equals("") ? 0 : Double.valueOf(qty);
            // Same rule as Qty: "2.5" gives 2.5 and "" gives 0, while other text that is not a
            // number makes Double.valueOf throw NumberFormatException.
            model.ActualHrs = hours.equals("") ? 0 : Double.valueOf(hours);
            model.Notes = notes;

            // Skipping 0 leaves model.Tech unset when no technician was loaded or picked.
            if (techEmployeeId > 0) {
                model.Tech = techEmployeeId;
            }

            SQLConnection con = new SQLConnection(activity);
            // Single quotes are doubled before the note goes into the SQL text, so a note such as
            // don't keeps its quote inside the string literal instead of ending it.
            con.ExecuteAsync(String.format(getString(R.string.sql_insert_or_update_sublineitem_note),
                    lineItemID, notes.replace("'", "''")));

            // With repairOrderId "12" and lineItemID "7" this gives
            // /api/v1/estimates/12/line-items/7.
            String requestPath = String.format("/api/v1/estimates/%1$s/line-items/%2$s", repairOrderId, lineItemID);

            WebRequestHelper request = new WebRequestHelper();
            request.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {

                @Override
                public void onRequestComplete(String result) {

                }
            });

            // The model goes as the body of an HTTP PUT to that path, sent asynchronously.
            request.MakeRequestAsync(new NapaRequestParameters(activity, requestPath, WebRequestHelper.RequestMethod.HttpPut, model));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // camera is null until an image was tapped or deleted, so in that case results for other
        // requests only reach the superclass.
        if(camera != null)
            camera.onActivityResult(requestCode, resultCode, data);
    }

    private void FillImages() {

        String lineItemImagesSelect = String.format(getResources().getString(R.string.sql_select_lineitem_images), lineItemID);

        // IsEditable doubles as the camera-tile flag, which keeps the position 0 checks in the
        // grid listeners in step with what is shown.
        imgs = new LineItemImages(this, ImageGridView, lineItemImagesSelect, IsEditable);
        imgs.fill();

        super.onResume();
    }
}
