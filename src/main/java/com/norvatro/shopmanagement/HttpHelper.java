/*
 * Wraps HttpURLConnection for blocking GET and POST calls that return the response body as a
 * string. It also has static helpers that open WebViewActivity with a URL, raw HTML or a URL to
 * HTML, passed as bundle extras. The async variants run the blocking methods on AsyncTask's thread
 * pool and hand the body to the one listener held by the instance. Each request method catches its
 * own exceptions and prints the stack trace. Callers therefore get an empty string, or an
 * HttpResponse with empty or partial fields, instead of an exception.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class HttpHelper {

    /**
     * Shared by both task types and read only when a task finishes, so a listener set after a
     * request starts still receives that request's result.
     */
    private OnRequestCompleteListener listener;

    Context context;

    public HttpHelper(Context c) {
        context = c;
    }

    /**
     * The three preview launchers differ only in the bundle key the value is stored under: "URL",
     * "html" or "urlToHtml".
     */
    public static void LoadWebPreview(Context context, String url) {
        Bundle b = new Bundle();
        b.putString("URL", url);
        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtras(b);
        context.startActivity(i);
    }

    public static void LoadWebPreviewWithHtml(Context context, String html) {
        Bundle b = new Bundle();
        b.putString("html", html);
        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtras(b);
        context.startActivity(i);
    }

    public static void LoadWebPreviewWithUrlToHtml(Context context, String urlToHtml) {
        Bundle b = new Bundle();
        b.putString("urlToHtml", urlToHtml);
        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtras(b);
        context.startActivity(i);
    }

    /**
     * Uses form encoding, so a space becomes '+', e.g. "a b&c" becomes "a+b%26c"; if encoding
     * throws, the input is returned unchanged.
     */
    public static String UrlEncode(String s) {
        try {
            s = URLEncoder.encode(s, "UTF-8");
        } catch (Exception ex) {
        }
        return s;
    }

    /**
     * Build the connection object for the url
     *
     * @param url the web address
     * @return the connection, or null if it could not be opened
     */
    public static HttpURLConnection getConnection(String url) {
        // A malformed URL is caught here and yields null, so the caller's first call on the
        // connection throws inside its own try block and it returns its empty default.
        try {
            URL urlCon = new URL(url);
            return getConnection(urlCon);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static HttpURLConnection getConnection(URL url) {
        HttpURLConnection urlConnection = null;
        try {
            // https keeps the platform's certificate and host name checks
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return urlConnection;
    }

    public void HttpGetAsync(String url, String cookie) {
        httpGetTask task = new httpGetTask();
        // THREAD_POOL_EXECUTOR lets several requests run at once instead of queuing on AsyncTask's
        // serial default executor.
        task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, url, cookie);
    }

    public static String HttpGet(String url, String cookie) {
        HttpURLConnection connection = null;
        BufferedReader responseStreamReader = null;
        String response = "";
        try {
            URL urlCon = new URL(url);
            StringBuilder sb = new StringBuilder();
            connection = getConnection(url);

            connection.setRequestMethod("GET");
            // cookie must not be null: equals would throw and the method would return an empty
            // string; an empty cookie sends no Cookie header.
            if (!cookie.equals("")) {
                connection.setRequestProperty("Cookie", cookie);
            }

            // For URLs containing "askatech" this replaces the header set above with a fixed entry
            // followed by the caller's cookie, e.g. cookie "a=1" gives
            // "AATLSearchInfo=IsProdemandUser=True; a=1".
            if (url.contains("askatech")) {
                connection.setRequestProperty("Cookie", "AATLSearchInfo=IsProdemandUser=True" + (cookie.equals("") ? "" : "; " + cookie));
            }
            responseStreamReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            char[] buffer = new char[2048];

            int len;
            // Reads 2048-char chunks until read returns -1 at end of stream; bytes are decoded
            // with the platform default charset.
            while ((len = responseStreamReader.read(buffer, 0, buffer.length)) > 0) {
                sb.append(buffer, 0, len);
            }

            response = sb.toString();

            responseStreamReader.close();

            // Logs the whole body with the URL as the log tag.
            Log.d(url, response);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return response;
    }

    public interface OnRequestCompleteListener {
        void onRequestComplete(String results);
    }

    private class httpGetTask extends AsyncTask<String, Void, Void> {

        String results = "";

        protected Void doInBackground(String... args) {
            // Runs on a worker thread; the result is kept in the field so onPostExecute, which
            // AsyncTask runs on the main thread, can pass it to the listener.
            results = HttpGet(args[0], args[1]);
            return null;
        }

        protected void onPostExecute(Void param) {
            if (listener != null)
                listener.onRequestComplete(results);
        }
    }

    private class httpPostTask extends AsyncTask<String, Void, Void> {
        String results = "";

        protected Void doInBackground(String... args) {
            // Arguments arrive in the order given by httpPostAsync: url, postData, contentType.
            results = httpPost(args[0], args[1], args[2]);
            return null;
        }

        protected void onPostExecute(Void param) {
            if (listener != null)
                listener.onRequestComplete(results);
        }
    }

    public void httpPostAsync(String url, String postData, String contentType) {
        httpPostTask task = new httpPostTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, postData, contentType);
    }

    /**
     * An empty contentType leaves the Content-Type header unset. Because redirects are not
     * followed, a 3xx reply is read as it is instead of being fetched from its new location.
     */
    public String httpPost(String url, String postData, String contentType) {
        HttpURLConnection connection = null;
        BufferedReader responseStreamReader = null;
        String response = "";
        try {
            URL urlCon = new URL(url);
            connection = getConnection(url);

            connection.setRequestMethod("POST");
            if (!contentType.equals(""))
                connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("connection", "close");

            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(true);

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();

            DataOutputStream wr = new DataOutputStream( connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so postData has to be ASCII, such
            // as already URL-encoded form data.
            wr.writeBytes(postData);

            wr.flush();
            wr.close();
            connection.connect();
            responseStreamReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            char[] buffer = new char[2048];
            StringBuffer sb = new StringBuffer();
            int len;
            while ((len = responseStreamReader.read(buffer, 0, buffer.length)) > 0) {
                sb.append(buffer, 0, len);
            }

            response = sb.toString();
            responseStreamReader.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            ex.printStackTrace();
        }
        return response;
    }

    /**
     * Writes postData as UTF-8 with no Content-Type and gives the caller no result; a failure only
     * prints a stack trace.
     */
    public void post(String url, String postData) {
        HttpURLConnection connection = null;
        BufferedReader responseStreamReader = null;
        try {
            URL urlCon = new URL(url);
            connection = getConnection(url);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");

            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(true);

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();

            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(
                    new DataOutputStream(connection.getOutputStream()), "UTF-8"));
            wr.write(postData);
            wr.flush();
            wr.close();

            connection.connect();

            // the response is read and discarded
            responseStreamReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            char[] buffer = new char[2048];
            StringBuffer sb = new StringBuffer();
            int len;
            while ((len = responseStreamReader.read(buffer, 0, buffer.length)) > 0) {
                sb.append(buffer, 0, len);
            }

            responseStreamReader.close();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return;
    }

    public void setRequestCompleteListener(OnRequestCompleteListener listen) {
        listener = listen;
    }

    public static final String CONTENT_TYPE_APPLICATION_URLENCODED = "application/x-www-form-urlencoded";

    /**
     * Sets each caller header before the body, then returns the body and the name=value part of
     * the Set-Cookie header. A null Headers list sends only the length and connection headers.
     */
    public static HttpResponse httpPost(String url, String params, ArrayList<KeyValue> Headers) {
        HttpResponse hr = new HttpResponse();
        HttpURLConnection connection = null;
        BufferedReader responseStreamReader = null;
        String response = "";
        try {
            URL urlCon = new URL(url);

            connection = getConnection(url);

            connection.setRequestMethod("POST");
            if (Headers != null) {
                for (KeyValue kv : Headers) {
                    connection.setRequestProperty(kv.key, kv.value);
                }
            }

            // The length counts the bytes of params in the platform default charset.
            connection.setRequestProperty("Content-Length", "" + Integer.toString(params.getBytes().length));
            connection.setRequestProperty("connection", "close");

            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(true);

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();

            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(
                    new DataOutputStream(connection.getOutputStream()), "UTF-8"));
            wr.write(params);
            wr.flush();
            wr.close();

            InputStream is = connection.getInputStream();
            responseStreamReader = new BufferedReader(new InputStreamReader(is));
            char[] buffer = new char[2048];
            StringBuffer sb = new StringBuffer();
            int len;
            while ((len = responseStreamReader.read(buffer, 0, buffer.length)) > 0) {
                sb.append(buffer, 0, len);
            }

            response = sb.toString();
            hr.Response = response;
            responseStreamReader.close();

            // keep only the name=value part of the cookie
            hr.Cookie = connection.getHeaderField("Set-Cookie");
            // Example: "SID=abc; path=/" becomes "SID=abc". A value with no ';' makes substring
            // throw, so the catch returns hr with the raw header value as Cookie.
            if (hr.Cookie != null)
                hr.Cookie = hr.Cookie.substring(0, hr.Cookie.indexOf(';'));
            else
                hr.Cookie = "";

        } catch (Exception ex) {
            ex.printStackTrace();
            // hr keeps whatever was filled before the failure: empty fields, the body only, or the
            // body and the raw cookie.
            return hr;
        }

        return hr;
    }

    /**
     * Sends contentType as the only extra header.
     */
    public static HttpResponse HttpPost(String url, String params, String contentType) {
        ArrayList<KeyValue> kvs = new ArrayList<>();
        kvs.add(new KeyValue("Content-Type", contentType));
        return httpPost(url, params, kvs);
    }

    /**
     * Both fields start as empty strings, so a failed request never leaves them null.
     */
    public static class HttpResponse {
        String Response = "";
        String Cookie = "";
    }
}
