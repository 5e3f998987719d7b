/*
 * Robolectric tests of WorkOrderActivity, the order screen with its editable header and list of
 * lines. open builds the screen and stores the controller and activity in fields. The list, line
 * and field helpers read those fields, so open must run first in each test. Header edits reach the
 * database through pause and stop. Pickers and menu actions write to the database at once, and
 * tests poll with scalar until the row changes. waitForBackgroundWork is static so other test
 * classes can wait for the AsyncTask pool to go idle.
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
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class OrderTabTest extends ShopTestBase {
	/**
	 * Set by open, or directly by a test that builds the screen itself, and used to pause and stop
	 * the activity.
	 */
	private ActivityController<WorkOrderActivity> controller;
	private WorkOrderActivity order;

	@Before
	public void signedIn() {
		// The customer-note alert is turned off, so its dialog does not appear in tests that do
		// not expect it. KeyTagComputer gives key-tag print requests a computer name to record.
		prefs().edit().putString("MobileUserEmployeeID", "2").putString("MobileUserEmployeeName", "Pat Mechanic")
				.putBoolean("ShowAlertsCustomerVehicleNotes", false).putString("KeyTagComputer", "FRONT-DESK").commit();
	}

	/**
	 * Opens order id, with the given number and type, for customer 3 and vehicle 4. It returns
	 * once the line list has an adapter and the status field is filled, so both the header and the
	 * lines have loaded.
	 */
	private WorkOrderActivity open(String id, String number, String type) throws Exception {
		Intent intent = new Intent(app, WorkOrderActivity.class).putExtra("RepairOrderID", id).putExtra("CustID", "3").putExtra("VehicleID", "4")
				.putExtra("Customer", "Mary Jones").putExtra("Vehicle", "2018 Chevrolet Express").putExtra("WorkOrder", number).putExtra("Type", type);
		controller = Robolectric.buildActivity(WorkOrderActivity.class, intent).setup();
		order = controller.get();
		waitFor(() -> list().getAdapter() != null && ((TextView) order.findViewById(R.id.OrderStatusEditText)).getText().length() > 0);
		return order;
	}

	private ListView list() {
		return (ListView) order.findViewById(R.id.OrderList);
	}

	private String line(int position, int id) {
		// Builds the row for position with no recycled view and reads the text of view id inside
		// it.
		return ((TextView) list().getAdapter().getView(position, null, list()).findViewById(id)).getText().toString();
	}

	private String field(int id) {
		return ((TextView) order.findViewById(id)).getText().toString();
	}

	private AlertDialog waitForDialog(String title) throws Exception {
		waitFor(() -> dialogTitled(title) != null);
		return dialogTitled(title);
	}

	@Test
	public void headerAndLinesOfTheOrder() throws Exception {
		open("1002", "9001", "RO");
		assertEquals("14", field(R.id.OrderHatNoEditText));
		assertEquals("Customer waiting", field(R.id.OrderNoteEditText));
		assertEquals("Waiting On Parts", field(R.id.OrderStatusEditText));
		assertEquals(4, list().getAdapter().getCount());
		assertEquals("REPLACE WATER PUMP", line(0, R.id.TitleTextView));
	}

	@Test
	public void headerEditsAreSavedOnLeaving() throws Exception {
		open("1002", "9001", "RO");
		((EditText) order.findViewById(R.id.OrderOdometerInEditText)).setText("45210");
		((EditText) order.findViewById(R.id.OrderHatNoEditText)).setText("22");
		// Pausing and stopping saves the header. The hat number field is stored in the
		// WorkOrderReference column.
		controller.pause().stop();
		waitFor(() -> "45210".equals(scalar("SELECT OdometerIn FROM dbo.WorkOrders WHERE WorkOrderID = 1002")));
		assertEquals("22", scalar("SELECT WorkOrderReference FROM dbo.WorkOrders WHERE WorkOrderID = 1002"));
	}

	/** Gives the tasks just started time to begin, then runs the main looper until none runs or waits. */
	static void waitForBackgroundWork() throws InterruptedException {
		// AsyncTask's default serial executor also hands its tasks to THREAD_POOL_EXECUTOR, so an
		// idle pool means no task is left running.
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		// The sleep covers the gap after a task is posted but before it reaches the pool. Without
		// it the idle check could pass before the task begins.
		Thread.sleep(500);
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	@Test
	public void headerThatDidNotLoadIsNotSavedOverTheOrder() throws Exception {
		// IpAddress points away from the test server while the screen loads, so the header never
		// loads. It is restored before stopping, so a save would reach the server.
		// WorkOrderReference must still hold its stored 14.
		prefs().edit().putString("IpAddress", "127.0.0.2").commit();
		controller = Robolectric.buildActivity(WorkOrderActivity.class, new Intent(app, WorkOrderActivity.class).putExtra("RepairOrderID", "1002")
				.putExtra("CustID", "3").putExtra("VehicleID", "4").putExtra("WorkOrder", "9001").putExtra("Type", "RO")).setup();
		waitForBackgroundWork();
		prefs().edit().putString("IpAddress", "127.0.0.1").commit();
		controller.pause().stop();
		waitForBackgroundWork();
		assertEquals("14", scalar("SELECT WorkOrderReference FROM dbo.WorkOrders WHERE WorkOrderID = 1002"));
	}

	@Test
	public void statusServiceWriterAndTechnicianArePicked() throws Exception {
		open("1002", "9001", "RO");
		order.findViewById(R.id.OrderStatusEditText).performClick();
		ShadowAlertDialog status = shadowOf(waitForDialog("Status"));
		// The position of Approved is found by its text, so the test does not depend on the order
		// of the statuses.
		int approved = java.util.Arrays.asList(status.getItems()).stream().map(Object::toString).collect(java.util.stream.Collectors.toList()).indexOf("Approved");
		status.clickOnItem(approved);
		waitFor(() -> "Approved".equals(scalar("SELECT Status FROM dbo.WorkOrders WHERE WorkOrderID = 1002")));

		order.findViewById(R.id.OrderSvcWriterEditText).performClick();
		shadowOf(waitForDialog("Service Writer")).clickOnItem(1);
		waitFor(() -> "1".equals(scalar("SELECT ServiceWriterID FROM dbo.WorkOrders WHERE WorkOrderID = 1002")));
		order.findViewById(R.id.OrderSvcWriterEditText).performClick();
		// Entry 0 clears the service writer: the column becomes null and the field shows <None>.
		shadowOf(waitForDialog("Service Writer")).clickOnItem(0);
		waitFor(() -> scalar("SELECT ServiceWriterID FROM dbo.WorkOrders WHERE WorkOrderID = 1002") == null);
		assertEquals("<None>", field(R.id.OrderSvcWriterEditText));

		order.findViewById(R.id.OrderTechEditText).performClick();
		ShadowAlertDialog techs = shadowOf(waitForDialog("Technician"));
		assertEquals("<None>", techs.getItems()[0].toString());
		techs.clickOnItem(1);
		waitFor(() -> "1".equals(scalar("SELECT TechnicianID FROM dbo.WorkOrders WHERE WorkOrderID = 1002")));
		// Choosing a technician for the order asks whether to assign that technician to the labor
		// lines. Yes sets TechnicianID 1 on each Type '1' line.
		AlertDialog assign = waitForDialog("Assign Tech To Labor Lines?");
		assign.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "0".equals(scalar("SELECT COUNT(*) FROM dbo.LineItems WHERE WorkOrderID = 1002 AND Type = '1' AND TechnicianID <> 1")));
	}

	@Test
	public void itemFoundBySearchIsAddedAndALineIsDeleted() throws Exception {
		open("1002", "9001", "RO");
		shadowOf(order).clickMenuItem(R.id.action_add);
		// Entry 1 of the add menu opens a part search.
		shadowOf(waitForDialog("Add New Item")).clickOnItem(1);
		AlertDialog search = waitForDialog("Search For Part");
		((EditText) shadowOf(search).getView()).setText("oil filter");
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The results dialog is known only as the newest AlertDialog that is not the search dialog
		// and has list entries.
		waitFor(() -> ShadowDialog.getLatestDialog() != search && ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems() != null);
		ShadowAlertDialog found = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		assertTrue(found.getItems()[0].toString().endsWith("Oil filter"));
		found.clickOnItem(0);
		// The list grows from 4 to 5. The long-click at position 4 then deletes that new last row,
		// and the count returns to 4.
		waitFor(() -> list().getAdapter().getCount() == 5);
		assertEquals("1", scalar("SELECT COUNT(*) FROM dbo.LineItems WHERE WorkOrderID = 1002 AND Description = 'Oil filter'"));

		list().getOnItemLongClickListener().onItemLongClick(list(), null, 4, 4);
		waitForDialog("Delete Line Item").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> list().getAdapter().getCount() == 4);
	}

	@Test
	public void techCompletesALineAndMarksAllComplete() throws Exception {
		open("1002", "9001", "RO");
		View row = list().getAdapter().getView(3, null, list());
		row.findViewById(R.id.IsCompleteCheckBox).performClick();
		// CASE turns the boolean into 1 or 0, so the polled text can be compared as a string.
		waitFor(() -> "1".equals(scalar("SELECT CASE WHEN IsComplete THEN 1 ELSE 0 END FROM dbo.LineItems WHERE LineItemID = 5")));

		shadowOf(order).clickMenuItem(R.id.action_mark_complete);
		waitForDialog("Mark Complete").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "0".equals(scalar("SELECT COUNT(*) FROM dbo.LineItems WHERE WorkOrderID = 1002 AND IsComplete = FALSE")));
	}

	@Test
	public void keyTagIsPrintedOnTheComputerInTheSettings() throws Exception {
		open("1002", "9001", "RO");
		shadowOf(order).clickMenuItem(R.id.action_print);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems() != null);
		// Entry 1 of the print menu requests a key tag. The request row records the computer named
		// by the KeyTagComputer pref set in signedIn.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		waitFor(() -> "FRONT-DESK".equals(scalar("SELECT ComputerName FROM BOT.BOT_Mobile_PrintRequest WHERE ReportName = 'KeyTag' AND VehicleID = 4")));
	}

	@Test
	public void estimateIsConvertedToARepairOrder() throws Exception {
		// An estimate's title starts with EST#. Once converted, the server's repair-order number
		// shows as RO# 9002 and the type becomes RO.
		open("1001", "501", "EST");
		assertEquals("EST# 501", order.getTitle().toString());
		shadowOf(order).clickMenuItem(R.id.action_convert_ro);
		waitForDialog("Convert To Repair  Order").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> order.getTitle().toString().equals("RO# 9002"));
		assertEquals("RO", scalar("SELECT Type FROM dbo.WorkOrders WHERE WorkOrderID = 1001"));
	}

	@Test
	public void customerNoteIsShownOnceUntilStopped() throws Exception {
		try (Connection db = ShopServer.connect()) {
			// The customer's note is set in the database, and the alert pref is turned on only for
			// this test.
			db.createStatement().execute("UPDATE dbo.Customers SET Notes = 'Pays by card only' WHERE CustID = 3");
		}
		prefs().edit().putBoolean("ShowAlertsCustomerVehicleNotes", true).commit();
		open("1002", "9001", "RO");
		AlertDialog note = waitForDialog("Customer Note");
		assertEquals("Pays by card only", String.valueOf(shadowOf(note).getMessage()));
		// The neutral button turns the pref off. Idling runs the click's work before the pref is
		// read.
		note.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(!prefs().getBoolean("ShowAlertsCustomerVehicleNotes", true));
	}

	@Test
	public void lubeStickerNeedsTheOdometerThenPrintsTheChosenOil() throws Exception {
		prefs().edit().putString("LubeComputer", "LUBE-BAY").commit();
		open("1002", "9001", "RO");
		shadowOf(order).clickMenuItem(R.id.action_print);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems() != null);
		// With no odometer entered, entry 0 of the print menu refuses with a toast and shows no
		// dialog.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals("You must set the vehicle odometer.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		((EditText) order.findViewById(R.id.OrderOdometerInEditText)).setText("45210");
		shadowOf(order).clickMenuItem(R.id.action_print);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems() != null);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		AlertDialog sticker = waitForDialog("Print Lube Sticker");
		sticker.findViewById(R.id.OilType2RadioButton).performClick();
		sticker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Concatenating the three columns with || lets a single polled value check the computer
		// name, the oil type picked and the odometer.
		waitFor(() -> "LUBE-BAY/2/45210".equals(scalar("SELECT ComputerName || '/' || OilType || '/' || Odometer FROM BOT.BOT_Mobile_PrintRequest WHERE ReportName = 'LubeSticker' AND RepairOrderID = 1002")));
	}

	@Test
	public void promisedTimeIsPickedAndSaved() throws Exception {
		open("1002", "9001", "RO");
		order.findViewById(R.id.OrderPromisedEditText).performClick();
		AlertDialog picker = waitForDialog("Promised Time");
		((android.widget.DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2027, 0, 15);
		android.widget.TimePicker time = (android.widget.TimePicker) picker.findViewById(R.id.timePicker);
		// The hour is set as 16 on a 24-hour scale. The field shows it in 12-hour form as 04:30
		// PM, while the database keeps 16:30.
		time.setHour(16);
		time.setMinute(30);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> field(R.id.OrderPromisedEditText).equals("01/15/2027 04:30 PM"));
		waitFor(() -> String.valueOf(scalar("SELECT PromisedDate FROM dbo.WorkOrders WHERE WorkOrderID = 1002")).startsWith("2027-01-15 16:30"));
	}
}
