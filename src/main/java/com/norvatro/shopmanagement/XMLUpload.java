/*
 * Sends an XML string by POST as UTF-8 with an exact Content-Length and returns the response body.
 * A status of 400 or more returns "", while network and I/O errors propagate to the caller; the
 * connection is disconnected on every path.
 */
package com.norvatro.shopmanagement;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Posts an XML document and answers the response's text ("" when the server refuses it). */
public class XMLUpload {

	public String PerformUpload(URL url, String xmlBody) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			byte[] body = xmlBody.getBytes("UTF-8");
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			if (connection.getResponseCode() >= 400) return "";
			StringBuilder response = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			// readLine drops line endings and lines are rejoined with \n, so a body of a\r\nb\r\n
			// comes back as a\nb with no trailing newline
			while ((line = in.readLine()) != null) {
				if (response.length() > 0) response.append("\n");
				response.append(line);
			}
			in.close();
			return response.toString();
		} finally {
			connection.disconnect();
		}
	}
}
