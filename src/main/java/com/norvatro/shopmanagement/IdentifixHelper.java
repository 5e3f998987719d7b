/*
 * Logs in to Identifix with stored credentials, loads the page for a vehicle and scrapes its
 * top-search links into a numbered text block, then logs out. The constructor installs a
 * CookieManager as the process-wide default CookieHandler. Through it, HttpURLConnection keeps the
 * session cookie set by Login and sends it on the later HttpHelper.HttpGet calls without passing
 * it explicitly. Every request here blocks, so calls belong on a worker thread.
 */
package com.norvatro.shopmanagement;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class IdentifixHelper {

    String User;
    String Password;

    CookieManager cookieManager;

    public IdentifixHelper(String username, String password) {
        User = username;
        Password = password;

        cookieManager = new CookieManager();
        // This replaces the default handler for the whole process, so every HttpURLConnection in
        // the app shares this cookie store from now on.
        CookieHandler.setDefault(cookieManager);
    }

    /**
     * Returns "" when the page is empty or has no items; otherwise a header line followed by lines
     * such as "1. item".
     */
    public String GetTop5Searches(String aaiaId, String vehicleInfo) {

        String results = "Indentifix Top Searches\n";
        int count = 0;

        try {

            Login();

            String encodedInfo = URLEncoder.encode(vehicleInfo, "UTF-8");
            String url = String.format("https://identifix.com/create_vehicle.aspx?aaia=%1$s&vehicle_description=%2$s", aaiaId, encodedInfo);
            String response2 = HttpHelper.HttpGet(url, "");

            // An empty body is what HttpGet returns on any failure.
            if (response2.equals("")) {
                LogOut();
                return "";
            }

            int startIndex = 0;
            // Each pass finds the next "_TopSearchesAnchor", skips past the following ))"> marker
            // and takes the text up to </a>. The loop stops when the marker is missing, which sets
            // startIndex to -1, or when no anchor follows the last item.
            do {
                int i = response2.indexOf("_TopSearchesAnchor", startIndex);
                if (i > -1) {
                    startIndex = response2.indexOf("))\">", i);
                    if (startIndex > -1) {
                        startIndex += 4;
                        int endIndex = response2.indexOf("</a>", startIndex);
                        // If no </a> follows, endIndex is -1, substring throws, and the catch
                        // keeps the items found so far.
                        String searchItem = response2.substring(startIndex, endIndex);

                        count++;
                        results += String.valueOf(count) + ". " + searchItem + "\n";
                    }
                }

            } while (startIndex > -1 && response2.indexOf("_TopSearchesAnchor", startIndex) > -1);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached on both the normal and the exception path, so the session opened by Login is
        // ended either way.
        LogOut();
        return (count == 0) ? "" : results;
    }


    /**
     * Posts the login form in the layout the .aspx page expects. Fixed page-state fields come
     * first, then the URL-encoded credentials, then the BtnGo.x/.y pair that an HTML image submit
     * button sends as its click position.
     */
    private void Login() {

        try {

            // Fixed page-state values sent back with the form, split over two fields as
            // __VIEWSTATEFIELDCOUNT states.
            String viewState1 = "/wEPDwUKMTM0ODM3MDE1MQ9kFgJmD2QWBGYPZBYCAgEPZBYCAgEPFgIeBFRleHQFCkRpcmVjdC1IaXRkAgIPZBYIZg9kFgJmDxYCHgNzcmMFKVJvdGF0aW9uL1Byb21vLUJveGVzLUlERU4wODZFLU5ldy1WSFAuaHRtZAIBD2QWAgIBD2QWAmYPFgIfAAXrAzxkaXYgc3R5bGU9IndpZHRoOjcwMHB4O2hlaWdodDozMzNweDsiPg0KPCEtLSA9PT09PUNPUFlSSUdIVD09PT09IC0tPg0KPCEtLSBDb3B5cmlnaHQgMjAwMSAtIDIwMTMgSWRlbnRpZml4LCBJbmMuIC0tPg0KPCEtLSA9PT09PUNPUFlSSUdIVD09PT09IC0tPg0KPGltZyBuYW1lPSJSZWRlc2lnbmVkVkhQSW1hZ2UiIHNyYz0iUm90YXRpb24vSURFTjA4NkUtVkhQLVNsaWRlci5naWYiIHdpZHRoPSI3MDAiIGhlaWdodD0iMzMzIiBib3JkZXI9IjAiIGlkPSJSZWRlc2lnbmVkVkhQSW1hZ2UiIHVzZW1hcD0iI21fTGF0ZXN0VXBkYXRlcyIgYWx0PSIiIC8+DQo8bWFwIG5hbWU9Im1fTGF0ZXN0VXBkYXRlcyIgaWQ9Im1fTGF0ZXN0VXBkYXRlcyI+DQo8YXJlYSBzaGFwZT0icmVjdCIgY29vcmRzPSIyOTEsMjk1LDQyMiwzMTMiIGhyZWY9Imh0dHA6Ly91cGRhdGVzLmlkZW50aWZpeC5jb20vIiB0YXJnZXQ9Il9ibGFuayIgYWx0PSIiIC8+DQo8L21hcD4NCjwvZGl2Pg0KZAIDDxYCHwEFNlJvdGF0aW9uU3BlY2lhbEFubm91bmNlbWVudC9MYXRlc3RVcGRhdGVzXzIwMTQwMjA2Lmh0bWQCBQ9kFgQCAQ8PFgIfAAWbAjxzcGFuIGNsYXNzPSJib2xkLXRleHQiPkRhbiBVZ3N0";
            String viewState2 = "YWQ8L3NwYW4+IChBc2lhbik8YnIvPjxzcGFuIGNsYXNzPSJib2xkLXRleHQiPkNocmlzIFJvbWFuaW48L3NwYW4+IChFdXJvcGVhbik8YnIvPjxzcGFuIGNsYXNzPSJib2xkLXRleHQiPlRpbSBGaWxiaW48L3NwYW4+IChHTSk8YnIvPjxzcGFuIGNsYXNzPSJib2xkLXRleHQiPkNocmlzIFBlbG9xdWluPC9zcGFuPiAoQ2hyeXNsZXIpPGJyLz48c3BhbiBjbGFzcz0iYm9sZC10ZXh0Ij5JZGVudGlmaXggVXNlcjwvc3Bhbj4gKEZvcmQpPGJyLz5kZAIDDw8WAh4LTmF2aWdhdGVVcmwFdWphdmFzY3JpcHQ6TU1fb3BlbkJyV2luZG93KCdGT1RXL0ZpeEZyYW1lLmFzcHgnLCdmaXhGcmFtZVBvcHVwJywnd2lkdGg9ODAwLGhlaWdodD02ODAscmVzaXphYmxlPXllcyxzY3JvbGxiYXJzPXllcycpO2RkGAEFHl9fQ29udHJvbHNSZXF1aXJlUG9zdEJhY2tLZXlfXxYCBRdjdGwwMCRNYWluQ29udGVudCRCdG5HbwUeY3RsMDAkTWFpbkNvbnRlbnQkY2JSZW1lbWJlck1l6tncTPWyVs+usLdMZ83pRi9lBCc=";
            String eventValidation = "/wEWBQLw2v1fAoyt+8sCAo6w99IJAuORvcULAtiQ+aYH40sdeJsAaDLR4TjekqToMEynqqA=";

            String params = "__EVENTTARGET=" + "&__EVENTARGUMENT=" +
                    "&__VIEWSTATEFIELDCOUNT=" + "2" +
                    "&__VIEWSTATE=" + URLEncoder.encode(viewState1, "UTF-8") +
                    "&__VIEWSTATE1=" + URLEncoder.encode(viewState2, "UTF-8") +
                    "&__EVENTVALIDATION=" + URLEncoder.encode(eventValidation, "UTF-8") +
                    "&ctl00$MainContent$txtUsername=" + HttpHelper.UrlEncode(User) +
                    "&ctl00$MainContent$txtPassword=" + HttpHelper.UrlEncode(Password) +
                    "&ctl00$MainContent$BtnGo.x=24&ctl00$MainContent$BtnGo.y=13";

            URL url = new URL("https://identifix.com/Default.aspx");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", HttpHelper.CONTENT_TYPE_APPLICATION_URLENCODED);
            connection.setRequestProperty("Content-Length", "" + Integer.toString(params.getBytes().length));
            connection.setDoOutput(true);
            connection.connect();

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // Every value in params is URL-encoded and therefore ASCII, so writeBytes sends it
            // unchanged.
            wr.writeBytes(params);
            wr.flush();
            wr.close();

            // read the whole response so the session cookies are stored
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            while (rd.readLine() != null) {
            }

        } catch (Exception ex) {
            // A failure is only logged; the caller carries on, and its later requests run without
            // a session.
            Log.e("error", ex.getMessage());
        }
    }

    private void LogOut() {
        try {
            HttpHelper.HttpGet("https://identifix.com/default.aspx?abandon=yes&BrandingSite=Identifix", "");
        } catch (Exception ex) {

        }
    }
}
