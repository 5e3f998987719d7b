/*
 * Drives AllDataActivity under Robolectric the way a user reaches it: a WorkOrderActivity is built
 * from intent extras, its action_alldata menu item is clicked, and the started intent is used to
 * build AllDataActivity. The @Before method stores a signed-in employee and the service's user
 * name and password, which single tests override. Helpers walk TreeViewLinearLayout for node
 * titles and click targets, and read the HTML last loaded into the WebView that replaces the tree
 * while a page is shown. Tests cover choosing among a vehicle's matches, opening a page and
 * backing out, search, signing in again after a refused password, and a vehicle the service cannot
 * find.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AllDataTest extends ShopTestBase {
	private AllDataActivity alldata;

	@Before
	public void signedIn() {
		// commit rather than apply, so the values are written before any activity is built
		prefs().edit().putString("MobileUserEmployeeID", "2").putString("MobileUserEmployeeName", "Pat Mechanic")
				.putBoolean("ShowAlertsCustomerVehicleNotes", false).putString("AllDataUser", "shop1").putString("AllDataPassword", "secret").commit();
	}

	/** Opens the order's tab and picks ALLDATA from its menu: the intent the app starts. */
	private Intent alldataMenuOf(String orderId, String number, String type, String vehicleId) throws Exception {
		Intent intent = new Intent(app, WorkOrderActivity.class).putExtra("RepairOrderID", orderId).putExtra("CustID", "2").putExtra("VehicleID", vehicleId)
				.putExtra("Customer", "John Smith").putExtra("Vehicle", "").putExtra("WorkOrder", number).putExtra("Type", type);
		WorkOrderActivity order = Robolectric.buildActivity(WorkOrderActivity.class, intent).setup().get();
		// waits for the order tab's status, so the order has loaded before its menu is used
		waitFor(() -> ((TextView) order.findViewById(R.id.OrderStatusEditText)).getText().length() > 0);
		shadowOf(order).clickMenuItem(R.id.action_alldata);
		Intent started = shadowOf(order).getNextStartedActivity();
		assertEquals(AllDataActivity.class.getName(), started.getComponent().getClassName());
		// drained so that a later check for a start-for-result, as in
		// failedLoginAsksForCredentialsThenLogsIn, sees only the login request
		while (shadowOf(order).getNextStartedActivityForResult() != null) {
			// the support fragment's start is listed as a start for a result too
		}
		return started;
	}

	private AllDataActivity open(Intent intent) {
		alldata = Robolectric.buildActivity(AllDataActivity.class, intent).setup().get();
		return alldata;
	}

	private LinearLayout content() {
		return (LinearLayout) alldata.findViewById(R.id.TreeViewLinearLayout);
	}

	/**
	 * depth-first in child order, so titles come out top to bottom in layout order
	 */
	private static void collect(View view, List<TextView> found) {
		if (view instanceof TextView && view.getId() == R.id.node_value) found.add((TextView) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
		}
	}

	/** The tree's node titles, top to bottom. */
	private List<String> nodes() {
		List<TextView> found = new ArrayList<>();
		collect(content(), found);
		List<String> titles = new ArrayList<>();
		for (TextView t : found) titles.add(t.getText().toString());
		return titles;
	}

	private void tapNode(String title) {
		List<TextView> found = new ArrayList<>();
		collect(content(), found);
		for (TextView t : found) {
			if (t.getText().toString().equals(title)) {
				// the click listener may sit on an ancestor row, so this climbs to the nearest
				// view that has one
				View v = t;
				while (!v.hasOnClickListeners()) v = (View) v.getParent();
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no node " + title + " in " + nodes());
	}

	private String page() {
		// valid only while showsPage holds, when the WebView is the content's only child
		WebView web = (WebView) content().getChildAt(0);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private boolean showsPage() {
		return content().getChildCount() == 1 && content().getChildAt(0) instanceof WebView;
	}

	private void opensCivicHome() throws Exception {
		// order 1001 with vehicle 3 goes straight to the vehicle's tree, with no Choose Vehicle
		// dialog
		open(alldataMenuOf("1001", "501", "EST", "3"));
		waitFor(() -> nodes().contains("Popular Information"));
	}

	@Test
	public void vehicleOfTheOrderIsPickedAndItsTreeShown() throws Exception {
		open(alldataMenuOf("1003", "9000", "INV", "2"));
		// vehicle 2 has at least two matches, so a choice dialog comes first; the picked
		// description then titles the action bar
		waitFor(() -> dialogTitled("Choose Vehicle") != null);
		assertEquals("2015 Ford Truck F 150 4WD V6-3.5L Turbo", shadowOf(dialogTitled("Choose Vehicle")).getItems()[1].toString());
		shadowOf(dialogTitled("Choose Vehicle")).clickOnItem(1);
		waitFor(() -> nodes().contains("Popular Information"));
		assertEquals("ALLDATA Repair - 2015 Ford Truck F 150 4WD V6-3.5L Turbo", alldata.getActionBar().getTitle().toString());
		assertTrue(nodes().toString(), nodes().containsAll(List.of("Diagnostic Trouble Codes", "Starting and Charging")));
		assertEquals(View.VISIBLE, alldata.findViewById(R.id.SearchEditText).getVisibility());
	}

	@Test
	public void nodeOpensItsPageAndBackReturnsThenLogsOut() throws Exception {
		opensCivicHome();
		tapNode("Service Tables");
		waitFor(this::showsPage);
		assertTrue(page(), page().contains("<strong>Main Code B - Replace engine oil and oil filter</strong><br/><ul><li>Engine Oil</li><br/><li>Oil Filter</li>"));

		// the first back leaves the page for the tree; the second, at the tree, finishes the
		// activity
		alldata.onBackPressed();
		waitFor(() -> nodes().contains("Popular Information"));
		alldata.onBackPressed();
		waitFor(alldata::isFinishing);
	}

	@Test
	public void searchSuggestsTermsOfTheVehicleAndOpensAResultWithItsPictures() throws Exception {
		open(alldataMenuOf("1003", "9000", "INV", "2"));
		waitFor(() -> dialogTitled("Choose Vehicle") != null);
		shadowOf(dialogTitled("Choose Vehicle")).clickOnItem(0);
		waitFor(() -> nodes().contains("Popular Information"));
		AutoCompleteTextView search = (AutoCompleteTextView) alldata.findViewById(R.id.SearchEditText);
		// typing fetches suggestions into the box's adapter; the first expected match is
		// lower-case
		search.setText("starting");
		waitFor(() -> search.getAdapter() != null && search.getAdapter().getCount() > 0);
		assertEquals("starting and charging", search.getAdapter().getItem(0));

		// the search action lists results under group headings with counts, such as Diagrams (1);
		// the node right after that heading is its one result
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> nodes().contains("Diagrams (1)"));
		tapNode(nodes().get(nodes().indexOf("Diagrams (1)") + 1));
		waitFor(this::showsPage);
		// the page's caution icon (not of the service) is left as it is, and the diagram after it is still fetched
		assertTrue(page(), page().contains("<img src=\"file://" + alldata.getCacheDir().getAbsolutePath() + "/2.svg\""));
	}

	@Test
	public void failedLoginAsksForCredentialsThenLogsIn() throws Exception {
		// an empty stored password makes sign-in fail, so the activity asks LoginActivity for a
		// result, naming the preference to update in PasswordSetting
		prefs().edit().putString("AllDataPassword", "").commit();
		open(alldataMenuOf("1001", "501", "EST", "3"));
		waitFor(() -> shadowOf(alldata).peekNextStartedActivityForResult() != null);
		Intent login = shadowOf(alldata).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("AllDataPassword", login.getStringExtra("PasswordSetting"));

		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		((TextView) screen.findViewById(R.id.PasswordEditText)).setText("secret");
		screen.findViewById(R.id.OKButton).performClick();
		assertEquals("secret", prefs().getString("AllDataPassword", ""));
		// Robolectric does not pass the login result back by itself, so it is handed to alldata
		// here, which then loads the tree
		shadowOf(alldata).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		waitFor(() -> nodes().contains("Popular Information"));
	}

	@Test
	public void vehicleAllDataDoesNotKnowClosesTheScreen() throws Exception {
		// order 1002 with vehicle 4 is a vehicle the service does not find: a toast, then the
		// activity finishes
		open(alldataMenuOf("1002", "9001", "RO", "4"));
		waitFor(alldata::isFinishing);
		assertEquals("We could not find the vehicle, please make sure there is a valid VIN...", ShadowToast.getTextOfLatestToast());
	}
}
