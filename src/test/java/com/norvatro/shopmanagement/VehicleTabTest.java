/*
 * Opens WorkOrderActivity on its vehicle tab with the test database's orders and checks how the
 * tab shows, edits and saves a vehicle. This covers VIN decoding and scanning, plate lookups,
 * photos, picking a state, the repair-information link, recommendations and other locations'
 * records. Most tests start from openExpress, change a field or trigger a menu item or button, and
 * then wait for a database column, a field or a toast to change. Camera and scanner results are
 * returned by hand through the shadow's receiveResult, with a drawable image copied to the file
 * path the capture intent asked for. The controller and order fields hold the activity from the
 * latest open call.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.norvatro.shopserver.ShopServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class VehicleTabTest extends ShopTestBase {
	private ActivityController<WorkOrderActivity> controller;
	private WorkOrderActivity order;

	@Before
	public void signedInWithACamera() {
		// Note alerts for the customer and vehicle are turned off, and installCamera runs before
		// any capture intent is started.
		prefs().edit().putString("MobileUserEmployeeID", "2").putString("MobileUserEmployeeName", "Pat Mechanic")
				.putBoolean("ShowAlertsCustomerVehicleNotes", false).commit();
		installCamera();
	}

	/** Opens a work order (as the work in progress does) on its VEHICLE tab, once the vehicle is shown. */
	static ActivityController<WorkOrderActivity> openOrder(android.app.Application app, String id, String number, String type, String custId,
			String vehicleId, String customer, String vehicle, int tab) throws Exception {
		// All ids and names go in as String extras; Type is the order kind, such as "RO" or "EST".
		Intent intent = new Intent(app, WorkOrderActivity.class).putExtra("RepairOrderID", id).putExtra("CustID", custId).putExtra("VehicleID", vehicleId)
				.putExtra("Customer", customer).putExtra("Vehicle", vehicle).putExtra("WorkOrder", number).putExtra("Type", type);
		ActivityController<WorkOrderActivity> controller = Robolectric.buildActivity(WorkOrderActivity.class, intent).setup();
		// The tab is chosen by index through the action bar: open passes 1 for the vehicle tab,
		// and one test later moves to 3 for history.
		controller.get().getActionBar().setSelectedNavigationItem(tab);
		return controller;
	}

	private void open(String id, String number, String type, String custId, String vehicleId, String vehicle) throws Exception {
		controller = openOrder(app, id, number, type, custId, vehicleId, "Customer", vehicle, 1);
		order = controller.get();
		// Ready once the details line has text and the recommendations list has an adapter.
		waitFor(() -> field(R.id.VehicleDetailsTextView).length() > 0 && recommendations().getAdapter() != null);
	}

	/** RO# 9001: Mary Jones's 2018 Chevrolet Express (vehicle 4, plate PLB42 IL). */
	private void openExpress() throws Exception {
		open("1002", "9001", "RO", "3", "4", "2018 Chevrolet Express");
	}

	private String field(int id) {
		return ((TextView) order.findViewById(id)).getText().toString();
	}

	private void type(int id, String text) {
		((EditText) order.findViewById(id)).setText(text);
	}

	private ListView recommendations() {
		return (ListView) order.findViewById(R.id.RecommendationsListView);
	}

	private View tabView(Class<?> fragmentClass) {
		// Returns the view of the first fragment of that class, or null if none is listed yet, so
		// a caller can wait for a tab to appear.
		for (Fragment f : order.getSupportFragmentManager().getFragments()) if (fragmentClass.isInstance(f)) return f.getView();
		return null;
	}

	private AlertDialog waitForDialog(String title) throws Exception {
		waitFor(() -> dialogTitled(title) != null);
		return dialogTitled(title);
	}

	private void waitForToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private Intent takePicture(int button) throws Exception {
		order.findViewById(button).performClick();
		// The click must have started an activity for a result; its intent is the one a camera
		// would receive.
		Intent capture = shadowOf(order).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Files.copy with no options throws if the target already exists, so each capture needs an
		// output path where no file exists yet.
		Files.copy(Paths.get("src/main/res/drawable/photo.png"), new File(output.getPath()).toPath());
		// RESULT_OK comes with an empty Intent because the image is in the output file, as with a
		// camera given EXTRA_OUTPUT.
		shadowOf(order).receiveResult(capture, Activity.RESULT_OK, new Intent());
		return capture;
	}

	@Test
	public void vehicleTabShowsTheVehicleAndItsRecommendations() throws Exception {
		open("1001", "501", "EST", "2", "3", "2012 Honda Civic");
		assertEquals("2012 Honda Civic", field(R.id.VehicleDetailsTextView));
		assertEquals("2HGFB2F50CH512345", field(R.id.VehicleVinEditText));
		assertEquals("XYZ789", field(R.id.VehicleLicenseEditText));
		assertEquals("IL", field(R.id.VehicleStateEditText));
		assertEquals(1, recommendations().getAdapter().getCount());
		View row = recommendations().getAdapter().getView(0, null, recommendations());
		assertEquals("Replace the rear brake pads within the next 2,000 miles.", ((TextView) row.findViewById(R.id.TitleTextView)).getText().toString());
		// The asterisk on the tab title appears while the vehicle has recommendations;
		// recommendationIsDeleted shows it going away after the last one is deleted.
		assertEquals("VEHICLE*", order.getActionBar().getTabAt(1).getText().toString());
	}

	@Test
	public void vinPlateMemoAndUnitNumberAreSavedOnLeavingAndShownOnReopening() throws Exception {
		openExpress();
		type(R.id.VehicleVinEditText, "1GCWGAFP8J7654321");
		type(R.id.VehicleLicenseEditText, "PLB43");
		type(R.id.VehicleMemoEditText, "Left rear door sticks");
		type(R.id.VehicleUnitNoEditText, "T-12");
		// Pausing and stopping the activity is what sends the edits. The columns change one by
		// one, so each is waited for separately.
		controller.pause().stop();
		waitFor(() -> "PLB43".equals(scalar("SELECT LicenseTag FROM dbo.Vehicles WHERE VehicleId = 4")));
		assertEquals("1GCWGAFP8J7654321", scalar("SELECT VIN FROM dbo.Vehicles WHERE VehicleId = 4"));
		waitFor(() -> "Left rear door sticks".equals(scalar("SELECT Notes FROM dbo.Vehicles WHERE VehicleId = 4")));
		// the API saves the unit number after the memo
		waitFor(() -> "T-12".equals(scalar("SELECT UnitNo FROM dbo.Vehicles WHERE VehicleId = 4")));

		// Reopening reads the saved memo and unit number back into their fields.
		openExpress();
		assertEquals("Left rear door sticks", field(R.id.VehicleMemoEditText));
		assertEquals("T-12", field(R.id.VehicleUnitNoEditText));
	}

	@Test
	public void vinIsDecodedIntoYearMakeModelAndEngine() throws Exception {
		openExpress();
		type(R.id.VehicleVinEditText, "4T1BF1FK5HU123456");
		shadowOf(order).clickMenuItem(R.id.action_vehicle_decode_vin);
		// the tab reads the vehicle again once the API has saved the decode, field by field
		waitFor(() -> field(R.id.VehicleDetailsTextView).equals("2017 Toyota Camry"));
		assertEquals("Toyota", scalar("SELECT Make FROM dbo.Vehicles WHERE VehicleId = 4"));
		assertEquals("4T1BF1FK5HU123456", scalar("SELECT VIN FROM dbo.Vehicles WHERE VehicleId = 4"));
		assertEquals("Camry", scalar("SELECT Model FROM dbo.Vehicles WHERE VehicleId = 4"));
		assertEquals("2.5L L4", scalar("SELECT Engine FROM dbo.Vehicles WHERE VehicleId = 4"));
		// The title keeps the Vehicle extra from the intent and appends the newly decoded
		// description after a dash.
		assertEquals("2018 Chevrolet Express - 2017 Toyota Camry", field(R.id.TitleTextView));
	}

	@Test
	public void vinThatIsNot17CharactersIsNotDecoded() throws Exception {
		openExpress();
		// An 11-character VIN is refused, and the stored VIN stays as it was.
		type(R.id.VehicleVinEditText, "4T1BF1FK5HU");
		shadowOf(order).clickMenuItem(R.id.action_vehicle_decode_vin);
		waitForToast("This VIN could not be decoded");
		assertEquals("1GCWGAFP8J1234567", scalar("SELECT VIN FROM dbo.Vehicles WHERE VehicleId = 4"));
	}

	@Test
	public void vinOfAnotherVehicleIsOnlyTakenWhenConfirmed() throws Exception {
		openExpress();
		// This VIN already belongs to another vehicle. Declining the prompt clears the field and
		// saves nothing.
		type(R.id.VehicleVinEditText, "1FTFW1EF5FFA12345");
		shadowOf(order).clickMenuItem(R.id.action_vehicle_decode_vin);
		waitForDialog("Duplicate VIN").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> field(R.id.VehicleVinEditText).isEmpty());
		assertEquals("1GCWGAFP8J1234567", scalar("SELECT VIN FROM dbo.Vehicles WHERE VehicleId = 4"));
	}

	@Test
	public void scannedVinReplacesTheOldOneWhenConfirmed() throws Exception {
		openExpress();
		order.findViewById(R.id.VehicleScanVinImageButton).performClick();
		Intent scan = shadowOf(order).getNextStartedActivityForResult().intent;
		assertEquals(ZBarScannerActivity.class.getName(), scan.getComponent().getClassName());
		// The scan result holds the VIN, a comma and a second value; only the VIN appears in the
		// confirmation message.
		shadowOf(order).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4T1BF1FK5HU123456,2017"));
		AlertDialog replace = waitForDialog("Replace VIN");
		assertTrue(String.valueOf(shadowOf(replace).getMessage()).contains("New VIN: 4T1BF1FK5HU123456"));
		replace.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming saves the VIN and decodes it, which fills in Model.
		waitFor(() -> "Camry".equals(scalar("SELECT Model FROM dbo.Vehicles WHERE VehicleId = 4")));
		assertEquals("4T1BF1FK5HU123456", scalar("SELECT VIN FROM dbo.Vehicles WHERE VehicleId = 4"));
	}

	@Test
	public void unreadableScanChangesNothing() throws Exception {
		openExpress();
		order.findViewById(R.id.VehicleScanVinImageButton).performClick();
		Intent scan = shadowOf(order).getNextStartedActivityForResult().intent;
		// A six-character result is not a VIN, so a toast is shown and the field keeps the stored
		// VIN.
		shadowOf(order).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4T1BF1"));
		waitForToast("There was a problem scanning the VIN");
		assertEquals("1GCWGAFP8J1234567", field(R.id.VehicleVinEditText));
	}

	/**
	 * Blanks the stored VIN of vehicle 4, the starting state for the plate lookups.
	 */
	private static void vehicleWithoutVin() throws Exception {
		try (Connection db = ShopServer.connect()) {
			db.createStatement().execute("UPDATE dbo.Vehicles SET VIN = '' WHERE VehicleId = 4");
		}
	}

	@Test
	public void plateIsTurnedIntoAVinThroughCarfax() throws Exception {
		vehicleWithoutVin();
		// the shop has opted in to CARFAX, whose QuickVIN knows the plate 4CAMRY in Texas
		try (InputStream in = new URL("https://shop-api.example/api/api.aspx?request=carfaxset&phone=5550102000&value=1").openStream()) {
			// Reading the whole response makes sure the request has completed before the order is
			// opened.
			in.readAllBytes();
		}
		openExpress();
		type(R.id.VehicleLicenseEditText, "4CAMRY");
		type(R.id.VehicleStateEditText, "TX");
		shadowOf(order).clickMenuItem(R.id.action_vehicle_decode_license);
		waitFor(() -> "Camry".equals(scalar("SELECT Model FROM dbo.Vehicles WHERE VehicleId = 4")));
		assertEquals("4T1BF1FK5HU123456", scalar("SELECT VIN FROM dbo.Vehicles WHERE VehicleId = 4"));
		// The plate and state are saved along with the VIN the lookup returned.
		assertEquals("4CAMRY TX", scalar("SELECT LicenseTag + ' ' + LicenseState FROM dbo.Vehicles WHERE VehicleId = 4"));
		assertEquals("4T1BF1FK5HU123456", field(R.id.VehicleVinEditText));
	}

	@Test
	public void unknownPlateOrNoStateGivesNoVin() throws Exception {
		vehicleWithoutVin();
		openExpress();
		type(R.id.VehicleLicenseEditText, "NOSUCH1");
		// An empty state is refused before any lookup. Once a state is given, the unknown plate
		// gets its own toast and the VIN stays blank.
		type(R.id.VehicleStateEditText, "");
		shadowOf(order).clickMenuItem(R.id.action_vehicle_decode_license);
		waitForToast("You must enter a license state. . . ");
		type(R.id.VehicleStateEditText, "IL");
		shadowOf(order).clickMenuItem(R.id.action_vehicle_decode_license);
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("License was unable to be decoded"));
		assertEquals("", scalar("SELECT VIN FROM dbo.Vehicles WHERE VehicleId = 4"));
	}

	@Test
	public void vehiclePhotoIsTakenAndThenShownFullSize() throws Exception {
		openExpress();
		// Blanking the VIN field makes the reload after the save visible, because the field goes
		// back to the stored VIN.
		type(R.id.VehicleVinEditText, "");
		takePicture(R.id.VehicleImageButton);
		waitFor(() -> !"".equals(scalar("SELECT ImageUnique FROM dbo.Vehicles WHERE VehicleId = 4")));
		String guid = scalar("SELECT ImageUnique FROM dbo.Vehicles WHERE VehicleId = 4");
		// the tab shows the vehicle again once the photo is saved
		waitFor(() -> field(R.id.VehicleVinEditText).equals("1GCWGAFP8J1234567"));
		order.findViewById(R.id.VehicleImageButton).performClick();
		// A second press, now that the vehicle has a photo, opens the full-size viewer with the
		// photo's ImageUnique and the vehicle id.
		Intent viewer = shadowOf(order).getNextStartedActivity();
		assertEquals(ImageExpandActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(guid, viewer.getStringExtra("ImageUnique"));
		assertEquals("4", viewer.getStringExtra("ID"));
	}

	@Test
	public void plateIsReadFromAPhotoAndDecoded() throws Exception {
		openExpress();
		// the plate reader knows the vehicles whose photo the shop uploaded
		takePicture(R.id.VehicleImageButton);
		waitFor(() -> !"".equals(scalar("SELECT ImageUnique FROM dbo.Vehicles WHERE VehicleId = 4")));
		// The plate and state are cleared, so any values that appear can only come from reading
		// the second photo.
		type(R.id.VehicleLicenseEditText, "");
		type(R.id.VehicleStateEditText, "");
		takePicture(R.id.VehicleScanLicenseImageButton);
		waitFor(() -> field(R.id.VehicleLicenseEditText).equals("PLB42") && field(R.id.VehicleStateEditText).equals("IL"));
		// The plate that was read is then decoded, which changes Model.
		waitFor(() -> "Express 2500".equals(scalar("SELECT Model FROM dbo.Vehicles WHERE VehicleId = 4")));
	}

	@Test
	public void licenseStateIsPicked() throws Exception {
		openExpress();
		order.findViewById(R.id.VehicleStateEditText).performClick();
		ShadowAlertDialog states = shadowOf(waitForDialog("Select License State"));
		// <None> comes first, then the states, so index 4 is the fifth item, WI.
		assertEquals(Arrays.asList("<None>", "IL", "IN", "ON", "WI"), Arrays.stream(states.getItems()).map(Object::toString).collect(java.util.stream.Collectors.toList()));
		states.clickOnItem(4);
		waitFor(() -> "WI".equals(scalar("SELECT LicenseState FROM dbo.Vehicles WHERE VehicleId = 4")));
		assertEquals("WI", field(R.id.VehicleStateEditText));
	}

	@Test
	public void repairInformationOpensWithTheVinOnTheClipboard() throws Exception {
		openExpress();
		// No repair-information provider is enabled in the preferences yet, so only a toast
		// appears.
		shadowOf(order).clickMenuItem(R.id.action_vehicle_repair_information);
		waitForToast("You must select a minimum of one repair in the Mobile Manager settings screen");

		// With RepairAllData on, the menu item opens the provider's site in a browser and copies
		// the VIN to the clipboard.
		prefs().edit().putBoolean("RepairAllData", true).commit();
		shadowOf(order).clickMenuItem(R.id.action_vehicle_repair_information);
		Intent browser = shadowOf(order).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://my.alldata.com", browser.getDataString());
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("1GCWGAFP8J1234567", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void recommendationIsDeleted() throws Exception {
		open("1001", "501", "EST", "2", "3", "2012 Honda Civic");
		// The long-click listener is called directly for position 0.
		recommendations().getOnItemLongClickListener().onItemLongClick(recommendations(), null, 0, 0);
		waitForDialog("Delete Recommendation").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> recommendations().getAdapter().getCount() == 0);
		assertEquals("0", scalar("SELECT COUNT(*) FROM dbo.VehicleRecommendations WHERE VehicleID = 3"));
		assertEquals("VEHICLE", order.getActionBar().getTabAt(1).getText().toString());
	}

	@Test
	public void otherLocationsRecommendationsAndHistoryAreShown() throws Exception {
		try (Connection db = ShopServer.connect()) {
			// Orders 2001 (an estimate) and 2002 (an invoice) belong to location 2 but to the same
			// customer 2 and vehicle 3 as the opened estimate.
			db.createStatement().execute("INSERT INTO dbo.WorkOrders (WorkOrderID, WorkOrderNumber, Type, LocationID, CustID, VehicleID, Status) VALUES (2001, 77, 'EST', 2, 2, 3, '')");
			db.createStatement().execute("INSERT INTO dbo.LineItems (WorkOrderID, Type, Description) VALUES (2001, '1', 'Replace timing belt')");
			db.createStatement().execute("INSERT INTO dbo.WorkOrders (WorkOrderID, WorkOrderNumber, Type, LocationID, CustID, VehicleID, Status) VALUES (2002, 78, 'INV', 2, 2, 3, 'Done')");
			db.createStatement().execute("INSERT INTO dbo.LineItems (WorkOrderID, Type, Description) VALUES (2002, '0', 'Cabin air filter')");
		}
		open("1001", "501", "EST", "2", "3", "2012 Honda Civic");
		View vehicleTab = tabView(VehicleFragment.class);
		// The vehicle tab shows MultiLocationLayout once it has found these records. Its button
		// opens their recommendations as HTML in WebViewActivity.
		waitFor(() -> vehicleTab.findViewById(R.id.MultiLocationLayout).getVisibility() == View.VISIBLE);
		vehicleTab.findViewById(R.id.MultiLocationButton).performClick();
		Intent recs = shadowOf(order).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), recs.getComponent().getClassName());
		assertTrue(recs.getStringExtra("html").contains("Replace timing belt"));

		// Index 3 selects the history tab. Its fragment may not be listed yet, so tabView is
		// polled until it is.
		order.getActionBar().setSelectedNavigationItem(3);
		waitFor(() -> tabView(HistoryFragment.class) != null);
		View historyTab = tabView(HistoryFragment.class);
		waitFor(() -> historyTab.findViewById(R.id.MultiLocationLayout).getVisibility() == View.VISIBLE);
		historyTab.findViewById(R.id.MultiLocationButton).performClick();
		Intent history = shadowOf(order).getNextStartedActivity();
		assertNotNull(history);
		// The history HTML must include both the other location's name and the invoice's line.
		assertTrue(history.getStringExtra("html").contains("Harbor Road") && history.getStringExtra("html").contains("Cabin air filter"));
	}
}
