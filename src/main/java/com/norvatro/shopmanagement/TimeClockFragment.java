/*
 * Lists time clock entries that are in progress and reloads them every 10 seconds while the
 * fragment is active. onResume loads the list and starts a Handler loop that reposts itself every
 * 10000 ms until onStop clears isAutoRefresh. FillTimeClockTask reads the rows into WIPItem
 * objects on a background thread, then toggles the empty-state text, hides the spinner and creates
 * or refills the list adapter. Tapping a row either offers to delete time clock history for a
 * deleted work order, or runs OpenWorkOrderTask to check SM.Lock and, after confirmation when
 * locked, opens WorkOrderActivity with the row's IDs.
 */
package com.norvatro.shopmanagement;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;

import net.casper.data.model.CDataRowSet;

public class TimeClockFragment extends Fragment {
    private ListView list;
    private TextView StatusTextView;
    private WIPItem SelectedOrder;
    /**
     * isAutoRefresh both keeps the loop reposting and tells onResume whether a chain is already
     * running.
     */
    private boolean isAutoRefresh = false;
    Handler handler = new Handler();
    Runnable autoRefresh = new Runnable() {

        @Override
        public void run() {
            // Once onStop clears the flag, the next scheduled run neither reloads nor reposts, so
            // the chain ends; a later onResume starts a new one.
            if(isAutoRefresh) {
                fillTimeClockList();
                // The delay is measured from the end of each run, so reloads are about 10 s apart
                // regardless of how long the previous query took to be queued.
                handler.postDelayed(autoRefresh, 10000);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_timeclock, container, false);
        getActivity().setTitle("Time Clock");

        Typeface typeface = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(view, typeface);

        // Only the status text is captured here; the list and spinner are looked up through the
        // activity when the data arrives.
        StatusTextView = (TextView) view.findViewById(R.id.StatusTextView);



        return view;
    }

    @Override
    public void onResume() {
        // Every resume loads the list at once rather than waiting for the first 10 s tick.
        fillTimeClockList();
        // A new chain is posted only when the flag was false, i.e. on the first resume or after
        // onStop.
        if (!isAutoRefresh) handler.postDelayed(this.autoRefresh, 10000);
        isAutoRefresh = true;
        super.onResume();
    }

    @Override
    public void onStop(){
        super.onStop();
        // Clearing the flag stops the loop at its next run; the already-posted callback is not
        // removed.
        isAutoRefresh = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    private void fillTimeClockList() {
        FillTimeClockTask fillTimeClockTask = new FillTimeClockTask();
        // execute uses the default serial executor, so repeated refreshes queue one after another;
        // the string arguments are unused.
        fillTimeClockTask.execute(new String[]{"", ""});
    }

    private void CheckLockAndOpenWorkOrder(WIPItem wipItem){
        // SelectedOrder must be set before the task starts, since both OpenWorkOrderTask and
        // OpenWorkOrder read it.
        SelectedOrder = wipItem;
        OpenWorkOrderTask openWorkOrderTask = new OpenWorkOrderTask();
        openWorkOrderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", ""});
    }

    private void OpenWorkOrder() {
        if (SelectedOrder != null) {
            Bundle data = new Bundle();
            data.putString("RepairOrderID", SelectedOrder.RepairOrderID);
            data.putString("CustID", SelectedOrder.CustID);
            data.putString("VehicleID", SelectedOrder.VehicleID);
            data.putString("Customer", SelectedOrder.Customer);
            data.putString("Vehicle", SelectedOrder.Vehicle);
            data.putString("WorkOrder", SelectedOrder.WorkOrder);
            data.putString("Type", SelectedOrder.Type);
            // The extras passed are the row's IDs and display fields, read by WorkOrderActivity.
            Intent myintent = new Intent(getActivity(), WorkOrderActivity.class);
            myintent.putExtras(data);
            startActivity(myintent);
        }
    }

    private class OpenWorkOrderTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            // "" means no lock; a failed query also leaves "", so the order then opens without a
            // prompt.
            String computerName = "";
            try {

                SQLConnection sql = new SQLConnection(getActivity());
                ResultSet rs = sql.Fill(
                        "  SELECT ISNULL(ComputerName, '') AS ComputerName" +
                                " FROM SM.Lock WHERE RepairOrderID =  " + SelectedOrder.RepairOrderID
                );

                // Only the first lock row is read.
                if (rs.next()) {
                    computerName = rs.getString("ComputerName");
                }

            } catch (Exception ex) {
            }

            return computerName;
        }

        @Override
        protected void onPostExecute(String computerName) {
            // A non-empty computer name asks for confirmation; Yes opens the order, No just closes
            // the dialog.
            if (!computerName.equals("")){
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Locked Record");
                alertDialog.setMessage("This record is currently locked by another user, are you sure you want to proceed? (Not recommended)");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                OpenWorkOrder();
                                dialog.dismiss();
                            }
                        });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();

            } else {
                OpenWorkOrder();
            }

        }
    }

    public class FillTimeClockTask extends AsyncTask<String, Void, String> {

        /**
         * Replaced at the start of each doInBackground; onPostExecute and the click listener both
         * use this task's list.
         */
        ArrayList<WIPItem> timeClockList = new ArrayList<>();

        @Override
        protected String doInBackground(String... urls) {
            timeClockList = new ArrayList<>();
            try {

                SQLConnection sql = new SQLConnection(getActivity());

                ResultSet rs = sql.Fill(getResources().getString(R.string.sql_select_timeclocks_in_progress));

                while (rs.next()) {
                    WIPItem wipItem = new WIPItem();

                    wipItem.Customer = rs.getString("Customer");
                    wipItem.Vehicle = rs.getString("Vehicle");
                    wipItem.WorkOrder = rs.getString("WorkOrder");
                    wipItem.CustID = rs.getString("CustID");
                    wipItem.VehicleID = rs.getString("VehicleID");
                    wipItem.RepairOrderID = rs.getString("RepairOrderID");
                    wipItem.License = rs.getString("License");
                    wipItem.UnitNo = rs.getString("UnitNo");
                    wipItem.Status = rs.getString("Status");
                    wipItem.Promised = rs.getString("Promised");
                    wipItem.Scheduled = rs.getString("Scheduled");
                    wipItem.Type = rs.getString("Type");
                    wipItem.ImageUnique = rs.getString("ImageUnique");
                    wipItem.Technician = rs.getString("Technician");
                    wipItem.ClockInDate = rs.getDate("ClockIn");
                    wipItem.Description = rs.getString("Description");
                    // TotalHours is rounded to 3 decimal places half up, e.g. 1.23456 becomes
                    // 1.235 and 2.0005 becomes 2.001.
                    wipItem.TotalHours = rs.getBigDecimal("TotalHours").setScale(3, RoundingMode.HALF_UP);
                    timeClockList.add(wipItem);
                }

            } catch (Exception ex) {
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // When the fragment is no longer attached, getActivity is null and the UI update is
            // skipped.
            if (timeClockList != null && getActivity() != null) {

                // The status text appears only for an empty result and is hidden again as soon as
                // a load returns rows.
                if (timeClockList.size() == 0){
                    StatusTextView.setVisibility(View.VISIBLE);
                }else{
                    StatusTextView.setVisibility(View.GONE);
                }

                list = (ListView) getActivity().findViewById(R.id.TimeClockList);
                ProgressBar spinner = (ProgressBar) getActivity().findViewById(R.id.arProgressBar);
                spinner.setVisibility(View.GONE);

                // The first load creates the adapter; later loads refill the same adapter through
                // repopulateData instead of replacing it.
                if (list.getAdapter() == null) {
                    TimeClockItemAdapter itemAdapter = new TimeClockItemAdapter(getActivity(), R.layout.listview_item_timeclock, timeClockList.toArray(new WIPItem[timeClockList.size()]));
                    list.setAdapter(itemAdapter);
                } else {
                    TimeClockItemAdapter adapter = ((TimeClockItemAdapter) list.getAdapter());
                    adapter.repopulateData(timeClockList.toArray(new WIPItem[timeClockList.size()]));
                }


                list.setClickable(true);
                // The listener is set again on every load so it captures this task's list, which
                // matches the data just handed to the adapter.
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                        // Ignores a position beyond the current list, e.g. position 5 when the
                        // list holds 5 items (indexes 0 to 4).
                        if (timeClockList.size()-1 >= position) {

                            // A row whose Type is "DELETED" offers to delete its time clock
                            // history instead of opening the order.
                            if (timeClockList.get(position).Type.equals("DELETED")){
                                final String repairOrderID = timeClockList.get(position).RepairOrderID;
                                AlertDialog.Builder timeclockDialog = new AlertDialog.Builder(getActivity());
                                timeclockDialog.setTitle("Time Clock");
                                timeclockDialog.setMessage("This work order has been deleted, do you want to delete all time clock history for this order?");
                                timeclockDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        SQLHelper sqlHelper = new SQLHelper(getActivity());
                                        sqlHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
                                            @Override
                                            public void onQueryComplete(CDataRowSet results) {
                                                // After the delete query completes the list is
                                                // reloaded so the removed entries disappear.
                                                fillTimeClockList();
                                            }
                                        });
                                        String query = String.format(getString(R.string.sql_delete_timeclock_by_repairorder), repairOrderID);
                                        sqlHelper.execute(query);
                                    }
                                });
                                timeclockDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                timeclockDialog.show();

                            }else{

                                // Any other row goes through the lock check before opening.
                                CheckLockAndOpenWorkOrder(timeClockList.get(position));

                            }
                        }
                    }
                });
            }
        }
    }


}
