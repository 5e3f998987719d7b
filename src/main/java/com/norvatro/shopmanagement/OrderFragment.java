/*
 * Shows and edits one work order: header fields (odometers, promised time, service writer, status,
 * technician, hat number, note) sit above a list of the order's line items. Each resume starts two
 * AsyncTasks on the thread pool. One fills the shared Order object and the header fields, and sets
 * ThreadComplete, which must be true before UpdateOrderInfo writes the header back on stop or
 * before marking complete. The other fills the item list. Menu items and clicks on picker fields
 * run queries, show AlertDialogs built from the rows, save the choice through direct SQL or REST
 * requests, and usually reload the list.
 */
package com.norvatro.shopmanagement;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norvatro.shopmanagement.Model.EstimateModel;
import com.norvatro.shopmanagement.Model.LineItemModel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.casper.data.model.CDataRowSet;

public class OrderFragment extends Fragment {

    /**
     * Mode flags passed as the first parameter of SetServiceWriterTask and handed back to its
     * onPostExecute. There they pick the query, the ID and description columns, the dialog title,
     * and which field and REST property receive the choice.
     */
    private static String SET_SERVICE_WRITER = "0";
    private static String SET_TECH = "1";
    private EditText OrderOdometerInEditText;
    private EditText OrderOdometerOutEditText;
    private EditText OrderPromisedEditText;
    private EditText OrderSvcWriterEditText;
    private EditText OrderStatusEditText;
    private EditText OrderTechEditText;
    private EditText OrderHatNoEditText;
    private EditText OrderNoteEditText;
    private ProgressBar OrderProgressBar;
    /**
     * Parallel lists filled by FindLineItemTask. The dialog shows LineItemDescList and the clicked
     * index is read from LineItemList, so both must keep the same order and length.
     */
    private ArrayList<KeyValue> LineItemList;
    private ArrayList<String> LineItemDescList;
    /**
     * Status names for the status picker; index 0 is always "<None>", which saves as an empty
     * status.
     */
    private ArrayList<String> StatusDescList;
    /**
     * Parallel to SymptomList, so a dialog index picks the SymptomID at the same position.
     */
    private ArrayList<String> SymptomDescList;
    private ArrayList<Symptom> SymptomList;
    /**
     * Parallel to EmployeeList, whose entry 0 is a "<None>" employee with ID "0".
     */
    private ArrayList<String> EmployeeDescList;
    private ArrayList<Employee> EmployeeList;
    private ListView OrderListView;
    /**
     * Holds the last loaded header values. FillOrderDetailsTask writes it off the UI thread, the
     * pickers set ServiceWriterID and TechnicianID, and the lube sticker print reads OdometerIn
     * from it.
     */
    private OrderDetail Order = new OrderDetail();
    /**
     * OrderItemListTemp is built in the background and only copied into OrderItemList in
     * onPostExecute, so the list click handlers index the list that matches the adapter being
     * shown.
     */
    private List<OrderItem> OrderItemList;
    private List<OrderItem> OrderItemListTemp;
    private boolean IsFragmentVisible = false;
    /**
     * False from the start of a details load until its results reach the edit texts, and it stays
     * false if the load fails. This keeps UpdateOrderInfo from writing fields that were never
     * filled.
     */
    private boolean ThreadComplete = false;
    private ProgressDialog loadingDialog;
    private boolean[] multiSelectJobs;
    /**
     * Read from the hosting activity's intent extras in onCreateView. WorkOrderType is compared
     * with "EST", "RO" and "INV" below, and convertOrder later changes both WorkOrderType and
     * WorkOrderNumber.
     */
    private String RepairOrderID;
    private String CustID;
    private String VehicleID;
    private String WorkOrderNumber;
    private String WorkOrderType;
    /**
     * Filled by PrintLubeStickerTask from the shared settings rows, then read by the lube sticker
     * dialog it builds.
     */
    private LubeStickerSettings LubeSettings = new LubeStickerSettings();
    /**
     * Keeps the customer and vehicle note popup to at most one showing per fragment instance, even
     * though each resume reloads the details.
     */
    private boolean isCustomerVehicleNotesViewed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every header field and the list view are looked up here, so all later handlers assume
        // this view exists. The hosting activity must start this screen with extras holding the
        // keys below, since the Bundle is read directly.
        View rootView = inflater.inflate(R.layout.fragment_order, container, false);

        //Apply the Font to everything
        Utilities.applyFonts(rootView, Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf"));

        //Get the Parms
        Bundle b = getActivity().getIntent().getExtras();
        // All five values are read as strings. WorkOrderType is later compared with equals, so the
        // caller must supply the "Type" key.
        RepairOrderID = b.getString("RepairOrderID");
        CustID = b.getString("CustID");
        VehicleID = b.getString("VehicleID");
        WorkOrderType = b.getString("Type");
        WorkOrderNumber = b.getString("WorkOrder");

        //Set up the Form
        OrderProgressBar = (ProgressBar) rootView.findViewById(R.id.OrderProgressBar);
        OrderListView = (ListView) rootView.findViewById(R.id.OrderList);

        //Link the Textboxes
        OrderOdometerInEditText = (EditText) rootView.findViewById(R.id.OrderOdometerInEditText);
        OrderOdometerOutEditText = (EditText) rootView.findViewById(R.id.OrderOdometerOutEditText);
        OrderPromisedEditText = (EditText) rootView.findViewById(R.id.OrderPromisedEditText);
        OrderSvcWriterEditText = (EditText) rootView.findViewById(R.id.OrderSvcWriterEditText);
        OrderStatusEditText = (EditText) rootView.findViewById(R.id.OrderStatusEditText);
        OrderTechEditText = (EditText) rootView.findViewById(R.id.OrderTechEditText);
        OrderHatNoEditText = (EditText) rootView.findViewById(R.id.OrderHatNoEditText);
        OrderNoteEditText = (EditText) rootView.findViewById(R.id.OrderNoteEditText);

        // The four picker fields share one listener class that tells them apart by comparing the
        // clicked view with each field.
        OrderSvcWriterEditText.setOnClickListener(new EditTextClick());
        OrderTechEditText.setOnClickListener(new EditTextClick());
        OrderStatusEditText.setOnClickListener(new EditTextClick());
        OrderPromisedEditText.setOnClickListener(new EditTextClick());

        //Return the Current View
        return rootView;
    }

    //A built in event fires this function
    @Override
    public void onResume() {
        //Load the Order
        FillOrderAll();
        // Both loads run on every resume, including the return from the line item, labor, part,
        // note and signature screens opened here. Changes made there therefore appear without a
        // manual refresh.
        super.onResume();
    }

