/*
 * Robolectric tests of a work order's CUSTOMER tab. Each test signs in an employee through shared
 * preferences and opens an order with VehicleTabTest.openOrder. It waits for the background load
 * to fill the fields and the phone list, then drives views and checks both the screen and database
 * values read with scalar. Saves happen after the activity is paused and stopped through the kept
 * controller, and because the writes are asynchronous the tests poll the database for them.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvatro.shopserver.ShopServer;

import java.sql.Connection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class CustomerTabTest extends ShopTestBase {
	/**
	 * Kept so tests can move the activity through pause and stop, which is when the customer
	 * record is written.
	 */
	private ActivityController<WorkOrderActivity> controller;
	private WorkOrderActivity order;

	@Before
	public void signedIn() {
		// Runs before each test, so every order opens as employee 2 with the customer/vehicle
		// notes alert preference off.
		prefs().edit().putString("MobileUserEmployeeID", "2").putString("MobileUserEmployeeName", "Pat Mechanic")
				.putBoolean("ShowAlertsCustomerVehicleNotes", false).commit();
	}

	/** Opens a work order of the customer on its CUSTOMER tab, once the customer and the phones are shown. */
	private void open(String custId, String customer) throws Exception {
		// The trailing 2 selects the CUSTOMER tab, as 3 selects the HISTORY tab in HistoryTabTest;
		// "1002" is the work order id and "9001" the number shown with "RO".
		controller = VehicleTabTest.openOrder(app, "1002", "9001", "RO", custId, "4", customer, "2018 Chevrolet Express", 2);
		order = controller.get();
		// Loading is asynchronous, so the wait needs both the phone adapter and a non-empty last
		// name before any field can be asserted.
		waitFor(() -> phones() != null && phones().getAdapter() != null && field(R.id.CustomerLastNameEditText).length() > 0);
	}

	/** RO# 9001 of Mary Jones (customer 3). */
	private void openMaryJones() throws Exception {
		open("3", "Mary Jones");
	}

	private String field(int id) {
		return ((TextView) order.findViewById(id)).getText().toString();
	}

	private void type(int id, String text) {
		((EditText) order.findViewById(id)).setText(text);
	}

	private ListView phones() {
		return (ListView) order.findViewById(R.id.CustomerPhoneListView);
	}

	private String phoneRow(int position) {
		// Passing a null convertView makes the adapter build a fresh row, so its text can be read
		// without the ListView being laid out.
		View row = phones().getAdapter().getView(position, null, phones());
		// Joins number and title with a space, so callers match with startsWith on the number.
		return ((TextView) row.findViewById(R.id.PhoneNumTextView)).getText() + " " + ((TextView) row.findViewById(R.id.TitleTextView)).getText();
	}

	private AlertDialog tapPhone(int position, String title) throws Exception {
		// The clicked view is null and the id equals the position; the listener only needs the
		// position to pick "Add Phone" or "Edit Phone".
		phones().performItemClick(null, position, position);
		waitFor(() -> dialogTitled(title) != null);
		return dialogTitled(title);
	}

	/** Leaves the ZIP field, as tapping the next field does. */
	private void leaveZip() {
		// The ZIP lookup is tied to losing focus, so the test calls the field's own focus listener
		// with hasFocus false instead of moving focus.
		order.findViewById(R.id.CustomerZipEditText).getOnFocusChangeListener().onFocusChange(order.findViewById(R.id.CustomerZipEditText), false);
	}

	@Test
	public void customerTabShowsTheCustomerAndThePhones() throws Exception {
		openMaryJones();
		assertEquals("Mary", field(R.id.CustomerFirstNameEditText));
		assertEquals("Jones Plumbing", field(R.id.CustomerCompanyEditText));
		assertEquals("9 Elm Road", field(R.id.CustomerAddressEditText));
		assertEquals("Springfield", field(R.id.CustomerCityEditText));
		assertEquals("62702", field(R.id.CustomerZipEditText));
		// Two rows: the customer's one stored phone and a trailing row that opens "Add Phone"
		// (position 1 in phoneIsAddedAndEdited).
		assertEquals(2, phones().getAdapter().getCount());
		assertTrue(phoneRow(0).startsWith("(555) 010-7788"));
	}

	@Test
	public void customerIsSavedOnLeaving() throws Exception {
		openMaryJones();
		type(R.id.CustomerAddressEditText, "44 Birch Lane");
		type(R.id.CustomerEmailEditText, "mary@jonesplumbing.example");
		// Pausing then stopping is what triggers the save; the company check confirms untouched
		// fields are written back unchanged.
		controller.pause().stop();
		waitFor(() -> "44 Birch Lane".equals(scalar("SELECT Address FROM dbo.Customers WHERE CustID = 3")));
		assertEquals("mary@jonesplumbing.example", scalar("SELECT Email FROM dbo.Customers WHERE CustID = 3"));
		assertEquals("Jones Plumbing", scalar("SELECT CompanyName FROM dbo.Customers WHERE CustID = 3"));
	}

	@Test
	public void zipFillsCityAndState() throws Exception {
		openMaryJones();
		type(R.id.CustomerZipEditText, "53703");
		leaveZip();
		// The city and state arrive from a background lookup, so city is polled before state is
		// asserted.
		waitFor(() -> field(R.id.CustomerCityEditText).equals("Madison"));
		assertEquals("WI", field(R.id.CustomerStateEditText));
	}

	@Test
	public void emptyOrShortZipLeavesCityAndState() throws Exception {
		openMaryJones();
		type(R.id.CustomerZipEditText, "");
		leaveZip();
		type(R.id.CustomerZipEditText, "5370");
		leaveZip();
		// Nothing is expected to change, so there is no condition to wait on; sleeping and then
		// idling the main looper flushes any posted lookup result before the fields are checked.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Springfield", field(R.id.CustomerCityEditText));
		assertEquals("IL", field(R.id.CustomerStateEditText));
	}

	@Test
	public void phoneIsAddedAndEdited() throws Exception {
		openMaryJones();
		AlertDialog add = tapPhone(1, "Add Phone");
		EditText number = (EditText) add.findViewById(R.id.PhoneNumberEditText);
		number.setText("5550101234");
		// The number field formats as it is set: ten digits "5550101234" become "(555) 010-1234".
		assertEquals("(555) 010-1234", number.getText().toString());
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> phones().getAdapter().getCount() == 3);
		// A newly added phone is stored with the description "Cell".
		assertEquals("Cell", scalar("SELECT Description FROM dbo.CustomerPhones WHERE CustID = 3 AND PhoneNum = '(555) 010-1234'"));

		AlertDialog edit = tapPhone(0, "Edit Phone");
		edit.findViewById(R.id.PhoneDescriptionEditText).performClick();
		waitFor(() -> dialogTitled("Share") != null);
		// The description field opens a chooser titled "Share"; item 2 is "Work", which goes
		// straight into the edit dialog's field.
		shadowOf(dialogTitled("Share")).clickOnItem(2);
		assertEquals("Work", ((TextView) edit.findViewById(R.id.PhoneDescriptionEditText)).getText().toString());
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Work".equals(scalar("SELECT Description FROM dbo.CustomerPhones WHERE PhoneNum = '(555) 010-7788'")));
	}

	@Test
	public void phoneOfANewCustomerFillsNameAndAddress() throws Exception {
		String custId;
		try (Connection db = ShopServer.connect()) {
			// A bare customer with empty address fields; MAX(CustID) then picks up its generated
			// id.
			db.createStatement().execute("INSERT INTO dbo.Customers (LocationID, FirstName, LastName, CompanyName, Address, City, State, Zip) VALUES (1, 'NEW', 'CUSTOMER', '', '', '', '', '')");
			custId = scalar("SELECT MAX(CustID) FROM dbo.Customers");
		}
		open(custId, "NEW CUSTOMER");
		AlertDialog add = tapPhone(0, "Add Phone");
		((EditText) add.findViewById(R.id.PhoneNumberEditText)).setText("5550104455");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the phone is saved the empty name and address fields are filled asynchronously, so
		// the test waits on city before asserting the rest.
		waitFor(() -> field(R.id.CustomerCityEditText).equals("Springfield"));
		assertEquals("John", field(R.id.CustomerFirstNameEditText));
		assertEquals("Smith", field(R.id.CustomerLastNameEditText));
		assertEquals("12 Oak Street", field(R.id.CustomerAddressEditText));
		assertEquals("62701", field(R.id.CustomerZipEditText));
		controller.pause().stop();
		waitFor(() -> "Smith".equals(scalar("SELECT LastName FROM dbo.Customers WHERE CustID = " + custId)));
	}

	@Test
	public void addressIsShownOnTheMap() throws Exception {
		openMaryJones();
		shadowOf(order).clickMenuItem(R.id.menu_customer_map_address);
		Intent map = shadowOf(order).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The geo query joins address, city, state and ZIP with single spaces.
		assertEquals("geo:0,0?q=9 Elm Road Springfield IL 62702", map.getDataString());
		assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());
	}

	@Test
	public void customerIsTexted() throws Exception {
		openMaryJones();
		shadowOf(order).clickMenuItem(R.id.menu_customer_text_message);
		Intent text = shadowOf(order).getNextStartedActivity();
		assertEquals(TextMessageActivity.class.getName(), text.getComponent().getClassName());
		// The customer id travels as a string extra.
		assertEquals("3", text.getStringExtra("CustID"));
	}
}
