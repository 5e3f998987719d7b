/*
 * Shows a small login form whose username and password fields are loaded from and saved back to
 * the "MySettings" preferences, under key names the caller passes in, along with a logo to
 * display. onCreate reads the three Intent extras, fills in the fields and gives both buttons the
 * same listener class. OK writes the two fields back and returns RESULT_OK, while Cancel returns
 * RESULT_CANCELED without writing anything.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

public class LoginActivity extends Activity {

    private Button CancelButton;
    private Button OKButton;
    private Activity activity;
    private EditText UserEditText;
    private EditText PasswordEditText;
    private ImageView BrandImageView;
    private String userNameSetting;
    private String passwordSetting;
    private int logoDrawableId;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
        // Called after the content is set so the window spans the full width but is only as tall
        // as the form, giving a dialog-like strip.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // apply custom fonts
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
        Utilities.applyFonts(findViewById(android.R.id.content), font);

        activity = this;

        // get the instances of the controls on the page
        CancelButton = (Button) findViewById(R.id.CancelButton);
        OKButton = (Button) findViewById(R.id.OKButton);
        UserEditText = (EditText) findViewById(R.id.UserEditText);
        PasswordEditText = (EditText) findViewById(R.id.PasswordEditText);
        BrandImageView = (ImageView) findViewById(R.id.BrandImageView);

        // set the event handlers
        CancelButton.setOnClickListener(new ObjectClick());
        OKButton.setOnClickListener(new ObjectClick());

        // The starting Intent must carry extras, since getExtras returns null otherwise and the
        // next line then fails. The two strings are preference key names, not values, so one
        // screen can edit different stored credential pairs. A missing LogoDrawableId reads as 0.
        Bundle extras = getIntent().getExtras();
        userNameSetting = extras.getString("UserSetting");
        passwordSetting = extras.getString("PasswordSetting");
        logoDrawableId = extras.getInt("LogoDrawableId");
        SharedPreferences settings = getSharedPreferences("MySettings", MODE_PRIVATE);
        // Empty fields are shown when nothing is stored under a key yet.
        UserEditText.setText(settings.getString(userNameSetting,""));
        PasswordEditText.setText(settings.getString(passwordSetting,""));

        BrandImageView.setImageDrawable(getResources().getDrawable(logoDrawableId));

	}

    /**
     * ObjectClick will handle the click events on the various buttons on this page
     */
    class ObjectClick implements View.OnClickListener {

        @Override
        public void onClick(View args0) {
            // Matches by view identity against the fields set in onCreate, so each button can use
            // its own ObjectClick instance.
            if(args0 == CancelButton){ // handle the cancel button
                Intent i = new Intent();
                setResult(RESULT_CANCELED, i);
                finish();
            }else if(args0 == OKButton){ // handle the OK button
                SharedPreferences settings = getSharedPreferences("MySettings", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(userNameSetting, UserEditText.getText().toString());
                editor.putString(passwordSetting, PasswordEditText.getText().toString());
                // commit writes synchronously, so the new values are stored before finish hands
                // control back and the caller handles RESULT_OK.
                editor.commit();
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();
            }
        }
    }
}
