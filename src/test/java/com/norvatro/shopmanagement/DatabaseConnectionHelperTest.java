/*
 * Tests DatabaseConnectionHelper.checkConnection. With the default host no "Cannot Connect To
 * Database" dialog is left. With an unreachable host saved under "IpAddress", the dialog appears.
 * Accepting it searches the subnet of the device's Wi-Fi address, stores the host that answers and
 * exits the process so the app restarts. That exit is intercepted with a temporary
 * SecurityManager.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

public class DatabaseConnectionHelperTest extends ShopTestBase {

	@Test
	public void reachableHostAsksNothing() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new DatabaseConnectionHelper(activity).checkConnection();
		// Waits for the latest dialog to close, which marks the end of the check.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(dialogTitled("Cannot Connect To Database"));
	}

	/** An unreachable host, and the search answered: the subnet of the device's (loopback) Wi-Fi address is searched. */
	@Test
	public void unreachableHostIsFoundBySearchingTheSubnet() throws Exception {
		prefs().edit().putString("IpAddress", "127.0.0.2").commit();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.5"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		new DatabaseConnectionHelper(activity).checkConnection();
		waitFor(() -> dialogTitled("Cannot Connect To Database") != null);
		SecurityManager before = System.getSecurityManager();
		// Turns System.exit into a SecurityException so the restart ends the test instead of the
		// JVM; every other permission check is allowed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("restart");
			}
		});
		try {
			dialogTitled("Cannot Connect To Database").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> prefs().getString("IpAddress", "").equals("127.0.0.1"));
			// Reached only if the preference changed without the exit being attempted.
			fail("the app restarts when the host is found");
		} catch (SecurityException restart) {
			assertEquals("127.0.0.1", prefs().getString("IpAddress", ""));
		} finally {
			// Restores the previous manager so later tests can exit and check permissions
			// normally.
			System.setSecurityManager(before);
		}
	}
}
