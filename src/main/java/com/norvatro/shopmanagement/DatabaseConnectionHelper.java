/*
 * Checks whether the saved database host answers and, if not, offers to find one by probing every
 * address on the local subnet. checkConnection either shows a scan prompt, when the saved IP is
 * still the default, or shows a spinner and runs PingTask on the thread pool. PingTask's answer
 * either goes to complete or to a prompt that can start FindIPTask. FindIPTask probes hosts 1 to
 * 255 on the configured port, saves the first one that answers as the IP and calls
 * Utilities.restart. The two progress dialogs are shared fields touched only from UI-thread
 * callbacks.
 */
package com.norvatro.shopmanagement;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

public class DatabaseConnectionHelper
{
	private SettingsHelper settings;

	private Context context;

	/**
	 * Built once in the constructor and reused for every check; shown before PingTask starts and
	 * dismissed in its onPostExecute.
	 */
	private ProgressDialog checkDialog;

	/**
	 * Stays null until a search begins, because FindIPTask.onPreExecute creates a fresh dialog for
	 * each search.
	 */
	private ProgressDialog searchDialog;

	public enum ConnectionResult
	{
		SUCCESS,
		NEED_SCAN,
		FAIL
	}

	public DatabaseConnectionHelper(Context context)
	{
		this.context = context;
		settings = new SettingsHelper(context);

		checkDialog = new ProgressDialog(context);
		checkDialog.setIndeterminate(true);
		checkDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		checkDialog.setMessage("Connecting");
		checkDialog.setProgressNumberFormat(null);
		checkDialog.setProgressPercentFormat(null);
	}

	public void checkConnection()
	{
		if (settings.isIPAddressDefault())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Cannot Connect To Database");
			builder.setMessage("Please scan your settings code found in:\nReport Pro > Settings > Mobile Config");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					complete(ConnectionResult.NEED_SCAN);
				}
			});
			builder.show();
		}
		else
		{
			checkDialog.show();
			new PingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new View[0]);
		}
	}

	private void complete(ConnectionResult result)
	{
		switch (result)
		{
			case SUCCESS:
				break;
			case NEED_SCAN:
				break;
			case FAIL:
				break;
		}

		return;
	}

	private class PingTask extends AsyncTask<View, Void, String>
	{
		/**
		 * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground finishes; an exception leaves it false, which leads to the search prompt.
		 */
		boolean isOpen = false;

		@Override
		protected String doInBackground(View... views)
		{
			try
			{
				isOpen = new SQLConnection(context).portIsOpen();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// The return value is unused; the outcome travels through isOpen.
			return "";
		}

		protected void onPostExecute(String result)
		{
			checkDialog.dismiss();
			if (isOpen)
				complete(ConnectionResult.SUCCESS);
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Cannot Connect To Database");
				builder.setMessage("Do you want us search for your database host?");
				builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						new FindIPTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});
				builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						complete(ConnectionResult.FAIL);
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	private class FindIPTask extends AsyncTask<String, Integer, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			searchDialog = new ProgressDialog(context);
			searchDialog.setIndeterminate(false);
			searchDialog.setMax(255);
			searchDialog.setMessage("Searching For Database Host");
			searchDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			searchDialog.setProgressNumberFormat(null);
			searchDialog.setProgressPercentFormat(null);
			searchDialog.show();
		}

		/**
		 * Kept as a field so onProgressUpdate can show the address being probed.
		 */
		String subnet = "";

		@Override
		protected String doInBackground(String... strings)
		{
			try
			{
				// A non-numeric port throws here, and the catch then returns "", so settings stay
				// unchanged.
				int port = Integer.valueOf(settings.getPort());

				subnet = Utilities.GetIPAddress(context, true);
				// When no prefix comes back, the scan falls back to the 192.168.1. prefix.
				if (subnet.equals(""))
					subnet = "192.168.1.";

				for (int i = 1; i <= 255; i++)
				{
					String host = subnet + String.valueOf(i);

					publishProgress(i);

					if (Utilities.portIsOpen(host, port, 350))
					{
						// Fills the bar to its maximum before returning, since the loop stops
						// early.
						publishProgress(255);
						return subnet + String.valueOf(i);
					}
				}
			}
			catch (Exception e)
			{
				Log.d("", "");
			}

			return "";
		}

		protected void onPostExecute(String result)
		{
			searchDialog.dismiss();

			// An empty result means no host answered or an error occurred, so the dialog just
			// closes; otherwise the address is saved before the restart call.
			if (!result.equals(""))
			{
				settings.setIPAddress(result);
				Utilities.restart(context);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			// values[0] is the host suffix being probed, which also serves as progress against the
			// maximum of 255.
			searchDialog.setProgress(values[0]);
			searchDialog.setMessage("Searching For Database Host\n" + subnet + values[0]);
		}
	}
}
