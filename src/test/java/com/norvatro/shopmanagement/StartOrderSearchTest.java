/*
 * Drives the screen that picks a customer and vehicle for a new work order. A spinner chooses the
 * search field, and the button runs a background query whose rows show each customer with their
 * vehicles beneath. Choosing a vehicle row and pressing Start, a single VIN match, or a
 * new-customer or new-vehicle menu item all finish the activity with RESULT_OK and the CustID,
 * VehicleID, Customer and Vehicle extras. The chosen search option is saved in prefs and restored
 * when the screen reopens. Helpers read the activity field, so open must run first.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.norvatro.shopserver.ShopServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class StartOrderSearchTest extends ShopTestBase {
	private StartOrderSearchActivity activity;

	private StartOrderSearchActivity open() {
		activity = Robolectric.buildActivity(StartOrderSearchActivity.class).setup().get();
		return activity;
	}

	private void choose(String option) {
		Spinner spinner = (Spinner) activity.findViewById(R.id.StartOrderSearchSpinner);
		spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition(option));
		// Idling lets the spinner's selection listener run before the search text is entered.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void search(String option, String text) {
		choose(option);
		((EditText) activity.findViewById(R.id.StartOrderSearchEditText)).setText(text);
		activity.findViewById(R.id.StartOrderSearchButton).performClick();
	}

	/** Taps a row, laid out as on the screen. */
	private void tap(int position) {
		// Without a measure and layout the list has no child rows, so the click would find no view
		// at that position.
		list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list().layout(0, 0, 480, 800);
		shadowOf(list()).performItemClick(position);
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.StartOrderSearchListView);
	}

	/** Each row as shown: the customer's name, or the vehicle. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		if (list().getAdapter() == null) return rows;
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			View row = list().getAdapter().getView(i, null, list());
			// A row with its customer block visible is a customer header and is read from its own
			// text view; any other row is a vehicle. For example, the first test shows one
			// customer followed by two vehicles.
			int id = row.findViewById(R.id.CustomerRelativeLayout).getVisibility() == View.VISIBLE ? R.id.CustomerVehicleTextView : R.id.VehicleTextView;
			rows.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return rows;
	}

	private void waitForRows(String... expected) throws Exception {
		// The whole list is compared, so count and order must match as well.
		waitFor(() -> rows().equals(Arrays.asList(expected)));
	}

	private Intent result() throws Exception {
		// The result is set only when the screen finishes, hence the wait on isFinishing; a
		// cancelled result fails the check.
		waitFor(() -> activity.isFinishing());
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		return shadow.getResultIntent();
	}

	@Test
	public void customerNameSearchListsCustomersWithTheirVehiclesAndStartsWithAVehicle() throws Exception {
		open();
		search("Search By Customer Name", "smi");
		waitForRows("JOHN SMITH", "2015 Ford F-150", "2012 Honda Civic");
		Button start = (Button) activity.findViewById(R.id.StartOrderStartButton);
		// Row 0 is the customer header, so Start stays disabled until row 2, the second vehicle,
		// is chosen. The Customer extra is mixed case, while the row shows it in capitals.
		tap(0);
		assertFalse("a customer without a vehicle cannot start an order", start.isEnabled());
		tap(2);
		assertTrue(start.isEnabled());
		start.performClick();
		Intent chosen = result();
		assertEquals("2", chosen.getStringExtra("CustID"));
		assertEquals("3", chosen.getStringExtra("VehicleID"));
		assertEquals("John Smith", chosen.getStringExtra("Customer"));
		assertEquals("2012 Honda Civic", chosen.getStringExtra("Vehicle"));
	}

	@Test
	public void phoneAndLicenseSearchesAndTheChoiceIsKept() throws Exception {
		open();
		search("Search By Customer Phone", "0107788");
		waitForRows("MARY JONES", "2018 Chevrolet Express");
		search("Search By License", "xyz");
		waitForRows("2012 Honda Civic");
		assertEquals("Search By License", prefs().getString("SearchSelection", ""));
		// The reopened screen restores the saved choice into the spinner.
		open();
		assertEquals("Search By License", ((Spinner) activity.findViewById(R.id.StartOrderSearchSpinner)).getSelectedItem().toString());
	}

	@Test
	public void searchThatCannotReachTheDatabaseSaysSo() throws Exception {
		open();
		// The address is changed after the screen opens, and the search still fails, so the
		// address is read when the search runs.
		prefs().edit().putString("IpAddress", "127.0.0.2").commit();
		search("Search By Customer Name", "smi");
		waitFor(() -> "There was a problem searching, please try again... ".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void emptySearchRunsNothingAndNoMatchShowsNothing() throws Exception {
		open();
		// Empty text runs no query: the adapter stays null and the progress bar stays invisible. A
		// search with no match sets an adapter with zero rows instead.
		search("Search By Customer Name", "");
		assertNull(list().getAdapter());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.LoadingProgressBar).getVisibility());
		search("Search By Customer Name", "nobody");
		waitFor(() -> list().getAdapter() != null);
		assertTrue(rows().isEmpty());
	}

	@Test
	public void scannedVinWithOneMatchStartsTheOrderAtOnce() throws Exception {
		open();
		choose("Search By VIN");
		activity.findViewById(R.id.StartOrderScanVINButton).performClick();
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ZBarScannerActivity.class.getName(), scan.getComponent().getClassName());
		// The scanner's result carries the VIN under SCAN_RESULT. Exactly one vehicle matches, so
		// the screen finishes without a tap.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1GCWGAFP8J1234567"));
		Intent chosen = result();
		assertEquals("3", chosen.getStringExtra("CustID"));
		assertEquals("4", chosen.getStringExtra("VehicleID"));
	}

	@Test
	public void newCustomerWithANewVehicle() throws Exception {
		open();
		// The menu item creates both a customer and a vehicle with placeholder names, and the join
		// confirms that the new vehicle belongs to the new customer.
		shadowOf(activity).clickMenuItem(R.id.action_start_order_new_customer);
		Intent chosen = result();
		assertEquals("NEW CUSTOMER", chosen.getStringExtra("Customer"));
		try (Connection db = ShopServer.connect()) {
			ResultSet rs = db.createStatement().executeQuery("SELECT c.LastName, v.Make, v.Model FROM dbo.Vehicles v JOIN dbo.Customers c ON c.CustID = v.CustID WHERE v.VehicleId = "
					+ chosen.getStringExtra("VehicleID") + " AND c.CustID = " + chosen.getStringExtra("CustID"));
			assertTrue(rs.next());
			assertEquals("CUSTOMER", rs.getString(1));
			assertEquals("VEHICLE", rs.getString(3));
		}
	}

	@Test
	public void newVehicleForTheChosenCustomer() throws Exception {
		open();
		search("Search By Customer Name", "jones");
		waitForRows("MARY JONES", "2018 Chevrolet Express");
		// Tapping the customer row selects that customer, so the new vehicle is created under
		// CustID 3.
		tap(0);
		shadowOf(activity).clickMenuItem(R.id.action_start_order_new_vehicle);
		Intent chosen = result();
		assertEquals("3", chosen.getStringExtra("CustID"));
		assertEquals("NEW VEHICLE", chosen.getStringExtra("Vehicle"));
		try (Connection db = ShopServer.connect()) {
			ResultSet rs = db.createStatement().executeQuery("SELECT CustID FROM dbo.Vehicles WHERE VehicleId = " + chosen.getStringExtra("VehicleID"));
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
		}
	}
}
