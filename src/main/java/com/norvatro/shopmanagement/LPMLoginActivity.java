/*
 * Shows a full-width login form for the LPM client, user and password, pre-filled from the
 * "MySettings" preferences. Pressing OK writes the three fields back to those preferences, then
 * gives an LPMHelper a completion listener and starts its login check. A true result finishes the
 * activity with RESULT_OK, and a false one leaves the form open with a message. Cancel finishes at
 * once with RESULT_CANCELED.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class LPMLoginActivity extends Activity {
	// UI Objects
	private Button CancelButton;
	private Button OKButton;
	private EditText UserEditText;
	private EditText PasswordEditText;
	private EditText ClientEditText;

	// Data
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lpm_login);
		// Width fills the screen while height shrinks to fit the form, so the window sizes like a
		// dialog rather than a full screen.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// Set Font Properties
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		Utilities.applyFonts(findViewById(android.R.id.content), font);

		// Set Data Values
		this.activity = this;

		// Set Properties
		CancelButton = (Button) findViewById(R.id.CancelButton);
		OKButton = (Button) findViewById(R.id.OKButton);
		ClientEditText = (EditText) findViewById(R.id.ClientEditText);
		UserEditText = (EditText) findViewById(R.id.UserEditText);
		PasswordEditText = (EditText) findViewById(R.id.PasswordEditText);

		// Set Listener Events
		CancelButton.setOnClickListener(new ObjectClick());
		// Each button gets its own ObjectClick instance, and onClick tells them apart by comparing
		// the clicked view to each button field.
		OKButton.setOnClickListener(new ObjectClick());

		// A field starts blank when its key has never been saved, because each lookup defaults to
		// an empty string.
		SharedPreferences prefs = getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		ClientEditText.setText(prefs.getString("LPMClient", ""));
		UserEditText.setText(prefs.getString("LPMUser", ""));
		PasswordEditText.setText(prefs.getString("LPMPassword", ""));
	}
	
	private class LoginTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... options) {
			String result = "";
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
		}
		
	}

	// ***************************************************************
	// Event Listeners
	// ***************************************************************
	class ObjectClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == CancelButton) {
				Intent data = new Intent();
				setResult(RESULT_CANCELED, data);
				finish();
			} else if (v == OKButton) {
				
				// Update Prefs
				SharedPreferences settings = getSharedPreferences("MySettings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("LPMClient", ClientEditText.getText().toString());
				editor.putString("LPMUser", UserEditText.getText().toString());
				editor.putString("LPMPassword", PasswordEditText.getText().toString());
				// commit writes synchronously, so the entered values are stored before the login
				// check starts and stay stored even if the login fails.
				editor.commit();
				
				// Initialize the login helper
				LPMHelper lpmhelper = new LPMHelper(activity);
				// On a false result the activity stays open, so the user can correct the fields
				// and press OK again, which saves and checks once more.
				lpmhelper.setCheckLoginCompleteListener(new LPMHelper.OnCheckLoginCompleteListener() {
					@Override
					public void onCheckLoginComplete(boolean result) {
						if (result) {
							Toast.makeText(activity, "Successfully connected to LPM. . .", Toast.LENGTH_LONG).show();
							Intent data = new Intent();
							setResult(RESULT_OK, data);
							finish();
						} else {
							Toast.makeText(activity, "Invalid username/password. . . ", Toast.LENGTH_LONG).show();
						}
					}
				});
				lpmhelper.checkLogin();
			}
		}
	}
}
