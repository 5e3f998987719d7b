/*
 * Uploads one repair order and reports a link to the result. performUpload shows a progress dialog
 * and starts UploadTask on the thread pool. The task recalculates the order, reads one header row
 * and all detail rows, and builds a JSON array of the header object followed by an array of detail
 * objects. It posts that array to the API and forms a link from the response. onPostExecute closes
 * the dialog and passes the link, or "" on any failure, to the listener if one is set.
 */
package com.norvatro.shopmanagement;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderUpload {
	private Context context;
	private OnOrderUploadCompleteListener listener;
	private String repairOrderID;
	/**
	 * A new dialog is created for each upload and dismissed in onPostExecute.
	 */
	private Dialog uploadDialog;

	public OrderUpload(Context context, String repairOrderID) {
		this.context = context;
		this.repairOrderID = repairOrderID;
	}

	public void performUpload() {
		uploadDialog = new Dialog(this.context, R.style.AppDialogTheme);
		uploadDialog.setTitle(context.getResources().getString(R.string.app_name));
		uploadDialog.setContentView(R.layout.dialog_download);
		TextView TitleTextView = (TextView) uploadDialog.findViewById(R.id.TitleTextView);
		TitleTextView.setText("Generating Work Order..");
		// Cancelling the dialog only closes it. The task keeps running and still calls the
		// listener.
		uploadDialog.setCancelable(true);
		uploadDialog.show();
		UploadTask ft = new UploadTask();
		// The thread pool executor lets this task run in parallel with other AsyncTasks instead of
		// queueing behind them.
		ft.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void setOrderUploadCompleteListener(OnOrderUploadCompleteListener onOrderUploadCompleteListener) {
		listener = onOrderUploadCompleteListener;
	}

	// builds the order JSON, posts it and reports the resulting link
	private class UploadTask extends AsyncTask<String, Void, Void> {
		/**
		 * This stays "" unless the post returns a non-empty response, so the listener receives ""
		 * on any failure.
		 */
		String url = "";

		@Override
		protected Void doInBackground(String... path) {
			try {
				String shopPhone = Utilities.GetShopPhone(context);
				
				JSONObject orderJSONObject = new JSONObject();
				JSONArray mainJSONArray = new JSONArray();
				
				// SHOP INFO:
				orderJSONObject.put("shopphone", shopPhone);
				orderJSONObject.put("ordertypeid", 1);
				
				// HEADER INFO:
				
				SQLConnection sqlc = new SQLConnection(context);
				String q = context.getString(R.string.sql_update_repairorder_calculations);
				q = String.format(q, repairOrderID);
				// The recalculation update runs before the header query reads the order.
				sqlc.Execute(q);
				
				q = context.getString(R.string.sql_select_order_header_upload);
				q = String.format(q, repairOrderID);
				ResultSet rs = sqlc.Fill(q);
				// Only the first header row is used. Null columns are skipped, and keys are
				// lower-cased, so RepairOrderID becomes "repairorderid".
				if (rs.next()) {
					ResultSetMetaData rsMetaData = rs.getMetaData();
					int numberOfColumns = rsMetaData.getColumnCount();

					for (int i = 1; i < numberOfColumns + 1; i++) {
						String columnName = rsMetaData.getColumnName(i);
						if (rs.getString(columnName) != null && rs.getString(columnName) != "") {
							orderJSONObject.put(columnName.toLowerCase(), rs.getString(columnName));
						}
					}
				}
				
				// The finished body has the shape [ {header}, [ {detail}, ... ] ]. The header is
				// at index 0 and the details array at index 1.
				mainJSONArray.put(orderJSONObject);

				// DETAIL INFO:
				JSONArray detailsJSONArray = new JSONArray();
				
				q = context.getString(R.string.sql_select_order_detail_upload);
				q = String.format(q, repairOrderID);
				rs = sqlc.Fill(q);
				ResultSetMetaData rsMetaData = rs.getMetaData();
				int numberOfColumns = rsMetaData.getColumnCount();
				while (rs.next()) {
					JSONObject detailJSONObject = new JSONObject();
					for (int i = 1; i < numberOfColumns + 1; i++) {
						String columnName = rsMetaData.getColumnName(i);
						if (rs.getString(columnName) != null && rs.getString(columnName) != "") {
							// Detail values go through stripNonAscii; header values are sent
							// unchanged.
							detailJSONObject.put(columnName.toLowerCase(), Utilities.stripNonAscii(rs.getString(columnName)));
						}
					}
					detailsJSONArray.put(detailJSONObject);
				}
				
				mainJSONArray.put(detailsJSONArray);

				mainJSONArray.toString();

				String body = mainJSONArray.toString();
				HttpHelper httpHelper = new HttpHelper(context);
				String apiUrl = String.format("https://api.example/api/api.aspx?shopphone=%1$s&request=orderupload", shopPhone);
				String response = httpHelper.httpPost(apiUrl, body, "");
				if (!response.equals("")) {
					this.url = "https://portal.example/order.aspx?id=" + response;
				}
			} catch (Exception e) {
				// Any exception, whether from the database, the JSON building or the post, ends up
				// here. url keeps whatever it held, usually "".
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Runs on the UI thread after the background work: the dialog is dismissed first, then
			// the listener is called if it is not null.
			uploadDialog.dismiss();
			if (listener != null) {
				listener.onOrderUploadComplete(this.url);
			}
		}
	}

	public interface OnOrderUploadCompleteListener {
		public void onOrderUploadComplete(String url);
	}
	
}
