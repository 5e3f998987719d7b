/*
 * Stand-in for the shop's SQL Server, used by the tests and the start command on this machine: the
 * JSON-over-TCP "SQL bridge" on the app's Port. A request is a JSON object {"type": "fill" | "execute" |
 * "executeasync" | "get-columns", "sql": "..."} followed by [!END]; the answer is a JSON array followed by
 * [!END], then the connection closes. The SQL runs on H2 through SqlTranslator, one connection a request.
 */
package com.norvatro.shopserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

public final class JsonSocketServer extends LoopbackServer {
	public static final String END = "[!END]";
	private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final DateTimeFormatter MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

	private final Supplier<Connection> h2;

	/** The bridge on 127.0.0.1:port (0: ephemeral); {@code h2} gives a new connection per request. */
	public JsonSocketServer(Supplier<Connection> h2, int port) {
		super("json-sql", port);
		this.h2 = h2;
	}

	@Override
	protected void serve(Socket client) {
		try {
			String request = readRequest(client.getInputStream());
			String answer;
			try {
				answer = answer(request);
			} catch (RuntimeException e) { // not JSON, no "sql"...
				answer = "[{\"error\":" + quote(String.valueOf(e.getMessage())) + "}]";
			}
			try {
				OutputStream out = client.getOutputStream();
				out.write((answer + END).getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				// executeasync: the client does not wait for the answer
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			clients.remove(client);
			closeQuietly(client);
		}
	}

	/** The bytes up to [!END] (or to the end of the stream), as UTF-8. */
	private static String readRequest(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] end = END.getBytes(StandardCharsets.US_ASCII);
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
			int at = indexOf(bytes.toByteArray(), end);
			if (at >= 0) return new String(bytes.toByteArray(), 0, at, StandardCharsets.UTF_8);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	private static int indexOf(byte[] data, byte[] part) {
		outer:
		for (int i = 0; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
			return i;
		}
		return -1;
	}

	private String answer(String request) {
		JsonObject o = JsonParser.parseString(request).getAsJsonObject();
		String type = o.get("type").getAsString();
		JsonElement sqlElement = o.get("sql");
		String sql = sqlElement == null || sqlElement.isJsonNull() ? "" : sqlElement.getAsString();
		try (Connection db = h2.get()) {
			db.setAutoCommit(true);
			SqlTranslator.initSession(db);
			switch (type) {
			case "fill":
				return run(db, sql, false);
			case "get-columns":
				return run(db, sql, true);
			case "execute":
			case "executeasync":
				run(db, sql, false);
				return "[]";
			default:
				return "[{\"error\":" + quote("unknown request type " + type) + "}]";
			}
		} catch (SQLException e) {
			System.err.println("JsonSocketServer: " + type + " failed: " + e.getMessage());
			return type.equals("execute") || type.equals("executeasync")
					? "[{\"error\":" + quote(String.valueOf(e.getMessage())) + "}]" : "[]";
		}
	}

	/**
	 * Runs every statement of the batch; returns the first result set as a JSON array: its rows, or with
	 * {@code columns} one {"name", "type"} object per column; "[]" when no statement gives a result set.
	 */
	private static String run(Connection db, String sql, boolean columns) throws SQLException {
		String first = null;
		for (String statement : SqlTranslator.splitBatch(sql)) {
			String[] ifParts = SqlTranslator.ifParts(statement);
			if (ifParts != null) {
				boolean holds;
				try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(ifParts[0])) {
					holds = rs.next() && rs.getInt(1) == 1;
				}
				String branch = run(db, holds ? ifParts[1] : ifParts[2], columns);
				if (first == null && !branch.equals("[]")) first = branch;
				continue;
			}
			String h2sql = SqlTranslator.toH2(statement);
			if (h2sql.isEmpty()) continue;
			try (Statement st = db.createStatement()) {
				if (st.execute(h2sql) && first == null) {
					try (ResultSet rs = st.getResultSet()) {
						first = columns ? columns(rs.getMetaData()) : rows(rs);
					}
				}
			}
		}
		return first == null ? "[]" : first;
	}

	private static String columns(ResultSetMetaData md) throws SQLException {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 1; i <= md.getColumnCount(); i++) {
			if (i > 1) sb.append(',');
			sb.append("{\"name\":").append(quote(md.getColumnLabel(i))).append(",\"type\":")
					.append(quote(md.getColumnTypeName(i))).append('}');
		}
		return sb.append(']').toString();
	}

	private static String rows(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		String[] keys = new String[n];
		Set<String> used = new HashSet<>();
		for (int i = 0; i < n; i++) { // as a DataTable names them: unnamed ColumnN, repeated Name1
			String label = md.getColumnLabel(i + 1);
			String key = label == null || label.isEmpty() ? "Column" + (i + 1) : label;
			for (int k = 1; !used.add(key.toLowerCase(java.util.Locale.ROOT)); k++) key = (label == null || label.isEmpty() ? "Column" : label) + k;
			keys[i] = quote(key);
		}
		StringBuilder sb = new StringBuilder("[");
		boolean firstRow = true;
		while (rs.next()) {
			sb.append(firstRow ? "{" : ",{");
			firstRow = false;
			for (int i = 0; i < n; i++) {
				if (i > 0) sb.append(',');
				sb.append(keys[i]).append(':').append(value(rs, i + 1, md.getColumnType(i + 1)));
			}
			sb.append('}');
		}
		return sb.append(']').toString();
	}

	private static String value(ResultSet rs, int i, int jdbcType) throws SQLException {
		Object v;
		if (jdbcType == Types.DATE) v = rs.getObject(i, LocalDate.class);
		else if (jdbcType == Types.TIMESTAMP) v = rs.getObject(i, LocalDateTime.class);
		else if (jdbcType == Types.CLOB || jdbcType == Types.NCLOB) v = rs.getString(i);
		else if (jdbcType == Types.BLOB) v = rs.getBytes(i);
		else v = rs.getObject(i);
		if (v == null) return "null";
		if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte || v instanceof BigInteger)
			return v.toString();
		if ((v instanceof Double || v instanceof Float) && Double.isFinite(((Number) v).doubleValue())) return v.toString();
		if (v instanceof LocalDate) v = ((LocalDate) v).atStartOfDay();
		if (v instanceof LocalDateTime) {
			LocalDateTime t = (LocalDateTime) v;
			return quote(t.format(t.getNano() / 1_000_000 == 0 ? SECONDS : MILLIS));
		}
		if (v instanceof byte[]) return quote(Base64.getEncoder().encodeToString((byte[]) v));
		return quote(v.toString());
	}

	/** A JSON string literal. */
	static String quote(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			case '!': sb.append(i > 0 && s.charAt(i - 1) == '[' ? "\\u0021" : "!"); break; // never a bare [!END]
			default:
				if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
