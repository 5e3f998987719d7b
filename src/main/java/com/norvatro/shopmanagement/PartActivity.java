/*
 * Screen for viewing or editing one part line item of a repair order. onCreate reads LineItemID,
 * RepairOrderID and IsEditable from the intent, wires the controls and the image grid, then loads
 * the part on a background task. A barcode scan runs ScanInventory, then onActivityResult, then
 * LoadInventoryItemTask, which links the part to inventory. If the item is found, the part is
 * reloaded, the user is asked for a quantity, the part is saved, and the user can add another
 * part, which inserts a new line item and scans again. ThreadComplete, isFromScan, LineItemID and
 * imgs are shared between these callbacks and the UI-thread halves of the tasks.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.norvatro.shopmanagement.Barcode.BarcodeScanActivity;
import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.sql.ResultSet;

public class PartActivity extends Activity {

    private String PartNo = "";
    private String PartDescription = "";
    private String PartQuantity = "";
    private String PartVendor = "";
    private String PartCategory = "";
    private String PartRefNo = "";

    /**
     * When false, the text fields are locked, the scan button is hidden, and the grid neither
     * captures nor deletes images.
     */
    private Boolean IsEditable;
    private Activity activity;
    private Typeface font;
    private EditText PartNoEditText;
    private EditText PartDescriptionEditText;
    private EditText PartQuantityEditText;
    private EditText PartVendorEditText;
    private EditText PartCategoryEditText;
    private EditText PartRefNoEditText;
    private GridView ImageGridView;
    private Button ScanButton;
    private String LineItemID;
    private String RepairOrderID;
    private CameraHelper camera;
    private LineItemImages imgs;
    /**
     * Set only once the part details have been put into the fields; it stops the back button from
     * saving the fields before they hold the loaded values.
     */
    private boolean ThreadComplete = false;
    /**
     * True only for lookups started by a scan; it makes the reload after a successful lookup go on
     * to the quantity prompt.
     */
    private boolean isFromScan = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_part);
        //Declare vars
        activity = this;
        //Set the font we are going to use
        font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(findViewById(android.R.id.content), font);
        //Apply the action bar font
        setTitle(getTitle());
        //Enable the up button
        getActionBar().setDisplayHomeAsUpEnabled(true);
        //Get bundle
        Bundle bundle = getIntent().getExtras();
        //Set vars
        LineItemID = bundle.getString("LineItemID");
        // Bundle.getBoolean gives false when the extra is absent, so a missing flag opens the part
        // read-only.
        IsEditable = bundle.getBoolean("IsEditable");
        RepairOrderID = bundle.getString("RepairOrderID");
        //Init controls and set var
        PartNoEditText = (EditText) findViewById(R.id.PartNoEditText);
        PartDescriptionEditText = (EditText) findViewById(R.id.PartDescriptionEditText);
        PartQuantityEditText = (EditText) findViewById(R.id.PartQuantityEditText);
        PartVendorEditText = (EditText) findViewById(R.id.PartVendorEditText);
        PartCategoryEditText = (EditText) findViewById(R.id.PartCategoryEditText);
        PartRefNoEditText = (EditText) findViewById(R.id.PartRefNoEditText);
        ScanButton = (Button) findViewById(R.id.ScanButton);
        ImageGridView = (GridView) findViewById(R.id.PartImageGridView);
        //Do some stuff if we are not editable
        if (!IsEditable) {
            PartNoEditText.setFocusable(false);
            PartNoEditText.setClickable(false);
            PartDescriptionEditText.setFocusable(false);
            PartDescriptionEditText.setClickable(false);
            PartQuantityEditText.setFocusable(false);
            PartQuantityEditText.setClickable(false);
            PartRefNoEditText.setFocusable(false);
            PartRefNoEditText.setClickable(false);
            ScanButton.setVisibility(View.INVISIBLE);
        }
        //Wire up the events
        ScanButton.setOnClickListener(new ButtonClick());
        ImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Grid position 0 is the camera tile only when editable. Otherwise the position
                // indexes imgs.imageUniqueList directly to pick the image to open.
                if (i == 0 && IsEditable) {
                    //Launch the camera app  intent
                    camera = new CameraHelper(activity);
                    camera.setOptions(LineItemID, CameraHelper.IMAGE_TYPE_LINEITEM, null);
                    // Reloads the grid once the capture finishes, so the new image appears.
                    camera.setOnCompleteListener(new CameraHelper.OnCompleteListener() {
                        @Override
                        public void onComplete(String Result) {
                            FillImages();
                        }
                    });
                    camera.captureImage();
                } else {
                    if (imgs.imageUniqueList != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("ImageUnique", imgs.imageUniqueList.get(i));
                        bundle.putString("ID", LineItemID);
                        bundle.putSerializable("ImageType", ImageExpandActivity.ImageType.LineItem);
                        Intent expandImage = new Intent(activity, ImageExpandActivity.class);
                        expandImage.putExtras(bundle);
                        activity.startActivity(expandImage);
                    }
                }
            }

        });
        ImageGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int SelectedItemPosition, long l) {
                //Position zero is the camera tile, and a read-only part deletes no image.
                if (SelectedItemPosition > 0 && IsEditable) {
                    //Create a dialog to ask if they are sure.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Delete Image");
                    builder.setMessage("Are you sure you want to delete this image?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Delete the image
                            camera = new CameraHelper(activity);
                            // Passes the unique id of the pressed image so CameraHelper deletes
                            // that one, then the grid is reloaded.
                            camera.setOptions(LineItemID, CameraHelper.IMAGE_TYPE_LINEITEM, imgs.imageUniqueList.get(SelectedItemPosition));
                            camera.setOnCompleteListener(new CameraHelper.OnCompleteListener() {
                                @Override
                                public void onComplete(String Result) {
                                    FillImages();
                                }
                            });
                            camera.deleteImage();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // Consumes the long press in every case, so the item click listener does not also
                // fire.
                return true;
            }

        });
        //Look up the part in inventory when the part number loses focus
        PartNoEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the part number field looks up what was typed. It clears isFromScan so a
                // match reloads the details without the quantity prompt.
                if (hasFocus == false) {
                    isFromScan = false;
                    LoadInventoryItem(PartNoEditText.getText().toString());
                }
            }
        });
        //Fill in the part details
        FillPartDetails(false);
    }

    @Override
    public void setTitle(CharSequence title) {
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActionBar().setTitle(s);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the images each time the screen returns, for example after an image was viewed
        // or deleted elsewhere.
        FillImages();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        //We only call this for edit
        if (ThreadComplete && IsEditable) {
            SavePart();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Reports every menu item as handled; only the home button does anything.
        return true;
    }

    private void SavePart() {
        //Get the string values, escaping quotes
        PartDescription = PartDescriptionEditText.getText().toString().replace("'", "''");
        PartNo = PartNoEditText.getText().toString().replace("'", "''");
        PartRefNo = PartRefNoEditText.getText().toString().replace("'", "''");
        PartQuantity = PartQuantityEditText.getText().toString().replace("'", "''");
        //Save the editable info
        String SaveSQL = String.format(getResources().getString(R.string.sql_update_part_details),
                LineItemID, PartDescription, PartNo, PartRefNo, PartQuantity);
        SQLConnection connection = new SQLConnection(activity);
        connection.ExecuteAsync(SaveSQL);
    }

    private void FillPartDetails(Boolean FromScan) {
        //Fill the part details from the DB
        new FillPartDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, FromScan);
    }

    /**
     * Accepted quantities are saved and lead to the add-another prompt. A non-numeric entry shows
     * a toast and reopens this same dialog. Cancel leaves the quantity field unchanged and saves
     * nothing.
     */
    private void PromptQuantityAndScanNew() {
        //Create a dialog to prompt the user for the quantity
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Quantity");
        builder.setMessage("Enter the quantity of " + PartDescriptionEditText.getText().toString() + ":");
        final EditText input = new EditText(activity);
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setSelectAllOnFocus(true);
        input.setText("1.0");
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String quantity = input.getText().toString();
                if (Utilities.isNumeric(quantity)) {
                    PartQuantityEditText.setText(quantity);
                    SavePart();
                    PromptScanNew();
                } else {
                    Toast.makeText(activity, "Invalid quantity!", Toast.LENGTH_LONG).show();
                    PromptQuantityAndScanNew();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        // Opens the soft keyboard with the dialog so the quantity can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        ((ViewGroup) input.getParent()).setPadding(20, 0, 20, 0);
    }

    private void PromptScanNew() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle("Add Part");
        alertBuilder.setMessage("Do you want to add another part?");
        alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AddPartAndStartScan();
                dialog.dismiss();
            }
        });
        alertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Declining closes the screen through finish, which does not go through
                // onBackPressed, so nothing more is saved here.
                finish();
                dialog.dismiss();
            }
        });
        alertBuilder.create().show();
    }

    private void AddPartAndStartScan() {
        //This will add a part then start the inventory scan
        new AddPartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    private class AddPartTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String NewLineItemID = "";
            try {
                SQLConnection connection = new SQLConnection(activity);
                // Inserts an empty part on the same repair order and reads the new row's
                // LineItemID back from the same query.
                ResultSet rs = connection.Fill(String.format(getResources().getString(R.string.sql_insert_part),
                        RepairOrderID, "", "", "0", "0", "0"));
                if (rs.next()) {
                    NewLineItemID = rs.getString("LineItemID");
                }
            } catch (Exception e) {
            }

            return NewLineItemID;
        }

        protected void onPostExecute(String NewLineItemID) {
            // An empty id means the insert threw or returned no row. In that case the screen keeps
            // the old part and no scan starts.
            if (!NewLineItemID.equals("")) {
                //Set the new LineItemID
                LineItemID = NewLineItemID;
                //Set the part details.
                PartNo = "";
                PartDescription = "";
                PartQuantity = "0.00";
                PartVendor = "";
                PartCategory = "";
                PartRefNo = "";
                //Set the controls
                PartNoEditText.setText(PartNo);
                PartDescriptionEditText.setText(PartDescription);
                PartQuantityEditText.setText(PartQuantity);
                PartVendorEditText.setText(PartVendor);
                PartCategoryEditText.setText(PartCategory);
                PartRefNoEditText.setText(PartRefNo);
                //Start the scan
                ScanInventory();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        //Check if we have one set
        if (camera != null) {
            camera.onActivityResult(requestCode, resultCode, intent);
        }
        // Check which request we're responding to
        if (requestCode == 0) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                SharedPreferences settings = activity.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
                //retrieve a String value from the intent
                String ScanResult = intent.getStringExtra("SCAN_RESULT");
                //Check to see if we keep spaces
                if (settings.getBoolean("ScanWhiteSpaces", false) == false) {
                    if (ScanResult.contains(" ") == true) {
                        ScanResult = ScanResult.substring(0, ScanResult.indexOf(" "));
                    }
                }
                isFromScan = true;
                // Setting the text does not move focus, so the lookup is started directly instead
                // of through the focus listener.
                PartNoEditText.setText(ScanResult);
                LoadInventoryItem(ScanResult);

            }
        }
    }

    private void FillImages() {
        // Builds a new LineItemImages each time and replaces imgs, which the grid click handlers
        // read for image ids.
        String SQL = String.format(getResources().getString(R.string.sql_select_lineitem_images), LineItemID);
        imgs = new LineItemImages(this, ImageGridView, SQL, IsEditable);
        imgs.fill();
        super.onResume();
    }

    private void ScanInventory() {
        //Record that you used scan inventory
        new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_INVENTORY);

        boolean useGoogleScanner = false;
        try {
            // Uses the Google Vision scanner when its detector reports operational. Any failure,
            // or a detector that is not ready, falls back to the ZBar scanner.
            BarcodeDetector detector =
                    new BarcodeDetector.Builder(activity)
                            .build();
            useGoogleScanner = detector.isOperational();
        } catch (Exception ex) {
        }

        if (useGoogleScanner) {
            Intent googledScan = new Intent(activity, BarcodeScanActivity.class);
            startActivityForResult(googledScan, 0);
        } else {
            Intent scan = new Intent(activity, ZBarScannerActivity.class);
            startActivityForResult(scan, 0);
        }
    }

    private void LoadInventoryItem(final String ItemNumber) {
        // Doubles single quotes in the item number before it is formatted into SQL.
        new LoadInventoryItemTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ItemNumber.replace("'", "''"), "");
    }

    class ButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //Check to see which button we clicked on.
            if (v == ScanButton) {
                ScanInventory();
            }
        }
    }

    //This opens a connection in the background to link the part to an inventory item
    private class LoadInventoryItemTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Stays "0" when the query throws or returns no row, so those cases show the not-found
            // toast.
            String BooleanValue = "0";
            try {
                SQLConnection connection = new SQLConnection(activity);
                // Formats the line item and item number into sql_update_part_to_inventory_item and
                // reads the IsFound column of its first row.
                ResultSet rs = connection.Fill(String.format(getResources().getString(R.string.sql_update_part_to_inventory_item), LineItemID, params[0]));
                if (rs.next()) {
                    BooleanValue = Utilities.BooleanToString(rs.getBoolean("IsFound"));
                }
            } catch (Exception e) {
            }
            return BooleanValue;
        }

        protected void onPostExecute(String IsFound) {
            //If we don't need update anything end it
            if (IsFound.equals("0")) {
                Toast toast = Toast.makeText(activity, "This item was not found in inventory.", Toast.LENGTH_LONG);
                toast.show();
            } else {
                Toast toast = Toast.makeText(activity, "This item was found in inventory.", Toast.LENGTH_LONG);
                toast.show();
                //refill all the part details.
                FillPartDetails(isFromScan);
            }
        }
    }

    private class FillPartDetailsTask extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {

            try {
                SQLConnection connection = new SQLConnection(activity);
                // The part fields are written on the background thread and read only in
                // onPostExecute on the UI thread.
                ResultSet rs = connection.Fill(String.format(getResources().getString(R.string.sql_select_part_details), LineItemID));
                if (rs.next()) {
                    PartNo = rs.getString("PartNo");
                    PartDescription = rs.getString("PartDescription");
                    PartQuantity = rs.getString("PartQuantity");
                    PartVendor = rs.getString("PartVendor");
                    PartCategory = rs.getString("PartCategory");
                    PartRefNo = rs.getString("PartRefNo");
                }
            } catch (Exception e) {
                Log.d("", "");
                return null;
            }
            // Returns the FromScan flag unchanged on success, including when no row matched and
            // the fields keep their previous values.
            return params[0];
        }

        protected void onPostExecute(Boolean FromScan) {
            //FromScan is null when the details were not loaded: nothing is shown or saved back
            if (activity != null && FromScan != null) {
                //Place the values into the controls.
                PartNoEditText.setText(PartNo);
                PartDescriptionEditText.setText(PartDescription);
                PartQuantityEditText.setText(PartQuantity);
                PartVendorEditText.setText(PartVendor);
                PartCategoryEditText.setText(PartCategory);
                PartRefNoEditText.setText(PartRefNo);
                ThreadComplete = true;
                if (FromScan) {
                    PromptQuantityAndScanNew();
                } else {
                    // A part with no number yet gets focus on the number field and a forced soft
                    // keyboard.
                    if (IsEditable && PartNo.equals("")) {
                        PartNoEditText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                }
            }
        }
    }

}
