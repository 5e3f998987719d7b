/*
 * Uploads an item's image, and optionally a video, to a remote API inside an XML document keyed by
 * the shop's phone number. executeUploadWithProgressDialog posts a non-cancelable "Saving..."
 * dialog to the UI thread and then runs the same background task as executeUpload. The task reads
 * the phone via SQLConnection, builds the XML and posts it with XMLUpload. It then dismisses the
 * dialog and hands the response to the listener from setOnUploadCompleteListener.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.TextView;

import java.net.URL;
import java.sql.ResultSet;

public class UploadHelper
{
	private Activity context;
	private OnUploadCompleteListener listener;
	private Dialog uploadDialog;
	private String data;
	private String id = null;
	private Integer itemType = null;

	public interface OnUploadCompleteListener
	{
		void onUploadComplete(String resultMessage);
	}

	public UploadHelper(Activity context)
	{
		this.context = context;
	}

	public void executeUploadWithProgressDialog(Integer itemType, String id, String photoData, String videoData)
	{
		context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				uploadDialog = new Dialog(context, R.style.AppDialogTheme);
				uploadDialog.setTitle(context.getResources().getString(R.string.app_name));
				uploadDialog.setContentView(R.layout.dialog_download);

				TextView TitleTextView = (TextView)uploadDialog.findViewById(R.id.TitleTextView);
				TitleTextView.setText("Saving...");
				uploadDialog.setCancelable(false);
				uploadDialog.show();
			}
		});
		executeUpload(itemType, id, photoData, videoData);
	}

	public void executeUpload(Integer itemType, String id, String photoData, String videoData)
	{
		ExecuteUploadTask task = new ExecuteUploadTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemType, id, photoData, videoData);
	}

	private class ExecuteUploadTask extends AsyncTask<Object, Void, String>
	{
		Integer itemType;
		String id;
		String imageData;
		String videoData;

		@Override
		protected String doInBackground(Object... params)
		{
			// Stays "" when no phone is found or anything throws, so the listener gets "" in both
			// cases.
			String Result = "";
			try
			{
				// Arguments arrive as Object in the order itemType, id, image, video; a wrong type
				// throws ClassCastException into the catch below.
				itemType = (Integer)params[0];
				id = (String)params[1];
				imageData = (String)params[2];
				videoData = (String)params[3];

				if (id == null)
					id = "";

				SQLConnection conn = new SQLConnection(context);
				ResultSet rs = conn.Fill(context.getResources().getString(R.string.sql_select_shop_phone));
				String shopPhone = "";
				if(rs.next())
					shopPhone = rs.getString("Phone");
				// Keeps digits only: "(555) 010-2000" becomes "5550102000". With no row or no
				// digits it stays "" and the upload is skipped.
				shopPhone = shopPhone.replaceAll("\\D+", "");

				if (!shopPhone.equals(""))
				{
					// Item type 7 carries XML that has to be formatted before upload
					if(itemType.intValue() == 7)
						imageData = Utilities.FormatXML(imageData);

					System.gc();

					StringBuilder xmlBuilder = new StringBuilder();
					xmlBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><root>");
					xmlBuilder.append("<shopphone>" + shopPhone + "</shopphone>");
					xmlBuilder.append("<itemid>" + id + "</itemid>");
					xmlBuilder.append("<type>" + itemType + "</type>");
					xmlBuilder.append("<image>" + imageData + "</image>");
					// Dropping the local references once the text is in the builder lets the large
					// strings be reclaimed by the gc() call below.
					imageData = null;
					if(videoData != null)
					{
						xmlBuilder.append("<video>" + videoData + "</video>");
						videoData = null;
					}
					xmlBuilder.append("<imagetype>JPG</imagetype>");
					xmlBuilder.append("</root>");

					System.gc();

					XMLUpload xmlUpload = new XMLUpload();
					Result = xmlUpload.PerformUpload(new URL("https://api.vendor.example/api/api.aspx?request=imageupload"), xmlBuilder.toString());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return Result;
		}

		@Override
		protected void onPostExecute(String Result)
		{
			// onPostExecute already runs on the UI thread, so runOnUiThread dismisses at once.
			if(uploadDialog != null && context != null)
			{
				context.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						uploadDialog.dismiss();
					}
				});
			}
			if (listener != null)
				listener.onUploadComplete(Result);
		}
	}

	public void setOnUploadCompleteListener(OnUploadCompleteListener listener)
	{
		this.listener = listener;
	}
}
