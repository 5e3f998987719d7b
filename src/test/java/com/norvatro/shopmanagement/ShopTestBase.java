package com.norvatro.shopmanagement;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Points the app at this machine before any of its code connects. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {
	protected Application app;

	@Before
	public void pointPrefsAtThisMachine() {
		app = RuntimeEnvironment.getApplication();
		prefs().edit()
				.putString("IpAddress", "127.0.0.1")
				.putString("Port", "1433")
				.putString("LocationID", "1")
				.commit();
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("MySettings", 0);
	}
}
