/*
 * Opens jTDS JDBC connections to a SQL Server database, whose host and port come from the stored
 * settings, and runs queries and statements with 1-based positional parameters. Most entry points
 * first pass the SQL through Utilities.insertLocationID. Fill keeps its connection in a field so
 * the returned ResultSet stays readable until CloseConnection; every other method opens and closes
 * its own connection. Failures are logged or swallowed, and each method returns a null, false or
 * default value instead of throwing.
 */
package com.norvatro.shopmanagement;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import net.casper.data.model.CDataCacheDBAdapter;
import net.casper.data.model.CDataRowSet;

public class SQLConnection extends Application {
	final String User = "dbuser";
	final String Password = "YOUR_DB_PASSWORD";
	final String Database = "Tracs";
	final String Instance = "TRACSSE";
	/**
	 * Only Fill keeps a connection here; each new Fill closes the previous one, so an instance
	 * holds at most one open connection.
	 */
	Connection conn = null;
	Context context = null;

	public SQLConnection(Context Context) {
		context = Context;
	}

	private String ConnectionString() {
		SharedPreferences sp = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		String IpAddress = sp.getString("IpAddress", "192.168.1.0");
		String Port = sp.getString("Port", "1433");
		String result = "";
		
		// The stored value DEMO is a marker that switches to a fixed demo server and credentials
		// instead of the configured host.
		if (IpAddress.equals("DEMO")) {
			 result = "jdbc:jtds:sqlserver://203.0.113.10:49544/ShopMgtDemo;"
					+ "encrypt=false;user=SMUser;password=YOUR_DEMO_DB_PASSWORD;instance=DEMOINSTANCE;";
		}
		else {
				result = "jdbc:jtds:sqlserver://" + IpAddress + ":" + Port + "/" + Database + ";"
						+ "encrypt=false;user=" + User + ";password=" + Password + ";instance=" + Instance + ";";
		}
		return result;
	}
	
