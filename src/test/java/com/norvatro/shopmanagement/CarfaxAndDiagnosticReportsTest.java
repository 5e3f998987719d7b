/*
 * Checks two screens under Robolectric: CarfaxActivity, which shows and flips the shop's opt-in
 * status kept by phone number, and Odb2Activity, which receives a diagnostic report shared from
 * another app and adds it to a work order as a note line item holding a link. Results are checked
 * in the views and toasts, in the database through scalar, and by fetching with get the addresses
 * the app produced. shareObdLinkReport and note are the shared steps of the HTML-report tests.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class CarfaxAndDiagnosticReportsTest extends ShopTestBase {

	/**
	 * reads the whole response as UTF-8; try-with-resources closes the stream even when reading
	 * fails
	 */
	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void shopOptsInToCarfaxAndOutAgain() throws Exception {
		// FragmentNumber opens MainActivity straight on its settings page, whose button starts
		// CarfaxActivity
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("FragmentNumber", Constants.DRAWER_MAIN_SETTINGS)).setup().get();
		main.findViewById(R.id.CarfaxButton).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(CarfaxActivity.class.getName(), started.getComponent().getClassName());

		CarfaxActivity carfax = Robolectric.buildActivity(CarfaxActivity.class, started).setup().get();
		Button toggle = (Button) carfax.findViewById(R.id.CarfaxButton);
		// the toggle shows once the status has been fetched; its label names the action not yet
		// taken
		waitFor(() -> toggle.getVisibility() == View.VISIBLE);
		assertEquals("Opt In To CARFAX", toggle.getText().toString());
		toggle.performClick();
		waitFor(() -> toggle.getText().toString().equals("Opt Out Of CARFAX"));
		// each click flips OptedIn for the shop's phone, first to 1 and then back to 0, and the
		// label follows
		assertEquals("1", scalar("SELECT OptedIn FROM STANDIN.CarfaxOptIn WHERE ShopPhone = '5550102000'"));
		toggle.performClick();
		waitFor(() -> toggle.getText().toString().equals("Opt In To CARFAX"));
		assertEquals("0", scalar("SELECT OptedIn FROM STANDIN.CarfaxOptIn WHERE ShopPhone = '5550102000'"));

		carfax.findViewById(R.id.OKButton).performClick();
		assertTrue(carfax.isFinishing());
	}

	@Test
	public void carfaxStatusThatCannotBeFetchedOffersNoToggle() throws Exception {
		// a location without a phone leaves nothing to look the status up by, so the toggle stays
		// INVISIBLE; the check runs after finishBackgroundWork
		try (java.sql.Connection db = com.norvatro.shopserver.ShopServer.connect()) {
			db.createStatement().executeUpdate("UPDATE SM.Location SET Phone = '' WHERE LocationID = 1");
		}
		CarfaxActivity carfax = Robolectric.buildActivity(CarfaxActivity.class).setup().get();
		finishBackgroundWork();
		assertEquals(View.INVISIBLE, carfax.findViewById(R.id.CarfaxButton).getVisibility());
	}

	/** What the OBDLink app shares: its HTML report of a vehicle. */
	private ActivityController<Odb2Activity> shareObdLinkReport(String vin) throws Exception {
		File report = new File(app.getCacheDir(), "obdlink.html");
		// a minimal HTML report with a VIN line and one trouble code, written to the cache and
		// shared as a file URI with a subject
		Files.write(report.toPath(), ("<html><body><h1>Created by OBDLink - OBD Solutions</h1>\n<b>VIN:</b> " + vin
				+ "\n<br />P0301 Cylinder 1 misfire detected<br />\nwww.obdsoftware.net\n</body></html>").getBytes(StandardCharsets.UTF_8));
		Intent share = new Intent(Intent.ACTION_SEND).setClass(app, Odb2Activity.class).setType("text/html")
				.putExtra(Intent.EXTRA_SUBJECT, "OBDLink Diagnostic Report").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(report));
		ActivityController<Odb2Activity> controller = Robolectric.buildActivity(Odb2Activity.class, share).setup();
		// the VIN field fills once the activity has read the report, which marks it ready for Save
		waitFor(() -> ((TextView) controller.get().findViewById(R.id.VINTextView)).getText().length() > 0);
		return controller;
	}

	private String note(String workOrderId) {
		// the diagnostic note of an order: a type 5 line item whose text starts with Diagnostic
		// Report:
		return scalar("SELECT Description FROM dbo.LineItems WHERE WorkOrderID = " + workOrderId + " AND Type = '5' AND Description LIKE 'Diagnostic Report:%'");
	}

	@Test
	public void obdLinkReportIsAddedToTheVehiclesWorkOrder() throws Exception {
		Odb2Activity odb = shareObdLinkReport("1GCWGAFP8J1234567").get();
		assertEquals("VIN: 1GCWGAFP8J1234567", ((TextView) odb.findViewById(R.id.VINTextView)).getText().toString());
		odb.findViewById(R.id.SaveButton).performClick();
		// the first wait skips a note holding error text; the toast follows the save, and the
		// activity finishes after it
		waitFor(() -> note("1002") != null && !note("1002").startsWith("error"));
		waitFor(() -> "The diagnostic report was added to the work order".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(odb.isFinishing());

		// the note is the prefix, two CRLFs and a link; the linked page must carry the shop's
		// name, its formatted phone and the report's trouble code
		String url = note("1002").replace("Diagnostic Report:\r\n\r\n", "");
		assertTrue(url, url.startsWith("https://portal.example/diagnostic.aspx?id="));
		String shown = get(url);
		assertTrue(shown, shown.contains("<h1>Main Street Auto</h1>") && shown.contains("(555) 010-2000") && shown.contains("P0301"));
	}

	@Test
	public void obdLinkReportOfAVehicleWithoutAWorkOrderIsNotAdded() throws Exception {
		// this VIN has no work order, so a toast is shown and no type 5 line item is added
		// anywhere
		Odb2Activity odb = shareObdLinkReport("1FTFW1EF5FFA12345").get();
		odb.findViewById(R.id.SaveButton).performClick();
		waitFor(() -> "No work order found for this VIN!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", scalar("SELECT COUNT(*) FROM dbo.LineItems WHERE Type = '5'"));
	}

	@Test
	public void htmlSharedWithoutASubjectIsNotTaken() throws Exception {
		// an HTML share with only text and no subject makes the activity finish at once
		Intent share = new Intent(Intent.ACTION_SEND).setClass(app, Odb2Activity.class).setType("text/html").putExtra(Intent.EXTRA_TEXT, "<p>Hello</p>");
		Odb2Activity odb = Robolectric.buildActivity(Odb2Activity.class, share).setup().get();
		waitFor(odb::isFinishing);
	}

	@Test
	public void launchPdfReportIsAddedToThePickedWorkOrder() throws Exception {
		// the sharing app hands over a content URI, as apps usually do
		Uri report = Uri.parse("content://com.example.launch/reports/launch.pdf");
		shadowOf(app.getContentResolver()).registerInputStream(report, new ByteArrayInputStream(
				"%PDF-1.4\n1 0 obj << /Title (Launch X431 diagnostic report) >> endobj\n%%EOF\n".getBytes(StandardCharsets.US_ASCII)));
		Intent share = new Intent(Intent.ACTION_SEND).setClass(app, Odb2Activity.class).setType("application/pdf")
				.putExtra(Intent.EXTRA_SUBJECT, "Diagnostic Report").putExtra(Intent.EXTRA_STREAM, report);
		Odb2Activity odb = Robolectric.buildActivity(Odb2Activity.class, share).setup().get();
		// for this PDF share the activity asks for a work order from a Work In Progress list; item
		// 1 is order 1002
		waitFor(() -> dialogTitled("Work In Progress") != null);
		AlertDialog wip = dialogTitled("Work In Progress");
		assertEquals("RO# 9001 - Mary Jones - 2018 Chevrolet Express", String.valueOf(wip.getListView().getAdapter().getItem(1)));
		shadowOf(wip).clickOnItem(1);
		WebView content = (WebView) odb.findViewById(R.id.ContentWebView);
		waitFor(() -> shadowOf(content).getLastLoadedUrl() != null);
		// the loaded address is the uploaded file's link behind a viewer prefix; stripping the
		// prefix gives a link whose content starts with the same PDF header
		String pdfUrl = shadowOf(content).getLastLoadedUrl().replace("http://docs.google.com/gview?embedded=true&url=", "");
		assertTrue(pdfUrl, pdfUrl.startsWith("https://files.example/pdf/"));
		assertTrue(get(pdfUrl).startsWith("%PDF-1.4"));

		odb.findViewById(R.id.SaveButton).performClick();
		// saving adds a note to order 1002 holding exactly that link
		waitFor(() -> ("Diagnostic Report:\r\n\r\n" + pdfUrl).equals(note("1002")));
	}
}
