/*
 * Shows one vehicle's inspection history and handles creating a new inspection for a repair order,
 * using the repair order, customer and vehicle ids read from the host activity's intent. Each
 * database or web call runs in an AsyncTask, and that task's onPostExecute either updates the UI
 * or starts the next step. Adding an inspection runs as a chain: check the odometer and load
 * settings and templates, ask for the odometer if it is missing, pick a template, optionally
 * confirm labor lines, insert, then open the inspection screen with request code 99. When that
 * screen returns OK, the header is updated, the list is reloaded and the record lock is checked
 * again.
 */
package com.norvatro.shopmanagement;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import android.widget.Toast;

import com.norvatro.shopmanagement.Model.OdometerModel;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.casper.data.model.CDataRowSet;

public class InspectionFragment extends Fragment
{
    /**
     * These ids are read from the host activity's intent extras in onCreateView, and every query
     * and request in this fragment is formatted with them, so they must be set before any task
     * runs.
     */
    private String                      CustID;
    private String                      RepairOrderID;
    private String                      VehicleID;
    private ProgressBar                 InspectionProgressBar;
    /**
     * FillInspectionTask builds the temp list on a background thread and assigns it to
     * InspectionItemList only on the UI thread, so the click handlers never read a list that is
     * still being filled.
     */
    private List<InspectionItem>        InspectionItemList;
    private List<InspectionItem>        InspectionItemListTemp;
    private ListView                    inspectionListView;
    /**
     * Set when the inspection screen returns OK. It tells the next onResume to skip its reload,
     * because UpdateMPIHeaderTask already reloads the list after the header update.
     */
    private Boolean                     HasActivityResult = false;
    /**
     * Filled at most once per successful load by the verify task. MPITemplateDescriptionList holds
     * the titles in the same order, so a picker index selects the matching template.
     */
    private List<MPITemplate>           MPITemplateList                 = new ArrayList<MPITemplate>();
    private List<String>                MPITemplateDescriptionList      = new ArrayList<String>();
    private boolean                     IsEnhancedMultiPoint            = false;

    /**
     * Written by the verify task in the background and read in its onPostExecute, where the
     * odometer prompt takes priority over choosing a template.
     */
    private boolean                     IsOdometerNeeded                = false;
    private boolean                     IsLaborPromptNeeded             = false;
    /**
     * The default "2" makes AddInspection ask the user. Any other value loaded from shared
     * settings is passed to the insert unchanged; for example, a stored "1" skips the dialog and
     * sends "1".
     */
    private String                      LaborToInspectionChoice         = "2";
    private String                      SureTrackToInspectionChoice     = "2";
    /**
     * These defaults stay in effect when the matching shared setting key is absent; otherwise the
     * verify task overwrites them.
     */
    private String                      SureTrackGroupTitle             = "Common Concerns With Your Vehicle Model";
    private int                         SureTrackCount                  = 10;

