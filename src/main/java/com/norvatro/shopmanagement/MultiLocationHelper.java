/*
 * Fetches either a vehicle's history or its recommendations from the shop's other locations. The
 * fetch runs on the thread pool, and the resulting HTML goes to the matching listener on the main
 * thread. Each request first asks, using the shop's phone number, whether the shop has several
 * locations, and returns "" unless the answer is True. Listeners are read only when the result
 * arrives, so one set after the request started still gets it.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.os.AsyncTask;

/** A vehicle's history and recommendations at the shop's other locations, as HTML ("" when there is none). */
public class MultiLocationHelper {

	public interface OnHistoryCompleteListener {
		void onHistoryComplete(String html);
	}

	public interface OnRecommendationsCompleteListener {
		void onRecommendationsComplete(String html);
	}

	private final Context context;
	private OnHistoryCompleteListener historyListener;
	private OnRecommendationsCompleteListener recommendationsListener;

	public MultiLocationHelper(Context context) {
		this.context = context;
	}

	public void setHistoryCompleteListener(OnHistoryCompleteListener listener) {
		historyListener = listener;
	}

	public void setRecommendationsCompleteListener(OnRecommendationsCompleteListener listener) {
		recommendationsListener = listener;
	}

	public void getHistory(String vin) {
		// The thread pool lets a history request and a recommendations request run at the same
		// time instead of queuing on the serial executor.
		new OtherLocationsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vin);
	}

	public void getRecommendations(String vin) {
		new OtherLocationsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vin);
	}

	private class OtherLocationsTask extends AsyncTask<String, Void, String> {
		private final boolean history;

		OtherLocationsTask(boolean history) {
			this.history = history;
		}

		@Override
		protected String doInBackground(String... vin) {
			String phone = Utilities.GetShopPhone(context);
			// The reply is trimmed and compared ignoring case, so "true" with a trailing newline
			// counts. Any other reply gives "".
			if (!HttpHelper.HttpGet(String.format(Constants.URL_ISMULTILOCATION, phone), "").trim().equalsIgnoreCase("True")) return "";
			String url = history ? Constants.URL_GETMULTILOCATION_HISTORY : Constants.URL_GETMULTILOCATION_RECS;
			// The VIN is URL-encoded before it goes into the address, next to the phone number.
			return HttpHelper.HttpGet(String.format(url, phone, HttpHelper.UrlEncode(vin[0])), "");
		}

		@Override
		protected void onPostExecute(String html) {
			// Only the listener matching the task's kind is called. If that listener is null, the
			// result is dropped.
			if (history && historyListener != null) historyListener.onHistoryComplete(html);
			if (!history && recommendationsListener != null) recommendationsListener.onRecommendationsComplete(html);
		}
	}
}
