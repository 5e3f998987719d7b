/*
 * Checks the app's web helpers against the test shop server. Usage logging is checked through the
 * WebServices.usage record, and URL shortening through the WebServices.shortened map. The HTML web
 * preview is checked by running the activity that the helper starts and reading what its WebView
 * was given.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.norvatro.shopmanagement.Barcode.ProductLog;
import com.norvatro.shopserver.WebServices;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebHelpersTest extends ShopTestBase {

	@Test
	public void usageIsLoggedWithTheShopPhone() throws Exception {
		// The three calls below use three different entry points, and the test waits until all
		// three reach the server. Each entry must carry the shop phone prefix. Because contains is
		// used, the order in which the asynchronous requests arrive does not matter.
		new URLExecute(app).MobileAction(15);
		ProductLog.log(app, ProductLog.LOG_ODB2);
		new URLExecute(app).log(ProductLog.LOG_VIDEO);
		waitFor(() -> WebServices.usage.contains("5550102000/15") && WebServices.usage.contains("5550102000/89")
				&& WebServices.usage.contains("5550102000/78"));
	}

	@Test
	public void shortenerStoresTheLongUrlAndAnswersTheShortOne() throws Exception {
		// A one-element array lets the listener lambda write the result, since a lambda can only
		// capture effectively final locals.
		final String[] shortUrl = { null };
		UrlShortener shortener = new UrlShortener(app, UrlShortener.ShortenType.BOLTON);
		shortener.setRequestCompleteListener(result -> shortUrl[0] = result);
		shortener.shortenAsync("https://inspections.example/inspection.aspx?inspectionid=77");
		waitFor(() -> shortUrl[0] != null);
		// Removing the short host prefix leaves the code under which the server stored the long
		// URL.
		String code = shortUrl[0].substring("https://short.vendor.example/".length());
		assertEquals("https://inspections.example/inspection.aspx?inspectionid=77", WebServices.shortened.get(code));

		// This constructor takes no context, and shorten is called directly rather than through
		// the asynchronous listener path.
		assertEquals("an empty answer gives no short URL", "", new UrlShortener(UrlShortener.ShortenType.BOLTON).shorten(""));
	}

	@Test
	public void webPreviewShowsTheHtmlFetchedFromAUrl() throws Exception {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		HttpHelper.LoadWebPreviewWithUrlToHtml(caller, "http://www1.prodemand.com/img/wiring/F150-15/horn.svg");
		// The helper only starts an activity, so the test runs that activity itself from the
		// captured intent.
		Intent started = shadowOf(caller).getNextStartedActivity();
		WebViewActivity preview = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
		waitFor(() -> shadowOf(findWebView(preview)).getLastLoadDataWithBaseURL() != null);
		// The preview must show exactly the text of this local file, trimmed, even though an
		// external-looking URL was passed in.
		assertEquals(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/repairinfo/diagrams/f150-horn.svg")), "UTF-8").trim(),
				shadowOf(findWebView(preview)).getLastLoadDataWithBaseURL().data.trim());
	}

	/**
	 * Assumes the WebView is the first child of the content view; any other layout gives a
	 * ClassCastException.
	 */
	private static WebView findWebView(Activity activity) {
		return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}
}
