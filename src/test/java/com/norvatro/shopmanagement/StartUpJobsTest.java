/*
 * Drives MainActivity, UpdateCheck and AlarmIntentService under Robolectric against the server and
 * database reached through ShopTestBase and ShopServer, and checks what each start-up job shows or
 * stores. Update tests publish a version text file, and in one case a package, on the server's web
 * stub. They then run a check and inspect notifications, dialogs, started activities and the cache
 * directory. Team-chat tests insert a chat row with SQL, run one poll of the alarm service by
 * hand, and read the notification, its intent extras, the stored preferences and the next
 * scheduled alarm.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvatro.shopserver.ShopServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class StartUpJobsTest extends ShopTestBase {

	/**
	 * Looked up from app on each call. Its Robolectric shadow records every posted notification,
	 * and the tests read them back through shadowOf.
	 */
	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Publishes the version followed by a newline as the file's only line. For example, "20" goes
	 * out as the three bytes '2', '0', '\n'. Tests restore "19" in a finally block, a value the
	 * second test shows is not taken as newer.
	 */
	private static void publishVersion(ShopServer server, String version) {
		server.web.publish("download.vendor.example/updates/app-enterprise.txt", (version + "\n").getBytes());
	}

	@Test
	public void licenceServerRefusalShowsTheBlockingDialog() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// Several dialogs can be shown at once, so every shown dialog is checked for an
		// AlertDialog with exactly this message, not just the latest one.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof android.app.AlertDialog
				&& "License not found.. please call support to reactivate.".equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))));
	}

	@Test
	public void newerVersionGivesANotificationWhoseTapStartsTheDownloadInTheOpenApp() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();
		publishVersion(server, "19");
		new UpdateCheck(activity).PerformCheckAndNotify();
		// When no notification is expected there is no condition to wait for, so the test sleeps
		// and then drains the main looper before checking that none was posted.
		Thread.sleep(1000);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue("no newer version, no notification", shadowOf(notifications()).getAllNotifications().isEmpty());

		// A published 20 is taken as newer, so this time a notification must be posted.
		publishVersion(server, "20");
		try {
			new UpdateCheck(activity).PerformCheckAndNotify();
			waitFor(() -> !shadowOf(notifications()).getAllNotifications().isEmpty());
			Notification n = shadowOf(notifications()).getAllNotifications().get(0);
			assertEquals("Press to download a new update.", shadowOf(n).getContentText().toString());
			// The notification's PendingIntent wraps an Intent; the shadow exposes that saved
			// Intent so its target can be checked and the Intent delivered.
			Intent opens = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

			// newIntent hands the tap to the already running activity instead of building a new
			// one, and that is what starts the download dialog.
			main.newIntent(opens);
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && "Downloading Update...".equals(
					String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())));
			// The progress dialog closing marks the end of the download attempt.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			publishVersion(server, "19");
		}
	}

	@Test
	public void versionFileThatIsNotANumberIsNoUpdate() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// An HTML page in place of a number must count as no update for both entry points: the
		// notifying check and the direct one.
		publishVersion(server, "<html><body>Sign in to the network</body></html>");
		try {
			new UpdateCheck(activity).PerformCheckAndNotify();
			new UpdateCheck(activity).PerformCheck();
			// Both checks are given time to finish, and the main looper is idled, before the
			// assertion. The assertion sits after the finally, so it runs once 19 is restored.
			finishBackgroundWork();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		} finally {
			publishVersion(server, "19");
		}
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void downloadedPackageThatIsNotThisAppsSignedBuildIsNotInstalled() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Publishes the build's compiled resource archive as the update package. It is not a
		// signed build of the app, so the download must not lead to an install request.
		server.web.publish("download.vendor.example/updates/app-enterprise.apk", Files.readAllBytes(Paths.get("target/resources.ap_")));
		publishVersion(server, "20");
		try {
			// PerformCheck is called directly, with no notification step, and opens the download
			// dialog itself.
			new UpdateCheck(activity).PerformCheck();
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && "Downloading Update...".equals(
					String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())));
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			publishVersion(server, "19");
		}
		// Drains every activity started so far; none of them may be a package install request.
		for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null; started = shadowOf(activity).getNextStartedActivity()) {
			assertFalse(Intent.ACTION_INSTALL_PACKAGE.equals(started.getAction()));
		}
		// The downloaded file must also be gone from the cache directory afterwards.
		assertFalse(new File(activity.getCacheDir(), "update.apk").exists());
	}

	@Test
	public void newTeamChatMessageNotifiesAndOpensTheChatSlot() throws Exception {
		// The mobile user is employee 2, while the inserted message comes from user 1 with no
		// recipient set.
		prefs().edit().putString("MobileUserEmployeeID", "2").commit();
		try (Connection db = ShopServer.connect();
				PreparedStatement st = db.prepareStatement("INSERT INTO BOT.BOT_TeamChat (SentFromUserID, SentToUserID, MessageText) VALUES (1, NULL, ?)")) {
			st.setString(1, "Bay 3 is free");
			st.executeUpdate();
		}
		// handleIntent runs one poll synchronously on the test thread, so the notification can be
		// read right after it.
		Robolectric.buildIntentService(AlarmIntentService.class, new Intent()).create().handleIntent();

		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("Alex Writer", shadowOf(n).getContentTitle().toString());
		assertEquals("Bay 3 is free", shadowOf(n).getContentText().toString());
		// The tap intent carries FragmentNumber 4; MainActivity takes that extra as the slot to
		// open, as openSlot in the schedule tests also relies on.
		assertEquals(4, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("FragmentNumber", -1));
		// LastTeamChatID moves past 0 to the message's id, and that is what keeps the second poll
		// below from notifying again.
		assertTrue(prefs().getInt("LastTeamChatID", 0) > 0);
		assertNotNull("the poll goes on", shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

		// the same message again gives no second notification
		notifications().cancelAll();
		Robolectric.buildIntentService(AlarmIntentService.class, new Intent()).create().handleIntent();
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void mutedTeamChatIsNotNotified() throws Exception {
		prefs().edit().putString("MobileUserEmployeeID", "2").putBoolean("ShowAlertsTeamChat", false).commit();
		try (Connection db = ShopServer.connect();
				PreparedStatement st = db.prepareStatement("INSERT INTO BOT.BOT_TeamChat (SentFromUserID, SentToUserID, MessageText) VALUES (1, NULL, 'Lunch?')")) {
			st.executeUpdate();
		}
		Robolectric.buildIntentService(AlarmIntentService.class, new Intent()).create().handleIntent();
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		// A muted message is not marked as seen either: LastTeamChatID stays at its default of 0.
		assertEquals(0, prefs().getInt("LastTeamChatID", 0));
	}

	@Test
	public void launcherStartsTheTeamChatPoll() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// Idling the looper lets any work MainActivity posted run before the started-service queue
		// is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AlarmIntentService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void mobileUserIsPickedWhenNoneIsSet() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// With no MobileUserEmployeeID stored, MainActivity starts MobileUserActivity so a user
		// can be picked.
		waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
		Intent prompt = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(MobileUserActivity.class.getName(), prompt.getComponent().getClassName());

		// The picker is built from the captured prompt intent, so it starts with whatever
		// MainActivity put in it.
		MobileUserActivity picker = Robolectric.buildActivity(MobileUserActivity.class, prompt).setup().get();
		ListView employees = (ListView) picker.findViewById(R.id.EmployeeListView);
		waitFor(() -> employees.getAdapter() != null);
		// Row 1 is the employee whose id is 2, as the preference stored after the click shows.
		assertEquals("Pat Mechanic", employees.getAdapter().getItem(1));
		shadowOf(employees).performItemClick(1);
		assertEquals("2", prefs().getString("MobileUserEmployeeID", ""));
		assertTrue(picker.isFinishing());

		// Pausing and resuming makes MainActivity show the newly stored user, so the first drawer
		// row carries the chosen name.
		main.pause().resume();
		ListView drawer = (ListView) main.get().findViewById(R.id.DrawerListView);
		View row = drawer.getAdapter().getView(0, null, drawer);
		assertEquals("Pat Mechanic", ((TextView) row.findViewById(R.id.DrawerItemTextView)).getText().toString());
		assertFalse(prefs().getString("MobileUserEmployeeName", "").isEmpty());
	}
}