    public InspectionFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_inspection, container, false);

        // getExtras() is used without a null check, so the host activity must be started with
        // these extras.
        Bundle b = getActivity().getIntent().getExtras();
        RepairOrderID = b.getString("RepairOrderID");
        CustID = b.getString("CustID");
        VehicleID = b.getString("VehicleID");
        InspectionProgressBar = (ProgressBar) rootView.findViewById(R.id.InspectionProgressBar);
        inspectionListView = (ListView) this.getActivity().findViewById(R.id.InspectionList);

        return rootView;
    }

    @Override
    public void onResume()
    {
        // Android calls onActivityResult before onResume. When the flag is set, this reload is
        // skipped and the flag is cleared; in every other case the history list is reloaded on
        // resume.
        if(HasActivityResult == false)
        {
            FillInspection();
        }
        else
        {
            HasActivityResult = false;
        }

        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Add this line in order for this fragment to handle menu events.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.inspection, menu);
        return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The selected action's work is only started here, and the superclass result is returned
        // either way.
        switch (id)
        {
            case R.id.action_add_inspection:
                VerifyRequirementsAndAddInspection();
                break;
            case R.id.action_report_card:
                showReportCard();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Clearing the flag here means a fragment that has been stopped reloads its list on the
        // next resume, even if a result had been flagged before.
        HasActivityResult = false;
    }

    private void FillInspection()
    {
        // The thread-pool executor lets this first load run alongside other pool tasks, such as
        // the verify task.
        FillInspectionTask t = new FillInspectionTask();
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    /**
     * Runs the same load as FillInspection but through execute(), which queues it on AsyncTask's
     * serial executor. It is used after a delete and after a header update.
     */
    private void FillInspectionDelayed()
    {
        FillInspectionTask t = new FillInspectionTask();
        t.execute("", "");
    }

    /**
     * Opens the inspection screen for one inspection with request code 99, which onActivityResult
     * matches. It then removes this repair order's record lock; RecordLockTask takes the lock
     * again once the screen returns OK.
     */
    public void LoadMPIActivity(String mpiID)
    {
        Bundle b = new Bundle();
        b.putString("MPIID", mpiID);
        b.putString("VehicleID", this.VehicleID);
        b.putString("RepairOrderID", this.RepairOrderID);
        Intent intent = new Intent(this.getActivity(), MPIActivity.class);
        intent.putExtras(b);
        getActivity().startActivityForResult(intent, 99);

        RecordLock recordLock = new RecordLock(getActivity());
        recordLock.delete(RepairOrderID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only an OK result from request 99 is handled. The returned MPIID drives the header
        // update, and the list is reloaded when that update completes.
        if (requestCode == 99)
        {
            if(resultCode == getActivity().RESULT_OK)
            {
                HasActivityResult = true;

                String mpiID = data.getStringExtra("MPIID");
                UpdateMPIHeaderTask t = new UpdateMPIHeaderTask();
                t.execute(mpiID, "");

                checkRecordLock();
            }
        }
    }

    /**
     * Runs the lock check on a pool thread. RecordLockTask then either closes the activity or adds
     * the lock back.
     */
    private void checkRecordLock()
    {
        RecordLockTask recordLockTask = new RecordLockTask();
        recordLockTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
    }

    /**
     * Starts the add-inspection chain. The verify task decides whether to ask for the odometer,
     * offer templates, or show the upgrade message.
     */
    private void VerifyRequirementsAndAddInspection()
    {
        VerifyRequirementsAndAddInspectionTask t = new VerifyRequirementsAndAddInspectionTask();
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");

    }

    /**
     * Asks about enhancements with a single checkbox when either the labor setting or the
     * SureTrack setting is "2". Yes passes the checkbox state as the labor flag, No passes "0" for
     * both values, and in the other case both settings are passed unchanged. The task's query
     * reads only its first two parameters.
     */
    private void AddInspection2(final String MPIHeaderID)
    {
        final AddInspectionTask t = new AddInspectionTask();

        if(LaborToInspectionChoice.equals("2") || SureTrackToInspectionChoice.equals("2"))
        {
            final ArrayList myList = new ArrayList();
            myList.add("Work Order Labor Lines");

            AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());

            // Holds one flag per checkbox, indexed like myList. The box starts checked unless the
            // labor setting is "0", and the listener keeps the flags in step with the dialog so
            // the Yes handler reads the final choice.
            final boolean[] multiSelect = new boolean[(myList.size())];

            if(LaborToInspectionChoice.equals("0"))
                multiSelect[0] = false;
            else
                multiSelect[0] = true;

            builder.setMultiChoiceItems((CharSequence[])myList.toArray(new String[myList.size()]), multiSelect,
                    new DialogInterface.OnMultiChoiceClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked)
                        {
                            multiSelect[which] = isChecked;
                        }
                    }
            );
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MPIHeaderID, Utilities.BooleanToString(multiSelect[0]), "");
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MPIHeaderID, String.valueOf(0), String.valueOf(0));
                }
            });
            builder.setTitle("Do you want to add the following enhancements to the inspection?");
            builder.show();
        }
        else
        {
            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MPIHeaderID, LaborToInspectionChoice, SureTrackToInspectionChoice);
        }
    }

    /**
     * Creates an inspection from the chosen template. With the labor setting "2" the user is
     * asked: Yes passes "1" and No passes "0". A single task instance is shared by both buttons,
     * which works because the dialog closes after one button and an AsyncTask can run only once.
     */
    private void AddInspection(final String MPIHeaderID)
    {
        final AddInspectionTask t = new AddInspectionTask();

        if(LaborToInspectionChoice.equals("2"))
        {
            AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
            builder.setTitle("Inspection");
            builder.setMessage("Do you want to add the labor lines from your work order to this inspection?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MPIHeaderID, "1");
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MPIHeaderID, "0");
                }
            });
            builder.show();
        }
        else
        {
            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MPIHeaderID, LaborToInspectionChoice);
        }
    }

    /**
     * Asks for a numeric reading. Only input that passes Utilities.isNumeric is sent; otherwise a
     * toast is shown and the add chain stops until the user tries again. Cancel does nothing.
     */
    private void PromptOdometer()
    {
        AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
        builder.setTitle("Odometer");
        builder.setMessage("Enter the vehicle's current odometer reading");
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String text = input.getText().toString();
                if(Utilities.isNumeric(text))
                {
                    UpdateOdometer(text);
                }
                else
                {
                    Toast.makeText(InspectionFragment.this.getActivity(), "Invalid odometer!", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.show();
        ((ViewGroup)input.getParent()).setPadding(20,0,20,0);
    }

    /**
     * Posts the reading on a pool thread. When UpdateOdometerTask finishes, it restarts the verify
     * task, which reads the odometer from the repair order again.
     */
    private void UpdateOdometer(String odometer)
    {
        UpdateOdometerTask t = new UpdateOdometerTask();
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, odometer, "");
    }

    /**
     * Shown when the enhanced inspection header table does not exist. Its OK button only closes
     * the dialog.
     */
    private void UpgradeEnhancedMultipoint()
    {
        AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
        builder.setTitle("Inspection");
        builder.setMessage("You must upgrade to the enhanced multipoint inspection in Report Pro > Customize > Customize M.P. Inspection.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.show();
    }

    /**
     * One template choice: the header id passed to the insert and the title shown in the picker.
     */
    private class MPITemplate
    {
        String MPIHeaderID = "";
        String ReportTitle = "";
    }

    private class FillInspectionTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                // A new list is created on each run. If a read fails part way through, the rows
                // read before the exception stay in the list and are still shown.
                InspectionItemListTemp = new ArrayList<InspectionItem>();
                SQLConnection con = new SQLConnection(InspectionFragment.this.getActivity());
                String query = String.format(getResources().getString(R.string.sql_select_mpi_history), VehicleID);
                ResultSet rs = con.Fill(query);

                while (rs.next())
                {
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
                    InspectionItemListTemp.add(item);
                }
            }
            catch (Exception ex)
            {
                Log.d("", "");
            }
            // Every caller passes "" as params[1], and onPostExecute does not use the returned
            // value.
            return params[1];
        }

        @Override
        protected void onPostExecute(String msg)
        {
            // The swap happens on the UI thread. When the fragment is detached, the list is still
            // kept but no view is touched.
            if(InspectionItemListTemp != null)
            {
                InspectionItemList = InspectionItemListTemp;

                if(InspectionFragment.this.getActivity() != null)
                {
                    InspectionProgressBar.setVisibility(View.GONE);
                    InspectionItemAdapter adapter = new InspectionItemAdapter(InspectionFragment.this.getActivity(), R.layout.listview_item_inspection, InspectionItemList.toArray(new InspectionItem[InspectionItemList.size()]));
                    // The ListView is looked up again from the activity, and if it is missing, all
                    // adapter and listener binding is skipped.
                    inspectionListView = (ListView) InspectionFragment.this.getActivity().findViewById(R.id.InspectionList);

                    if (inspectionListView != null)
                    {
                        inspectionListView.setAdapter(adapter);
                        inspectionListView.setItemsCanFocus(false);
                        inspectionListView.setClickable(true);
                        inspectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id)
                            {
                                // Ignores a position past the end of the list; for example, with 5
                                // items (indexes 0 to 4), position 5 is skipped.
                                if ((InspectionItemList.size() - 1) >= position)
                                {
                                    LoadMPIActivity(InspectionItemList.get(position).MPIID);
                                }
                            }
                        });
                        inspectionListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
                        {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int SelectedItemPosition, long id)
                            {
                                AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
                                builder.setTitle("Delete Inspection");
                                builder.setMessage("Are you sure you want to delete this inspection?");
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        SQLConnection con = new SQLConnection(InspectionFragment.this.getActivity());
                                        // The MPIID is taken from the list at the moment of the
                                        // click. After the delete is issued, FillInspectionDelayed
                                        // reloads the list.
                                        String query = String.format(getResources().getString(R.string.sql_delete_mpi), InspectionItemList.get(SelectedItemPosition).MPIID);
                                        con.ExecuteAsyncDelayed(query);
                                        FillInspectionDelayed();
                                        dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton("No", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                });
                                builder.create().show();
                                return true;
                            }
                        });
                    }
                }
            }
        }
    }

    private class VerifyRequirementsAndAddInspectionTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                SQLConnection con = new SQLConnection(InspectionFragment.this.getActivity());
                String query = String.format(getResources().getString(R.string.sql_select_repairorder_odometer), RepairOrderID);
                ResultSet rs = con.Fill(query);
                // An odometer is needed when the order has no row or its reading is 0 or less; for
                // example, a stored 0 sets the flag, and the user is asked for a reading instead
                // of seeing templates.
                if(rs.next())
                {
                    int odometer = rs.getInt("Odometer");
                    if(odometer > 0)
                    {
                        IsOdometerNeeded = false;
                    }
                    else
                    {
                        IsOdometerNeeded = true;
                    }
                }
                else
                {
                    IsOdometerNeeded = true;
                }

                // Only the four exact keys below are used from the settings rows; any other key is
                // ignored.
                query = String.format(getResources().getString(R.string.sql_select_shared_settings), "BOT.Mobile.MPI.");
                rs = con.Fill(query);

                while(rs.next())
                {
                    if(rs.getString("key").equals("BOT.Mobile.MPI.AutoLabor"))
                    {
                        LaborToInspectionChoice = rs.getString("value");
                    }
                    else if(rs.getString("key").equals("BOT.Mobile.MPI.AutoSureTrack"))
                    {
                        SureTrackToInspectionChoice = rs.getString("value");
                    }
                    else if(rs.getString("key").equals("BOT.Mobile.MPI.AutoSureTrackGroupTitle"))
                    {
                        SureTrackGroupTitle = rs.getString("value");
                    }
                    else if(rs.getString("key").equals("BOT.Mobile.MPI.AutoSureTrackCount"))
                    {
                        // A value that is not a whole number throws here, and the outer catch then
                        // skips template loading for this run.
                        SureTrackCount = Integer.valueOf(rs.getString("value"));
                    }
                }

                // Templates load only while the list is empty, so after a successful load, later
                // runs reuse the list and the earlier IsEnhancedMultiPoint value. When the table
                // is missing, the list stays empty and this check repeats on every run.
                if(MPITemplateList.size() == 0)
                {
                    if(con.TableExists("BOT_MPI_Header", true))
                    {
                        IsEnhancedMultiPoint = true;
                        query = getString(R.string.sql_select_mpi_templates);
                        rs = con.Fill(query);
                        while(rs.next())
                        {
                            MPITemplate template = new MPITemplate();
                            template.MPIHeaderID = rs.getString("MPIHeaderID");
                            template.ReportTitle = rs.getString("ReportTitle");
                            MPITemplateList.add(template);

                            // The title is added to the description list in the same step as the
                            // template, so the two lists' indexes stay aligned.
                            MPITemplateDescriptionList.add(rs.getString("ReportTitle"));
                        }
                    }
                    else
                    {
                        IsEnhancedMultiPoint = false;
                    }
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The fragment may already be detached when the task finishes; in that case nothing is
            // shown.
            if (getActivity() == null)
                return;

            if(IsOdometerNeeded)
            {
                PromptOdometer();
            }
            else
            {
                if(IsEnhancedMultiPoint)
                {
                    if(MPITemplateList.size() == 0)
                    {
                        Toast.makeText(InspectionFragment.this.getActivity(), "You currently do not have any inspection templates.  You can create new inspections in the Report Pro inspection designer.", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(InspectionFragment.this.getActivity());
                        builder.setItems(MPITemplateDescriptionList.toArray(new String[MPITemplateDescriptionList.size()]), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // which is the tapped row, and it is valid for both lists because
                                // they were filled together.
                                AddInspection(MPITemplateList.get(which).MPIHeaderID);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("Cancel", null);
                        builder.setTitle("Inspection Type");
                        builder.show();
                    }
                }
                else
                {
                    UpgradeEnhancedMultipoint();
                }
            }
        }
    }

    private class AddInspectionTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // "-1" is returned when the insert yields no row or throws.
            String MPIID = "-1";
            try
            {
                String query = getResources().getString(R.string.sql_insert_mpi_enhanced);
                SQLConnection con = new SQLConnection(InspectionFragment.this.getActivity());
                // The format arguments are the repair order, an empty string, the customer, the
                // vehicle, the template header id and the labor choice, in that order.
                ResultSet rs = con.Fill(String.format(query, RepairOrderID, "", CustID, VehicleID, params[0], params[1]));
                if(rs.next())
                {
                    MPIID = rs.getString("MPIID");
                }
            }
            catch(Exception ex)
            {
            }
            return MPIID;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (getActivity() == null)
                return;

            if(String.valueOf(result) != "-1")
            {
                String statusMultiPoint = getActivity().getSharedPreferences("MySettings", getActivity().MODE_PRIVATE).getString("StatusMultiPoint", "");
                // Single quotes are doubled so the status can sit inside a SQL string literal; for
                // example, Tech's Review becomes Tech''s Review.
                statusMultiPoint = statusMultiPoint.replace("'", "''");
                // An empty stored status leaves the repair order's status unchanged.
                if(statusMultiPoint.equals("") == false)
                {
                    SQLConnection con = new SQLConnection(InspectionFragment.this.getActivity());
                    String query = String.format(InspectionFragment.this.getActivity().getResources().getString(R.string.sql_update_repairorder_status), RepairOrderID, statusMultiPoint);
                    con.ExecuteAsyncDelayed(query);
                }
                URLExecute urlExecute = new URLExecute(InspectionFragment.this.getActivity());
                urlExecute.MobileAction(URLExecute.MOBILE_ACTION_NEW_INSPECTION);
                // Opening the new inspection also releases the record lock, in LoadMPIActivity.
                LoadMPIActivity(result);
            }

        }
    }

    /**
     * Updates the header for the returned MPIID and then reloads the list. Failures are swallowed,
     * so the reload runs in either case.
     */
    private class UpdateMPIHeaderTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                String query = String.format(getActivity().getResources().getString(R.string.sql_update_mpi_header), params[0]);
                SQLConnection con = new SQLConnection(InspectionFragment.this.getActivity());
                con.Execute(query);
            }
            catch(Exception ex)
            {
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result)
        {
            FillInspectionDelayed();
        }
    }

    private class RecordLockTask extends AsyncTask<String, Void, String>
    {
        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has returned.
         */
        private boolean isLocked;

        @Override
        protected String doInBackground(String... strings)
        {
            isLocked = false;
            RecordLock recordLock = new RecordLock(getActivity());
            isLocked = recordLock.isLockedByAnotherUser(RepairOrderID);
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if(isLocked)
            {
                try
                {
                    // A lock held by another user closes the activity. Any exception here, such as
                    // one from a detached fragment, is ignored.
                    Toast.makeText(getContext(), "This work order is currently locked by another user, exiting to work in progress...", Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
                catch(Exception e)
                {

                }
            }
            else
            {
                // Otherwise this user takes the lock again, the same lock that was released when
                // the inspection screen opened.
                RecordLock recordLock = new RecordLock(getActivity());
                recordLock.add(RepairOrderID);
            }
        }
    }

    private class UpdateOdometerTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... strings)
        {
            try
            {
                OdometerModel odometer = new OdometerModel();
                // parseInt throws for readings past the int range, such as 3000000000. The
                // exception is swallowed, and no request is made.
                odometer.InOdometer = Integer.parseInt(strings[0]);
                WebRequestHelper webRequestHelper = new WebRequestHelper();
                webRequestHelper.MakeRequest(new NapaRequestParameters(getActivity(), "/tracsApi/workOrder/" + RepairOrderID + "/odometers", WebRequestHelper.RequestMethod.HttpPost, odometer));
            }
            catch(Exception ex)
            {

            }
            return "";
        }

        @Override
        protected void onPostExecute(String s)
        {
            // Restarting the verify task reads the odometer again, so if the post did not store
            // the reading, the user is asked for it again.
            VerifyRequirementsAndAddInspection();
        }
    }

    /**
     * Looks up the shop phone and opens a web page keyed by its digits. If no row comes back or an
     * error occurs, nothing happens.
     */
    private void showReportCard()
    {
        SQLHelper helper = new SQLHelper(getActivity());
        helper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener()
        {
            @Override
            public void onQueryComplete(CDataRowSet data)
            {
                try
                {
                    if (data.next())
                    {
                        String phone = data.getString("phone");
                        // Non-digits are stripped first, so for example (555) 123-4567 is sent as
                        // 5551234567 in the query parameter.
                        Uri uri = Uri.parse("https://shop-reports.example/reportcard.aspx?p=" + Utilities.stripNonNumeric(phone));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
                catch(Exception e)
                {
                }
            }
        });
        helper.fill(getString(R.string.sql_select_shop_phone));

    }
}
