/*
 * Robolectric tests that drive the line-item and note editors against the test database, then
 * check what each one stored. openLine builds an editable LineItemActivity and returns only after
 * its quantity field is filled. The photo tests work through the image grid: tapCameraTile taps
 * the first tile and returns the capture intent. The test then writes the image file where that
 * intent asked for it and returns a result to the activity. The expected rows in LineItemImages
 * and the grid's tile count are the outcome. Before each test, employee prefs are stored and
 * installCamera is called, so a capture intent can be started.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.norvatro.shopserver.ShopServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LineEditorsTest extends ShopTestBase {

	@Before
	public void signedInWithACamera() {
		// The employee ID and name are committed before any activity is built, so every screen
		// opened by these tests starts with them already in prefs.
		prefs().edit().putString("MobileUserEmployeeID", "2").putString("MobileUserEmployeeName", "Pat Mechanic").commit();
		installCamera();
	}

	/**
	 * Opens line lineItemId of order 1002 as editable and waits until the quantity field is
	 * non-empty. Any text a test then types comes after the line's own values are shown, not
	 * before them.
	 */
	private ActivityController<LineItemActivity> openLine(String lineItemId) throws Exception {
		Intent intent = new Intent(app, LineItemActivity.class).putExtra("RepairOrderID", "1002").putExtra("LineItemID", lineItemId).putExtra("IsEditable", true);
		ActivityController<LineItemActivity> controller = Robolectric.buildActivity(LineItemActivity.class, intent).setup();
		waitFor(() -> ((EditText) controller.get().findViewById(R.id.QuantityEditText)).getText().length() > 0);
		return controller;
	}

	@Test
	public void lineQuantityAndHoursAreSavedOnLeaving() throws Exception {
		// The quantity is typed as 1.5 and the actual hours are emptied. No save action is used:
		// leaving the screen with back is the only trigger.
		LineItemActivity line = openLine("5").get();
		((EditText) line.findViewById(R.id.QuantityEditText)).setText("1.5");
		((EditText) line.findViewById(R.id.ActualHoursEditText)).setText("");
		line.onBackPressed();
		// The save finishes in the background, so the value is polled. The 1.5 that was typed
		// reads back as 1.50.
		waitFor(() -> "1.50".equals(scalar("SELECT Qty FROM dbo.LineItems WHERE LineItemID = 5")));
		assertEquals("an emptied field counts as none", "0.00", scalar("SELECT ActualHrs FROM dbo.LineItems WHERE LineItemID = 5"));
	}

	/**
	 * Returns the intent that tapping tile 0 started for a result. The grid's adapter must exist
	 * first, or the tap has nothing to act on.
	 */
	private Intent tapCameraTile(LineItemActivity line) throws Exception {
		GridView grid = (GridView) line.findViewById(R.id.LaborImageGridView);
		waitFor(() -> grid.getAdapter() != null);
		grid.getOnItemClickListener().onItemClick(grid, null, 0, 0);
		return shadowOf(line).getNextStartedActivityForResult().intent;
	}

	@Test
	public void photoIsTakenUploadedShownAndDeleted() throws Exception {
		LineItemActivity line = openLine("5").get();
		// Tile 0 starts the camera. After one photo the grid counts 2, so before any photo it held
		// only this tile.
		Intent capture = tapCameraTile(line);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// As a camera app would, the image file is written to the EXTRA_OUTPUT path before
		// RESULT_OK is delivered. The activity then uploads whatever that file holds.
		Files.copy(Paths.get("src/main/res/drawable/photo.png"), new File(output.getPath()).toPath());
		shadowOf(line).receiveResult(capture, Activity.RESULT_OK, new Intent());
		waitFor(() -> "1".equals(scalar("SELECT COUNT(*) FROM dbo.LineItemImages WHERE LineItemID = 5")));
		// The row's ImageUnique is kept so the viewer's extra can be compared with it below.
		String guid = scalar("SELECT ImageUnique FROM dbo.LineItemImages WHERE LineItemID = 5");
		GridView grid = (GridView) line.findViewById(R.id.LaborImageGridView);
		waitFor(() -> grid.getAdapter().getCount() == 2);

		// Position 1 is the uploaded photo. Tapping it must open ImageExpandActivity with that
		// row's ImageUnique.
		grid.getOnItemClickListener().onItemClick(grid, null, 1, 1);
		Intent viewer = shadowOf(line).getNextStartedActivity();
		assertEquals(ImageExpandActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(guid, viewer.getStringExtra("ImageUnique"));

		// A long-click on the photo asks for confirmation. Only the positive button of the Delete
		// Image dialog removes the row.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
		waitFor(() -> dialogTitled("Delete Image") != null);
		dialogTitled("Delete Image").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "0".equals(scalar("SELECT COUNT(*) FROM dbo.LineItemImages WHERE LineItemID = 5")));
	}

	@Test
	public void cancelledCameraAttachesNothing() throws Exception {
		LineItemActivity line = openLine("5").get();
		Intent capture = tapCameraTile(line);
		// No file is written here, and the camera reports that it was cancelled.
		shadowOf(line).receiveResult(capture, Activity.RESULT_CANCELED, new Intent());
		// There is no event to wait for, so a fixed half second gives any background work time to
		// start. Draining the main looper then runs whatever it posted, before the table is
		// counted.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("0", scalar("SELECT COUNT(*) FROM dbo.LineItemImages"));
	}

	@Test
	public void uploadWithoutTheShopsPhoneAttachesNothing() throws Exception {
		LineItemActivity line = openLine("5").get();
		// LocationID is changed only after the line has loaded, so just the later upload runs with
		// it set to 9.
		prefs().edit().putString("LocationID", "9").commit();
		Intent capture = tapCameraTile(line);
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(Paths.get("src/main/res/drawable/photo.png"), new File(output.getPath()).toPath());
		shadowOf(line).receiveResult(capture, Activity.RESULT_OK, new Intent());
		// No row ever appears to wait for. The upload's end is seen instead as the latest dialog
		// existing but no longer showing.
		waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		assertEquals("0", scalar("SELECT COUNT(*) FROM dbo.LineItemImages"));
	}

	@Test
	public void noteLineIsEditedAndSaved() throws Exception {
		String id;
		try (Connection db = ShopServer.connect()) {
			// The line is inserted directly so the test knows its text. MAX(LineItemID) reads its
			// ID back, which holds as long as nothing else inserts in between.
			db.createStatement().execute("INSERT INTO dbo.LineItems (WorkOrderID, Type, Description) VALUES (1002, '5', 'Check tire pressure')");
			id = scalar("SELECT MAX(LineItemID) FROM dbo.LineItems");
		}
		NoteActivity note = Robolectric.buildActivity(NoteActivity.class, new Intent(app, NoteActivity.class)
				.putExtra("LineItemID", id).putExtra("IsEditable", true)).setup().get();
		EditText text = (EditText) note.findViewById(R.id.NoteEditText);
		// The test waits for the loaded description before replacing it. Otherwise a late load
		// could overwrite the new text before back is pressed.
		waitFor(() -> text.getText().toString().equals("Check tire pressure"));
		text.setText("Tires set to 35 psi");
		note.onBackPressed();
		waitFor(() -> "Tires set to 35 psi".equals(scalar("SELECT Description FROM dbo.LineItems WHERE LineItemID = " + id)));
	}
}
