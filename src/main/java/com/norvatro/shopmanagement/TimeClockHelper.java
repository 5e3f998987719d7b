/*
 * Lets the technician assigned to the device clock in to or out of labor line items on one repair
 * order. The technician ID comes from the "MySettings" preferences. showTimeClockIfClockedIn asks
 * SQLHelper for that technician's open clock and calls showTimeClock only when it is on this
 * order. showTimeClock sends a mobile action and starts ClockTask, which reads the clock off the
 * main thread and records the outcome as a CLOCK_STATUS. Its onPostExecute then shows the matching
 * dialog or toast and writes the clock-in or clock-out SQL. isTimeClockBusy stops a second task
 * from starting until onPostExecute clears it.
 */
package com.norvatro.shopmanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;

import net.casper.data.model.CDataRowSet;

public class TimeClockHelper {

	/**
	 * Outcome of ClockTask's read: NONE after an error, CLOCK_IN when the technician has no open
	 * clock, CLOCK_OUT when the open clock is on this order, and WRONG_RO when it is on another
	 * order.
	 */
	public enum CLOCK_STATUS	{
		NONE,
		CLOCK_IN,
		CLOCK_OUT,
		WRONG_RO;
	}
	
	private Context context = null;
	private String repairOrderID = "";
	/**
	 * While set, showTimeClock does nothing, so a repeated call before ClockTask finishes starts
	 * no second task.
	 */
	private boolean isTimeClockBusy = false;
	
	public TimeClockHelper(Context context, String repairOrderID) {
		super();
		this.context = context;
		this.repairOrderID = repairOrderID;
	}
	
