/*
 * Shows a window-sized screen that reads the shop's opt-in status from a web API and lets the user
 * flip it. onCreate applies fonts, wires the buttons and starts GetCarfaxStatusTask, whose answer
 * sets the toggle label and currentStatus. The toggle runs SetCarFaxStatusTask, which sends the
 * opposite of currentStatus and then reads the status again, so the label follows the server's
 * answer rather than the local guess. The OK button closes the screen.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;

public class CarfaxActivity extends Activity {

	private Button OKButton;
	private Button CarfaxButton;
	/**
	 * Local copy of the server value, "0" or "1"; it stays "0" until the first read answers.
	 */
	private String currentStatus = "0";
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_carfax);

		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		//Apply fonts
		Typeface MyFont = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		Utilities.applyFonts(findViewById(android.R.id.content), MyFont);

		//Initialize variables
		activity = this;
		OKButton = (Button)findViewById(R.id.OKButton);
		OKButton.setOnClickListener(new ObjectClick());
		CarfaxButton = (Button) findViewById(R.id.CarfaxButton);
		CarfaxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SetCarFaxStatusTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		// The toggle label is set only once this read answers.
		getCarfaxStatus();
	}

	private void getCarfaxStatus(){
		new GetCarfaxStatusTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	//operation button
	class ObjectClick implements View.OnClickListener {
		//handle button press
		@Override
		public void onClick(View b) {
			// ObjectClick is attached only to OKButton; other views are ignored.
			if (b == OKButton){
				CarfaxActivity.this.finish();
			}
		}
	}

	private class SetCarFaxStatusTask extends AsyncTask<String, Void, String>{

		@Override
		protected void onPostExecute(String result) {
			// The set response is ignored; reading the status again makes the label reflect what
			// the server now holds.
			getCarfaxStatus();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String response = "";
			try {
				String Phone = Utilities.GetShopPhone(activity);
				// "0" becomes "1" and any other value becomes "0"; for example a stored "1" sends
				// value=0.
				if (currentStatus.equals("0")){
					currentStatus = "1";
				}else{
					currentStatus = "0";
				}
				String MyURL = String.format("https://shopapi.example/api/api.aspx?request=carfaxset&phone=%1$s&value=%2$s", Phone, currentStatus);
				response = HttpHelper.HttpGet(MyURL, "");
			} catch (Exception ex) {
				//generic exception
			}
			return response;
		}

	}

	private class GetCarfaxStatusTask extends AsyncTask<String, Void, String>{

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("")) {	// no answer: the state is unknown, so no toggle is offered
				CarfaxButton.setVisibility(View.INVISIBLE);
				return;
			}
			// "1" means opted in, so the button offers the opposite; any other non-empty answer is
			// treated as opted out.
			if (result.equals("1")) {
				CarfaxButton.setText("Opt Out Of CARFAX");
			} else {
				CarfaxButton.setText("Opt In To CARFAX");
			}
			// Stores the server's answer so the next toggle sends its opposite.
			currentStatus = result;
			CarfaxButton.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... arg0) {
			String response = "";
			try {
				String Phone = Utilities.GetShopPhone(activity);
				String MyURL = String.format("https://shopapi.example/api/api.aspx?request=carfaxget&phone=%1$s", Phone);
				response = HttpHelper.HttpGet(MyURL, "");
			} catch (Exception ex) {
				//generic exception
			}
			return response;
		}

	}

}
