/*
 * Finds an existing customer and vehicle and hands the pick back to the calling screen. The user
 * chooses a search kind (VIN, license, customer name or phone) and enters or scans a value.
 * PerformSearch fills in an SQL template, and SearchTask runs it off the UI thread, then binds the
 * rows to the list. Picking a row, a lone VIN match, or the new-customer and new-vehicle server
 * calls all fill the shared StartOrder holder. StartOrder() then returns its values through
 * setResult and finishes. The chosen search kind is kept in SharedPreferences between visits.
 */
package com.norvatro.shopmanagement;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvatro.shopmanagement.Barcode.BarcodeScanActivity;
import com.norvatro.shopmanagement.Model.CustomerModel;
import com.norvatro.shopmanagement.Model.CustomerNameModel;
import com.norvatro.shopmanagement.Model.VehicleModel;
import com.norvatro.shopmanagement.Model.YearMakeModelModel;
import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class StartOrderSearchActivity extends Activity {
    private EditText SearchEditText;
    private Spinner SearchSpinner;
    private Button ScanVinButton;
    private Button StartOrderButton;
    private ImageButton SearchButton;
    private ListView StartOrderSearchListView;
    private Activity activity;
    /**
     * Set on the UI thread by PerformSearch before SearchTask starts, then read by the task's
     * background thread; empty means no spinner option matched.
     */
    private String SearchSQL;
    /**
     * Filled by the background task; it is copied into StartOrderSearchItemList only in
     * onPostExecute after a successful query, and the row-click handler indexes that list.
     */
    private List<StartOrderSearchItem> StartOrderSearchItemListTemp;
    private List<StartOrderSearchItem> StartOrderSearchItemList;
    private ProgressBar LoadingProgressBar;
    /**
     * -1 means no row is picked; while -1, the new-vehicle menu item is hidden and the start
     * button stays disabled.
     */
    private int SelectedIndex = -1;
    /**
     * Holds the customer and vehicle that StartOrder() returns. Row clicks, the single-VIN
     * shortcut and the new-customer and new-vehicle callbacks write into it.
     */
    private StartOrderItem StartOrder = new StartOrderItem();
    private Typeface font;


    /**
     * These texts must match the spinner entries exactly, since the code compares
     * getSelectedItem().toString() against them and saves and restores the selection by this text.
     */
    private final String SEARCH_OPTION_VIN = "Search By VIN";
    private final String SEARCH_OPTION_LICENSE = "Search By License";
    private final String SEARCH_OPTION_CUSTOMER_NAME = "Search By Customer Name";
    private final String SEARCH_OPTION_CUSTOMER_PHONE = "Search By Customer Phone";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_order_search);

        // Load font
        font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(findViewById(android.R.id.content),font);

        // set activity title
        setTitle(getTitle());

        // get controls references
        SearchEditText = (EditText)findViewById(R.id.StartOrderSearchEditText);
        SearchSpinner = (Spinner)findViewById(R.id.StartOrderSearchSpinner);
        SearchButton = (ImageButton)findViewById(R.id.StartOrderSearchButton);
        ScanVinButton = (Button)findViewById(R.id.StartOrderScanVINButton);
        StartOrderButton = (Button)findViewById(R.id.StartOrderStartButton);
        LoadingProgressBar = (ProgressBar)findViewById(R.id.LoadingProgressBar);
        StartOrderSearchListView = (ListView)findViewById(R.id.StartOrderSearchListView);



        // set edittext listener
        SearchEditText.setOnEditorActionListener(new EditAction());

        // spinner selection
        SearchSpinner.setOnItemSelectedListener(new SpinnerSelection());


        // buttons
        SearchButton.setOnClickListener(new ButtonClick());
        // Each button gets its own ButtonClick, which tells the buttons apart by comparing the
        // clicked view with the fields.
        ScanVinButton.setOnClickListener(new ButtonClick());
        StartOrderButton.setOnClickListener(new ButtonClick());

        // set activity
        activity = this;

        // show up arrow on action bar
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // load last selection
        LoadSelection();
    }



    @Override
    public void setTitle(CharSequence title) {
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActionBar().setTitle(s);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back finishes the activity without calling setResult, so the caller gets the
                // default cancelled result.
                onBackPressed();
                break;
            case R.id.action_start_order_new_customer:
                NewCustomerVehicle();
                break;
            case R.id.action_start_order_new_vehicle:
                NewVehicle();
                break;
            default:
                break;
        }
        return true;
    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Adding a vehicle needs the CustID of a picked row. ResetSearch and row clicks call
        // invalidateOptionsMenu so this check runs again.
        if (SelectedIndex == -1)
            menu.findItem(R.id.action_start_order_new_vehicle).setVisible(false);
        else
            menu.findItem(R.id.action_start_order_new_vehicle).setVisible(true);

        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.start_order, menu);

        return true;
    }



    /**
     * Uses the barcode detector screen when the detector reports it is operational, and the
     * fallback scanner otherwise. Both are started with request code 0, which onActivityResult
     * checks.
     */
    private void launchVinScanner() {

            boolean codeDetectorAvailable = false;
            // Any exception while building the detector leaves the flag false, so the fallback
            // scanner is used.
            try {
                BarcodeDetector barcodeDetector =
                        new BarcodeDetector.Builder(activity).build();
                codeDetectorAvailable=barcodeDetector.isOperational();



            } catch (Exception e) {
            }


        if (codeDetectorAvailable)
            startActivityForResult(new Intent(activity, BarcodeScanActivity.class), 0);
        else
            startActivityForResult(new Intent(activity, ZBarScannerActivity.class), 0);

        // The scan action is recorded when the scanner opens, whatever the scan returns.
        URLExecute urlExecute = new URLExecute(activity);
        urlExecute.MobileAction(URLExecute.MOBILE_ACTION_NEW_VIN_SCAN);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK && requestCode == 0) {
            // Both scanner screens are read through the SCAN_RESULT extra. The text goes through
            // ValidateVIN before it fills the search box.
            String ValidatedVin = Utilities.ValidateVIN(intent.getStringExtra("SCAN_RESULT"));
            SearchEditText.setText(ValidatedVin);
            // The scan button is visible only while the VIN option is selected, so this search
            // runs by VIN and the single-match shortcut can apply.
            PerformSearch();
        }
    }



    /**
     * Clears earlier results and picks the SQL template by the spinner text. It starts the
     * background query only when a template matched. An empty search box leaves only the reset.
     */
    private void PerformSearch()
    {
        ResetSearch();

        SearchSQL = "";
        String selectedItem = SearchSpinner.getSelectedItem().toString();
        String searchValue = SearchEditText.getText().toString();

        if (!searchValue.equals("")) {

            // quotes are doubled so the value cannot end the SQL string literal
            String sqlValue = searchValue.replace("'", "''");

            // Each branch formats one string resource with the escaped value. A spinner text that
            // matches none of the four constants leaves SearchSQL empty.
            if (selectedItem.equals(SEARCH_OPTION_CUSTOMER_NAME))
                SearchSQL = String.format(getResources().getString(R.string.sql_select_search_by_cust_name), sqlValue);
            else if (selectedItem.equals(SEARCH_OPTION_LICENSE))
                SearchSQL = String.format(getResources().getString(R.string.sql_select_search_by_license), sqlValue);
            else if (selectedItem.equals(SEARCH_OPTION_VIN))
                SearchSQL = String.format(getResources().getString(R.string.sql_select_search_by_vin), sqlValue);
            else if (selectedItem.equals(SEARCH_OPTION_CUSTOMER_PHONE))
                SearchSQL = String.format(getResources().getString(R.string.sql_select_search_by_cust_phone), sqlValue);

            if (!SearchSQL.equals("")) {
                LoadingProgressBar.setVisibility(View.VISIBLE);
                SearchTask asyncSearch = new SearchTask();
                // The thread pool executor lets this task run without queuing behind other
                // AsyncTasks. The second argument comes back from doInBackground on success, where
                // only its being non-null matters.
                asyncSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
            }

            // save selection
            SaveSelection();
        }

    }



    /**
     * Drops the shown results and the selection, disables starting, and refreshes the menu so the
     * new-vehicle item hides. It runs before every search, scan and option change.
     */
    private void ResetSearch() {

        SelectedIndex = -1;
        StartOrderSearchListView.setAdapter(null);
        StartOrderButton.setEnabled(false);
        invalidateOptionsMenu();

    }


    /**
     * Sends back the four held values, with the year/make/model text under the "Vehicle" key, then
     * closes this screen.
     */
    private void StartOrder() {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("CustID",StartOrder.CustID);
        returnIntent.putExtra("VehicleID",StartOrder.VehicleID);
        returnIntent.putExtra("Customer",StartOrder.Customer);
        returnIntent.putExtra("Vehicle",StartOrder.YMM);
        setResult(RESULT_OK,returnIntent);
        finish();
    }




    class ButtonClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            if (v == ScanVinButton)
            {
                // Clears the old results first so a row picked before the scan cannot be started.
                ResetSearch();
                launchVinScanner();
            }
            else if (v == SearchButton)
            {
                PerformSearch();
            }
            else if (v == StartOrderButton)
            {
                URLExecute urlExecute = new URLExecute(activity);
                // The action is recorded before the result is returned.
                urlExecute.MobileAction(URLExecute.MOBILE_ACTION_NEW_ESTIMATE);

                // return the selection to the calling activity
                StartOrder();
            }
        }
    }



    /**
     * Shows the scan button only for the VIN option. It resets because results from the previous
     * option no longer fit the new one.
     */
    class SpinnerSelection implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            if (SearchSpinner.getSelectedItem().toString().equals(SEARCH_OPTION_VIN))
                ScanVinButton.setVisibility(View.VISIBLE);
            else
                ScanVinButton.setVisibility(View.GONE);

            ResetSearch();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    }


    /**
     * Runs SearchSQL through SQLConnection.Fill and maps eight named columns of each row into a
     * StartOrderSearchItem. It returns null on any exception, and onPostExecute uses that null as
     * the failure flag.
     */
    private class SearchTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            ResultSet rsResult;
            StartOrderSearchItem NewItem;
            // A new list for each run, so rows from an earlier search are never mixed in.
            StartOrderSearchItemListTemp = new ArrayList<StartOrderSearchItem>();
            try
            {
                // pass SQL string
                SQLConnection sqlConn = new SQLConnection(getApplication());

                rsResult = sqlConn.Fill(SearchSQL);

                while (rsResult.next())
                {
                    NewItem = new StartOrderSearchItem();
                    NewItem.CustID = rsResult.getString("CustID");
                    NewItem.VehicleID = rsResult.getString("VehicleID");
                    NewItem.CustomerName = rsResult.getString("CustomerName");
                    NewItem.Address = rsResult.getString("Address");
                    NewItem.YMM = rsResult.getString("YMM");
                    NewItem.License = rsResult.getString("License");
                    NewItem.Vin = rsResult.getString("Vin");
                    NewItem.Unit = rsResult.getString("Unit");
                    StartOrderSearchItemListTemp.add(NewItem);
                }


            }
            catch (Exception e)
            {
                Log.d("","");
                // Any failure, in the connection, the query or a missing column, returns null.
                // Rows already read are then dropped, because onPostExecute stops before
                // publishing the list.
                return null;
            }

            // This is the "" passed by PerformSearch; it marks success only by not being null.
            return strings[1];
        }


        @Override
        protected void onPostExecute(String result) {

            StartOrderSearchItemAdapter adapter;

            // Hidden for both success and failure.
            LoadingProgressBar.setVisibility(View.INVISIBLE);

            if (result == null)
            {
                Toast.makeText(activity, "There was a problem searching, please try again... ", Toast.LENGTH_LONG).show();
                return;
            }

            if (StartOrderSearchItemListTemp != null)
            {

                // The list is published here on the UI thread, so the click handler below always
                // indexes the list that is bound to the view.
                StartOrderSearchItemList = StartOrderSearchItemListTemp;

                    adapter = new StartOrderSearchItemAdapter(activity,R.layout.listview_item_start_order_search, StartOrderSearchItemList.toArray(new StartOrderSearchItem[StartOrderSearchItemList.size()]));
                    StartOrderSearchListView.setAdapter(adapter);

                    StartOrderSearchListView.setClickable(true);
                    StartOrderSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                            // Ignores positions past the end of the list; pos 3 with 3 rows, for
                            // example, is skipped.
                            if (StartOrderSearchItemList.size() - 1 >= pos) {
                                SelectedIndex = pos;
                                invalidateOptionsMenu();
                                StartOrder.CustID = StartOrderSearchItemList.get(SelectedIndex).CustID;
                                StartOrder.VehicleID = StartOrderSearchItemList.get(SelectedIndex).VehicleID;
                                StartOrder.Customer = StartOrderSearchItemList.get(SelectedIndex).CustomerName;
                                StartOrder.YMM = StartOrderSearchItemList.get(SelectedIndex).YMM;
                                arg1.setSelected(true);
                                // VehicleID "0" marks a customer with no vehicle, which the
                                // adapter draws as a customer row. Such a row can be picked, which
                                // shows the new-vehicle menu item, but it cannot start an order.
                                if (!StartOrderSearchItemList.get(pos).VehicleID.equals(("0")))
                                    StartOrderButton.setEnabled(true);
                                else
                                    StartOrderButton.setEnabled(false);
                            }
                        }
                    });


                // if only one was found and a VIN was searched
                // start the order right away
                if (StartOrderSearchItemList.size() == 1 && SearchSpinner.getSelectedItem().toString().equals(SEARCH_OPTION_VIN))
                {
                    StartOrder.CustID = StartOrderSearchItemList.get(0).CustID;
                    StartOrder.VehicleID = StartOrderSearchItemList.get(0).VehicleID;
                    StartOrder.Customer = StartOrderSearchItemList.get(0).CustomerName;
                    StartOrder.YMM = StartOrderSearchItemList.get(0).YMM;
                    StartOrder();

                }
            }

        }

    }

    /**
     * Runs a search when the keyboard's search key is pressed. Other actions return false so the
     * default handling still runs.
     */
    class EditAction implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId,
                                      KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
            {
                InputMethodManager imm = (InputMethodManager)getBaseContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is open while the user types, so toggling it closes it before the
                // search runs.
                imm.toggleSoftInput(0, 0);
                PerformSearch();

                handled = true;
            }

            return handled;
        }

    }

    /**
     * Restores the saved option text, or the customer-name option if none was saved, by finding
     * its position in the spinner's adapter. Any exception is caught, which leaves the spinner as
     * it was.
     */
    private void LoadSelection() {

        try {
            SharedPreferences settings = activity.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
            ArrayAdapter myAdapter = (ArrayAdapter) SearchSpinner.getAdapter();
            SearchSpinner.setSelection(myAdapter.getPosition(settings.getString("SearchSelection",SEARCH_OPTION_CUSTOMER_NAME)));
        }
        catch (Exception e)
        {

        }
    }


    /**
     * commit writes the preference at once, on the calling UI thread.
     */
    private void SaveSelection() {

        // Save selection
        SharedPreferences settings = activity.getSharedPreferences("MySettings",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("SearchSelection", SearchSpinner.getSelectedItem().toString());
        editor.commit();

    }


    private class StartOrderItem {
        String CustID = "";
        String VehicleID = "";
        String Customer = "";
        String YMM = "";
    }

    /**
     * Chains two POST requests. The customer is created first, and a non-empty response is taken
     * as the new customer id. The vehicle is then created for that id, and its response is taken
     * as the vehicle id. StartOrder() runs after that. A null or empty response at either step
     * ends the chain without a message.
     */
    private void NewCustomerVehicle() {

        final SharedPreferences settings = activity.getSharedPreferences("MySettings", Context.MODE_PRIVATE);

        final CustomerModel newCustomer = new CustomerModel();
        // The LocationID preference must hold integer text, or Integer.valueOf throws
        // NumberFormatException before any request is sent.
        newCustomer.ShopId = Integer.valueOf(settings.getString("LocationID",""));
        newCustomer.IndividualCustomerName = new CustomerNameModel();
        newCustomer.IndividualCustomerName.FirstName = "NEW";
        newCustomer.IndividualCustomerName.Lastname = "CUSTOMER";
        newCustomer.CompanyName = "";

        WebRequestHelper webRequestHelper = new WebRequestHelper();
        webRequestHelper.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
            @Override
            public void onRequestComplete(String webResponse) {

                if (webResponse != null && !webResponse.equals("")) {

                    // Create the new vehicle
                    final VehicleModel newVehicle = new VehicleModel();
                    newVehicle.ShopId = Integer.valueOf(settings.getString("LocationID",""));
                    // The response must be the bare numeric id for Integer.valueOf to parse it.
                    newVehicle.CustomerId = Integer.valueOf(webResponse);
                    newVehicle.YearMakeModel = new YearMakeModelModel();
                    newVehicle.YearMakeModel.Make = "NEW";
                    newVehicle.YearMakeModel.Model = "VEHICLE";

                    WebRequestHelper webRequestHelper = new WebRequestHelper();
                    webRequestHelper.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
                        @Override
                        public void onRequestComplete(String webResponse) {


                            if (webResponse != null && !webResponse.equals("")) {

                                // The id is rebuilt from the parsed int, so a response of "0042"
                                // is returned as "42".
                                StartOrder.CustID = String.valueOf(newVehicle.CustomerId);
                                StartOrder.VehicleID = webResponse;
                                StartOrder.Customer = "NEW CUSTOMER";
                                StartOrder.YMM = "NEW VEHICLE";
                                StartOrder();

                            }
                        }
                    });
                    webRequestHelper.MakeRequestAsync(new NapaRequestParameters(activity, "/api/v1/vehicles", WebRequestHelper.RequestMethod.HttpPost, newVehicle));

                }
            }
        });
        webRequestHelper.MakeRequestAsync(new NapaRequestParameters(activity, "/api/v1/customers", WebRequestHelper.RequestMethod.HttpPost, newCustomer));
        URLExecute urlExecute = new URLExecute(activity);
        // Recorded as soon as the first request is queued, before either response arrives.
        urlExecute.MobileAction(URLExecute.MOBILE_ACTION_NEW_CUSTOMER);
    }


    /**
     * Adds a vehicle to the customer of the picked row. The menu reaches this only when
     * SelectedIndex is not -1. CustID and Customer stay from the pick, and VehicleID and YMM are
     * replaced by the server's id and "NEW VEHICLE".
     */
    private void NewVehicle() {

        final SharedPreferences settings = activity.getSharedPreferences("MySettings", Context.MODE_PRIVATE);

        // Create the new vehicle
        final VehicleModel newVehicle = new VehicleModel();
        newVehicle.ShopId = Integer.valueOf(settings.getString("LocationID", ""));
        // CustID comes from the picked row and must be integer text.
        newVehicle.CustomerId = Integer.valueOf(StartOrder.CustID);
        newVehicle.YearMakeModel = new YearMakeModelModel();
        newVehicle.YearMakeModel.Make = "NEW";
        newVehicle.YearMakeModel.Model = "VEHICLE";

        WebRequestHelper webRequestHelper = new WebRequestHelper();
        webRequestHelper.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
            @Override
            public void onRequestComplete(String webResponse) {


                if (webResponse != null && !webResponse.equals("")) {

                    StartOrder.VehicleID = webResponse;
                    StartOrder.YMM = "NEW VEHICLE";
                    StartOrder();

                }
            }
        });
        webRequestHelper.MakeRequestAsync(new NapaRequestParameters(activity, "/api/v1/vehicles", WebRequestHelper.RequestMethod.HttpPost, newVehicle));

        URLExecute urlExecute = new URLExecute(activity);
        urlExecute.MobileAction(URLExecute.MOBILE_ACTION_NEW_VEHICLE);
    }


}
