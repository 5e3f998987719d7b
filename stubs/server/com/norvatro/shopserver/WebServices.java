/*
 * Stand-in for the vendor's and third parties' web services the app calls, for the tests and the
 * start command on this machine (routes of WebServer). The licence server always refuses.
 */
package com.norvatro.shopserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class WebServices {
	/** Usage pings received: "shop phone/action id". */
	public static final List<String> usage = new CopyOnWriteArrayList<>();
	/** Short code to long URL. */
	public static final Map<String, String> shortened = new ConcurrentHashMap<>();
	private static final AtomicInteger nextCode = new AtomicInteger(1000);

	private WebServices() {
	}

	static void register(WebServer web) {
		web.route("GET", "service.example", "/app/mobilecheck.asp", (db, r) -> "False");
		web.route("GET", "www.actions.example", "/bot/web/app/mobileaction.asp",
				(db, r) -> record(r.query.get("ShopPhone"), r.query.get("ActionTypeID")));
		for (String host : new String[] { "www.shop-vendor.example", "www.vendor.example", "www.product-log.example" }) {
			web.route("GET", host, "/api/api.aspx", (db, r) -> {
				if (!"unifiedproductlog".equals(r.query.get("request"))) throw new IllegalArgumentException("unknown request");
				return record(r.query.get("shopphone"), r.query.get("UnifiedActionId"));
			});
		}
		web.route("POST", "short.vendor.example", "/shorten.aspx", (db, r) -> {
			String longUrl = r.query.getOrDefault("url", "");
			if (longUrl.isEmpty()) return "";
			String code = Integer.toString(nextCode.getAndIncrement(), 36);
			shortened.put(code, longUrl);
			return code;
		});
	}

	private static String record(String shopPhone, String action) {
		if (shopPhone == null || action == null) throw new IllegalArgumentException("missing shop phone or action");
		usage.add(shopPhone + "/" + action);
		return "OK";
	}
}
