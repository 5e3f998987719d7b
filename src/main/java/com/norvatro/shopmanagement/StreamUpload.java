/*
 * Posts an image string and a byte stream as form data with a blocking HTTP client, and returns
 * the server's text reply. It tries up to three times while the reply is empty.
 */
package com.norvatro.shopmanagement;

import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.net.URL;

public class StreamUpload {
    /**
     * Static, so every instance shares it. The handler writes here and PerformUpload reads it
     * after post returns.
     */
    private static String mServerResponse = "";
    final SyncHttpClient client = new SyncHttpClient();

    public String PerformUpload(URL url, String imagePost, byte[] ba) {
        // The response handler is created on the calling thread and needs a Looper there, so one
        // is prepared on threads that lack it.
        if (Looper.myLooper() == null)
            Looper.prepare();

        // Retry the upload up to three times until the server answers.
        for (int i = 0; i < 3; i++) {
            mServerResponse = "";
            try {
                RequestParams params = new RequestParams();
                params.put("imageData", imagePost);
                ByteArrayInputStream bis = new ByteArrayInputStream(ba);
                params.put("videoData", bis);

                client.post(url.toString(), params, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        mServerResponse = responseString;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    }
                });
            } catch (Exception e) {
                Log.d("", "");
                // An exception returns empty at once, with no further tries.
                return "";
            }
            if (!mServerResponse.equals("")) {
                break;
            }
        }
        // Empty if all three tries got no successful reply.
        return mServerResponse;
    }
}
