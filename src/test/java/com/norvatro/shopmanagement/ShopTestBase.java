package com.norvatro.shopmanagement;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.norvatro.shopserver.ShopServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the shop-server stand-in on this machine and points the app's prefs at it before any of its code connects. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {
	protected Application app;
	protected ShopServer server;

	@Before
	public void pointPrefsAtThisMachine() throws Exception {
		server = ShopServer.start();
		server.reset();
		app = RuntimeEnvironment.getApplication();
		prefs().edit()
				.putString("IpAddress", "127.0.0.1")
				.putString("Port", String.valueOf(server.port))
				.putString("LocationID", "1")
				.commit();
	}

	/** Lets this test's background tasks end and deliver their results here, not in the next test. */
	@After
	public void finishBackgroundWork() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// a delivered result may start another task: done when none runs after the results are delivered
		for (int i = 0; i < 600; i++) {
			if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
				Thread.sleep(50);
				continue;
			}
			try {
				shadowOf(Looper.getMainLooper()).idle();
			} catch (RuntimeException late) {
				// a result that came after the test's checks does not belong to them
			}
			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) break;
		}
	}

	/** The first column of the first row of a query on the stand-in's data, or null. */
	protected static String scalar(String sql) {
		try (Connection db = ShopServer.connect()) {
			ResultSet rs = db.createStatement().executeQuery(sql);
			return rs.next() ? rs.getString(1) : null;
		} catch (Exception e) {
			return "error: " + e.getMessage();
		}
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("MySettings", 0);
	}

	/** A camera app on the device, which takes MediaStore.ACTION_IMAGE_CAPTURE. */
	protected void installCamera() {
		android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
		camera.activityInfo = new android.content.pm.ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	/** The shown alert dialog with this title, or null. */
	protected static AlertDialog dialogTitled(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) return (AlertDialog) dialog;
		}
		return null;
	}

	/** Runs the main looper until the condition holds once its posted results are in (background tasks post their results to it). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
