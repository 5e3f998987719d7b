/*
 * Drives MPIActivity for inspection 1 of work order 1002 and checks what each action leaves on
 * screen and in the BOT inspection header and detail tables. It reads them with helpers borrowed
 * from InspectionsTest. Each test signs in employee 2 and installs a camera, then opens the screen
 * through open(), which waits until the asynchronous load has drawn the last item and the
 * odometer. Saves run off the main thread, so results are polled. Child screens (score card, item
 * photos) are built as separate activities and their results handed back with receiveResult, as
 * the system would.
 */
package com.norvatro.shopmanagement;

import static com.norvatro.shopmanagement.InspectionsTest.execute;
import static com.norvatro.shopmanagement.InspectionsTest.nextStarted;
import static com.norvatro.shopmanagement.InspectionsTest.nextStartedForResult;
import static com.norvatro.shopmanagement.InspectionsTest.scalar;
import static com.norvatro.shopmanagement.InspectionsTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvatro.shopserver.WebServices;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The inspection screen (MPIActivity) as the inspection lists open it, with its items, photos and sharing. */
public class InspectionScreenTest extends ShopTestBase {
	/**
	 * Set by open(); every view helper reads from it, so open() must run first in each test.
	 */
	private MPIActivity mpi;

	@Before
	public void signedInWithACamera() {
		prefs().edit().putString("MobileUserEmployeeID", "2").putString("MobileUserEmployeeName", "Pat Mechanic").commit();
		// installCamera comes from ShopTestBase; the photo tests start image capture intents.
		installCamera();
	}

	/** Inspection 1: repair order 9001's courtesy inspection of vehicle 4, four items in three groups. */
	private MPIActivity open() throws Exception {
		// Ids travel as string extras; "1002" is the work order id shown as RO# 9001.
		Intent intent = new Intent(app, MPIActivity.class).putExtra("MPIID", "1").putExtra("VehicleID", "4").putExtra("RepairOrderID", "1002");
		mpi = Robolectric.buildActivity(MPIActivity.class, intent).setup().get();
		waitFor(() -> item(4) != null && text(R.id.OdometerEditText).length() > 0);
		return mpi;
	}

	private MPIView item(int detailId) {
		// Each item view's id equals its MPIDetailID, so item(1) to item(4) reach the four items.
		return (MPIView) mpi.findViewById(detailId);
	}

