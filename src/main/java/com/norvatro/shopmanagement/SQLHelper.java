/*
 * Runs SQL off the main thread through SQLConnection and reports back on the main thread to a
 * single registered listener. fill and execute each log the query and hand it, with its bound
 * values, to a new AsyncTask on the shared thread pool. That task's onPostExecute calls
 * OnQueryCompleteListener with the row set for fill, or with null after a successful execute. The
 * static helpers double quotes for literal SQL and read column values, falling back to a default
 * instead of throwing.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;

import net.casper.data.model.CDataRowSet;

public class SQLHelper {
    /**
     * One listener per helper, read only when each task finishes. Set it before calling fill or
     * execute; replacing it also affects tasks still running.
     */
    private OnQueryCompleteListener listener;
    Context context;

    public SQLHelper(Context context) {
        this.context = context;
    }

    /**
     * Results arrive asynchronously. The listener receives null instead of a row set when the
     * query throws, so callers must handle a null argument.
     */
    public void fill(String pSqlQuery, String... values)
    {
        fillTask vTask = new fillTask();
        vTask.values = values;
        Log.i(SQLHelper.class.getCanonicalName(), pSqlQuery);
        vTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pSqlQuery);
    }

    /**
     * The listener fires only when SQLConnection.Execute returns true; on false or an exception
     * nothing is called back.
     */
    public void execute(String pSqlQuery, String... values)
    {
        executeTask vTask = new executeTask();
        vTask.values = values;
        Log.i(SQLHelper.class.getCanonicalName(), pSqlQuery);
        vTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pSqlQuery);
    }

    public void execute(String pSqlQuery, boolean withAuthentication)
    {
        // every connection signs in with the shop database's user
        execute(pSqlQuery);
    }

    public void executeWithAuthentication(String pSqlQuery)
    {
        execute(pSqlQuery, true);
    }

    public void setQueryCompleteListener(OnQueryCompleteListener listener) {
        this.listener = listener;
    }

    public interface OnQueryCompleteListener {
        void onQueryComplete(CDataRowSet result);
    }

    /**
     * Doubles each single quote so the text can sit inside a quoted SQL literal, e.g. it's becomes
     * it''s.
     */
    public static String param(String stringparam){
        return stringparam.replace("'","''");
    }

    /**
     * Uses column 1 as the key and column 2 as the value for each row. Any exception ends the loop
     * and returns the pairs read so far, possibly none.
     */
    public static ArrayList<KeyValue> resultSetToKeyValueList(ResultSet rs){
        ArrayList<KeyValue> pairs = new ArrayList<>();
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            while (rs.next()) {
                pairs.add(new KeyValue(rs.getString(rsmd.getColumnName(1)),
                        rs.getString(rsmd.getColumnName(2))));
            }
        } catch (Exception ex) {}
        return pairs;
    }

    public static String tryGetString(ResultSet rs, String columnName){
        return tryGetString(rs,columnName,"");
    }

    /**
     * wasNull separates SQL NULL from a real value. NULL, a missing column or any other exception
     * yields defaultValue.
     */
    public static String tryGetString(ResultSet rs, String columnName, String defaultValue){
        try{
            String result = rs.getString(columnName);
            if(!rs.wasNull()) return result;
        }
        catch (Exception ex){}
        return defaultValue;
    }

    public static int tryGetInt(ResultSet rs, String columnName){
        return tryGetInt(rs,columnName,0);
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull decides whether defaultValue is returned instead.
     */
    public static int tryGetInt(ResultSet rs, String columnName, int defaultValue){
        try{
            int result = rs.getInt(columnName);
            if(!rs.wasNull()) return result;
        }
        catch (Exception ex){}
        return defaultValue;
    }

    public static String tryGetString(CDataRowSet rs, String columnName){
        return tryGetString(rs,columnName,"");
    }

    /**
     * A row set signals NULL with a null result rather than through wasNull. Null or an exception
     * yields defaultValue.
     */
    public static String tryGetString(CDataRowSet rs, String columnName, String defaultValue){
        try{
            String result = rs.getString(columnName);
            if(result != null) return result;
        }
        catch (Exception ex){}
        return defaultValue;
    }

    /**
     * Returns 0 both for a null result and for any exception, so a stored 0 looks the same as a
     * failed read.
     */
    public static int tryGetInt(CDataRowSet rs, String columnName){
        try{
            Integer result = rs.getInt(columnName);
            if(result != null) return result;
        }
        catch (Exception ex){}
        return 0;
    }

    /**
     * fill sets values before the task starts. results stays null if the connection or query
     * throws.
     */
    private class fillTask extends AsyncTask<String, Void, Void> {
        CDataRowSet results;
        String[] values;

        @Override
        protected Void doInBackground(String... params) {

            try
            {
                SQLConnection sqlConnection = new SQLConnection(context);
                results = sqlConnection.fill(params[0], (Object[]) values);
            }
            catch (Exception ex){}

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (listener != null) {
                listener.onQueryComplete(results);
            }
        }
    }

    /**
     * saved starts false, so an exception in doInBackground suppresses the callback.
     */
    private class executeTask extends AsyncTask<String, Void, Void> {
        boolean saved;
        String[] values;

        @Override
        protected Void doInBackground(String... params) {

            try
            {
                SQLConnection sqlConnection = new SQLConnection(context);
                saved = sqlConnection.Execute(params[0], (Object[]) values);
            }
            catch (Exception ex){}

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (listener != null && saved) {
                listener.onQueryComplete(null);
            }
        }
    }
}
