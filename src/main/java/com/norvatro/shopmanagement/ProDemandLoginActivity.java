/*
 * Dialog-style screen that collects a user name, password and brand choice, prefilled from the
 * "MySettings" shared preferences and written back there when OK is pressed. onCreate sizes the
 * window, applies the font and binds the widgets, then attaches one shared click listener and
 * restores the saved values. ObjectClick then dispatches on which view was clicked. OK saves the
 * values and returns RESULT_OK, and Cancel returns RESULT_CANCELED without saving. Both return an
 * Intent with no extras, so the entered values are only available through the preferences.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ProDemandLoginActivity extends Activity {

	/**
	 * Kept so the inner listener can reach getSharedPreferences; it is the same instance as
	 * ObjectClick's enclosing activity.
	 */
	private Activity activity;
	
	private Button CancelButton;
	private Button OKButton;
	private EditText UserEditText;
	private EditText PasswordEditText;
	private RadioGroup BrandRadioGroup;
	private RadioButton ProDemandRadioButton;
	private RadioButton ShopKeyProRadioButton;
	private ImageView BrandImageView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features can no longer be requested
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pro_demand_login);
        // Full width, with height wrapped to the form, so the window sizes like a dialog rather
        // than filling the screen.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
        // This applies the typeface to the whole content tree, not just one view.
        Utilities.applyFonts(findViewById(android.R.id.content), tf);
        
        activity = this;
        
        CancelButton = (Button) findViewById(R.id.CancelButton);
        OKButton = (Button) findViewById(R.id.OKButton);
        UserEditText = (EditText) findViewById(R.id.UserEditText);
        PasswordEditText = (EditText) findViewById(R.id.PasswordEditText);
        BrandRadioGroup = (RadioGroup) findViewById(R.id.BrandRadioGroup);
        ProDemandRadioButton = (RadioButton) findViewById(R.id.ProDemandRadioButton);
        ShopKeyProRadioButton = (RadioButton) findViewById(R.id.ShopKeyProRadioButton);
        BrandImageView = (ImageView) findViewById(R.id.BrandImageView);
        
        // One listener serves all four views and tells them apart by identity in onClick.
        ObjectClick clickListener = new ObjectClick();
        CancelButton.setOnClickListener(clickListener);
        OKButton.setOnClickListener(clickListener);
        ProDemandRadioButton.setOnClickListener(clickListener);
        ShopKeyProRadioButton.setOnClickListener(clickListener);

		// These key names must match those written in the OK branch, or the saved values will not
		// be found.
		SharedPreferences reader = getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		UserEditText.setText(reader.getString("ProDemandUser", ""));
		PasswordEditText.setText(reader.getString("ProDemandPassword", ""));
		// Defaults to 0 on first run. A stored value that matches neither brand constant checks no
		// radio button and leaves the image as the layout defines it.
		int brand = reader.getInt("ProDemandBrand", 0);
		switch (brand)
		{
		case ProDemandHelper.BRAND_PRODEMAND:
			ProDemandRadioButton.setChecked(true);
			BrandImageView.setImageDrawable(getResources().getDrawable(R.drawable.prodemand));
			break;
		case ProDemandHelper.BRAND_SHOPKEYPRO:
			ShopKeyProRadioButton.setChecked(true);
			BrandImageView.setImageDrawable(getResources().getDrawable(R.drawable.shopkeypro));
			break;
		}
    }
    
    /**
     * The one handler for every clickable view on the screen; each branch compares the clicked
     * view against a field set in onCreate.
     */
    class ObjectClick implements View.OnClickListener
    {
		@Override
		public void onClick(View view)
		{ 
			if (view == CancelButton)
			{
		    	Intent intent = new Intent();
		    	setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
			else if (view == OKButton)
			{
				// Stays 0 when neither radio button is checked, and that same 0 is the default
				// read back in onCreate.
				int brand = 0;
				
				// ShopKeyPro is tested first, though a radio group normally lets only one button
				// be checked at a time.
				if (ShopKeyProRadioButton.isChecked())
					brand = ProDemandHelper.BRAND_SHOPKEYPRO;
				else if (ProDemandRadioButton.isChecked())
					brand = ProDemandHelper.BRAND_PRODEMAND;
				
				// Save log-in info as defaults
				SharedPreferences reader = activity.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = reader.edit();
				editor.putString("ProDemandUser", UserEditText.getText().toString());
				editor.putString("ProDemandPassword", PasswordEditText.getText().toString());
				editor.putInt("ProDemandBrand", brand);
				// commit writes synchronously before finish, so the values are stored by the time
				// the calling screen resumes.
				editor.commit();
				
		    	Intent intent = new Intent();
		    	// The result Intent is empty; the caller learns only that OK was pressed.
		    	setResult(Activity.RESULT_OK, intent);
				finish();
			}
			else if (view == ProDemandRadioButton)
				BrandImageView.setImageDrawable(getResources().getDrawable(R.drawable.prodemand));
			else if (view == ShopKeyProRadioButton)
				BrandImageView.setImageDrawable(getResources().getDrawable(R.drawable.shopkeypro));
		}
    }
    
    private class LoginTask extends AsyncTask<String, Void, String>
    {
		@Override
		protected String doInBackground(String... params)
		{
			String sInfo = "";
			
			return sInfo;
		}
 
        @Override
        protected void onPostExecute(String loginResponse)
        {
        }
		
    }
    
}
