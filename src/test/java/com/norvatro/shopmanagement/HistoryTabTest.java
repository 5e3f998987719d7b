/*
 * Robolectric tests of a vehicle's service history. One opens a work order on its HISTORY tab and
 * reads the rows its adapter builds. One searches the list and clears the search. One opens
 * HistoryActivity for a single order and checks that its lines open read-only. One checks that
 * starting MainActivity uploads history rows and KPI values. Views are read through adapter
 * getView calls, and asynchronous loads and uploads are awaited with waitFor.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvatro.shopserver.ShopServer;

import java.sql.Connection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class HistoryTabTest extends ShopTestBase {
	private WorkOrderActivity order;

	@Before
	public void signedIn() {
		// Signs in employee 2 with the notes alert preference off, so opening the order is not
		// interrupted.
		prefs().edit().putString("MobileUserEmployeeID", "2").putString("MobileUserEmployeeName", "Pat Mechanic")
				.putBoolean("ShowAlertsCustomerVehicleNotes", false).commit();
	}

	/** INV# 9000 of John Smith's 2015 Ford F-150 (vehicle 2), on its HISTORY tab. */
	private void openFordHistory() throws Exception {
		// The trailing 3 selects the HISTORY tab; "1003" is the work order id shown as INV# 9000.
		order = VehicleTabTest.openOrder(app, "1003", "9000", "INV", "2", "2", "John Smith", "2015 Ford F-150", 3).get();
		waitFor(() -> list() != null && list().getAdapter() != null);
	}

	private ListView list() {
		return (ListView) order.findViewById(R.id.HistoryList);
	}

	private String row(ListView list, int position, int id) {
		// A null convertView makes the adapter build a fresh row for the position, independent of
		// layout.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private void search(String text) {
		EditText search = (EditText) order.findViewById(R.id.HistorySearchEditText);
		search.setText(text);
		// Sending IME_ACTION_SEARCH is what runs the search, as the keyboard's search key would;
		// setting text alone does not filter.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void historyTabShowsThePastLinesAndOpensOne() throws Exception {
		openFordHistory();
		// Four lines of INV# 9000; row 0 is the labor line.
		assertEquals(4, list().getAdapter().getCount());
		assertEquals("REPLACE FRONT BRAKE PADS", row(list(), 0, R.id.TitleTextView));
		assertEquals("LABOR", row(list(), 0, R.id.LineTypeTextView));
		// The order cell puts the type above the number, separated by a newline.
		assertEquals("INV#\n9000", row(list(), 0, R.id.OrderTextView));
		assertEquals("06/02/2026", row(list(), 0, R.id.DateTextView));
		assertEquals("41250 mi", row(list(), 0, R.id.OdometerTextView));
		assertEquals("Pat Mechanic", row(list(), 0, R.id.TechnicianTextView));

		// Row 1 is the part line; the expected LineItemID is looked up by its description.
		list().performItemClick(null, 1, 1);
		Intent part = shadowOf(order).getNextStartedActivity();
		assertEquals(PartActivity.class.getName(), part.getComponent().getClassName());
		assertEquals(scalar("SELECT LineItemID FROM dbo.LineItems WHERE WorkOrderID = 1003 AND Description = 'Front brake pad set'"), part.getStringExtra("LineItemID"));
		// The default is true, so false proves the read-only flag was passed explicitly.
		assertFalse(part.getBooleanExtra("IsEditable", true));
	}

	@Test
	public void historyIsSearchedAndTheSearchCleared() throws Exception {
		openFordHistory();
		shadowOf(order).clickMenuItem(R.id.menu_history_search);
		assertEquals(View.VISIBLE, order.findViewById(R.id.HistorySearchLayout).getVisibility());
		search("brake");
		// "brake" matches two rows, and the second of them is the part line.
		waitFor(() -> list().getAdapter().getCount() == 2);
		assertEquals("FRONT BRAKE PAD SET", row(list(), 1, R.id.TitleTextView));
		// A term containing a quote mark must empty the list rather than keep the previous
		// results.
		search("O'Reilly");
		waitFor(() -> list().getAdapter().getCount() == 0);

		order.findViewById(R.id.HistorySearchExitImageButton).performClick();
		// The exit button restores all four rows and hides the search bar.
		waitFor(() -> list().getAdapter().getCount() == 4);
		assertEquals(View.GONE, order.findViewById(R.id.HistorySearchLayout).getVisibility());
	}

	@Test
	public void historicalOrderShowsItsLines() throws Exception {
		// Opened directly with the work order id as a string extra; the title is "#" plus that id.
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, new Intent(app, HistoryActivity.class).putExtra("RepairOrderID", "1003")).setup().get();
		assertEquals("#1003", history.getTitle().toString());
		ListView lines = (ListView) history.findViewById(R.id.HistoryListView);
		waitFor(() -> lines.getAdapter() != null);
		assertEquals(4, lines.getAdapter().getCount());
		// The progress bar is hidden once the lines are loaded.
		assertEquals(View.GONE, history.findViewById(R.id.HistoryProgressBar).getVisibility());

		lines.performItemClick(null, 0, 0);
		Intent labor = shadowOf(history).getNextStartedActivity();
		assertEquals(LaborActivity.class.getName(), labor.getComponent().getClassName());
		assertFalse(labor.getBooleanExtra("IsEditable", true));

		String lineId = labor.getStringExtra("LineItemID");
		try (Connection db = ShopServer.connect()) {
			// Two photo rows for the labor line, so the grid has something to long-press.
			db.createStatement().execute("INSERT INTO dbo.LineItemImages (LineItemID, ImageUnique) VALUES (" + lineId + ", 'photo-1'), (" + lineId + ", 'photo-2')");
		}
		LaborActivity line = Robolectric.buildActivity(LaborActivity.class, labor).setup().get();
		line.findViewById(R.id.LaborCategoryEditText).performClick();
		// The check is that no dialog appears, so there is no condition to wait on; sleep then
		// idle the main looper.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull("a read-only line offers no category", dialogTitled("Category"));
		GridView photos = (GridView) line.findViewById(R.id.LaborImageGridView);
		waitFor(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 2);
		// Position 1 is a photo; a read-only line must not offer to delete it.
		photos.getOnItemLongClickListener().onItemLongClick(photos, null, 1, 1);
		assertNull("a read-only line deletes no photo", dialogTitled("Delete Image"));
	}

	@Test
	public void historyAndKpisAreUploadedAtStart() throws Exception {
		// Starting the main screen uploads history and KPIs in the background, so both checks
		// poll.
		Robolectric.buildActivity(MainActivity.class).setup();
		// every line of the shop's invoices, with its vehicle
		waitFor(() -> "1".equals(scalar("SELECT CASE WHEN COUNT(*) >= 4 THEN 1 ELSE 0 END FROM STANDIN.HistoryRow WHERE Body LIKE '%\"Invoice\":\"9000\"%'")));
		// Each uploaded row carries its line description together with the vehicle's VIN.
		assertEquals("1", scalar("SELECT CASE WHEN COUNT(*) > 0 THEN 1 ELSE 0 END FROM STANDIN.HistoryRow WHERE Body LIKE '%\"Description\":\"Oil filter\"%' AND Body LIKE '%1FTFW1EF5FFA12345%'"));
		// The invoice count KPI is keyed by the shop's phone number.
		waitFor(() -> "1".equals(scalar("SELECT KpiValue FROM STANDIN.Kpi WHERE ShopPhone = '5550102000' AND Name = 'invoices'")));
	}
}
