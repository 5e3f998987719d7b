/*
 * Manages edit locks on records through two channels: lock rows are read with database queries,
 * while creating and removing locks goes through web requests. takeOwnership chains both: a
 * background query finds any existing lock, deletes it, then on the UI thread reports the previous
 * holder and posts a new lock for this user. The lock user is the stored employee name joined to
 * the device ID, and isLockedByAnotherUser compares against that same string. Every request
 * listener ignores its result, and exceptions are swallowed.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import java.sql.ResultSet;

import net.casper.data.model.CDataRowSet;

public class RecordLock {

	private Context context= null;
	
	public RecordLock (Context c)
	{
		context = c;	
	}

	public void takeOwnership(String RepairOrderID) {
			new TakeOwnershipTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,  new String[] {RepairOrderID,""});	
	}
	private class TakeOwnershipTask extends AsyncTask<String, Void, String> {
		/**
		 * Written in doInBackground and read in onPostExecute, so it passes the record ID across
		 * threads.
		 */
		String repairOrderID="";
		String lockedbyComputer="";
	    @Override
	    protected String doInBackground(String... params) {
	    	try {

	    		repairOrderID=params[0];
	    		SQLConnection conn = new SQLConnection(context);
	    	    ResultSet rs  = conn.Fill(String.format(context.getString(R.string.sql_select_record_lock),repairOrderID));
	    	    // Only the first matching lock row is looked at; its UserName is kept for the
	    	    // message.
	    	    if (rs.next())
		    	{
	    	    	lockedbyComputer=rs.getString("UserName");
	    	    	// The removal itself is asynchronous and is not awaited before the new lock is
	    	    	// added.
	    	    	delete(repairOrderID);
		    	}
	    	    conn.CloseConnection();
	    	} catch (Exception e) {}
	        return params[1];
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	if (context!=null)
	    	{
	    		if (!lockedbyComputer.equals(""))
	    		{
	    				Toast.makeText( context, "This order was locked by: " + lockedbyComputer, Toast.LENGTH_LONG).show();
	    		}

	    		// The new lock is posted even when the query found nothing or failed.
	    		RecordLock.this.add(repairOrderID);
	    		
	    	}
	    }
	}
	public void add(String recordId)
	{
		WebRequestHelper req = new WebRequestHelper();
		req.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {

			@Override
			public void onRequestComplete(String result) {			
			}
		});
		SharedPreferences sp =context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		
		// The path combines the record ID, the stored LocationID (empty if unset) and the lock
		// user string.
		req.MakeRequestAsync(new NapaRequestParameters(context,"/api/v1/estimates/"+ recordId + "/locks/" +sp.getString("LocationID", "")+ "/"+ getLockUser(),WebRequestHelper.RequestMethod.HttpPost,null));
	}
	
	private String getLockUser()
	{
		SharedPreferences sp =context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		String lockname = sp.getString("MobileUserEmployeeName", "");
		String deviceId = Utilities.getDeviceID(context, false);
		// With no stored employee name, the device ID alone is the lock user; otherwise it is the
		// name, a hyphen and the device ID.
		return lockname.equals("")? deviceId : lockname + "-" + deviceId;
	}
	public void delete(String recordId)
	{
		SQLHelper helper = new SQLHelper(context);
		helper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
			
			@Override
			public void onQueryComplete(CDataRowSet result) {
				Integer dslId=0;
				try {
					// Only the first lock row found for the record is removed, by its
					// DocumentLockId.
					if (result.next())
					{
						dslId = result.getInt("DocumentLockId");
						WebRequestHelper helper = new WebRequestHelper();
						helper.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {

							@Override
							public void onRequestComplete(String result) {
								
							}
						});
						helper.MakeRequestAsync(new NapaRequestParameters(context,"/api/v1/locks/" +dslId.toString(),WebRequestHelper.RequestMethod.HttpDelete,null));
					}		
				}
				catch (Exception ex){}
			}
		});
		helper.fill(String.format(context.getString(R.string.sql_select_record_lock),recordId));
		
	}
	public void deleteAllDeviceLocks()
	{
		SQLHelper helper = new SQLHelper(context);
		helper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
			
			@Override
			public void onQueryComplete(CDataRowSet result) {
				Integer dslId=0;
				try {
					// Unlike delete, every lock row returned for this lock user is removed, one
					// web request per row.
					while (result.next())
					{
						dslId = result.getInt("DocumentLockId");
						WebRequestHelper helper = new WebRequestHelper();
						helper.setRequestCompleteListener(new WebRequestHelper.OnRequestCompleteListener() {

							@Override
							public void onRequestComplete(String result) {
								
							}
						});
						helper.MakeRequestAsync(new NapaRequestParameters(context,"/api/v1/locks/" +dslId.toString(),WebRequestHelper.RequestMethod.HttpDelete,null));
					}		
				}
				catch (Exception ex){}
				
			}
		});
		helper.fill(context.getString(R.string.sql_select_record_locks_by_user), String.valueOf(getLockUser()));
		
	}

	/**
	 * Runs the query on the calling thread and returns an empty string when there is no lock or
	 * any error occurs.
	 */
	public String getLock(String recordId) {
		  String result="";
    	    try
    		{
    	    	SQLConnection conn = new SQLConnection(context);
    	        ResultSet rs;
    	        rs = conn.Fill(String.format(context.getString(R.string.sql_select_record_lock),recordId));
    	        if (rs.next()){
    		    	result=rs.getString("UserName");
    		    }
    	        conn.CloseConnection();
     
    		}catch (Exception ex1)
    		{
    			
    		}
    		return result;
	}

	/**
	 * A lock held under this device's own lock user string, or no lock at all, gives false.
	 */
	public boolean isLockedByAnotherUser(String recordId) {
		  String device = getLock(recordId);

		  boolean exists=false;
		String deviceId = getLockUser();
		if (!device.equals("")) {
			if (!device.equals(deviceId)) exists=true;
		}
		return exists;
		  
	 
	}
	
}
