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

/**
 * Registers handlers on the WebServer that pair an HTTP method and path pattern with SQL run on
 * the H2 connection the handler is given, using the path's regex groups as parameters. A handler
 * answers with a string: an id from the path, the result of WebServer.update or WebServer.insert,
 * or an empty body. Request bodies are read through json, text and integer, which turn a missing
 * or JSON-null field into "" or null. newEstimate and convertToRepairOrder are both static
 * synchronized, so they share the class lock and two requests cannot read the same MAX(...) + 1 at
 * once. An unknown item or canned job, a missing work order, a vehicle that belongs to another
 * customer, or an order that is not an estimate raises IllegalArgumentException.
 */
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
		web.route("PUT", null, "/api/v1/estimates/(\\d+)", (db, r) -> {
			// only the fields the body carries change
			JsonObject e = json(r.body);
			// an employee id of 0 is no employee
			String[][] fields = { { "PromisedDate", "PromisedDate" }, { "ServiceWriter", "ServiceWriterID" }, { "TechId", "TechnicianID" }, { "Notes", "Note" } };
			for (String[] field : fields) {
				if (e.has(field[0]) && !e.get(field[0]).isJsonNull()) {
					String value = e.get(field[0]).getAsString();
					WebServer.update(db, "UPDATE dbo.WorkOrders SET " + field[1] + " = ? WHERE WorkOrderID = ?", value.equals("0") ? null : value, r.path.group(1));
				}
			}
			return r.path.group(1);
		});
		web.route("POST", null, "/api/v1/estimates/(\\d+)/line-items", (db, r) -> {
			// each item of the catalog becomes a line of the order at its list price
			for (JsonElement line : JsonParser.parseString(r.body).getAsJsonArray()) {
				if (WebServer.update(db, "INSERT INTO dbo.LineItems (WorkOrderID, Type, Description, ItemID, ItemCode, CategoryID, Qty, Cost, ListPrice, Price, Total, Vendor, Taxable, CalcSupplies) "
						+ "SELECT ?, Type, Description, ItemID, ItemNumber, CategoryID, Qty, Cost, ListPrice, ListPrice, ListPrice * Qty, Vendor, Taxable, CalcSupplies FROM dbo.Items WHERE ItemID = ?",
						r.path.group(1), integer(line.getAsJsonObject(), "ItemId")) == 0) throw new IllegalArgumentException("No such item");
			}
			return r.path.group(1);
		});
		web.route("PUT", null, "/api/v1/estimates/(\\d+)/line-items/(\\d+)", (db, r) -> {
			JsonObject line = json(r.body);
			WebServer.update(db, "UPDATE dbo.LineItems SET Qty = ?, ActualHrs = ?, Total = Price * ? WHERE LineItemID = ? AND WorkOrderID = ?",
					line.get("Qty").getAsDouble(), line.get("ActualHrs").getAsDouble(), line.get("Qty").getAsDouble(), r.path.group(2), r.path.group(1));
			if (integer(line, "Tech") != null) WebServer.update(db, "UPDATE dbo.LineItems SET TechnicianID = ? WHERE LineItemID = ?", integer(line, "Tech"), r.path.group(2));
			return r.path.group(2);
		});
		web.route("DELETE", null, "/api/v1/estimates/(\\d+)/line-items/(\\d+)", (db, r) -> String.valueOf(WebServer.update(db,
				"DELETE FROM dbo.LineItems WHERE WorkOrderID = ? AND (LineItemID = ? OR ParentLineItemID = ?)", r.path.group(1), r.path.group(2), r.path.group(2))));
		web.route("POST", null, "/tracsApi/workOrder/(\\d+)/line-items", (db, r) -> {
			for (JsonElement line : JsonParser.parseString(r.body).getAsJsonArray()) {
				Integer tech = integer(line.getAsJsonObject(), "TechEmployeeId");
				WebServer.update(db, "UPDATE dbo.LineItems SET TechnicianID = ? WHERE LineItemID = ? AND WorkOrderID = ?",
						tech == null || tech == 0 ? null : tech, integer(line.getAsJsonObject(), "LineItemId"), r.path.group(1));
			}
			return r.path.group(1);
		});
		web.route("POST", null, "/tracsApi/workOrder/(\\d+)/odometers", (db, r) -> {
			// only the readings the body carries change
			JsonObject o = json(r.body);
			String[][] fields = { { "InOdometer", "OdometerIn" }, { "OutOdometer", "OdometerOut" } };
			for (String[] field : fields) {
				if (integer(o, field[0]) != null && WebServer.update(db, "UPDATE dbo.WorkOrders SET " + field[1] + " = ? WHERE WorkOrderID = ?",
						integer(o, field[0]), r.path.group(1)) == 0) throw new IllegalArgumentException("No such work order");
			}
			return r.path.group(1);
		});
		web.route("POST", null, "/api/v1/recommended-services/?", (db, r) -> {
			// each canned job becomes a recommendation for the vehicle, due now
			JsonObject s = json(r.body);
			for (JsonElement id : s.getAsJsonArray("ItemIds")) {
				if (WebServer.update(db, "INSERT INTO dbo.VehicleRecommendations (VehicleID, LocationID, CategoryID, RecommendDate, RecommendText) "
						+ "SELECT ?, ?, CategoryID, CAST(CURRENT_TIMESTAMP AS DATE), Description FROM dbo.CannedJobs WHERE CannedJobID = ?",
						integer(s, "VehicleId"), integer(s, "ShopId"), id.getAsInt()) == 0) throw new IllegalArgumentException("No such canned job");
			}
			return "";
		});
		web.route("PUT", null, "/api/v1/estimates/(\\d+)/convertToRepairOrder", (db, r) -> convertToRepairOrder(db, r.path.group(1)));
		web.route("PUT", null, "/api/v1/appointments/(\\d+)", (db, r) -> String.valueOf(WebServer.update(db,
				"UPDATE dbo.Appointments SET WorkOrderID = ? WHERE AppointmentID = ?", integer(json(r.body), "WoId"), r.path.group(1))));
		web.route("POST", null, "/api/v1/customers", (db, r) -> {
			JsonObject c = json(r.body);
			JsonObject name = c.has("IndividualCustomerName") ? c.getAsJsonObject("IndividualCustomerName") : new JsonObject();
			return String.valueOf(WebServer.insert(db, "INSERT INTO dbo.Customers (LocationID, FirstName, LastName, CompanyName, Address, City, State, Zip) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", integer(c, "ShopId"), text(name, "FirstName"), text(name, "Lastname"), text(c, "CompanyName"),
					text(c, "Street1"), text(c, "City"), text(c, "State"), text(c, "ZipCode")));
		});
		web.route("PUT", null, "/api/v1/customers/(\\d+)", (db, r) -> {
			JsonObject c = json(r.body);
			JsonObject name = c.has("IndividualCustomerName") ? c.getAsJsonObject("IndividualCustomerName") : new JsonObject();
			return String.valueOf(WebServer.update(db, "UPDATE dbo.Customers SET FirstName = ?, LastName = ?, CompanyName = ?, Address = ?, City = ?, State = ?, Zip = ?, Email = ? "
					+ "WHERE CustID = ?", text(name, "FirstName"), text(name, "Lastname"), text(c, "CompanyName"), text(c, "Street1"), text(c, "City"),
					text(c, "State"), text(c, "ZipCode"), text(c, "EmailAddress"), r.path.group(1)));
		});
		web.route("POST", null, "/api/v1/customer_phones/?", (db, r) -> savePhone(db, json(r.body), null));
		web.route("PUT", null, "/api/v1/customer_phones/(\\d+)", (db, r) -> savePhone(db, json(r.body), r.path.group(1)));
		web.route("PUT", null, "/api/v1/vehicles/(\\d+)", (db, r) -> {
			JsonObject v = json(r.body);
			// only the fields the body carries change
			String[][] fields = { { "Year", "\"Year\"" }, { "Make", "Make" }, { "Model", "Model" }, { "Engine", "Engine" }, { "Vin", "VIN" }, { "LicenseTag", "LicenseTag" }, { "LicenseState", "LicenseState" }, { "Notes", "Notes" }, { "FleetNumber", "UnitNo" } };
			for (String[] field : fields) {
				if (v.has(field[0]) && !v.get(field[0]).isJsonNull()) {
					WebServer.update(db, "UPDATE dbo.Vehicles SET " + field[1] + " = ? WHERE VehicleId = ?", v.get(field[0]).getAsString(), r.path.group(1));
				}
			}
			return r.path.group(1);
		});
		web.route("DELETE", null, "/api/v1/recommended-services/(\\d+)", (db, r) -> String.valueOf(WebServer.update(db,
				"DELETE FROM dbo.VehicleRecommendations WHERE RecommendationID = ?", r.path.group(1))));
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

	/** A new phone of the customer, or the phone with this id changed; a primary phone makes the others secondary. */
	private static String savePhone(Connection db, JsonObject p, String phoneId) throws Exception {
		boolean primary = p.has("IsPrimary") && p.get("IsPrimary").getAsBoolean();
		if (primary) WebServer.update(db, "UPDATE dbo.CustomerPhones SET IsPrimary = 0 WHERE CustID = ?", integer(p, "CustomerId"));
		if (phoneId == null) {
			return String.valueOf(WebServer.insert(db, "INSERT INTO dbo.CustomerPhones (CustID, PhoneNum, Description, IsPrimary) VALUES (?, ?, ?, ?)",
					integer(p, "CustomerId"), text(p, "PhoneNbr"), text(p, "Description"), primary));
		}
		WebServer.update(db, "UPDATE dbo.CustomerPhones SET PhoneNum = ?, Description = ?, IsPrimary = ? WHERE PhoneID = ?", text(p, "PhoneNbr"), text(p, "Description"), primary, phoneId);
		return phoneId;
	}

	/** The estimate becomes a repair order with the next repair order number. */
	private static synchronized String convertToRepairOrder(Connection db, String id) throws Exception {
		ResultSet next = db.createStatement().executeQuery("SELECT COALESCE(MAX(WorkOrderNumber), 0) + 1 FROM dbo.WorkOrders WHERE Type <> 'EST'");
		next.next();
		if (WebServer.update(db, "UPDATE dbo.WorkOrders SET Type = 'RO', WorkOrderNumber = ? WHERE WorkOrderID = ? AND Type = 'EST'", next.getInt(1), id) == 0) {
			throw new IllegalArgumentException("Not an estimate");
		}
		return id;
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
