/*
 * Checks a remote text file for a version number newer than Constants.CURRENT_VERSION, either
 * every three hours or on demand. The constructor schedules runnable on a Handler, which runs
 * CheckUpdateVersionAndNotify and reposts itself. That path only posts a notification that opens
 * MainActivity. PerformCheck runs CheckUpdateVersion instead, which on a newer number starts
 * DownloadUpdate: it saves the APK behind a progress dialog, checks it with
 * matchesInstalledPackage, then launches the system installer. The stored activity supplies every
 * context, and the DownloadDialog field is shared across the download task's callbacks.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateCheck extends Activity
{
	private Handler handler;
	private Activity activity;
	/**
	 * 1000 ms × 60 × 60 × 3 = 10,800,000 ms, three hours, well inside int range.
	 */
	private static final int UPDATE_INTERVAL = (1000 * 60 * 60 * 3);	// Every 3 hours
	private ProgressDialog DownloadDialog;

	/**
	 * No check runs at construction; the first one fires one interval later. Handler() binds to
	 * the constructing thread's Looper, so this must be built on a thread that has one, such as
	 * the main thread.
	 */
	public UpdateCheck(Activity activity)
	{
		this.activity = activity;
		handler = new Handler();
		handler.postDelayed(runnable, UPDATE_INTERVAL);
	}

	/**
	 * Field initializers run before the constructor body, so runnable is already set when the
	 * constructor posts it. Reposting after each check keeps the cycle going for as long as the
	 * Looper runs.
	 */
	private Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			PerformCheckAndNotify();
			handler.postDelayed(this, UPDATE_INTERVAL);
		}
	};

	/**
	 * Unlike the scheduled path, a newer version found here starts the download and installer
	 * directly. The two empty strings are ignored by doInBackground.
	 */
	public void PerformCheck()
	{
		CheckUpdateVersion task = new CheckUpdateVersion();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
	}

	public void PerformCheckAndNotify()
	{
		CheckUpdateVersionAndNotify task = new CheckUpdateVersionAndNotify();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
	}

	public class CheckUpdateVersion extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String VersionCheck = String.valueOf(Constants.CURRENT_VERSION);
			try
			{
				URL url = new URL("http://download.vendor.example/updates/app-enterprise.txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				// Only the first line is read; an empty file gives null, which onPostExecute
				// rejects.
				VersionCheck = in.readLine();
				in.close();
			}
			catch (IOException ioe)
			{
				// Ignore any connection issues, just won't check for update if can't connect
			}

			return VersionCheck;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result)
		{
			// One to nine digits keeps parseInt below 2^31, so it cannot overflow. Example: " 42 "
			// trims to 42 and, with CURRENT_VERSION 41, starts the download; "4.2" or "v42" fails
			// the pattern and nothing happens.
			if (result != null && result.trim().matches("\\d{1,9}") && Integer.parseInt(result.trim()) > Constants.CURRENT_VERSION)
				StartDownload();
		}
	}

	private void StartDownload()
	{
		DownloadUpdate dlTask = new DownloadUpdate();
		dlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returns true only if the archive parses, carries this app's package name, and its set of
	 * signing certificates equals the installed app's set; comparing sets ignores order. Throws if
	 * this package's own info cannot be found.
	 */
	@SuppressWarnings("deprecation")
	private boolean matchesInstalledPackage(String apkPath) throws PackageManager.NameNotFoundException
	{
		PackageManager pm = activity.getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null || !activity.getPackageName().equals(archiveInfo.packageName))
			return false;
		PackageInfo installedInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
		// Rejecting an empty archive set stops an unsigned archive from matching an installed app
		// that also reports no signatures.
		if (installedInfo.signatures == null || archiveInfo.signatures.length == 0)
			return false;
		return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)).equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
	}

	public class DownloadUpdate extends AsyncTask<String, Integer, String>
	{
		/**
		 * Counts back-key events while the non-cancelable dialog is up; at 10 the dialog closes
		 * but the download keeps running. Both the down and the up event of one press reach the
		 * listener, so about five presses suffice.
		 */
		private int backPressCount = 0;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			DownloadDialog = new ProgressDialog(activity);
			DownloadDialog.setIndeterminate(true);
			DownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			DownloadDialog.setTitle("Mobile Manager Pro");
			DownloadDialog.setMessage("Downloading Update...");
			DownloadDialog.setProgressNumberFormat(null);
			DownloadDialog.setCancelable(false);
			DownloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						backPressCount += 1;
						if (backPressCount >= 10)
							DownloadDialog.dismiss();
					}
					return false;
				}
			});
			DownloadDialog.show();
		}

		@Override
		protected String doInBackground(String... files)
		{
			try
			{
				// from N on the installer reads it through the FileProvider, so it stays in the app's own storage where no other app can replace it
				String localFilename = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? activity.getCacheDir() : Environment.getExternalStorageDirectory()).getAbsolutePath() + "/update.apk";
				URL url = new URL("http://download.vendor.example/updates/app-enterprise.apk");
				// This connection only supplies the content length; the bytes come from a separate
				// request opened by url.openStream().
				HttpURLConnection httpUrlConnection = HttpHelper.getConnection(url);
				httpUrlConnection.connect();
				// getContentLength gives -1 when the server sends no length; then no progress is
				// published and the bar stays indeterminate.
				int fileLength = httpUrlConnection.getContentLength();
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(localFilename);
				byte[] data = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1)
				{
					total += count;
					if (fileLength > 0)
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

				File apkFile = new File(localFilename);
				// The archive is checked only after it is fully written; a mismatch deletes it and
				// skips the installer.
				if (!matchesInstalledPackage(localFilename))
				{
					apkFile.delete();
					return null;
				}
				Uri apkUri;
				Intent intent;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					// The authority must match a FileProvider declared for this app, or
					// getUriForFile throws and the catch below logs it.
					apkUri = FileProvider.getUriForFile(activity, "com.norvatro.shopmanagement.provider", apkFile);
					intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
					intent.setData(apkUri);
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				else
				{
					apkUri = Uri.fromFile(apkFile);
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}

				activity.startActivity(intent);
			}
			catch (Exception e)
			{
				// Network, file and package lookup failures all land here and are only logged;
				// onPostExecute still runs and closes the dialog.
				Log.w("", e.getMessage());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			super.onProgressUpdate(progress);
			// Called only when the length is known; the first update turns the spinner into a
			// 0–100 bar.
			if (DownloadDialog != null)
			{
				DownloadDialog.setIndeterminate(false);
				DownloadDialog.setMax(100);
				DownloadDialog.setProgress(progress[0]);
			}
		}

		@Override
		protected void onPostExecute(String unused)
		{
			if (DownloadDialog != null)
				DownloadDialog.dismiss();
		}
	}

	/**
	 * Fetches and validates the version exactly as CheckUpdateVersion does, but only posts a
	 * notification instead of downloading.
	 */
	public class CheckUpdateVersionAndNotify extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String VersionCheck = String.valueOf(Constants.CURRENT_VERSION);
			try
			{
				URL url = new URL("http://download.vendor.example/updates/app-enterprise.txt");
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				VersionCheck = in.readLine();
				in.close();
			}
			catch (IOException ioe)
			{
				// Ignore any connection issues, just won't check for update if can't connect
			}

			return VersionCheck;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result)
		{
			if (result != null && result.trim().matches("\\d{1,9}") && Integer.parseInt(result.trim()) > Constants.CURRENT_VERSION)
			{
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle("Mobile Manager Pro")
						.setContentText("Press to download a new update.");

				Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				mBuilder.setSound(soundUri);

				// Tapping the notification just opens MainActivity; it does not start the
				// download.
				Intent resultIntent = new Intent(activity, MainActivity.class);

				PendingIntent resultPendingIntent =
						PendingIntent.getActivity(
								activity,
								0,
								resultIntent,
								PendingIntent.FLAG_UPDATE_CURRENT
						);


				mBuilder.setContentIntent(resultPendingIntent);

				NotificationManager mNotificationManager =
						(NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

				// The fixed id 0 makes each new notice replace the previous one instead of
				// stacking.
				mNotificationManager.notify((0), mBuilder.build());
			}
		}
	}
}
