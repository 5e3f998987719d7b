package com.norvatro.shopmanagement;

import android.app.Application;

public class App extends Application {
	// Filled by LicenseCheck from the shop's data; sent with the inspection uploads
	public static String productKey = "";
	public static MultiLocationHelper multiLocationHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		multiLocationHelper = new MultiLocationHelper(this);
	}
}
