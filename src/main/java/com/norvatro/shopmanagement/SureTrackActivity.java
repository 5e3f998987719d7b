/*
 * Searches repair-article data for the vehicle on the current repair order through
 * ProDemandHelper. On create it reads saved credentials, logs in on a pool thread, and on success
 * stores the decoded vehicle and loads four lists of common items: components, DTCs, symptoms and
 * searches. Tapping a common item runs a search with its title, and tapping a search result
 * downloads the article JSON and opens SureTrackArticleActivity. Back from the results view
 * returns to the common lists without reloading them. A failed login sends the user to
 * ProDemandLoginActivity, whose result triggers a new login.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class SureTrackActivity extends Activity {

	private Activity activity;
	private Typeface font;
	
	private ProgressBar LoadingProgressBar;
	
	private LinearLayout ContentLayout;
	private LinearLayout SearchResultsLayout;
	
	private LinearLayout ComponentsLayout;
	private LinearLayout DTCLayout;
	private LinearLayout SymptomsLayout;
	private LinearLayout CommonSearchesLayout;
	
	private EditText SearchEditText;

	private ProDemandHelper prodemand;
	
	private String RepairOrderID = "";
	private String VehicleID = "";
	
	/**
	 * Starts as empty parameters and is replaced by the login response's vehicle on success; both
	 * the search task and the common-items task pass its Uri.
	 */
	private ProDemandVehicleParameters vehicle = new ProDemandVehicleParameters();

	private String ProDemandUser = "";
	private String ProdDemandPassword = "";
	private int ProDemandBrand = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sure_track);

		activity = this;
		font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		Utilities.applyFonts(findViewById(android.R.id.content), font);
		setTitle(getTitle());
    	
    	getActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	Utilities.hideKeyboard(activity);
    	
    	Bundle bundle = getIntent().getExtras();
    	RepairOrderID = bundle.getString("RepairOrderID");
    	VehicleID = bundle.getString("VehicleID");
    	
    	LoadingProgressBar = (ProgressBar)findViewById(R.id.LoadingProgressBar);
    	
		ContentLayout = (LinearLayout)findViewById(R.id.ContentLayout);
		SearchResultsLayout = (LinearLayout)findViewById(R.id.SearchResultsLayout);
		ComponentsLayout = (LinearLayout)findViewById(R.id.ComponentsLayout);
		DTCLayout = (LinearLayout)findViewById(R.id.DTCLayout);
		SymptomsLayout = (LinearLayout)findViewById(R.id.SymptomsLayout);
		CommonSearchesLayout = (LinearLayout)findViewById(R.id.CommonSearchesLayout);
		
		SearchEditText = (EditText)findViewById(R.id.SearchEditText);
		
		SearchEditText.setOnEditorActionListener(new EditAction());
		
		// The common lists stay hidden until GetCommonItemsTask has filled them.
		HideShowCommons(true);
		SetCredentialsAndLogin();
		
		new URLExecute(activity).MobileAction(URLExecute.MOBILE_ACTION_NEW_SURE_TRACK_LOGIN);
	}
	
	@Override
	public void setTitle(CharSequence title) {

		SpannableString s = new SpannableString(title);
		s.setSpan(new TypeFaceSpan(font), 0, s.length(),
		        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    getActionBar().setTitle(s);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_sure_track, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.action_prodemand_account) {
			Intent i = new Intent(activity, ProDemandLoginActivity.class);
			// Request code 1 marks a voluntary account change from the menu, as opposed to 0 for a
			// forced re-login after invalid credentials.
			startActivityForResult(i, 1);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// With search results on screen, Back clears the search and re-shows the already loaded
		// common lists; only from the common view does it close the activity.
		if (SearchResultsLayout.getVisibility() == View.VISIBLE)
		{
			GetCommonItems(true);
		}
		else
		{
			finish();
		}
	}
	
	private void SetCredentialsAndLogin()
	{
		// An empty user and password or brand 0 are used when nothing has been saved yet; the
		// login then reports the outcome.
		SharedPreferences pref = getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		ProDemandUser = pref.getString("ProDemandUser","");
		ProdDemandPassword = pref.getString("ProDemandPassword","");
		ProDemandBrand = pref.getInt("ProDemandBrand", 0);
		prodemand = new ProDemandHelper(ProDemandUser, ProdDemandPassword, ProDemandBrand);
		
		LoginTask task = new LoginTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "","");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 0 (forced re-login) always acts: OK retries the login, anything else backs out,
		// which finishes the activity when no results are shown. Code 1 (menu) acts only on OK, so
		// a cancelled account change leaves the screen as it was.
		if (requestCode == 0 || (requestCode == 1 && resultCode == Activity.RESULT_OK)) {
			if (resultCode == Activity.RESULT_OK) {
				SetCredentialsAndLogin();
			} else {
				onBackPressed();
			}
		}
	}
	
	/**
	 * true only swaps back to the existing common lists; false also clears the search and fetches
	 * the lists again, with the spinner shown meanwhile.
	 */
	private void GetCommonItems(boolean ShowContentOnly)
	{
		SearchResultsLayout.setVisibility(View.GONE);
		SearchEditText.setText("");
		if (!ShowContentOnly)
		{
			LoadingProgressBar.setVisibility(View.VISIBLE);
			GetCommonItemsTask task2 = new GetCommonItemsTask();
			task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
		}
		else
		{
			HideShowCommons(false);
		}
	}
	
	private void HideShowCommons(boolean Hide)
	{
		// The initial 0 is always overwritten by one of the two branches below.
		int visibility = 0;
		
		if (Hide)
		{
			visibility = View.GONE;
		}
		else
		{
			visibility = View.VISIBLE;
		}
		
		ComponentsLayout.setVisibility(visibility);
		DTCLayout.setVisibility(visibility);
		SymptomsLayout.setVisibility(visibility);
		CommonSearchesLayout.setVisibility(visibility);
	}
	
	private void SearchSureTrack(String SearchStr)
	{
		HideShowCommons(true);
		// Results from the previous search are removed before the new task appends its views.
		SearchResultsLayout.removeAllViews();
		LoadingProgressBar.setVisibility(View.VISIBLE);
		SearchResultsLayout.setVisibility(View.VISIBLE);
		
		SearchSureTrackTask task = new SearchSureTrackTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{SearchStr});
	}

	private class SearchSureTrackTask extends AsyncTask<String, Void, String>
	{
		ProDemandHelper.SureTrackSearchResults SearchResults;
		
		@Override
		protected String doInBackground(String... params) {
			
			try
			{	
				// Any exception leaves SearchResults null, and onPostExecute then adds nothing.
				SearchResults = prodemand.GetSureTrackSearch(vehicle.Uri, params[0]);
			}
			catch (Exception e){}
			
			return "";

		}
		
		 @Override
		 protected void onPostExecute( String result ) {
			 
			 if (SearchResults != null)
			 {
				 for (ProDemandHelper.SureTrackSearchResultItem item : SearchResults.Results )
				 {
					 SureTrackItemView view = new SureTrackItemView(activity, null);
					 view.setTitle(item.Title);
					 view.setDescription(item.Summary);
					 view.setCount(item.FixedItCount);
					 view.setType(SureTrackItemView.SureTrackType.ARTICLE);
					 view.setArticleId(item.Id);
					 
					 view.setOnClickListener(new SureTrackItemViewClick());
					 
					 SearchResultsLayout.addView(view);
				 }
				 
				 LoadingProgressBar.setVisibility(View.GONE);
				 SearchResultsLayout.setVisibility(View.VISIBLE);
				 
				 // An empty result shows a message and calls onBackPressed; since the results
				 // layout is visible at this point, that returns to the common lists rather than
				 // finishing.
				 if (SearchResults.Results.size() == 0)
				 {
					 Toast.makeText(activity, "No SureTrack articles found for this search.", Toast.LENGTH_LONG).show();
					 onBackPressed();
				 }
			 }
		 }
	}
	
	private void LoadSureTrackArticle(String ArticleID, String ArticleTitle)
	{
		LoadingProgressBar.setVisibility(View.VISIBLE);
		
		LoadSureTrackArticleTask task = new LoadSureTrackArticleTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ArticleID, ArticleTitle});
	}
	
	private class LoadSureTrackArticleTask extends AsyncTask<String, Void, String>
	{
		String ArticleTitle;
		
		@Override
		protected String doInBackground(String... params) {
			
			String result = "";
			
			try
			{
				ArticleTitle = params[1];
				result = prodemand.GetSureTrackArticleJsonString(params[0]);
			}
			catch (Exception e){}
			
			return result;

		}
		
		 @Override
		 protected void onPostExecute( String result ) {
			 LoadingProgressBar.setVisibility(View.GONE);
			 
			 // An empty string means the download failed or returned nothing, so only the spinner
			 // is hidden and no article opens.
			 if (!result.equals(""))
			 {
				 Bundle bundle = new Bundle();
				 bundle.putString("RepairOrderID", RepairOrderID);
				 bundle.putString("ArticleTitle", ArticleTitle);
				 bundle.putString("ArticleData", result);
				 
				 Intent i = new Intent(activity, SureTrackArticleActivity.class);
				 i.putExtras(bundle);
				 startActivity(i);
			 }
		 }
	}
	
	private class GetCommonItemsTask extends AsyncTask<String, Void, String>
	{
		
		ProDemandHelper.SureTrackCommonHeader CommonHeader;
		
		@Override
		protected String doInBackground(String... params) {
			
			try
			{
				CommonHeader = prodemand.GetSureTrackCommonHeader(vehicle.Uri);
				
			}
			catch (Exception e){}
			
			return "";
		}
		
		 @Override
		 protected void onPostExecute( String result ) {
			 
			 if (CommonHeader != null)
			 {
				 // When components, DTCs and symptoms are all empty, a message is shown and the
				 // activity finishes; Searches is not part of this check.
				 if (CommonHeader.Components.size() == 0 && CommonHeader.DTCs.size() == 0 && CommonHeader.Symptoms.size() == 0)
				 {
					 Toast.makeText(activity, "There was a problem obtaining SureTrack data for this vehicle, did you decode the VIN?", Toast.LENGTH_LONG).show();
					 finish();
				 }
			 
				 // Each list adds views to its own layout; every view is typed COMMON, so tapping
				 // it runs a search with its title.
				 for (ProDemandHelper.SureTrackCommonItem item : CommonHeader.Components)
				 {
					 SureTrackItemView view = new SureTrackItemView(activity, null);
					 view.setTitle(Utilities.toTitleCase(item.Name));
					 view.setCount(item.Count);
					 view.setType(SureTrackItemView.SureTrackType.COMMON);
					 view.setOnClickListener(new SureTrackItemViewClick());
					 ComponentsLayout.addView(view);
				 }
				 
				 for (ProDemandHelper.SureTrackCommonItem item : CommonHeader.DTCs)
				 {
					 SureTrackItemView view = new SureTrackItemView(activity, null);
					 view.setTitle(Utilities.toTitleCase(item.Name));
					 view.setDescription(Utilities.toTitleCase(item.Description));
					 view.setCount(item.Count);
					 view.setType(SureTrackItemView.SureTrackType.COMMON);
					 view.setOnClickListener(new SureTrackItemViewClick());
					 DTCLayout.addView(view);
				 }
				 
				 for (ProDemandHelper.SureTrackCommonItem item : CommonHeader.Symptoms)
				 {
					 SureTrackItemView view = new SureTrackItemView(activity, null);
					 view.setTitle(Utilities.toTitleCase(item.Name));
					 view.setDescription(Utilities.toTitleCase(item.Description));
					 view.setCount(item.Count);
					 view.setType(SureTrackItemView.SureTrackType.COMMON);
					 view.setOnClickListener(new SureTrackItemViewClick());
					 SymptomsLayout.addView(view);
				 }
				 
				 for (ProDemandHelper.SureTrackCommonItem item : CommonHeader.Searches)
				 {
					 SureTrackItemView view = new SureTrackItemView(activity, null);
					 view.setTitle(Utilities.toTitleCase(item.Name));
					 view.setCount(item.Count);
					 view.setType(SureTrackItemView.SureTrackType.COMMON);
					 view.setOnClickListener(new SureTrackItemViewClick());
					 CommonSearchesLayout.addView(view);
				 }
				 
				 LoadingProgressBar.setVisibility(View.GONE);				 
				 // The lists become visible only after all four have been filled.
				 HideShowCommons(false);
			 }
		 }
	}
	
	private class LoginTask extends AsyncTask<String, Void, ProDemandHelper.LoginResponse>
	{
		@Override
		protected ProDemandHelper.LoginResponse doInBackground(String... params) {
			
			ProDemandHelper.LoginResponse login;
			
			try
			{
				login = prodemand.Login(activity, VehicleID);
			}
			catch (Exception e){login = new ProDemandHelper.LoginResponse(); e.printStackTrace();}
			
			return login;

		}
		
		 @Override
		 protected void onPostExecute( ProDemandHelper.LoginResponse login ) {
			 
			 // 0: vehicle decoded, 1: invalid credentials, 2: no data for vehicle
			 switch (login.responseCode)
			 {
			 	case ProDemandHelper.RESPONSE_CODE_SUCCESS:
			 		{
			 			vehicle = login.vehicle;
			 			// The vehicle must be stored before GetCommonItems runs, because the task
			 			// reads vehicle.Uri.
			 			GetCommonItems(false);
			 			
			 			break;
			 		}
			 	case ProDemandHelper.RESPONSE_CODE_INVALID_LOGIN:
			 		{
			 			Toast.makeText(activity, "Your username and/or password was incorrect.", Toast.LENGTH_LONG).show();
			 			
			 			Intent i = new Intent(activity, ProDemandLoginActivity.class);
			 			// Request code 0 makes onActivityResult either retry the login or close
			 			// this screen.
			 			startActivityForResult(i, 0);
			 			
			 			break;
			 		}
			 	case ProDemandHelper.RESPONSE_CODE_INVALID_VEHICLE:
			 		{
			 			Toast.makeText(activity, "No information was found for this vehicle.  Did you forget to decode the VIN?", Toast.LENGTH_LONG).show();
			 			
			 			break;
			 		}
			 }
		 }
	}
	
	class SureTrackItemViewClick implements View.OnClickListener {
		
	    @Override
	    public void onClick(View v) {
	    	
	    	// The cast assumes this listener is only attached to SureTrackItemView instances, as
	    	// the tasks above do.
	    	SureTrackItemView sureTrackView = (SureTrackItemView)v;
	    	
	    	switch (sureTrackView.getType())
	    	{
		    	case COMMON:
	    		{
	    			// The search box is filled in so the user sees which item the results belong
	    			// to.
	    			SearchEditText.setText(sureTrackView.getTitle());
	    			SearchSureTrack(sureTrackView.getTitle());
	    			
	    			break;
	    		}
	    		case ARTICLE:
	    		{
	    			LoadSureTrackArticle(sureTrackView.getArticleId(), sureTrackView.getTitle());
	    			
	    			break;
	    		}
	    	}
	    }
	}
	
	class EditAction implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			
			if (actionId == EditorInfo.IME_ACTION_SEARCH)
			{
				InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Toggles the soft keyboard, which closes it since it is open while the user is
				// typing.
				imm.toggleSoftInput(0, 0);
				
				String SearchStr = SearchEditText.getText().toString();
				
				// An empty query is ignored, but the action is still reported as handled below.
				if (!SearchStr.equals(""))
				{
					SearchSureTrack(SearchStr);
				}
				
				handled = true;
			}
			
			return handled;
		}
	}
}