    //A built in event fires this function
    //Use this event to determine when a person navigates to this fragment
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stores the latest visibility hint the host passes in, after letting the base class
        // record it.
        IsFragmentVisible = isVisibleToUser;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); //If this wasn't here, wouldn't get the MENU loaded!
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the work order menu; onPrepareOptionsMenu trims it and onOptionsItemSelected
        // handles its items.
        inflater.inflate(R.menu.work_order, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // If we are not looking at an estimate, remove the Convert RO menu item.
        if (!WorkOrderType.equals("EST")) {
            // The convert item is only ever hidden here, never shown, so for estimates it keeps
            // the visibility set in the menu resource. After convertOrder sets the type to "RO",
            // the next menu preparation hides it.
            menu.findItem(R.id.action_convert_ro).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //What Has Been Selected?
        switch (item.getItemId()) {
            // Each item starts its own flow. Refresh reloads only the line item list and leaves
            // the header fields as they are.
            case R.id.action_add:
                DisplayAddSelection();
                break;
            case R.id.action_refresh:
                // Shows the progress bar and drops the adapter first, so the stale list disappears
                // until FillOrderTask puts up the new one and hides the bar.
                ClearOrder();
                FillOrder();
                break;
            case R.id.action_mark_complete:
                MarkComplete();
                break;
            case R.id.action_print:
                DisplayPrintSelection();
                break;
            case R.id.action_alldata:
                // Hands the order and vehicle IDs to the helper, which starts its own activity
                // from this one.
                AllDataHelper.launchAllDataActivity(this.getActivity(), RepairOrderID, VehicleID);
                break;
            case R.id.action_capture_sig:
                // The mobile action is logged before the signature screen opens. The screen
                // receives the order ID, type and number through its extras.
                new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_CAPTURE_SIG); //Capture Signature
                Intent intent = new Intent(getActivity(), SignatureActivity.class);
                Bundle b = new Bundle();
                b.putString("RepairOrderID", RepairOrderID);
                b.putString("Type", WorkOrderType);
                b.putString("WorkOrder", WorkOrderNumber);
                intent.putExtras(b);
                startActivity(intent);
                break;
            case R.id.action_convert_ro:
                convertOrder();
                break;
        }
        // Every item also goes to the base implementation, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the header fields each time the fragment stops, after the base class stops. The
        // save is skipped unless a details load has completed.
        UpdateOrderInfo();
    }

    //Wrapper for calling the FillOrderDetails and FillOrder Commands
    private void FillOrderAll() {
        // Both tasks go to the thread pool and run side by side, so either may finish first; they
        // write separate fields and views.
        FillOrderDetails();
        FillOrder();
    }

    private void FillOrderDetails() {
        // Cleared before the task starts, so a save between now and the task's onPostExecute is
        // refused instead of writing old or empty text.
        ThreadComplete = false;
        new FillOrderDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    private void FillOrderDetailsDelayed() {
        ThreadComplete = false;
        // execute() uses AsyncTask's default serial executor, so this load waits behind other
        // tasks started with execute() and runs after them in order.
        new FillOrderDetailsTask().execute("", "");
    }

    private void FillOrder() {
        new FillOrderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    /**
     * Paired with FillOrderTask, whose onPostExecute hides the bar again once the new adapter is
     * set.
     */
    private void ClearOrder() {
        OrderProgressBar.setVisibility(android.view.View.VISIBLE);
        OrderListView.setAdapter(null);
    }

    private void FillOrderDelayed() {
        // Called from callbacks that have just changed the order, such as mark complete, symptom
        // insertion and canned jobs. It uses the serial executor rather than the thread pool.
        new FillOrderTask().execute("", "");
    }

    private void AddSymptom() {
        // Loads the symptom list on the serial executor; the task's onPostExecute shows the
        // picker.
        new AddSymptomTask().execute("", "");
    }

    /**
     * Writes odometers, hat number and note back in one UPDATE through ExecuteAsync. Service
     * writer, technician, status and promised time are saved separately when picked, so this
     * statement leaves them out.
     */
    private void UpdateOrderInfo() {
        //Are we Ready to Go?
        if (ThreadComplete) {
            //Update the Fields :)
            String OdomIn2 = OrderOdometerInEditText.getText().toString().trim();
            String OdomOut2 = OrderOdometerOutEditText.getText().toString().trim();
            // Hat number and note go inside single-quoted SQL literals, so each quote is doubled,
            // e.g. O'Neil becomes O''Neil. Odometers are not quoted and get no such step.
            String HatNo2 = OrderHatNoEditText.getText().toString().replace("'", "''");
            String Note2 = OrderNoteEditText.getText().toString().replace("'", "''");

            //Is Odometer Empty?
            if (OdomIn2.equals("")) OdomIn2 = "0";
            // Blank odometers count as zero. This also turns a zero that FillOrderDetailsTask
            // showed as blank back into 0 on save.
            if (OdomOut2.equals("")) OdomOut2 = "0";

            //Odometer values are written as numbers
            OdomIn2 = toSqlNumber(OdomIn2);
            // Normalises each odometer through BigDecimal. " 12345 " was already trimmed to
            // "12345" and stays, "007" becomes "7", and "1.5e3" becomes "1500"; "12,345" or "abc"
            // gives null.
            OdomOut2 = toSqlNumber(OdomOut2);
            // One unparsable odometer cancels the whole save, so hat number and note changes are
            // not written either. The format's explicit indexes put RepairOrderID, the first
            // argument, into the WHERE clause.
            if (OdomIn2 == null || OdomOut2 == null) return;

            //Write the Changes
            new SQLConnection(getActivity()).ExecuteAsync(String.format("update workorders set odometerin = %2$s, odometerout = %3$s, WorkOrderReference = '%4$s', Note = '%5$s' where workorderid = %1$s", RepairOrderID, OdomIn2, OdomOut2, HatNo2, Note2));
        }
    }

    /**
     * Returns the plain decimal text of a number, never in exponent form, or null when BigDecimal
     * cannot parse it. An empty string also fails, which is why the caller turns blanks into "0"
     * first.
     */
    private static String toSqlNumber(String value) {
        try {
            return new BigDecimal(value).toPlainString();
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    //Print a Lube Sticker
    private void PrintLubeSticker() {
        //Is The Odometer Set
        Order.OdometerIn = OrderOdometerInEditText.getText().toString();

        //Check the Odometer
        if (Order.OdometerIn.equals("") || Order.OdometerIn.equals("0")) {
            // Only the exact texts "" and "0" are refused; any other text passes this check.
            Toast.makeText(getActivity(), "You must set the vehicle odometer.", Toast.LENGTH_LONG).show();
        } else {
            // The value just copied into Order.OdometerIn is what the Print button in
            // PrintLubeStickerTask's dialog sends with the job.
            new PrintLubeStickerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
        }
    }

    //Print a Key Tag
    private void PrintKeyTag() {
        //Get The Keytag Computer
        SharedPreferences settings = getActivity().getSharedPreferences("MySettings", getActivity().MODE_PRIVATE);
        // Printer targets come from the "MySettings" preferences with an empty default, so a
        // missing key and a blank value both mean no target. The confirmation toast follows the
        // call at once, without waiting for the insert's outcome.
        String KeyTagComputer = settings.getString("KeyTagComputer", "");

        //Is There A Keytag Computer Defined?
        if (KeyTagComputer.equals("")) {
            Toast.makeText(getActivity(), "You must set the keytag computer in the Mobile Manager settings screen.", Toast.LENGTH_LONG).show();
        } else {
            //Do it
            new SQLConnection(getActivity()).ExecuteAsyncDelayed(String.format(getActivity().getResources().getString(R.string.sql_insert_print_keytag), VehicleID, KeyTagComputer));
            Toast.makeText(getActivity(), "KeyTag was sent to printer...", Toast.LENGTH_SHORT).show();
        }
    }


    private void PrintOrder() {
        //Get The Report Pro Computer
        SharedPreferences settings = getActivity().getSharedPreferences("MySettings", getActivity().MODE_PRIVATE);
        // Same pattern as the key tag: the order print insert receives the order ID and the
        // configured computer name, in that order.
        String ReportProComputer = settings.getString("ReportProComputer", "");

        //Is There A Report Pro Computer Defined?
        if (ReportProComputer.equals("")) {
            Toast.makeText(getActivity(), "You must set the Report Pro computer in the Mobile Manager settings screen.", Toast.LENGTH_LONG).show();
        } else {
            //Do it
            new SQLConnection(getActivity()).ExecuteAsyncDelayed(String.format(getActivity().getResources().getString(R.string.sql_insert_print_order), RepairOrderID, ReportProComputer));
            Toast.makeText(getActivity(), "This work order was sent to the printer...", Toast.LENGTH_SHORT).show();
        }
    }

    private void PrintTechWorkSheet() {
        //Get The Report Pro Computer
        SharedPreferences settings = getActivity().getSharedPreferences("MySettings", getActivity().MODE_PRIVATE);
        // Reads the same preference key as the order print, so one configured computer receives
        // both orders and tech worksheets.
        String ReportProComputer = settings.getString("ReportProComputer", "");

        if (ReportProComputer.equals("")) {
            Toast.makeText(getActivity(), "You must set the Report Pro computer in the Mobile Manager settings screen.", Toast.LENGTH_LONG).show();
        } else {
            //Do it
            new SQLConnection(getActivity()).ExecuteAsyncDelayed(String.format(getActivity().getResources().getString(R.string.sql_insert_print_tech_worksheet), RepairOrderID, ReportProComputer));
            Toast.makeText(getActivity(), "This tech worksheet was sent to the printer...", Toast.LENGTH_SHORT).show();
        }
    }

    private void SetServiceWriter() {
        // Service writer and technician pickers share one task; the mode flag is the only
        // difference passed in.
        new SetServiceWriterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SET_SERVICE_WRITER, "");
    }

    private void SetTech() {
        new SetServiceWriterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SET_TECH, "");
    }

    private void SetPromised() {

        // Promised time uses a date-time picker instead of a query-backed list like the other
        // pickers.
        DateTimePicker dtp = new DateTimePicker(getContext());

        dtp.setSelectionCompleteListener(new DateTimePicker.OnSelectionCompleteListener() {
            @Override
            public void onSelectionComplete(String dateForDisplay, String dateForAPI, Date date) {
                // An empty API string means no date was chosen, so nothing changes. Otherwise the
                // display text goes into the field at once, and only the promised date is sent in
                // a PUT to the estimate endpoint, whose reply is ignored.
                if (!dateForAPI.equals("")) {
                    OrderPromisedEditText.setText(dateForDisplay);
                    EstimateModel m = new EstimateModel();
                    m.PromisedDate = dateForAPI;


                    WebRequestHelper w = new WebRequestHelper();
                    w.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
                        @Override
                        public void onRequestComplete(String result) {
                            //do nothing here...
                        }
                    });
                    w.MakeRequestAsync(new NapaRequestParameters(getActivity(), "/api/v1/estimates/" + RepairOrderID, WebRequestHelper.RequestMethod.HttpPut, m));
                }
            }
        });

        // The picker opens with the field's current text as its starting value.
        dtp.showDialog("Promised Time", OrderPromisedEditText.getText().toString());
    }

    /**
     * After a technician is assigned to the order, offers to assign that technician to the order's
     * line items. Each returned row gives an ID and a description, the dialog lists the
     * descriptions with every box checked, and OK posts one LineItemModel per checked row. For
     * three rows with the second unchecked, multiSelect is {true, false, true} and rows 0 and 2
     * are posted. Both IDs go through Integer.parseInt, so they must be whole-number strings.
     */
    private void promptLineItemTechs(final String technicianID) {
        SQLHelper s = new SQLHelper(getActivity());
        s.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
            @Override
            public void onQueryComplete(CDataRowSet resultSet) {
                // A null result set shows nothing. Errors while reading rows are printed and also
                // show nothing, since the dialog is built inside the same try.
                if (resultSet != null) {
                    try {
                        final ArrayList<GenericIdDescriptionPair> laborLineList = new ArrayList<GenericIdDescriptionPair>();
                        final ArrayList<String> laborLineListDescription = new ArrayList<String>();

                        while (resultSet.next()) {
                            laborLineList.add(new GenericIdDescriptionPair(resultSet.getString("LineItemID"), resultSet.getString("Description")));
                            laborLineListDescription.add(resultSet.getString("Description"));
                        }

                        //Show Dialog? (can't happen on background thread)
                        if (laborLineListDescription.size() > 0) {
                            //Ask User Which Labor Lines To Assign
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            final boolean[] multiSelect = new boolean[laborLineListDescription.size()];

                            //DEFAULT TO ALL SELECTED
                            Arrays.fill(multiSelect, true);
                            builder.setMultiChoiceItems(laborLineListDescription.toArray(new String[laborLineListDescription.size()]), multiSelect, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    // Keeps the array in step with the check boxes. The same array
                                    // was passed in as the initial state, so its indexes line up
                                    // with laborLineList.
                                    multiSelect[which] = isChecked;
                                }
                            });

                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if (multiSelect.length > 0) {
                                        ArrayList<LineItemModel> lineItemsToPost = new ArrayList<LineItemModel>();
                                        for (int a = 0; a < multiSelect.length; a++) {
                                            if (multiSelect[a]) {
                                                LineItemModel litem = new LineItemModel();
                                                litem.LineItemId = Integer.parseInt(laborLineList.get(a).ID);
                                                litem.TechEmployeeId = Integer.parseInt(technicianID);
                                                lineItemsToPost.add(litem);
                                            }
                                        }

                                        // Post tech assignment to back end, then refresh order.
                                        if (lineItemsToPost.size() > 0) {
                                            WebRequestHelper w = new WebRequestHelper();
                                            w.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
                                                @Override
                                                public void onRequestComplete(String result) {
                                                    ClearOrder();
                                                    FillOrder();
                                                }
                                            });
                                            w.MakeRequestAsync(new NapaRequestParameters(getActivity(), "/tracsApi/workOrder/" + RepairOrderID + "/line-items", WebRequestHelper.RequestMethod.HttpPost, lineItemsToPost));
                                        }
                                    }
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton("Cancel", null);
                            builder.setTitle("Assign Tech To Labor Lines?");
                            builder.show();

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        // The query text is a string resource formatted with the order ID.
        s.fill(String.format(getString(R.string.sql_select_repair_order_items), RepairOrderID));
    }

    private void SetStatus() {
        new SetStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    /**
     * Lists canned notes and adds the chosen one. Each row's Text becomes the KeyValue key, its
     * Description becomes both the value and the dialog label, and the key is what AddNote
     * inserts. A null result set throws inside the try, which catches it and leaves the lists
     * empty, so no dialog appears.
     */
    private void addCannedNote() {
        SQLHelper s = new SQLHelper(getActivity());
        s.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
            @Override
            public void onQueryComplete(CDataRowSet resultSet) {

                final ArrayList<KeyValue> KeyValueList = new ArrayList<KeyValue>();
                final ArrayList<String> KeyValueDescList = new ArrayList<String>();
                //Filter Through The Results
                try {
                    while (resultSet.next()) {
                        KeyValueList.add(new KeyValue(resultSet.getString("Text"), resultSet.getString("Description")));
                        KeyValueDescList.add(resultSet.getString("Description"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                //Was The Result Empty?
                if (KeyValueList.size() > 0) {
                    //Ask User Which Item to Add
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(KeyValueDescList.toArray(new String[KeyValueDescList.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Index which matches KeyValueList because both lists were filled row
                            // by row together.
                            AddNote(KeyValueList.get(which).key);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.setTitle("Canned Note");
                    builder.show();
                }
            }
        });
        s.fill(getString(R.string.sql_select_canned_notes));
    }

    private void AddNote(String ActionType) {
        // The note text goes in as the first task parameter.
        new AddNoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ActionType, "");
    }

    private void AddPart() {
        new AddPartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    private void AddLabor() {
        new AddLaborTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    /**
     * Shows the add-item types from the order_add_selection string array. The chosen label is
     * looked up again by index and passed to ItemSearch, which uses it both in the search query
     * and as a dialog title.
     */
    private void DisplayAddSelection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(getResources().getStringArray(R.array.order_add_selection), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ItemSearch(getResources().getStringArray(R.array.order_add_selection)[which]);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.setTitle("Add New Item");
        builder.show();
    }

    /**
     * Maps the type code to a label: "EST" gives "Estimate", "RO" "Repair Order", "INV" "Invoice",
     * and anything else "Work Order". WorkOrderType must not be null.
     */
    private String workOrderTypeToWorkOrderTypeDescription() {
        // Determine type of work order and use appropriate description
        String workOrderTypeDescription;
        if (WorkOrderType.equals("EST")) {
            workOrderTypeDescription = "Estimate";
        } else if (WorkOrderType.equals("RO")) {
            workOrderTypeDescription = "Repair Order";
        } else if (WorkOrderType.equals("INV")) {
            workOrderTypeDescription = "Invoice";
        } else {
            workOrderTypeDescription = "Work Order";
        }
        return workOrderTypeDescription;
    }

    /**
     * Builds the print menu in a fixed order, so indexes 0 to 3 in the click handler match Lube
     * Sticker, KeyTag, the order document and Tech Worksheet. Only the third label changes with
     * the work order type.
     */
    private void DisplayPrintSelection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Show different print screen depending on if showing estimates or repair orders.
        List<String> printItemsList = new ArrayList<String>();
        printItemsList.add("Lube Sticker");
        printItemsList.add("KeyTag");
        printItemsList.add(workOrderTypeToWorkOrderTypeDescription());
        printItemsList.add("Tech Worksheet");
        builder.setItems(printItemsList.toArray(new String[printItemsList.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        PrintLubeSticker();
                        // The mobile action is logged after each print call whether or not
                        // printing started, e.g. also when no printer computer is set.
                        new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_LUBE); //Print Lube
                        break;
                    case 1:
                        PrintKeyTag();
                        new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_KEYTAG); //Print Keytag
                        break;
                    case 2:
                        PrintOrder();
                        new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_PRINT_ORDER); //Print WorkOrder
                        break;
                    case 3:
                        PrintTechWorkSheet();
                        new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_PRINT_TECHWORKSHEET); //Print TechWorkSheet
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.setTitle("Print");
        builder.show();
    }

    /**
     * Saves pending header edits first, so odometers, hat number and note are written before
     * completion; this save is skipped if details have not loaded. A confirmation follows. Yes
     * starts MarkCompleteTask and, without waiting for it, calls the time clock helper's
     * showTimeClockIfClockedIn for this order.
     */
    private void MarkComplete() {
        //Update The Order Information
        UpdateOrderInfo();

        AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(getActivity());

        // set title
        alertDialogBuilder1.setTitle("Mark Complete");

        // set dialog message
        alertDialogBuilder1
                .setMessage("Are you sure you want to mark all items on this order as complete?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new MarkCompleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        TimeClockHelper timeClockHelper = new TimeClockHelper(getContext(), RepairOrderID);
                        timeClockHelper.showTimeClockIfClockedIn();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog1 = alertDialogBuilder1.create();

        // show it
        alertDialog1.show();
    }

    /**
     * Marks all items complete with one SQL statement built from a string resource. Its arguments
     * are the order ID, the MobileUserEmployeeID preference (default "-1") and the
     * StatusEstimateCompleted preference with quotes doubled. Any exception is dropped, and
     * onPostExecute reloads both the list and the header on the serial executor whatever happened.
     */
    @SuppressLint("StaticFieldLeak")
    private class MarkCompleteTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                String sSQL = getString(R.string.sql_insert_tech_worksheet_complete_all);
                SharedPreferences settings = getActivity().getSharedPreferences("MySettings", getActivity().MODE_PRIVATE);

                //Build The Query
                sSQL = String.format(sSQL, RepairOrderID, settings.getString("MobileUserEmployeeID", "-1"), settings.getString("StatusEstimateCompleted", "").replace("'", "''"));

                //Fire It
                new SQLConnection(getActivity()).Execute(sSQL);

            } catch (Exception ex) {
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            FillOrderDelayed();
            FillOrderDetailsDelayed();
        }
    }

    /**
     * Chains two calls on the same helper instance. First comes workOrderEvent for this order. On
     * success, a status lookup follows: a "WorkOrder" status means work is now running, and any
     * other status means it stopped. If the first call fails, the order is reported as not yet
     * uploaded.
     */
    private void lpmStartStopWork() {
        LPMHelper l = new LPMHelper(getActivity());
        l.setWorkOrderEventCompleteListener(new LPMHelper.OnWorkOrderEventCompleteListener() {
            @Override
            public void onWorkOrderEventComplete(boolean success) {
                if (success) {
                    l.setGetEmployeeStatusCompleteListener(new LPMHelper.OnGetEmployeeStatusCompleteListener() {
                        @Override
                        public void onGetEmployeeStatusComplete(LPMHelper.EmployeeStatus employeeStatus) {
                            if (employeeStatus.status.equals("WorkOrder")) {
                                Toast.makeText(getActivity(), "Work has been started. . ", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), "Work has been stopped. . ", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    // The status listener is set before getEmployeeStatus is called, so the reply
                    // finds it in place.
                    l.getEmployeeStatus();
                } else {
                    Toast.makeText(getActivity(), "This work order has not yet been uploaded to LPM. . .", Toast.LENGTH_LONG).show();
                }
            }
        });
        l.workOrderEvent(RepairOrderID);
    }

    /**
     * Converts the estimate after confirmation with a PUT to the convert endpoint. An empty reply,
     * or a reply equal to RepairOrderID, counts as success, e.g. ID "1234" with reply "1234". On
     * success the order details query runs again only to read WoNumber. If a number is found, the
     * number and type switch to the new order's and the title is refreshed; the next menu
     * preparation then hides the convert item.
     */
    private void convertOrder() {

        AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(getActivity());

        // set title
        alertDialogBuilder1.setTitle("Convert To Repair  Order");

        // set dialog message
        alertDialogBuilder1
                .setMessage("Are you sure you want to convert this estimate to a repair order?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new URLExecute(getActivity()).MobileAction(URLExecute.MOBILE_ACTION_NEW_CONVERT_TO_ORDER); //Convert to Order

                        WebRequestHelper w = new WebRequestHelper();
                        w.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
                            @Override
                            public void onRequestComplete(String result) {
                                if (result.equals("") || result.equals(RepairOrderID.toString())) {
                                    // get wo number from estimate
                                    final SQLHelper s = new SQLHelper(getActivity());
                                    s.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
                                        @Override
                                        public void onQueryComplete(CDataRowSet resultSet) {
                                            String woNumber = "";
                                            try {
                                                if (resultSet.next()) {
                                                    woNumber = resultSet.getString("WoNumber");
                                                }
                                            } catch (Exception ex) {
                                            }
                                            if (!woNumber.equals("")) {
                                                WorkOrderNumber = woNumber;
                                                // The type switches to "RO" only once a non-empty
                                                // number was found; with no number, the screen keeps
                                                // the estimate's type and number.
                                                WorkOrderType = "RO";
                                                // update title.
                                                refreshTitle();

                                            }
                                        }
                                    });
                                    // The same details query FillOrderDetailsTask uses, read here
                                    // only for the WoNumber column of its first row.
                                    s.fill(String.format(getString(R.string.sql_select_order_details), RepairOrderID));
                                } else {
                                    Toast.makeText(getActivity(), "There was a problem converting this estimate to a repair order. . .", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        // The dialog is dismissed right after the request starts; the outcome
                        // arrives later through the listener above.
                        w.MakeRequestAsync(new NapaRequestParameters(getActivity(), "/api/v1/estimates/" + RepairOrderID.toString() + "/convertToRepairOrder", WebRequestHelper.RequestMethod.HttpPut, null));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog1 = alertDialogBuilder1.create();

        // show it
        alertDialog1.show();
    }

    /**
     * Sets a title such as "RO# 5678". Errors are swallowed, e.g. when the fragment is detached
     * and getActivity() is null.
     */
    public void refreshTitle() {
        try {
            getActivity().setTitle(WorkOrderType + "# " + WorkOrderNumber);
        } catch (Exception ex) {
        }
    }

    /**
     * Asks for search text in a plain text field, then starts FindLineItemTask with the item type
     * and that text.
     */
    private void ItemSearch(String LineItemType) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("Search For " + LineItemType);
        alert.setMessage("Search by Description or Item Number:");

        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(input);

        final String fLineItemType = LineItemType;

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //フリー文字列を取得
                String fFindLineItemVal = input.getText().toString();
                // Search Database
                new FindLineItemTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fLineItemType, fFindLineItemVal);
            }
        });

        // The padding change below must come after show(), because the input has no parent until
        // the dialog is built and shown.
        alert.show();

        // setting adjustment for input textbox
        ((ViewGroup) input.getParent()).setPadding(20, 0, 20, 0);
    }

    /**
     * Runs the item search. params[0] is the item type, formatted into the query as is; params[1]
     * is the search text, passed through SQLHelper.param first. Rows give ItemID keys and
     * Description labels. The task returns the type so onPostExecute can title the dialog with it.
     * Picking a row posts one line item with that ItemId to the estimate's line items endpoint,
     * and the list reloads when the reply comes.
     */
    @SuppressLint("StaticFieldLeak")
    private class FindLineItemTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                //Prepare Commands
                LineItemList = new ArrayList<KeyValue>();
                LineItemDescList = new ArrayList<String>();

                //Get The List
                ResultSet results = new SQLConnection(getActivity()).Fill(String.format(getResources().getString(R.string.sql_select_find_items), params[0], SQLHelper.param(params[1])));

                //Filter Through The Results
                while (results.next()) {
                    KeyValue k = new KeyValue();
                    k.value = results.getString("Description");
                    k.key = results.getString("ItemID");
                    LineItemList.add(k);
                    LineItemDescList.add(results.getString("Description"));
                }
            } catch (Exception ex) {
                // Errors are only logged, with an empty tag and message, and the dialog still
                // shows whatever was read.
                Log.d("", "");
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(final String ActionType) {

            // Empty results give a toast; non-empty results give a pick list titled with the item
            // type.
            if (LineItemList != null && LineItemDescList != null) {

                //Was The Result Empty?
                if (LineItemList.size() > 0) {

                    //Ask User Which Item to Add
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setItems(LineItemDescList.toArray(new String[LineItemDescList.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            LineItemModel litem = new LineItemModel();
                            // Integer.valueOf needs ItemID to be a whole-number string; the item
                            // ID is the only value set on the posted model.
                            litem.ItemId = Integer.valueOf(LineItemList.get(which).key);

                            ArrayList<LineItemModel> lineItemsToPost = new ArrayList<LineItemModel>();
                            lineItemsToPost.add(litem);

                            String endpoint = String.format("/api/v1/estimates/%1$s/line-items", RepairOrderID);

                            WebRequestHelper w = new WebRequestHelper();
                            w.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
                                @Override
                                public void onRequestComplete(String result) {
                                    // FillOrder does not clear the list first, so the old list
                                    // stays visible until the reload replaces it.
                                    FillOrder();
                                }
                            });
                            w.MakeRequestAsync(new NapaRequestParameters(getActivity(), endpoint, WebRequestHelper.RequestMethod.HttpPost, lineItemsToPost));

                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.setTitle(ActionType);
                    builder.show();
                } else {
                    Toast.makeText(getActivity(), "There are no items of this type setup in your management system..", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Loads symptoms, each with a SymptomID and a Description. Picking one runs the symptom insert
     * for this order, then immediately queues a list reload on the serial executor instead of
     * waiting for the insert to complete.
     */
    @SuppressLint("StaticFieldLeak")
    private class AddSymptomTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                //Prepare Commands
                SymptomList = new ArrayList<Symptom>();
                SymptomDescList = new ArrayList<String>();

                //Get The List
                ResultSet results = new SQLConnection(getActivity()).Fill(getResources().getString(R.string.sql_select_symptoms));

                //Filter Through The Results
                while (results.next()) {
                    Symptom s = new Symptom();
                    s.Description = results.getString("Description");
                    s.SymptomID = results.getString("SymptomID");
                    SymptomList.add(s);
                    SymptomDescList.add(results.getString("Description"));
                }
            } catch (Exception ex) {
                Log.d("", "");
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String ActionType) {

            if (SymptomList != null && SymptomDescList != null) {

                //Was The Result Empty?
                if (SymptomList.size() > 0) {

                    //Ask User Which Item to Add
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setItems(SymptomDescList.toArray(new String[SymptomDescList.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Add The Symptom
                            new SQLConnection(getActivity()).ExecuteAsyncDelayed(String.format(getResources().getString(R.string.sql_insert_symptom), RepairOrderID, SymptomList.get(which).SymptomID));
                            FillOrderDelayed();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.setTitle("Symptom");
                    builder.show();
                } else {
                    Toast.makeText(getActivity(), "There are no standard symptoms setup in your management system..", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Inserts a blank labor line, with empty strings and "0" as the remaining format arguments,
     * and reads the new LineItemID from the first returned row. It then opens the labor editor on
     * that line. An error or no returned row leaves the ID empty, and onPostExecute then opens
     * nothing.
     */
    @SuppressLint("StaticFieldLeak")
    private class AddLaborTask extends AsyncTask<String, Void, String> {
        private String LineItemID = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                //Insert The Labor
                ResultSet results = new SQLConnection(getActivity()).Fill(String.format(getResources().getString(R.string.sql_insert_labor), RepairOrderID, "", "", "", "0"));

                //Get The Last ID
                if (results.next()) {
                    LineItemID = results.getString("LineItemID");
                }
            } catch (Exception ex) {
            }
            return LineItemID;
        }

        @Override
        protected void onPostExecute(String Result) {
            if (!Result.equals("")) {
                //Create the Bundled Data
                Bundle b = new Bundle();
                b.putString("LineItemID", Result);
                b.putBoolean("IsEditable", true);

                //Start the Activity
                Intent intent = new Intent(getActivity(), LaborActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            }
        }
    }

    /**
     * Same flow as labor, but with a blank part line whose remaining arguments are two empty
     * strings and three zeros; the part editor also receives RepairOrderID.
     */
    @SuppressLint("StaticFieldLeak")
    private class AddPartTask extends AsyncTask<String, Void, String> {
        private String LineItemID = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                //Insert The Part
                ResultSet results = new SQLConnection(getActivity()).Fill(String.format(getResources().getString(R.string.sql_insert_part), RepairOrderID, "", "", "0", "0", "0"));

                //Get The Last ID
                if (results.next()) {
                    LineItemID = results.getString("LineItemID");
                }
            } catch (Exception ex) {
            }
            return LineItemID;
        }

        @Override
        protected void onPostExecute(String Result) {
            if (!Result.equals("")) {
                //Create the Bundled Data
                Bundle b = new Bundle();
                b.putString("LineItemID", Result);
                b.putBoolean("IsEditable", true);
                b.putString("RepairOrderID", RepairOrderID);

                //Start the Activity
                Intent intent = new Intent(getActivity(), PartActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            }
        }
    }

    /**
     * Inserts a note line and opens the note editor on the new ID. Unlike the labor and part
     * inserts, the note text is passed to Fill as a second argument rather than formatted into the
     * SQL.
     */
    @SuppressLint("StaticFieldLeak")
    private class AddNoteTask extends AsyncTask<String, Void, String> {
        private String LineItemID = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                //Insert The Note
                ResultSet results = new SQLConnection(getActivity()).Fill(String.format(getResources().getString(R.string.sql_insert_note), RepairOrderID), params[0]);

                //Get The Last ID
                if (results.next()) {
                    LineItemID = results.getString("LineItemID");
                }
            } catch (Exception ex) {
            }
            return LineItemID;
        }

        @Override
        protected void onPostExecute(String Result) {
            if (!Result.equals("")) {
                //Create the Bundled Data
                Bundle b = new Bundle();
                b.putString("LineItemID", Result);
                b.putBoolean("IsEditable", true);

                //Start the Activity
                Intent intent = new Intent(getActivity(), NoteActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            }
        }
    }

    /**
     * Holder for one symptom row: SymptomID is what the insert uses, Description what the dialog
     * shows.
     */
    private class Symptom {
        String Description;
        String SymptomID;
    }

    /**
     * Loads workflow status names ordered by sequence number, then description, after a leading
     * "<None>". Picking "<None>" stores an empty status. Any other pick is shown in the field and
     * written with its quotes doubled.
     */
    @SuppressLint("StaticFieldLeak")
    private class SetStatusTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                //Prepare Commands
                StatusDescList = new ArrayList<String>();

                //Get Status list
                ResultSet statusItems = new SQLConnection(getActivity()).Fill("SELECT StatusDescription AS [Description] FROM BOT.dbo.BOT_Report_WorkflowStatus ORDER BY SequenceNumber, StatusDescription");

                //Add None Status
                StatusDescList.add("<None>");
                // In sequence order...
                while (statusItems.next()) {
                    StatusDescList.add(statusItems.getString("Description"));
                }

            } catch (Exception ex) {
                Log.d("", "");
            }
            // Hands back the first parameter, which SetStatus passes as an empty string.
            return params[0];
        }

        @Override
        protected void onPostExecute(final String result) {
            // getActivity() is null once the fragment is detached, so no dialog is built then.
            if (getActivity() != null) {
                if (StatusDescList != null && StatusDescList.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(StatusDescList.toArray(new String[StatusDescList.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getResources().getIdentifier(result, "id", getActivity().getPackageName());
                            String status = "";
                            if (!StatusDescList.get(which).equals("<None>")) {
                                status = StatusDescList.get(which);
                            }

                            //Set the Status
                            OrderStatusEditText.setText(status);
                            new SQLConnection(getActivity()).ExecuteAsyncDelayed(String.format(getActivity().getResources().getString(R.string.sql_update_repairorder_status), RepairOrderID, status.replace("'", "''")));

                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.setTitle("Status");
                    builder.show();
                }
            }
        }
    }

    /**
     * Loads service writers or technicians depending on params[0], after a "<None>" entry with ID
     * "0". A service writer pick is sent in a PUT as ServiceWriter. A technician pick is sent as
     * TechId; once the reply comes, promptLineItemTechs offers to assign the same ID to line
     * items. Picking "<None>" sends 0 through the same path.
     */
    @SuppressLint("StaticFieldLeak")
    private class SetServiceWriterTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                //Prepare Commands
                EmployeeList = new ArrayList<Employee>();
                EmployeeDescList = new ArrayList<String>();

                //Get The List
                String sSQLCommand = "";
                String ID = "";
                String Desc = "";

                //Service Writer Select
                if (params[0].equals(SET_SERVICE_WRITER)) {
                    // Service writer rows supply ServiceWriterID and Description, while technician
                    // rows supply TechnicianID and Technician; these names are the columns read in
                    // the loop below.
                    sSQLCommand = getResources().getString(R.string.sql_select_service_writers);
                    ID = "ServiceWriterID";
                    Desc = "Description";
                }

                //Tech Select
                if (params[0].equals(SET_TECH)) {
                    sSQLCommand = getResources().getString(R.string.sql_select_technicians);
                    ID = "TechnicianID";
                    Desc = "Technician";
                }

                ResultSet results = new SQLConnection(getActivity()).Fill(sSQLCommand);

                //Add None Employee
                Employee e = new Employee();
                e.Description = "<None>";
                e.EmployeeID = "0";
                // The "<None>" entry is added before the rows, so EmployeeList and
                // EmployeeDescList stay index-aligned from position 0.
                EmployeeList.add(e);
                EmployeeDescList.add("<None>");

                //Filter Through The Results
                while (results.next()) {
                    Employee ee = new Employee();
                    ee.Description = results.getString(Desc);
                    ee.EmployeeID = results.getString(ID);
                    EmployeeList.add(ee);
                    EmployeeDescList.add(results.getString(Desc));
                }
            } catch (Exception ex) {
                Log.d("", "");
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(final String ActionType) {
            if (getActivity() != null) {
                if (EmployeeList != null && EmployeeDescList != null && EmployeeList.size() > 0) {
                    //Determine Title
                    String Title = "";
                    if (ActionType.equals(SET_SERVICE_WRITER)) {
                        Title = "Service Writer";
                    } else if (ActionType.equals(SET_TECH)) {
                        Title = "Technician";
                    }

                    //Ask User Which Employee to Add
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setItems(EmployeeDescList.toArray(new String[EmployeeDescList.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Add The Service Writer
                            if (ActionType.equals(SET_SERVICE_WRITER)) {
                                // Order.ServiceWriterID and the field change before the PUT is
                                // sent, and the reply is ignored.
                                Order.ServiceWriterID = EmployeeList.get(which).EmployeeID;
                                OrderSvcWriterEditText.setText(EmployeeList.get(which).Description);

                                EstimateModel m = new EstimateModel();
                                m.ServiceWriter = Integer.valueOf(Order.ServiceWriterID);

                                WebRequestHelper w = new WebRequestHelper();
                                w.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
                                    @Override
                                    public void onRequestComplete(String result) {
                                        //do nothing here...
                                    }
                                });
                                w.MakeRequestAsync(new NapaRequestParameters(getActivity(), "/api/v1/estimates/" + RepairOrderID, WebRequestHelper.RequestMethod.HttpPut, m));
                            }

                            //Add The Technician
                            else if (ActionType.equals(SET_TECH)) {
                                Order.TechnicianID = EmployeeList.get(which).EmployeeID;
                                OrderTechEditText.setText(EmployeeList.get(which).Description);

                                EstimateModel m = new EstimateModel();
                                // Integer.valueOf needs a numeric ID; the "<None>" entry yields 0.
                                m.TechId = Integer.valueOf(Order.TechnicianID);

                                WebRequestHelper w = new WebRequestHelper();
                                w.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
                                    @Override
                                    public void onRequestComplete(String result) {
                                        // Reads Order.TechnicianID as it stands when the reply
                                        // arrives.
                                        promptLineItemTechs(Order.TechnicianID);
                                    }
                                });
                                w.MakeRequestAsync(new NapaRequestParameters(getActivity(), "/api/v1/estimates/" + RepairOrderID, WebRequestHelper.RequestMethod.HttpPut, m));
                            }

                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.setTitle(Title);
                    builder.show();
                }
            }
        }
    }

    /**
     * Description is the dialog label; EmployeeID is the value sent as ServiceWriter or TechId.
     */
    private class Employee {
        String EmployeeID = "";
        String Description = "";
    }

    /**
     * Reads the lube sticker keys from the shared settings table into LubeSettings, matching nine
     * exact keys and counting, but ignoring, any others. No rows at all returns "NO_SETTINGS" and
     * shows a toast. A read error returns "", and the dialog opens with whatever was read and
     * empty strings for the rest.
     */
    @SuppressLint("StaticFieldLeak")
    private class PrintLubeStickerTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String Result = "";
            try {
                //Get The Lube Sticker Settings
                ResultSet sets = new SQLConnection(getActivity()).Fill("SELECT [Key], [Value] FROM BOT.dbo.SharedSettings WHERE [Key] LIKE 'BOT.LubeSticker%'");

                // variable for testing number of results
                int numberOfResults = 0;

                //Read The Settings
                while (sets.next()) {
                    numberOfResults = numberOfResults + 1;
                    if (sets.getString("Key").equals("BOT.LubeSticker.sOilType1")) {
                        LubeSettings.OilType1 = sets.getString("Value");
                    } else if (sets.getString("Key").equals("BOT.LubeSticker.sOilType2")) {
                        LubeSettings.OilType2 = sets.getString("Value");
                    } else if (sets.getString("Key").equals("BOT.LubeSticker.sOilType3")) {
                        LubeSettings.OilType3 = sets.getString("Value");
                    } else if (sets.getString("Key").equals("BOT.LubeSticker.sOilDays1")) {
                        LubeSettings.OilDays1 = sets.getString("Value");
                    } else if (sets.getString("Key").equals("BOT.LubeSticker.sOilDays2")) {
                        LubeSettings.OilDays2 = sets.getString("Value");
                    } else if (sets.getString("Key").equals("BOT.LubeSticker.sOilDays3")) {
                        LubeSettings.OilDays3 = sets.getString("Value");
                    } else if (sets.getString("Key").equals("BOT.LubeSticker.sOilOdom1")) {
                        LubeSettings.OilOdom1 = sets.getString("Value");
                    } else if (sets.getString("Key").equals("BOT.LubeSticker.sOilOdom2")) {
                        LubeSettings.OilOdom2 = sets.getString("Value");
                    } else if (sets.getString("Key").equals("BOT.LubeSticker.sOilOdom3")) {
                        LubeSettings.OilOdom3 = sets.getString("Value");
                    }
                }
                if (numberOfResults == 0) {
                    Result = "NO_SETTINGS";
                }
            } catch (Exception ex) {
            }
            return Result;
        }

        @Override
        protected void onPostExecute(final String Result) {
            //Error?
            if (Result.equals("NO_SETTINGS")) {
                Toast.makeText(getActivity(), "You must apply the latest update to Lube Sticker Pro to be able to print through Mobile Manager.", Toast.LENGTH_LONG).show();

                //Do It
            } else {
                //Ask User Which Oil Type to Print?
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View view = View.inflate(getActivity(), R.layout.activity_lube_sticker, null);

                //Apply the Font to everything
                Utilities.applyFonts(view, Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf"));

                builder.setView(view);
                builder.setTitle("Print Lube Sticker");
                final RadioButton OilType1RadioButton = (RadioButton) view.findViewById(R.id.OilType1RadioButton);
                final RadioButton OilType2RadioButton = (RadioButton) view.findViewById(R.id.OilType2RadioButton);
                final RadioButton OilType3RadioButton = (RadioButton) view.findViewById(R.id.OilType3RadioButton);
                final TextView OilType1TextView = (TextView) view.findViewById(R.id.OilType1TextView);
                final TextView OilType2TextView = (TextView) view.findViewById(R.id.OilType2TextView);
                final TextView OilType3TextView = (TextView) view.findViewById(R.id.OilType3TextView);
                OilType1RadioButton.setText(LubeSettings.OilType1);
                OilType2RadioButton.setText(LubeSettings.OilType2);
                OilType3RadioButton.setText(LubeSettings.OilType3);
                // Each label shows the interval for its radio button, e.g. days "90" and odometer
                // "3000" give "Next 90 days or 3000 miles".
                OilType1TextView.setText("Next " + LubeSettings.OilDays1 + " days or " + LubeSettings.OilOdom1 + " miles");
                OilType2TextView.setText("Next " + LubeSettings.OilDays2 + " days or " + LubeSettings.OilOdom2 + " miles");
                OilType3TextView.setText("Next " + LubeSettings.OilDays3 + " days or " + LubeSettings.OilOdom3 + " miles");

                //Determine what was selected
                builder.setPositiveButton("Print", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Is There A Lube Computer Defined?
                        SharedPreferences settings = getActivity().getSharedPreferences("MySettings", getActivity().MODE_PRIVATE);
                        // The computer is read at click time. An AlertDialog button closes the
                        // dialog after its click either way, so with no computer set the toast
                        // shows and printing must be started again.
                        String LubeComputer = settings.getString("LubeComputer", "");

                        //Check the Target Printer
                        if (LubeComputer.equals("")) {
                            Toast.makeText(getActivity(), "You must set the lube sticker computer in the Mobile Manager settings screen.", Toast.LENGTH_LONG).show();
                        }

                        //Queue The Print Job
                        else {
                            //Which Option Is Selected
                            String OilTypeChoice = "1";
                            // Oil type 1 is the default whenever neither type 2 nor type 3 is
                            // checked, including when no button is checked.
                            if (OilType2RadioButton.isChecked()) OilTypeChoice = "2";
                            else if (OilType3RadioButton.isChecked()) OilTypeChoice = "3";

                            // The print insert receives the order ID, the odometer
                            // PrintLubeSticker copied, the oil type number and the computer name,
                            // in that order.
                            new SQLConnection(getActivity()).ExecuteAsyncDelayed(String.format(getActivity().getResources().getString(R.string.sql_insert_print_lube), RepairOrderID, Order.OdometerIn, OilTypeChoice, LubeComputer));
                            Toast.makeText(getActivity(), "Lube sticker was sent to printer...", Toast.LENGTH_SHORT).show();

                            dialog.dismiss();
                        }
                    }
                });

                //Cancel
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                //Finish Up
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Plain value holder for the header. Every field is a string that starts empty, and
     * FillOrderDetailsTask overwrites the loaded fields on each load.
     */
    public class OrderDetail {
        public String PromiseDate = "";
        public String OdometerIn = "";
        public String OdometerOut = "";
        public String StatusDescription = "";
        public String ServiceWriter = "";
        public String ServiceWriterID = "";
        public String Technician = "";
        public String TechnicianID = "";
        public String HatNo = "";
        public String Note = "";
        public String CustomerNote = "";
        public String VehicleNote = "";
    }

    /**
     * Three oil choices, each with a name, a day interval and an odometer interval; suffix n
     * matches radio button and label n in the print dialog.
     */
    private class LubeStickerSettings {
        String OilType1 = "";
        String OilType2 = "";
        String OilType3 = "";
        String OilDays1 = "";
        String OilDays2 = "";
        String OilDays3 = "";
        String OilOdom1 = "";
        String OilOdom2 = "";
        String OilOdom3 = "";
    }

    /**
     * Deletes one line item by ID with a blocking Execute, then starts the order recalculation
     * with ExecuteAsync. The reload in onPostExecute is therefore not ordered after the
     * recalculation.
     */
    @SuppressLint("StaticFieldLeak")
    private class DeleteLineItemTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                //Open The Connection
                SQLConnection c = new SQLConnection(getActivity());

                //Delete Commands
                c.Execute(String.format(getResources().getString(R.string.sql_delete_lineitem), params[0]));
                c.ExecuteAsync(String.format(getResources().getString(R.string.sql_update_repairorder_calculations), RepairOrderID));
            } catch (Exception ex) {
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String Result) {
            FillOrderDelayed();
        }
    }

    /**
     * Reads the header row; with several rows the last one wins, and with none the Order keeps its
     * old values. A zero odometer read as "0.0" is shown blank: stored 0 shows as "", and
     * UpdateOrderInfo writes "0" back. Any exception returns null, so onPostExecute leaves the
     * fields and ThreadComplete untouched and saves stay blocked.
     */
    @SuppressLint("StaticFieldLeak")
    private class FillOrderDetailsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            try {
                //Get The Results
                ResultSet results = new SQLConnection(getActivity()).Fill(String.format(getResources().getString(R.string.sql_select_order_details), RepairOrderID));

                //Get Details
                while (results.next()) {
                    Order.PromiseDate = results.getString("PromiseDate");
                    Order.OdometerIn = results.getString("OdometerIn");
                    Order.OdometerOut = results.getString("OdometerOut");
                    Order.StatusDescription = results.getString("StatusDescription");
                    Order.ServiceWriter = results.getString("ServiceWriter");
                    Order.Technician = results.getString("Technician");
                    Order.HatNo = results.getString("HatNo");
                    Order.Note = results.getString("Note");
                    Order.CustomerNote = results.getString("CustomerNote");
                    Order.VehicleNote = results.getString("VehicleNote");

                    //Should Clear
                    if (Order.OdometerIn.equals("0.0")) Order.OdometerIn = "";
                    if (Order.OdometerOut.equals("0.0")) Order.OdometerOut = "";
                }
            } catch (Exception ex) {
                return null;
            }
            // Callers pass "" as params[1], so a non-null return marks a successful load.
            return params[1];

        }

        //核心：请求处理结果
        @Override
        protected void onPostExecute(final String Result) {
            //Not Loaded: Nothing Is Shown Or Saved Back
            if (Result == null) return;

            OrderOdometerInEditText.setText(Order.OdometerIn);
            OrderOdometerOutEditText.setText(Order.OdometerOut);
            OrderPromisedEditText.setText(Order.PromiseDate);
            OrderSvcWriterEditText.setText(Order.ServiceWriter);
            OrderStatusEditText.setText(Order.StatusDescription);
            OrderTechEditText.setText(Order.Technician);
            OrderHatNoEditText.setText(Order.HatNo);
            OrderNoteEditText.setText(Order.Note);

            // Set only after every field holds the loaded value, which is the state
            // UpdateOrderInfo waits for.
            ThreadComplete = true;

            //Was This Loaded Before?
            if (!isCustomerVehicleNotesViewed) {
                isCustomerVehicleNotesViewed = true;

                //Display Customer / Vehicle Notes
                final SharedPreferences settings = getActivity().getSharedPreferences("MySettings", getActivity().MODE_PRIVATE);
                // The popup needs the ShowAlertsCustomerVehicleNotes preference on (default true)
                // and a note longer than two characters. When both notes qualify, one message
                // lists the customer note, then the vehicle note.
                if (settings.getBoolean("ShowAlertsCustomerVehicleNotes", true) && (Order.CustomerNote.length() > 2 || Order.VehicleNote.length() > 2)) {

                    //Determine What To Show
                    String Message = "";
                    String Title = "";

                    //We Have Both
                    if (Order.CustomerNote.length() > 2 && Order.VehicleNote.length() > 2) {
                        Title = "Notes";
                        Message = String.format("Customer Note:\n%1$s\n\nVehicle Note:%2$s", Order.CustomerNote,
                                Order.VehicleNote);

                        //Show Customer Notes
                    } else if (Order.CustomerNote.length() > 2) {
                        Title = "Customer Note";
                        Message = Order.CustomerNote;

                        //Show Vehicle Notes
                    } else if (Order.VehicleNote.length() > 2) {
                        Title = "Vehicle Note";
                        Message = Order.VehicleNote;
                    }

                    //Do It
                    if (getContext() != null) {
                        // The getContext() check keeps the popup from being built after the
                        // fragment detaches.
                        new AlertDialog.Builder(getContext())
                                .setTitle(Title)
                                .setMessage(Message)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //If you press OK, We Don't Do Anything
                                    }
                                })
                                .setNeutralButton("STOP SHOWING NOTE POPUPS", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Turns the popup preference off and commits
                                        // synchronously; nothing in this class turns it back on.
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putBoolean("ShowAlertsCustomerVehicleNotes", false);

                                        //Done
                                        editor.commit();
                                        Toast.makeText(getContext(), "You can turn this back on in Mobile Manager settings. . .", Toast.LENGTH_LONG).show();
                                    }
                                })
                                .setIcon(R.drawable.ic_launcher)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Loads the order's item rows into OrderItemListTemp. onPostExecute publishes them as
     * OrderItemList, sets a new adapter, and restores the first visible position so the list does
     * not jump back to the top. Tapping a row opens the line item editor. A long press asks to
     * delete the row through a DELETE request and reloads once the reply arrives.
     */
    @SuppressLint("StaticFieldLeak")
    private class FillOrderTask extends AsyncTask<String, Void, String> {
        public FillOrderTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                //Get The List
                OrderItemListTemp = new ArrayList<OrderItem>();

                //Get The List
                ResultSet results = new SQLConnection(getActivity()).Fill(String.format(getResources().getString(R.string.sql_select_order), RepairOrderID));

                //Filter Through The Results
                while (results.next()) {
                    OrderItem o = new OrderItem();
                    o.Description = results.getString("Description");
                    o.Category = results.getString("Category");
                    o.Technician = results.getString("Technician");
                    o.LineItemID = results.getString("LineItemID");
                    o.ImageCount = results.getInt("ImageCount");
                    o.IsComplete = results.getBoolean("IsComplete");
                    o.ItemID = results.getString("ITEMID");
                    // All nine columns must exist in the result; otherwise the exception ends the
                    // read with the rows gathered so far.
                    o.indentLevel = results.getInt("INDENTLEVEL");

                    o.Type = results.getString("ItemType");

                    OrderItemListTemp.add(o);
                }
            } catch (Exception ex) {
                Log.d("", "");
            }

            return params[1];

        }

        //核心：请求处理结果
        @Override
        protected void onPostExecute(final String Result) {
            // OrderItemListTemp is replaced at the start of doInBackground, so the list is
            // published even after a partial read, holding the rows read before the error.
            if (OrderItemListTemp != null) {
                //Now Copy The Done List To The Read List
                OrderItemList = OrderItemListTemp;

                //Only proceed if the Activity is still listening...
                if (getActivity() != null) {
                    //Hide the ProgressBar
                    OrderProgressBar.setVisibility(android.view.View.GONE);

                    //Wire to the ListView
                    OrderItemAdapter riar = new OrderItemAdapter(getActivity(), R.layout.listview_item_order, OrderItemList.toArray(new OrderItem[OrderItemList.size()]));

                    //Set Our List
                    int index = OrderListView.getFirstVisiblePosition();
                    OrderListView.setAdapter(riar);
                    // The old first visible index is reapplied to the new adapter, e.g. index 12
                    // keeps row 12 at the top after a reload.
                    OrderListView.setSelection(index);
                    OrderListView.setItemsCanFocus(false);
                    OrderListView.setClickable(true);

                    OrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                            //Check Sizes
                            if (OrderItemList.size() - 1 >= position) {
                                //Bounds Checking
                                Bundle b = new Bundle();
                                b.putString("RepairOrderID", RepairOrderID);
                                b.putString("LineItemID", OrderItemList.get(position).LineItemID);
                                b.putBoolean("IsEditable", true);

                                String part_labor = OrderItemList.get(position).part_labor;

                                //Launch Smart Editor
                                Intent intent = new Intent(getActivity(), LineItemActivity.class);
                                intent.putExtras(b);
                                startActivity(intent);
                            }
                        }
                    });
                    OrderListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View v, final int SelectedItemPosition, long id) {

                            //Delete the Item?
                            AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(getActivity());

                            // set title
                            alertDialogBuilder1.setTitle("Delete Line Item");

                            // set dialog message
                            alertDialogBuilder1
                                    .setMessage("Are you sure you want to delete this line item?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The row is looked up when Yes is pressed, using the
                                            // position captured at the long press, in whatever
                                            // list OrderItemList holds then.
                                            String lineItemIdToDelete = OrderItemList.get(SelectedItemPosition).LineItemID;
                                            String endpoint = String.format("/api/v1/estimates/%1$s/line-items/%2$s", RepairOrderID, lineItemIdToDelete);

                                            WebRequestHelper w = new WebRequestHelper();
                                            w.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
                                                @Override
                                                public void onRequestComplete(String result) {
                                                    FillOrder();
                                                }
                                            });
                                            w.MakeRequestAsync(new NapaRequestParameters(getActivity(), endpoint, WebRequestHelper.RequestMethod.HttpDelete, null));
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                            // create alert dialog
                            AlertDialog alertDialog1 = alertDialogBuilder1.create();

                            // show it
                            alertDialog1.show();
                            // Returning true consumes the long press, so no ordinary item click
                            // follows it.
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Dispatches by view identity; any other view is ignored.
     */
    class EditTextClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //Check Box!
            if (v == OrderStatusEditText) SetStatus();
            else if (v == OrderSvcWriterEditText) SetServiceWriter();
            else if (v == OrderTechEditText) SetTech();
            else if (v == OrderPromisedEditText) SetPromised();
        }
    }

    /**
     * Reloads the item list on the serial executor whenever a canned job reports that it was
     * added.
     */
    class CannedJobAdded implements CannedJob.OnCannedJobAddedListener {
        @Override
        public void OnCannedJobAdded() {
            FillOrderDelayed();
        }
    }
}
