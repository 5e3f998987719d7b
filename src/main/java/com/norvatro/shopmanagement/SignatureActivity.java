/*
 * Captures a customer's signature for one repair order and stores it. onCreate reads the order id,
 * type and number from extras, titles the action bar, configures the drawing surface and starts
 * DisclaimerTask to load the order's disclaimer. The save menu item snapshots the surface through
 * saveSignature, which turns it into JPEG and then Base64 inside an SQL statement. The clear item
 * wipes the surface.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;

public class SignatureActivity extends Activity {
	private PaintSurfaceView SignaturePaintSurfaceView;
	private String RepairOrderID;

	private Activity activity;
	private Context context;
	private Typeface font;

	private String WorkOrderType;
	private String WorkOrderNumber;
	private Bitmap signatureBitmap = null;
    private TextView DisclaimerTextView;
	private String PhaseID = "2";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature);

		activity = SignatureActivity.this;

		font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		Utilities.applyFonts(findViewById(android.R.id.content), font);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
        // Runs through the overridden setTitle below, so font must already be assigned. The title
        // is replaced again once the order details are read.
        setTitle(getTitle());

		context = this;

		// Extras must carry RepairOrderID, Type and WorkOrder strings. RepairOrderID keys both the
		// signature and the disclaimer queries.
		Bundle extras = getIntent().getExtras();
		RepairOrderID = extras.getString("RepairOrderID");
		WorkOrderType = extras.getString("Type");
		WorkOrderNumber = extras.getString("WorkOrder");

		setTitle("Authorization Signature For " + WorkOrderType + " #" + WorkOrderNumber);

        DisclaimerTextView = (TextView) findViewById(R.id.DisclaimerTextView);

        SignaturePaintSurfaceView = (PaintSurfaceView)findViewById(R.id.SignaturePaintSurfaceView);
		// Enables the drawing cache that saveSignature copies from.
		SignaturePaintSurfaceView.setDrawingCacheEnabled(true);
		SignaturePaintSurfaceView.setMODE(PaintSurfaceView.MODE_DRAW);
		SignaturePaintSurfaceView.setStroke(PaintSurfaceView.STROKE_MEDIUM);
		SignaturePaintSurfaceView.setColor(Color.BLACK);

        new DisclaimerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.signature, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.action_save:
				try {
					saveSignature(RepairOrderID);
					Toast.makeText(context, "Signature Saved", Toast.LENGTH_SHORT).show();
					// Leaves the screen only if saveSignature returns without throwing. On an
					// exception the user stays on the screen and can retry.
					onBackPressed();
				}catch (Exception ex){
					Toast.makeText(context, "The signature was not saved", Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.action_clear:
				SignaturePaintSurfaceView.Clear();
				return true;
			default:
				return true;
		}
	}

	/**
	 * Copies the drawing cache into a new bitmap, compresses it as JPEG at quality 90,
	 * Base64-encodes the bytes and puts the order id and image string into the insert-or-update
	 * statement. Any exception is printed and rethrown so onOptionsItemSelected can show the
	 * failure toast.
	 */
	private void saveSignature(String repairOrderID) throws IOException {
		try {
			this.signatureBitmap = Bitmap.createBitmap(SignaturePaintSurfaceView.getDrawingCache());

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();

			byte[] byte_arr = out.toByteArray();
			// Base64.DEFAULT inserts line breaks into long output, so the image string spans
			// several lines inside the SQL text.
			String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);

			SQLConnection sqlConnection = new SQLConnection(activity);
			sqlConnection.ExecuteAsync(String.format(getString(R.string.sql_insert_or_update_signature_image), repairOrderID, image_str));

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	@Override
	public void setTitle(CharSequence title) {
        // Wraps the whole title in a TypeFaceSpan so the action bar shows it in the loaded font.
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypeFaceSpan(font), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getActionBar().setTitle(s);
    }


    /**
     * Loads the disclaimer off the UI thread into a field and shows it in onPostExecute. With no
     * row or a query error, the text view is set to an empty string.
     */
    private class DisclaimerTask extends AsyncTask<String, Void, String> {

        String disclaimer = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                SQLConnection sqlConnection = new SQLConnection(activity);
                ResultSet dtReader = sqlConnection.Fill(String.format(getString(R.string.sql_select_disclaimer), RepairOrderID));

                if (dtReader.next()) {
                    disclaimer = dtReader.getString("Disclaimer");
                }
            } catch (Exception e) {
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            DisclaimerTextView.setText(disclaimer);
        }
    }


}
