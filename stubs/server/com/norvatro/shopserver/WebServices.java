/*
 * Stand-in for the vendor's and third parties' web services the app calls, for the tests and the
 * start command on this machine (routes of WebServer). The licence server always refuses; the
 * labor-tracking service's sign-in is a plain stand-in that takes any user and password.
 */
package com.norvatro.shopserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registers on WebServer the routes for the outside hosts the app calls, and keeps what they
 * receive in static collections that tests can read: texts sent, usage pings and shortened links.
 * Each usage-ping route stores "phone/action" through record, which throws, and so gives a 500,
 * when either parameter is missing. The labor-tracking request.php is served by one synchronized
 * method that keeps each technician's LaborState in memory, rereads stubs/data/lpm.json on every
 * call and reads work orders from the database. A technician must be clocked in before ecode or
 * work-order events are accepted, and starting one activity ends the previous one. Short codes are
 * a counter in base 36 starting at 1000, so the first is "rs".
 */
public final class WebServices {
	/** Text messages sent: "to/body". */
	public static final List<String> texts = new CopyOnWriteArrayList<>();
	/** The labor-tracking service's state of each technician. */
	private static final Map<String, LaborState> labor = new ConcurrentHashMap<>();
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
		web.route("GET", "sms.example", "/sms.aspx", (db, r) -> {
			if (r.query.getOrDefault("ShopPhone", "").isEmpty() || r.query.getOrDefault("To", "").isEmpty()) throw new IllegalArgumentException("missing shop or number");
			texts.add(r.query.get("To") + "/" + r.query.getOrDefault("Body", ""));
			return "OK";
		});
		web.route("POST", "www.labor-tracking.example", "/clients/[^/]+/api/request.php", (db, r) -> laborRequest(db, r.body));
		web.route("POST", "short.vendor.example", "/shorten.aspx", (db, r) -> {
			String longUrl = r.query.getOrDefault("url", "");
			if (longUrl.isEmpty()) return "";
			String code = Integer.toString(nextCode.getAndIncrement(), 36);
			shortened.put(code, longUrl);
			return code;
		});
	}

	/** A technician at the labor-tracking service: what they are on now and the hours gathered. */
	private static final class LaborState {
		String status = "ClockOut", ecodeId = "", workOrderId = "";
		long clockSince, workSince;
		double clockHours, workHours;

		double hoursSince(long since) {
			return since == 0 ? 0 : (System.currentTimeMillis() - since) / 3600000.0;
		}

		void stopActivity() {
			if (!workOrderId.isEmpty()) workHours += hoursSince(workSince);
			workOrderId = "";
			ecodeId = "";
			status = "ClockIn";
		}
	}

	/** The labor-tracking service's request.php: a form of type, user, password, technicianid and the event's id. */
	private static synchronized String laborRequest(java.sql.Connection db, String body) throws Exception {
		Map<String, String> form = new java.util.HashMap<>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		if (form.getOrDefault("user", "").isEmpty() || form.getOrDefault("password", "").isEmpty()) return "Invalid login";
		String tech = form.getOrDefault("technicianid", "");
		LaborState state = labor.computeIfAbsent(tech, t -> new LaborState());
		com.google.gson.JsonObject data = com.google.gson.JsonParser.parseString(
				new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/lpm.json")), "UTF-8")).getAsJsonObject();
		com.google.gson.JsonArray answer = new com.google.gson.JsonArray();
		switch (form.getOrDefault("type", "")) {
			case "CheckLogin": {
				com.google.gson.JsonObject row = new com.google.gson.JsonObject();
				row.addProperty("technicianid", tech);
				answer.add(row);
				return answer.toString();
			}
			case "GetECodes":
				for (com.google.gson.JsonElement e : data.getAsJsonArray("ecodes")) {
					com.google.gson.JsonObject row = e.getAsJsonObject().deepCopy();
					row.addProperty("IsActive", row.get("ecodeid").getAsString().equals(state.ecodeId) ? "1" : "0");
					answer.add(row);
				}
				return answer.toString();
			case "GetWorkOrders": {
				java.sql.PreparedStatement st = db.prepareStatement("SELECT w.WorkOrderID, w.WorkOrderNumber, ISNULL(c.LastName, '') FROM dbo.WorkOrders w "
						+ "LEFT JOIN dbo.Customers c ON c.CustID = w.CustID WHERE w.Type = 'RO' AND CAST(w.TechnicianID AS VARCHAR(20)) = ? ORDER BY w.WorkOrderNumber");
				st.setString(1, tech);
				java.sql.ResultSet rs = st.executeQuery();
				while (rs.next()) {
					com.google.gson.JsonObject row = new com.google.gson.JsonObject();
					row.addProperty("workorderid", rs.getString(1));
					row.addProperty("description", "RO #" + rs.getString(2) + " " + rs.getString(3));
					row.addProperty("IsActive", rs.getString(1).equals(state.workOrderId) ? "1" : "0");
					answer.add(row);
				}
				return answer.toString();
			}
			case "GetEmployeeStatus": {
				com.google.gson.JsonObject row = new com.google.gson.JsonObject();
				row.addProperty("EmployeeStatus", state.status);
				row.addProperty("ECodeID", state.ecodeId);
				row.addProperty("WorkOrderID", state.workOrderId);
				answer.add(row);
				return answer.toString();
			}
			case "TimeClockEvent":
				if (state.status.equals("ClockOut")) {
					state.status = "ClockIn";
					state.clockSince = System.currentTimeMillis();
				} else {
					state.stopActivity();
					state.clockHours += state.hoursSince(state.clockSince);
					state.clockSince = 0;
					state.status = "ClockOut";
				}
				return "Clock Event Added";
			case "EcodeEvent": {
				String id = form.getOrDefault("ecodeid", "");
				boolean known = false;
				for (com.google.gson.JsonElement e : data.getAsJsonArray("ecodes")) known |= e.getAsJsonObject().get("ecodeid").getAsString().equals(id);
				if (!known || state.status.equals("ClockOut")) return "ECODE not found";
				boolean stopping = id.equals(state.ecodeId);
				state.stopActivity();
				if (!stopping) {
					state.ecodeId = id;
					state.status = "Ecode";
				}
				return "ECODE found";
			}
			case "WorkOrderEvent": {
				String id = form.getOrDefault("workorderid", "");
				if (state.status.equals("ClockOut")) return "Not clocked in";
				boolean stopping = id.equals(state.workOrderId);
				state.stopActivity();
				if (!stopping) {
					state.workOrderId = id;
					state.workSince = System.currentTimeMillis();
					state.status = "WorkOrder";
				}
				return "Work Order Event Added";
			}
			case "GetEmployeeKPI": {
				com.google.gson.JsonObject row = new com.google.gson.JsonObject();
				double work = state.workHours + (state.workOrderId.isEmpty() ? 0 : state.hoursSince(state.workSince));
				row.addProperty("ActualHoursWTD", work);
				row.addProperty("BilledHoursWTD", work);
				row.addProperty("BilledHoursGoal", data.get("BilledHoursGoal").getAsDouble());
				row.addProperty("ClockHoursWTD", state.clockHours + state.hoursSince(state.clockSince));
				answer.add(row);
				return answer.toString();
			}
			default:
				throw new IllegalArgumentException("unknown request type");
		}
	}

	private static String record(String shopPhone, String action) {
		if (shopPhone == null || action == null) throw new IllegalArgumentException("missing shop phone or action");
		usage.add(shopPhone + "/" + action);
		return "OK";
	}
}
