/*
 * Robolectric tests of MainActivity's work-in-progress list, run against the test shop server's
 * database. Each test first opens the screen with openWip. It then reads the list through rows(),
 * which turns every adapter row into its order number or its bracketed status header. waitForRows
 * passes waitFor a check that holds only when that exact sequence is shown. Some tests write to or
 * read from the database directly through ShopServer.connect to set up locks or to confirm created
 * orders. Later calls to list() and rows() depend on the activity field that openWip sets.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvatro.shopserver.ShopServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class WorkInProgressTest extends ShopTestBase {
	private MainActivity activity;

	@Before
	public void compactView() {
		// Presetting WIPViewMode means the first-start view-mode dialog is not shown.
		// viewModeIsAskedOnFirstStart removes this key to see that dialog. The employee keys set
		// the logged-in mobile user.
		prefs().edit().putInt("WIPViewMode", 1).putString("MobileUserEmployeeID", "2").putString("MobileUserEmployeeName", "Pat Mechanic").commit();
	}

	private MainActivity openWip() {
		// setup() runs the activity through create, start and resume, so the list begins loading
		// here.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		return activity;
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.WIPList);
	}

	/** The rows as the screen shows them: "Type# order" for orders, "[status]" for headers. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ListView list = list();
		// A null adapter means nothing has loaded yet. An empty result here also satisfies
		// waitForRows() with no arguments, which is why technicianFilterShowsOnlyTheirOrders waits
		// for the adapter first.
		if (list.getAdapter() == null) return rows;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing a null convertView makes the adapter build a fresh row on every call.
			View row = list.getAdapter().getView(i, null, list);
			// Order rows show WorkOrderLayout, while header rows hide it and show TitleTextView
			// instead.
			boolean order = row.findViewById(R.id.WorkOrderLayout).getVisibility() == View.VISIBLE;
			rows.add(order ? ((TextView) row.findViewById(R.id.txtTopRight)).getText().toString()
					: "[" + ((TextView) row.findViewById(R.id.TitleTextView)).getText() + "]");
		}
		return rows;
	}

	private void waitForRows(String... expected) throws Exception {
		waitFor(() -> rows().equals(Arrays.asList(expected)));
	}

	@Test
	public void listShowsTheLocationsEstimatesAndRepairOrdersWithProgress() throws Exception {
		openWip();
		// The test data holds one estimate and one repair order, shown in this order.
		waitForRows("EST# 501", "RO# 9001");
		// Position 1 is RO# 9001, as the wait just above confirmed.
		View ro = list().getAdapter().getView(1, null, list());
		assertEquals("Mary Jones", ((TextView) ro.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals("2018 Chevrolet Express #7", ((TextView) ro.findViewById(R.id.Line2TextView)).getText().toString());
		// one of its four lines is complete
		assertEquals(1f, ((LinearLayout.LayoutParams) ro.findViewById(R.id.GreenTextView).getLayoutParams()).weight, 0);
		// The remaining three lines give NoneTextView weight 3, so the bar splits 1 to 3. A delta
		// of 0 demands exact weights.
		assertEquals(3f, ((LinearLayout.LayoutParams) ro.findViewById(R.id.NoneTextView).getLayoutParams()).weight, 0);
	}

	@Test
	public void searchFiltersAndExitShowsAllAgain() throws Exception {
		openWip();
		waitForRows("EST# 501", "RO# 9001");
		shadowOf(activity).clickMenuItem(R.id.menu_main_search);
		EditText search = (EditText) activity.findViewById(R.id.WIPSearchEditText);
		search.setText("jones");
		// Sends the keyboard's search action. The lower-case "jones" must still match "Mary
		// Jones".
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForRows("RO# 9001");
		search.setText("nobody");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// No arguments means the list must be shown and empty.
		waitForRows();
		activity.findViewById(R.id.WIPSearchExitImageButton).performClick();
		waitForRows("EST# 501", "RO# 9001");
	}

	@Test
	public void displayOptionsHideEstimates() throws Exception {
		openWip();
		waitForRows("EST# 501", "RO# 9001");
		shadowOf(activity).clickMenuItem(R.id.menu_main_display);
		// The check waits for the display-options dialog specifically, identified by its checkbox,
		// rather than any dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.EstimateCheckBox) != null);
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) options.findViewById(R.id.EstimateCheckBox)).setChecked(false);
		// The positive button applies the cleared Estimate option, which removes the EST row.
		options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForRows("RO# 9001");
	}

	@Test
	public void workflowManagerGroupsOrdersUnderTheirStatuses() throws Exception {
		// The sort preference must be set before openWip, because the list is built when the
		// screen starts. Each status header is followed by its orders. "[Approved]" has no orders
		// after it yet is still listed.
		prefs().edit().putString("WIPDisplaySortBy", "Workflow Manager").commit();
		openWip();
		waitForRows("[Inspection Done]", "EST# 501", "[Waiting On Parts]", "RO# 9001", "[Approved]");
	}

	@Test
	public void technicianFilterShowsOnlyTheirOrders() throws Exception {
		// The test data gives this technician no orders, so the filtered list must be empty.
		prefs().edit().putString("WIPDisplayTechnician", "Alex Writer").commit();
		openWip();
		// This wait is needed because an empty rows() result is also what an unloaded list
		// returns.
		waitFor(() -> list().getAdapter() != null);
		assertTrue(rows().isEmpty());
	}

	@Test
	public void viewModeIsAskedOnFirstStart() throws Exception {
		prefs().edit().remove("WIPViewMode").commit();
		openWip();
		// Other dialogs may be shown as well, so the one holding the view-mode radio button is
		// picked. get() throws if no such dialog appeared.
		AlertDialog mode = (AlertDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d.findViewById(R.id.expandedRadioButton) != null).findFirst().get();
		mode.findViewById(R.id.expandedRadioButton).performClick();
		mode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the button click, so the preference is saved before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The expanded choice is stored as 2, whereas the compact mode preset in compactView is 1.
		assertEquals(2, prefs().getInt("WIPViewMode", 0));
		waitForRows("EST# 501", "RO# 9001");
	}

	@Test
	public void openingAnOrderShowsItsCustomerAndVehicle() throws Exception {
		openWip();
		waitForRows("EST# 501", "RO# 9001");
		shadowOf(list()).performItemClick(1);
		// peek leaves the intent in place, and the next line then takes it.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent order = shadowOf(activity).getNextStartedActivity();
		WorkOrderActivity screen = Robolectric.buildActivity(WorkOrderActivity.class, order).setup().get();
		assertEquals("RO# 9001", screen.getTitle().toString());
		assertEquals("Mary Jones", ((TextView) screen.findViewById(R.id.TitleTextView)).getText().toString());
		assertEquals("2018 Chevrolet Express", ((TextView) screen.findViewById(R.id.CustomerVehicleTextView)).getText().toString());
		// The extra holds the database ID 1002, not the number 9001 shown on screen.
		assertEquals("1002", order.getStringExtra("RepairOrderID"));
	}

	@Test
	public void lockedOrderIsRefusedAndAnUnlockRequestGoesToTeamChat() throws Exception {
		try (Connection db = ShopServer.connect()) {
			// A lock row held by another user is written for order 1002 before the list opens, so
			// tapping RO# 9001 meets it.
			db.createStatement().execute("INSERT INTO SM.Lock (RepairOrderID, LocationID, UserName, ComputerName) VALUES (1002, 1, 'Alex Writer-tab2', 'Alex Writer-tab2')");
		}
		openWip();
		waitForRows("EST# 501", "RO# 9001");
		shadowOf(list()).performItemClick(1);
		waitFor(() -> dialogTitled("Locked Record") != null);
		AlertDialog locked = dialogTitled("Locked Record");
		// The message must end with the UserName taken from the inserted lock row.
		assertTrue(String.valueOf(shadowOf(locked).getMessage()).endsWith("Locked By: Alex Writer-tab2"));
		// The neutral button asks for an unlock rather than opening the order, so no activity may
		// start.
		locked.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		waitFor(() -> lastTeamChat().equals("** SYSTEM MESSAGE ** Record unlock needed for RO #9001"));
	}

	private static String lastTeamChat() {
		try (Connection db = ShopServer.connect()) {
			// Descending TeamChatID with TOP 1 returns the newest message.
			ResultSet rs = db.createStatement().executeQuery("SELECT TOP 1 MessageText FROM BOT.BOT_TeamChat ORDER BY TeamChatID DESC");
			return rs.next() ? rs.getString(1) : "";
		} catch (Exception e) {
			// Errors give an empty string, so the check passed to waitFor just fails that round
			// instead of throwing.
			return "";
		}
	}

	private Intent startNewOrder(String custId, String vehicleId) {
		shadowOf(activity).clickMenuItem(R.id.menu_main_new_order);
		// The New Order menu item must start StartOrderSearchActivity for a result.
		Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(StartOrderSearchActivity.class.getName(), search.getComponent().getClassName());
		// Also removes the same start from the plain started-activity list. Without this, the
		// later peekNextStartedActivity calls would see the search screen rather than the order
		// screen.
		shadowOf(activity).getNextStartedActivity();
		// Feeds back the search screen's result as if a customer and vehicle had been picked.
		shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("CustID", custId)
				.putExtra("VehicleID", vehicleId).putExtra("Customer", "Mary Jones").putExtra("Vehicle", "2018 Chevrolet Express"));
		return search;
	}

	@Test
	public void newEstimateIsCreatedThroughTheApiAndOpened() throws Exception {
		openWip();
		startNewOrder("3", "4");
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent order = shadowOf(activity).getNextStartedActivity();
		assertEquals(WorkOrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("EST", order.getStringExtra("Type"));
		try (Connection db = ShopServer.connect()) {
			// The RepairOrderID extra is the new WorkOrderID, which confirms the row was written
			// through the API.
			ResultSet rs = db.createStatement().executeQuery("SELECT CustID, VehicleID, Type FROM dbo.WorkOrders WHERE WorkOrderID = " + order.getStringExtra("RepairOrderID"));
			assertTrue(rs.next());
			assertEquals(4, rs.getInt("VehicleID"));
			assertEquals("EST", rs.getString("Type"));
		}
	}

	@Test
	public void apiFailureOpensNoOrder() throws Exception {
		openWip();
		// This customer and vehicle pair is the case in which the test expects the API call to
		// fail.
		startNewOrder("3", "2");
		// The expectation is that nothing happens, so there is no condition to wait on. The test
		// sleeps a fixed time, then runs the main looper's posted work before checking.
		Thread.sleep(1500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void workOrderHelperStartsAnEstimateForTheVehicle() throws Exception {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// The CustID 2 and the note checked below come from these arguments.
		new WorkOrderHelper(caller).startEstimate("2", "2", "John Smith", "2015 Ford F-150", "Noise when braking", "");
		waitFor(() -> shadowOf(caller).peekNextStartedActivity() != null);
		Intent order = shadowOf(caller).getNextStartedActivity();
		// The new estimate is expected to receive WorkOrderID 1004 in the test database.
		assertEquals("1004", order.getStringExtra("RepairOrderID"));
		try (Connection db = ShopServer.connect()) {
			ResultSet rs = db.createStatement().executeQuery("SELECT CustID, Note FROM dbo.WorkOrders WHERE WorkOrderID = 1004");
			assertTrue(rs.next());
			assertEquals(2, rs.getInt("CustID"));
			assertEquals("Noise when braking", rs.getString("Note"));
		}
	}
}
