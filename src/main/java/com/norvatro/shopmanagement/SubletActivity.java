/*
 * Shows one sublet line item: its description, performed work, category and vendor text, plus a
 * grid of the line item's images. The text is loaded on a pool thread by FillSubletDetails, then
 * copied into the fields on the UI thread. The image grid is rebuilt by FillImages on each resume
 * and after each capture or delete. In editable mode, leaving with Back writes the description and
 * performed text back, but only once the initial load has finished, so fields that never loaded
 * are not saved over the stored values.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import java.sql.ResultSet;

public class SubletActivity extends Activity {

	private Activity activity;
	private Typeface font;

	/**
	 * Read from the "IsEditable" extra; it controls whether the fields take input, whether grid
	 * position 0 starts a capture and whether leaving saves.
	 */
	private Boolean IsEditable;
	private String LineItemID;
	private EditText SubletDescriptionEditText;
	private EditText SubletPerformedEditText;
	private EditText SubletCategoryEditText;
	private EditText SubletVendorEditText;
	
	private GridView ImageGridView;

	private String SubletDescription="";
	private String SubletPerformed="";
	private String SubletCategory="";
	private String SubletVendor="";
	
	private LineItemImages imgs;
	
	private CameraHelper camera;
	
	/**
	 * Set only in FillSubletDetails.onPostExecute after a successful load; SaveSublet runs only
	 * while this is true.
	 */
	private boolean ThreadComplete = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sublet);

		activity = this;
		font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		Utilities.applyFonts(findViewById(android.R.id.content), font);
		setTitle(getTitle());
    	
    	getActionBar().setDisplayHomeAsUpEnabled(true);
    	
		Bundle extras = getIntent().getExtras();

		// Assumes the launching intent carries extras; a missing bundle makes getExtras() return
		// null and this call throws.
		LineItemID = extras.getString("LineItemID");
		IsEditable = extras.getBoolean("IsEditable");

		SubletDescriptionEditText = (EditText)findViewById(R.id.SubletDescriptionEditText);
		SubletPerformedEditText = (EditText)findViewById(R.id.SubletPerformedEditText);
		SubletCategoryEditText = (EditText)findViewById(R.id.SubletCategoryEditText);
		SubletVendorEditText = (EditText)findViewById(R.id.SubletVendorEditText);
		
		ImageGridView = (GridView)findViewById(R.id.SubletImageGridView);
		
		// Read-only mode makes the text fields unfocusable and unclickable, so they cannot be
		// edited.
		if (!IsEditable)
		{
			SubletDescriptionEditText.setFocusable(false);
			SubletDescriptionEditText.setClickable(false);
			SubletPerformedEditText.setFocusable(false);
			SubletPerformedEditText.setClickable(false);	
			SubletCategoryEditText.setFocusable(false);
			SubletCategoryEditText.setClickable(false);
			SubletVendorEditText.setFocusable(false);
			SubletVendorEditText.setClickable(false);
		}
		
		ImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 
            @Override
            public void onItemClick(AdapterView<?> a, View v, int SelectedItemPosition, long id) {
            	// Position 0 starts a capture only in editable mode, and the completion callback
            	// reloads the grid. In read-only mode every position, including 0, is used as an
            	// index into imageUniqueList and opens that image full screen.
            	if (SelectedItemPosition == 0 && IsEditable)
            	{
            		camera = new CameraHelper(activity);
            		camera.setOptions(LineItemID,CameraHelper.IMAGE_TYPE_LINEITEM, null);
            		camera.setOnCompleteListener(new CameraHelper.OnCompleteListener() {

						@Override
						public void onComplete(String ImageUniqueID) {
							FillImages();
						}
            			
            		});
            		camera.captureImage();
            	}
            	else
            	{
	            	// imgs is built in FillImages, which onResume calls, so it exists by the time
	            	// the grid can be tapped.
	            	if (imgs.imageUniqueList != null)
					{
			        	Bundle imgArgs = new Bundle();
			        	imgArgs.putString("ImageUnique", imgs.imageUniqueList.get(SelectedItemPosition));
			        	imgArgs.putString("ID", LineItemID);
			        	imgArgs.putSerializable("ImageType", ImageExpandActivity.ImageType.LineItem);
			        	Intent img = new Intent(activity, ImageExpandActivity.class);
			        	img.putExtras(imgArgs);
			        	activity.startActivity(img);
					}
            	}
            }
		});
		
		 ImageGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int SelectedItemPosition, long id) {
				// Position 0 is skipped here, so only image tiles can be deleted, and only in
				// editable mode. Returning true consumes the long press in every case, so it never
				// also fires a normal click.
				if (SelectedItemPosition > 0 && IsEditable)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    			builder.setTitle("Delete Image");
	    			builder.setMessage("Are you sure you want to delete this image?");
	    			
	    			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    			    public void onClick(DialogInterface dialog, int which) {
	    			    	camera = new CameraHelper(activity);
	    			    	// The image id is looked up from the long-pressed position and handed
	    			    	// to the helper, which deleteImage then acts on.
	    			    	camera.setOptions(LineItemID, CameraHelper.IMAGE_TYPE_LINEITEM, imgs.imageUniqueList.get(SelectedItemPosition));
	    			    	camera.setOnCompleteListener(new CameraHelper.OnCompleteListener() {

								@Override
								public void onComplete(String ImageUniqueID) {
									FillImages();
								}
		            			
		            		});
	    			    	camera.deleteImage();
	    			        dialog.dismiss();
	    			    }
	    			});

	    			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	    			    public void onClick(DialogInterface dialog, int which) {
	    			    	dialog.dismiss();
	    			    }
	    			});		
	    			
	    			builder.create().show();
				}

				return true;
			}
			
		 });
		
		 // Both arguments are empty strings; doInBackground returns the second one as its "loaded"
		 // marker.
		 new FillSubletDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
		 
	}
	
	@Override
	public void setTitle(CharSequence title) {

		SpannableString s = new SpannableString(title);
		s.setSpan(new TypeFaceSpan(font), 0, s.length(),
		        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    getActionBar().setTitle(s);
	}

	@Override
	public void onResume() {
		 super.onResume();
		 // Rebuilding on every resume also refreshes the grid after returning from
		 // ImageExpandActivity or the camera.
		 FillImages();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (ThreadComplete && IsEditable)
		{
			// Runs after super.onBackPressed(), so the save is started while the activity is
			// already finishing; the SQL itself is executed asynchronously.
			SaveSublet();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}
	
	private void SaveSublet()
	{
		// Doubles each apostrophe so the text fits inside a quoted SQL literal, e.g. can't becomes
		// can''t. Only description and performed text go into the update; category and vendor are
		// display only.
		SubletDescription = SubletDescriptionEditText.getText().toString().replace("'", "''");
		SubletPerformed = SubletPerformedEditText.getText().toString().replace("'", "''");
		
		String sql = String.format(getResources().getString(R.string.sql_update_sublet_details),
				LineItemID,
				SubletDescription, 
				SubletPerformed);
		
		new SQLConnection(activity).ExecuteAsync(sql);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Capture results come back to this activity, so they are forwarded to the last helper
		// that was created; without it the capture's completion listener would never fire.
		if (camera != null) {camera.onActivityResult(requestCode, resultCode, data);}
	}
	
	private void FillImages()
	{
		// The query is rebuilt from the string resource with LineItemID each time, and a new
		// LineItemImages replaces the previous one.
		String sql = String.format(getResources().getString(R.string.sql_select_lineitem_images), LineItemID);
		imgs = new LineItemImages(this, ImageGridView, sql, IsEditable);
		imgs.fill();
		
		super.onResume();
	}
	
	private class FillSubletDetails extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				SQLConnection conn = new SQLConnection(activity);
				String sql = String.format(getResources().getString(R.string.sql_select_sublet_details), LineItemID);
				ResultSet results = conn.Fill(sql);
				if (results.next())
				{
					// These fields are written on the background thread and read in onPostExecute
					// on the UI thread. If no row matches, they keep their empty defaults, but the
					// load still counts as successful.
					SubletDescription = results.getString("SubletDescription");
					SubletPerformed = results.getString("SubletPerformed");
					SubletCategory = results.getString("SubletCategory");
					SubletVendor = results.getString("SubletVendor");
				}
			} catch (Exception e) {
				Log.d("", "");
				// A null return is the failure signal that onPostExecute checks for.
				return null;
			}
			
			return params[1];
		}
		
		@Override
		 protected void onPostExecute( String result ) {
			// not loaded: nothing is shown or saved back
			if (result == null) return;
			SubletDescriptionEditText.setText(SubletDescription);
			SubletPerformedEditText.setText(SubletPerformed);
			SubletCategoryEditText.setText(SubletCategory);
			SubletVendorEditText.setText(SubletVendor);
			
			ThreadComplete = true;
		 }
	}
}
