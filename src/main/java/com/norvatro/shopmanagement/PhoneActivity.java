/*
 * Shows the dialog_phone layout as a screen and holds no other logic.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.os.Bundle;

public class PhoneActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_phone);
    }

}
