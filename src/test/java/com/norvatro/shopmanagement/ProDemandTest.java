/*
 * Drives the repair-information details screen under Robolectric. Each test launches it through
 * the helper's intent for work order 1003 and picks a service from the "Selection" dialog. It then
 * expands and taps rows in the header and details expandable lists and checks the line items
 * written to the server's database, the toasts and the intents the screen starts. Lookups finish
 * in background tasks, so every step goes through waitFor, which idles the main looper until their
 * results are posted. open must run first, because it sets the prodemand field that choose,
 * header, details and nextScreen read.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * ProDemand / ShopKeyPro for a vehicle. Nothing in the app starts ProDemandDetailsActivity (the vehicle tab's
 * repair-information links open the services' web sites), so it is opened through ProDemandHelper.launchProDemandActivity,
 * its launcher, for order 1003 and its vehicle 2 (2015 Ford F-150).
 */
public class ProDemandTest extends ShopTestBase {
	/**
	 * Set only by open and null before it, so any helper called earlier dereferences null.
	 */
	private ProDemandDetailsActivity prodemand;

	@Before
	public void signedIn() {
		prefs().edit().putString("ProDemandUser", "shop1").putString("ProDemandPassword", "secret").putInt("ProDemandBrand", 0).commit();
	}

	/**
	 * A plain host activity only receives the helper's startActivity. Its shadow hands back that
	 * intent, and the real screen is built from it, so the test uses exactly the extras the helper
	 * sets. Vehicle "2" has decode data; vehicle "1" is refused, as the last test shows.
	 */
	private ProDemandDetailsActivity open(String vehicleId) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ProDemandHelper.launchProDemandActivity(host, "1003", vehicleId);
		Intent intent = shadowOf(host).getNextStartedActivity();
		prodemand = Robolectric.buildActivity(ProDemandDetailsActivity.class, intent).setup().get();
		return prodemand;
	}

	/**
	 * The dialog appears only after the background login, hence the wait. The item is clicked by
	 * the label's index in the same string array the screen uses, so the label must match an entry
	 * exactly; a missing label gives index -1.
	 */
	private void choose(String service) throws Exception {
		waitFor(() -> dialogTitled("Selection") != null);
		java.util.List<String> items = java.util.Arrays.asList(prodemand.getResources().getStringArray(R.array.prodemand_selection));
		shadowOf(dialogTitled("Selection")).clickOnItem(items.indexOf(service));
	}

	private ExpandableListView header() {
		return (ExpandableListView) prodemand.findViewById(R.id.HeaderExpandableListView);
	}

	private ExpandableListView details() {
		return (ExpandableListView) prodemand.findViewById(R.id.DetailsExpandableListView);
	}

	/** Waits for the list's groups, opens a group and waits for its children. */
	private ExpandableListAdapter expand(ExpandableListView list, int group) throws Exception {
		// The count check makes sure the requested group exists: group 1, for example, needs at
		// least two groups.
		waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > group);
		list.expandGroup(group);
		// the list has taken the children in when its first child's place leads back to it
		long first = ExpandableListView.getPackedPositionForChild(group, 0);
		waitFor(() -> list.getExpandableListPosition(list.getFlatListPosition(first)) == first);
		return list.getExpandableListAdapter();
	}

	private static void tapChild(ExpandableListView list, int group, int child) {
		// performItemClick takes a flat position, which counts group headers and expanded children
		// above the row. With only group 0 expanded, its child 0 is flat position 1. The child
		// index is passed as the id.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
	}

	private static void longPressChild(ExpandableListView list, int group, int child) {
		// The long-click listener is called directly, with the packed child position as the id
		// argument and placeholder view and position. A list with no long-click listener set
		// throws here.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, ExpandableListView.getPackedPositionForChild(group, child));
	}

	private Intent nextScreen() throws Exception {
		// peek waits without consuming the intent; getNextStartedActivity then removes it, so
		// successive calls return successive screens.
		waitFor(() -> shadowOf(prodemand).peekNextStartedActivity() != null);
		return shadowOf(prodemand).getNextStartedActivity();
	}

	@Test
	public void estimatorLaborIsAddedToTheOrderAndThePanelClosed() throws Exception {
		// Captured before open, so the last assertion compares identity with the factory that was
		// in place before the sign-in ran; any replacement during login fails it.
		javax.net.ssl.SSLSocketFactory platform = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
		open("2");
		choose("Estimator Labor");
		expand(header(), 0);
		// The first heading's first child fills the details title with a "group > item" path and
		// hides the header list.
		tapChild(header(), 0, 0);
		assertEquals("Brakes > Disc Brakes", ((android.widget.TextView) prodemand.findViewById(R.id.DetailsTextView)).getText().toString());
		assertEquals(View.GONE, header().getVisibility());
		expand(details(), 0);
		tapChild(details(), 0, 0);
		// The insert runs in the background, so this polls the database. scalar returns the column
		// as text, so the quantity is compared in its stored text form.
		waitFor(() -> "1.30".equals(scalar("SELECT Qty FROM dbo.LineItems WHERE WorkOrderID = 1003 AND Type = '1' AND Description = 'Brake Pads - Remove & Replace - Front'")));
		assertEquals("Brake Pads was added to the work order.", ShadowToast.getTextOfLatestToast());

		// Closing hides the details panel, empties its adapter and shows the header list again, as
		// the next three checks confirm.
		prodemand.findViewById(R.id.CloseDetailsButton).performClick();
		assertEquals(View.GONE, prodemand.findViewById(R.id.DetailsLinearLayout).getVisibility());
		assertEquals(0, details().getExpandableListAdapter().getGroupCount());
		assertEquals(View.VISIBLE, header().getVisibility());
		assertTrue("the sign-in keeps the platform's certificate checks", platform == javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory());
	}

	@Test
	public void estimatorPartIsAddedWithItsPicture() throws Exception {
		open("2");
		choose("Estimator Parts");
		expand(header(), 0);
		tapChild(header(), 0, 0);
		expand(details(), 1);
		// Group 1's first part has no picture, so a long press only toasts.
		longPressChild(details(), 1, 0);
		assertEquals("This part does not have an image.", ShadowToast.getTextOfLatestToast());

		// Group 0 is expanded after group 1, which shifts group 1's flat positions; tapChild
		// recomputes positions on each call, so that shift is harmless.
		expand(details(), 0);
		tapChild(details(), 0, 0);
		// The part is stored as Type '0' with its item code and price, and the join requires
		// exactly one image row linked to it.
		waitFor(() -> "1".equals(scalar("SELECT COUNT(*) FROM dbo.LineItemImages i JOIN dbo.LineItems li ON li.LineItemID = i.LineItemID "
				+ "WHERE li.WorkOrderID = 1003 AND li.Type = '0' AND li.Description = 'Brake Pads - Front' AND li.ItemCode = 'FL3Z-2001-A' AND li.Price = 89.95")));
		longPressChild(details(), 0, 0);
		assertEquals("https://www1.prodemand.com/img/pd-f150-brake-pads.png", nextScreen().getStringExtra("URL"));
	}

	@Test
	public void fluidCapacityIsAddedAsANote() throws Exception {
		open("2");
		choose("Fluids");
		expand(header(), 0);
		// Child 1 of the first group is the second row. It is stored as a Type '5' note whose
		// description starts with "Fluid Capacity:" and a newline.
		tapChild(header(), 0, 1);
		waitFor(() -> "1".equals(scalar("SELECT COUNT(*) FROM dbo.LineItems WHERE WorkOrderID = 1003 AND Type = '5' AND Description = "
				+ "'Fluid Capacity:\nEngine Oil - Volume: 6.0 qt (5.7L) - SAE 5W-30 (WSS-M2C946-A); 3.5L Turbo, with filter - (Note: Use Motorcraft FL-500S filter)'")));
	}

	@Test
	public void bulletinIsAddedAsARepairArticleAndPreviewed() throws Exception {
		open("2");
		choose("TSBs");
		expand(header(), 0);
		tapChild(header(), 0, 0);
		waitFor(() -> "1".equals(scalar("SELECT COUNT(*) FROM dbo.LineItems WHERE WorkOrderID = 1003 AND Type = '13' AND Description = 'Starting System - Intermittent No Crank'")));
		// The bulletin's Type '13' line keeps a JSON reference with the article number and the
		// vehicle's decode fields.
		assertEquals("{\"referenceNumber\":\"16-0042\",\"vehicle\":{\"year\":\"2015\",\"make\":\"Ford\",\"model\":\"F-150\",\"subModel\":\"XLT\",\"acesId\":140771,\"acesEngineId\":23483,\"vin\":\"1FTFW1EF5FFA12345\"}}",
				scalar("SELECT RepairArticleUri FROM dbo.LineItems WHERE WorkOrderID = 1003 AND Type = '13'"));

		longPressChild(header(), 0, 0);
		String url = nextScreen().getStringExtra("URL");
		// Only the prefix and suffix are checked, so parameters between them may vary. The URL is
		// also the failure message; engine is sent empty.
		assertTrue(url, url.startsWith("https://www1.prodemand.com/Bulletin/Article/?year=2015&make=Ford&model=F-150&engine=&subModel=XLT&"));
		assertTrue(url, url.endsWith("&vin=1FTFW1EF5FFA12345&acesId=140771&acesEngineId=23483&referenceNumber=16-0042"));
	}

	@Test
	public void tireFitmentAndResetsAreShown() throws Exception {
		open("2");
		choose("Tire Fitment");
		// Tire fitment and resets open an HTML screen directly, with no list step.
		assertTrue(nextScreen().getStringExtra("html").contains("<h3>Tire Fitment - 2015 Ford F-150</h3>"));
		// Tapping the title brings the selection dialog back, which the next choose waits for.
		prodemand.findViewById(R.id.TitleTextView).performClick();
		choose("Resets");
		assertTrue(nextScreen().getStringExtra("html").contains("<h3>Oil Life Reset</h3>"));
	}

	@Test
	public void wiringDiagramIsShown() throws Exception {
		open("2");
		choose("Wiring Diagrams");
		ExpandableListAdapter headings = expand(header(), 0);
		// The wiring service returns three heading groups for this vehicle.
		assertEquals(3, headings.getGroupCount());
		tapChild(header(), 0, 0);
		Intent diagram = nextScreen();
		assertEquals("https://www1.prodemand.com/img/wiring/F150-15/starting.svg", diagram.getStringExtra("urlToHtml"));

		WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, diagram).setup().get();
		// WebViewActivity fetches the diagram in the background and loads it with a base URL, so
		// the test waits for that load before inspecting its data.
		waitFor(() -> shadowOf(webView(screen)).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(webView(screen)).getLastLoadDataWithBaseURL().data.contains("<svg"));
	}

	private static WebView webView(Activity screen) {
		// The web view is assumed to be the first child of the content frame; any other layout
		// breaks the cast.
		return (WebView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void accountChangedFromTheMenuLogsInAgainWithTheBrand() throws Exception {
		open("2");
		waitFor(() -> dialogTitled("Selection") != null);
		// The dialog is dismissed so the options menu can be used.
		dialogTitled("Selection").dismiss();
		shadowOf(prodemand).clickMenuItem(R.id.action_prodemand_account);
		Intent account = shadowOf(prodemand).getNextStartedActivityForResult().intent;
		ProDemandLoginActivity login = Robolectric.buildActivity(ProDemandLoginActivity.class, account).setup().get();
		login.findViewById(R.id.ShopKeyProRadioButton).performClick();
		login.findViewById(R.id.OKButton).performClick();
		// The login's own result code and intent are fed back to the screen's onActivityResult.
		// The next bulletin URL then uses the second brand's host.
		shadowOf(prodemand).receiveResult(account, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

		choose("TSBs");
		expand(header(), 0);
		longPressChild(header(), 0, 0);
		assertTrue(nextScreen().getStringExtra("URL").startsWith("https://www1.shopkeypro.com/Bulletin/Article/"));
	}

	@Test
	public void credentialsAndBrandAreSavedFromSettings() throws Exception {
		// The fragment-number extra opens the settings page directly.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("FragmentNumber", Constants.DRAWER_MAIN_SETTINGS)).setup().get();
		main.findViewById(R.id.ProDemandCredentialsButton).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ProDemandLoginActivity.class.getName(), started.getComponent().getClassName());
		ProDemandLoginActivity login = Robolectric.buildActivity(ProDemandLoginActivity.class, started).setup().get();
		// The login screen is prefilled from the user saved in @Before.
		assertEquals("shop1", ((EditText) login.findViewById(R.id.UserEditText)).getText().toString());
		((EditText) login.findViewById(R.id.UserEditText)).setText("shop2");
		((EditText) login.findViewById(R.id.PasswordEditText)).setText("other");
		login.findViewById(R.id.ShopKeyProRadioButton).performClick();
		login.findViewById(R.id.OKButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("shop2", prefs().getString("ProDemandUser", ""));
		assertEquals("other", prefs().getString("ProDemandPassword", ""));
		assertEquals(1, prefs().getInt("ProDemandBrand", 0));
	}

	@Test
	public void failedLoginAsksForCredentialsAndCancelCloses() throws Exception {
		// An empty password makes the startup login fail.
		prefs().edit().putString("ProDemandPassword", "").commit();
		open("2");
		// Both the toast and the request for the login screen come from the failed login, so the
		// wait holds until both have happened.
		waitFor(() -> shadowOf(prodemand).peekNextStartedActivityForResult() != null
				&& "Your username and/or password was incorrect.".equals(ShadowToast.getTextOfLatestToast()));
		Intent account = shadowOf(prodemand).getNextStartedActivityForResult().intent;
		assertEquals(ProDemandLoginActivity.class.getName(), account.getComponent().getClassName());
		ProDemandLoginActivity login = Robolectric.buildActivity(ProDemandLoginActivity.class, account).setup().get();
		login.findViewById(R.id.CancelButton).performClick();
		// Delivering the cancelled result makes the details screen finish.
		shadowOf(prodemand).receiveResult(account, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertTrue(prodemand.isFinishing());
	}

	@Test
	public void vehicleWithoutAcesDecodeIsRefused() throws Exception {
		// Vehicle 1 has no decode data, so the screen toasts and never offers the selection
		// dialog.
		open("1");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No information was found for this vehicle.  Did you forget to decode the VIN?", ShadowToast.getTextOfLatestToast());
		assertEquals(null, dialogTitled("Selection"));
	}
}
