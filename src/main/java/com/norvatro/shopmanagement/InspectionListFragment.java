/*
 * Shows a list of inspections read from a SQL database, filtered by status and technician choices
 * saved in the "MySettings" shared preferences. FillInspection turns those preferences into
 * DisplayTech and TypesToDisplay, which FillInspectionTask reads on a background thread to build a
 * new item list; its onPostExecute publishes that list and binds an InspectionItemAdapter. Tapping
 * a row opens MPIActivity for a result, and long-pressing a row offers deletion. The options menu
 * loads technician names and then opens a dialog that rewrites the preferences and reloads.
 * onResume reloads the list unless MPIActivity has just returned OK, in which case
 * UpdateMPIHeaderTask runs first and reloads afterwards.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class InspectionListFragment extends Fragment {

    /**
     * Built in the background; onPostExecute copies it into InspectionItemList, so the list the
     * row listeners index changes only on the UI thread.
     */
    private List<InspectionItem> InspectionItemListTemp;
    private List<InspectionItem> InspectionItemList;
    private ListView list;
    /**
     * Set in onActivityResult, which runs before onResume, so that onResume skips exactly one
     * reload; onResume then clears it.
     */
    private Boolean HasActivityResult = false;
    /**
     * Technician filter, empty when "<All>" was chosen; FillInspectionTask passes it twice as
     * query parameters.
     */
    private String DisplayTech;
    /**
     * Quoted status list formatted into the select query; e.g. Waiting and Complete checked gives
     * " 'Waiting',  'Complete', '-1'".
     */
    private String TypesToDisplay;

    private ProgressBar InspectionProgressBar;

    private class MPITemplate {
        String MPIHeaderID = "";
        String ReportTitle = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_inspection, container, false);

        // Kept so ClearInspection can show the bar and FillInspectionTask can hide it once rows
        // are bound.
        InspectionProgressBar = (ProgressBar)v.findViewById(R.id.InspectionProgressBar);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume()
    {
        if (!HasActivityResult)
            FillInspection();
        else
            HasActivityResult = false;
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.inspectionlist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_display) {
            // The technician names are fetched off the UI thread on the thread pool, so this can
            // run alongside a list load; the dialog opens from onPostExecute.
            new LoadDisplayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Reuses the current TypesToDisplay and DisplayTech without rereading preferences, and starts
     * the task with execute() rather than the thread pool.
     */
    private void FillInspectionDelayed()
    {
        new FillInspectionTask().execute("", "");
    }

    private void FillInspection() {

            SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);

            DisplayTech = settings.getString("InspectionDisplayTechnician", "<All>");
            // "<All>" is what the options dialog stores for no filter; the query side expects an
            // empty string instead.
            if (DisplayTech.equals("<All>"))
                DisplayTech = "";
            boolean DisplayWaitingIsChecked = settings.getBoolean("InspectionDisplayWaiting", true);
            boolean DisplayInProgressIsChecked = settings.getBoolean("InspectionDisplayInProgress", true);
            boolean DisplayCompleteIsChecked = settings.getBoolean("InspectionDisplayComplete", true);

            /*Get the display options and create a list of all options you want to show.
            * The -1 handles the trailing comma*/
            TypesToDisplay = "";
            // With no box checked, all three statuses are shown instead of an empty list.
            if (!DisplayWaitingIsChecked && !DisplayInProgressIsChecked && !DisplayCompleteIsChecked)
            {
                TypesToDisplay = "'Waiting', 'In Progress', 'Complete'";
            }
            else {
                if (DisplayWaitingIsChecked)
                    TypesToDisplay += " 'Waiting', ";
                if (DisplayInProgressIsChecked)
                    TypesToDisplay += " 'In Progress', ";
                if (DisplayCompleteIsChecked)
                    TypesToDisplay += " 'Complete', ";
                // '-1' follows the trailing comma left by the last appended status; e.g. only In
                // Progress gives " 'In Progress', '-1'".
                TypesToDisplay += "'-1'";
            }

            // Both filter fields are assigned before the task starts because doInBackground reads
            // them from its own thread.
            new FillInspectionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");

    }


    /**
     * Request code 1 here is the one onActivityResult checks before updating the header.
     */
    public void LoadMPIActivity(String SelectedInspectionID, String VehicleID, String RepairOrderID ) {
        Bundle bundle = new Bundle();

        bundle.putString("MPIID", SelectedInspectionID);
        bundle.putString("VehicleID", VehicleID);
        bundle.putString("RepairOrderID", RepairOrderID);
        Intent intent = new Intent(getActivity(), MPIActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or result leaves HasActivityResult false, so onResume reloads as
        // usual.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                HasActivityResult = true;
                String SelectedMPIID = data.getStringExtra("MPIID");
                new UpdateMPIHeaderTask().execute(SelectedMPIID, "");
            }
        }
    }

    /**
     * Formats the returned MPIID into sql_update_mpi_header and executes it; exceptions are caught
     * and dropped, so onPostExecute reloads the list whether or not the update ran.
     */
    private class UpdateMPIHeaderTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                SQLConnection conn = new SQLConnection(getActivity());
                String query = String.format(getActivity().getResources().getString(R.string.sql_update_mpi_header), params[0]);
                conn.Execute(query);
            } catch (Exception e) {

            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            FillInspectionDelayed();
        }
    }

    /**
     * Builds the options dialog; the technician field is filled from a picker list rather than by
     * typing a free search.
     */
    private void ShowDisplayOptions(final ArrayList<String> TechnicianList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.activity_inspection_display_options, null);
        Utilities.applyFonts(layout, Typeface.createFromAsset( getActivity().getAssets(), "fonts/roboto-light.ttf"));
        builder.setView(layout);

        final CheckBox WaitingCheckBox = (CheckBox)layout.findViewById(R.id.WaitingCheckBox);
        final CheckBox InProgressCheckBox = (CheckBox)layout.findViewById(R.id.InProgressCheckBox);
        final CheckBox CompleteCheckBox = (CheckBox)layout.findViewById(R.id.CompleteCheckBox);

        final EditText TechnicianEditText = (EditText)layout.findViewById(R.id.TechnicianEditText);
        // Tapping the technician field opens a second dialog listing TechnicianList, and the
        // chosen name is copied into the field.
        TechnicianEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(TechnicianList.toArray(new String[TechnicianList.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                TechnicianEditText.setText(TechnicianList.get(which));
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton("Cancel", null);
                builder.setTitle("Technician");
                builder.show();
            }
        });

        // commit() writes synchronously, so FillInspection reads the new values straight away;
        // ClearInspection first empties the list and shows the progress bar until the reload binds
        // again.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("InspectionDisplayWaiting", WaitingCheckBox.isChecked());
                editor.putBoolean("InspectionDisplayInProgress", InProgressCheckBox.isChecked());
                editor.putBoolean("InspectionDisplayComplete", CompleteCheckBox.isChecked());
                editor.putString("InspectionDisplayTechnician", TechnicianEditText.getText().toString());
                editor.commit();
                ClearInspection();
                FillInspection();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();

        // Controls start from the saved preferences with the same defaults FillInspection uses:
        // every status checked and technician "<All>".
        SharedPreferences settings = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
        boolean DisplayWaitingIsChecked = settings.getBoolean("InspectionDisplayWaiting", true);
        WaitingCheckBox.setChecked(DisplayWaitingIsChecked);
        boolean DisplayInProgressIsChecked = settings.getBoolean("InspectionDisplayInProgress", true);
        InProgressCheckBox.setChecked(DisplayInProgressIsChecked);
        boolean DisplayCompleteIsChecked = settings.getBoolean("InspectionDisplayComplete", true);
        CompleteCheckBox.setChecked(DisplayCompleteIsChecked);
        TechnicianEditText.setText(settings.getString("InspectionDisplayTechnician", "<All>"));

        dialog.show();
    }

    private class LoadDisplayTask extends AsyncTask<String, Void, String> {

        ArrayList<String> TechnicianList;

        protected String doInBackground(String... params) {

            try {
                // "<All>" is always first, so the picker offers it even when the technician query
                // fails.
                TechnicianList = new ArrayList<>();
                ResultSet rs;
                TechnicianList.add("<All>");
                SQLConnection connection = new SQLConnection(getActivity());
                String query = getActivity().getResources().getString(R.string.sql_select_technicians);
                rs = connection.Fill(query);
                while (rs.next()) {
                    TechnicianList.add(rs.getString("Technician"));
                }

            } catch (Exception ex) {

            }

            return "";
        }

        protected void onPostExecute(String output) {

            // The dialog is skipped once the fragment has no activity; after a failed query the
            // list may still hold "<All>" alone and is shown.
            if (getActivity() == null || TechnicianList == null)
                return;

            ShowDisplayOptions(TechnicianList);

        }
    }

    private class FillInspectionTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            try {
                // A new list each run; if reading stops on an exception, the rows read so far are
                // still published.
                InspectionItemListTemp = new ArrayList<>();
                SQLConnection connection = new SQLConnection(getActivity());
                // TypesToDisplay is spliced into the query text, while DisplayTech goes in twice
                // as parameters to Fill.
                String query = String.format(getResources().getString(R.string.sql_select_mpi_list), TypesToDisplay);

                ResultSet rs = connection.Fill(query, DisplayTech, DisplayTech);

                while (rs.next()) {
                    InspectionItem item = new InspectionItem();
                    item.MPIID = rs.getString("MPIID");
                    item.InspectionDate = rs.getString("DateTimeStamp");
                    item.GreenTotal = rs.getInt("GreenTotal");
                    item.YellowTotal = rs.getInt("YellowTotal");
                    item.RedTotal = rs.getInt("RedTotal");
                    item.NoneTotal = rs.getInt("NoneTotal");
                    item.Technician = rs.getString("Technician");
                    item.ReportTitle = rs.getString("ReportTitle");
                    item.InspectionStatus = rs.getString("InspectionStatus");
                    item.VehicleID = rs.getString("VehicleID");
                    item.Vehicle = rs.getString("Vehicle");
                    item.Customer = rs.getString("Customer");
                    item.RepairOrderID = rs.getString("RepairOrderID");
                    InspectionItemListTemp.add(item);
                }
            } catch (Exception ex) {
                Log.d("", "");
            }
            return params[1];
        }

        @Override
        protected void onPostExecute(String output) {
            // The published list is replaced before the activity check, so a detached fragment
            // still keeps the latest data.
            if (InspectionItemListTemp == null)
                return;

            InspectionItemList = InspectionItemListTemp;

            if (getActivity() == null)
                return;

            final InspectionItemAdapter adapter = new InspectionItemAdapter(getActivity(), R.layout.listview_item_inspection, InspectionItemList.toArray(new InspectionItem[InspectionItemList.size()]));

            // The ListView is looked up in the activity's view tree; if it is absent the progress
            // bar stays visible and nothing is bound.
            list = (ListView) getActivity().findViewById(R.id.InspectionList);

            if (list == null)
                return;

            InspectionProgressBar.setVisibility(View.GONE);
            list.setAdapter(adapter);

            list.setItemsCanFocus(false);
            list.setClickable(true);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Ignores positions past the end of InspectionItemList, e.g. a click on any
                    // extra row beyond the items.
                    if (InspectionItemList.size() - 1 >= position)
                        LoadMPIActivity(InspectionItemList.get(position).MPIID, InspectionItemList.get(position).VehicleID, InspectionItemList.get(position).RepairOrderID);
                }
            });

            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {


                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int SelectedItemPosition, long id) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Delete Inspection");
                    builder.setMessage("Are you sure you want to delete this inspection?");

                    builder.setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    SQLConnection connection = new SQLConnection(getActivity());
                                    // The MPIID is read when Yes is tapped; the delete goes to
                                    // ExecuteAsyncDelayed and a reload with the current filters is
                                    // started right after it.
                                    String query = String.format(getResources().getString(R.string.sql_delete_mpi), InspectionItemList.get(SelectedItemPosition).MPIID);
                                    connection.ExecuteAsyncDelayed(query);
                                    FillInspectionDelayed();
                                    dialog.dismiss();
                                }
                            });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();

                    // Returning true consumes the long press, so the item click listener does not
                    // also open the inspection.
                    return true;
                }
            });

        }


    }

    /**
     * Requires the fragment's ListView to be in the activity; the adapter is cleared and the
     * progress bar shown until FillInspectionTask binds a new adapter.
     */
    private void ClearInspection() {

        list = (ListView) getActivity().findViewById(R.id.InspectionList);
        InspectionProgressBar.setVisibility(View.VISIBLE);
        list.setAdapter(null);

    }
}
