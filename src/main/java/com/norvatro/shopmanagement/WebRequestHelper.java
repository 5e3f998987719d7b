/*
 * Sends HTTP requests described by RequestParameters, either on the calling thread through
 * MakeRequest or on the AsyncTask thread pool through MakeRequestAsync, whose string result
 * reaches the registered listener on the main thread. Every request of one instance shares its
 * cookie store: stored cookies for the URL go out in a Cookie header, and the response's cookies
 * are saved back. A failed request returns "" and leaves its reason in ErrorMessage instead of
 * throwing; a download returns the number of bytes written.
 */
package com.norvatro.shopmanagement;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class WebRequestHelper {

	public enum RequestMethod { HttpGet, HttpPost, HttpPut, HttpDelete }

	public enum RequestContentType { None, Json, TextHtml }

	public interface OnRequestCompleteListener {
		void onRequestComplete(String result);
	}

	private OnRequestCompleteListener listener;
	// cookies live as long as this helper, so a sign-in carries over to the requests after it
	private final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	private String errorMessage = "";

	public void setRequestCompleteListener(OnRequestCompleteListener listener) {
		this.listener = listener;
	}

	public String ErrorMessage() {
		return errorMessage;
	}

	/**
	 * the listener is read when the task completes, not when it starts
	 */
	public void MakeRequestAsync(RequestParameters parameters) {
		new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);
	}

	private class RequestTask extends AsyncTask<RequestParameters, Void, String> {
		@Override
		protected String doInBackground(RequestParameters... params) {
			return MakeRequest(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (listener != null) listener.onRequestComplete(result);
		}
	}

	public String MakeRequest(RequestParameters parameters) {
		// cleared first so a message from an earlier request is not reported for this one
		errorMessage = "";
		HttpURLConnection connection = null;
		try {
			// the URI keys the cookie store; a malformed URL throws here and ends in the catch
			// below
			URI uri = new URI(parameters.Url);
			connection = (HttpURLConnection) new URL(parameters.Url).openConnection();
			// the verb is the enum name without its Http prefix, upper-cased: HttpDelete gives
			// DELETE
			connection.setRequestMethod(parameters.Method.name().substring(4).toUpperCase());
			connection.setInstanceFollowRedirects(parameters.AllowRedirect);
			// null leaves the Connection header to the library's default
			if (parameters.KeepAlive != null) connection.setRequestProperty("Connection", parameters.KeepAlive ? "keep-alive" : "close");
			if (!parameters.Referer.equals("")) connection.setRequestProperty("Referer", parameters.Referer);
			if (!parameters.Accept.equals("")) connection.setRequestProperty("Accept", parameters.Accept);
			if (parameters.ContentType == RequestContentType.Json) connection.setRequestProperty("Content-Type", "application/json");
			if (parameters.ContentType == RequestContentType.TextHtml) connection.setRequestProperty("Content-Type", "text/html");
			// Basic credentials are user:password in UTF-8, Base64 without line breaks; a null
			// password sends the user name and colon with nothing after it
			if (parameters.UserName != null) {
				String credentials = parameters.UserName + ":" + (parameters.Password == null ? "" : parameters.Password);
				connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			StringBuilder cookies = new StringBuilder();
			// all cookies go out as one header in the form a=1; b=2
			for (HttpCookie cookie : cookieManager.getCookieStore().get(uri)) {
				if (cookies.length() > 0) cookies.append("; ");
				cookies.append(cookie.getName()).append("=").append(cookie.getValue());
			}
			if (cookies.length() > 0) connection.setRequestProperty("Cookie", cookies.toString());

			// only POST and PUT send Data; the fixed length is the UTF-8 byte count, which is
			// larger than the character count for non-ASCII text
			if (parameters.Method == RequestMethod.HttpPost || parameters.Method == RequestMethod.HttpPut) {
				byte[] body = parameters.Data.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}

			int code = connection.getResponseCode();
			// cookies are stored before the status check, so cookies set by an error response are
			// kept too
			cookieManager.put(uri, connection.getHeaderFields());
			// any 4xx or 5xx returns "" with a message holding the code, such as (404), and the
			// server's reason phrase
			if (code >= 400) {
				errorMessage = "The remote server returned an error: (" + code + ") " + connection.getResponseMessage();
				return "";
			}
			InputStream in = connection.getInputStream();
			if (parameters.IsDownload) {
				OutputStream file = new FileOutputStream(parameters.DownloadPathAndFileName);
				// the result is the byte count as text, such as 8192
				long count = copy(in, file);
				file.close();
				return String.valueOf(count);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(in, body);
			return body.toString("UTF-8");
		} catch (Exception ex) {
			// String.valueOf turns a null exception message into the text null
			errorMessage = String.valueOf(ex.getMessage());
			Log.e("web request", errorMessage + " " + parameters.Url);
			return "";
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * copies in 8192-byte chunks until read reports no more data, then closes the input; the
	 * caller closes the output
	 */
	private static long copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[8192];
		long count = 0;
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
			count += read;
		}
		in.close();
		return count;
	}
}
