/*
 * Stand-in for the repair-information services the app calls: ALLDATA Repair (my.alldata.com), Mitchell1
 * ProDemand / ShopKeyPro (aui.mitchell1.com; www1, www2, truck1 and truck2 of prodemand.com and
 * shopkeypro.com), SureTrack (the VehicleProfile API and www.askatech.com) and Identifix (identifix.com).
 * It is a plain stand-in used by the tests and the start command on this machine (routes of WebServer).
 * The sign-ins accept any non-empty user and password and hand out a session. The content is looked up
 * for the requested vehicle and item in the small data set stubs/data/repairinfo (alldata.json,
 * prodemand.json, suretrack.json, identifix.json, diagrams/*.svg). An unknown vehicle or item gets the
 * empty answer the app handles.
 */
package com.norvatro.shopserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class RepairInfoServices {
	private static final Path DATA = Paths.get("stubs/data/repairinfo");
	private static final String ALLDATA = "my.alldata.com";
	private static final String ALLDATA_COOKIE = "ADAG_SESSION";
	private static final String ADAG_REPAIR = "/ADAG/repair/ADConnect/v5/carids/";
	private static final String IDENTIFIX_COOKIE = ".ASPXAUTH";
	private static final String[] BRANDS = { "prodemand", "shopkeypro" };
	private static final String[] SUBDOMAINS = { "www", "truck" };

	/** ALLDATA session cookie value to user. */
	static final Map<String, String> allDataSessions = new ConcurrentHashMap<>();
	/** Mitchell1 transfer ticket (single use) to application code. */
	static final Map<String, String> mitchellTickets = new ConcurrentHashMap<>();
	/** Mitchell1 site session cookie value to its transfer ticket. */
	static final Map<String, String> mitchellSessions = new ConcurrentHashMap<>();
	/** Identifix session cookie value to user. */
	static final Map<String, String> identifixSessions = new ConcurrentHashMap<>();

	private RepairInfoServices() {
	}

	static void register(WebServer web) {
		// ALLDATA: every call after the sign-in must carry the session cookie (WebRequestHelper keeps it).
		web.route("POST", ALLDATA, "/ADAG/sso/login", (db, r) -> allDataLogin(r));
		web.route("GET", ALLDATA, "/ADAG/sso/profile", (db, r) -> allDataProfile(r));
		web.route("GET", ALLDATA, "/ADAG/sso/logout", (db, r) -> allDataLogout(r));
		web.route("GET", ALLDATA, "/ADAG/car-lookup/v3/vins/([^/]+)", RepairInfoServices::allDataVin);
		web.route("GET", ALLDATA, "/ADAG/repair/ADConnect/v5/carids/([^/]+)/(.+)", (db, r) -> allDataRepair(r));

		// Mitchell1 sign-in, then ProDemand / ShopKeyPro data, which must carry the session cookie of the sign-in.
		web.route("POST", "aui.mitchell1.com", "/api/v1/authenticate/transfer", (db, r) -> mitchellTransfer(r));
		for (String brand : BRANDS) {
			for (String sub : SUBDOMAINS) {
				web.route("POST", sub + "1." + brand + ".com", "/Main/Authorize", (db, r) -> mitchellAuthorize(r, sub, brand));
				String estimator = sub + "2." + brand + ".com";
				web.route("GET", estimator, "/PartsAndLabor/PartsAndLabor/CategoryList/(parts|labor)/", signedIn(RepairInfoServices::estimatorCategories));
				web.route("GET", estimator, "/PartsAndLabor/PartsAndLabor/(parts|labor)/([^/]+)/([^/]+)/", signedIn(RepairInfoServices::estimatorComponents));
				web.route("GET", estimator, "/PartsAndLabor/PartsAndLabor/labor/([^/]+)/([^/]+)/([^/]+)/([^/]+)/", signedIn(RepairInfoServices::laborItems));
				web.route("GET", estimator, "/PartsAndLabor/PartsAndLabor/parts/([^/]+)/([^/]+)/([^/]+)", signedIn(RepairInfoServices::partItems));
			}
			String www1 = "www1." + brand + ".com", www2 = "www2." + brand + ".com";
			web.route("GET", www2, "/PartsAndLabor/PartsAndLabor/CategoryList/fluids/", signedIn(RepairInfoServices::fluids));
			web.route("GET", www2, "/bulletin/categorizedList", signedIn(RepairInfoServices::bulletins));
			web.route("GET", www2, "/Api/HtmlContent/TireFitmentData", signedIn(r -> htmlOf(r, "tireFitment")));
			web.route("GET", www1, "/Api/Servicemanual/ArticleCategories", signedIn(RepairInfoServices::articleCategories));
			web.route("GET", www1, "/Api/Content/ArticleHeadings/([^/]+)", signedIn(RepairInfoServices::articleHeadings));
			web.route("GET", www1, "/Api/Content", signedIn(r -> r.query.containsKey("infoObjectId") ? wiringContent(r)
					: "Reset".equalsIgnoreCase(r.query.get("infoTypeGroup")) ? htmlOf(r, "resets") : json(r, new JsonObject())));
			web.route("GET", www1, "/Api/VehicleProfile/(TopReplaced|TopDtcs|TopSymptoms|TopSearches)", signedIn(RepairInfoServices::sureTrackCommon));
			// Opened in the web preview, which has no session.
			web.route("GET", www1, "/Bulletin/Article/", (db, r) -> bulletinArticle(r));
			web.route("GET", www1, "/img/(.+)", (db, r) -> mitchellImage(r));
		}
		web.route("GET", "www.askatech.com", "/swc/data/articles/list", signedIn(RepairInfoServices::askATechSearch));
		web.route("GET", "www.askatech.com", "/swc/data/articles", signedIn(RepairInfoServices::askATechArticle));

		// Identifix: sign-in (form post), the vehicle page with the top searches, sign-out (?abandon=yes).
		web.route("POST", "identifix.com", "(?i)/default\\.aspx", (db, r) -> identifixLogin(r));
		web.route("GET", "identifix.com", "(?i)/default\\.aspx", (db, r) -> identifixLogout(r));
		web.route("GET", "identifix.com", "(?i)/create_vehicle\\.aspx", (db, r) -> identifixVehicle(r));
	}

	// ---------------------------------------------------------------- ALLDATA

	static String allDataLogin(WebServer.Request r) {
		JsonObject body = parseObject(r.body);
		String user = str(body, "username").trim(), password = str(body, "password");
		boolean ok = !user.isEmpty() && !password.isEmpty();
		JsonObject answer = new JsonObject();
		answer.addProperty("authenticationResult", ok);
		answer.addProperty("locked", false);
		answer.addProperty("temporaryPassword", false);
		if (ok) {
			String token = UUID.randomUUID().toString();
			allDataSessions.put(token, user);
			r.replyHeaders.put("Set-Cookie", ALLDATA_COOKIE + "=" + token + "; Path=/; HttpOnly");
		}
		return json(r, answer);
	}

	private static String allDataUser(WebServer.Request r) {
		String user = allDataSessions.get(cookie(r, ALLDATA_COOKIE));
		if (user == null) throw new IllegalStateException("403 Forbidden: no ALLDATA session");
		return user;
	}

	static String allDataProfile(WebServer.Request r) {
		String user = allDataUser(r);
		// The profile comes from the user name alone, unlike the real service, which returns the
		// stored profile of the signed-in account. The id is the name's hash modulo 1000000, made
		// non-negative: a hash of -1234567 gives -234567, then 234567. The site fields are fixed
		// values.
		int id = Math.abs(user.hashCode() % 1000000);
		JsonObject site = new JsonObject();
		site.addProperty("siteId", 1001);
		site.addProperty("siteName", "Stand-in Repair Shop");
		site.addProperty("stateCd", "IL");
		JsonObject profile = new JsonObject();
		profile.addProperty("personProfileId", id);
		profile.addProperty("firstName", user);
		profile.addProperty("recieveSms", false);
		JsonObject embedded = new JsonObject();
		embedded.add("site", site);
		embedded.add("profile", profile);
		JsonObject answer = new JsonObject();
		answer.add("_embedded", embedded);
		answer.addProperty("userName", user);
		answer.addProperty("userId", id);
		answer.addProperty("brandRefName", "ALLDATA Repair");
		answer.addProperty("platformName", "web");
		answer.add("_links", links("https://my.alldata.com/ADAG/sso/profile"));
		return json(r, answer);
	}

	static String allDataLogout(WebServer.Request r) {
		String token = cookie(r, ALLDATA_COOKIE);
		if (token != null) allDataSessions.remove(token);
		r.replyHeaders.put("Set-Cookie", ALLDATA_COOKIE + "=; Path=/; Max-Age=0");
		return html(r, "<html><body>You have been signed out.</body></html>");
	}

	static String allDataVin(Connection db, WebServer.Request r) {
		allDataUser(r);
		String vin = r.path.group(1);
		JsonArray vehicles = arr(load("alldata.json"), "vehicles");
		JsonObject vehicle = findVehicle(vehicles, "", "", "", vin);
		if (vehicle == null && db != null) {
			// A VIN of the shop's database: the vehicle with the same year, make and model.
			try (PreparedStatement st = db.prepareStatement("SELECT \"Year\", Make, Model FROM dbo.Vehicles WHERE VIN = ?")) {
				st.setString(1, vin);
				ResultSet rs = st.executeQuery();
				if (rs.next()) vehicle = findVehicle(vehicles, rs.getString("Year"), rs.getString("Make"), rs.getString("Model"), "");
			} catch (Exception ignored) {
			}
		}
		JsonArray results = new JsonArray();
		if (vehicle != null) {
			for (JsonElement e : arr(vehicle, "cars")) {
				JsonObject car = e.getAsJsonObject();
				JsonObject result = new JsonObject();
				result.addProperty("carid", str(car, "carid"));
				result.addProperty("description", str(car, "description"));
				result.addProperty("year", str(vehicle, "year"));
				result.addProperty("make", str(vehicle, "make"));
				result.addProperty("model", str(vehicle, "model"));
				result.addProperty("engine", str(car, "engine"));
				result.add("acesEngineConfigNames", strings(str(car, "engine")));
				result.add("acesVehicleNames", strings(str(vehicle, "year") + " " + str(vehicle, "make") + " " + str(vehicle, "model")));
				results.add(result);
			}
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("vin", vin);
		answer.addProperty("count", results.size());
		answer.add("results", results);
		return json(r, answer);
	}

	/** One ALLDATA vehicle (car id) with its component tree; the root is component 1. */
	private static final class Car {
		final String carid;
		final JsonObject vehicle;
		final JsonObject root = new JsonObject();

		Car(String carid, JsonObject vehicle) {
			this.carid = carid;
			this.vehicle = vehicle;
			root.addProperty("id", "1");
			root.addProperty("title", "Vehicle");
			root.add("children", arr(vehicle, "components"));
		}

		String base() {
			return "https://my.alldata.com" + ADAG_REPAIR + carid;
		}

		String component(String id) {
			return base() + "/components/" + id;
		}

		String itype(String component, String itype) {
			return component(component) + "/itypes/" + itype;
		}

		/** The placeholder {base} of the data set: the car's path, as the service writes it in HTML. */
		String subst(String text) {
			return text.replace("{base}", ADAG_REPAIR + carid);
		}
	}

	/** A page of the data set: an information type of a component (the path runs from the root to it). */
	private static final class Page {
		final List<JsonObject> path;
		final JsonObject itype;

		Page(List<JsonObject> path, JsonObject itype) {
			this.path = path;
			this.itype = itype;
		}

		JsonObject component() {
			return path.get(path.size() - 1);
		}
	}

	private static final Pattern COMPONENT = Pattern.compile("components/(\\d+)");
	private static final Pattern ITYPE = Pattern.compile("components/(\\d+)/itypes/(\\d+)");
	private static final Pattern DOCUMENT = Pattern.compile("components/(\\d+)/itypes/(\\d+)/documents/(.+)");
	private static final Pattern SHOW_ITYPES = Pattern.compile("search/\\*/show_itypes/(\\d+)");
	private static final Pattern SUGGEST = Pattern.compile("suggest/(.+)");
	private static final Pattern IMAGE = Pattern.compile("(images|svgs)/([^/]+)");

	static String allDataRepair(WebServer.Request r) throws Exception {
		allDataUser(r);
		String carid = r.path.group(1);
		String rest = r.path.group(2).replaceAll("/+$", "");
		boolean flatten = "true".equalsIgnoreCase(r.query.get("flatten"));
		Car car = null;
		for (JsonElement v : arr(load("alldata.json"), "vehicles")) {
			for (JsonElement c : arr(v.getAsJsonObject(), "cars")) {
				if (str(c.getAsJsonObject(), "carid").equals(carid)) car = new Car(carid, v.getAsJsonObject());
			}
		}
		String self = "https://my.alldata.com" + ADAG_REPAIR + carid + "/" + r.path.group(2) + (flatten ? "?flatten=true" : "");
		Matcher m;
		if ((m = IMAGE.matcher(rest)).matches()) return allDataImage(r, car, m.group(1), m.group(2));
		if ((m = SUGGEST.matcher(rest)).matches()) return json(r, suggestions(car, m.group(1)));
		if (car == null) return json(r, emptyPage(self));
		if (rest.equals("federated_search")) return json(r, search(car, r.query.getOrDefault("search_terms", ""), r.query.get("page_size"), self));
		if ((m = SHOW_ITYPES.matcher(rest)).matches()) return json(r, showItypes(car, m.group(1), self));
		if ((m = DOCUMENT.matcher(rest)).matches()) return json(r, documentPage(car, m.group(1), m.group(2), m.group(3), self));
		if ((m = ITYPE.matcher(rest)).matches()) return json(r, itypePage(car, m.group(1), m.group(2), flatten, self));
		if ((m = COMPONENT.matcher(rest)).matches()) return json(r, componentPage(car, m.group(1), flatten, self));
		return json(r, emptyPage(self));
	}

	private static JsonObject emptyPage(String self) {
		return page(null, "", "", self, null, new JsonObject());
	}

	private static JsonObject page(String id, String type, String title, String self, JsonArray ancestors, JsonObject data) {
		JsonObject page = new JsonObject();
		if (id != null) page.addProperty("id", id);
		if (!type.isEmpty()) {
			page.addProperty("pageType", type);
			page.addProperty("type", type);
		}
		if (!title.isEmpty()) page.addProperty("title", title);
		page.add("_links", links(self));
		JsonObject embedded = new JsonObject();
		if (ancestors != null && ancestors.size() > 0) embedded.add("ancestors", ancestors);
		embedded.add("data", data);
		page.add("_embedded", embedded);
		return page;
	}

	private static JsonArray ancestors(Car car, List<JsonObject> path) {
		JsonArray ancestors = new JsonArray();
		if (path.size() < 2) return ancestors;
		for (JsonObject node : path) {
			JsonObject a = new JsonObject();
			a.addProperty("id", str(node, "id"));
			a.addProperty("title", str(node, "title"));
			a.addProperty("type", "component");
			a.addProperty("isPassthrough", false);
			a.add("_links", links(car.component(str(node, "id"))));
			ancestors.add(a);
		}
		return ancestors;
	}

	private static List<JsonObject> findComponent(JsonObject node, String id, List<JsonObject> path) {
		path.add(node);
		if (str(node, "id").equals(id)) return path;
		for (JsonElement child : arr(node, "children")) {
			List<JsonObject> found = findComponent(child.getAsJsonObject(), id, new ArrayList<>(path));
			if (found != null) return found;
		}
		return null;
	}

	/** Every page below the path's component (itself included), with an information type id or any (null). */
	private static List<Page> pages(List<JsonObject> path, String itypeId) {
		List<Page> pages = new ArrayList<>();
		JsonObject node = path.get(path.size() - 1);
		for (JsonElement it : arr(node, "itypes")) {
			if (itypeId == null || str(it.getAsJsonObject(), "id").equals(itypeId)) pages.add(new Page(path, it.getAsJsonObject()));
		}
		for (JsonElement child : arr(node, "children")) {
			List<JsonObject> childPath = new ArrayList<>(path);
			childPath.add(child.getAsJsonObject());
			pages.addAll(pages(childPath, itypeId));
		}
		return pages;
	}

	private static JsonObject componentJson(Car car, JsonObject node, boolean withChildren) {
		JsonObject c = new JsonObject();
		c.addProperty("id", str(node, "id"));
		c.addProperty("title", str(node, "title"));
		c.addProperty("hasComponents", arr(node, "children").size() > 0);
		c.add("_links", links(car.component(str(node, "id"))));
		if (withChildren && arr(node, "children").size() > 0) {
			JsonArray children = new JsonArray();
			for (JsonElement child : arr(node, "children")) children.add(componentJson(car, child.getAsJsonObject(), false));
			JsonObject embedded = new JsonObject();
			embedded.add("components", children);
			c.add("_embedded", embedded);
		}
		return c;
	}

	static JsonObject componentPage(Car car, String id, boolean flatten, String self) {
		List<JsonObject> path = findComponent(car.root, id, new ArrayList<>());
		if (path == null) return emptyPage(self);
		JsonObject node = path.get(path.size() - 1);
		JsonObject data = new JsonObject();
		JsonArray infoTypes = new JsonArray();
		if (flatten) {
			Map<String, String> seen = new LinkedHashMap<>();
			for (Page p : pages(path, null)) seen.putIfAbsent(str(p.itype, "id"), str(p.itype, "title"));
			seen.forEach((itId, title) -> infoTypes.add(infoType(itId, title, car.itype(id, itId) + "/?flatten=true")));
		} else {
			JsonArray components = new JsonArray();
			for (JsonElement child : arr(node, "children")) components.add(componentJson(car, child.getAsJsonObject(), true));
			if (components.size() > 0) data.add("components", components);
			for (JsonElement it : arr(node, "itypes")) {
				JsonObject itype = it.getAsJsonObject();
				infoTypes.add(infoType(str(itype, "id"), str(itype, "title"), car.itype(id, str(itype, "id"))));
			}
		}
		if (infoTypes.size() > 0) data.add("informationTypes", infoTypes);
		return page(id, "component", str(node, "title"), self, ancestors(car, path), data);
	}

	private static JsonObject infoType(String id, String title, String href) {
		JsonObject it = new JsonObject();
		it.addProperty("id", id);
		it.addProperty("title", title);
		it.add("_links", links(href));
		return it;
	}

	static JsonObject itypePage(Car car, String componentId, String itypeId, boolean flatten, String self) {
		List<JsonObject> path = findComponent(car.root, componentId, new ArrayList<>());
		if (path == null) return emptyPage(self);
		List<Page> found = new ArrayList<>();
		JsonObject own = null;
		for (JsonElement it : arr(path.get(path.size() - 1), "itypes")) {
			if (str(it.getAsJsonObject(), "id").equals(itypeId)) own = it.getAsJsonObject();
		}
		if (own != null && !flatten) found.add(new Page(path, own));
		else found = pages(path, itypeId);
		if (found.isEmpty()) return emptyPage(self);
		if (found.size() == 1) return renderPage(car, found.get(0), self);
		// Several pages below the component: one list of their bulletins or codes, else links to each page.
		JsonObject data = new JsonObject();
		String title = str(found.get(0).itype, "title");
		boolean tsbs = found.stream().allMatch(p -> p.itype.has("tsbs"));
		boolean nonStandards = found.stream().allMatch(p -> p.itype.has("nonStandards"));
		if (tsbs || nonStandards) {
			JsonArray items = new JsonArray();
			for (Page p : found) items.addAll(documents(car, p));
			data.add(tsbs ? "tsbs" : "nonStandards", items);
		} else {
			JsonArray results = new JsonArray();
			for (Page p : found) results.add(result(str(p.itype, "title") + " >> " + str(p.component(), "title"),
					car.itype(str(p.component(), "id"), str(p.itype, "id"))));
			data.add("results", results);
			data.addProperty("total", results.size());
		}
		return page(itypeId, "itype", title, self, ancestors(car, path), data);
	}

	/** The bulletins (tsbs) or codes (nonStandards) of a page, each linking to its document. */
	private static JsonArray documents(Car car, Page p) {
		JsonArray items = new JsonArray();
		boolean tsbs = p.itype.has("tsbs");
		for (JsonElement e : arr(p.itype, tsbs ? "tsbs" : "nonStandards")) {
			JsonObject doc = e.getAsJsonObject();
			String docId = tsbs ? str(doc, "number") : str(doc, "id");
			JsonObject item = new JsonObject();
			if (tsbs) {
				item.addProperty("number", docId);
				item.addProperty("date", str(doc, "date"));
			} else {
				item.addProperty("id", docId);
			}
			item.addProperty("title", str(doc, "title"));
			item.add("_links", links(car.itype(str(p.component(), "id"), str(p.itype, "id")) + "/documents/" + enc(docId)));
			items.add(item);
		}
		return items;
	}

	private static JsonObject renderPage(Car car, Page p, String self) {
		JsonObject it = p.itype, data = new JsonObject();
		String id = str(p.component(), "id") + "-" + str(it, "id");
		if (it.has("content")) data.addProperty("content", car.subst(str(it, "content")));
		if (it.has("article")) {
			JsonObject article = it.getAsJsonObject("article");
			data.add("article", article(id, str(article, "title"), car.subst(str(article, "content"))));
		}
		if (it.has("tsbs")) data.add("tsbs", documents(car, p));
		if (it.has("nonStandards")) data.add("nonStandards", documents(car, p));
		if (it.has("partsAndLabor")) data.add("partsAndLabor", JsonParser.parseString(car.subst(it.get("partsAndLabor").toString())));
		return page(id, "itype", str(it, "title"), self, ancestors(car, p.path), data);
	}

	private static JsonObject article(String id, String title, String content) {
		JsonObject article = new JsonObject();
		article.addProperty("id", id);
		article.addProperty("title", title);
		article.addProperty("content", content);
		return article;
	}

	static JsonObject documentPage(Car car, String componentId, String itypeId, String docId, String self) {
		List<JsonObject> path = findComponent(car.root, componentId, new ArrayList<>());
		if (path == null) return emptyPage(self);
		for (JsonElement it : arr(path.get(path.size() - 1), "itypes")) {
			JsonObject itype = it.getAsJsonObject();
			if (!str(itype, "id").equals(itypeId)) continue;
			for (String list : new String[] { "tsbs", "nonStandards" }) {
				for (JsonElement e : arr(itype, list)) {
					JsonObject doc = e.getAsJsonObject();
					if (docId.equals(str(doc, "number")) || docId.equals(str(doc, "id"))) {
						JsonObject data = new JsonObject();
						data.add("article", article(docId, str(doc, "title"), car.subst(str(doc, "content"))));
						return page(docId, "article", str(doc, "title"), self, ancestors(car, path), data);
					}
				}
			}
		}
		return emptyPage(self);
	}

	private static JsonObject result(String display, String href) {
		JsonObject result = new JsonObject();
		result.addProperty("display", display);
		result.add("_links", links(href));
		return result;
	}

	static JsonObject showItypes(Car car, String itypeId, String self) {
		JsonArray results = new JsonArray();
		for (Page p : pages(List.of(car.root), itypeId)) {
			results.add(result(str(p.itype, "title") + " >> " + str(p.component(), "title"), car.itype(str(p.component(), "id"), itypeId)));
		}
		JsonObject data = new JsonObject();
		data.add("results", results);
		data.addProperty("total", results.size());
		return page(null, "search", "Search", self, null, data);
	}

	/** An entry of the search index: a page or one of its documents. */
	private static final class Hit {
		final String group, display, href, text;

		Hit(String group, String display, String href, String text) {
			this.group = group;
			this.display = display;
			this.href = href;
			this.text = text.toLowerCase();
		}
	}

	private static List<Hit> index(Car car) {
		List<Hit> hits = new ArrayList<>();
		for (Page p : pages(List.of(car.root), null)) {
			StringBuilder where = new StringBuilder();
			for (JsonObject node : p.path) where.append(str(node, "title")).append(' ');
			String group = str(p.itype, "title"), href = car.itype(str(p.component(), "id"), str(p.itype, "id"));
			JsonObject article = p.itype.has("article") ? p.itype.getAsJsonObject("article") : new JsonObject();
			hits.add(new Hit(group, str(p.component(), "title") + " - " + (article.has("title") ? str(article, "title") : group), href,
					where + group + " " + str(article, "title") + " " + text(str(article, "content") + str(p.itype, "content"))));
			for (String list : new String[] { "tsbs", "nonStandards" }) {
				for (JsonElement e : arr(p.itype, list)) {
					JsonObject doc = e.getAsJsonObject();
					String docId = list.equals("tsbs") ? str(doc, "number") : str(doc, "id");
					hits.add(new Hit(group, str(doc, "title"), href + "/documents/" + enc(docId),
							where + group + " " + docId + " " + str(doc, "title") + " " + text(str(doc, "content"))));
				}
			}
		}
		return hits;
	}

	static JsonObject search(Car car, String terms, String pageSize, String self) {
		List<String> words = words(terms);
		int limit = pageSize != null && pageSize.matches("\\d+") ? Integer.parseInt(pageSize) : 100;
		Map<String, JsonArray> groups = new LinkedHashMap<>();
		int total = 0;
		for (Hit hit : index(car)) {
			if (words.isEmpty() || total >= limit || !words.stream().allMatch(hit.text::contains)) continue;
			groups.computeIfAbsent(hit.group, g -> new JsonArray()).add(result(hit.display, hit.href));
			total++;
		}
		JsonArray results = new JsonArray();
		groups.forEach((name, list) -> {
			JsonObject category = new JsonObject();
			category.addProperty("name", name);
			JsonObject group = new JsonObject();
			group.add("groupCategory", category);
			group.addProperty("total", list.size());
			group.add("results", list);
			results.add(group);
		});
		JsonObject inner = new JsonObject();
		inner.addProperty("total", total);
		inner.add("results", results);
		JsonObject genEmbedded = new JsonObject();
		genEmbedded.add("data", inner);
		JsonObject gen3 = new JsonObject();
		gen3.addProperty("app", "GEN3NA");
		gen3.addProperty("type", "search");
		gen3.add("_embedded", genEmbedded);
		JsonObject data = new JsonObject();
		data.addProperty("total", total);
		data.add("GEN3NA", gen3);
		JsonObject page = page(null, "search", "Search Results", self, null, data);
		page.addProperty("searchTerm", terms);
		return page;
	}

	static JsonObject suggestions(Car car, String term) {
		TreeSet<String> found = new TreeSet<>();
		String t = term.toLowerCase().trim();
		if (car != null && !t.isEmpty()) {
			for (Page p : pages(List.of(car.root), null)) {
				List<String> titles = new ArrayList<>();
				for (JsonObject node : p.path.subList(1, p.path.size())) titles.add(str(node, "title"));
				titles.add(str(p.component(), "title") + " " + str(p.itype, "title"));
				if (p.itype.has("article")) titles.add(str(p.itype.getAsJsonObject("article"), "title"));
				for (String list : new String[] { "tsbs", "nonStandards" }) {
					for (JsonElement e : arr(p.itype, list)) titles.add(str(e.getAsJsonObject(), "title"));
				}
				for (String title : titles) {
					if (title.toLowerCase().contains(t)) found.add(title.toLowerCase());
				}
			}
		}
		JsonArray suggestions = new JsonArray();
		found.stream().limit(10).forEach(suggestions::add);
		JsonObject answer = new JsonObject();
		answer.addProperty("inputTerms", term);
		answer.add("suggestions", suggestions);
		return answer;
	}

	static String allDataImage(WebServer.Request r, Car car, String kind, String name) throws Exception {
		if (car != null && kind.equals("images")) {
			for (JsonElement e : arr(car.vehicle, "images")) {
				if (e.getAsString().equals(name)) return bytes(r, "image/png", png(car.carid + "/" + name));
			}
		}
		if (car != null && kind.equals("svgs") && car.vehicle.has("svgs") && car.vehicle.getAsJsonObject("svgs").has(name)) {
			return bytes(r, "image/svg+xml", Files.readAllBytes(DATA.resolve("diagrams").resolve(car.vehicle.getAsJsonObject("svgs").get(name).getAsString())));
		}
		throw new IllegalArgumentException("404 Not Found: no image " + kind + "/" + name);
	}

	// ---------------------------------------------------------------- Mitchell1 (ProDemand / ShopKeyPro)

	private interface Content {
		String answer(WebServer.Request r) throws Exception;
	}

	/** A ProDemand / ShopKeyPro / SureTrack data route: refused without the session cookie that the sign-in set (askatech also wants AATLSearchInfo). */
	private static WebServer.Endpoint signedIn(Content content) {
		return (db, r) -> {
			String session = cookie(r, "ASP.NET_SessionId");
			if (session == null || !mitchellSessions.containsKey(session)) throw new IllegalStateException("403 Forbidden: no ProDemand session");
			if (r.path.pattern().pattern().startsWith("/swc/") && cookie(r, "AATLSearchInfo") == null) throw new IllegalStateException("403 Forbidden: not a ProDemand user");
			return content.answer(r);
		};
	}

	static String mitchellTransfer(WebServer.Request r) {
		JsonObject body = parseObject(r.body);
		String user = str(body, "Username").trim(), password = str(body, "Password"), app = str(body, "ApplicationCode");
		JsonObject response = new JsonObject();
		if (!user.isEmpty() && !password.isEmpty() && List.of("tusc1", "skpro1", "pdt1").contains(app)) {
			String ticket = UUID.randomUUID().toString().replace("-", "");
			mitchellTickets.put(ticket, app);
			response.addProperty("token", ticket);
			response.addProperty("userName", user);
		} else {
			response.add("token", JsonNull.INSTANCE);
			response.addProperty("message", user.isEmpty() || password.isEmpty() ? "Invalid username or password." : "Unknown application.");
		}
		JsonObject answer = new JsonObject();
		answer.add("AuthenticateTransferResponse", response);
		return json(r, answer);
	}

	static String mitchellAuthorize(WebServer.Request r, String sub, String brand) {
		String ticket = r.query.getOrDefault("transferTicket", "");
		String app = mitchellTickets.remove(ticket);
		String expected = sub.equals("truck") ? "pdt1" : brand.equals("prodemand") ? "tusc1" : "skpro1";
		if (app == null || !app.equals(expected)) {
			return html(r, "<html><body><div class=\"validation-summary-errors\">Login was unsuccessful. Please correct the errors and try again.</div></body></html>");
		}
		String session = UUID.randomUUID().toString().replace("-", "");
		mitchellSessions.put(session, ticket);
		r.replyHeaders.put("Set-Cookie", "ASP.NET_SessionId=" + session + "; path=/; HttpOnly");
		return html(r, "<html><head><title>" + (brand.equals("prodemand") ? "ProDemand" : "ShopKeyPro") + "</title></head><body>Signed in.</body></html>");
	}

	/** The ProDemand vehicle of the request's vehicle parameters (vin, else year/make/model), or null. */
	private static JsonObject mitchellVehicle(WebServer.Request r, String file) {
		Map<String, String> q = r.query;
		return findVehicle(arr(load(file), "vehicles"), q.get("year"), q.get("make"), q.get("model"), q.get("vin"));
	}

	private static JsonObject named(JsonArray list, String name) {
		for (JsonElement e : list) {
			if (str(e.getAsJsonObject(), "name").equalsIgnoreCase(name)) return e.getAsJsonObject();
		}
		return null;
	}

	/** A path segment as the app's EncodeEstimator wrote it ("/" as !2F!, "&" as !26!; the server decoded %20). */
	private static String segment(String s) {
		return s.replace("!2F!", "/").replace("!26!", "&");
	}

	/** The estimator item (category / item) of the request's vehicle: its components, or an empty list. */
	private static JsonArray estimatorComponents(WebServer.Request r, String kind, String category, String item) {
		JsonObject v = mitchellVehicle(r, "prodemand.json");
		JsonObject cat = v == null ? null : named(arr(v, kind), segment(category));
		JsonObject it = cat == null ? null : named(arr(cat, "items"), segment(item));
		return it == null ? new JsonArray() : arr(it, "components");
	}

	static String estimatorCategories(WebServer.Request r) {
		JsonObject v = mitchellVehicle(r, "prodemand.json");
		JsonArray items = new JsonArray();
		if (v != null) {
			for (JsonElement e : arr(v, r.path.group(1))) {
				JsonObject cat = e.getAsJsonObject(), out = new JsonObject();
				JsonArray sub = new JsonArray();
				for (JsonElement i : arr(cat, "items")) {
					JsonObject name = new JsonObject();
					name.addProperty("name", str(i.getAsJsonObject(), "name"));
					sub.add(name);
				}
				out.addProperty("name", str(cat, "name"));
				out.add("items", sub);
				items.add(out);
			}
		}
		JsonObject catList = new JsonObject();
		catList.add("items", items);
		JsonObject answer = new JsonObject();
		answer.add("catList", catList);
		return json(r, answer);
	}

	static String estimatorComponents(WebServer.Request r) {
		String kind = r.path.group(1);
		JsonArray components = new JsonArray();
		for (JsonElement e : estimatorComponents(r, kind, r.path.group(2), r.path.group(3))) {
			JsonObject c = e.getAsJsonObject(), out = new JsonObject();
			out.addProperty("name", str(c, "name"));
			if (kind.equals("labor")) out.addProperty("operation", str(c, "operation"));
			out.add("note", c.has("note") ? c.get("note") : JsonNull.INSTANCE);
			components.add(out);
		}
		JsonObject answer = new JsonObject();
		answer.add("components", components);
		return json(r, answer);
	}

	private static JsonObject estimatorComponent(WebServer.Request r, String kind, String name, String operation) {
		for (JsonElement e : estimatorComponents(r, kind, r.path.group(1), r.path.group(2))) {
			JsonObject c = e.getAsJsonObject();
			if (str(c, "name").equalsIgnoreCase(segment(name)) && (operation == null || str(c, "operation").equalsIgnoreCase(segment(operation)))) return c;
		}
		return null;
	}

	private static String separators(WebServer.Request r, JsonObject component, String listName, String[] fields) {
		JsonArray items = new JsonArray();
		if (component != null) {
			for (JsonElement e : arr(component, "items")) {
				JsonObject item = e.getAsJsonObject(), out = new JsonObject();
				for (String field : fields) out.addProperty(field, str(item, field));
				out.addProperty("hashId", Integer.toHexString((str(component, "name") + "|" + item).hashCode()));
				items.add(out);
			}
		}
		JsonArray separators = new JsonArray();
		if (items.size() > 0) {
			JsonObject separator = new JsonObject();
			if (listName.equals("laborItems")) {
				JsonObject labors = new JsonObject();
				labors.add("laborItems", items);
				JsonArray laborsItems = new JsonArray();
				laborsItems.add(labors);
				separator.add("laborsItems", laborsItems);
			} else {
				separator.add("partItems", items);
			}
			separators.add(separator);
		}
		JsonObject answer = new JsonObject();
		answer.add("separators", separators);
		return json(r, answer);
	}

	static String laborItems(WebServer.Request r) {
		return separators(r, estimatorComponent(r, "labor", r.path.group(3), r.path.group(4)), "laborItems",
				new String[] { "application", "laborTime", "note", "skill", "warrTime" });
	}

	static String partItems(WebServer.Request r) {
		return separators(r, estimatorComponent(r, "parts", r.path.group(3), null), "partItems",
				new String[] { "application", "callOut", "graphicId", "note", "partNo", "price", "priceCdn" });
	}

	static String fluids(WebServer.Request r) {
		JsonObject v = mitchellVehicle(r, "prodemand.json");
		JsonArray components = new JsonArray();
		if (v != null) {
			for (JsonElement e : arr(v, "fluids")) {
				JsonObject group = e.getAsJsonObject(), out = new JsonObject();
				JsonArray items = new JsonArray();
				for (JsonElement i : arr(group, "items")) {
					JsonObject item = i.getAsJsonObject(), o = new JsonObject();
					for (String f : new String[] { "application", "fluidSpec", "metricUnit", "metricVolume", "nMvcq", "note", "standardUnit", "standardVolume", "stdHeavy" }) {
						o.addProperty(f, str(item, f));
					}
					o.addProperty("hashId", Integer.toHexString((str(group, "name") + "|" + item).hashCode()));
					items.add(o);
				}
				out.addProperty("name", str(group, "name"));
				out.add("items", items);
				components.add(out);
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("components", components);
		return json(r, answer);
	}

	static String bulletins(WebServer.Request r) {
		JsonObject v = mitchellVehicle(r, "prodemand.json");
		JsonArray answer = new JsonArray();
		if (v != null) {
			for (JsonElement e : arr(v, "tsbs")) {
				JsonObject group = e.getAsJsonObject(), out = new JsonObject();
				JsonArray list = new JsonArray();
				for (JsonElement b : arr(group, "bulletins")) {
					JsonObject bulletin = b.getAsJsonObject(), o = new JsonObject();
					for (String f : new String[] { "publicationDate", "referenceNumber", "title" }) o.addProperty(f, str(bulletin, f));
					list.add(o);
				}
				out.addProperty("name", str(group, "name"));
				out.addProperty("count", list.size());
				out.add("bulletins", list);
				answer.add(out);
			}
		}
		return json(r, answer);
	}

	static String bulletinArticle(WebServer.Request r) {
		JsonObject v = mitchellVehicle(r, "prodemand.json");
		String reference = r.query.getOrDefault("referenceNumber", "");
		if (v != null) {
			for (JsonElement e : arr(v, "tsbs")) {
				for (JsonElement b : arr(e.getAsJsonObject(), "bulletins")) {
					JsonObject bulletin = b.getAsJsonObject();
					if (str(bulletin, "referenceNumber").equalsIgnoreCase(reference)) {
						return html(r, "<html><body><h2>" + str(bulletin, "title") + "</h2><p>Reference " + reference + ", published "
								+ str(bulletin, "publicationDate") + "</p><p>" + str(bulletin, "body") + "</p></body></html>");
					}
				}
			}
		}
		return html(r, "<html><body><p>No bulletin was found.</p></body></html>");
	}

	/** Tire fitment or resets: {"html": ...} for the vehicle, {} when there is none. */
	static String htmlOf(WebServer.Request r, String field) {
		JsonObject v = mitchellVehicle(r, "prodemand.json"), answer = new JsonObject();
		if (v != null && !str(v, field).isEmpty()) answer.addProperty("html", str(v, field));
		return json(r, answer);
	}

	static String articleCategories(WebServer.Request r) {
		JsonObject v = mitchellVehicle(r, "prodemand.json");
		JsonArray top = new JsonArray();
		if (v != null && v.has("wiring")) {
			String id = str(v.getAsJsonObject("wiring"), "id");
			JsonArray diagrams = new JsonArray();
			diagrams.add(category("USING MITCHELL1'S SYSTEM WIRING DIAGRAMS", id + "-USING", null));
			diagrams.add(category("SYSTEM WIRING DIAGRAMS", id, null));
			JsonArray lookups = new JsonArray();
			lookups.add(category("Fluid Capacities", null, new JsonArray()));
			lookups.add(category("Wiring Diagrams", null, diagrams));
			top.add(category("Maintenance", null, new JsonArray()));
			top.add(category("Quick Lookups", null, lookups));
		}
		JsonObject categories = new JsonObject();
		categories.add("items", top);
		JsonObject answer = new JsonObject();
		answer.add("articleCategories", categories);
		return json(r, answer);
	}

	private static JsonObject category(String name, String id, JsonArray items) {
		JsonObject c = new JsonObject();
		c.addProperty("name", name);
		if (id != null) c.addProperty("id", id);
		if (items != null) c.add("items", items);
		return c;
	}

	static String articleHeadings(WebServer.Request r) {
		String id = r.path.group(1);
		JsonArray answer = new JsonArray();
		for (JsonElement v : arr(load("prodemand.json"), "vehicles")) {
			JsonObject wiring = v.getAsJsonObject().getAsJsonObject("wiring");
			if (wiring == null || !str(wiring, "id").equals(id)) continue;
			for (JsonElement h : arr(wiring, "headings")) {
				JsonObject heading = h.getAsJsonObject(), out = new JsonObject();
				JsonArray items = new JsonArray();
				for (JsonElement i : arr(heading, "items")) {
					JsonObject item = new JsonObject();
					item.addProperty("id", str(i.getAsJsonObject(), "id"));
					item.addProperty("title", str(i.getAsJsonObject(), "title"));
					items.add(item);
				}
				out.addProperty("id", str(heading, "id"));
				out.addProperty("title", str(heading, "title"));
				out.add("items", items);
				answer.add(out);
			}
		}
		return json(r, answer);
	}

	/** Every wiring heading and item of the data set, by id. */
	private static Map<String, JsonObject> wiringArticles() {
		Map<String, JsonObject> articles = new HashMap<>();
		for (JsonElement v : arr(load("prodemand.json"), "vehicles")) {
			JsonObject wiring = v.getAsJsonObject().getAsJsonObject("wiring");
			if (wiring == null) continue;
			for (JsonElement h : arr(wiring, "headings")) {
				articles.put(str(h.getAsJsonObject(), "id"), h.getAsJsonObject());
				for (JsonElement i : arr(h.getAsJsonObject(), "items")) articles.put(str(i.getAsJsonObject(), "id"), i.getAsJsonObject());
			}
		}
		return articles;
	}

	static String wiringContent(WebServer.Request r) {
		JsonObject article = wiringArticles().get(r.query.get("infoObjectId"));
		JsonArray answer = new JsonArray();
		if (article != null) {
			boolean legacy = article.has("legacyImages") && article.get("legacyImages").getAsBoolean();
			StringBuilder html = new StringBuilder("<div class=\"article\"><h2>" + str(article, "title") + "</h2>");
			int n = 0;
			for (JsonElement f : arr(article, "figures")) {
				JsonObject figure = f.getAsJsonObject();
				n++;
				html.append("<div class=\"figure\"><span class=\"imageCaption\">").append(str(figure, "caption")).append("</span>");
				if (legacy) html.append("<img src=\"/img/").append(str(figure, "image")).append("\" name=\"fig").append(n).append("\" />");
				else html.append("<object data=\"/img/").append(str(figure, "image")).append("\" id=\"fig").append(n).append("\" type=\"image/svg+xml\"></object>");
				html.append("</div>");
			}
			html.append("</div>");
			JsonObject out = new JsonObject();
			out.addProperty("id", r.query.get("infoObjectId"));
			out.addProperty("title", str(article, "title"));
			out.addProperty("html", html.toString());
			answer.add(out);
		}
		return json(r, answer);
	}

	static String mitchellImage(WebServer.Request r) throws Exception {
		String name = r.path.group(1);
		for (JsonElement v : arr(load("prodemand.json"), "vehicles")) {
			for (JsonElement c : arr(v.getAsJsonObject(), "parts")) {
				for (JsonElement i : arr(c.getAsJsonObject(), "items")) {
					for (JsonElement comp : arr(i.getAsJsonObject(), "components")) {
						for (JsonElement part : arr(comp.getAsJsonObject(), "items")) {
							if (!name.isEmpty() && str(part.getAsJsonObject(), "graphicId").equals(name)) return bytes(r, "image/png", png(name));
						}
					}
				}
			}
		}
		for (JsonObject article : wiringArticles().values()) {
			for (JsonElement f : arr(article, "figures")) {
				if (str(f.getAsJsonObject(), "image").equals(name)) {
					return bytes(r, "image/svg+xml", Files.readAllBytes(DATA.resolve("diagrams").resolve(str(f.getAsJsonObject(), "svg"))));
				}
			}
		}
		throw new IllegalArgumentException("404 Not Found: no image " + name);
	}

	// ---------------------------------------------------------------- SureTrack (VehicleProfile, askatech)

	static String sureTrackCommon(WebServer.Request r) {
		String kind = r.path.group(1);
		String field = Map.of("TopReplaced", "topReplaced", "TopDtcs", "topDtcs", "TopSymptoms", "topSymptoms", "TopSearches", "topSearches").get(kind);
		JsonObject v = mitchellVehicle(r, "suretrack.json");
		JsonArray answer = new JsonArray();
		if (v != null) {
			for (JsonElement e : arr(v, field)) {
				JsonObject item = e.getAsJsonObject(), out = new JsonObject();
				out.addProperty("name", str(item, "name"));
				if (item.has("count")) out.addProperty("count", item.get("count").getAsInt());
				if (item.has("description")) out.addProperty("description", str(item, "description"));
				else if (kind.equals("TopDtcs") || kind.equals("TopSymptoms")) out.add("description", JsonNull.INSTANCE);
				answer.add(out);
			}
		}
		return json(r, answer);
	}

	private static String articleText(JsonObject article) {
		StringBuilder text = new StringBuilder(str(article, "Title") + " " + str(article, "Summary") + " " + str(article, "keywords"));
		for (JsonElement s : arr(article, "sections")) {
			for (JsonElement t : s.getAsJsonArray()) text.append(' ').append(t.getAsString());
		}
		return text.toString().toLowerCase();
	}

	static String askATechSearch(WebServer.Request r) {
		JsonObject v = mitchellVehicle(r, "suretrack.json");
		List<String> words = words(r.query.getOrDefault("searchTerms", ""));
		int size = parseInt(r.query.get("pageSize"), 10), number = parseInt(r.query.get("pageNumber"), 0);
		List<JsonObject> found = new ArrayList<>();
		if (v != null && !words.isEmpty()) {
			for (JsonElement e : arr(v, "articles")) {
				String text = articleText(e.getAsJsonObject());
				if (words.stream().allMatch(text::contains)) found.add(e.getAsJsonObject());
			}
		}
		JsonArray answer = new JsonArray();
		for (int i = number * size; i < found.size() && i < (number + 1) * size; i++) {
			JsonObject article = found.get(i), out = new JsonObject();
			out.addProperty("FixedItCount", article.has("FixedItCount") ? article.get("FixedItCount").getAsInt() : 0);
			for (String f : new String[] { "Id", "Summary", "Title", "Type" }) out.addProperty(f, str(article, f));
			answer.add(out);
		}
		return json(r, answer);
	}

	static String askATechArticle(WebServer.Request r) {
		String id = r.query.getOrDefault("articleId", "");
		for (JsonElement v : arr(load("suretrack.json"), "vehicles")) {
			for (JsonElement e : arr(v.getAsJsonObject(), "articles")) {
				JsonObject article = e.getAsJsonObject();
				if (!str(article, "Id").equals(id)) continue;
				JsonArray sections = new JsonArray();
				int n = 0;
				for (JsonElement s : arr(article, "sections")) {
					JsonArray items = new JsonArray();
					for (JsonElement t : s.getAsJsonArray()) {
						JsonObject item = new JsonObject();
						item.addProperty("Text", t.getAsString());
						items.add(item);
					}
					JsonObject section = new JsonObject();
					section.addProperty("Order", ++n);
					section.add("OrderedContentItems", items);
					sections.add(section);
				}
				JsonObject content = new JsonObject();
				content.add("OrderedSections", sections);
				JsonObject answer = new JsonObject();
				for (String f : new String[] { "Id", "Title", "Type" }) answer.addProperty(f, str(article, f));
				answer.addProperty("FixedItCount", article.has("FixedItCount") ? article.get("FixedItCount").getAsInt() : 0);
				answer.add("Content", content);
				return json(r, answer);
			}
		}
		return "";
	}

	// ---------------------------------------------------------------- Identifix

	private static final String IDENTIFIX_LOGIN_PAGE = "<html><head><title>Identifix Direct-Hit</title></head><body><form method=\"post\" action=\"Default.aspx\">"
			+ "<input name=\"ctl00$MainContent$txtUsername\" /><input name=\"ctl00$MainContent$txtPassword\" type=\"password\" />%s</form></body></html>";

	static String identifixLogin(WebServer.Request r) throws Exception {
		Map<String, String> form = new HashMap<>();
		for (String pair : (r.body == null ? "" : r.body).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].isEmpty()) continue;
			form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String user = form.getOrDefault("ctl00$MainContent$txtUsername", "").trim();
		String password = form.getOrDefault("ctl00$MainContent$txtPassword", "");
		if (user.isEmpty() || password.isEmpty()) {
			return html(r, String.format(IDENTIFIX_LOGIN_PAGE, "<span class=\"error\">Invalid username or password.</span>"));
		}
		String session = UUID.randomUUID().toString().replace("-", "");
		identifixSessions.put(session, user);
		r.replyHeaders.put("Set-Cookie", IDENTIFIX_COOKIE + "=" + session + "; path=/; HttpOnly");
		return html(r, "<html><head><title>Identifix Direct-Hit</title></head><body>Welcome, " + user + ".</body></html>");
	}

	static String identifixLogout(WebServer.Request r) {
		if ("yes".equalsIgnoreCase(r.query.get("abandon"))) {
			String session = cookie(r, IDENTIFIX_COOKIE);
			if (session != null) identifixSessions.remove(session);
			r.replyHeaders.put("Set-Cookie", IDENTIFIX_COOKIE + "=; path=/; Max-Age=0");
		}
		return html(r, String.format(IDENTIFIX_LOGIN_PAGE, ""));
	}

	static String identifixVehicle(WebServer.Request r) {
		// Not tied to the sign-in: IdentifixHelper fetches this page through HttpHelper.HttpGet with no cookie.
		String aaia = r.query.getOrDefault("aaia", ""), description = norm(r.query.getOrDefault("vehicle_description", ""));
		JsonObject vehicle = null;
		for (JsonElement e : arr(load("identifix.json"), "vehicles")) {
			JsonObject v = e.getAsJsonObject();
			if (!aaia.isEmpty() && str(v, "aaia").equals(aaia)) vehicle = v;
		}
		for (JsonElement e : arr(load("identifix.json"), "vehicles")) {
			JsonObject v = e.getAsJsonObject();
			if (vehicle == null && !description.isEmpty() && description.contains(norm(str(v, "year"))) && description.contains(norm(str(v, "make")))
					&& description.contains(norm(str(v, "model")))) vehicle = v;
		}
		StringBuilder html = new StringBuilder("<html><head><title>Identifix Direct-Hit</title></head><body>");
		if (vehicle == null) {
			html.append("<p>The vehicle was not found.</p>");
		} else {
			html.append("<h2>").append(str(vehicle, "year")).append(' ').append(str(vehicle, "make")).append(' ').append(str(vehicle, "model"))
					.append("</h2><div class=\"TopSearches\"><h3>Top Searches</h3><ul>");
			int n = 0;
			for (JsonElement e : arr(vehicle, "topSearches")) {
				String text = e.getAsString();
				html.append(String.format("<li><a id=\"ctl00_MainContent_rptTopSearches_ctl%02d_TopSearchesAnchor\" href=\"javascript:void(DoSearch('%s'))\">%s</a></li>",
						n++, text.replace("'", ""), text));
			}
			html.append("</ul></div>");
		}
		return html(r, html.append("</body></html>").toString());
	}

	// ---------------------------------------------------------------- helpers

	private static JsonObject load(String file) {
		try {
			return JsonParser.parseString(new String(Files.readAllBytes(DATA.resolve(file)), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception ex) {
			throw new IllegalStateException("cannot read " + DATA.resolve(file) + ": " + ex.getMessage(), ex);
		}
	}

	private static JsonObject parseObject(String text) {
		try {
			JsonElement e = JsonParser.parseString(text == null ? "" : text);
			return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		} catch (Exception ex) {
			return new JsonObject();
		}
	}

	private static String str(JsonObject o, String key) {
		return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private static JsonArray arr(JsonObject o, String key) {
		return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
	}

	private static JsonArray strings(String... values) {
		JsonArray a = new JsonArray();
		for (String v : values) a.add(v);
		return a;
	}

	private static JsonObject links(String href) {
		JsonObject self = new JsonObject();
		self.addProperty("href", href);
		JsonObject links = new JsonObject();
		links.add("self", self);
		return links;
	}

	/** Lower case letters and digits only, so "F-150" and "f150" are the same model. */
	private static String norm(String s) {
		return s == null ? "" : s.toLowerCase().replaceAll("[^a-z0-9]", "");
	}

	/** The vehicle of the list with this VIN, else with this year, make and model; null when none. */
	private static JsonObject findVehicle(JsonArray vehicles, String year, String make, String model, String vin) {
		for (JsonElement e : vehicles) {
			JsonObject v = e.getAsJsonObject();
			for (JsonElement known : arr(v, "vins")) {
				if (vin != null && !vin.isEmpty() && known.getAsString().equalsIgnoreCase(vin.trim())) return v;
			}
		}
		for (JsonElement e : vehicles) {
			JsonObject v = e.getAsJsonObject();
			if (!norm(year).isEmpty() && norm(year).equals(norm(str(v, "year"))) && norm(make).equals(norm(str(v, "make")))
					&& norm(model).equals(norm(str(v, "model")))) return v;
		}
		return null;
	}

	private static List<String> words(String terms) {
		List<String> words = new ArrayList<>();
		for (String w : terms.toLowerCase().split("[^a-z0-9]+")) {
			if (!w.isEmpty()) words.add(w);
		}
		return words;
	}

	private static String text(String html) {
		return html.replaceAll("<[^>]*>", " ");
	}

	private static int parseInt(String s, int otherwise) {
		return s != null && s.matches("\\d+") ? Integer.parseInt(s) : otherwise;
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception ex) {
			return s;
		}
	}

	private static String cookie(WebServer.Request r, String name) {
		if (r.headers == null) return null;
		for (Map.Entry<String, List<String>> header : r.headers.entrySet()) {
			if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Cookie")) continue;
			for (String line : header.getValue()) {
				for (String part : line.split(";")) {
					String[] kv = part.trim().split("=", 2);
					if (kv[0].equals(name) && kv.length > 1) return kv[1];
				}
			}
		}
		return null;
	}

	private static String json(WebServer.Request r, JsonElement answer) {
		r.replyHeaders.put("Content-Type", "application/json; charset=utf-8");
		return answer.toString();
	}

	private static String html(WebServer.Request r, String page) {
		r.replyHeaders.put("Content-Type", "text/html; charset=utf-8");
		return page;
	}

	private static String bytes(WebServer.Request r, String type, byte[] content) {
		r.replyHeaders.put("Content-Type", type);
		r.replyBytes = content;
		return "";
	}

	/** A small picture, its colours and shapes taken from the name (a part drawing or a service picture). */
	static byte[] png(String name) throws Exception {
		// The image is drawn from the name's hash rather than read from stored content, so the
		// same name always gives the same picture. The ring radius is 20 plus the absolute value
		// of hash % 25, and the bar length is the absolute value of hash % 120.
		int w = 160, h = 120, seed = name.hashCode();
		int ink = 0x203040 | (seed & 0x3F3F3F);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				boolean border = x < 2 || y < 2 || x >= w - 2 || y >= h - 2;
				int dx = x - w / 2, dy = y - h / 2, r = 20 + Math.abs(seed % 25);
				boolean ring = Math.abs(dx * dx + dy * dy - r * r) < 2 * r;
				boolean bar = y > h - 30 && y < h - 22 && x > 20 && x < 20 + Math.abs(seed % 120);
				image.setRGB(x, y, border || ring || bar ? ink : 0xF4F4F4);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
