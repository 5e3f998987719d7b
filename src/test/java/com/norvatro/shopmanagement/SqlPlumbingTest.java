/*
 * Exercises the app's three SQL paths against seeded tables: TcpSqlConnection's JSON socket calls,
 * SQLConnection's synchronous fill, and SQLHelper's background fill with a completion listener. A
 * failing query yields null on each path; a failing change never reaches the listener.
 */
package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import net.casper.data.model.CDataRowSet;

import org.json.JSONArray;
import org.junit.Test;

public class SqlPlumbingTest extends ShopTestBase {

	@Test
	public void sqlThroughTheJsonSocket() throws Exception {
		TcpSqlConnection tcp = new TcpSqlConnection(app);
		// TOP and the NOLOCK hint are SQL Server syntax the server accepts. Rows come back as JSON
		// objects keyed by column name.
		JSONArray rows = tcp.fillSql("SELECT TOP 2 LocationID, Description FROM SM.Location WITH (NOLOCK) ORDER BY LocationID");
		assertEquals(2, rows.length());
		assertEquals("Harbor Road", rows.getJSONObject(1).getString("Description"));
		assertEquals("Main Street", tcp.scalar("SELECT Description FROM SM.Location WHERE LocationID = 1"));
		// With no matching row, scalar returns null, not an empty string.
		assertNull(tcp.scalar("SELECT Description FROM SM.Location WHERE LocationID = 99"));

		// Location 9 holds no other employee, so fillList returns only this row's ID.
		tcp.executeSql("INSERT INTO SM.Employee (EmployeeID, EmployeeName, LocationID) VALUES (40, 'Jo Tcp', 9)", false);
		assertEquals(Arrays.asList("40"), tcp.fillList("SELECT EmployeeID FROM SM.Employee WHERE LocationID = 9"));
		assertTrue(tcp.tableExists("BOT.dbo.SharedSettings"));
	}

	@Test
	public void failingStatementIsHandledAsTheAppHandlesIt() throws Exception {
		assertNull(new SQLConnection(app).Fill("SELECT Phone FROM SM.NoSuchTable"));
		assertNull(new SQLConnection(app).fill("SELECT Phone FROM SM.NoSuchTable"));

		final AtomicBoolean called = new AtomicBoolean();
		final CDataRowSet[] answer = { null };
		SQLHelper helper = new SQLHelper(app);
		helper.setQueryCompleteListener(new SQLHelper.OnQueryCompleteListener() {
			@Override
			public void onQueryComplete(CDataRowSet result) {
				answer[0] = result;
				called.set(true);
			}
		});
		helper.fill("SELECT Phone FROM SM.NoSuchTable");
		waitFor(called::get);
		assertNull(answer[0]);

		// a failed change is not reported as done
		called.set(false);
		helper.execute("UPDATE SM.NoSuchTable SET Phone = '1'");
		// Drains the task pool and idles the looper, so a late callback would have arrived before
		// the next check.
		finishBackgroundWork();
		assertFalse(called.get());
	}

	@Test
	public void locationIdIsFilledFromTheSettings() throws Exception {
		// Location 2 in prefs narrows the technician query's result to one row.
		prefs().edit().putString("LocationID", "2").commit();
		CDataRowSet rows = new SQLConnection(app).fill(app.getString(R.string.sql_select_technicians));
		assertEquals(1, rows.size());
		rows.next();
		assertEquals("Sam Harbor", rows.getString("Technician"));
		assertEquals(Integer.valueOf(3), rows.getInt("TechnicianID"));
	}
}
