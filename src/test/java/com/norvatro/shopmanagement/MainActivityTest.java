/*
 * Robolectric tests of MainActivity: its drawer, and the settings screen reached through the
 * FragmentNumber extra. Settings are written to prefs when the activity is paused and stopped, so
 * tests read prefs only after controller.pause().stop(). scan fakes a ZBar result, and the scanned
 * settings code is parsed into several prefs at once. The location and status pickers load their
 * items from the test server before showing a titled dialog. One test finishes an IP search only
 * after another drawer slot has replaced the settings screen, and passes if that raises nothing.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;

import java.net.InetAddress;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

public class MainActivityTest extends ShopTestBase {

	/**
	 * FragmentNumber holds the drawer constant for settings, so the activity starts on that screen
	 * instead of the default one.
	 */
	private ActivityController<MainActivity> openSettings() {
		Intent intent = new Intent(app, MainActivity.class).putExtra("FragmentNumber", Constants.DRAWER_MAIN_SETTINGS);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	@Test
	public void launcherShowsTheDrawerWithTheMobileUser() {
		prefs().edit().putString("MobileUserEmployeeName", "Pat Mechanic").commit();
		// The activity is built with no extras, as the launcher would start it.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = (ListView) activity.findViewById(R.id.DrawerListView);
		// The drawer has six rows, and row 0 shows the employee name stored in prefs.
		assertEquals(6, drawer.getAdapter().getCount());
		TextView userRow = (TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.DrawerItemTextView);
		assertEquals("Pat Mechanic", userRow.getText().toString());

		// The drawer position clicked is the same constant used as FragmentNumber, so the constant
		// also serves as the settings row's index.
		shadowOf(drawer).performItemClick(Constants.DRAWER_MAIN_SETTINGS);
		// Idling the main looper runs the posted fragment change, which sets the title checked
		// next.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Settings", activity.getTitle().toString());
	}

	@Test
	public void settingsSavesAPrefAndShowsItWhenReopened() {
		ActivityController<MainActivity> controller = openSettings();
		((EditText) controller.get().findViewById(R.id.SettingsLubeComputerEditText)).setText("LUBE-PC");
		// The typed text reaches prefs only through pause and stop; it is not saved while typing.
		controller.pause().stop();
		assertEquals("LUBE-PC", prefs().getString("LubeComputer", ""));

		// A new activity instance must read the stored pref back into the field.
		MainActivity reopened = openSettings().get();
		assertEquals("LUBE-PC", ((EditText) reopened.findViewById(R.id.SettingsLubeComputerEditText)).getText().toString());
	}

	/**
	 * Taps QuickSettingsButton, checks that it started the ZBar scanner for a result, and answers
	 * with code in the SCAN_RESULT extra. It then pauses and stops the activity, so callers can
	 * read the resulting prefs straight away.
	 */
	private void scan(ActivityController<MainActivity> controller, String code) {
		MainActivity activity = controller.get();
		activity.findViewById(R.id.QuickSettingsButton).performClick();
		ShadowActivity shadow = shadowOf(activity);
		Intent scanIntent = shadow.getNextStartedActivityForResult().intent;
		assertEquals(ZBarScannerActivity.class.getName(), scanIntent.getComponent().getClassName());
		shadow.receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		controller.pause().stop();
	}

	@Test
	public void settingsCodeScanFillsThePrefs() {
		// A JSON settings code. Its Lube, KeyTag, Report and LocationID values land in the
		// LubeComputer, KeyTagComputer, ReportProComputer and LocationID prefs. IP and Port name
		// the loopback test server on its own port, so the settings keep reaching it after the
		// scan.
		scan(openSettings(), "{\"IP\":\"127.0.0.1\",\"Port\":\"" + server.port + "\",\"Lube\":\"LUBE1\",\"KeyTag\":\"TAG1\","
				+ "\"Report\":\"REPORT1\",\"Location\":\"Main Street\",\"LocationID\":\"7\"}");
		assertEquals("LUBE1", prefs().getString("LubeComputer", ""));
		assertEquals("TAG1", prefs().getString("KeyTagComputer", ""));
		assertEquals("REPORT1", prefs().getString("ReportProComputer", ""));
		assertEquals("7", prefs().getString("LocationID", ""));
		// the screen reads the location's name back from LocationName
		assertEquals("Main Street", ((EditText) openSettings().get().findViewById(R.id.SettingsLocationEditText)).getText().toString());
	}

	@Test
	public void locationPickerSavesTheChosenLocation() throws Exception {
		// Tapping the location field opens a Location dialog of names. Picking entry 0 stores both
		// its ID ("2") and its name, and shows the name in the field.
		MainActivity activity = openSettings().get();
		activity.findViewById(R.id.SettingsLocationEditText).performClick();
		waitFor(() -> dialogTitled("Location") != null);
		ShadowAlertDialog picker = shadowOf(dialogTitled("Location"));
		assertEquals("Harbor Road", picker.getItems()[0].toString());
		picker.clickOnItem(0);
		assertEquals("2", prefs().getString("LocationID", ""));
		assertEquals("Harbor Road", prefs().getString("LocationName", ""));
		assertEquals("Harbor Road", ((EditText) activity.findViewById(R.id.SettingsLocationEditText)).getText().toString());
	}

	@Test
	public void statusPickerFillsItsFieldInWorkflowOrder() throws Exception {
		MainActivity activity = openSettings().get();
		// Three statuses are offered, with Approved last. Picking entry 1 writes that status's
		// name into the estimate-created field.
		activity.findViewById(R.id.SettingsStatusEstimateCreatedButton).performClick();
		waitFor(() -> dialogTitled("Status") != null);
		ShadowAlertDialog picker = shadowOf(dialogTitled("Status"));
		// the location's statuses by sequence number, those without one last
		assertEquals(3, picker.getItems().length);
		assertEquals("Approved", picker.getItems()[2].toString());
		picker.clickOnItem(1);
		assertEquals("Waiting On Parts", ((EditText) activity.findViewById(R.id.SettingsStatusEstimateCreatedEditText)).getText().toString());
	}

	/** The IP search (of a subnet without the server) ends after the settings screen is left. */
	@Test
	public void ipSearchEndingAfterTheScreenIsLeftIsDropped() throws Exception {
		// The Wi-Fi address given to the device puts it on a subnet where the test server does not
		// answer, so the search finds nothing and runs until it gives up.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.1.5"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		ActivityController<MainActivity> controller = openSettings();
		// Loads started by the settings screen finish first, so later activity in the pool belongs
		// to the search alone.
		OrderTabTest.waitForBackgroundWork();
		controller.get().findViewById(R.id.FindIPButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the tap alone: the search starts, and nothing it posts is delivered yet
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
		// After half a second, the pool is polled up to 100 times at 50 ms each, about five
		// seconds more, until nothing is active or queued. By then the search's background part
		// has ended and only its main-thread delivery is still pending.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		Thread.sleep(500);
		for (int i = 0; i < 100 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) Thread.sleep(50);
		// another slot is opened before the search's result is delivered
		shadowOf((ListView) controller.get().findViewById(R.id.DrawerListView)).performItemClick(Constants.DRAWER_MAIN_SCHEDULE);
		// The fragment change is run at once, so the settings screen is gone before the looper
		// delivers the search's result.
		controller.get().getFragmentManager().executePendingTransactions();
		// its result reaches no screen: nothing is shown or crashes
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refusedSettingsCodeChangesNoPref() {
		// The scanned text is not a settings code, so no pref may change.
		scan(openSettings(), "not a settings code");
		assertEquals("", prefs().getString("LubeComputer", ""));
		// LocationID is still 1 and LocationName is still empty; neither is replaced.
		assertEquals("1", prefs().getString("LocationID", ""));
		assertTrue(prefs().getString("LocationName", "").isEmpty());
	}
}
