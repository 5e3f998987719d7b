/*
 * Opens SureTrackActivity for a work order and vehicle, waits for its sections to fill from the
 * test server, and checks what each section lists. It also checks how a search swaps its results
 * in for the common items and how an article ends up as a line on the order. The field suretrack
 * is set by open and read by section, so each section lookup needs an earlier open call.
 * Credentials go into the preferences before each test, and the JVM-wide cookie handler is cleared
 * after it.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.CookieHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * SureTrack for a vehicle, and Identifix's top searches. Nothing in the app starts SureTrackActivity (the vehicle
 * tab's repair-information links open the services' web sites) or uses IdentifixHelper: they are opened and called
 * here as their code expects (SureTrackActivity with the order's RepairOrderID and VehicleID extras).
 */
public class SureTrackTest extends ShopTestBase {
	/**
	 * The activity from the latest open call; section and the tests read views from it.
	 */
	private SureTrackActivity suretrack;

	@Before
	public void signedIn() {
		prefs().edit().putString("ProDemandUser", "shop1").putString("ProDemandPassword", "secret").putInt("ProDemandBrand", 0).commit();
	}

	@After
	public void noSharedCookies() {
		// CookieHandler's default is static for the whole JVM, so without this a handler holding
		// one test's session would still be installed in the next test.
		CookieHandler.setDefault(null);
	}

	/**
	 * Both ids go in as String extras. For example, open("1003", "2") shows order 1003 for vehicle
	 * 2.
	 */
	private SureTrackActivity open(String orderId, String vehicleId) {
		Intent intent = new Intent(app, SureTrackActivity.class).putExtra("RepairOrderID", orderId).putExtra("VehicleID", vehicleId);
		suretrack = Robolectric.buildActivity(SureTrackActivity.class, intent).setup().get();
		return suretrack;
	}

	private LinearLayout section(int id) {
		return (LinearLayout) suretrack.findViewById(id);
	}

