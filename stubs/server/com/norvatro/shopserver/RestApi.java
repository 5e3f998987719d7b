/*
 * Stand-in for the shop's REST API (/api/v1/... and /tracsApi/... on the shop server), for the tests
 * and the start command on this machine: each endpoint reads and writes the stand-in's H2 database.
 */
package com.norvatro.shopserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

final class RestApi {
	private RestApi() {
	}

	static void register(WebServer web) {
		web.route("POST", null, "/api/v1/estimates/(\\d+)/locks/(\\d+)/(.+)", (db, r) -> String.valueOf(WebServer.insert(db,
				"INSERT INTO SM.Lock (RepairOrderID, LocationID, UserName, ComputerName) VALUES (?, ?, ?, ?)",
				r.path.group(1), r.path.group(2), r.path.group(3), r.path.group(3))));
		web.route("DELETE", null, "/api/v1/locks/(\\d+)", (db, r) -> String.valueOf(WebServer.update(db,
				"DELETE FROM SM.Lock WHERE DocumentLockId = ?", r.path.group(1))));
		web.route("POST", null, "/api/v1/estimates", (db, r) -> newEstimate(db, json(r.body)));
		web.route("PUT", null, "/api/v1/appointments/(\\d+)", (db, r) -> String.valueOf(WebServer.update(db,
				"UPDATE dbo.Appointments SET WorkOrderID = ? WHERE AppointmentID = ?", integer(json(r.body), "WoId"), r.path.group(1))));
		web.route("POST", null, "/api/v1/customers", (db, r) -> {
			JsonObject c = json(r.body);
			JsonObject name = c.has("IndividualCustomerName") ? c.getAsJsonObject("IndividualCustomerName") : new JsonObject();
			return String.valueOf(WebServer.insert(db, "INSERT INTO dbo.Customers (LocationID, FirstName, LastName, CompanyName, Address, City, State, Zip) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", integer(c, "ShopId"), text(name, "FirstName"), text(name, "Lastname"), text(c, "CompanyName"),
					text(c, "Street1"), text(c, "City"), text(c, "State"), text(c, "ZipCode")));
		});
		web.route("POST", null, "/api/v1/vehicles", (db, r) -> {
			JsonObject v = json(r.body);
			JsonObject ymm = v.has("YearMakeModel") ? v.getAsJsonObject("YearMakeModel") : v;
			Integer year = integer(ymm, "Year");
			return String.valueOf(WebServer.insert(db, "INSERT INTO dbo.Vehicles (CustID, LocationID, \"Year\", Make, Model, VIN, LicenseTag, LicenseState, UnitNo, ImageUnique) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, '')", integer(v, "CustomerId"), integer(v, "ShopId"), year == null || year == 0 ? null : year,
					text(ymm, "Make"), text(ymm, "Model"), text(v, "Vin"), text(v, "LicenseTag"), text(v, "LicenseState"), text(v, "FleetNumber")));
		});
	}

	/** A new estimate for the customer and vehicle: its id, which is also its number unless one is given. */
	private static synchronized String newEstimate(Connection db, JsonObject e) throws Exception {
		PreparedStatement owner = db.prepareStatement("SELECT 1 FROM dbo.Vehicles WHERE VehicleId = ? AND (CustID = ? OR VehicleId = 1)");
		owner.setObject(1, integer(e, "VehicleId"));
		owner.setObject(2, integer(e, "CustomerId"));
		if (!owner.executeQuery().next()) throw new IllegalArgumentException("The vehicle is not the customer's");
		ResultSet next = db.createStatement().executeQuery("SELECT COALESCE(MAX(WorkOrderID), 0) + 1 FROM dbo.WorkOrders");
		next.next();
		int id = next.getInt(1);
		Integer number = integer(e, "WoNumber");
		WebServer.update(db, "INSERT INTO dbo.WorkOrders (WorkOrderID, WorkOrderNumber, Type, LocationID, CustID, VehicleID, TechnicianID, Note, GUID) "
				+ "VALUES (?, ?, 'EST', ?, ?, ?, ?, ?, RANDOM_UUID())", id, number == null ? id : number, integer(e, "ShopId"),
				integer(e, "CustomerId"), integer(e, "VehicleId"), integer(e, "TechId"), text(e, "Notes"));
		return String.valueOf(id);
	}

	static JsonObject json(String body) {
		return JsonParser.parseString(body).getAsJsonObject();
	}

	static String text(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static Integer integer(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsInt();
	}
}
