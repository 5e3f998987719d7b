package com.norvatro.shopmanagement;

import android.content.Context;
import android.content.SharedPreferences;

/** A request to the shop's REST API, on the shop server named by the IpAddress setting. */
public class NapaRequestParameters extends RequestParameters {

	public NapaRequestParameters(Context context, String path, WebRequestHelper.RequestMethod method, Object body) {
		SharedPreferences sp = context.getSharedPreferences("MySettings", Context.MODE_PRIVATE);
		Url = "http://" + sp.getString("IpAddress", "192.168.1.0") + path.replace(" ", "%20");
		Method = method;
		ContentType = WebRequestHelper.RequestContentType.Json;
		setData(body);
	}
}
