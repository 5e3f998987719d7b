/*
 * Checks MainActivity's time-clock board and daily schedule, and TimeClockHelper's clock-in and
 * clock-out dialogs, against rows written straight into the test database. Each test signs in as
 * employee 2, writes TimeLog or Appointments rows with SQL, and opens a MainActivity slot through
 * the FragmentNumber extra. It then reads list rows through the adapter's getView, clicks rows and
 * dialog buttons, and checks toasts, started activities and database columns. Appointment times
 * are built as today's midnight plus a number of hours, so each test sees the same clock times
 * whenever it runs.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvatro.shopserver.ShopServer;

import java.sql.Connection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TimeClockAndScheduleTest extends ShopTestBase {

	@Before
	public void signedIn() {
		// The stored employee name is the one the board rows are expected to show.
		prefs().edit().putString("MobileUserEmployeeID", "2").putString("MobileUserEmployeeName", "Pat Mechanic").putInt("WIPViewMode", 1).commit();
	}

	private MainActivity openSlot(int slot) {
		// FragmentNumber picks the slot MainActivity opens with, for example
		// Constants.DRAWER_MAIN_USER for the board.
		return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("FragmentNumber", slot)).setup().get();
	}

	private static void execute(String sql) throws Exception {
		try (Connection db = ShopServer.connect()) {
			db.createStatement().execute(sql);
		}
	}

	@Test
	public void boardShowsWhoIsClockedInAndOpensTheirOrder() throws Exception {
		execute("INSERT INTO dbo.TimeLog (RepairOrderID, LineItemID, TechnicianID, ClockIn) VALUES (1002, 5, 2, DATEADD(MINUTE, -90, CURRENT_TIMESTAMP))");
		MainActivity activity = openSlot(Constants.DRAWER_MAIN_USER);
		ListView list = (ListView) activity.findViewById(R.id.TimeClockList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Pat Mechanic", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
		// The second line joins the order number, the customer and the vehicle with bullet
		// characters (U+2022).
		assertEquals("RO #9001 \u2022 Mary Jones \u2022 2018 Chevrolet Express", ((TextView) row.findViewById(R.id.Line2TextView)).getText().toString());
		assertEquals("Flush cooling system", ((TextView) row.findViewById(R.id.StatusTextView)).getText().toString());
		assertEquals(1.5, Double.parseDouble(((TextView) row.findViewById(R.id.txtTopRight)).getText().toString()), 0.02);

		// Clicking a board row opens that technician's order, identified by its RepairOrderID.
		shadowOf(list).performItemClick(0);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null && shadowOf(activity).peekNextStartedActivity().hasExtra("RepairOrderID"));
		assertEquals("1002", shadowOf(activity).getNextStartedActivity().getStringExtra("RepairOrderID"));
	}

	@Test
	public void reusedBoardRowShowsThePromisedDate() throws Exception {
		// Only order 1002 gets a promised date; order 1001, clocked in by technician 1, has none.
		execute("UPDATE dbo.WorkOrders SET PromisedDate = '2027-01-15 16:30:00' WHERE WorkOrderID = 1002");
		execute("INSERT INTO dbo.TimeLog (RepairOrderID, LineItemID, TechnicianID, ClockIn) VALUES (1002, 5, 2, CURRENT_TIMESTAMP), (1001, NULL, 1, CURRENT_TIMESTAMP)");
		MainActivity activity = openSlot(Constants.DRAWER_MAIN_USER);
		ListView list = (ListView) activity.findViewById(R.id.TimeClockList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		// The adapter's order of the two rows is not fixed, so the index of order 1002's row is
		// found from the technician name: 0 if row 0 belongs to this technician, otherwise 1.
		int promised = ((TextView) row.findViewById(R.id.txtTitle)).getText().toString().equals("Pat Mechanic") ? 0 : 1;
		row = list.getAdapter().getView(1 - promised, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.PromisedTextView).getVisibility());
		// The row without a promised date, whose PromisedTextView is GONE, is passed back as
		// convertView. This checks that a reused view is switched to VISIBLE and does not keep the
		// old state.
		row = list.getAdapter().getView(promised, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.PromisedTextView).getVisibility());
	}

	@Test
	public void emptyBoardSaysSo() throws Exception {
		MainActivity activity = openSlot(Constants.DRAWER_MAIN_USER);
		waitFor(() -> ((ListView) activity.findViewById(R.id.TimeClockList)).getAdapter() != null);
		// With no one clocked in, StatusTextView is made visible to say the board is empty.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.StatusTextView).getVisibility());
	}

	@Test
	public void clockInOnALaborLineThenClockOut() throws Exception {
		// A bare Activity is enough to host TimeClockHelper's dialogs.
		Activity order = Robolectric.buildActivity(Activity.class).setup().get();
		new TimeClockHelper(order, "1002").showTimeClock();
		waitFor(() -> dialogTitled("Clock In") != null);
		AlertDialog clockIn = dialogTitled("Clock In");
		assertEquals("Flush cooling system", clockIn.getListView().getAdapter().getItem(0));
		shadowOf(clockIn).clickOnItem(0);
		clockIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Clocked in.".equals(ShadowToast.getTextOfLatestToast()));
		// A query that throws is treated as not done yet, so the wait goes on.
		waitFor(() -> { try { return "5".equals(scalar("SELECT LineItemID FROM dbo.TimeLog WHERE TechnicianID = 2 AND ClockOut IS NULL")); } catch (Exception e) { return false; } });

		// While clocked in on order 1002, opening the clock from order 1001 only reports the open
		// order, shown by its number 9001.
		new TimeClockHelper(order, "1001").showTimeClock();
		waitFor(() -> dialogTitled("Time Clock") != null);
		assertEquals("You are already clocked in to Order #9001", String.valueOf(shadowOf(dialogTitled("Time Clock")).getMessage()));

		// Opening the clock again on the same order offers to clock out instead.
		new TimeClockHelper(order, "1002").showTimeClock();
		waitFor(() -> dialogTitled("Clock Out") != null);
		assertTrue(String.valueOf(shadowOf(dialogTitled("Clock Out")).getMessage()).startsWith("Do you want to clock out of Order #9001?"));
		dialogTitled("Clock Out").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Done once no TimeLog row is left without a ClockOut.
		waitFor(() -> { try { return "0".equals(scalar("SELECT COUNT(*) FROM dbo.TimeLog WHERE ClockOut IS NULL")); } catch (Exception e) { return false; } });
	}

	@Test
	public void clockInWithNoLaborPickedIsRefused() throws Exception {
		Activity order = Robolectric.buildActivity(Activity.class).setup().get();
		new TimeClockHelper(order, "1002").showTimeClock();
		waitFor(() -> dialogTitled("Clock In") != null);
		// Pressing OK with no line selected must not write any TimeLog row.
		dialogTitled("Clock In").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs any posted work so the toast is in place before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("You must select a labor to clock in on", ShadowToast.getTextOfLatestToast());
		assertEquals("0", scalar("SELECT COUNT(*) FROM dbo.TimeLog"));
	}

	/** The position of the appointment with this note in the schedule shown, or -1. */
	private static int rowWithNote(ListView list, String note) {
		// The adapter is checked on every pass, so a list not yet filled gives -1 instead of
		// throwing. getView with a null convertView builds a fresh row for each position.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (note.equals(((TextView) row.findViewById(R.id.NoteTextView)).getText().toString())) return i;
		}
		return -1;
	}

	private ListView openSchedule(MainActivity[] holder) {
		// The activity is stored in the caller's one-element array. The tests' lambdas can read it
		// there because the array variable is effectively final.
		holder[0] = openSlot(Constants.DRAWER_MAIN_SCHEDULE);
		return (ListView) holder[0].findViewById(R.id.ScheduleListView);
	}

	@Test
	public void scheduleOfTheDayConvertsAnAppointmentToAnEstimate() throws Exception {
		// Midnight today plus 10 hours is 10:00, the time the row is expected to show.
		execute("INSERT INTO dbo.Appointments (LocationID, CustID, VehicleID, AppointmentDate, Hours, Category, Notes) "
				+ "VALUES (1, 3, 4, DATEADD(HOUR, 10, CAST(CAST(CURRENT_TIMESTAMP AS DATE) AS TIMESTAMP)), 2.5, 'Repair', 'Leaking coolant')");
		MainActivity[] activity = new MainActivity[1];
		ListView list = openSchedule(activity);
		waitFor(() -> rowWithNote(list, "Leaking coolant") >= 0);
		View row = list.getAdapter().getView(rowWithNote(list, "Leaking coolant"), null, list);
		assertEquals("10:00", ((TextView) row.findViewById(R.id.ScheduleTimeTextView)).getText().toString());

		shadowOf(list).performItemClick(rowWithNote(list, "Leaking coolant"));
		waitFor(() -> dialogTitled("Appointment") != null);
		// Confirming converts the appointment to an estimate and opens it. The test then matches
		// the opened order to the appointment's WorkOrderID and to customer 3.
		dialogTitled("Appointment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(activity[0]).peekNextStartedActivity() != null && shadowOf(activity[0]).peekNextStartedActivity().hasExtra("RepairOrderID"));
		Intent order = shadowOf(activity[0]).getNextStartedActivity();
		assertEquals("EST", order.getStringExtra("Type"));
		assertEquals(order.getStringExtra("RepairOrderID"), scalar("SELECT WorkOrderID FROM dbo.Appointments WHERE Notes = 'Leaking coolant'"));
		assertEquals("3", scalar("SELECT CustID FROM dbo.WorkOrders WHERE WorkOrderID = " + order.getStringExtra("RepairOrderID")));
	}

	@Test
	public void appointmentWithoutAVehicleAsksForOne() throws Exception {
		execute("INSERT INTO dbo.Appointments (LocationID, CustID, VehicleID, AppointmentDate, Hours, Category, Notes) "
				+ "VALUES (1, 2, 1, DATEADD(HOUR, 9, CAST(CAST(CURRENT_TIMESTAMP AS DATE) AS TIMESTAMP)), 1, 'Diagnosis', 'Rattle')");
		MainActivity[] activity = new MainActivity[1];
		ListView list = openSchedule(activity);
		waitFor(() -> rowWithNote(list, "Rattle") >= 0);
		shadowOf(list).performItemClick(rowWithNote(list, "Rattle"));
		waitFor(() -> dialogTitled("Appointment") != null);
		dialogTitled("Appointment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> dialogTitled("Select Vehicle") != null);
		ShadowAlertDialog vehicles = shadowOf(dialogTitled("Select Vehicle"));
		assertEquals("<New Vehicle>", vehicles.getItems()[0].toString());
		assertEquals("2012 Honda Civic", vehicles.getItems()[2].toString());
		// Item 2 is vehicle 3, which becomes both the intent's VehicleID and the new order's
		// VehicleID.
		vehicles.clickOnItem(2);
		waitFor(() -> shadowOf(activity[0]).peekNextStartedActivity() != null && shadowOf(activity[0]).peekNextStartedActivity().hasExtra("RepairOrderID"));
		Intent order = shadowOf(activity[0]).getNextStartedActivity();
		assertEquals("3", order.getStringExtra("VehicleID"));
		assertEquals("3", scalar("SELECT VehicleID FROM dbo.WorkOrders WHERE WorkOrderID = " + order.getStringExtra("RepairOrderID")));
	}

	@Test
	public void appointmentTheServerCannotConvertOpensNoOrder() throws Exception {
		// the vehicle is another customer's, so no estimate is created
		execute("INSERT INTO dbo.Appointments (LocationID, CustID, VehicleID, AppointmentDate, Hours, Category, Notes) "
				+ "VALUES (1, 3, 2, DATEADD(HOUR, 11, CAST(CAST(CURRENT_TIMESTAMP AS DATE) AS TIMESTAMP)), 1, 'Repair', 'Brakes')");
		MainActivity[] activity = new MainActivity[1];
		ListView list = openSchedule(activity);
		waitFor(() -> rowWithNote(list, "Brakes") >= 0);
		shadowOf(list).performItemClick(rowWithNote(list, "Brakes"));
		waitFor(() -> dialogTitled("Appointment") != null);
		dialogTitled("Appointment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "There was a problem converting this appointment to an estimate... ".equals(ShadowToast.getTextOfLatestToast()));
		// Some activity without RepairOrderID may have been started, so only an order being opened
		// counts as a failure.
		Intent next = shadowOf(activity[0]).peekNextStartedActivity();
		assertTrue("no order is opened", next == null || !next.hasExtra("RepairOrderID"));
	}

	@Test
	public void scheduleThatCannotBeReadSaysSo() throws Exception {
		MainActivity[] activity = new MainActivity[1];
		ListView list = openSchedule(activity);
		waitFor(() -> list.getAdapter() != null);
		// The first load has already finished. The IpAddress preference is then changed, so the
		// reload started by the forward button is expected to fail with a toast.
		prefs().edit().putString("IpAddress", "127.0.0.2").commit();
		activity[0].findViewById(R.id.ScheduleDateForwardButton).performClick();
		waitFor(() -> "There was a problem loading the schedule... ".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void scheduleMovesByDay() throws Exception {
		execute("INSERT INTO dbo.Appointments (LocationID, CustID, VehicleID, AppointmentDate, Hours, Category, Notes) "
				+ "VALUES (1, 2, 2, DATEADD(HOUR, 34, CAST(CAST(CURRENT_TIMESTAMP AS DATE) AS TIMESTAMP)), 1, 'Maintenance', 'Tomorrow')");
		MainActivity[] activity = new MainActivity[1];
		ListView list = openSchedule(activity);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(-1, rowWithNote(list, "Tomorrow"));
		activity[0].findViewById(R.id.ScheduleDateForwardButton).performClick();
		waitFor(() -> rowWithNote(list, "Tomorrow") >= 0);
	}
}
