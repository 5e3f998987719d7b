/*
 * Shows the appointments for one selected day and handles what happens when one is tapped. The day
 * lives in Calendar c, and every date change goes through UpdateDateDisplay. That method disables
 * the date buttons, relabels the date button and starts FillScheduleTask, whose onPostExecute
 * rebinds the list and re-enables the buttons. Tapping an item either opens its work order or,
 * when its RepairOrderID is "0", runs a chain of asynchronous steps. The chain fetches the next
 * work order number, creates an estimate over HTTP, links it to the appointment, optionally picks
 * or creates a vehicle, and then opens the order. Each step is started from the previous one's
 * completion callback, which fixes their order.
 */
package com.norvatro.shopmanagement;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.norvatro.shopmanagement.Model.AppointmentBody;
import com.norvatro.shopmanagement.Model.EstimateBody;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.casper.data.model.CDataRowSet;

public class ScheduleFragment extends Fragment {

    /**
     * The selected day. It survives recreation through the SelectedDate entry in the saved state.
     */
    Calendar c;
    Button ScheduleDateButton;
    ImageButton ScheduleDateBackButton;
    ImageButton ScheduleDateForwardButton;

    /**
     * ScheduleItemList backs the list view and its click handler. ScheduleItemListTemp is filled
     * by the background task and swapped in only on the main thread in onPostExecute.
     */
    List<ScheduleItem> ScheduleItemList;
    List<ScheduleItem> ScheduleItemListTemp;

    ScheduleItem SelectedSchedItem;

    /**
     * Parallel lists for the vehicle picker: VehicleDescList supplies the dialog rows, and the
     * same index selects the Vehicle in VehicleList.
     */
    private ArrayList<Vehicle> VehicleList;
    private ArrayList<String> VehicleDescList;

    /**
     * Cleared each time the picker opens and set by mDateSetListener, so only the first onDateSet
     * after opening changes the date.
     */
    boolean isDateSet = false;