	private String text(int id) {
		return ((TextView) mpi.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private float weight(int id) {
		// The summary bar sizes each color by layout weight, equal to the number of items with
		// that rating.
		return ((LinearLayout.LayoutParams) mpi.findViewById(id).getLayoutParams()).weight;
	}

	private static String detail(String column, int detailId) {
		// The column text goes straight into the SQL, so callers can pass expressions such as
		// "Category || '/' || RecommendDays" to check two columns at once.
		return scalar("SELECT " + column + " FROM BOT.BOT_Mobile_MPI_Detail WHERE MPIDetailID = " + detailId);
	}

	private static String header(String column) {
		return scalar("SELECT " + column + " FROM BOT.BOT_Mobile_MPI_Header WHERE MPIID = 1");
	}

	@Test
	public void inspectionShowsItsVehicleHeaderAndItemsByGroup() throws Exception {
		open();
		assertEquals("Courtesy Inspection", mpi.getActionBar().getTitle().toString());
		assertEquals("2018 Chevrolet Express", text(R.id.VehicleDetailsTextView));
		assertEquals("Pat Mechanic", text(R.id.TechnicianEditText));
		assertEquals("In Progress", text(R.id.InspectionStatusEditText));
		assertEquals("45000", text(R.id.OdometerEditText));
		List<String> shown = new ArrayList<String>();
		LinearLayout items = (LinearLayout) mpi.findViewById(R.id.mpi_main_layout);
		for (int i = 0; i < items.getChildCount(); i++) {
			View child = items.getChildAt(i);
			// Group headers are LinearLayouts whose first child is the group name, shown here in
			// brackets to tell them from items.
			shown.add(child instanceof MPIView ? ((MPIView) child).getDescription() : "[" + ((TextView) ((LinearLayout) child).getChildAt(0)).getText() + "]");
		}
		assertEquals(Arrays.asList("[Brakes]", "Front brake pads", "[Under Hood]", "Engine oil", "Coolant level", "[Tires]", "Tire tread depth"), shown);
		assertTrue(((RadioButton) item(1).findViewById(R.id.GreenRadioButton)).isChecked());
		assertTrue(((RadioButton) item(2).findViewById(R.id.YellowRadioButton)).isChecked());
		assertEquals("0 Image(s)", text(item(1), R.id.MPIImageCountTextView));
		// Weights 1, 1 and 2 match the four items: one green, one yellow and two unrated.
		assertEquals(1f, weight(R.id.GreenTextView), 0);
		assertEquals(1f, weight(R.id.YellowTextView), 0);
		assertEquals(2f, weight(R.id.NoneTextView), 0);
	}

	@Test
	public void vehiclePhotoIsTakenThenShown() throws Exception {
		open();
		mpi.findViewById(R.id.VehicleImageButton).performClick();
		// The capture intent names an output file; the test writes the PNG there before returning
		// RESULT_OK.
		Intent capture = shadowOf(mpi).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(Paths.get("src/main/res/drawable/photo.png"), new File(output.getPath()).toPath());
		shadowOf(mpi).receiveResult(capture, Activity.RESULT_OK, new Intent());
		// The upload stores the new image id on the vehicle row, so the row is polled until it is
		// non-empty.
		waitFor(() -> !"".equals(scalar("SELECT ImageUnique FROM dbo.Vehicles WHERE VehicleId = 4")));
		String guid = scalar("SELECT ImageUnique FROM dbo.Vehicles WHERE VehicleId = 4");
		// once the header is read again the button shows the picture
		waitFor(() -> {
			// Each try clicks again and consumes the next started activity, until the reloaded
			// header makes the button open the viewer on that id.
			mpi.findViewById(R.id.VehicleImageButton).performClick();
			Intent next = shadowOf(mpi).getNextStartedActivity();
			return next != null && next.getComponent() != null && ImageExpandActivity.class.getName().equals(next.getComponent().getClassName())
					&& guid.equals(next.getStringExtra("ImageUnique")) && "4".equals(next.getStringExtra("ID"))
					&& ImageExpandActivity.ImageType.Vehicle == next.getSerializableExtra("ImageType");
		});
	}

	@Test
	public void technicianIsAskedForWhenTheInspectionHasNone() throws Exception {
		// A blank technician makes the screen ask for one as soon as it opens; the first offered
		// employee has id 1.
		execute("UPDATE BOT.BOT_Mobile_MPI_Header SET Technician = '', TechnicianID = NULL WHERE MPIID = 1");
		open();
		ShadowAlertDialog techs = shadowOf(waitForDialog("Set Inspection Technician"));
		assertEquals("Alex Writer", techs.getItems()[0].toString());
		techs.clickOnItem(0);
		waitFor(() -> "Alex Writer/1".equals(header("Technician || '/' || TechnicianID")));
		assertEquals("Alex Writer", text(R.id.TechnicianEditText));
	}

	@Test
	public void statusIsSetAndTheInspectionsStartKept() throws Exception {
		open();
		mpi.findViewById(R.id.InspectionStatusEditText).performClick();
		// Status item 0 is Waiting, which leaves StartTime null; item 1, In Progress, sets it.
		shadowOf(waitForDialog("Status")).clickOnItem(0);
		waitFor(() -> "Waiting/2".equals(header("InspectionStatus || '/' || StatusEmployeeID")));
		assertEquals(null, header("StartTime"));
		mpi.findViewById(R.id.InspectionStatusEditText).performClick();
		shadowOf(waitForDialog("Status")).clickOnItem(1);
		waitFor(() -> "In Progress".equals(header("InspectionStatus")) && header("StartTime") != null);
		assertEquals("In Progress", text(R.id.InspectionStatusEditText));
	}

	/** Picks Complete in the status list and answers the score card it opens with its OK button. */
	private void completeThroughTheScoreCard() throws Exception {
		mpi.findViewById(R.id.InspectionStatusEditText).performClick();
		// Item 2, Complete, opens the score card for a result instead of saving directly.
		shadowOf(waitForDialog("Status")).clickOnItem(2);
		ShadowActivity.IntentForResult started = nextStartedForResult(mpi);
		assertEquals(ScoreCardActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("1", started.intent.getStringExtra("MPIID"));
		ScoreCardActivity scoreCard = Robolectric.buildActivity(ScoreCardActivity.class, started.intent).setup().get();
		// The OK button is pressed only after the score card has built its rows.
		waitFor(() -> ((LinearLayout) scoreCard.findViewById(R.id.ParentLinearLayout)).getChildCount() > 0);
		scoreCard.findViewById(R.id.OKButton).performClick();
		// Hands the score card's result code and intent back to the inspection, as the system
		// would on its return.
		shadowOf(mpi).receiveResult(started.intent, shadowOf(scoreCard).getResultCode(), shadowOf(scoreCard).getResultIntent());
	}

	@Test
	public void completingShowsTheScoreCardThenMarksTheInspectionAndOrder() throws Exception {
		// This preference supplies the status written to the work order when an inspection is
		// completed.
		prefs().edit().putString("StatusMultiPointCompleted", "Inspection Done").commit();
		open();
		completeThroughTheScoreCard();
		waitFor(() -> "Complete".equals(header("InspectionStatus")) && header("EndTime") != null);
		assertEquals("Complete", text(R.id.InspectionStatusEditText));
		waitFor(() -> "Inspection Done".equals(scalar("SELECT Status FROM dbo.WorkOrders WHERE WorkOrderID = 1002")));
		// the score went to the vendor's report card
		waitFor(() -> "Pat Mechanic".equals(scalar("SELECT Technician FROM STANDIN.InspectionScore WHERE MpiId = '1'")));
	}

	@Test
	public void scoreCardRuleCheckRefusesCompletion() throws Exception {
		// the yellow engine oil has no recommendation and the vehicle no picture
		execute("UPDATE BOT.SharedSettings SET [Value] = 'True' WHERE [Key] = 'BOT.Mobile.MPI.Rule.PassedRuleCheckRequired'");
		open();
		completeThroughTheScoreCard();
		// A refusal changes nothing, so there is no condition to wait on; sleep then idle before
		// checking that the status stayed In Progress.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("In Progress", header("InspectionStatus"));
		assertEquals("In Progress", text(R.id.InspectionStatusEditText));
	}

	@Test
	public void leavingAMostlyRatedInspectionOffersToCompleteIt() throws Exception {
		execute("INSERT INTO BOT.SharedSettings ([Key], [Value]) VALUES ('BOT.Mobile.MPI.Rule.Enabled', 'False')");
		// Decision 1 is green, so every item is rated and leaving offers completion.
		execute("UPDATE BOT.BOT_Mobile_MPI_Detail SET Decision = 1 WHERE MPIID = 1");
		open();
		mpi.onBackPressed();
		AlertDialog offer = waitForDialog("Status");
		assertEquals("Do you want to mark this inspection as complete?", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the rule check is off: no score card
		waitFor(() -> "Complete".equals(header("InspectionStatus")));
		// With the rule check off, completing starts no score card.
		assertEquals(null, shadowOf(mpi).getNextStartedActivityForResult());
		assertEquals(Activity.RESULT_OK, shadowOf(mpi).getResultCode());
		// The screen returns RESULT_OK with the inspection id to whoever opened it.
		assertEquals("1", shadowOf(mpi).getResultIntent().getStringExtra("MPIID"));
	}

	@Test
	public void scoreCardOpensFromTheMenu() throws Exception {
		open();
		shadowOf(mpi).clickMenuItem(R.id.action_mpi_score_card);
		Intent started = nextStarted(mpi);
		assertEquals(ScoreCardActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("1", started.getStringExtra("MPIID"));
	}

	@Test
	public void odometerIsChanged() throws Exception {
		open();
		mpi.findViewById(R.id.OdometerEditText).performClick();
		// The dialog's own view is the EditText holding the odometer value.
		AlertDialog odometer = waitForDialog("Odometer");
		((EditText) shadowOf(odometer).getView()).setText("45500");
		odometer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "45500".equals(header("Odometer")));
		assertEquals("45500", text(R.id.OdometerEditText));
	}

	@Test
	public void passAllRatesEveryItemGreen() throws Exception {
		open();
		shadowOf(mpi).clickMenuItem(R.id.action_mpi_pass_all);
		waitForDialog("Pass All").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Counting items whose Decision is not 1 (green) must reach zero.
		waitFor(() -> "0".equals(scalar("SELECT COUNT(*) FROM BOT.BOT_Mobile_MPI_Detail WHERE MPIID = 1 AND Decision <> 1")));
		for (int id = 1; id <= 4; id++) assertTrue(((RadioButton) item(id).findViewById(R.id.GreenRadioButton)).isChecked());
		// All four items now weigh on green and none on unrated.
		assertEquals(4f, weight(R.id.GreenTextView), 0);
		assertEquals(0f, weight(R.id.NoneTextView), 0);
		// The usage entry is sent in the background, so it is polled.
		waitFor(() -> WebServices.usage.contains("5550102000/39"));
	}

	@Test
	public void itemIsRatedAndClearedAndTheInspectionStarted() throws Exception {
		// Starting from Waiting, the first rating moves the inspection to In Progress and shows a
		// toast.
		execute("UPDATE BOT.BOT_Mobile_MPI_Header SET InspectionStatus = 'Waiting' WHERE MPIID = 1");
		open();
		RadioButton green = (RadioButton) item(3).findViewById(R.id.GreenRadioButton);
		green.performClick();
		waitFor(() -> "1".equals(detail("Decision", 3)));
		assertEquals("The inspection status is now set to 'In Progress'", ShadowToast.getTextOfLatestToast());
		waitFor(() -> "In Progress".equals(header("InspectionStatus")));
		// Green goes from 1 to 2, since item 1 was already green.
		assertEquals(2f, weight(R.id.GreenTextView), 0);

		green.performClick();
		// Clicking the checked green button again clears the rating back to 0, and unrated returns
		// to 2.
		waitFor(() -> "0".equals(detail("Decision", 3)));
		assertEquals(false, green.isChecked());
		assertEquals(2f, weight(R.id.NoneTextView), 0);
	}

	@Test
	public void yellowOffersTheItemsCannedRecommendationDueAtHalfItsInterval() throws Exception {
		open();
		// Yellow on item 1 opens the recommendation dialog filled with the item's canned text and
		// category.
		item(1).findViewById(R.id.YellowRadioButton).performClick();
		AlertDialog recommendation = waitForDialog("Set Recommendation");
		assertEquals("Front brake pads are wearing; recheck them at the next service.",
				((EditText) recommendation.findViewById(R.id.RecommendationEditText)).getText().toString());
		assertEquals("Brakes", ((EditText) recommendation.findViewById(R.id.CategoryEditText)).getText().toString());
		// a 12 month interval: due in 6 months
		assertEquals("Next 6 Months", ((Spinner) recommendation.findViewById(R.id.DueWhenSpinner)).getSelectedItem().toString());
		recommendation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// "Next 6 Months" is stored in days: 6 x 30 = 180.
		waitFor(() -> "180".equals(detail("RecommendDays", 1)));
		assertEquals("Front brake pads are wearing; recheck them at the next service.", detail("RecommendText", 1));
		// the rating is saved by its own task, beside the recommendation's
		waitFor(() -> "2".equals(detail("Decision", 1)));
	}

	@Test
	public void redRecommendsTheItemsCannedJobForTheVehicle() throws Exception {
		open();
		// Red offers the item's canned jobs; picking one writes a vehicle recommendation with
		// CategoryID 2 and sets Decision 3.
		item(1).findViewById(R.id.RedRadioButton).performClick();
		ShadowAlertDialog jobs = shadowOf(waitForDialog("Add Job Recommendation"));
		assertEquals("Front brake job", jobs.getItems()[0].toString());
		jobs.clickOnItem(0);
		waitFor(() -> "1".equals(scalar("SELECT COUNT(*) FROM dbo.VehicleRecommendations WHERE VehicleID = 4 AND RecommendText = 'Front brake job' AND CategoryID = 2")));
		waitFor(() -> "3".equals(detail("Decision", 1)));
	}

	@Test
	public void recommendationIsWrittenFromCannedTextWithItsCategory() throws Exception {
		open();
		item(2).findViewById(R.id.RecommendationEditText).performClick();
		ShadowAlertDialog canned = shadowOf(waitForDialog("Select Canned Recommendation"));
		// The canned list always starts with a "<None>" entry.
		assertEquals(Arrays.asList("<None>", "Oil change due"), Arrays.asList(canned.getItems()).stream().map(Object::toString).collect(java.util.stream.Collectors.toList()));
		canned.clickOnItem(1);
		// A selection takes effect only on the list dialog's OK, which then opens "Set
		// Recommendation".
		waitForDialog("Select Canned Recommendation").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog recommendation = waitForDialog("Set Recommendation");
		assertTrue(((EditText) recommendation.findViewById(R.id.RecommendationEditText)).getText().toString().startsWith("Engine oil is dark and due for a change."));
		recommendation.findViewById(R.id.CategoryEditText).performClick();
		shadowOf(waitForDialog("Category")).clickOnItem(0);
		waitFor(() -> "Brakes".equals(((EditText) recommendation.findViewById(R.id.CategoryEditText)).getText().toString()));
		((Spinner) recommendation.findViewById(R.id.DueWhenSpinner)).setSelection(2);
		recommendation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Spinner position 2 is saved as 30 days.
		waitFor(() -> "Brakes/30".equals(detail("Category || '/' || RecommendDays", 2)));
		assertTrue(detail("RecommendText", 2).startsWith("Engine oil is dark and due for a change."));
		assertTrue(text(item(2), R.id.RecommendationEditText).startsWith("Engine oil is dark"));
		// The usage entry is sent in the background, so it is polled.
		waitFor(() -> WebServices.usage.contains("5550102000/7"));
	}

	@Test
	public void recommendationWithoutCategoryIsRefused() throws Exception {
		// A NULL category leaves the dialog's category field empty, so saving must be refused.
		execute("UPDATE BOT.BOT_Mobile_MPI_Detail SET Category = NULL WHERE MPIDetailID = 4");
		open();
		item(4).findViewById(R.id.RecommendationEditText).performClick();
		AlertDialog recommendation = waitForDialog("Set Recommendation");
		((EditText) recommendation.findViewById(R.id.RecommendationEditText)).setText("Rotate the tires.");
		// The refusal keeps the dialog open, shows a toast and writes nothing.
		recommendation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("You must fill out all of the fields.", ShadowToast.getTextOfLatestToast());
		assertTrue(recommendation.isShowing());
		assertEquals("", detail("RecommendText", 4));
	}

	@Test
	public void recommendationIsDeleted() throws Exception {
		// Seeds a recommendation so the long press has something to delete.
		execute("UPDATE BOT.BOT_Mobile_MPI_Detail SET RecommendText = 'Change the oil.', RecommendDays = 0 WHERE MPIDetailID = 2");
		open();
		assertEquals("Change the oil.", text(item(2), R.id.RecommendationEditText));
		item(2).findViewById(R.id.RecommendationEditText).performLongClick();
		waitForDialog("Delete Recommendation").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "".equals(detail("RecommendText", 2)));
		assertEquals("", text(item(2), R.id.RecommendationEditText));
	}

	@Test
	public void technicianNoteIsWrittenFromACannedNote() throws Exception {
		open();
		item(3).findViewById(R.id.NoteEditText).performClick();
		ShadowAlertDialog canned = shadowOf(waitForDialog("Select Canned Note"));
		// The canned note list also starts with "<None>"; item 2 is the second real note.
		assertEquals(Arrays.asList("<None>", "Leak found", "Measured"), Arrays.asList(canned.getItems()).stream().map(Object::toString).collect(java.util.stream.Collectors.toList()));
		canned.clickOnItem(2);
		waitForDialog("Select Canned Note").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog note = waitForDialog("Technician Note");
		EditText input = (EditText) shadowOf(note).getView();
		// The inserted note is trimmed before comparing; the test then edits it before saving.
		assertEquals("Measured and recorded.", input.getText().toString().trim());
		input.setText("Measured and recorded: 50% coolant.");
		note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Measured and recorded: 50% coolant.".equals(detail("Note", 3)));
		assertEquals("Measured and recorded: 50% coolant.", text(item(3), R.id.NoteEditText));
	}

	@Test
	public void itemPhotoIsTakenAndCountedOnTheInspection() throws Exception {
		open();
		item(1).findViewById(R.id.MPIImageButton).performClick();
		ShadowActivity.IntentForResult started = shadowOf(mpi).getNextStartedActivityForResult();
		assertEquals(MPIImageActivity.class.getName(), started.intent.getComponent().getClassName());
		// 3330 is the request code the item photo screen is started with, and its result comes
		// back under the same intent.
		assertEquals(3330, started.requestCode);
		assertEquals("1", started.intent.getStringExtra("MPIDetailID"));
		assertEquals("Front brake pads", started.intent.getStringExtra("Title"));

		MPIImageActivity photos = Robolectric.buildActivity(MPIImageActivity.class, started.intent).setup().get();
		assertEquals("Front brake pads", photos.getTitle().toString());
		GridView grid = (GridView) photos.findViewById(R.id.MPIImageGridView);
		waitFor(() -> grid.getAdapter() != null);
		// Grid position 0 is the capture tile, so after one photo the count is 2 and the photo
		// sits at position 1.
		grid.getOnItemClickListener().onItemClick(grid, null, 0, 0);
		Intent capture = shadowOf(photos).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(Paths.get("src/main/res/drawable/photo.png"), new File(output.getPath()).toPath());
		shadowOf(photos).receiveResult(capture, Activity.RESULT_OK, new Intent());
		waitFor(() -> "1".equals(scalar("SELECT COUNT(*) FROM BOT.BOT_Mobile_MPIImage WHERE MPIDetailID = 1")));
		waitFor(() -> grid.getAdapter().getCount() == 2);
		grid.getOnItemClickListener().onItemClick(grid, null, 1, 1);
		Intent viewer = shadowOf(photos).getNextStartedActivity();
		assertEquals(ImageExpandActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(scalar("SELECT ImageUnique FROM BOT.BOT_Mobile_MPIImage WHERE MPIDetailID = 1"), viewer.getStringExtra("ImageUnique"));
		assertEquals(ImageExpandActivity.ImageType.MPI, viewer.getSerializableExtra("ImageType"));

		photos.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());
		// The photo screen returns the item's image count as a string extra, which updates the
		// item's label.
		assertEquals("1", shadowOf(photos).getResultIntent().getStringExtra("ImageCount"));
		shadowOf(mpi).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(photos).getResultIntent());
		assertEquals("1 Image(s)", text(item(1), R.id.MPIImageCountTextView));
	}

	@Test
	public void itemPhotoIsDeleted() throws Exception {
		// One seeded image gives the item a count of 1 and the grid two tiles.
		execute("INSERT INTO BOT.BOT_Mobile_MPIImage (MPIDetailID, ImageUnique, IsVideo) VALUES (2, 'B1C2D3E4-0000-0000-0000-000000000001', 0)");
		open();
		assertEquals("1 Image(s)", text(item(2), R.id.MPIImageCountTextView));
		// a long press opens the camera at once
		item(2).findViewById(R.id.MPIImageButton).performLongClick();
		// A long press sets ImageCaptureOnCreate, so the photo screen starts the camera as soon as
		// it is created.
		ShadowActivity.IntentForResult started = shadowOf(mpi).getNextStartedActivityForResult();
		assertEquals(true, started.intent.getBooleanExtra("ImageCaptureOnCreate", false));
		MPIImageActivity photos = Robolectric.buildActivity(MPIImageActivity.class, started.intent).setup().get();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(photos).getNextStartedActivityForResult().intent.getAction());

		GridView grid = (GridView) photos.findViewById(R.id.MPIImageGridView);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		// A long press on the photo tile offers to delete it.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
		waitForDialog("Delete Image").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "0".equals(scalar("SELECT COUNT(*) FROM BOT.BOT_Mobile_MPIImage WHERE MPIDetailID = 2")));
		waitFor(() -> grid.getAdapter().getCount() == 1);
		photos.onBackPressed();
		shadowOf(mpi).receiveResult(started.intent, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
		assertEquals("0 Image(s)", text(item(2), R.id.MPIImageCountTextView));
	}

	@Test
	public void linkSentToTheWorkOrderAsANoteOpensTheUploadedInspection() throws Exception {
		open();
		shadowOf(mpi).clickMenuItem(R.id.action_mpi_share);
		ShadowAlertDialog share = shadowOf(waitForDialog("Share"));
		// Share item 3 adds the link as a work order note; item 2 sends it to team chat.
		assertEquals("Work Order Note Only", share.getItems()[3].toString());
		share.clickOnItem(3);
		waitFor(() -> "The inspection link was sent to the work order as a note.".equals(ShadowToast.getTextOfLatestToast()));
		// the upload's id is saved by a task of its own
		waitFor(() -> header("MPIUnique") != null);
		String id = header("MPIUnique");
		assertEquals("1", scalar("SELECT MpiId FROM STANDIN.Inspection WHERE Id = '" + id + "'"));
		// The note is a line of type '5' on the work order.
		String note = scalar("SELECT Description FROM dbo.LineItems WHERE WorkOrderID = 1002 AND Type = '5'");
		assertTrue(note, note.startsWith("Courtesy Inspection: https://short.vendor.example/"));
		// WebServices.shortened maps each short link's last path segment to the full inspection
		// address.
		String link = WebServices.shortened.get(note.substring(note.lastIndexOf('/') + 1));
		assertEquals("https://inspections.example/inspection.aspx?inspectionid=" + id + "&b=mainstreet&t=classic&sb=status", link);
		String page = InspectionsTest.get(link);
		// The summary counts follow the seeded ratings: item 1 green, item 2 yellow, items 3 and 4
		// unrated.
		assertTrue(page.contains("Front brake pads") && page.contains("Mary Jones") && page.contains("1 good, 1 soon, 0 now, 2 not checked"));
	}

	@Test
	public void linkSentToTeamChat() throws Exception {
		open();
		shadowOf(mpi).clickMenuItem(R.id.action_mpi_share);
		shadowOf(waitForDialog("Share")).clickOnItem(2);
		waitFor(() -> "The inspection link was sent to team chat.".equals(ShadowToast.getTextOfLatestToast()));
		// The chat message is sent by user 2 in the background, so the row is polled.
		waitFor(() -> scalar("SELECT MessageText FROM BOT.BOT_TeamChat WHERE SentFromUserID = 2") != null);
		String message = scalar("SELECT MessageText FROM BOT.BOT_TeamChat WHERE SentFromUserID = 2");
		assertTrue(message, message.startsWith("Courtesy Inspection for RO# 9001: https://short.vendor.example/"));
		// Sending to team chat adds no work order note.
		assertEquals("0", scalar("SELECT COUNT(*) FROM dbo.LineItems WHERE WorkOrderID = 1002 AND Type = '5'"));
	}

	@Test
	public void inspectionOpensInTheBrowser() throws Exception {
		open();
		shadowOf(mpi).clickMenuItem(R.id.action_mpi_web_browser);
		Intent view = nextStarted(mpi);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The browser gets the short link, and its last path segment resolves to the inspection
		// address once the upload id is saved.
		assertTrue(view.getDataString().startsWith("https://short.vendor.example/"));
		waitFor(() -> header("MPIUnique") != null);
		assertEquals("https://inspections.example/inspection.aspx?inspectionid=" + header("MPIUnique") + "&b=mainstreet&t=classic&sb=status",
				WebServices.shortened.get(view.getData().getLastPathSegment()));
	}
}
