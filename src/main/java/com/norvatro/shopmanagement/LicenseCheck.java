/*
 * Runs a background license check and, if the check fails, shows a non-cancelable dialog whose OK
 * button ends the process. The check reads the shop phone and asks a web service whether this
 * device is licensed. It then requires a non-empty product key from the database, and either
 * failure sets IsLicenseValid to false.
 */
package com.norvatro.shopmanagement;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.sql.ResultSet;

public class LicenseCheck extends Application {
	Context context = null;
	String ShopPhone = "";
	/**
	 * Starts true and is only ever set to false; an exception part way through keeps whatever
	 * value the check had reached.
	 */
	Boolean IsLicenseValid = true;
	
	public LicenseCheck(Context context1) {
		this.context = context1;
	}
	
	public void PerformCheck() {
		new PerformCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" });
	}
	
	private class PerformCheckTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... options) {
			try {
				SQLConnection sql = new SQLConnection(context);
				ResultSet rs = sql.Fill(context.getResources().getString(R.string.sql_select_shop_phone));
				if (rs.next()) {
					ShopPhone = rs.getString("Phone");
				}
				// Non-digits are removed, so a phone stored as (555) 123-4567 is sent as
				// 5551234567.
				ShopPhone = ShopPhone.replaceAll("\\D+","");
				String param = String.format("https://service.example/app/mobilecheck.asp?shopphone=%1$s&id=%2$s&version=%3$s", ShopPhone, Utilities.getDeviceID(context, true), String.valueOf(19));
				
				// Only a reply exactly equal to False marks the license invalid; any other reply
				// leaves the flag unchanged.
				boolean ret = HttpHelper.HttpGet(param, "").equals("False");
				if (ret) IsLicenseValid = false;
				
				// Check product key
				ResultSet rsp = sql.Fill(context.getResources().getString(R.string.sql_select_product_key));
				if (rsp.next())  {
					App.productKey = rsp.getString("ProductKey");
				}
				// An empty product key also fails the check, even when the web service accepted
				// the device.
				if (App.productKey.equals("")) {
					IsLicenseValid = false;
				}
	
			} catch (Exception ex) {
				Log.d("","");
			}
			
			return IsLicenseValid;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Exit the app if the license is not valid
			if (IsLicenseValid == false) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);  
				builder.setMessage("License not found.. please call support to reactivate.").setCancelable(false)  
				       .setPositiveButton("OK", new DialogInterface.OnClickListener() {  
				           @Override
				           public void onClick(DialogInterface dialog, int id) {  
				        	   android.os.Process.killProcess(android.os.Process.myPid());
				        		System.exit(1);
				           }  
				       }); 
				AlertDialog alert = builder.create();
				alert.show(); 
			}	
		}
	}
}