	private static SureTrackItemView item(LinearLayout section, int index) {
		return (SureTrackItemView) section.getChildAt(index);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void opensCommonItems() throws Exception {
		open("1003", "2");
		// Waits until the components section has children and is VISIBLE, the state the other
		// tests start from.
		waitFor(() -> section(R.id.ComponentsLayout).getChildCount() > 0 && section(R.id.ComponentsLayout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void commonItemsOfTheVehicleAreShown() throws Exception {
		opensCommonItems();
		// These counts come from vehicle 2's data on the test server: 3 components, 2 symptoms and
		// 2 common searches, with 112 in the first component's count.
		assertEquals(3, section(R.id.ComponentsLayout).getChildCount());
		assertEquals("IGNITION COIL", item(section(R.id.ComponentsLayout), 0).getTitle());
		assertEquals("112", text(item(section(R.id.ComponentsLayout), 0), R.id.CountTextView));
		assertEquals("RANDOM/MULTIPLE CYLINDER MISFIRE DETECTED", text(item(section(R.id.DTCLayout), 0), R.id.DescriptionTextView));
		assertEquals(2, section(R.id.SymptomsLayout).getChildCount());
		assertEquals(2, section(R.id.CommonSearchesLayout).getChildCount());
	}

	@Test
	public void searchShowsArticlesAndBackReturnsToTheCommonItems() throws Exception {
		opensCommonItems();
		EditText search = (EditText) suretrack.findViewById(R.id.SearchEditText);
		search.setText("intake gasket");
		// Sending IME_ACTION_SEARCH to the field runs the search the way the keyboard's search key
		// would.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> section(R.id.SearchResultsLayout).getChildCount() > 0);
		assertEquals(1, section(R.id.SearchResultsLayout).getChildCount());
		assertEquals("P0171 Lean Condition - Intake Gasket Leak", item(section(R.id.SearchResultsLayout), 0).getTitle());
		// While results are shown, the common-item section is hidden.
		assertEquals(View.GONE, section(R.id.ComponentsLayout).getVisibility());

		// Back first leaves the search results and brings the common items back; it does not
		// finish the activity.
		suretrack.onBackPressed();
		assertEquals(View.GONE, section(R.id.SearchResultsLayout).getVisibility());
		assertEquals(View.VISIBLE, section(R.id.ComponentsLayout).getVisibility());

		search.setText("transmission shudder");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A search that finds no articles only shows a toast, and the common items stay on screen.
		waitFor(() -> "No SureTrack articles found for this search.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, section(R.id.ComponentsLayout).getVisibility());
	}

	@Test
	public void articleOfACommonItemIsAddedAsANoteOrAsLabor() throws Exception {
		opensCommonItems();
		// Tapping a common item searches for its title, which is also copied into the search
		// field.
		item(section(R.id.ComponentsLayout), 1).performClick();
		waitFor(() -> section(R.id.SearchResultsLayout).getChildCount() > 0);
		assertEquals("BRAKE PADS", ((EditText) suretrack.findViewById(R.id.SearchEditText)).getText().toString());
		SureTrackItemView found = item(section(R.id.SearchResultsLayout), 0);
		assertEquals("Brake Pads Worn - Front Pads And Rotors", found.getTitle());
		found.performClick();
		waitFor(() -> shadowOf(suretrack).peekNextStartedActivity() != null);
		// The article screen is started with the order's RepairOrderID, passed through from open.
		Intent opened = shadowOf(suretrack).getNextStartedActivity();
		assertEquals("1003", opened.getStringExtra("RepairOrderID"));

		// The captured intent is used to build the article screen directly.
		SureTrackArticleActivity article = Robolectric.buildActivity(SureTrackArticleActivity.class, opened).setup().get();
		String body = ((TextView) article.findViewById(R.id.ArticleTextView)).getText().toString();
		assertTrue(body, body.startsWith("Complaint: grinding noise"));
		article.findViewById(R.id.AddToOrderButton).performClick();
		// Choice 0 adds a Type '5' line whose Description starts with the article text, and closes
		// the article.
		shadowOf(dialogTitled("Add Article to Order")).clickOnItem(0);
		assertTrue(article.isFinishing());
		waitFor(() -> "1".equals(scalar("SELECT COUNT(*) FROM dbo.LineItems WHERE WorkOrderID = 1003 AND Type = '5' AND Description LIKE 'Complaint: grinding noise%'")));

		// A second article screen from the same intent takes choice 1. That adds a Type '1' line
		// titled by the article, with the text in Performed and Qty 0.
		article = Robolectric.buildActivity(SureTrackArticleActivity.class, opened).setup().get();
		article.findViewById(R.id.AddToOrderButton).performClick();
		shadowOf(dialogTitled("Add Article to Order")).clickOnItem(1);
		waitFor(() -> "1".equals(scalar("SELECT COUNT(*) FROM dbo.LineItems WHERE WorkOrderID = 1003 AND Type = '1' "
				+ "AND Description = 'Brake Pads Worn - Front Pads And Rotors' AND Performed LIKE 'Complaint: grinding noise%' AND Qty = 0")));
	}

	@Test
	public void vehicleSureTrackDoesNotKnowClosesTheScreen() throws Exception {
		// The server has nothing for vehicle 4, so the activity closes itself and shows a toast.
		open("1002", "4");
		waitFor(suretrack::isFinishing);
		assertEquals("There was a problem obtaining SureTrack data for this vehicle, did you decode the VIN?", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void identifixTopSearchesOfTheVehicle() {
		// The result is a header line followed by one numbered line per search, each ending in a
		// newline.
		String top = new IdentifixHelper("shop1", "secret").GetTop5Searches("143210", "2015 Ford F-150");
		assertEquals("Indentifix Top Searches\n1. P0300 - Random Misfire\n2. Ignition Coil Failure\n3. P0171 - System Too Lean\n"
				+ "4. Starter Relay No Crank\n5. Brake Pad Wear Indicator\n", top);
		assertTrue("the sign-in was posted", ShadowLog.getLogsForTag("error").isEmpty());
		// A vehicle with no searches gives an empty string rather than a header on its own.
		assertEquals("", new IdentifixHelper("shop1", "secret").GetTop5Searches("999999", "1999 Unknown Car"));
	}
}
