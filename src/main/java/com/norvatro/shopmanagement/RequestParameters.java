package com.norvatro.shopmanagement;

import com.google.gson.Gson;

/**
 * Holds the settings for one web request, with defaults of POST, no content type and no
 * credentials. setData serializes any non-null object to JSON with Gson into Data. A null argument
 * leaves Data unchanged.
 */
public class RequestParameters {
	public String Url = "";
	public WebRequestHelper.RequestContentType ContentType = WebRequestHelper.RequestContentType.None;
	public String Data = "";
	public WebRequestHelper.RequestMethod Method = WebRequestHelper.RequestMethod.HttpPost;
	@SuppressWarnings("unused")
	public boolean AllowRedirect = false;
	/**
	 * Null here leaves the keep-alive choice unset, unlike the primitive flags, which default to
	 * false.
	 */
	public Boolean KeepAlive = null;
	@SuppressWarnings("unused")
	public boolean AllowUnsafeHeaderParsing = false;
	public String Referer = "";
	@SuppressWarnings("unused")
	public boolean SetAdvancedHeaders = false;
	@SuppressWarnings("unused")
	public String Accept="";
	@SuppressWarnings("unused")
	public Boolean IsDownload = false;
	@SuppressWarnings("unused")
	public String DownloadPathAndFileName = "";
	public String UserName = null;
	public String Password = null;
	
	public void setData(Object data)
	{
		if(data != null)
		{
			Data = new Gson().toJson(data);
		}
	}

}