    public ScheduleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_schedule, container, false);
        Utilities.applyFonts(rootView, Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-light.ttf"));

        //---- Restore saved instance state
        if (savedInstanceState != null){
            c = (Calendar) savedInstanceState.getSerializable("SelectedDate");
        }

        // Covers both a fresh start and saved state that holds no date.
        if(c == null) {
            c = Calendar.getInstance();
        }

        ScheduleDateButton = (Button)rootView.findViewById(R.id.ScheduleDateButton);
        ScheduleDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isDateSet = false;
                DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), R.style.DatePickerDialogCustom, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                mDatePicker.show();
            }
        });

        ScheduleDateBackButton = (ImageButton)rootView.findViewById(R.id.ScheduleDateBackButton);
        ScheduleDateBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Calendar.add carries across month and year boundaries, so stepping back from the
                // first of a month lands on the last day of the previous month.
                c.add(Calendar.DAY_OF_MONTH, -1);
                UpdateDateDisplay();
            }
        });

        ScheduleDateForwardButton = (ImageButton)rootView.findViewById(R.id.ScheduleDateForwardButton);
        ScheduleDateForwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                c.add(Calendar.DAY_OF_MONTH, 1);
                UpdateDateDisplay();
            }
        });


        // Loads the schedule for c immediately. This must come after the three buttons are found,
        // because UpdateDateDisplay disables them.
        UpdateDateDisplay();

        getActivity().setTitle("Schedule");
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a Serializable Calendar. onCreateView and onActivityCreated both read it back
        // under the same key.
        outState.putSerializable("SelectedDate", c);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            //Restore the fragment's state here
            c = (Calendar) savedInstanceState.getSerializable("SelectedDate");
        }
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {

                    if(isDateSet == false) {
                        isDateSet = true;
                        // monthOfYear is zero-based like Calendar.MONTH, so it is passed through
                        // unchanged.
                        c.set(year, monthOfYear, dayOfMonth);

                        UpdateDateDisplay();
                    }
                }
            };

    private void UpdateDateDisplay()
    {
        // The buttons stay disabled until FillScheduleTask re-enables them, so the date cannot
        // change while a load is running.
        ButtonsSetEnabled(false);
        UpdateDateButton();
        FillSchedule();
    }

    private void UpdateDateButton()
    {
        // Locale.US fixes the short English weekday name, such as Mon, regardless of device
        // language.
        String Day = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);

        ScheduleDateButton.setText(Day + " " + GetDateText());
    }

    private String GetDateText()
    {
        // Calendar.MONTH is zero-based, hence the + 1. There is no zero padding, so month index 2
        // and day 5 give "3/5/" followed by the year. The same text is used in the label and in
        // the schedule query.
        return (String.valueOf(c.get(Calendar.MONTH) + 1) + "/" + String.valueOf(c.get(Calendar.DAY_OF_MONTH)) + "/" + String.valueOf(c.get(Calendar.YEAR)));
    }

    private void FillSchedule()
    {
        FillScheduleTask vTask = new FillScheduleTask();
        // doInBackground returns the second argument on success. onPostExecute treats a null
        // result as failure, so this argument must be non-null.
        vTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    private void ButtonsSetEnabled(boolean val)
    {
        ScheduleDateButton.setEnabled(val);
        ScheduleDateBackButton.setEnabled(val);
        ScheduleDateForwardButton.setEnabled(val);
    }

    private class FillScheduleTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            ResultSet results;

            try
            {
                // Reset on the background thread before querying. If the query fails midway, the
                // rows read so far remain and are still bound.
                ScheduleItemListTemp = new ArrayList<ScheduleItem>();

                SQLConnection sqlConnection = new SQLConnection(getActivity());
                // sql_select_schedule is a format string; its placeholder receives the text from
                // GetDateText.
                results = sqlConnection.Fill(String.format(getResources().getString(R.string.sql_select_schedule), GetDateText()));

                while (results.next())
                {
                    ScheduleItem item = new ScheduleItem();

                    item.AppointmentID = results.getString("AppointmentID");
                    item.RepairOrderID = results.getString("RepairOrderID");
                    item.CustID = results.getString("CustID");
                    item.CustomerName = results.getString("CustomerName");
                    item.Category = results.getString("Category");
                    item.ScheduleDate = results.getDate("ScheduleDate");
                    item.ScheduleTime = results.getString("ScheduleTime");
                    item.ScheduledHours = results.getString("ScheduledHours");
                    item.Note = results.getString("Notes");
                    item.Phase = results.getString("Phase");
                    item.VehicleID = results.getString("VehicleID");
                    item.YMM = results.getString("YMM");

                    ScheduleItemListTemp.add(item);
                }
            }
            catch (Exception ex)
            {
                Log.d("", "");
                // A null return makes onPostExecute show the error toast.
                return null;
            }

            return params[1];
        }

        @Override
        protected void onPostExecute(String result) {
            ListView ItemList;

            // getActivity returns null once the fragment is detached, and the task may finish
            // after that point.
            if (result == null && getActivity() != null)
            {
                Toast.makeText(getActivity(), "There was a problem loading the schedule... ", Toast.LENGTH_LONG).show();
            }

            if (ScheduleItemListTemp != null)
            {
                ScheduleItemList = ScheduleItemListTemp;

                if (getActivity() != null)
                {
                    ScheduleItemAdapter adapter = new ScheduleItemAdapter(getActivity(), R.layout.listview_item_schedule, ScheduleItemList.toArray(new ScheduleItem[ScheduleItemList.size()]));

                    ItemList = (ListView)getActivity().findViewById(R.id.ScheduleListView);
                    if(ItemList != null) {
                        ItemList.setAdapter(adapter);
                        ItemList.setItemsCanFocus(false);
                        ItemList.setClickable(true);
                        ItemList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            public void onItemClick(AdapterView<?> parent, View container, int position, long id){
                                // The click handler reads the ScheduleItemList field at click
                                // time, not the adapter's array, so the position is bounds-checked
                                // first.
                                if(ScheduleItemList.size() - 1 >= position)
                                {
                                    scheduleListClick(ScheduleItemList.get(position));
                                }
                            }
                        });
                    }

                    // Reached only with an attached activity and a non-null list; otherwise the
                    // date buttons stay disabled.
                    ButtonsSetEnabled(true);
                }
            }
        }

        private void scheduleListClick(final ScheduleItem Item)
        {
            // A RepairOrderID of "0" gets the conversion prompt. Any other item opens its order
            // directly unless its VehicleID is "1".
            if(Item.RepairOrderID.equals("0"))
            {
                AlertDialog.Builder alertDialogBuilder =  new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("Appointment");
                alertDialogBuilder.setMessage("Do you want to convert this appointment to an estimate?");
                alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        convertAppointmentToEstimate(Item);
                    }
                });
                alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });

                //THE CONFIGURED AlertDialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            else
            {
                if(!Item.VehicleID.equals("1"))
                {
                    openOrder(Item);
                }
            }
        }
    }

    /**
     * The fill below fetches nextWoNumber. Its callback POSTs the estimate to the estimates
     * endpoint, and the POST callback PUTs WoId and WoNumber to the appointment before
     * afterConversion continues.
     */
    private void convertAppointmentToEstimate(final ScheduleItem scheduleItem)
    {
        String query = getString(R.string.sql_resolve_next_wonumber);

        SQLHelper sqlHelper = new SQLHelper(getActivity());
        sqlHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
            @Override
            public void onQueryComplete(CDataRowSet results) {
                // results is null when the fill failed, so next() throws and the catch shows the
                // toast.
                try {
                    // create the estimate
                    if(results.next()) {
                        final EstimateBody estimate = new EstimateBody();

                        // try to get setting. if not exist, exception caught
                        SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
                        estimate.ShopId = Integer.valueOf(settings.getString("LocationID", ""));
                        estimate.WoNumber = results.getInt("nextWoNumber");
                        // These parse the schedule row's string IDs; a non-numeric value also ends
                        // in the catch's toast.
                        estimate.VehicleId = Integer.valueOf(scheduleItem.VehicleID);
                        estimate.AppointmentId = Integer.valueOf(scheduleItem.AppointmentID);
                        estimate.CustomerId = Integer.valueOf(scheduleItem.CustID);

                        // Changed only on the in-memory item; openOrder later passes it on as
                        // Type.
                        scheduleItem.Phase = "EST";

                        // create the estimate first
                        final WebRequestHelper webRequestHelper = new WebRequestHelper();
                        webRequestHelper.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
                            @Override
                            public void onRequestComplete(String result) {
                                // The response body is used as the new estimate's ID, both for
                                // RepairOrderID and as WoId.
                                if (result != null && !result.isEmpty()) {
                                    // successfully created estimate; update the appointment to link the estimate to appointment
                                    scheduleItem.RepairOrderID = result;
                                    AppointmentBody body = new AppointmentBody();
                                    body.WoId = Integer.valueOf(result);
                                    body.WoNumber = estimate.WoNumber;

                                    WebRequestHelper helper = new WebRequestHelper();
                                    helper.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
                                        @Override
                                        public void onRequestComplete(String result) {
                                            // Continues regardless of what the PUT returns.
                                            afterConversion(scheduleItem);
                                        }
                                    });
                                    // make request
                                    NapaRequestParameters params = new NapaRequestParameters(getActivity(), "/api/v1/appointments/" + scheduleItem.AppointmentID, WebRequestHelper.RequestMethod.HttpPut, body);
                                    helper.MakeRequestAsync(params);
                                } else {
                                    Toast.makeText(getActivity(), "There was a problem converting this appointment to an estimate... ", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        // make request
                        NapaRequestParameters params = new NapaRequestParameters(getActivity(), "/api/v1/estimates", WebRequestHelper.RequestMethod.HttpPost, estimate);
                        webRequestHelper.MakeRequestAsync(params);
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "There was a problem converting this appointment to an estimate... ", Toast.LENGTH_LONG).show();
                }
            }
        });
        sqlHelper.fill(query);
    }

    private void afterConversion(final ScheduleItem scheduleItem)
    {
        // An item whose VehicleID is "1" goes through promptVehicle before its order opens.
        if(scheduleItem.VehicleID.equals("1"))
        {
            promptVehicle(scheduleItem);
        }
        else
        {
            openOrder(scheduleItem);
        }
    }

    /**
     * One picker row: Description is shown, and VehicleID is stored back on the appointment.
     */
    private class Vehicle
    {
        String Description;
        String VehicleID;
    }

    private void promptVehicle(final ScheduleItem scheduleItem)
    {
        String query = String.format(getString(R.string.sql_select_vehicles_by_customer), scheduleItem.CustID);

        SQLHelper sqlHelper = new SQLHelper(getActivity());
        sqlHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
            @Override
            public void onQueryComplete(CDataRowSet results) {
                Vehicle vehicle;
                VehicleList = new ArrayList<Vehicle>();
                VehicleDescList = new ArrayList<String>();

                // Index 0 is always the <New Vehicle> entry with ID "-1", so the dialog's which
                // index maps straight into VehicleList.
                vehicle = new Vehicle();
                vehicle.Description = "<New Vehicle>";
                vehicle.VehicleID = "-1";

                VehicleList.add(vehicle);
                VehicleDescList.add(vehicle.Description);

                // A null row set or a read error leaves only the rows read so far, possibly just
                // the <New Vehicle> entry.
                try {
                    while (results.next()) {
                        vehicle = new Vehicle();
                        vehicle.Description = results.getString("Description");
                        vehicle.VehicleID = results.getString("VehicleID");

                        VehicleList.add(vehicle);
                        VehicleDescList.add(vehicle.Description);
                    }
                } catch (Exception ex) {

                }

                // With no existing vehicles the dialog is skipped and a vehicle is inserted
                // straight away.
                if (VehicleList.size() > 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(VehicleDescList.toArray(new String[VehicleDescList.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Vehicle vehSelected = VehicleList.get(which);
                            if (vehSelected.VehicleID.equals("-1")) {//add new
                                addNewVehicle(scheduleItem);
                            } else {
                                scheduleItem.VehicleID = vehSelected.VehicleID;
                                scheduleItem.YMM = vehSelected.Description;
                                updateAppointmentVehicle(scheduleItem);
                            }
                            dialog.dismiss();
                        }
                    });
                    // Cancel leaves the appointment and the item unchanged and opens nothing.
                    builder.setNegativeButton("Cancel", null);
                    builder.setTitle("Select Vehicle");
                    builder.show();
                } else {
                    addNewVehicle(scheduleItem);
                }
            }
        });

        sqlHelper.fill(query);
    }

    private void updateAppointmentVehicle(final ScheduleItem scheduleItem)
    {
        // An empty VehicleID shows the new-vehicle error toast instead of running the update.
        if(!scheduleItem.VehicleID.equals(""))
        {
            String query = String.format(getString(R.string.sql_update_appointment_vehicle), scheduleItem.AppointmentID, scheduleItem.VehicleID);

            SQLHelper sqlHelper = new SQLHelper(getActivity());
            sqlHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
                @Override
                public void onQueryComplete(CDataRowSet results) {
                    // Runs only when the update reports success, because SQLHelper skips the
                    // callback otherwise.
                    openOrder(scheduleItem);
                }
            });
            sqlHelper.execute(query);
        }
        else
        {
            Toast.makeText(getActivity(), "There was a problem creating a new vehicle... ", Toast.LENGTH_LONG).show();
        }
    }

    private void addNewVehicle(final ScheduleItem scheduleItem)
    {
        // The insert's result is read as a row holding the new VehicleID.
        String query = String.format(getString(R.string.sql_insert_vehicle), scheduleItem.CustID);

        SQLHelper sqlHelper = new SQLHelper(getActivity());
        sqlHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
            @Override
            public void onQueryComplete(CDataRowSet results) {
                try {
                    // With no row, or on an exception, VehicleID and YMM keep their previous
                    // values.
                    if(results.next()) {
                        scheduleItem.VehicleID = results.getString("VehicleID");
                        scheduleItem.YMM = "NEW VEHICLE";
                    }
                } catch (Exception e) {
                }

                updateAppointmentVehicle(scheduleItem);// after vehicle was added, need to update appointment
            }
        });
        sqlHelper.fill(query);
    }

    private void openOrder(ScheduleItem Item)
    {
        // Items whose RepairOrderID is empty or "0" do nothing here.
        if(!Item.RepairOrderID.equals("") && !Item.RepairOrderID.equals("0"))
        {
            Bundle args = new Bundle();
            args.putString("RepairOrderID", Item.RepairOrderID);
            args.putString("CustID", Item.CustID);
            args.putString("VehicleID", Item.VehicleID);
            args.putString("Customer", Item.CustomerName);
            args.putString("Vehicle", Item.YMM);
            // RepairOrderID is sent under both the RepairOrderID and WorkOrder keys.
            args.putString("WorkOrder", Item.RepairOrderID);
            args.putString("Type", Item.Phase);

            // Starts a reload before launching the work order screen, so the list reflects changes
            // such as a conversion.
            FillSchedule();

            Intent intentWorkOrderActivity = new Intent(getActivity(), WorkOrderActivity.class);
            intentWorkOrderActivity.putExtras(args);
            startActivity(intentWorkOrderActivity);
        }
    }
}
