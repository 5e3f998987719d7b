/*
 * On a pool thread, reads the shop phone and history rows from the database and posts the rows as
 * a JSON array tagged with the phone. It then fetches query text from a web endpoint, runs that
 * text against the database and posts the first row's KPI value. Any exception prints a stack
 * trace and ends the run; nothing is reported back to the UI.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.os.AsyncTask;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryExport
{
	private Context context;

	public HistoryExport(Context context)
	{
		this.context = context;
	}

	public void exportAsync()
	{
		new ExecuteAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class ExecuteAsyncTask extends AsyncTask<String, Void, String>
	{
		protected String doInBackground(String... params)
		{
			SQLConnection SQLConn = new SQLConnection(context);
			try
			{
				ResultSet rsPhone = SQLConn.Fill(context.getString(R.string.sql_select_shop_phone));
				String phone = "";
				// Only the first row's phone column is used, passed through
				// Utilities.stripNonNumeric; with no row the phone stays empty.
				if (rsPhone.next())
					phone = Utilities.stripNonNumeric(rsPhone.getString("phone"));

				ResultSet rsHistory = SQLConn.Fill(context.getString(R.string.sql_select_history_export));
				if (rsHistory != null)
				{
					JSONArray jArray = new JSONArray();

					ResultSetMetaData metadata = rsHistory.getMetaData();
					int numberOfColumns = metadata.getColumnCount();
					while (rsHistory.next())
					{
						JSONObject rowData = new JSONObject();
						// JDBC columns are numbered from 1, so i runs from 1 to the column count;
						// a three-column result gives three name-to-string entries in each object.
						for (int i = 1; i < numberOfColumns + 1; i++)
							rowData.put(metadata.getColumnName(i), rsHistory.getString(i));
						jArray.put(rowData);
					}


					// The history post is skipped when there is no phone or no rows.
					if (!phone.equals("") && jArray.length() > 0)
					{
						String json = jArray.toString();
						new HttpHelper(context).post(String.format("https://shop-api.example/api/history.aspx?phone=%1$s", phone), json);
					}
				}

				HttpHelper http = new HttpHelper(context);
				// This runs even when the phone is empty, and the response body is then used as
				// SQL text for Fill.
				String kpiQueryURL = HttpHelper.HttpGet(String.format("https://shop-api.example/api/api.aspx?request=kpiquery&phone=%1$s", phone), "");
				if (!kpiQueryURL.equals(""))
				{
					ResultSet rsKpiQuery = SQLConn.Fill(kpiQueryURL);
					String kpiQuery = "";
					// Only the KPI column of the first row is read; with no row the query stays
					// empty and nothing is posted.
					if (rsKpiQuery.next())
						kpiQuery = rsKpiQuery.getString("KPI");

					if (!kpiQuery.equals(""))
					{
						String url = String.format("https://shop-api.example/api/api.aspx?request=kpihistory&phone=%1$s", phone);
						http.post(url, kpiQuery);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return "";
		}

		protected void onPostExecute(String result)
		{

		}
	}
}
