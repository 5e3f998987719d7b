/*
 * Checks record locks against the server. The device's ANDROID_ID and the employee name are set in
 * prefs before the lock object is built, and a stored lock reads "name-device". Changing the name
 * in prefs makes the same lock count as another user's. add and delete run in the background, so
 * each check polls getLock, which returns "" when no lock exists.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;

public class RecordLockTest extends ShopTestBase {
	private RecordLock lock;

	@Before
	public void signIn() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "tablet7");
		prefs().edit().putString("MobileUserEmployeeName", "Pat Mechanic").commit();
		lock = new RecordLock(app);
	}

	@Test
	public void takeReadAndFreeALock() throws Exception {
		String last = scalar("SELECT MAX(SESSION_ID) FROM INFORMATION_SCHEMA.SESSIONS"); // sessions that others opened before may close any time
		lock.add("101");
		waitFor(() -> !lock.getLock("101").equals(""));
		assertEquals("Pat Mechanic-tablet7", lock.getLock("101"));
		assertFalse(lock.isLockedByAnotherUser("101"));

		prefs().edit().putString("MobileUserEmployeeName", "Alex Writer").commit();
		assertTrue(lock.isLockedByAnotherUser("101"));

		lock.delete("101");
		waitFor(() -> lock.getLock("101").equals(""));
		assertFalse(lock.isLockedByAnotherUser("101"));
		// the lock checks closed their connections
		waitFor(() -> "1".equals(scalar("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID > " + last))); // this query's own
	}

	/**
	 * The name contains an apostrophe, so the SQL text built for add and delete carries a quote
	 * character. Only locks held under the current name on this device are freed; the other name's
	 * lock survives.
	 */
	@Test
	public void deleteAllDeviceLocksFreesOnlyThisUsersLocks() throws Exception {
		prefs().edit().putString("MobileUserEmployeeName", "Pat O'Neil").commit();
		lock.add("201");
		lock.add("202");
		waitFor(() -> !lock.getLock("201").equals("") && !lock.getLock("202").equals(""));
		prefs().edit().putString("MobileUserEmployeeName", "Alex Writer").commit();
		lock.add("203");
		waitFor(() -> !lock.getLock("203").equals(""));

		prefs().edit().putString("MobileUserEmployeeName", "Pat O'Neil").commit();
		lock.deleteAllDeviceLocks();
		waitFor(() -> lock.getLock("201").equals("") && lock.getLock("202").equals(""));
		assertEquals("Alex Writer-tablet7", lock.getLock("203"));
	}
}