	/**
	 * Opens the time clock only when the first row of the technician's clock query names this
	 * order; no row, another order or an error while reading all do nothing.
	 */
	public void showTimeClockIfClockedIn()	{
		SQLHelper sqlHelper = new SQLHelper(context);
		sqlHelper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
			@Override
			public void onQueryComplete(CDataRowSet result) {
				try	{
					if (result != null && result.next())	{
						if (repairOrderID.equals(result.getString("RepairOrderID")))	{
							showTimeClock();
						}
					}
				} catch(Exception ex)	{
				}
			}
		});
		SharedPreferences prefs = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
    	String tech = prefs.getString("MobileUserEmployeeID", "0");
		// The query template takes the technician ID as its only format argument, and the listener
		// set above receives its result.
		String sql = String.format(context.getString(R.string.sql_select_timeclock_ro_by_tech), tech);
		sqlHelper.fill(sql);
	}
	
	public void showTimeClock()	{
		if (!isTimeClockBusy)	{
			isTimeClockBusy = true;
			SharedPreferences prefs = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
	    	String tech = prefs.getString("MobileUserEmployeeID", "0");
	        if (!tech.equals(""))  {
	        	URLExecute ue = new URLExecute(context);
	        	ue.MobileAction(URLExecute.MOBILE_ACTION_NEW_TIME_CLOCK);
	        	// The thread-pool executor lets this task run alongside other AsyncTasks instead
	        	// of queueing behind them on the default serial executor.
	        	new ClockTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{tech});
	        }	else	{
	        	Toast toast = Toast.makeText(context, "Cannot clock in, a technician has not been assigned to this tablet...", Toast.LENGTH_LONG);
	        	toast.show();
	        }
		}
	}

	/**
	 * One checked flag per item offered in the clock-in dialog, indexed like lineItemList; it is
	 * replaced each time that dialog is built and read by its OK handler.
	 */
	private boolean[] multiSelectJobs;
    
    /**
     * Fields carry the results of doInBackground over to onPostExecute, which acts on them on the
     * main thread.
     */
    private class ClockTask extends AsyncTask<String, Void, String> {
		
   	 private CLOCK_STATUS status = CLOCK_STATUS.NONE;
   	 String clockedInROID = "";
   	 String clockedInRepairNumber = "";
   	 /**
   	  * lineItemList and lineItemDescriptionList are filled in step, so index i in one matches
   	  * index i in the other, which the clock-in dialog relies on.
   	  */
   	 private ArrayList<GenericIdDescriptionPair> lineItemList = new ArrayList<GenericIdDescriptionPair>();
   	 private ArrayList<String> lineItemDescriptionList = new ArrayList<String>();
   	 private String tech = "";
   	 /**
   	  * Hours on the open clock, rounded to two places with HALF_UP (1.235 becomes 1.24); stays
   	  * null unless a clock row was found.
   	  */
   	 BigDecimal currentClockTime;
    	
   	 protected String doInBackground(String... params) {
   		 try {
   			 tech = params[0];
			 SQLConnection sqlConnection = new SQLConnection(context);
			 String sql = String.format(context.getString(R.string.sql_select_timeclock_ro_by_tech), tech);
			 ResultSet rs = sqlConnection.Fill(sql);
			 // A row means the technician is clocked in somewhere; only the first row is read.
			 if (rs.next())	{
				 clockedInROID = rs.getString("RepairOrderID");
				 clockedInRepairNumber = rs.getString("RepairNumber");
				 currentClockTime = rs.getBigDecimal("CurrentClockTime").setScale(2, RoundingMode.HALF_UP);
				 if (repairOrderID.equals(clockedInROID))	{
					 status = CLOCK_STATUS.CLOCK_OUT;
				 }	else	{
					 status = CLOCK_STATUS.WRONG_RO;
				 }
				 // Items come from the clocked-in order rather than this one, so they are also
				 // loaded in the WRONG_RO case, though only CLOCK_OUT shows them.
				 sql = String.format(context.getString(R.string.sql_select_timeclock_clocked_in_items), clockedInROID, tech);
				 rs = sqlConnection.Fill(sql);
				 while (rs.next())	{
					 GenericIdDescriptionPair pair = new GenericIdDescriptionPair();
					 pair.ID = rs.getString("TimeLogItemId");
					 pair.Description = rs.getString("Description");
					 lineItemList.add(pair);
					 lineItemDescriptionList.add(pair.Description);
				 }
			 }	else	{
				 // With no open clock, this lists the items on this order that the technician may
				 // clock in on, keyed by LineItemId rather than TimeLogItemId.
				 sql = String.format(context.getString(R.string.sql_select_timeclock_items_for_clock_in), repairOrderID, tech);
				 rs = sqlConnection.Fill(sql);
				 while (rs.next())	{
					 GenericIdDescriptionPair pair = new GenericIdDescriptionPair();
					 pair.ID = rs.getString("LineItemId");
					 pair.Description = rs.getString("Description");
					 lineItemList.add(pair);
					 lineItemDescriptionList.add(pair.Description);
				 }
				 // Set only after both queries have been read, so a failure part way through
				 // leaves NONE.
				 status = CLOCK_STATUS.CLOCK_IN;
			 }
		} catch (Exception e) {
			e.printStackTrace();
			// a half-read clock offers nothing: no empty clock-out, no missing line items
			status = CLOCK_STATUS.NONE;
		}
		// The return value is unused because the results travel in the fields.
		return "";
   	 }

   	 @Override
	 protected void onPostExecute(String result) {
	     switch (status)	{
	     case NONE:
	    	 Toast.makeText(context, "There was a problem reading the time clock. . .", Toast.LENGTH_LONG).show();
	    	 break;
	     case CLOCK_IN:{
	    		 if (lineItemDescriptionList.size() > 0)	{
	    			 AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    			 // Sized to the item count and all false, which matches the null checked-state
	    			 // array passed to setMultiChoiceItems.
	    			 multiSelectJobs = (new boolean[lineItemDescriptionList.size()]);
	    			 builder.setMultiChoiceItems(lineItemDescriptionList.toArray(new String[lineItemDescriptionList.size()]), null, new DialogInterface.OnMultiChoiceClickListener() {
	    				 @Override
	    				 public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	    		             multiSelectJobs[which] = isChecked;
	    				 }
	    			 });
	    			 
	    			 builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    				 public void onClick(DialogInterface dialog, int which) {
	    					 if (multiSelectJobs.length > 0)	{
	    						 SQLConnection sqlConnection = new SQLConnection(context);
	    						 String sql = context.getResources().getString(R.string.sql_insert_clock_in);
	    						 String lineItemIDList = "";
	    						 // Collects the checked IDs in display order: checking IDs 12 and
	    						 // 15 gives "12, 15, ", and after the append below this becomes
	    						 // "12, 15, -2".
	    						 for (int i = 0; i < multiSelectJobs.length; i++)	{
	    							 if (multiSelectJobs[i] == true)	{
	    								 lineItemIDList += lineItemList.get(i).ID + ", ";
	    							 }
	    						 }
	    						 // With nothing checked, no SQL is sent and the dialog still
	    						 // closes.
	    						 if (!lineItemIDList.equals(""))	{
	    							 lineItemIDList += "-2";
	    							 // The template arguments are the technician, this order and
	    							 // the ID list, in that order. The toast is shown right after
	    							 // the call, without checking its outcome.
	    							 sql = String.format(sql, tech, repairOrderID, lineItemIDList);
	    							 sqlConnection.ExecuteAsync(sql);
	    							 Toast toast = Toast.makeText(context, "Clocked in.", Toast.LENGTH_SHORT);
	    				        	 toast.show();
	    						 }	else	{
	    							 Toast toast = Toast.makeText(context, "You must select a labor to clock in on", Toast.LENGTH_SHORT);
	    				        	 toast.show();
	    						 }
	    					 }
	    					 dialog.dismiss();
	    				 }
	    			 });
	    			 
	    			 // Cancel only closes the dialog and writes nothing.
	    			 builder.setNegativeButton("Cancel",null);
	    			 
	    			 builder.setTitle("Clock In");
	    			 builder.show();
	    		 }	else	{
	    			 Toast toast = Toast.makeText(context, "There are no line items available or assigned to you. . .", Toast.LENGTH_LONG);
		        	 toast.show();
	    		 }
	    	 }
	    	 break;
	     case CLOCK_OUT:	{
	    		 // For order 1042 at 1.50 hours, this reads "Do you want to clock out of Order
	    		 // #1042?" followed by "Current Time: 1.50 Hours" and one bullet line per open
	    		 // item.
	    		 String message = String.format("Do you want to clock out of Order #%1$s?\n\nCurrent Time: %2$s Hours\n\n", clockedInRepairNumber, currentClockTime.toString());
	    		 for (GenericIdDescriptionPair pair : lineItemList)	{
	    			 message += "\u2022 " + pair.Description + "\n";
	    		 }
	    		 AlertDialog.Builder builder = new AlertDialog.Builder(context);
	
	    		 builder.setTitle("Clock Out");
	    		 builder.setMessage(message);
	    		 builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    			 public void onClick(DialogInterface dialog, int which) {
	    				 // Every open item is clocked out, not a chosen subset; IDs 7 and 9 give
	    				 // "7,9,-1".
	    				 String lineItemIDList = "";
	    				 for (GenericIdDescriptionPair pair : lineItemList)	{
	    					 lineItemIDList += pair.ID + ",";
	    				 }
	    				 lineItemIDList += "-1";
	    				 // Passes the rounded hours read earlier, so the time written is the one
	    				 // shown in the prompt.
	    				 String sql = String.format(context.getString(R.string.sql_update_clock_out), lineItemIDList, tech, currentClockTime.toString());
	    				 SQLConnection sqlConnection = new SQLConnection(context);
	    				 sqlConnection.ExecuteAsync(sql);
	    				 Toast toast = Toast.makeText(context, "Clocked out.", Toast.LENGTH_SHORT);
			        	 toast.show();
	    				 dialog.dismiss();
	    			 }
	    		 });  
	
	    		 builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	    			 public void onClick(DialogInterface dialog, int which) {
	    				 dialog.dismiss();
	    			 }
	    		 });
	
	    		 AlertDialog dialog = builder.create();
	    		 dialog.show();
	    	 }
	    	 break;
	     // Only reports the other order and runs no SQL.
	     case WRONG_RO:	{
	    		 AlertDialog.Builder builder = new AlertDialog.Builder(context);
	
	    		 builder.setTitle("Time Clock");
	    		 builder.setMessage("You are already clocked in to Order #" + clockedInRepairNumber);
	    		 builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    			 public void onClick(DialogInterface dialog, int which) {
	    				 dialog.dismiss();
	    			 }
	    		 });  
	
	    		 AlertDialog dialog = builder.create();
	    		 dialog.show();
	    	 }
	    	 break;
	     default:
	    	 break;
	     }
	     
	     // Cleared after every branch, including NONE, so the next showTimeClock call can start a
	     // new task.
	     isTimeClockBusy = false;
   	 }
   }

}
