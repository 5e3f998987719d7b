/*
 * Robolectric tests that drive the inspection screens through their widgets and check the results
 * both on screen and in the database rows read back over ShopServer connections. Each test starts
 * with the preferences written by signedIn, then opens either the work order's inspection tab with
 * openOrder or the drawer list with openShopList. openOrder also fills the controller and order
 * fields, so the tests that use them call it first. The row and weight helpers build a fresh row
 * view from the adapter, which lets the tests read list contents without any layout pass.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvatro.shopserver.ShopServer;

import java.sql.Connection;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The vehicle's inspections (the work order's INSPECTION tab) and the shop's (drawer slot 2). */
public class InspectionsTest extends ShopTestBase {
	/**
	 * Kept so that a test can take the order through pause, stop and destroy itself; it stays null
	 * until openOrder runs.
	 */
	private ActivityController<WorkOrderActivity> controller;
	private WorkOrderActivity order;

	@Before
	public void signedIn() {
		// commit writes synchronously, so these values are already stored when the activity reads
		// them; the lock rows below are built from the employee name stored here.
		prefs().edit().putString("MobileUserEmployeeID", "2").putString("MobileUserEmployeeName", "Pat Mechanic")
				.putBoolean("ShowAlertsCustomerVehicleNotes", false).commit();
	}

	/**
	 * Each call opens its own connection and closes it through try-with-resources. The SQL runs as
	 * given, so callers must quote literals themselves, as with the doubled apostrophe in the
	 * technician filter test.
	 */
	static void execute(String sql) throws Exception {
		try (Connection db = ShopServer.connect()) {
			db.createStatement().execute(sql);
		}
	}

