package com.norvatro.shopmanagement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

public class MobileUser {

	private Context context;
	
	/**
	 * MobileUser will prompt the current user to select a user name to log in as
	 * @param context is the current context (used to generate the username prompt)
	 */
	public MobileUser(Context context){
		this.context = context;
	}
	
	/**
	 * PromptForUser will determine if the current mobile user has been 
	 * set up.  If not, then it will pull up the mobileuseractivity
	 * screen.
	 * @param onlyIfNoUser if false, the mobile user screen is always shown;
	 * if true, it is only shown when no mobile user has been stored
	 */
	public void PromptForUser(Boolean onlyIfNoUser){
		SharedPreferences settings = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		String mobileUser = settings.getString("MobileUserEmployeeName", "");
		if (!onlyIfNoUser || (onlyIfNoUser && mobileUser.equals(""))){
			CheckUserTask checkUser = new CheckUserTask();
			checkUser.execute("","");
		}
	}
	
	private class CheckUserTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... arg0) {
			// check to see if the shared settings table is present
			String mobileTableFound = "FALSE";
			try {
				SQLConnection conn = new SQLConnection(context);
				if (conn.TableExists("BOT.dbo.SharedSettings")) mobileTableFound = "TRUE";
			}catch (Exception ex){
				
			}
			return mobileTableFound;
		}
		
		@Override
		protected void onPostExecute(String readResult) {
			if (readResult.equals("TRUE")) {
				// load the mobile activity page
				Intent mobile = new Intent(context, MobileUserActivity.class);
				context.startActivity(mobile);
			}
		 }
	}
}
