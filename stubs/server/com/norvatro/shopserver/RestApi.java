/*
 * Stand-in for the shop's REST API (/api/v1/... and /tracsApi/...), for the tests and the start
 * command on this machine: each endpoint reads and writes the stand-in's H2 database.
 */
package com.norvatro.shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RestApi {
	interface Endpoint {
		/** Answers the request: the body to send back; throws for a failed request. */
		String handle(Connection db, Matcher path, String body) throws Exception;
	}

	private static class Route {
		final String method;
		final Pattern path;
		final Endpoint endpoint;

		Route(String method, String path, Endpoint endpoint) {
			this.method = method;
			this.path = Pattern.compile(path);
			this.endpoint = endpoint;
		}
	}

	private final Supplier<Connection> h2;
	private final int port;
	private final List<Route> routes = new ArrayList<>();

	public RestApi(Supplier<Connection> h2, int port) {
		this.h2 = h2;
		this.port = port;
		route("POST", "/api/v1/estimates/(\\d+)/locks/(\\d+)/(.+)", (db, p, body) -> String.valueOf(insert(db,
				"INSERT INTO SM.Lock (RepairOrderID, LocationID, UserName, ComputerName) VALUES (?, ?, ?, ?)",
				p.group(1), p.group(2), p.group(3), p.group(3))));
		route("DELETE", "/api/v1/locks/(\\d+)", (db, p, body) -> String.valueOf(update(db,
				"DELETE FROM SM.Lock WHERE DocumentLockId = ?", p.group(1))));
	}

	void route(String method, String path, Endpoint endpoint) {
		routes.add(new Route(method, path, endpoint));
	}

	public void start() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "rest-api");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::serve);
		server.start();
	}

	private void serve(HttpExchange exchange) {
		int status = 404;
		String answer = "";
		try (Connection db = h2.get()) {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
			for (Route route : routes) {
				Matcher m = route.path.matcher(path);
				if (route.method.equals(exchange.getRequestMethod()) && m.matches()) {
					answer = route.endpoint.handle(db, m, body);
					status = 200;
					break;
				}
			}
		} catch (Exception ex) {
			status = 500;
			answer = String.valueOf(ex.getMessage());
		}
		try {
			byte[] bytes = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception ignored) {
		} finally {
			exchange.close();
		}
	}

	static long insert(Connection db, String sql, Object... values) throws Exception {
		try (PreparedStatement st = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			bind(st, values).executeUpdate();
			ResultSet keys = st.getGeneratedKeys();
			return keys.next() ? keys.getLong(1) : 0;
		}
	}

	static int update(Connection db, String sql, Object... values) throws Exception {
		try (PreparedStatement st = db.prepareStatement(sql)) {
			return bind(st, values).executeUpdate();
		}
	}

	private static PreparedStatement bind(PreparedStatement st, Object... values) throws Exception {
		for (int i = 0; i < values.length; i++) st.setObject(i + 1, values[i]);
		return st;
	}
}