	/** Repair order 9001 (Mary Jones' 2018 Chevrolet Express, vehicle 4) on its INSPECTION tab. */
	private WorkOrderActivity openOrder() throws Exception {
		// The lock and work order queries in these tests key on RepairOrderID 1002, not on the
		// WorkOrder extra 9001.
		Intent intent = new Intent(app, WorkOrderActivity.class).putExtra("RepairOrderID", "1002").putExtra("CustID", "3").putExtra("VehicleID", "4")
				.putExtra("Customer", "Mary Jones").putExtra("Vehicle", "2018 Chevrolet Express").putExtra("WorkOrder", "9001").putExtra("Type", "RO");
		// setup() runs the activity through create, start and resume before the tab is chosen.
		controller = Robolectric.buildActivity(WorkOrderActivity.class, intent).setup();
		order = controller.get();
		// The last action-bar tab is selected here. The list and its adapter are waited for, not
		// asserted, because they only turn up after this selection and the data load.
		order.getActionBar().setSelectedNavigationItem(order.getActionBar().getTabCount() - 1);
		// Both the view and its adapter are checked, because findViewById gives null until the
		// list is in the view hierarchy.
		waitFor(() -> list(order) != null && list(order).getAdapter() != null);
		return order;
	}

	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.InspectionList);
	}

	/**
	 * Passing null as convertView makes the adapter inflate a new row holding its current data,
	 * and the cast assumes that id names a TextView.
	 */
	static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * The tests treat these weights as counts per decision colour. In the recount test, setting
	 * one point's Decision to 3 moves the red weight to 1 and lowers the none weight from 2 to 1.
	 */
	static float weight(ListView list, int position, int id) {
		return ((LinearLayout.LayoutParams) list.getAdapter().getView(position, null, list).findViewById(id).getLayoutParams()).weight;
	}

	static AlertDialog waitForDialog(String title) throws Exception {
		// dialogTitled is called again after the wait because the lambda's result is not kept.
		waitFor(() -> dialogTitled(title) != null);
		return dialogTitled(title);
	}

	@Test
	public void vehicleInspectionsAreListed() throws Exception {
		ListView list = list(openOrder());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Courtesy Inspection", row(list, 0, R.id.ReportTitleTextView));
		assertEquals("12/17/2026", row(list, 0, R.id.InspectionDateTextView));
		assertEquals("Pat Mechanic", row(list, 0, R.id.TechnicianTextView));
		assertEquals("In Progress", row(list, 0, R.id.InspectionStatusTextView));
		// Green 1 plus yellow 1 plus none 2 spreads the bar over four points.
		assertEquals(1f, weight(list, 0, R.id.GreenTextView), 0);
		assertEquals(1f, weight(list, 0, R.id.YellowTextView), 0);
		assertEquals(2f, weight(list, 0, R.id.NoneTextView), 0);
	}

	private void lockOrderForThisDevice() throws Exception {
		// The lock's UserName is the employee name, a hyphen and this device's ID, so the app
		// finds the order locked by itself.
		execute("INSERT INTO SM.Lock (RepairOrderID, LocationID, UserName, ComputerName) VALUES (1002, 1, 'Pat Mechanic-" + Utilities.getDeviceID(app, false) + "', 'x')");
	}

	@Test
	public void openedInspectionIsRecountedAndTheOrderLockedAgainOnReturn() throws Exception {
		lockOrderForThisDevice();
		ListView list = list(openOrder());
		list.getOnItemClickListener().onItemClick(list, null, 0, 0);
		ShadowActivity.IntentForResult started = shadowOf(order).getNextStartedActivityForResult();
		assertEquals(MPIActivity.class.getName(), started.intent.getComponent().getClassName());
		// The app must start the inspection with request code 99 for the result delivered below to
		// come back to it.
		assertEquals(99, started.requestCode);
		assertEquals("1", started.intent.getStringExtra("MPIID"));
		assertEquals("4", started.intent.getStringExtra("VehicleID"));
		assertEquals("1002", started.intent.getStringExtra("RepairOrderID"));
		// the order is unlocked while the inspection is open
		waitFor(() -> "0".equals(scalar("SELECT COUNT(*) FROM SM.Lock WHERE RepairOrderID = 1002")));

		// The detail row changes before the result arrives, so the recount must read the database
		// again and not the cached row.
		execute("UPDATE BOT.BOT_Mobile_MPI_Detail SET Decision = 3 WHERE MPIDetailID = 3");
		shadowOf(order).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("MPIID", "1"));
		// The header total is recounted first, and the list row's bars then follow it.
		waitFor(() -> "1".equals(scalar("SELECT RedTotal FROM BOT.BOT_Mobile_MPI_Header WHERE MPIID = 1")));
		waitFor(() -> weight(list(order), 0, R.id.RedTextView) == 1f);
		assertEquals(1f, weight(list(order), 0, R.id.NoneTextView), 0);
		// The lock removed while the inspection was open must be written again once it returns.
		waitFor(() -> "1".equals(scalar("SELECT COUNT(*) FROM SM.Lock WHERE RepairOrderID = 1002")));
	}
	@Test
	public void inspectionIsDeletedFromTheVehicleList() throws Exception {
		ListView list = list(openOrder());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// The delete is confirmed through the positive button, and both the header and its detail
		// rows must go.
		waitForDialog("Delete Inspection").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> list(order).getAdapter().getCount() == 0);
		assertEquals("0", scalar("SELECT COUNT(*) FROM BOT.BOT_Mobile_MPI_Detail WHERE MPIID = 1"));
		assertEquals("0", scalar("SELECT COUNT(*) FROM BOT.BOT_Mobile_MPI_Header WHERE MPIID = 1"));
	}

	static Intent nextStarted(Activity activity) throws Exception {
		// The start happens after background work, so this waits for it before
		// getNextStartedActivity takes the intent off the queue.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	static ShadowActivity.IntentForResult nextStartedForResult(Activity activity) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void inspectionIsAddedAfterTheOdometerFromATemplateWithTheOrdersLabor() throws Exception {
		// The status stored here is the value the work order must take once the inspection is
		// added.
		prefs().edit().putString("StatusMultiPoint", "Inspection Done").commit();
		openOrder();
		shadowOf(order).clickMenuItem(R.id.action_add_inspection);
		// The odometer prompt comes first because OdometerIn for 1002 starts out null, as the
		// invalid-odometer test asserts.
		AlertDialog odometer = waitForDialog("Odometer");
		((EditText) shadowOf(odometer).getView()).setText("45210");
		odometer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The odometer is saved before the template list is shown.
		waitFor(() -> "45210".equals(scalar("SELECT OdometerIn FROM dbo.WorkOrders WHERE WorkOrderID = 1002")));

		ShadowAlertDialog templates = shadowOf(waitForDialog("Inspection Type"));
		assertEquals("Brake Inspection", templates.getItems()[0].toString());
		assertEquals("Courtesy Inspection", templates.getItems()[1].toString());
		templates.clickOnItem(1);
		waitForDialog("Inspection").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		ShadowActivity.IntentForResult started = nextStartedForResult(order);
		assertEquals(MPIActivity.class.getName(), started.intent.getComponent().getClassName());
		String mpiId = started.intent.getStringExtra("MPIID");
		// Two headers already exist, so the new one gets MPIID 3.
		assertEquals("3", mpiId);
		assertEquals("Courtesy Inspection/Waiting/45210/3", scalar("SELECT ReportTitle || '/' || InspectionStatus || '/' || Odometer || '/' || CustID FROM BOT.BOT_Mobile_MPI_Header WHERE MPIID = 3"));
		// Detail rows with a null MPIPointID are the labour lines copied from the order, and the
		// rest are template points: 4 points and 2 labour lines.
		assertEquals("4 points, 2 labor lines", scalar("SELECT SUM(CASE WHEN MPIPointID IS NULL THEN 0 ELSE 1 END) || ' points, ' "
				+ "|| SUM(CASE WHEN MPIPointID IS NULL THEN 1 ELSE 0 END) || ' labor lines' FROM BOT.BOT_Mobile_MPI_Detail WHERE MPIID = 3"));
		// the brake pads were last rated on the vehicle's inspection of today at 45000 miles; the coolant never was
		assertEquals("45000/1", scalar("SELECT LastMiles || '/' || CalculatedDecision FROM BOT.BOT_Mobile_MPI_Detail WHERE MPIID = 3 AND MPIPointID = 1"));
		// A point that was never rated has no LastDate and a CalculatedDecision of 0.
		assertEquals("0", scalar("SELECT CalculatedDecision FROM BOT.BOT_Mobile_MPI_Detail WHERE MPIID = 3 AND MPIPointID = 3 AND LastDate IS NULL"));
		waitFor(() -> "Inspection Done".equals(scalar("SELECT Status FROM dbo.WorkOrders WHERE WorkOrderID = 1002")));
		waitFor(() -> com.norvatro.shopserver.WebServices.usage.contains("5550102000/8"));
	}

	@Test
	public void inspectionAddedWhileTheOrderIsLeftIsKept() throws Exception {
		// A preset odometer skips the odometer prompt, so the template list is the first dialog.
		execute("UPDATE dbo.WorkOrders SET OdometerIn = 45210 WHERE WorkOrderID = 1002");
		openOrder();
		shadowOf(order).clickMenuItem(R.id.action_add_inspection);
		shadowOf(waitForDialog("Inspection Type")).clickOnItem(1);
		waitForDialog("Inspection").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask(); // the click alone: the insert's result waits on the looper
		// the order is left after the insert, before its result reaches the screen
		for (int i = 0; i < 600 && !"3".equals(scalar("SELECT COUNT(*) FROM BOT.BOT_Mobile_MPI_Header")); i++) Thread.sleep(50);
		// The loop waits up to 600 × 50 ms, 30 s, for the third header, and then the activity is
		// destroyed while the insert's result is still waiting on the main looper.
		controller.pause().stop().destroy();
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The wait lasts until the AsyncTask pool has no running or queued work, so the checks
		// below see everything that finished after the destroy.
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		assertEquals("3", scalar("SELECT COUNT(*) FROM BOT.BOT_Mobile_MPI_Header"));
		// The inserted header is kept, but no inspection screen is started from the destroyed
		// activity.
		assertEquals(null, shadowOf(order).getNextStartedActivityForResult());
	}

	@Test
	public void noInspectionIsAddedWithoutAValidOdometer() throws Exception {
		openOrder();
		shadowOf(order).clickMenuItem(R.id.action_add_inspection);
		AlertDialog odometer = waitForDialog("Odometer");
		((EditText) shadowOf(odometer).getView()).setText("");
		// An empty odometer must end with a toast, no OdometerIn write and the header count still
		// at 2.
		odometer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Invalid odometer!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, scalar("SELECT OdometerIn FROM dbo.WorkOrders WHERE WorkOrderID = 1002"));
		assertEquals("2", scalar("SELECT COUNT(*) FROM BOT.BOT_Mobile_MPI_Header"));
	}

	@Test
	public void shopReportCardOpensInTheBrowser() throws Exception {
		openOrder();
		shadowOf(order).clickMenuItem(R.id.action_report_card);
		Intent view = nextStarted(order);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://shop-reports.example/reportcard.aspx?p=5550102000", view.getDataString());
		// The page is fetched here as a browser would fetch it, to confirm that the address the
		// app built serves the report card.
		assertTrue(get(view.getDataString()).contains("Main Street inspection report card"));
	}

	/** A page of the web stand-in, as a browser would fetch it. */
	static String get(String url) throws Exception {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			// readAllBytes reads the whole response, and it needs Java 9 or later.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
	@Test
	public void inspectionLockedByAnotherUserMeanwhileClosesTheOrder() throws Exception {
		lockOrderForThisDevice();
		ListView list = list(openOrder());
		list.getOnItemClickListener().onItemClick(list, null, 0, 0);
		ShadowActivity.IntentForResult started = shadowOf(order).getNextStartedActivityForResult();
		waitFor(() -> "0".equals(scalar("SELECT COUNT(*) FROM SM.Lock WHERE RepairOrderID = 1002")));
		// A second user's lock is inserted after this device released its own, while the
		// inspection is still open.
		execute("INSERT INTO SM.Lock (RepairOrderID, LocationID, UserName, ComputerName) VALUES (1002, 1, 'Alex Writer-FRONTDESK', 'FRONTDESK')");
		shadowOf(order).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("MPIID", "1"));
		waitFor(() -> order.isFinishing());
		assertEquals("This work order is currently locked by another user, exiting to work in progress...", ShadowToast.getTextOfLatestToast());
		// The other user's lock must survive, so on return the app must not write its own lock
		// over it.
		assertEquals("Alex Writer-FRONTDESK", scalar("SELECT UserName FROM SM.Lock WHERE RepairOrderID = 1002"));
	}

	// ---- the shop's inspections: drawer slot 2

	private MainActivity openShopList() throws Exception {
		// The FragmentNumber extra opens the main activity on the drawer's inspections slot.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
				.putExtra("FragmentNumber", Constants.DRAWER_MAIN_INSPECTIONS)).setup().get();
		// The same InspectionList id is used here as on the work order's tab, so list() serves
		// both activities.
		waitFor(() -> list(main) != null && list(main).getAdapter() != null);
		return main;
	}

	@Test
	public void shopInspectionsAreListedWithCustomerAndVehicle() throws Exception {
		ListView list = list(openShopList());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Mary Jones - 2018 Chevrolet Express", row(list, 0, R.id.CustomerVehicleTextView));
		assertEquals("In Progress", row(list, 0, R.id.InspectionStatusTextView));
		assertEquals("John Smith - 2012 Honda Civic", row(list, 1, R.id.CustomerVehicleTextView));
		assertEquals("Alex Writer", row(list, 1, R.id.TechnicianTextView));
		assertEquals(4f, weight(list, 1, R.id.GreenTextView), 0);
	}

	@Test
	public void shopListIsFilteredByATechnicianWithAnApostrophe() throws Exception {
		// SQL needs the apostrophe doubled, while the preference holds the plain name, so the one
		// matching row shows that the app quotes the filter value itself.
		execute("UPDATE BOT.BOT_Mobile_MPI_Header SET Technician = 'Pat O''Brien' WHERE MPIID = 1");
		prefs().edit().putString("InspectionDisplayTechnician", "Pat O'Brien").commit();
		ListView list = list(openShopList());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Mary Jones - 2018 Chevrolet Express", row(list, 0, R.id.CustomerVehicleTextView));
	}

	@Test
	public void inspectionOpenedFromTheShopListIsRecountedOnReturn() throws Exception {
		MainActivity main = openShopList();
		ListView list = list(main);
		// Position 1 in the shop list maps to MPIID 2, vehicle 3 and order 1001.
		list.getOnItemClickListener().onItemClick(list, null, 1, 1);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MPIActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("2", started.intent.getStringExtra("MPIID"));
		assertEquals("3", started.intent.getStringExtra("VehicleID"));
		assertEquals("1001", started.intent.getStringExtra("RepairOrderID"));

		// Rating point 1 as 2 turns one green point yellow, so green drops from 4 to 3.
		execute("UPDATE BOT.BOT_Mobile_MPI_Detail SET Decision = 2 WHERE MPIID = 2 AND MPIPointID = 1");
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("MPIID", "2"));
		waitFor(() -> weight(list(main), 1, R.id.YellowTextView) == 1f);
		assertEquals(3f, weight(list(main), 1, R.id.GreenTextView), 0);
	}

	@Test
	public void displayOptionsFilterTheShopListByTechnicianAndStatus() throws Exception {
		MainActivity main = openShopList();
		shadowOf(main).clickMenuItem(R.id.action_display);
		// The options dialog has no title to match, so it is found as the latest AlertDialog that
		// holds the Waiting check box.
		waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.WaitingCheckBox) != null);
		AlertDialog options = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		EditText technician = (EditText) options.findViewById(R.id.TechnicianEditText);
		assertEquals("<All>", technician.getText().toString());
		((android.widget.CheckBox) options.findViewById(R.id.WaitingCheckBox)).setChecked(false);
		// Clicking the technician field opens a separate "Technician" picker, with "<All>" as its
		// first entry.
		technician.performClick();
		ShadowAlertDialog techs = shadowOf(waitForDialog("Technician"));
		assertEquals("<All>", techs.getItems()[0].toString());
		assertEquals("Alex Writer", techs.getItems()[1].toString());
		techs.clickOnItem(1);
		options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Saving the options re-queries the list: unchecked Waiting and the chosen technician
		// leave one row, and all three choices are stored in preferences.
		waitFor(() -> list(main).getAdapter() != null && list(main).getAdapter().getCount() == 1);
		assertEquals("John Smith - 2012 Honda Civic", row(list(main), 0, R.id.CustomerVehicleTextView));
		assertEquals("Alex Writer", prefs().getString("InspectionDisplayTechnician", ""));
		assertEquals(false, prefs().getBoolean("InspectionDisplayWaiting", true));
		assertEquals(true, prefs().getBoolean("InspectionDisplayComplete", false));
	}
}
