/*
 * Shortens a URL synchronously with shorten, or in the background with shortenAsync, which passes
 * the result to the listener on the UI thread. Only BOLTON sends a request; BITLY and every
 * failure produce "".
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.os.AsyncTask;

public class UrlShortener
{
	public enum ShortenType
	{
		BITLY,
		BOLTON
	}

	private static final String BOLTON_BASE_URL = "https://short.vendor.example/";
	private static final String BOLTON_SHORTEN_URL = "shorten.aspx";
	private ShortenType type;
	private OnRequestCompleteListener listener;

	public interface OnRequestCompleteListener
	{
		void onRequestComplete(String shortUrl);
	}

	public UrlShortener(ShortenType type)
	{
		this.type = type;
	}

	/**
	 * The context is accepted but not stored; this behaves like the type-only constructor.
	 */
	public UrlShortener(Context context, ShortenType type)
	{
		this(type);
	}

	public void setRequestCompleteListener(OnRequestCompleteListener listener)
	{
		this.listener = listener;
	}

	public void shortenAsync(String longUrl)
	{
		new AsyncTask<String, Void, String>()
		{
			@Override
			protected String doInBackground(String... params)
			{
				return shorten(params[0]);
			}

			@Override
			protected void onPostExecute(String shortUrl)
			{
				if (listener != null)
					listener.onRequestComplete(shortUrl);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, longUrl);
	}

	public String shorten(String longUrl)
	{
		String shortUrl = "";
		try
		{
			// A null type makes the switch throw NullPointerException, which is caught below, so
			// the result is "".
			switch (type)
			{
				case BITLY:
					break;
				case BOLTON:
					shortUrl = boltonShorten(longUrl);
					break;
			}
		}
		catch (Exception ex)
		{

		}

		return shortUrl;
	}

	private String boltonShorten(String longUrl)
	{
		String shortUrl = "";
		try
		{
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(BOLTON_SHORTEN_URL);
			urlBuilder.append("?url=");
			urlBuilder.append(HttpHelper.UrlEncode(longUrl));
			HttpHelper.HttpResponse response = HttpHelper.HttpPost(BOLTON_BASE_URL + urlBuilder.toString(), "", "");
			// The long URL goes encoded in the query string. A reply of "abc" yields
			// BOLTON_BASE_URL + "abc", and an empty reply yields "".
			if (response.Response.equals(""))
				shortUrl = "";
			else
				shortUrl = BOLTON_BASE_URL + response.Response;
		}
		catch (Exception ex)
		{

		}
		return shortUrl;
	}
}
