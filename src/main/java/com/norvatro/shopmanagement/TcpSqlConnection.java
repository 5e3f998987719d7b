/*
 * Sends SQL text to a server over a new TCP socket for each call, reading the host and port from
 * the "MySettings" shared preferences every time. Each request is a JSON object with "type" and
 * "sql" (and optionally "connectionstring"), followed by a terminator marker. Query methods read
 * the reply until that marker arrives, strip it, and parse the rest as a JSONArray of rows. The
 * helper methods reduce that array to a single value, a list, or a yes/no answer. Errors are
 * caught inside each method, which then returns null, an empty list or false instead of throwing.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TcpSqlConnection {
    /**
     * Used only to read the stored host and port settings.
     */
    private Context context;
    // Marks the end of a message in both directions of the socket protocol
    private static String END_OF_STREAM_TERMINATOR = "[!END]";
	
    public TcpSqlConnection(Context c){
        context = c;
    }

    /**
     * Runs the statements one after another, each on its own connection; a null or empty list does
     * nothing.
     */
    public void executeSql(ArrayList<String> sql, boolean isAsync){
        if (sql != null && sql.size() > 0){
            for (int i = 0; i < sql.size(); i++){
                executeSql(sql.get(i), isAsync);
            }
        }
    }

    /**
     * Unlike the list overload, a null array throws NullPointerException here.
     */
    public void executeSql(String[] sql, boolean isAsync){
        if (sql.length > 0){
            for (int i = 0; i < sql.length; i++){
                executeSql(sql[i], isAsync);
            }
        }
    }
    
    /**
     * With isAsync the type becomes "executeasync" and no reply is awaited; otherwise the reply is
     * read and discarded, so the call returns only after the server answers.
     */
    public void executeSql(String sql, boolean isAsync){
        Socket socket = null;
        try{
            SharedPreferences settings = context.getSharedPreferences("MySettings", context.MODE_PRIVATE);
            String IP = settings.getString("IpAddress", "192.168.1.3");
            // The port is stored as text; a non-numeric value makes Integer.valueOf throw, and the
            // request is abandoned in the catch.
            String Port = settings.getString("Port", "10199");
            JSONObject json = new JSONObject();
            String type = "execute";
            if (isAsync) type += "async";
            json.put("type", type);
            json.put("sql", sql);
            socket = new Socket(InetAddress.getByName(IP), Integer.valueOf(Port));
            socket.setKeepAlive(false);
            PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
            // The terminator is needed because the socket stays open for the reply, so the server
            // cannot rely on end of stream to find the end of the request.
            writer.print(json.toString() + END_OF_STREAM_TERMINATOR);
            writer.flush();
            if (!isAsync){
                String response = "";
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                char[] responseBuffer = new char[4096];
                int amountRead;
                boolean isFinished = false;
                // Reads in chunks of up to 4096 chars until the terminator has arrived or the
                // stream ends, when read returns -1.
                while (isFinished == false && (amountRead = reader.read(responseBuffer)) > 0){
                    response += String.copyValueOf(responseBuffer, 0, amountRead);
                    if (response.contains(END_OF_STREAM_TERMINATOR)) isFinished = true;
                }
                reader.close();
            }
            writer.close();
            socket.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Closes the socket if an exception skipped the normal close above.
        try{
            if (socket != null && socket.isClosed() == false) socket.close();
        }catch(Exception e){}
    }

    public JSONArray fillSql(String sql){
        return getResults("fill", sql);
    }

    public String scalar(String sql){
        try{
            JSONObject row = fillSql(sql).getJSONObject(0);
            // Takes the first key that names() returns on the first row; returns null for an SQL
            // NULL, an empty result or any failure.
            return row.isNull(row.names().getString(0)) ? null : row.getString(row.names().getString(0));
        }catch (Exception e){}
        return null;
    }

    public List<String> fillList(String sql){
        List<String> result = new ArrayList<String>();
        try{
            JSONArray rows = fillSql(sql);
            for (int i = 0; i < rows.length(); i++){
                JSONObject row = rows.getJSONObject(i);
                // If a row fails partway through, the values collected so far are still returned;
                // for example, [{"Name":"A"},{"Name":"B"}] gives ["A","B"].
                result.add(row.getString(row.names().getString(0)));
            }
        }catch (Exception e){}
        return result;
    }

    public JSONArray getColumns(String sql){
        return getResults("get-columns", sql);
    }

    public JSONArray getResults(String type, String sql){
        return getResults(type, sql, "");
    }

    public JSONArray getResults(String type, String sql, String connectionString){
        Socket socket = null;
        String response = "";
        try{
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("sql", sql);
            // An empty connectionString leaves the field out of the request.
            if (!connectionString.equals("")) json.put("connectionstring", connectionString);
            SharedPreferences settings = context.getSharedPreferences("MySettings", context.MODE_PRIVATE);
            String IP = settings.getString("IpAddress", "192.168.1.3");
            String Port = settings.getString("Port", "10199");
            socket = new Socket(InetAddress.getByName(IP), Integer.valueOf(Port));
            socket.setKeepAlive(false);
            PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
            // The reader is opened before the request is written.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer.print(json.toString() + END_OF_STREAM_TERMINATOR);
            writer.flush();
            char[] responseBuffer = new char[4096];
            int amountRead;
            boolean isFinished = false;
            while (isFinished == false && (amountRead = reader.read(responseBuffer)) > 0){
                response += String.copyValueOf(responseBuffer, 0, amountRead);
                if (response.contains(END_OF_STREAM_TERMINATOR)) isFinished = true;
            }
            reader.close();
            socket.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        // For example, "[{\"a\":1}][!END]" becomes "[{\"a\":1}]"; if nothing was read, the empty
        // string fails to parse and json stays null.
        response = response.replace(END_OF_STREAM_TERMINATOR, "");
        JSONArray json = null;
        try{
            json = new JSONArray(response);
        }catch (Exception e){}
        try{
            if (socket != null && socket.isClosed() == false) socket.close();
        }catch(Exception e){}
        return json;
    }

    public boolean tableExists(String table){
        boolean isExisting = false;
        try{
            JSONArray results = this.getColumns("select top 1 * from " + table);
            // Any failure, including a null result from getColumns, leaves the answer false.
            if (results.length() > 0) isExisting = true;
        }catch(Exception e){}
        return isExisting;
    }

    /**
     * Only checks that a TCP connection can be opened; nothing is sent.
     */
    public boolean portIsOpen(){
        boolean isOpen = false;
        try{
            SharedPreferences settings = context.getSharedPreferences("MySettings", context.MODE_PRIVATE);
            String IP = settings.getString("IpAddress", "192.168.1.3");
            String Port = settings.getString("Port", "10199");
            Socket socket = new Socket(InetAddress.getByName(IP), Integer.valueOf(Port));
            socket.close();
            isOpen = true;
        }catch (Exception e){}
        return isOpen;
    }
}
