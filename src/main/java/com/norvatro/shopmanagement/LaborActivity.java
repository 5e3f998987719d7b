/*
 * Displays and edits the labor details of one line item, whose ID and editability arrive as intent
 * extras. On creation it loads the detail fields in a background task and builds the technician
 * list with one LineItemTechView per row, plus a blank add row when editable. It reloads the image
 * grid on every resume. Grid cell 0 starts a CameraHelper capture, and long-pressing any other
 * cell deletes that image through the helper. The category field saves as soon as a choice is
 * made, while the text fields are written back only on back navigation, and only after the details
 * have loaded.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.sql.ResultSet;
import java.util.ArrayList;

import net.casper.data.model.CDataRowSet;

public class LaborActivity extends Activity {
	// *******************************************
	// Private Variables
	// *******************************************
	// UI Objects
	private GridView ImageGridView;
	private EditText LaborSymptomEditText;
	private EditText LaborDescriptionEditText;
	private EditText LaborPerformedEditText;
	private EditText LaborCategoryEditText;
	private EditText LaborTechEditText;
	private EditText LaborHoursChargedEditText;
	private LinearLayout TechsLayout;
	
	// Data Objects
	private LineItemImages imgs;
	private Activity activity;
	private String LineItemID;
	private String LaborSymptom = ""; 
	private String LaborDescription = "";
	private String LaborPerformed = "";
	private String LaborHoursCharged = "";
	private String LaborCategory = "";
	private String LaborTech = "";
	/**
	 * Read from the extras in onCreate; it gates the camera, image deletion, the category picker,
	 * the tech views and saving on back.
	 */
	private Boolean IsEditable;
	
	private Typeface font;
	/**
	 * Holds the most recent CameraHelper so onActivityResult can forward results to it; it stays
	 * null until a capture or delete is started.
	 */
	private CameraHelper camera;
	/**
	 * Set true only after FillLaborDetails has displayed loaded values; onBackPressed checks it so
	 * that empty fields are not saved over data that failed to load.
	 */
	private boolean ThreadComplete = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_labor);
		
		// Set Data Objects
		activity = this;
		font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		
		// Set Font Properties
		Utilities.applyFonts(findViewById(android.R.id.content), font);
		
		// Set Activity Title
		setTitle(getTitle());
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Get Passed Parameters
		Bundle extras = getIntent().getExtras();
		this.LineItemID = extras.getString("LineItemID");
		this.IsEditable = extras.getBoolean("IsEditable");

		// Set Properties
		LaborSymptomEditText = (EditText)findViewById(R.id.LaborSymptomEditText);
		LaborDescriptionEditText = (EditText)findViewById(R.id.LaborDescriptionEditText);
		LaborPerformedEditText = (EditText)findViewById(R.id.LaborPerformedEditText);
		LaborCategoryEditText = (EditText)findViewById(R.id.LaborCategoryEditText);
		LaborHoursChargedEditText = (EditText)findViewById(R.id.LaborHoursChargedEditText);
		LaborTechEditText = (EditText)findViewById(R.id.LaborTechEditText);
		ImageGridView = (GridView) findViewById(R.id.LaborImageGridView);
		TechsLayout = (LinearLayout)findViewById(R.id.TechsLayout);
		
		// Disable if view is not editable
		if (this.IsEditable == false) {
			LaborSymptomEditText.setFocusable(false);
			LaborSymptomEditText.setClickable(false);
			LaborDescriptionEditText.setFocusable(false);
			LaborDescriptionEditText.setClickable(false);
			LaborPerformedEditText.setFocusable(false);
			LaborPerformedEditText.setClickable(false);
			LaborHoursChargedEditText.setFocusable(false);
			LaborHoursChargedEditText.setClickable(false);
			TechsLayout.setFocusable(false);
			TechsLayout.setClickable(false);
			LaborCategoryEditText.setFocusable(false);
			LaborCategoryEditText.setClickable(false);
		}
		
		// Set Event Listeners
		ImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Cell 0 acts as the capture cell only when editable. Any other tap opens the
				// image whose unique ID sits at the same index in imageUniqueList, so tapping cell
				// 3 opens entry 3.
				if (position == 0 && IsEditable) {
					camera = new CameraHelper(activity);
					camera.setOptions(LineItemID, CameraHelper.IMAGE_TYPE_LINEITEM, null);
					camera.setOnCompleteListener(new CameraHelper.OnCompleteListener() {
						@Override
						public void onComplete (String uniqueidentifier) {
							FillImages();
						}
					});
					// The completion listener reloads the grid so that the new image appears; the
					// camera activity's result reaches this helper through onActivityResult.
					camera.captureImage();
				} else {
					if (imgs.imageUniqueList != null) {
						Bundle b = new Bundle();
						b.putString("ImageUnique", imgs.imageUniqueList.get(position));
						b.putSerializable("ImageType", ImageExpandActivity.ImageType.LineItem);
						b.putString("ID", LineItemID);
						Intent i = new Intent(activity, ImageExpandActivity.class);
						i.putExtras(b);
						activity.startActivity(i);
					}
				}
			}
		});
		
		ImageGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, final int position, long id) {
				// Check if this should be an image capture or delete
				if (position > 0 && IsEditable) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Delete Image");
					builder.setMessage("Are you sure you want to delete this image?");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							camera = new CameraHelper(activity);
							// The third option names the image to remove, taken from the grid
							// position the user long-pressed.
							camera.setOptions(LineItemID, CameraHelper.IMAGE_TYPE_LINEITEM, imgs.imageUniqueList.get(position));
							camera.setOnCompleteListener(new CameraHelper.OnCompleteListener() {
								@Override
								public void onComplete (String uniqueidentifier) {
									FillImages();
								}
							});
							camera.deleteImage();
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
				}
				return true;
			}
		});
		
		LaborCategoryEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!IsEditable) return;
				SQLHelper sql = new SQLHelper(activity);
				sql.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
					@Override
					public void onQueryComplete(CDataRowSet table) {
						final ArrayList<KeyValue> keyvaluelist = new ArrayList<KeyValue>();
						final ArrayList<String> categorylist = new ArrayList<String>();
						try {
							// Two parallel lists are built row by row: keyvaluelist keeps the ID
							// and description, and categorylist keeps only the text shown. The
							// dialog's index therefore picks the matching key. A failure part way
							// through keeps the rows read so far.
							while (table.next()) {
								keyvaluelist.add(new KeyValue(table.getString("CategoryID"),
														table.getString("Description")));
								categorylist.add(table.getString("Description"));
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// No dialog appears when the query returned no rows or failed before
						// reading the first one.
						if (keyvaluelist.size() > 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	       					builder.setItems(categorylist.toArray(new String[categorylist.size()]), new DialogInterface.OnClickListener() {
	       	    				@Override
	       	    				public void onClick(DialogInterface dialog, int which) {
	       	    					// Update Label and database
	       	    					LaborCategoryEditText.setText(keyvaluelist.get(which).value);
	       	    					// The chosen category ID and the line item ID fill the update
	       	    					// statement, which runs right away rather than waiting for
	       	    					// back navigation.
	       	    					String sql = String.format(getString(R.string.sql_update_lineitem_category), keyvaluelist.get(which).key, LineItemID);
	       	    					new SQLHelper(activity).execute(sql);
	       							dialog.dismiss();
	       	    				}
	       					});
	       					builder.setNegativeButton("Cancel", null);
							builder.setTitle("Category");
							builder.show();
	       				}
					}
				});
				sql.fill(getResources().getString(R.string.sql_select_categories));
			}
		});
		
		// Both parameters are empty strings. FillLaborDetails returns the second one as its
		// success marker, so a non-null result means the load finished.
		new FillLaborDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" });
		FillTechs();
	}
	
	/**
	 * Custom title for the activity
	 */
	@Override
	public void setTitle(CharSequence title) {
		SpannableString s = new SpannableString(title);
        s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActionBar().setTitle(s);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// This runs on every return to the activity, including after the image viewer closes, so
		// the grid reflects captures and deletions.
		FillImages();
	}
	
	// *******************************************
	// Private Functions
	// *******************************************
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Saving waits for a finished load and an editable view; otherwise empty, unloaded fields
		// would overwrite the stored labor text.
		if (this.ThreadComplete && this.IsEditable) {
			SaveLabor();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId() ) {
	        case android.R.id.home :
	            onBackPressed();
	            break;
	    }
	    return true;
	}
	
	private void SaveLabor() {
		// Single quotes are doubled so the text can sit inside a quoted SQL literal; for example,
		// O'Brien becomes O''Brien. The hours value is passed through unchanged.
		LaborSymptom = LaborSymptomEditText.getText().toString().replace("'", "''");
		LaborDescription = LaborDescriptionEditText.getText().toString().replace("'", "''");
		LaborPerformed = LaborPerformedEditText.getText().toString().replace("'", "''");
		LaborHoursCharged = LaborHoursChargedEditText.getText().toString();
		
		// Update lineitem
		String sql = String.format(getResources().getString(R.string.sql_update_labor_details), 
				LineItemID, LaborDescription, LaborPerformed, LaborSymptom, LaborHoursCharged);
		// Arguments go in the order line item ID, description, performed, symptom, hours; the
		// resource string decides where each one lands.
		new SQLConnection(activity).ExecuteAsync(sql);
	}
	
	private void FillTechs() {
		// Existing rows are cleared before the reload so that repeated calls do not stack
		// duplicate tech views.
		TechsLayout.removeAllViews();
		new FillTechsTask().execute();
	}
	
	private void AddTechView(LineItemTech tech) {
		LineItemTechView techview = new LineItemTechView(activity, null);
		techview.setInputCompleteListener(new LineItemTechView.OnInputCompleteListener() {
			@Override
			public void onInputComplete() {
				Utilities.hideKeyboard(activity);
				// Finishing input on any tech row rebuilds the whole list from the database, which
				// also restores a fresh blank add row.
				FillTechs();
			}
		});
		techview.setEditable(this.IsEditable);
		techview.setTech(tech);
		TechsLayout.addView(techview);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if(this.camera != null) {
        	this.camera.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	private void FillImages() {
		String sql = String.format(getResources().getString(R.string.sql_select_lineitem_images), this.LineItemID);
		// A new LineItemImages replaces the previous one, so the grid click handlers always read
		// the current imageUniqueList.
		this.imgs = new LineItemImages(LaborActivity.this, ImageGridView, sql, IsEditable);
		imgs.fill();
		super.onResume();
	}
	
	// *******************************************
	// Private Classes
	// *******************************************
	private class FillLaborDetails extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			try {
				ResultSet rs = new SQLConnection(activity).Fill(String.format(getResources().getString(R.string.sql_select_labor_details), LineItemID));
				// Only the first row is used. If no row comes back, the fields keep their current
				// values, which start as empty strings.
				if (rs.next()) {
					LaborSymptom = rs.getString("LaborSymptom");
					LaborDescription = rs.getString("LaborDescription");
					LaborPerformed = rs.getString("LaborPerformed");
					LaborCategory = rs.getString("LaborCategory");
					LaborHoursCharged = rs.getString("LaborHoursCharged");
					LaborTech = rs.getString("Technician");
				}
			} catch (Exception ex) {
				// A null result tells onPostExecute that the load failed, which leaves
				// ThreadComplete false so nothing is saved later.
				return null;
			}
			return params[1];
		}
		
		@Override
		protected void onPostExecute(String result) {
			// not loaded: nothing is shown or saved back
			if (result == null) return;
			LaborSymptomEditText.setText(LaborSymptom);
			LaborDescriptionEditText.setText(LaborDescription);
			LaborPerformedEditText.setText(LaborPerformed);
			LaborCategoryEditText.setText(LaborCategory);
			LaborHoursChargedEditText.setText(LaborHoursCharged);
			LaborTechEditText.setText(LaborTech);
			ThreadComplete = true;
		}
	}
	
	private class FillTechsTask extends AsyncTask<String, Void, String> {
		private ArrayList<LineItemTech> LineItemTechs = new ArrayList<LineItemTech>();
		
		@Override
		protected String doInBackground(String... params) {
			try {
		    	SQLConnection esql = new SQLConnection(activity);
		    	String sql = String.format(getResources().getString(R.string.sql_select_lineitem_techs), LineItemID);
		    	ResultSet rs = esql.Fill(sql);
		    	// Each row becomes a LineItemTech. An exception stops the loop but keeps the techs
		    	// gathered so far, and onPostExecute shows them anyway.
		    	while (rs.next()) {
		    		LineItemTech tech = new LineItemTech();
		    		tech.LineItemTechsID = rs.getString("LineItemTechsID");
		    		tech.EmployeeID = rs.getString("EmployeeID");
		    		tech.TechName = rs.getString("TechName");
		    		tech.HoursActual = rs.getFloat("HoursActual");
		    		tech.HoursPay = rs.getFloat("HoursPay");
		    		tech.LineItemID = rs.getString("LineItemID");
		    		LineItemTechs.add(tech);
		    	}
			} catch (Exception ex) {
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			for (LineItemTech tech : LineItemTechs) {
				AddTechView(tech);
			}
			// Add New Tech Blank Template
			if (IsEditable) {
				LineItemTech tech = new LineItemTech();
				tech.LineItemID = LineItemID;
				// The template carries the line item ID, the literal ID "NULL" and an add label,
				// and it is always placed after the loaded techs.
				tech.LineItemTechsID = "NULL";
				tech.TechName = "+ Add Technician";
				AddTechView(tech);
			}
		}
	}
}
