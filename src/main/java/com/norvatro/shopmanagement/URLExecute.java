/*
 * Sends one-way HTTP GET requests in the background to report app actions. MobileAction and log
 * both look up the shop phone with a SQL query, strip it to digits, and request a fixed URL that
 * carries the phone and the action code. No request is sent when no digits remain. Execute
 * requests any given URL. Each request reads one response line and discards it, and no task passes
 * a result back to the caller.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.ResultSet;

public class URLExecute {
	
	/**
	 * Action codes sent as ActionTypeID by MobileAction or as UnifiedActionId by log, so changing
	 * a value changes what the server receives.
	 */
	public static final int MOBILE_ACTION_NEW_ESTIMATE = 0;
	public static final int MOBILE_ACTION_NEW_IMAGE = 1;
	public static final int MOBILE_ACTION_NEW_VEHICLE = 2;
	public static final int MOBILE_ACTION_NEW_CUSTOMER = 3;
	public static final int MOBILE_ACTION_NEW_VIN_SCAN = 4;
	public static final int MOBILE_ACTION_NEW_CANNED_JOB = 5;
	public static final int MOBILE_ACTION_NEW_SYMPTOM = 6;
	public static final int MOBILE_ACTION_NEW_RECOMMENDATION = 7;
	public static final int MOBILE_ACTION_NEW_INSPECTION = 8;
	public static final int MOBILE_ACTION_NEW_LUBE = 9;
	public static final int MOBILE_ACTION_NEW_KEYTAG = 10;
	public static final int MOBILE_ACTION_NEW_TEXT_MESSAGE = 11;
	public static final int MOBILE_ACTION_NEW_LICENSE_DECODE = 12;
	public static final int MOBILE_ACTION_NEW_ADDRESS_MAP = 13;
	public static final int MOBILE_ACTION_NEW_NOTE = 14;
	public static final int MOBILE_ACTION_NEW_TEAMCHAT = 15;
	public static final int MOBILE_ACTION_NEW_PART = 16;
	public static final int MOBILE_ACTION_NEW_INVENTORY = 17;
	public static final int MOBILE_ACTION_NEW_LABOR = 18;
	
	public static final int MOBILE_ACTION_NEW_PRODEMAND_LOGIN = 19;
	public static final int MOBILE_ACTION_NEW_PRODEMAND_LABOR = 20;
	public static final int MOBILE_ACTION_NEW_PRODEMAND_PART = 21;
	public static final int MOBILE_ACTION_NEW_PRODEMAND_FLUID = 22;
	public static final int MOBILE_ACTION_NEW_PRODEMAND_TSB = 23;
	public static final int MOBILE_ACTION_NEW_PRODEMAND_TIRE_FITMENT = 24;
	public static final int MOBILE_ACTION_NEW_CAPTURE_SIG = 25;
	public static final int MOBILE_ACTION_NEW_PRODEMAND_AUTO_TSB = 26;
	public static final int MOBILE_ACTION_NEW_PRODEMAND_WIRING_DIAGRAM = 27;
	public static final int MOBILE_ACTION_NEW_REVISION_FROM_MPI = 28;
	
	public static final int MOBILE_ACTION_NEW_IMAGE_DRAWING = 29;
	public static final int MOBILE_ACTION_NEW_PRINT_ORDER = 30;
	public static final int MOBILE_ACTION_NEW_SURE_TRACK_LOGIN = 31;
	
	public static final int MOBILE_ACTION_NEW_SURE_TRACK_SEARCH = 32;
	public static final int MOBILE_ACTION_NEW_SURE_TRACK_ARTICLE_VIEW = 33;
	public static final int MOBILE_ACTION_NEW_SURE_TRACK_ARTICLE_TO_ORDER = 34;
	public static final int MOBILE_ACTION_NEW_SURE_TRACK_TOP_ISSUES_TO_INSPECTION = 35;
	public static final int MOBILE_ACTION_NEW_REVERSE_PHONE = 36;
	public static final int MOBILE_ACTION_NEW_PRIVATE_CHAT = 37;
	public static final int MOBILE_ACTION_NEW_CANNED_NOTE = 38;
	public static final int MOBILE_ACTION_NEW_INSPECTION_PASS_ALL = 39;
	public static final int MOBILE_ACTION_NEW_TIME_CLOCK = 40;
	public static final int MOBILE_ACTION_NEW_ORDER_SHARE = 41;
	public static final int MOBILE_ACTION_NEW_PRINT_TECHWORKSHEET = 42;
	public static final int MOBILE_ACTION_NEW_PRODEMAND_RESETS = 43;
	public static final int MOBILE_ACTION_NEW_LICENSE_OCR = 44;
	
	//AllData Actions
	public static final int MOBILE_ACTION_NEW_ALLDATA_LOGIN = 97;
	public static final int MOBILE_ACTION_NEW_ALLDATA_SEARCH = 98;
	
	//Conversion to order
	public static final int MOBILE_ACTION_NEW_CONVERT_TO_ORDER = 95;
	
	/**
	 * MobileActionTask is an inner class and uses this for the SQL lookup and string resources.
	 * LogTask is static and receives its Context as a task argument instead.
	 */
	Context context;
	
	public URLExecute(Context context)	{
		this.context = context;
	}
	
	public void MobileAction(int actionType)	{
		// MobileActionTask reads only actionType[0], so the empty second argument is ignored.
		new MobileActionTask().execute(String.valueOf(actionType),"");
	}
	
	public void log(int actionType)	{
		// The context and action code go in as Object varargs, and LogTask casts them back by
		// position, so their order matters.
		new LogTask().execute(context, actionType);
	}
	
	public void Execute(String _url)	{
    	// The second argument becomes SubmitAction's default result, which is replaced by "ERROR"
    	// if the request fails; nothing reads it.
    	new SubmitAction().execute(_url,"");
    }
	
	private static class SubmitAction extends AsyncTask<String, Void, String> {
		
		protected String doInBackground(String... params)
		{
			URL obj;
			BufferedReader in;
			String result = params[1];
			try {
				obj = new URL(params[0]);
				in = new BufferedReader(new InputStreamReader(obj.openStream()));
		        // Opening the stream sends the request, and reading one line waits for the
		        // response to start before the stream is closed.
		        in.readLine();
		        in.close();
			} catch (Exception e) {
				result = "ERROR";
			}
			return result;
		}
		
		protected void onPostExecute(String result)
	    {
			
	    }
	}
	
	private class MobileActionTask extends AsyncTask<String, Void, String> {
		
		protected String doInBackground(String... actionType)
		{
			URL obj;
			BufferedReader in;
			String result = "";
			try {
				SQLConnection sqlConnection = new SQLConnection(context);
				String sql = context.getString(R.string.sql_select_shop_phone);
				ResultSet rs = sqlConnection.Fill(sql);
				String shopPhone = "";
				if (rs.next())	{
					shopPhone = rs.getString("phone");
				}
				
				// Removes every non-digit, so "555-0100" becomes "5550100".
				shopPhone = shopPhone.replaceAll("\\D+","");
				
				// A missing row, or a phone with no digits, sends nothing.
				if (!shopPhone.equals(""))	{
					String urlString = "https://www.actions.example/bot/web/app/mobileaction.asp?ShopPhone=%1$s&ActionTypeID=%2$s";
					urlString = String.format(urlString, shopPhone, actionType[0]);
					obj = new URL(urlString);
					in = new BufferedReader(new InputStreamReader(obj.openStream()));
			        in.readLine();
			        in.close();
				}
			} catch (Exception e) {
			}
			// Always empty: any failure in the lookup or the request ends the task silently, so
			// callers can't tell whether the action was recorded.
			return result;
		}
		
		protected void onPostExecute(String result)
	    {
			
	    }
	}

	/**
	 * Static, so it holds no reference to the outer URLExecute; the Context arrives as obj[0] and
	 * the action code as obj[1].
	 */
	private static class LogTask extends AsyncTask<Object, Void, String> 	{
   	 
   	 protected String doInBackground(Object... obj) {
		 URL obj2;
		 BufferedReader in;
		 try {
			 Context context = (Context)obj[0];
			 // Unboxes the Integer that log created by autoboxing its int argument.
			 int actionType = (Integer)obj[1];
			 String shopPhone = "";
			 SQLConnection sqlConnection = new SQLConnection(context);
			 String sql = context.getString(R.string.sql_select_shop_phone);
			 ResultSet rs = sqlConnection.Fill(sql);
			 if (rs.next())	{
				 shopPhone = rs.getString("phone");
			 }
			 shopPhone = shopPhone.replaceAll("\\D+","");
			 
			 if (!shopPhone.equals(""))	{
				 String urlString = "https://www.product-log.example/api/api.aspx?shopphone=%1$s&request=unifiedproductlog&UnifiedProductId=8&UnifiedActionId=%2$s";
				 // The shop phone and action code fill the two format slots in that order, with
				 // the code as decimal text.
				 urlString = String.format(urlString, shopPhone, String.valueOf(actionType));
				
				 obj2 = new URL(urlString);
				 in = new BufferedReader(new InputStreamReader(obj2.openStream()));
			        in.readLine();
			        in.close();
			 }
		} catch (Exception e) {
		}
		return "";
   	 }

   	 protected void onPostExecute(String result)
   	 {
   		 
   	 }
   }
}
