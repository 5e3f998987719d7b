/*
 * Edits or creates one vehicle recommendation: the starting intent's extras choose new versus edit
 * and pre-fill the form, and the save menu action writes an insert or update. Category and
 * standard-note pickers each query the database on a background task, fill a pair of index-aligned
 * lists, then show a choice dialog on the UI thread. Choosing a category sets the ID kept in rec
 * and shows its description. Choosing a note replaces the recommendation text. The date picker,
 * text field and chosen category ID are read only when the user saves.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;

public class RecommendationActivity extends Activity {

	private ArrayList<String> CategoryDescList;
	/**
	 * Filled together with CategoryDescList, one entry per row, so a dialog position picks the
	 * matching Category.
	 */
	private ArrayList<Category> CategoryList;
	private ArrayList<String> StandardNoteDescList;
	/**
	 * Same index alignment as the category lists: StandardNoteDescList feeds the dialog, this list
	 * supplies the chosen note's text.
	 */
	private ArrayList<StandardNote> StandardNoteList;
	DatePicker RecommendationDatePicker;
    EditText RecommendationTextEditText;
    EditText RecommendationCategoryEditText;
    /**
     * Used only to split the stored millisecond timestamp into year, month and day for the date
     * picker.
     */
    final Calendar c = Calendar.getInstance();
    /**
     * All fields start as empty strings, so the empty checks in onCreate and SaveRecommendation
     * mean "new record" or "not chosen yet".
     */
    RecommendationEditItem rec = new RecommendationEditItem();
	private Typeface font;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommendation);
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The font must be loaded before setTitle below, because the overridden setTitle wraps the
		// title in a span built from this field.
		font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
	     Utilities.applyFonts(findViewById(android.R.id.content), font);
	 	setTitle(getTitle());
		
	     RecommendationDatePicker = (DatePicker) findViewById(R.id.datePicker);
	     RecommendationTextEditText=(EditText) findViewById(R.id.RecommendationTextEditText);
	     
	     RecommendationCategoryEditText=(EditText) findViewById(R.id.RecommendationCategoryEditText);
	     // Opens the category picker instead of letting the field be typed into.
	     RecommendationCategoryEditText.setOnTouchListener(new View.OnTouchListener(){
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                	SetCategory();
	                }
	                // Returning true consumes every touch event, so the field never handles it
	                // itself; the picker opens only on ACTION_DOWN.
	                return true;
	            }
	        });
	     
	     // The caller must supply VehicleID and RecommendationID; equals is called on
	     // RecommendationID, so it has to be non-null.
	     Bundle extras =getIntent().getExtras();
	     
		 rec.VehicleID= extras.getString("VehicleID");
		 rec.RecommendationID=extras.getString("RecommendationID");
		 // A non-empty RecommendationID means edit mode, and the category, text and date are read
		 // from the extras.
		 if (!rec.RecommendationID.equals("")){
			 rec.CategoryID=extras.getString("CategoryID");
			 RecommendationCategoryEditText.setText(extras.getString("CategoryDesc")); 
			 RecommendationTextEditText.setText(extras.getString("RecommendText")); 
			 c.setTimeInMillis(extras.getLong("RecommendDate"));
			 RecommendationDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		 }
		 // The tasks build dialogs from this field, and SaveRecommendation uses it for the toast
		 // and the connection.
		 activity=this;
	}
	Activity activity;
	@Override
    public void setTitle(CharSequence title) {
    	// The span covers the whole title, from 0 to its length, so the action bar title uses the
    	// loaded font.
    	SpannableString s = new SpannableString(title);
    	s.setSpan(new TypeFaceSpan(font), 0, s.length(),
    	                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	getActionBar().setTitle(s);     
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.recommendation, menu);
		return true;
	}
	@Override	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.action_recommendation_standard_notes :
				SetStandardNote();

				break;
			case R.id.action_recommendation_add :
				SaveRecommendation();
				break;
			// The action bar Up button behaves like the Back key.
			case android.R.id.home :
				onBackPressed();
				break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void SetCategory()  {
		// The two empty strings are never read by the task.
		new SetCategoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,  new String[] {"",""});
	}
	private void SetStandardNote()  {
		new SetStandardNoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,  new String[] {"",""});
	}
	private class SetStandardNoteTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				// Both lists are replaced on every run, so repeated taps do not add duplicate
				// entries.
				StandardNoteList = new ArrayList<StandardNote>();
				StandardNoteDescList = new ArrayList<String>();
				SQLConnection conn = new SQLConnection(getBaseContext());
				String SQL = "select  [Description], [Text] AS NoteText from SM.StandardNotes order by description";
				ResultSet rs = conn.Fill(SQL);
				// If Fill returns null or a read fails, the exception is caught and the lists stay
				// empty or partly filled.
				while (rs.next()) {
					StandardNote cat = new StandardNote();
					cat.Description = rs.getString("Description");
					cat.NoteText = rs.getString("NoteText");
					StandardNoteList.add(cat);
					StandardNoteDescList.add(rs.getString("Description"));
				}

			}
			catch (Exception ex) {
				Log.d("", "");
			}
			return "";

		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog appears only when at least one note was loaded; with no rows the action
			// does nothing visible.
			if (StandardNoteList != null && StandardNoteDescList != null) {
				if (StandardNoteList.size() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setItems(StandardNoteDescList.toArray(new String[StandardNoteDescList.size()]), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Replaces the whole current text with the note's text; it does not
							// append.
							RecommendationTextEditText.setText(StandardNoteList.get(which).NoteText);
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("Cancel", null);
					builder.setTitle ("StandardNote");
					builder.show();
				}
			}

		}

	}
	private class SetCategoryTask extends AsyncTask<String, Void, String> {
	    @Override
	    protected String doInBackground(String... params) {
	       	   try
	        	{
	        		CategoryList=new ArrayList<Category>();
	        		CategoryDescList= new ArrayList<String>();
	            	SQLConnection conn = new SQLConnection(getBaseContext());
	           	    // The category query comes from a string resource and must return Description
	           	    // and CategoryID columns.
	           	    String SQL = getResources().getString(R.string.sql_select_categories);
	                ResultSet rs = conn.Fill(SQL);
	                while (rs.next()) { 
	                	Category cat = new Category();
	                	cat.Description=rs.getString("Description");
	                	cat.CategoryID=rs.getString("CategoryID");
	                	CategoryList.add(cat);
	                	CategoryDescList.add(rs.getString("Description"));
	                 }
	             	 
	        	}
	        	catch (Exception ex)
	        	{
	        		Log.d("","") ;
	        	}
	        return "";

	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	if (activity!=null) {
	    		if(CategoryList!=null) {
		    		if(CategoryDescList!=null) {
		    			if (CategoryList.size() > 0) {
		    				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    				builder.setItems(CategoryDescList.toArray(new String[CategoryDescList.size()]), new DialogInterface.OnClickListener() {
		  				      @Override
		  				      public void onClick(DialogInterface dialog, int which) {
		  				    	  // The ID is kept for saving; only the description is shown to
		  				    	  // the user.
		  				    	  rec.CategoryID=CategoryList.get(which).CategoryID;
		  				    	RecommendationCategoryEditText.setText(CategoryList.get(which).Description);
		  				          dialog.dismiss();
		  				      }});
		  				  	builder.setNegativeButton("Cancel", null);
					    	builder.setTitle ("Category");
					    	builder.show();
		    			}
		    		}
	    		}
	    		
	    	}
	    }

	}
	
	private void SaveRecommendation() 
	{
		boolean result=false;
		// Doubles each single quote, so the text can sit inside a quoted literal in the formatted
		// SQL below.
		rec.RecommendText=RecommendationTextEditText.getText().toString().replace("'", "''");
		// A category and non-empty text are both required; otherwise only a toast is shown and the
		// activity stays open.
		if (!rec.CategoryID.equals("")
		 && !rec.RecommendText.equals("")
	     )
		{
   		 // The picker's month is zero-based, so month index 0, day 9 becomes "1/9/" followed by
   		 // the year.
   		 rec.RecommendDate=String.valueOf(RecommendationDatePicker.getMonth()+1)+"/"+String.valueOf(RecommendationDatePicker.getDayOfMonth()) + "/" + String.valueOf(RecommendationDatePicker.getYear());			 
   		 String SQL;
   		 SQLConnection sqlconn = new SQLConnection(activity);
   		 // The insert template gets the vehicle ID as its first argument; the update template gets
   		 // the recommendation ID instead.
   		 if (rec.RecommendationID.equals("")) {
			 SQL=String.format(getResources().getString(R.string.sql_insert_vehicle_recommendation),rec.VehicleID,rec.RecommendDate,rec.RecommendText,rec.CategoryID);
		 }
		 else{
			 SQL=String.format(getResources().getString(R.string.sql_update_vehicle_recommendation),rec.RecommendationID,rec.RecommendDate,rec.RecommendText,rec.CategoryID);
		 } 
		 // Runs on a background thread, and the activity finishes right away without waiting for
		 // the write or its outcome.
		 sqlconn.ExecuteAsync(SQL);
		 result=true;
	    }
	    else
	    {
	    	Toast.makeText(activity, "You must complete all of the fields before saving a recommendation", Toast.LENGTH_SHORT).show();
	    }
		    
		if (result) finish();
	}
	
/**
 * Holds the form's state between picker choices and save; RecommendationText and CategoryID are
 * set at different times.
 */
private class RecommendationEditItem
	{
		String RecommendationID="";
		String VehicleID="";
		String CategoryText="";
		String CategoryID="";
		String RecommendDate="";
		String RecommendText="";	
	}
private class Category
{
    String CategoryID="";
    String Description=""; 
}
private class StandardNote
{
	String Description;
	String NoteText;
}
}
