package com.norvatro.shopmanagement;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class LubeStickerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lube_sticker);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.lube_sticker, menu);
		return true;
	}

}
