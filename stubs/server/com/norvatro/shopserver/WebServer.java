/*
 * Stand-in for the shop's REST API and for the outside web services the app calls, for the tests and
 * the start command on this machine: one HTTP (port 80) and HTTPS (port 443, certificate stubs/web.p12)
 * server on 127.0.0.1 that the JVM reaches through stubs/hosts. It dispatches on host, method and path;
 * each endpoint does its work from the request and the stand-in's H2 database. What is published
 * (stubs/data/web/<host>/<path>, or publish()) is served as files.
 */
package com.norvatro.shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServer {
	/** One request: the path's groups, the query's parameters, the headers and the body; and the reply's headers. */
	public static class Request {
		public Matcher path;
		public final Map<String, String> query = new HashMap<>();
		public String body;
		public Map<String, List<String>> headers;
		public final Map<String, String> replyHeaders = new HashMap<>();
		/** A binary answer, sent instead of the endpoint's text when set. */
		public byte[] replyBytes;
	}

	interface Endpoint {
		/** Answers the request: the body to send back; throws for a failed request. */
		String handle(Connection db, Request request) throws Exception;
	}

	private static class Route {
		final String method;
		final String host;
		final Pattern path;
		final Endpoint endpoint;

		Route(String method, String host, String path, Endpoint endpoint) {
			this.method = method;
			this.host = host;
			this.path = Pattern.compile(path);
			this.endpoint = endpoint;
		}
	}

	private final Supplier<Connection> h2;
	private final List<Route> routes = new ArrayList<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	public WebServer(Supplier<Connection> h2) throws Exception {
		this.h2 = h2;
		Path root = Paths.get("stubs/data/web");
		try (Stream<Path> published = Files.walk(root)) {
			for (Path file : (Iterable<Path>) published.filter(Files::isRegularFile)::iterator) {
				files.put(root.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
			}
		}
	}

	/** Routes a method and path (a regular expression) on a host, or on any host when host is null. */
	void route(String method, String host, String path, Endpoint endpoint) {
		routes.add(new Route(method, host, path, endpoint));
	}

	/** Publishes a file, served for GET http(s)://host/path. */
	public void publish(String hostAndPath, byte[] content) {
		files.put(hostAndPath, content);
	}

	public void start() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/web.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "web-stand-in");
				t.setDaemon(true);
				return t;
			}));
			server.createContext("/", this::serve);
			server.start();
		}
	}

	private void serve(HttpExchange exchange) {
		int status = 404;
		byte[] answer = new byte[0];
		try (Connection db = h2.get()) {
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
			Request request = new Request();
			request.headers = exchange.getRequestHeaders();
			request.body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					String[] kv = pair.split("=", 2);
					request.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
			}
			Route found = null;
			for (Route route : routes) {
				Matcher m = route.path.matcher(path);
				if (route.method.equals(exchange.getRequestMethod()) && m.matches()
						&& (route.host == null || route.host.equalsIgnoreCase(host)) && (found == null || found.host == null)) {
					found = route;
					request.path = m;
				}
			}
			if (found != null) {
				answer = found.endpoint.handle(db, request).getBytes("UTF-8");
				if (request.replyBytes != null) answer = request.replyBytes;
				request.replyHeaders.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
				status = 200;
			} else if (exchange.getRequestMethod().equals("GET") && files.containsKey(host + path)) {
				answer = files.get(host + path);
				status = 200;
			}
		} catch (Exception ex) {
			status = 500;
			answer = String.valueOf(ex.getMessage()).getBytes();
		}
		try {
			exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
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
