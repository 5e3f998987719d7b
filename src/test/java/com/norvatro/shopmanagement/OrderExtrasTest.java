/*
 * Robolectric tests of the order's helper classes and secondary screens, each checked through the
 * rows it leaves in the test database. Helpers such as CannedJob and OrderUpload are built on a
 * bare Activity and report back through the listener they are given. A one-element array lets the
 * test's lambda record that call. Dialogs are found by title with dialogTitled and answered
 * through their shadows. pick chooses list entries by text, so a test does not depend on the order
 * of the entries. Several tests change prefs or the schema between steps to force a particular
 * outcome.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The order's other jobs: canned jobs, labor category, recommendations, signature, order upload, survey. */
public class OrderExtrasTest extends ShopTestBase {

	@Before
	public void signedIn() {
		// The employee ID and name are stored before each test, since the screens opened below
		// read them from prefs.
		prefs().edit().putString("MobileUserEmployeeID", "2").putString("MobileUserEmployeeName", "Pat Mechanic").commit();
	}

	/** Taps the list item with this text. */
	private static void pick(AlertDialog dialog, String text) {
		// The first matching entry is clicked. If no entry matches, an AssertionError naming the
		// text fails the test, rather than a click on the wrong index.
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(text)) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	@Test
	public void cannedJobOfACategoryAddsItsLines() throws Exception {
		// A bare Activity is enough to host the dialogs CannedJob shows, so no order screen is
		// built.
		Activity order = Robolectric.buildActivity(Activity.class).setup().get();
		// A lambda can only capture an effectively final local, so the flag is held in a
		// one-element array that the callback writes to.
		final boolean[] added = { false };
		CannedJob job = new CannedJob(order, "1002", CannedJob.CANNED_JOB_TYPE_CATEGORY);
		job.setOnCannedJobAdded(() -> added[0] = true);
		job.Add();
		waitFor(() -> dialogTitled("Category") != null);
		pick(dialogTitled("Category"), "Brakes");
		waitFor(() -> dialogTitled("Canned Job") != null);
		AlertDialog jobs = dialogTitled("Canned Job");
		// The first job under Brakes is checked by its adapter item, before it is selected and
		// confirmed.
		assertEquals("Front brake job", jobs.getListView().getAdapter().getItem(0));
		shadowOf(jobs).clickOnItem(0);
		jobs.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> added[0]);
		// The line the job inserts has its own description, which differs from the job's name.
		waitFor(() -> "1".equals(scalar("SELECT COUNT(*) FROM dbo.LineItems WHERE WorkOrderID = 1002 AND Description = 'Replace front brake pads'")));
	}

	@Test
	public void optionalPartThatIsNotAddedIsReported() throws Exception {
		Activity order = Robolectric.buildActivity(Activity.class).setup().get();
		CannedJob job = new CannedJob(order, "1002", CannedJob.CANNED_JOB_TYPE_CATEGORY);
		job.setOnCannedJobAdded(() -> { });
		job.Add();
		waitFor(() -> dialogTitled("Category") != null);
		pick(dialogTitled("Category"), "Maintenance");
		waitFor(() -> dialogTitled("Canned Job") != null);
		pick(dialogTitled("Canned Job"), "Oil change - synthetic");
		dialogTitled("Canned Job").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Choosing this job and confirming it leads to a further dialog of optional parts.
		waitFor(() -> dialogTitled("Select Optional Parts") != null);
		AlertDialog parts = dialogTitled("Select Optional Parts");
		shadowOf(parts).clickOnItem(0);
		try (java.sql.Connection db = com.norvatro.shopserver.ShopServer.connect()) {
			// The table is dropped after the part is ticked but before the choice is confirmed, so
			// adding the part fails. The toast checked next reports that failure.
			db.createStatement().execute("DROP TABLE dbo.PartKitParts");
		}
		parts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Not all of the parts were added".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void laborCategoryIsPicked() throws Exception {
		Intent intent = new Intent(app, LaborActivity.class).putExtra("LineItemID", "5").putExtra("IsEditable", true);
		LaborActivity labor = Robolectric.buildActivity(LaborActivity.class, intent).setup().get();
		waitFor(() -> ((TextView) labor.findViewById(R.id.LaborDescriptionEditText)).getText().length() > 0);
		labor.findViewById(R.id.LaborCategoryEditText).performClick();
		waitFor(() -> dialogTitled("Category") != null);
		pick(dialogTitled("Category"), "Engine");
		waitFor(() -> "4".equals(scalar("SELECT CategoryID FROM dbo.LineItems WHERE LineItemID = 5")));
	}

	@Test
	public void laborThatDidNotLoadIsNotSavedOverTheLine() throws Exception {
		// IpAddress points away from the test server while the screen loads, so the load fails. It
		// is restored before back is pressed, so a save would reach the server. The line's stored
		// description must survive that save.
		prefs().edit().putString("IpAddress", "127.0.0.2").commit();
		LaborActivity labor = Robolectric.buildActivity(LaborActivity.class, new Intent(app, LaborActivity.class).putExtra("LineItemID", "5").putExtra("IsEditable", true)).setup().get();
		OrderTabTest.waitForBackgroundWork();
		prefs().edit().putString("IpAddress", "127.0.0.1").commit();
		labor.onBackPressed();
		OrderTabTest.waitForBackgroundWork();
		assertEquals("Flush cooling system", scalar("SELECT Description FROM dbo.LineItems WHERE LineItemID = 5"));
	}

	@Test
	public void recommendationIsAddedAndAnIncompleteOneRefused() throws Exception {
		Intent intent = new Intent(app, RecommendationActivity.class).putExtra("VehicleID", "4").putExtra("RecommendationID", "")
				.putExtra("CategoryID", "").putExtra("CategoryDesc", "").putExtra("RecommendText", "").putExtra("RecommendDate", System.currentTimeMillis());
		RecommendationActivity rec = Robolectric.buildActivity(RecommendationActivity.class, intent).setup().get();
		((EditText) rec.findViewById(R.id.RecommendationTextEditText)).setText("Replace wiper blades");
		// Only the text is filled in, so the add action is refused with the toast. The screen
		// stays open.
		shadowOf(rec).clickMenuItem(R.id.action_recommendation_add);
		assertEquals("You must complete all of the fields before saving a recommendation", ShadowToast.getTextOfLatestToast());

		// The category field is opened by a raw ACTION_DOWN touch event, not by performClick.
		rec.findViewById(R.id.RecommendationCategoryEditText).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
		waitFor(() -> dialogTitled("Category") != null);
		pick(dialogTitled("Category"), "Brakes");
		shadowOf(rec).clickMenuItem(R.id.action_recommendation_add);
		// Once the form is complete, the add action finishes the screen. The new row's CategoryID
		// of 2 is the one picked under Brakes.
		assertTrue(rec.isFinishing());
		waitFor(() -> "2".equals(scalar("SELECT CategoryID FROM dbo.VehicleRecommendations WHERE RecommendText = 'Replace wiper blades' AND VehicleID = 4")));
	}

	@Test
	public void signatureIsCapturedFromTheOrderMenu() throws Exception {
		Intent intent = new Intent(app, SignatureActivity.class).putExtra("RepairOrderID", "1002").putExtra("Type", "RO").putExtra("WorkOrder", "9001");
		SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
		// The disclaimer text appearing marks that the screen's load has finished, before drawing
		// starts.
		waitFor(() -> ((TextView) signature.findViewById(R.id.DisclaimerTextView)).getText().length() > 0);
		// a stroke the system cancels, then one drawn while the pad shows it
		View pad = signature.findViewById(R.id.SignaturePaintSurfaceView);
		// x is 20 + 10 × action: DOWN (0) lands at 20, CANCEL (3) at 50, and the second DOWN at
		// 20. MOVE (2) then lands at 40, all at y 30.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE }) {
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20 + 10 * action, 30, 0));
		}
		// The pad is drawn into a bitmap of its own size while the stroke is still open, between
		// MOVE and UP.
		pad.draw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888)));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 40, 0));
		shadowOf(signature).clickMenuItem(R.id.action_save);
		// A saved signature must have a non-empty SignatureImage for the order.
		waitFor(() -> "1".equals(scalar("SELECT COUNT(*) FROM dbo.WorkOrderSignatures WHERE WorkOrderID = 1002 AND LENGTH(SignatureImage) > 0")));
	}

	@Test
	public void orderUploadAnswersTheOrdersLink() throws Exception {
		Activity order = Robolectric.buildActivity(Activity.class).setup().get();
		// The listener stores the URL it is handed in this one-element array. A non-null entry
		// means the upload has finished.
		final String[] link = { null };
		OrderUpload upload = new OrderUpload(order, "1002");
		upload.setOrderUploadCompleteListener(url -> link[0] = url);
		upload.performUpload();
		waitFor(() -> link[0] != null);
		// The link is fetched over HTTP. The page must list one of the order's lines, and on
		// failure the assertion's message prints the page.
		String page = HttpHelper.HttpGet(link[0], "");
		assertTrue(page, page.contains("Replace water pump"));
	}

	@Test
	public void surveyShowsItsQuestions() throws Exception {
		SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class).setup().get();
		TextView first = (TextView) survey.findViewById(R.id.Question1TextView);
		waitFor(() -> first.getText().length() > 0);
		// Either a title view or the activity's own title must be non-empty.
		assertTrue(((TextView) survey.findViewById(R.id.TitleTextView)).getText().length() > 0 || survey.getTitle().length() > 0);
	}

	@Test
	public void insertedItemIsPricedByItsRulesWithItsSubItemsAndTheTotalsFollow() throws Exception {
		String last = scalar("SELECT MAX(SESSION_ID) FROM INFORMATION_SCHEMA.SESSIONS"); // sessions that others opened before may close any time
		// Adds item 1, together with its sub-items, to order 1001 through the helper directly,
		// with no screen involved.
		new LineItemHelper(app, "1001").InsertItem("1");
		// every connection the insert opened is closed again
		waitFor(() -> "1".equals(scalar("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID > " + last))); // this query's own
		// labor at the standard rate, the filter by the parts matrix (cost 4.25, 60%), the oil at list
		assertEquals("60.00", scalar("SELECT Total FROM dbo.LineItems WHERE WorkOrderID = 1001 AND ItemID = 1"));
		assertEquals("10.63", scalar("SELECT Price FROM dbo.LineItems WHERE WorkOrderID = 1001 AND ItemID = 7"));
		assertEquals("47.45", scalar("SELECT Total FROM dbo.LineItems WHERE WorkOrderID = 1001 AND ItemID = 8"));
		// Two lines have a ParentLineItemID, so the item brought two sub-items with it.
		assertEquals("2", scalar("SELECT COUNT(*) FROM dbo.LineItems WHERE WorkOrderID = 1001 AND ParentLineItemID IS NOT NULL"));
		// The header totals must equal the sums of the line totals: PartsTotal over Type '0'
		// lines, and LaborTotal over Type '1' lines.
		assertEquals(scalar("SELECT SUM(Total) FROM dbo.LineItems WHERE WorkOrderID = 1001 AND Type = '0'"),
				scalar("SELECT PartsTotal FROM dbo.WorkOrders WHERE WorkOrderID = 1001"));
		assertEquals(scalar("SELECT SUM(Total) FROM dbo.LineItems WHERE WorkOrderID = 1001 AND Type = '1'"),
				scalar("SELECT LaborTotal FROM dbo.WorkOrders WHERE WorkOrderID = 1001"));
	}

	@Test
	public void laborTechnicianIsAddedWithHisHours() throws Exception {
		Intent intent = new Intent(app, LaborActivity.class).putExtra("LineItemID", "5").putExtra("IsEditable", true);
		LaborActivity labor = Robolectric.buildActivity(LaborActivity.class, intent).setup().get();
		android.widget.LinearLayout techs = (android.widget.LinearLayout) labor.findViewById(R.id.TechsLayout);
		waitFor(() -> techs.getChildCount() > 0);
		// The last child of TechsLayout opens the Labor Technician dialog when clicked.
		techs.getChildAt(techs.getChildCount() - 1).performClick();
		AlertDialog dialog = dialogTitled("Labor Technician");
		dialog.findViewById(R.id.TechnicianEditText).performClick();
		waitFor(() -> dialogTitled("Technician") != null);
		// The technician is chosen by name from a second, nested dialog. The saved row's
		// EmployeeID of 1 is that person's ID.
		pick(dialogTitled("Technician"), "Alex Writer");
		((EditText) dialog.findViewById(R.id.PayHoursEditText)).setText("1.0");
		((EditText) dialog.findViewById(R.id.ActualHoursEditText)).setText("0.8");
		// Pay hours of 1.0 and actual hours of 0.8 are entered before confirming. Only the row's
		// existence for employee 1 is asserted.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "1".equals(scalar("SELECT COUNT(*) FROM dbo.LineItemTechs WHERE LineItemID = 5 AND EmployeeID = 1")));
	}

	@Test
	public void partNumberIsLookedUpInInventory() throws Exception {
		Intent intent = new Intent(app, PartActivity.class).putExtra("LineItemID", "3").putExtra("IsEditable", true).putExtra("RepairOrderID", "1002");
		PartActivity part = Robolectric.buildActivity(PartActivity.class, intent).setup().get();
		EditText number = (EditText) part.findViewById(R.id.PartNoEditText);
		waitFor(() -> number.getText().length() > 0);
		number.setText("NOPE-1");
		// The focus listener is called with hasFocus false, which runs the lookup that leaving the
		// field would trigger. An unknown number gives the not-found toast.
		number.getOnFocusChangeListener().onFocusChange(number, false);
		waitFor(() -> "This item was not found in inventory.".equals(ShadowToast.getTextOfLatestToast()));
		number.setText("PF48");
		number.getOnFocusChangeListener().onFocusChange(number, false);
		// A known number gives the found toast and fills the description from inventory.
		waitFor(() -> "This item was found in inventory.".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> "Oil filter".equals(((TextView) part.findViewById(R.id.PartDescriptionEditText)).getText().toString()));
	}

	@Test
	public void scannedPartGetsItsQuantityAndAnotherPartIsAdded() throws Exception {
		Intent intent = new Intent(app, PartActivity.class).putExtra("LineItemID", "3").putExtra("IsEditable", true).putExtra("RepairOrderID", "1002");
		PartActivity part = Robolectric.buildActivity(PartActivity.class, intent).setup().get();
		waitFor(() -> ((EditText) part.findViewById(R.id.PartNoEditText)).getText().length() > 0);
		part.findViewById(R.id.ScanButton).performClick();
		// The scan button must start the ZBar scanner for a result.
		Intent scan = shadowOf(part).getNextStartedActivityForResult().intent;
		assertEquals(com.dm.zbar.android.scanner.ZBarScannerActivity.class.getName(), scan.getComponent().getClassName());
		// the scanner's text after a space is dropped unless white spaces are kept
		shadowOf(part).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PF48 0123"));
		waitFor(() -> dialogTitled("Quantity") != null);
		AlertDialog quantity = dialogTitled("Quantity");
		((EditText) shadowOf(quantity).getView()).setText("3");
		// A quantity of 3 is entered for the scanned part before confirming.
		quantity.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> dialogTitled("Add Part") != null);
		dialogTitled("Add Part").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "PF48".equals(scalar("SELECT ItemCode FROM dbo.LineItems WHERE LineItemID = 3")));
		// Confirming Add Part creates one more top-level line, which makes five on order 1002.
		waitFor(() -> "5".equals(scalar("SELECT COUNT(*) FROM dbo.LineItems WHERE WorkOrderID = 1002 AND ParentLineItemID IS NULL")));
	}
}