	public ResultSet Fill(String SQL, Object... values) {
		String SQLCommand=SQL;
		ResultSet rs = null;
		SQLCommand=Utilities.insertLocationID(context, SQLCommand);

		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			// Closing the earlier connection invalidates any ResultSet a previous Fill returned,
			// so results must be read before calling again.
			CloseConnection();
			conn = DriverManager.getConnection(ConnectionString(), User, Password);
			PreparedStatement stmt = conn.prepareStatement(SQLCommand);
			// JDBC parameters are 1-based, so values[0] binds to the first placeholder.
			for (int i = 0; i < values.length; i++) stmt.setObject(i + 1, values[i]);
			rs = stmt.executeQuery();

		} catch (Exception ex1) {
			// Returns null on any failure, so callers that call next() on the result will throw.
			Log.e("sql fill", ex1.getMessage()+ "/r/n" + SQLCommand);
		}
		return rs;

	}

	/**
	 * Returns true only when the statement ran without an exception; the connection is closed
	 * either way.
	 */
	public boolean Execute(String SQL, Object... values) {

		try {
			SQL=Utilities.insertLocationID(context, SQL);
			Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			try (Connection conn = DriverManager.getConnection(ConnectionString(), User, Password)) {
				PreparedStatement st = conn.prepareStatement(SQL);
				for (int i = 0; i < values.length; i++) st.setObject(i + 1, values[i]);
				st.execute();
			}
			return true;
		} catch (Exception ex1) {
			Log.e("sql execute", ex1.getMessage()+ "/r/n" + SQL);
		}
		return false;
	}
	public void ExecuteAsync(String sql, Object... values) {
			// values is set before starting, because the task reads it from its own field, not
			// from the parameters.
			ExecuteAsyncTask task = new ExecuteAsyncTask();
			task.values = values;
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,  new String[] {sql,""});	
	}
	public void ExecuteAsyncDelayed(String sql) {
		// Plain execute uses the default serial executor, so these writes run one after another in
		// submission order, not in parallel.
		new ExecuteAsyncTask().execute(new String[] {sql,""});	
}
    /**
     * Fire-and-forget: exceptions are swallowed and onPostExecute does nothing, so callers never
     * learn the outcome.
     */
    private class ExecuteAsyncTask extends AsyncTask<String, Void, String> {
        Object[] values = {};

        @Override
        protected String doInBackground(String... params) {
           String sql=params[0];
        String SQL=Utilities.insertLocationID(context, sql);
         try {

        			Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
        			try (Connection conn = DriverManager.getConnection(ConnectionString(), User, Password)) {

        				PreparedStatement st = conn.prepareStatement(SQL);
        				for (int i = 0; i < values.length; i++) st.setObject(i + 1, values[i]);
        				st.execute();
        			}
        		} catch (Exception ex1) {}
        	return "";
         

        }

        @Override
        protected void onPostExecute(String result) {
         }

    }
	/**
	 * True when a one-row select from the table succeeds, even if the table is empty; any
	 * exception gives false. The name is joined into the SQL as given.
	 */
	public boolean TableExists(String TableName) {
		boolean result = false;
		try {

			String sql = "SELECT TOP 1 * FROM  " + TableName;
			Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			try (Connection conn = DriverManager.getConnection(ConnectionString(), User, Password)) {
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				result = true;
			}

		} catch (Exception ex1) {
			Log.d("", "");
		}
		return result;
	}

	/**
	 * The caller's flag is the fallback: a failed query returns it unchanged, so passing true
	 * always yields true.
	 */
	public boolean TableExists(String TableName, boolean result) {

		try {

			String sql = "SELECT TOP 1 * FROM  " + TableName;
			Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			try (Connection conn = DriverManager.getConnection(ConnectionString(), User, Password)) {
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				result = true;
			}

		} catch (Exception ex1) {
			Log.d("", "");
		}
		return result;
	}
	public int GetVersion() {
		  // The version falls back to 1 when the table has no rows or the query fails.
		  int result=1;
	        try
	        {
	        	String SQL = "SELECT TOP 1 VersionNumber FROM SM.BOT_DbVersion";
	    	    Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
	    	    try (Connection conn = DriverManager.getConnection(ConnectionString(), User, Password)) {
		        	ResultSet rs = null;
		           	Statement stmt = conn.createStatement();
		            rs = stmt.executeQuery(SQL);
		            if (rs.next())
		    	    {
		        	 result = rs.getInt("VersionNumber");
		    	    }
	    	    }
	        	 
	        	}catch (Exception ex1)
	        	{
	        	result=1;	
	        	}
		  
		return result;
	}
	public CDataRowSet fill(String SQL, Object... values) {
		CDataRowSet results = null;
		String SQLCommand=SQL;
		SQLCommand=Utilities.insertLocationID(context, SQLCommand);
		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
			try (Connection conn = DriverManager.getConnection(ConnectionString(), User, Password)) {
				conn.setAutoCommit(true);
				PreparedStatement stmt = conn.prepareStatement(SQLCommand);
				for (int i = 0; i < values.length; i++) stmt.setObject(i + 1, values[i]);
				ResultSet rs = stmt.executeQuery();
				// The rows are copied into an in-memory row set, so the result stays usable after
				// the connection closes; it is null on failure.
				CDataCacheDBAdapter adapter = CDataCacheDBAdapter.loadData(rs, null, (String[]) null, new HashMap());
				results = adapter.getAll();
			}
		} catch (Exception ex1) {
			Log.e("sql fill", ex1.getMessage() + "/r/n" + SQLCommand);
			
		}
		return results;

	}
	public boolean portIsOpen() {

		SharedPreferences sp = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		String IpAddress = sp.getString("IpAddress", "192.168.1.0");
		String Port = sp.getString("Port", "1433");
		try {
			Log.d("", IpAddress + ":" + Port);
			Socket s = new Socket();
			// Waits at most 5000 ms for the connection; a non-numeric stored port also ends in
			// false.
			s.connect(new InetSocketAddress(IpAddress, Integer.valueOf(Port)), 5000);
			s.close();
		} catch (Exception ex) {
			Log.d("", ex.getMessage());
			return false;
		}

		return true;
	}
	public void CloseConnection() {
		try {
			if (conn != null) conn.close();
		} catch (Exception ex) {
			Log.d("sql close", String.valueOf(ex.getMessage()));
		}
	}

	public ArrayList<KeyValue> fillKeyValueList(String SQL) {
	 	String SQLCommand=SQL; 
		ArrayList<KeyValue> result = new ArrayList<KeyValue>();

		try {
			CDataRowSet rs = fill(SQLCommand);
			while (rs.next()) {
				// Each row gives the value at index 0 as key and at index 1 as value; if fill
				// returned null, the list comes back empty.
				result.add(new KeyValue(rs.getString(0), rs.getString(1)));
				
			}
		} catch (Exception ex) {
		     
		}
		return result;
	}

}
