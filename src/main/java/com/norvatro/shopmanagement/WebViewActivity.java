/*
 * Shows web content full screen in a WebView with JavaScript and zoom on, taking the first extra
 * present among URL, html and urlToHtml. For urlToHtml the markup is fetched on the thread pool
 * through HttpHelper.HttpGet and rendered with that address as base URL, so relative links and
 * images resolve.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		// a plain WebViewClient keeps followed links inside this view
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("URL")) {
			webView.loadUrl(extras.getString("URL"));
		} else if (extras.containsKey("html")) {
			webView.loadDataWithBaseURL(null, extras.getString("html"), "text/html", "UTF-8", null);
		} else if (extras.containsKey("urlToHtml")) {
			new LoadHtmlTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, extras.getString("urlToHtml"));
		}
	}

	private class LoadHtmlTask extends AsyncTask<String, Void, String> {
		private String url;

		@Override
		protected String doInBackground(String... params) {
			// kept for onPostExecute, which passes it as the base URL
			url = params[0];
			return HttpHelper.HttpGet(url, "");
		}

		@Override
		protected void onPostExecute(String html) {
			webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
		}
	}
}
