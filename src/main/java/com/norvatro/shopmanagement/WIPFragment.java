/*
 * Shows the shop's work-in-progress orders in a list and lets the user search, filter, sort,
 * change the row layout, open an order or start a new estimate. FillWIP copies the search text and
 * the saved display settings into fields, then FillWIPTask queries the database off the UI thread
 * and binds an adapter. For the Workflow Manager sort, that task regroups the rows under status
 * headers. Tapping an order sets SelectedOrder and runs OpenWorkOrderTask, which checks the record
 * lock before WorkOrderActivity starts. The display and view dialogs write to the MySettings
 * preferences and then clear and refill the list, so each refresh reads the latest choices.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.norvatro.shopmanagement.Model.EstimateModel;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class WIPFragment extends Fragment {
	
	/**
	 * Rows currently bound to the list, headers included; a tapped position indexes straight into
	 * it, so it must be replaced together with the adapter.
	 */
	private List<WIPItem> WIPItemList;
	/**
	 * Set just before OpenWorkOrderTask runs; the task's background lock check, OpenWorkOrder and
	 * the unlock-request button all read it.
	 */
	private WIPItem SelectedOrder;
	/**
	 * These four hold the new estimate's details between onActivityResult and its request
	 * callback, which builds the WorkOrderActivity extras from them.
	 */
	private String RepairOrderID;
	private String CustID;
	private String VehicleID;
	private String Customer;
	private String Vehicle;
	/**
	 * Filled by FillWIP from preferences and read by FillWIPTask on its background thread; an
	 * empty value stands for the "<All>" choice.
	 */
	private String DisplayTech; 
	/**
	 * Quoted, comma-separated type names built by FillWIP and placed into the WIP query.
	 */
	private String TypesToDisplay;
	private ListView list;
	private String SearchText;
	private String SortBy;
	private EditText WIPSearchEditText;
	private ImageButton WIPSearchExitImageButton;
	private RelativeLayout WIPSearchLayout;
	
	/**
	 * Stored under "WIPViewMode"; NONE means no choice has been saved yet and makes
	 * showViewOptions prompt on create.
	 */
	private static final int VIEW_MODE_NONE = 0;
	private static final int VIEW_MODE_COMPACT = 1;
	private static final int VIEW_MODE_EXPANDED = 2;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the search bar views are looked up here; the list and progress bar are found later
        // through the activity.
        View rootView = inflater.inflate(R.layout.fragment_wip, container, false);
        
        getActivity().setTitle("Work In Progress");
        
        WIPSearchLayout = (RelativeLayout) rootView.findViewById(R.id.WIPSearchLayout);
    	WIPSearchEditText = (EditText) rootView.findViewById(R.id.WIPSearchEditText);
    	WIPSearchExitImageButton = (ImageButton) rootView.findViewById(R.id.WIPSearchExitImageButton);
    	
    	WIPSearchEditText.setOnEditorActionListener(new EditAction());
    	WIPSearchExitImageButton.setOnClickListener(new ButtonClick());
        
        return rootView;
    }

    @Override
    public void onResume()
    {
    	// Passing false clears the search text without its own refill, so the single FillWIP below
    	// runs with an empty search.
    	CloseClearSearch(false);
    	FillWIP();
    	
    	// Runs on every return to this screen, after the refresh has started, so locks taken while
    	// an order was open are dropped by deleteAllDeviceLocks.
    	RecordLock r = new RecordLock(getActivity());
    	r.deleteAllDeviceLocks();
    	
    	super.onResume();
    }
    
    // Method to handle event when the fragment is created
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Added to allow onCreateOptionsMenu to function
	    setHasOptionsMenu(true);
	    
	    // With true, the view-mode dialog only appears when no mode has been saved yet.
	    showViewOptions(true);
	    
	}
	
	// Method to initialize the contents of the Activity's options menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		// Inflate the menu; this adds items to the action bar if it is present
		inflater.inflate(R.menu.main, menu);
	}
	
	// Method to handle event when an item in the options menu is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Handle action bar item clicks here.
	    switch(item.getItemId())
	    {	    	
	    case R.id.menu_main_refresh:
	    	// ClearWIP shows the progress bar and drops the adapter before the new query runs.
	    	ClearWIP();
	    	FillWIP();
	    	break;
	    case R.id.menu_main_search:
	    	// Shows the search bar, forces the soft keyboard up and puts focus in the search box;
	    	// the search itself runs from EditAction.
	    	WIPSearchLayout.setVisibility(View.VISIBLE);
			
	    	Typeface roboto = Typeface.createFromAsset(getActivity().getAssets(),
					"fonts/roboto-light.ttf");
			Utilities.applyFonts(WIPSearchLayout, roboto);
			WIPSearchEditText.requestFocus();
	    	
			InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	    	break;
	    case R.id.menu_main_new_order:
	    	Intent search = new Intent(getActivity(), StartOrderSearchActivity.class);
	    	// Request code 1 is what onActivityResult checks before it creates an estimate from
	    	// the chosen customer and vehicle.
	    	startActivityForResult(search, 1);
	    	break;
	    case R.id.menu_main_display:
	    	LoadWIPDisplayTask task = new LoadWIPDisplayTask();
	    	String[] params = {"", ""};
	    	// The technician list is loaded first and the display options dialog opens only when
	    	// that task finishes.
	    	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	    	break;
	    case R.id.menu_main_view:
	    	showViewOptions(false);
	    	break;
		default:
		    break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	class ButtonClick implements OnClickListener
	{
		@Override
		public void onClick(View v) {
			
			// The exit button hides and empties the search bar, then refills the list without a
			// search filter.
			if (v == WIPSearchExitImageButton)
				CloseClearSearch(true);
			
		}
	}
	
	class EditAction implements OnEditorActionListener
	  {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handledEvent = false;
			
			// Only the keyboard's search action is handled; other actions return false and keep
			// their default behavior.
			if (actionId == EditorInfo.IME_ACTION_SEARCH)
			{
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput here hides the keyboard that was forced open when the search bar
				// appeared.
				mgr.toggleSoftInput(0, 0);
				FillWIP();
				handledEvent = true;
			}
			
			return handledEvent;
		}
	  }
	
	/**
	 * Hides the search bar, empties its text and dismisses the keyboard; pass true to refill the
	 * list without a filter.
	 */
	private void CloseClearSearch(boolean fillwip)
	{
		WIPSearchLayout.setVisibility(View.GONE);
		
		WIPSearchEditText.setText("");
		WIPSearchEditText.clearFocus();
		
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(WIPSearchEditText.getWindowToken(), 0);
    	
    	if (fillwip)
    		FillWIP();
	}
	
	/**
	 * Looks up the list and progress bar through the activity, so it needs the fragment's view to
	 * already be attached.
	 */
	private void ClearWIP()
	{
		list = (ListView) getActivity().findViewById(R.id.WIPList);
		
		// Show the loading icon
    	ProgressBar bar = (ProgressBar) getActivity().findViewById(R.id.arProgressBar);
    	bar.setVisibility(View.VISIBLE);

		// Set the blank adapter
		list.setAdapter(null);
	}
	
	private void FillWIP()
	{
    	// The search text, technician, sort and type filter are copied into fields here because
    	// the background task reads them later.
    	SearchText = WIPSearchEditText.getText().toString();
		
		SharedPreferences sharedPref = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		
		DisplayTech = sharedPref.getString("WIPDisplayTechnician", "<All>");
		// "<All>" is the display dialog's first choice; mapping it to an empty string lets the
		// query match every technician.
		if (DisplayTech.equals("<All>"))
			DisplayTech = "";
		
		SortBy = sharedPref.getString("WIPDisplaySortBy", "Order #");
		
		boolean showEst = sharedPref.getBoolean("WIPDisplayEstimates", true);
		boolean showRo = sharedPref.getBoolean("WIPDisplayRepairOrders", true);
		
		TypesToDisplay = "";
		
		// Choosing neither type behaves like choosing both, so the list is never empty by filter
		// alone.
		if (showEst == false && showRo == false)
			TypesToDisplay = "'Estimate', 'Repair Order'";
		else
		{
			if (showEst)
				TypesToDisplay += "'Estimate',";
			if (showRo)
				TypesToDisplay += "'Repair Order',";
			
			// Each chosen type is added with a trailing comma, and this final '-1' entry closes
			// the list. For example, estimates only gives 'Estimate','-1' and both give
			// 'Estimate','Repair Order','-1'.
			TypesToDisplay += "'-1'";
		}
		
		FillWIPTask t = new FillWIPTask();
		// Runs on AsyncTask's default serial executor, so fills started back to back run one after
		// another.
		t.execute("", "");
	}
	
	// Task to get the work orders
	public class FillWIPTask extends AsyncTask<String, Void, String> 
    {
		/**
		 * Status order for the Workflow Manager grouping, in the order the status query returns,
		 * plus any order statuses that query lacks.
		 */
		private ArrayList<StatusItem> statusTempList = new ArrayList<StatusItem>();
		private List<WIPItem> wipTempList; // each fill its own: a fill that starts before the last one's result is shown would take it
		
    	@Override
        protected String doInBackground(String... params) {
    		
    		// Set before the query, so a failed query still leaves an empty list and onPostExecute
    		// binds an empty adapter.
    		wipTempList = new ArrayList<WIPItem>();
    		
    		// Run the required queries to fill the arraylist that will be used in the adapter
        	try {
        		SQLConnection SQL = new SQLConnection(getActivity());
        			
        			// Create the query
        			String query = String.format(getResources().getString(R.string.sql_select_wip), SearchText.replace("'", "''"), TypesToDisplay, DisplayTech.replace("'", "''"), SortBy);
        			
        			ResultSet rs = SQL.Fill(query);
        			
        			while (rs.next()) {
        				
        				WIPItem item = new WIPItem();
        				item.Customer = rs.getString("Customer");
        				item.Vehicle = rs.getString("Vehicle");
        				item.WorkOrder = rs.getString("WorkOrder");
        				item.CustID = rs.getString("CustID");
        				item.VehicleID = rs.getString("VehicleID");
        				item.RepairOrderID = rs.getString("RepairOrderID");
        				item.License = rs.getString("License");
        				item.UnitNo = rs.getString("UnitNo");
        				item.Status = rs.getString("Status");
        				item.Promised = rs.getString("Promised");
        				item.Scheduled = rs.getString("Scheduled");
        				item.Type = rs.getString("Type");
        				item.ImageUnique = rs.getString("ImageUnique");
        				item.CompletedLineItems = rs.getInt("CompletedLineItems");
        				item.TotalLineItems = rs.getInt("TotalLineItems");
        				wipTempList.add(item);
        			}
        			
        			
        			// Only this sort needs the status table; the other sorts keep the rows in the
        			// order the query returned them.
        			if (SortBy.equals("Workflow Manager")) {
        				
        				rs = SQL.Fill(getResources().getString(R.string.sql_select_workflow_statuses));
        				
        				while (rs.next()) {
        					StatusItem s = new StatusItem();
        					s.StatusDescription = rs.getString("StatusDescription");
        					s.SequenceNumber = rs.getInt("SequenceNumber");
        					statusTempList.add(s);
        				}
        				
        				if (wipTempList.size() > 0) {
        					
        					for (int q = 0; q < wipTempList.size(); q++) {
        						
        						// Unknown statuses are appended only when the status query
        						// returned rows. If it returned none, the grouping below is
        						// skipped and the list stays flat.
        						if (statusTempList.size() > 0) {
        							
        							boolean found = false;
        							
        							for(int k = 0; k < statusTempList.size(); k++) {
        								
        								if (wipTempList.get(q).Status.equals(statusTempList.get(k).StatusDescription)) {
        									found = true;
        									break;
        								}
        							}
        							
        							if (found == false) {
        								StatusItem s = new StatusItem();
        								s.StatusDescription = wipTempList.get(q).Status;
        								// Put this status at the END of the list
        								s.SequenceNumber = statusTempList.size() + 1;
        								statusTempList.add(s);
        							}
        						}
        					}
        					
        					// Group the work orders under a header item for each status
        					List<WIPItem> list = new ArrayList<WIPItem>();
        					
        					// Each status gets a header row with isWorkOrder false, followed by
        					// its orders in query order. With the example above this gives
        					// Waiting, its orders, In Bay, then Parts and its order. A status with
        					// no orders still gets a header.
        					if (statusTempList.size() > 0) {
        						for (int x = 0; x < statusTempList.size(); x ++) {
        							StatusItem s = statusTempList.get(x);
        							
        							WIPItem i = new WIPItem();
        							i.isWorkOrder = false;
        							i.Status = s.StatusDescription;
        							list.add(i);
        							
        							if (wipTempList.size() > 0) {
        								
        								for (int z = 0; z < wipTempList.size(); z++) {
        									
        									WIPItem wo = wipTempList.get(z);
        									if (wo.Status.equals(s.StatusDescription)) {
        										list.add(wo);
        									}
        								}
        								
        							}
        						}
        						
        						// Replaces the flat rows with the grouped rows, so the adapter and
        						// click positions both follow the grouped order.
        						wipTempList = list;
        						
        					}
        					
        				}
        				
        			}
        			
        	} 
        	catch (Exception ex)
        	{
        	} 
					
            return "";
        }
    	
    	@Override
        protected void onPostExecute(String result) 
    	{
    		// After being handed to WIPItemList the field is cleared, so this result is published
    		// only once.
    		if (wipTempList != null) {
    			
    			WIPItemList = wipTempList;
    			wipTempList = null;
    			
    			// The fragment may be detached by the time the task finishes; in that case the
    			// rows are kept but nothing is bound.
    			if (getActivity() != null) {
    				
    				SharedPreferences sharedPref = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
    	    		// Defaults to compact here, so both NONE and compact use the plain row layout
    	    		// and only EXPANDED uses the enhanced layout.
    	    		int viewMode = sharedPref.getInt("WIPViewMode", VIEW_MODE_COMPACT);
    	    		int layout = R.layout.listview_item_wip;
    	    		
    	    		if (viewMode == VIEW_MODE_EXPANDED)
    	    			layout = R.layout.listview_item_wip_enhanced;
    				
    				WIPItemAdapter adapter = new WIPItemAdapter(getActivity(), layout, WIPItemList.toArray(new WIPItem[WIPItemList.size()]));
    				 
    				list = (ListView) getActivity().findViewById(R.id.WIPList);
    				 
    				// Stop the loading icon
    				ProgressBar bar = (ProgressBar) getActivity().findViewById(R.id.arProgressBar);
    				bar.setVisibility(View.GONE);
    				 
    				// The first visible position is read before the adapter is swapped and
    				// reapplied after, so a refresh keeps the user's scroll place.
    				int index = list.getFirstVisiblePosition();
    				 
    				 // Set the work orders
    				 list.setAdapter(adapter);
    				 list.setSelection(index);
    	    			
    	    		// Set an onItemClick handler to open the selected work order in an activity
    	    		list.setClickable(true);
    	    		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	    			@Override
    	    			public void onItemClick(AdapterView<?> parent, View view, int position,
    	    					long id) {
    	    				// Verify that the position is valid
    	    				if (!(WIPItemList.size()-1 < position))
    	    				{
    	    					
    	    					WIPItem assignmentItem = WIPItemList.get(position);
    	    					
    	    					// Go to the appropriate activity
    	    					CheckLockAndOpenWorkOrder(assignmentItem);
    	    				}
    	    			}
    	    		});
    			}
    		} // End If
    			
    		
    	}// End onPostExecute
    }// End inner FillWIP Task
	
	// Helper method to get lock and open the work order
	private void CheckLockAndOpenWorkOrder(WIPItem item)
	{
		// Only rows with a non-empty WorkOrder open; other rows do nothing when tapped.
		if (!item.WorkOrder.equals("")) {
			SelectedOrder = item;
			OpenWorkOrderTask t = new OpenWorkOrderTask();
			String[] params = {"", ""};
			// The thread pool executor keeps the lock check from waiting behind a fill queued on
			// the serial executor.
			t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
	}
	
	// Helper method to open the work order
	private void OpenWorkOrder()
	{
		// Passes the selected order's ids, names, number and type to WorkOrderActivity as extras.
		if (SelectedOrder != null)
		{
		
			Bundle data = new Bundle();
	    	data.putString("RepairOrderID", SelectedOrder.RepairOrderID);
	    	data.putString("CustID", SelectedOrder.CustID);
	    	data.putString("VehicleID", SelectedOrder.VehicleID);
	    	data.putString("Customer", SelectedOrder.Customer);
	    	data.putString("Vehicle", SelectedOrder.Vehicle);
	    	data.putString("WorkOrder", SelectedOrder.WorkOrder);
	    	data.putString("Type", SelectedOrder.Type);
	    	
	    	Intent intent = new Intent(getActivity(), WorkOrderActivity.class);
            intent.putExtras(data);
            startActivity(intent);
		}
	}
	
	// Background task that will open the work order if not locked, or ask if the user wants to if it is
    private class OpenWorkOrderTask extends AsyncTask<String, Void, String> 
    {
    	// Method to run in background thread
        protected String doInBackground(String... params) {
        	
        	// Run the required methods to gather the data
    		RecordLock r = new RecordLock(getActivity());
    		// getLock returns an empty string when the record is free; otherwise onPostExecute
    		// shows the returned text as the lock holder.
    		return r.getLock(SelectedOrder.RepairOrderID);
        }
        
        // Method to run on UI thread
        protected void onPostExecute(String result) 
        {
        	// Check to see if the record is locked
    		if (result.equals(""))
    		{
    			// Launch the OpenWorkOrder method
    			OpenWorkOrder();
    		}
    		else
    		{
    			// Alert the user that the record is locked
    			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            	builder.setTitle("Locked Record");
            	// The user can still open the order, cancel, or post an unlock request to team
            	// chat.
            	builder.setMessage("This record is currently locked by another user, are you sure you want to proceed? (Not recommended)\n\nLocked By: " + result);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    	OpenWorkOrder();
                    	dialog.dismiss();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    	dialog.dismiss();
                    }
                });
                builder.setNeutralButton("Send Team Chat Unlock Request", new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    	// Load the user preferences
            			SharedPreferences sharedPref = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
            			
            			SQLConnection sql = new SQLConnection(getActivity());
            			String sysMessage = "** SYSTEM MESSAGE ** Record unlock needed for " + SelectedOrder.Type + " #" + SelectedOrder.WorkOrder;
            			
            			// The message names the order type and number. The employee id defaults to
            			// "-1" when none is stored, and single quotes in the message are doubled
            			// before formatting.
            			String query = String.format(getActivity().getString(R.string.sql_insert_team_chat), sharedPref.getString("MobileUserEmployeeID", "-1"), "NULL", sysMessage.replace("'", "''"));
            			
            			// The insert runs asynchronously and the toast appears right away, without
            			// waiting for it to finish.
            			sql.ExecuteAsync(query);
            			
            			Toast.makeText(getActivity(), "The unlock request was sent to team chat.", Toast.LENGTH_LONG).show();
                    }
                });
                
                
            	AlertDialog alert = builder.create();
            	alert.show();
    		}
        }
    }
	
	// Handle the result of the order search activity, create an estimate and open it
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only a successful result from the order search started with request code 1 creates an
		// estimate; cancelling does nothing.
		if (requestCode == 1 && getActivity().RESULT_OK == resultCode)
	    {
	    	CustID = data.getStringExtra("CustID");
	    	VehicleID = data.getStringExtra("VehicleID");
	    	Customer = data.getStringExtra("Customer");
	    	Vehicle = data.getStringExtra("Vehicle");
	    	
	    	// Load the user preferences
			SharedPreferences sharedPref = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
	    	
	    	// Create a new estimate
	    	EstimateModel model = new EstimateModel();
	    	// LocationID must be stored as an integer string, because the empty default makes
	    	// Integer.valueOf throw NumberFormatException; CustID and VehicleID must parse too.
	    	model.ShopId = Integer.valueOf(sharedPref.getString("LocationID", ""));
	    	model.CustomerId = Integer.valueOf(CustID);
	    	model.VehicleId = Integer.valueOf(VehicleID);

	    	// Make the request
	    	WebRequestHelper wh = new WebRequestHelper();
            wh.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {
                @Override
                public void onRequestComplete(String result) {
                	// A non-empty response is taken as the new record's id and used as both
                	// RepairOrderID and the WorkOrder number, with type "EST". A null or empty
                	// response opens nothing.
                	if (result != null && !result.equals("")) {
            	    	RepairOrderID = result;
            	    	
        		    	Bundle data = new Bundle();
        		    	data.putString("RepairOrderID", RepairOrderID);
        		    	data.putString("CustID", CustID);
        		    	data.putString("VehicleID", VehicleID);
        		    	data.putString("Customer", Customer);
        		    	data.putString("Vehicle", Vehicle);
        		    	data.putString("WorkOrder", RepairOrderID);
        		    	data.putString("Type", "EST");
        		    	
        		    	Intent intent = new Intent(getActivity(), WorkOrderActivity.class);
        	            intent.putExtras(data);
        	            startActivity(intent);
            	    	
                	}
                }
            });
            
            // Posts the estimate model to the estimates endpoint; the listener above handles the
            // response.
            wh.MakeRequestAsync(new NapaRequestParameters(getActivity(), "/api/v1/estimates", WebRequestHelper.RequestMethod.HttpPost, model));
    
	    }
    }

	
	// Background task that will gather the required data from the database to fill the dialog
	private class LoadWIPDisplayTask extends AsyncTask<String, Void, String> 
    {
		/**
		 * Picker entries for the technician field, with "<All>" always first.
		 */
		ArrayList<String> TechnicianList;
		
    	// Method to run in background thread
        protected String doInBackground(String... params) {
        	// Run the required queries to fill the list of technicians
	    	try {
	    		TechnicianList = new ArrayList<String>();
	    		
	    		// Added before the query runs, so "<All>" stays available even when the technician
	    		// query fails.
	    		TechnicianList.add("<All>");
	    		
	    		// Create a connection to the SQL server
		        SQLConnection sc = new SQLConnection(getActivity());        
		        
		        ResultSet resultSet = sc.Fill(getActivity().getResources().getString(R.string.sql_select_technicians));
		        
		        while (resultSet.next())
		        {    		                		                
		        	TechnicianList.add(resultSet.getString("Technician"));
		        } 	
		    } 
	    	catch (Exception ex)
	    	{
	    	}

            return ""; // Return value to be passed to onPostExecute
        }

        // Method to run on UI thread
        @Override
        protected void onPostExecute(String result) 
        {
        	
        	// The dialog is built only while the fragment is attached, because it needs the
        	// activity as its context.
        	if (getActivity() != null) {
        		if (TechnicianList != null)
        			ShowDisplayOptions(TechnicianList);
        	}
        }
    }
	
	// Helper method to create the dialog with the list of possible technician selections
	private void ShowDisplayOptions(final ArrayList<String> TechnicianList)
	{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View dialogView = inflater.inflate(R.layout.activity_wip_display_options, null);
		
		Typeface roboto = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/roboto-light.ttf");
		
		Utilities.applyFonts(dialogView, roboto);
		builder.setView(dialogView);
		
		final CheckBox EstimateCheckBox = (CheckBox) dialogView.findViewById(R.id.EstimateCheckBox);
		final CheckBox RepairOrdersCheckBox = (CheckBox) dialogView.findViewById(R.id.RepairOrdersCheckBox);
		final CheckBox ShowProgressCheckBox = (CheckBox) dialogView.findViewById(R.id.ShowProgressCheckBox);
		final EditText TechnicianEditText = (EditText) dialogView.findViewById(R.id.TechnicianEditText);
		// Both text fields open a picker when tapped, so the saved value is always one of the
		// offered entries.
		final EditText SortByEditText = (EditText) dialogView.findViewById(R.id.PayHoursEditText);
		
		// Set the Sort By edittext possible options
		final String[] SortBy = { "Customer", "Vehicle", "Order #", "Order Type", "Status", "Promised Date", "Scheduled Date", "Workflow Manager"};
		
		// Set the click handler so we can instead present a list dialog
		TechnicianEditText.setOnClickListener(new OnClickListener()
		{
            @Override
            public void onClick(View v) {
            	
            	AlertDialog.Builder listBuilder = new AlertDialog.Builder(getActivity());
            	listBuilder.setItems(TechnicianList.toArray(new String[TechnicianList.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TechnicianEditText.setText(TechnicianList.get(which));
						dialog.dismiss();
					}
            	});
            	listBuilder.setNegativeButton("Cancel", null);
            	listBuilder.setTitle("Technician");
            	listBuilder.show();
            }
       });
			
		SortByEditText.setOnClickListener(new OnClickListener()
		{
            @Override
            public void onClick(View v) {
            
            	AlertDialog.Builder listBuilder = new AlertDialog.Builder(getActivity());
            	
            	listBuilder.setItems(SortBy, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SortByEditText.setText(SortBy[which]);
						dialog.dismiss();
					}
            	});
            	listBuilder.setNegativeButton("Cancel", null);
            	listBuilder.setTitle("Sort By");
            	listBuilder.show();
            
            }
       });
		
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	// Load the user preferences
            	SharedPreferences sharedPref = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
            	SharedPreferences.Editor editor = sharedPref.edit();
            	
            	editor.putBoolean("WIPDisplayEstimates", EstimateCheckBox.isChecked());
            	editor.putBoolean("WIPDisplayRepairOrders", RepairOrdersCheckBox.isChecked());
            	editor.putString("WIPDisplayTechnician", TechnicianEditText.getText().toString());
            	editor.putString("WIPDisplaySortBy", SortByEditText.getText().toString());
            	editor.putBoolean("WIPDisplayShowProgress", ShowProgressCheckBox.isChecked());
            	// commit writes synchronously before FillWIP runs, so the refill reads the new
            	// filter and sort values.
            	editor.commit();
            	
            	// Clear and refresh the WIP
            	ClearWIP();
            	FillWIP();
            	
            	dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	dialog.dismiss();
            }
        });
        
        // Get the alert dialog
        final AlertDialog dialog = builder.create();
        
        // Load the user preferences
		SharedPreferences sharedPref = getActivity().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
        
        // The fields are filled from saved settings with the same defaults FillWIP uses, so the
        // dialog shows the settings currently in effect.
        EstimateCheckBox.setChecked(sharedPref.getBoolean("WIPDisplayEstimates", true));
		RepairOrdersCheckBox.setChecked(sharedPref.getBoolean("WIPDisplayRepairOrders", true));
		TechnicianEditText.setText(sharedPref.getString("WIPDisplayTechnician", "<All>"));
		SortByEditText.setText(sharedPref.getString("WIPDisplaySortBy", "Order #"));
		ShowProgressCheckBox.setChecked(sharedPref.getBoolean("WIPDisplayShowProgress", true));
        
        // Show the dialog
        dialog.show();
		
	}
	
	private void showViewOptions(boolean checkForExisting)
	{
		Activity activity = getActivity();
		SharedPreferences sharedPref = activity.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		// NONE as the default marks that no view mode has been chosen yet.
		int viewMode = sharedPref.getInt("WIPViewMode", VIEW_MODE_NONE);
		
		if (checkForExisting && viewMode != VIEW_MODE_NONE)
		{
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View dialogView = inflater.inflate(R.layout.dialog_wip_view, null);
		
		Typeface roboto = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/roboto-light.ttf");
		
		Utilities.applyFonts(dialogView, roboto);
		builder.setView(dialogView);
		
		final RadioButton compactRadioButton = (RadioButton) dialogView.findViewById(R.id.compactRadioButton);
		final RadioButton expandedRadioButton = (RadioButton) dialogView.findViewById(R.id.expandedRadioButton);
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				Activity activity = getActivity();
				SharedPreferences sharedPref = activity.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				// If neither radio button is checked, NONE is saved, and the dialog will prompt
				// again the next time the fragment is created.
				if (expandedRadioButton.isChecked())
				{
					editor.putInt("WIPViewMode", VIEW_MODE_EXPANDED);
				}
				else if (compactRadioButton.isChecked())
				{
					editor.putInt("WIPViewMode", VIEW_MODE_COMPACT);	
				}
				else
				{
					editor.putInt("WIPViewMode", VIEW_MODE_NONE);	
				}
				
				// Saved before the refill so FillWIPTask picks up the new layout when it builds
				// the adapter.
				editor.commit();
				
				// Clear and refresh the WIP
            	ClearWIP();
            	FillWIP();
				
				dialogInterface.dismiss();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		});
		
		final AlertDialog dialog = builder.create();
		
		// For NONE neither button is preselected.
		switch(viewMode)
		{
			case VIEW_MODE_COMPACT:
				compactRadioButton.setChecked(true);
				break;
			case VIEW_MODE_EXPANDED:
				expandedRadioButton.setChecked(true);
				break;
		}
		
		dialog.show();
	}
	
}
