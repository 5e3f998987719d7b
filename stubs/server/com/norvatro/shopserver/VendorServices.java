/*
 * A plain stand-in for the vendor's web services (and the few third-party ones next to them: the NAPA VIN
 * decoder, CARFAX QuickVIN, the PDF viewer), used by the tests and the start command on this machine
 * (routes of WebServer). Each answer is worked out from the request, the shop's data in H2 and what was
 * uploaded before. What the services keep lives in tables of schema STANDIN, made here on demand (so a
 * ShopServer reset clears them too): Upload (images, videos, PDFs, diagnostic HTML), OrderUpload,
 * Inspection, InspectionScore, CarfaxOptIn, HistoryRow, Kpi. Small data files: stubs/data/vendor/.
 */
package com.norvatro.shopserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class VendorServices {
	static String dataDir = "stubs/data/vendor/";
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	/** request= name of /api/api.aspx → its method and handler. */
	private static final Map<String, Object[]> API = new HashMap<>();
	private static final String[] TABLES = {
		"CREATE SCHEMA IF NOT EXISTS STANDIN",
		"CREATE TABLE IF NOT EXISTS STANDIN.Upload (Guid VARCHAR(40) PRIMARY KEY, ShopPhone VARCHAR(20), ItemId VARCHAR(40),"
				+ " UploadType INT, Image VARBINARY, Video VARBINARY, Created TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
		"CREATE TABLE IF NOT EXISTS STANDIN.OrderUpload (Id VARCHAR(40) PRIMARY KEY, ShopPhone VARCHAR(20), Body CLOB,"
				+ " Created TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
		"CREATE TABLE IF NOT EXISTS STANDIN.Inspection (Id VARCHAR(40) PRIMARY KEY, MpiId VARCHAR(20), Vin VARCHAR(20),"
				+ " WorkOrderId VARCHAR(20), Body CLOB, Created TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
		"CREATE TABLE IF NOT EXISTS STANDIN.InspectionScore (ShopPhone VARCHAR(20), MpiId VARCHAR(20), Technician VARCHAR(100),"
				+ " Body CLOB, Created TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (ShopPhone, MpiId))",
		"CREATE TABLE IF NOT EXISTS STANDIN.CarfaxOptIn (ShopPhone VARCHAR(20) PRIMARY KEY, OptedIn INT)",
		"CREATE TABLE IF NOT EXISTS STANDIN.HistoryRow (Id INT IDENTITY PRIMARY KEY, Body CLOB,"
				+ " Received TIMESTAMP DEFAULT CURRENT_TIMESTAMP)",
		"CREATE TABLE IF NOT EXISTS STANDIN.Kpi (ShopPhone VARCHAR(20), Name VARCHAR(50), KpiValue BIGINT,"
				+ " Received TIMESTAMP DEFAULT CURRENT_TIMESTAMP)" };

	private VendorServices() {
	}

	static void register(WebServer web) {
		api("GET", "reversephone", VendorServices::reversePhone);
		api("POST", "orderupload", VendorServices::orderUpload);
		api("POST", "inspectionupload", VendorServices::inspectionUpload);
		api("POST", "inspectionscore", VendorServices::inspectionScore);
		api("GET", "survey", VendorServices::survey);
		api("POST", "imageupload", VendorServices::imageUpload);
		api("GET", "imagedelete", VendorServices::imageDelete);
		api("GET", "carfaxget", VendorServices::carfaxGet);
		api("GET", "carfaxset", VendorServices::carfaxSet);
		api("GET", "kpiquery", VendorServices::kpiQuery);
		api("POST", "kpihistory", VendorServices::kpiHistory);
		api("GET", "shopismultilocation", VendorServices::isMultiLocation);
		api("GET", "workordergetotherlocationhistory", VendorServices::otherLocationHistory);
		api("GET", "recommendationgetotherlocationhistory", VendorServices::otherLocationRecommendations);
		// /api/api.aspx per host, with the requests the code sends there (shop-api.example and customer-portal.example:
		// the hosts of Constants.java, which no code uses today)
		apiHost(web, "api.example", "reversephone", "orderupload", "inspectionupload");
		apiHost(web, "api.vendor.example", "imageupload");
		apiHost(web, "vendor.example", "inspectionscore");
		apiHost(web, "survey.example", "survey");
		apiHost(web, "shop.example", "imagedelete");
		apiHost(web, "media.example", "imageupload", "imagedelete");
		apiHost(web, "shopapi.example", "carfaxget", "carfaxset");
		apiHost(web, "customer-portal.example", "imageupload", "imagedelete");
		apiHost(web, "shop-api.example", "imageupload", "reversephone", "inspectionupload", "kpiquery", "kpihistory",
				"shopismultilocation", "workordergetotherlocationhistory", "recommendationgetotherlocationhistory", "carfaxget", "carfaxset");

		// For the Azure Blob Storage host too, only /images/<guid>.png of images uploaded here is
		// served; the real storage serves blobs at any path of a container.
		for (String host : new String[] { "storage.shop.example", "vehicle-photos.example", "imagestore.example",
				"media-storage.example", "botimage.blob.core.windows.net" }) {
			web.route("GET", host, "/images/([^/]+)\\.png", VendorServices::image);
		}
		for (String host : new String[] { "storage.shop.example", "media-storage.example" }) {
			web.route("GET", host, "/videos/([^/]+)\\.mp4", VendorServices::video);
		}
		for (String host : new String[] { "files.example", "media-storage.example" }) {
			web.route("GET", host, "/pdf/([^/]+)\\.pdf", VendorServices::pdf);
		}
		for (String host : new String[] { "www.shop.example", "customer-portal.example" }) {
			web.route("GET", host, "/imageget\\.aspx", VendorServices::imagePage);
		}
		for (String host : new String[] { "portal.example", "customer-portal.example" }) {
			web.route("GET", host, "/diagnostic\\.aspx", VendorServices::diagnosticPage);
			web.route("GET", host, "/order\\.aspx", VendorServices::orderPage);
		}
		for (String host : new String[] { "inspections.example", "customer-portal.example" }) {
			web.route("GET", host, "/inspection\\.aspx", VendorServices::inspectionPage);
		}
		for (String host : new String[] { "shop-reports.example", "customer-portal.example" }) {
			web.route("GET", host, "/reportcard\\.aspx", VendorServices::reportCard);
		}
		web.route("GET", "docs.google.com", "/gview", VendorServices::pdfViewer);
		web.route("POST", "www.napapunchout.com", "/Services/VehicleDecoder\\.svc/basic", VendorServices::decodeVin);
		web.route("POST", "quickvin.carfax.com", "/1", VendorServices::quickVin);
		web.route("GET", "api.example", "/licensedecode\\.aspx", VendorServices::licenseDecode);
		web.route("GET", "shop-api.example", "/api/licensedecode\\.aspx", VendorServices::licenseDecode);
		web.route("POST", "shop-api.example", "/api/history\\.aspx", VendorServices::historyUpload);
	}

	private static void api(String method, String request, WebServer.Endpoint endpoint) {
		API.put(request, new Object[] { method, endpoint });
	}

	private static void apiHost(WebServer web, String host, String... requests) {
		Set<String> served = new LinkedHashSet<>(Arrays.asList(requests));
		for (String method : new String[] { "GET", "POST" }) {
			web.route(method, host, "/api/api\\.aspx", (db, r) -> {
				String name = r.query.getOrDefault("request", "").toLowerCase();
				Object[] api = API.get(name);
				if (!served.contains(name) || !api[0].equals(method)) throw new IllegalArgumentException("unknown request " + name);
				return ((WebServer.Endpoint) api[1]).handle(db, r);
			});
		}
	}

	// ---- uploads: images, videos, the Launch PDF, the OBDLink HTML; plate reading ----

	/** POST imageupload: XML root{shopphone, itemid, type, image (base64), [video], imagetype}. Type 8 reads a plate. */
	static String imageUpload(Connection db, WebServer.Request r) throws Exception {
		String phone = shopPhone(db, tag(r.body, "shopphone"));
		int type = Integer.parseInt(tag(r.body, "type").trim());
		byte[] image = Base64.getMimeDecoder().decode(unescapeXml(tag(r.body, "image")).trim());
		if (image.length == 0) throw new IllegalArgumentException("no image");
		if (type == 8) return readPlate(db, image);
		String video = r.body.contains("<video>") ? tag(r.body, "video") : null;
		String guid = UUID.randomUUID().toString().toUpperCase();
		WebServer.update(ensure(db), "INSERT INTO STANDIN.Upload (Guid, ShopPhone, ItemId, UploadType, Image, Video) VALUES (?, ?, ?, ?, ?, ?)",
				guid, phone, tag(r.body, "itemid").trim(), type, image, video == null ? null : Base64.getMimeDecoder().decode(video.trim()));
		return guid;
	}

	/** GET imagedelete&guid=: "True" when something was deleted. */
	static String imageDelete(Connection db, WebServer.Request r) throws Exception {
		return WebServer.update(ensure(db), "DELETE FROM STANDIN.Upload WHERE Guid = ?", r.query.getOrDefault("guid", "")) > 0 ? "True" : "False";
	}

	static String image(Connection db, WebServer.Request r) throws Exception {
		return bytes(r, upload(db, r.path.group(1), "Image", null), null);
	}

	static String video(Connection db, WebServer.Request r) throws Exception {
		return bytes(r, upload(db, r.path.group(1), "Video", null), "video/mp4");
	}

	static String pdf(Connection db, WebServer.Request r) throws Exception {
		return bytes(r, upload(db, r.path.group(1), "Image", 9), "application/pdf");
	}

	/** The customer's link to an uploaded image or video. */
	static String imagePage(Connection db, WebServer.Request r) throws Exception {
		String id = r.query.getOrDefault("id", "");
		boolean isVideo = upload(db, id, "Video", null) != null;
		if (!isVideo && upload(db, id, "Image", null) == null) throw new IllegalArgumentException("no image " + id);
		return html(r, "Image", isVideo ? "<video controls src=\"https://storage.shop.example/videos/" + esc(id) + ".mp4\"></video>"
				: "<img src=\"https://storage.shop.example/images/" + esc(id) + ".png\">");
	}

	/** The OBDLink report uploaded as type 7, shown as its HTML. */
	static String diagnosticPage(Connection db, WebServer.Request r) throws Exception {
		byte[] report = upload(db, r.query.getOrDefault("id", ""), "Image", 7);
		if (report == null) throw new IllegalArgumentException("no diagnostic report");
		r.replyHeaders.put("Content-Type", "text/html; charset=utf-8");
		return new String(report, StandardCharsets.UTF_8);
	}

	/** docs.google.com/gview?url=: a viewer page for a PDF uploaded here. */
	static String pdfViewer(Connection db, WebServer.Request r) throws Exception {
		String url = r.query.getOrDefault("url", "");
		Matcher m = Pattern.compile("https?://(files\\.example|media-storage\\.example)/pdf/([^/]+)\\.pdf").matcher(url);
		byte[] pdf = m.matches() ? upload(db, m.group(2), "Image", 9) : null;
		if (pdf == null) throw new IllegalArgumentException("no document at " + url);
		return html(r, "Document", "<p>PDF, " + pdf.length + " bytes</p><embed type=\"application/pdf\" src=\"" + esc(url) + "\">");
	}

	/** The plate in a photo: the stand-in recognises the vehicles whose photo was uploaded (type 0, itemid = VehicleId). */
	static String readPlate(Connection db, byte[] photo) throws Exception {
		Long hash = pictureHash(photo);
		JsonArray results = new JsonArray();
		for (Map<String, Object> row : select(ensure(db), "SELECT u.Image, v.LicenseTag, v.LicenseState FROM STANDIN.Upload u"
				+ " JOIN dbo.Vehicles v ON CAST(v.VehicleId AS VARCHAR(20)) = u.ItemId WHERE u.UploadType = 0 AND v.LicenseTag <> ''"
				+ " ORDER BY u.Created DESC")) {
			byte[] known = (byte[]) row.get("Image");
			Long knownHash = hash == null ? null : pictureHash(known);
			if (Arrays.equals(known, photo) || (knownHash != null && Long.bitCount(hash ^ knownHash) <= 6)) {
				JsonObject plate = new JsonObject();
				plate.addProperty("plate", text(row.get("LicenseTag")));
				String state = text(row.get("LicenseState")).toUpperCase();
				boolean canada = Arrays.asList("AB BC MB NB NL NS NT NU ON PE QC SK YT".split(" ")).contains(state);
				plate.addProperty("region", (canada ? "CA-" : "US-") + state);
				results.add(plate);
				break;
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("results", results);
		return GSON.toJson(answer);
	}

	/** An 8x8 average hash of a picture (null when it is no picture ImageIO reads): alike photos give near hashes. */
	static Long pictureHash(byte[] picture) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
			if (image == null) return null;
			BufferedImage small = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g = small.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, 8, 8, null);
			g.dispose();
			int[] grey = small.getRaster().getPixels(0, 0, 8, 8, (int[]) null);
			double mean = Arrays.stream(grey).average().orElse(0);
			long hash = 0;
			for (int i = 0; i < 64; i++) if (grey[i] > mean) hash |= 1L << i;
			return hash;
		} catch (Exception e) {
			return null;
		}
	}

	// ---- orders, inspections, scores ----

	/** POST orderupload: [ {shopphone, ordertypeid, header columns...}, [ {detail columns...}... ] ] → the order's id. */
	static String orderUpload(Connection db, WebServer.Request r) throws Exception {
		String phone = shopPhone(db, r.query.get("shopphone"));
		JsonArray order = JsonParser.parseString(r.body).getAsJsonArray();
		if (!phone.equals(digits(str(order.get(0).getAsJsonObject(), "shopphone"))) || !order.get(1).isJsonArray())
			throw new IllegalArgumentException("not an order of shop " + phone);
		String id = UUID.randomUUID().toString().toUpperCase();
		WebServer.update(ensure(db), "INSERT INTO STANDIN.OrderUpload (Id, ShopPhone, Body) VALUES (?, ?, ?)", id, phone, r.body);
		return id;
	}

	static String orderPage(Connection db, WebServer.Request r) throws Exception {
		List<Map<String, Object>> rows = select(ensure(db), "SELECT ShopPhone, Body FROM STANDIN.OrderUpload WHERE Id = ?", r.query.getOrDefault("id", ""));
		if (rows.isEmpty()) throw new IllegalArgumentException("no order");
		JsonArray order = JsonParser.parseString(text(rows.get(0).get("Body"))).getAsJsonArray();
		StringBuilder page = new StringBuilder("<h1>" + esc(shopName(db, text(rows.get(0).get("ShopPhone")))) + "</h1><table>");
		for (Map.Entry<String, JsonElement> e : order.get(0).getAsJsonObject().entrySet()) {
			if (!e.getKey().equals("shopphone") && !e.getKey().equals("ordertypeid"))
				page.append("<tr><th>").append(esc(e.getKey())).append("</th><td>").append(esc(e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : "")).append("</td></tr>");
		}
		Set<String> columns = new LinkedHashSet<>();
		for (JsonElement line : order.get(1).getAsJsonArray()) columns.addAll(line.getAsJsonObject().keySet());
		page.append("</table><table><tr>");
		for (String column : columns) page.append("<th>").append(esc(column)).append("</th>");
		page.append("</tr>");
		for (JsonElement line : order.get(1).getAsJsonArray()) {
			page.append("<tr>");
			for (String column : columns) page.append("<td>").append(esc(str(line.getAsJsonObject(), column))).append("</td>");
			page.append("</tr>");
		}
		return html(r, "Order", page.append("</table>").toString());
	}

	/** POST inspectionupload: the Gson JSON of Inspection (or the older XML root{header, details{detailitem...}}) → its id. */
	static String inspectionUpload(Connection db, WebServer.Request r) throws Exception {
		JsonObject inspection = r.body.trim().startsWith("<") ? inspectionFromXml(r.body) : JsonParser.parseString(r.body).getAsJsonObject();
		if (!inspection.has("inspectionPoints")) throw new IllegalArgumentException("no inspection points");
		String id = UUID.randomUUID().toString().toUpperCase();
		WebServer.update(ensure(db), "INSERT INTO STANDIN.Inspection (Id, MpiId, Vin, WorkOrderId, Body) VALUES (?, ?, ?, ?, ?)", id,
				field(inspection, "mPIID", "MPIID"), field(inspection, "vehicle.vIN", "VIN"),
				field(inspection, "workOrder.workOrderID", "RepairOrderID"), GSON.toJson(inspection));
		return id;
	}

	private static JsonObject inspectionFromXml(String xml) {
		JsonObject inspection = new JsonObject();
		Pattern element = Pattern.compile("<(\\w+)>(.*?)</\\1>", Pattern.DOTALL);
		for (Matcher m = element.matcher(tag(xml, "header")); m.find();) inspection.addProperty(m.group(1), unescapeXml(m.group(2)));
		JsonArray points = new JsonArray();
		for (Matcher item = Pattern.compile("<detailitem>(.*?)</detailitem>", Pattern.DOTALL).matcher(xml); item.find();) {
			JsonObject point = new JsonObject();
			for (Matcher m = element.matcher(item.group(1)); m.find();) point.addProperty(m.group(1), unescapeXml(m.group(2)));
			points.add(point);
		}
		inspection.add("inspectionPoints", points);
		return inspection;
	}

	/** The customer's inspection report: the uploaded points by group (sb=decision: red first), with the totals. */
	static String inspectionPage(Connection db, WebServer.Request r) throws Exception {
		List<Map<String, Object>> rows = select(ensure(db), "SELECT Body FROM STANDIN.Inspection WHERE Id = ?", r.query.getOrDefault("inspectionid", ""));
		if (rows.isEmpty()) throw new IllegalArgumentException("no inspection");
		JsonObject inspection = JsonParser.parseString(text(rows.get(0).get("Body"))).getAsJsonObject();
		List<JsonObject> points = new ArrayList<>();
		for (JsonElement p : inspection.getAsJsonArray("inspectionPoints")) points.add(p.getAsJsonObject());
		boolean byDecision = r.query.getOrDefault("sb", "").toLowerCase().contains("decision");
		points.sort((a, b) -> byDecision && decision(a) != decision(b) ? decision(b) - decision(a)
				: !field(a, "groupName", "GroupName").equals(field(b, "groupName", "GroupName"))
						? field(a, "groupName", "GroupName").compareTo(field(b, "groupName", "GroupName"))
						: number(field(a, "sequence", "SequenceNo")) - number(field(b, "sequence", "SequenceNo")));
		int[] totals = new int[4];
		StringBuilder table = new StringBuilder("<table><tr><th>Group</th><th>Item</th><th>Result</th><th>Recommendation</th><th>Note</th></tr>");
		for (JsonObject p : points) {
			totals[decision(p)]++;
			table.append("<tr class=\"d").append(decision(p)).append("\"><td>").append(esc(field(p, "groupName", "GroupName")))
					.append("</td><td>").append(esc(field(p, "description", "Description"))).append("</td><td>")
					.append(new String[] { "Not checked", "Good", "Needs attention soon", "Needs attention now" }[decision(p)])
					.append("</td><td>").append(esc(field(p, "recommendText", "RecommendText"))).append("</td><td>")
					.append(esc(field(p, "note", "Note"))).append("</td></tr>");
		}
		String customer = (field(inspection, "customer.firstName", "CustomerFirstName") + " " + field(inspection, "customer.lastName", "CustomerLastName")).trim();
		String vehicle = field(inspection, "vehicle.year", "VehicleYear") + " " + field(inspection, "vehicle.make", "VehicleMake") + " "
				+ field(inspection, "vehicle.model", "VehicleModel");
		String body = (r.query.containsKey("b") ? "<div class=\"brand\">" + esc(r.query.get("b")) + "</div>" : "")
				+ "<h1>" + esc(field(inspection, "title", "ReportTitle")) + "</h1><p>" + esc(field(inspection, "dateTimeStamp", "DateTimeStamp"))
				+ "</p><p>" + esc(customer) + " " + esc(field(inspection, "customer.company", "CustomerCompany")) + "</p><p>" + esc(vehicle.trim())
				+ " VIN " + esc(field(inspection, "vehicle.vIN", "VIN")) + " Odometer " + esc(field(inspection, "odometer", "Odometer"))
				+ "</p><p>Technician " + esc(field(inspection, "technician.name", "Technician")) + "</p><p class=\"totals\">" + totals[1]
				+ " good, " + totals[2] + " soon, " + totals[3] + " now, " + totals[0] + " not checked</p>" + table + "</table>";
		return html(r, "Inspection", r.query.containsKey("t") ? "<div class=\"theme-" + esc(r.query.get("t")) + "\">" + body + "</div>" : body);
	}

	/** POST inspectionscore: the score card's JSON, kept per shop and MPIID (a new score replaces the old one). */
	static String inspectionScore(Connection db, WebServer.Request r) throws Exception {
		String phone = shopPhone(db, r.query.get("shopphone"));
		JsonObject score = JsonParser.parseString(r.body).getAsJsonObject();
		if (!phone.equals(digits(str(score, "ShopPhone")))) throw new IllegalArgumentException("score of another shop");
		WebServer.update(ensure(db), "MERGE INTO STANDIN.InspectionScore (ShopPhone, MpiId, Technician, Body) KEY (ShopPhone, MpiId) VALUES (?, ?, ?, ?)",
				phone, str(score, "MPIID"), str(score, "technician"), r.body);
		return "OK";
	}

	/** The shop's inspection report card: the uploaded scores summed per technician. */
	static String reportCard(Connection db, WebServer.Request r) throws Exception {
		String phone = shopPhone(db, r.query.get("p"));
		String[] sums = { "totalRed", "totalRedWithRecs", "totalYellow", "totalYellowWithRecs", "totalGreen", "totalRedPictures",
				"totalYellowPictures", "totalGreenPictures" };
		Map<String, long[]> perTech = new TreeMap<>();
		for (Map<String, Object> row : select(ensure(db), "SELECT Technician, Body FROM STANDIN.InspectionScore WHERE ShopPhone = ?", phone)) {
			JsonObject s = JsonParser.parseString(text(row.get("Body"))).getAsJsonObject();
			for (String tech : new String[] { text(row.get("Technician")), "All technicians" }) {
				long[] t = perTech.computeIfAbsent(tech.isEmpty() ? "(none)" : tech, k -> new long[sums.length + 3]);
				for (int i = 0; i < sums.length; i++) t[i] += number(str(s, sums[i]));
				t[sums.length]++;
				if (str(s, "isPassedRuleCheck").equals("true")) t[sums.length + 1]++;
				if (str(s, "isVehicleImage").equals("true")) t[sums.length + 2]++;
			}
		}
		StringBuilder page = new StringBuilder("<h1>" + esc(shopName(db, phone)) + " inspection report card</h1>");
		if (perTech.isEmpty()) return html(r, "Report card", page.append("<p>No inspections scored yet.</p>").toString());
		page.append("<table><tr><th>Technician</th><th>Inspections</th><th>Passed rules</th><th>Vehicle pictures</th><th>Red</th>"
				+ "<th>Red with recommendations</th><th>Yellow</th><th>Yellow with recommendations</th><th>Green</th><th>Pictures</th></tr>");
		for (Map.Entry<String, long[]> e : perTech.entrySet()) {
			long[] t = e.getValue();
			page.append("<tr><td>").append(esc(e.getKey())).append("</td><td>").append(t[8]).append("</td><td>").append(t[9]).append("</td><td>")
					.append(t[10]).append("</td><td>").append(t[0]).append("</td><td>").append(t[1]).append("</td><td>").append(t[2])
					.append("</td><td>").append(t[3]).append("</td><td>").append(t[4]).append("</td><td>").append(t[5] + t[6] + t[7]).append("</td></tr>");
		}
		return html(r, "Report card", page.append("</table>").toString());
	}

	/** GET survey&id=&phone=: [ {SurveyTitle, SurveyDescription, Question1..Question10 ("null" when unused)} ]. */
	static String survey(Connection db, WebServer.Request r) throws Exception {
		String phone = shopPhone(db, r.query.get("phone"));
		JsonObject all = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataDir + "survey.json")), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonObject survey = all.getAsJsonObject(r.query.getOrDefault("id", ""));
		if (survey == null) throw new IllegalArgumentException("no survey " + r.query.get("id"));
		JsonObject answer = new JsonObject();
		answer.addProperty("SurveyTitle", str(survey, "SurveyTitle"));
		answer.addProperty("SurveyDescription", str(survey, "SurveyDescription").replace("{shop}", shopName(db, phone)));
		JsonArray questions = survey.getAsJsonArray("Questions");
		for (int i = 1; i <= 10; i++) answer.addProperty("Question" + i, i <= questions.size() ? questions.get(i - 1).getAsString() : "null");
		JsonArray list = new JsonArray();
		list.add(answer);
		return GSON.toJson(list);
	}

	// ---- customers and vehicles ----

	/** GET reversephone&phone=<shop>&input=<digits>: the named customer with that phone, as JSON; "" when none. */
	static String reversePhone(Connection db, WebServer.Request r) throws Exception {
		shopPhone(db, r.query.get("phone"));
		String input = digits(r.query.get("input")).replaceFirst("^1(\\d{10})$", "$1");
		Map<String, Object> best = null;
		for (Map<String, Object> c : select(db, "SELECT p.PhoneNum, c.* FROM dbo.CustomerPhones p JOIN dbo.Customers c ON c.CustID = p.CustID ORDER BY c.CustID")) {
			boolean named = !text(c.get("LastName")).isEmpty() && !text(c.get("LastName")).equalsIgnoreCase("new customer")
					|| !text(c.get("CompanyName")).isEmpty();
			if (input.length() >= 7 && digits(text(c.get("PhoneNum"))).endsWith(input) && named
					&& (best == null || text(best.get("City")).isEmpty() && !text(c.get("City")).isEmpty())) best = c;
		}
		if (best == null) return "";
		JsonObject answer = new JsonObject();
		String[][] keys = { { "Company", "CompanyName" }, { "FirstName", "FirstName" }, { "LastName", "LastName" }, { "Address", "Address" },
				{ "City", "City" }, { "State", "State" }, { "Zip", "Zip" } };
		for (String[] k : keys) answer.addProperty(k[0], text(best.get(k[1])));
		r.replyHeaders.put("Content-Type", "application/json");
		return GSON.toJson(answer);
	}

	/** GET licensedecode.aspx?phone&plate&state&account: the VIN of the shop's vehicle with that plate (or, opted in to CARFAX, QuickVIN's). */
	static String licenseDecode(Connection db, WebServer.Request r) throws Exception {
		String phone = shopPhone(db, r.query.get("phone"));
		String plate = r.query.getOrDefault("plate", "").replaceAll("[\\s-]", "");
		String state = r.query.getOrDefault("state", "").trim();
		for (Map<String, Object> v : select(db, "SELECT VIN FROM dbo.Vehicles WHERE REPLACE(REPLACE(LicenseTag, ' ', ''), '-', '') = ?"
				+ " AND LicenseState = ? AND VIN <> '' ORDER BY VehicleId DESC", plate, state)) {
			return text(v.get("VIN"));
		}
		return carfaxGet(db, r, phone).equals("1") ? registeredVin(plate, state) : "";
	}

	/** POST quickvin.carfax.com/1: carfax-request{license-plate, state, product-data-id, location-id} → quickvinplus{vin-info{vin}}. */
	static String quickVin(Connection db, WebServer.Request r) throws Exception {
		if (tag(r.body, "product-data-id").trim().isEmpty()) throw new IllegalArgumentException("no product data id");
		// Plates are looked up only in registrations.txt under dataDir, not in any registration
		// records that CARFAX holds.
		String vin = registeredVin(unescapeXml(tag(r.body, "license-plate")).replaceAll("[\\s-]", ""), unescapeXml(tag(r.body, "state")).trim());
		r.replyHeaders.put("Content-Type", "text/xml; charset=utf-8");
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><carfax-response>" + (vin.isEmpty()
				? "<quickvinplus-error><message>No VIN found for this plate</message></quickvinplus-error>"
				: "<quickvinplus><vin-info><vin>" + vin + "</vin></vin-info></quickvinplus>") + "</carfax-response>";
	}

	private static String registeredVin(String plate, String state) throws Exception {
		for (String[] line : dataLines("registrations.txt")) {
			if (line[0].equalsIgnoreCase(plate) && line[1].equalsIgnoreCase(state)) return line[2];
		}
		return "";
	}

	/** NAPA VehicleDecoder SOAP DecodeByVin: year from the VIN's 10th character, make from its WMI, model and engine from vin.txt. */
	static String decodeVin(Connection db, WebServer.Request r) throws Exception {
		String action = "";
		if (r.headers != null) for (Map.Entry<String, List<String>> h : r.headers.entrySet()) if (h.getKey().equalsIgnoreCase("SOAPAction")) action += h.getValue();
		if (!action.contains("IVehicleDecoder/DecodeByVin") || tag(r.body, "accessToken").isEmpty())
			throw new IllegalArgumentException("not a DecodeByVin call");
		String vin = tag(r.body, "vin").trim().toUpperCase();
		StringBuilder result = new StringBuilder();
		String[] make = null, model = null;
		int year = 0;
		if (vin.matches("[A-HJ-NPR-Z0-9]{17}")) {
			int code = "ABCDEFGHJKLMNPRSTVWXY123456789".indexOf(vin.charAt(9));
			year = code < 0 ? 0 : 1980 + code + (Character.isLetter(vin.charAt(6)) ? 30 : 0);
			// Make, model and engine come only from the lines of vin.txt, so a VIN whose first
			// three characters and model pattern are not listed there decodes to an empty result.
			for (String[] line : dataLines("vin.txt")) {
				if (line[0].equals("W") && line[1].equals(vin.substring(0, 3))) make = line;
				if (line[0].equals("M") && line[1].equals(vin.substring(0, 3)) && vin.substring(3, 8).matches(line[2]) && model == null) model = line;
			}
		}
		if (make != null && model != null && year > 0 && year <= Year.now().getValue() + 1) {
			String[][] fields = { { "VIN", vin }, { "NAPAVehicleTypeDesc", make[4] }, { "NAPAVehicleTypeId", make[5] },
					{ "NAPAVehicleYear", String.valueOf(year) }, { "NAPAMakeDesc", make[2] }, { "NAPAMakeId", make[3] },
					{ "NAPAModelDesc", model[3] }, { "NAPAModelId", model[4] }, { "NAPAEngineDesc", model[5] }, { "NAPAEngineId", model[6] } };
			result.append("<a:DecodedVehicle>");
			for (String[] f : fields) result.append("<a:").append(f[0]).append('>').append(esc(f[1])).append("</a:").append(f[0]).append('>');
			result.append("</a:DecodedVehicle>");
		}
		r.replyHeaders.put("Content-Type", "text/xml; charset=utf-8");
		return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><DecodeByVinResponse xmlns=\"http://tempuri.org/\">"
				+ "<DecodeByVinResult xmlns:a=\"http://schemas.datacontract.org/2004/07/VehicleDecoder\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ result + "</DecodeByVinResult></DecodeByVinResponse></s:Body></s:Envelope>";
	}

	/** GET carfaxget&phone=: "1" when the shop opted in to CARFAX, else "0". */
	static String carfaxGet(Connection db, WebServer.Request r) throws Exception {
		return carfaxGet(db, r, shopPhone(db, r.query.get("phone")));
	}

	private static String carfaxGet(Connection db, WebServer.Request r, String phone) throws Exception {
		List<Map<String, Object>> rows = select(ensure(db), "SELECT OptedIn FROM STANDIN.CarfaxOptIn WHERE ShopPhone = ?", phone);
		return !rows.isEmpty() && ((Number) rows.get(0).get("OptedIn")).intValue() == 1 ? "1" : "0";
	}

	/** GET carfaxset&phone=&value=0|1: keeps the shop's choice and answers it. */
	static String carfaxSet(Connection db, WebServer.Request r) throws Exception {
		String phone = shopPhone(db, r.query.get("phone"));
		String value = r.query.getOrDefault("value", "");
		if (!value.equals("0") && !value.equals("1")) throw new IllegalArgumentException("value must be 0 or 1");
		WebServer.update(ensure(db), "MERGE INTO STANDIN.CarfaxOptIn (ShopPhone, OptedIn) KEY (ShopPhone) VALUES (?, ?)", phone, Integer.parseInt(value));
		return value;
	}

	// ---- service history, KPIs, other locations ----

	/** POST history.aspx?phone=: a JSON array of the shop's service-history rows; answers how many were kept. */
	static String historyUpload(Connection db, WebServer.Request r) throws Exception {
		shopPhone(db, r.query.get("phone"));
		JsonArray rows = JsonParser.parseString(r.body).getAsJsonArray();
		for (JsonElement row : rows) WebServer.update(ensure(db), "INSERT INTO STANDIN.HistoryRow (Body) VALUES (?)", GSON.toJson(row.getAsJsonObject()));
		return String.valueOf(rows.size());
	}

	/** GET kpiquery&phone=: the T-SQL the app runs on the shop database; its KPI column is "name=count;...". */
	static String kpiQuery(Connection db, WebServer.Request r) throws Exception {
		Map<String, Object> location = location(db, digits(r.query.get("phone")));
		if (location == null) return "";
		return "SELECT CONCAT('estimates=', COUNT(CASE WHEN Type = 'EST' THEN 1 END), ';repairorders=', COUNT(CASE WHEN Type = 'RO' THEN 1 END),"
				+ " ';invoices=', COUNT(CASE WHEN Type = 'INV' THEN 1 END), ';customers=', COUNT(DISTINCT CustID)) AS KPI"
				+ " FROM WorkOrders WITH (NOLOCK) WHERE LocationID = " + location.get("LocationID");
	}

	/** POST kpihistory&phone=: the KPI text "name=count;..." the query gave; kept per shop. */
	static String kpiHistory(Connection db, WebServer.Request r) throws Exception {
		String phone = shopPhone(db, r.query.get("phone"));
		String[] pairs = r.body.trim().split(";");
		for (String pair : pairs) {
			String[] kv = pair.split("=", 2);
			if (kv.length != 2 || !kv[1].trim().matches("\\d+")) throw new IllegalArgumentException("not a KPI: " + pair);
		}
		for (String pair : pairs) {
			String[] kv = pair.split("=", 2);
			WebServer.update(ensure(db), "INSERT INTO STANDIN.Kpi (ShopPhone, Name, KpiValue) VALUES (?, ?, ?)", phone, kv[0].trim(), Long.parseLong(kv[1].trim()));
		}
		return "OK";
	}

	/** GET shopismultilocation&phone=: "True" when the shop has other locations. */
	static String isMultiLocation(Connection db, WebServer.Request r) throws Exception {
		shopPhone(db, r.query.get("phone"));
		return select(db, "SELECT LocationID FROM SM.Location").size() > 1 ? "True" : "False";
	}

	/** GET workordergetotherlocationhistory&phone=&vin=: HTML of the VIN's orders and invoices at the other locations; "" when none. */
	static String otherLocationHistory(Connection db, WebServer.Request r) throws Exception {
		Object here = location(db, shopPhone(db, r.query.get("phone"))).get("LocationID");
		StringBuilder rows = new StringBuilder();
		for (Map<String, Object> w : otherOrders(db, r.query.getOrDefault("vin", ""), here, "'RO', 'INV'")) {
			List<String> lines = new ArrayList<>();
			for (Map<String, Object> li : select(db, "SELECT Description FROM dbo.LineItems WHERE WorkOrderID = ? ORDER BY LineItemID", w.get("WorkOrderID")))
				lines.add(esc(text(li.get("Description"))));
			rows.append("<tr><td>").append(esc(text(w.get("LocationName")))).append("</td><td>").append(esc(date(w.get("DateCreated"))))
					.append("</td><td>").append(w.get("WorkOrderNumber")).append("</td><td>").append(w.get("OdometerIn") == null ? "" : w.get("OdometerIn"))
					.append("</td><td>").append(String.join("<br>", lines)).append("</td></tr>");
		}
		return rows.length() == 0 ? "" : html(r, "Other locations' history", "<h1>Service at other locations</h1><table><tr><th>Location</th>"
				+ "<th>Date</th><th>Order</th><th>Odometer</th><th>Work</th></tr>" + rows + "</table>");
	}

	/** GET recommendationgetotherlocationhistory&phone=&vin=: HTML of what the other locations recommended (open estimates, inspections). */
	static String otherLocationRecommendations(Connection db, WebServer.Request r) throws Exception {
		Object here = location(db, shopPhone(db, r.query.get("phone"))).get("LocationID");
		String vin = r.query.getOrDefault("vin", "");
		StringBuilder rows = new StringBuilder();
		for (Map<String, Object> w : otherOrders(db, vin, here, "'EST'")) {
			for (Map<String, Object> li : select(db, "SELECT Description FROM dbo.LineItems WHERE WorkOrderID = ? ORDER BY LineItemID", w.get("WorkOrderID")))
				rows.append(recommendation(text(w.get("LocationName")), date(w.get("DateCreated")), text(li.get("Description")), "Estimate " + w.get("WorkOrderNumber")));
		}
		for (Map<String, Object> i : vin.isEmpty() ? List.<Map<String, Object>>of() : select(ensure(db), "SELECT i.Body, i.Created, l.Description AS LocationName"
				+ " FROM STANDIN.Inspection i JOIN dbo.WorkOrders w ON CAST(w.WorkOrderID AS VARCHAR(20)) = i.WorkOrderId"
				+ " JOIN SM.Location l ON l.LocationID = w.LocationID WHERE i.Vin = ? AND w.LocationID <> ? ORDER BY i.Created DESC", vin, here)) {
			for (JsonElement p : JsonParser.parseString(text(i.get("Body"))).getAsJsonObject().getAsJsonArray("inspectionPoints")) {
				String text = field(p.getAsJsonObject(), "recommendText", "RecommendText");
				if (decision(p.getAsJsonObject()) >= 2 && !text.isEmpty())
					rows.append(recommendation(text(i.get("LocationName")), date(i.get("Created")), text, "Inspection: " + field(p.getAsJsonObject(), "description", "Description")));
			}
		}
		return rows.length() == 0 ? "" : html(r, "Other locations' recommendations", "<h1>Recommendations from other locations</h1><table>"
				+ "<tr><th>Location</th><th>Date</th><th>Recommendation</th><th>From</th></tr>" + rows + "</table>");
	}

	private static List<Map<String, Object>> otherOrders(Connection db, String vin, Object here, String types) throws Exception {
		if (vin.trim().isEmpty()) return List.of();
		return select(db, "SELECT w.WorkOrderID, w.WorkOrderNumber, w.DateCreated, w.OdometerIn, l.Description AS LocationName FROM dbo.WorkOrders w"
				+ " JOIN dbo.Vehicles v ON v.VehicleId = w.VehicleID JOIN SM.Location l ON l.LocationID = w.LocationID"
				+ " WHERE v.VIN = ? AND w.LocationID <> ? AND w.Type IN (" + types + ") ORDER BY w.DateCreated DESC", vin.trim(), here);
	}

	private static String recommendation(String location, String date, String text, String from) {
		return "<tr><td>" + esc(location) + "</td><td>" + esc(date) + "</td><td>" + esc(text) + "</td><td>" + esc(from) + "</td></tr>";
	}

	// ---- helpers ----

	static Connection ensure(Connection db) throws Exception {
		try (Statement st = db.createStatement()) {
			for (String ddl : TABLES) st.execute(ddl);
		}
		return db;
	}

	static List<Map<String, Object>> select(Connection db, String sql, Object... values) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (PreparedStatement st = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) st.setObject(i + 1, values[i]);
			try (ResultSet rs = st.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
					for (int c = 1; c <= md.getColumnCount(); c++) {
						Object value = rs.getObject(c);
						if (value instanceof java.sql.Clob) value = ((java.sql.Clob) value).getSubString(1, (int) ((java.sql.Clob) value).length());
						if (value instanceof java.sql.Blob) value = ((java.sql.Blob) value).getBytes(1, (int) ((java.sql.Blob) value).length());
						row.put(md.getColumnLabel(c), value);
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/** The shop location whose phone has these digits, or null. */
	static Map<String, Object> location(Connection db, String phoneDigits) throws Exception {
		for (Map<String, Object> l : select(db, "SELECT LocationID, Description, Phone FROM SM.Location ORDER BY LocationID")) {
			if (!phoneDigits.isEmpty() && digits(text(l.get("Phone"))).equals(phoneDigits)) return l;
		}
		return null;
	}

	/** The digits of a shop phone that the shop data knows; throws for another. */
	static String shopPhone(Connection db, String phone) throws Exception {
		String digits = digits(phone);
		if (location(db, digits) == null) throw new IllegalArgumentException("unknown shop phone " + phone);
		return digits;
	}

	private static String shopName(Connection db, String phone) throws Exception {
		Map<String, Object> l = location(db, phone);
		return l == null ? "" : text(l.get("Description"));
	}

	private static byte[] upload(Connection db, String guid, String column, Integer type) throws Exception {
		List<Map<String, Object>> rows = select(ensure(db), "SELECT " + column + " AS Content, UploadType FROM STANDIN.Upload WHERE Guid = ?", guid);
		if (rows.isEmpty() || (type != null && ((Number) rows.get(0).get("UploadType")).intValue() != type)) return null;
		return (byte[]) rows.get(0).get("Content");
	}

	private static String bytes(WebServer.Request r, byte[] data, String contentType) {
		if (data == null) throw new IllegalArgumentException("not found");
		boolean png = data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P';
		r.replyHeaders.put("Content-Type", contentType != null ? contentType : png ? "image/png" : "image/jpeg");
		r.replyBytes = data;
		return "";
	}

	private static String html(WebServer.Request r, String title, String body) {
		r.replyHeaders.put("Content-Type", "text/html; charset=utf-8");
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
	}

	private static List<String[]> dataLines(String file) throws Exception {
		List<String[]> lines = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(dataDir + file), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) lines.add(line.trim().split("\\|"));
		}
		return lines;
	}

	/** The text between <name> and </name>; throws when absent. */
	static String tag(String xml, String name) {
		int start = xml == null ? -1 : xml.indexOf("<" + name + ">");
		int end = start < 0 ? -1 : xml.indexOf("</" + name + ">", start);
		if (end < 0) throw new IllegalArgumentException("no <" + name + ">");
		return xml.substring(start + name.length() + 2, end);
	}

	/** A field of an inspection: the first of the paths (dotted for the JSON's nested objects, case ignored) that is there. */
	private static String field(JsonObject o, String... paths) {
		for (String path : paths) {
			JsonElement e = o;
			for (String part : path.split("\\.")) {
				JsonElement next = null;
				if (e != null && e.isJsonObject()) {
					for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) if (entry.getKey().equalsIgnoreCase(part)) next = entry.getValue();
				}
				e = next;
			}
			if (e != null && e.isJsonPrimitive()) return e.getAsString();
		}
		return "";
	}

	private static int decision(JsonObject point) {
		int d = number(field(point, "decision", "Decision"));
		return d >= 0 && d <= 3 ? d : 0;
	}

	private static String str(JsonObject o, String key) {
		return field(o, key);
	}

	private static int number(String s) {
		try {
			return (int) Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static String digits(String s) {
		return s == null ? "" : s.replaceAll("\\D+", "");
	}

	private static String text(Object o) {
		return o == null ? "" : o.toString().trim();
	}

	private static String date(Object o) {
		return o == null ? "" : o.toString().replaceFirst("[ T].*", "");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unescapeXml(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
