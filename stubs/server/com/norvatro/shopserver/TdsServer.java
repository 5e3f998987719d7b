/*
 * Stand-in for the shop's SQL Server, used by the tests and the start command on this machine: the
 * part of TDS 7.1 that jTDS 1.3.1 uses with its defaults (tds=8.0): PRELOGIN (no encryption), LOGIN7
 * (any user and password), SQL batches run on H2 through SqlTranslator, prepared statements as the
 * sp_executesql RPC (sp_prepare is refused, so jTDS falls back to it; the values are bound to H2
 * session variables @P0, @P1, ... that the statement reads), results
 * (COLMETADATA, ROW, DONE with counts, ERROR), attention. One thread and one H2 connection per client.
 */
package com.norvatro.shopserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TdsServer extends LoopbackServer {
	// packet types
	private static final int SQL_BATCH = 1, RPC = 3, REPLY = 4, ATTENTION = 6, LOGIN7 = 16, PRELOGIN = 18;
	// tokens
	private static final int COLMETADATA = 0x81, ERROR = 0xAA, LOGINACK = 0xAD, ROW = 0xD1, ENVCHANGE = 0xE3,
			DONE = 0xFD;
	// DONE status bits
	private static final int DONE_MORE = 0x01, DONE_ERROR = 0x02, DONE_COUNT = 0x10, DONE_ATTN = 0x20;
	// data types
	private static final int INTN = 0x26, BITN = 0x68, FLTN = 0x6D, DECIMALN = 0x6A, DATETIMN = 0x6F,
			NVARCHAR = 0xE7, NTEXT = 0x63, BIGVARBINARY = 0xA5, IMAGE = 0x22;
	/** Latin1_General_CI_AS (LCID 0x409, sort id 52: cp1252), as the collation of every string column. */
	private static final byte[] COLLATION = { 0x09, 0x04, (byte) 0xD0, 0x00, 0x34 };
	private static final LocalDate EPOCH_1900 = LocalDate.of(1900, 1, 1);
	private static final Pattern NOCOUNT = Pattern.compile("(?is)SET\\s+NOCOUNT\\s+(ON|OFF)\\s*");
	private static final Pattern ROWCOUNT = Pattern.compile("(?is)SET\\s+ROWCOUNT\\s+(\\d+)\\s*");
	private static final Pattern IMPLICIT = Pattern.compile("(?is)SET\\s+IMPLICIT_TRANSACTIONS\\s+(ON|OFF)\\s*");

	private final Supplier<Connection> h2;
	private final AtomicInteger spids = new AtomicInteger(51);

	/** A TDS server on 127.0.0.1 and an ephemeral port; {@code h2} gives a new connection per client. */
	public TdsServer(Supplier<Connection> h2) {
		this(h2, 0);
	}

	public TdsServer(Supplier<Connection> h2, int port) {
		super("tds", port);
		this.h2 = h2;
	}

	@Override
	protected void serve(Socket client) {
		try {
			client.setTcpNoDelay(true);
		} catch (IOException ignored) {
			// served all the same
		}
		new Session(client).run();
	}

	/** One client connection. */
	private final class Session {
		private final Socket socket;
		private final int spid = spids.getAndIncrement();
		private DataInputStream in;
		private OutputStream out;
		private Connection db;
		private int packetSize = 4096;
		private int packetId;
		private boolean nocount, implicitTransactions;
		private int rowcount;

		Session(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try {
				in = new DataInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				while (true) {
					ByteArrayOutputStream message = new ByteArrayOutputStream();
					int type = readMessage(message);
					if (type < 0) return;
					byte[] payload = message.toByteArray();
					switch (type) {
					case PRELOGIN:
						send(preloginResponse());
						break;
					case LOGIN7:
						send(login(payload));
						break;
					case SQL_BATCH: // UCS-2 text; TDS 7.2+ clients put ALL_HEADERS before it (not jTDS at 7.1)
						int skip = payload.length >= 22 && le32(payload, 0) >= 22 && le32(payload, 0) <= payload.length
								&& le32(payload, 4) <= le32(payload, 0) - 4 ? le32(payload, 0) : 0;
						send(batch(new String(payload, skip, payload.length - skip, StandardCharsets.UTF_16LE)));
						break;
					case ATTENTION: // the whole response is already sent: acknowledge
						Response ack = new Response();
						ack.done(DONE_ATTN, 0, 0);
						send(ack);
						break;
					case RPC:
						send(rpc(payload));
						break;
					default:
						Response r = new Response();
						r.error(50000, "Request type " + type + " is not supported by the test stand-in", 16);
						r.done(DONE_ERROR, 0, 0);
						send(r);
					}
				}
			} catch (IOException | RuntimeException e) {
				// the client went away (or sent something unreadable): drop it
			} finally {
				clients.remove(socket);
				closeQuietly(socket);
				closeQuietly(db);
			}
		}

		/** Reads one message (all its packets); returns its packet type, or -1 at the end of the stream. */
		private int readMessage(ByteArrayOutputStream message) throws IOException {
			byte[] header = new byte[8];
			int type;
			while (true) {
				int first = in.read();
				if (first < 0) return -1;
				header[0] = (byte) first;
				in.readFully(header, 1, 7);
				type = header[0] & 0xFF;
				int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
				if (length < 8) throw new IOException("bad packet length " + length);
				byte[] data = new byte[length - 8];
				in.readFully(data);
				message.write(data);
				if ((header[1] & 0x01) != 0) return type;
			}
		}

		private void send(Response r) throws IOException {
			byte[] data = r.bytes.toByteArray();
			int max = packetSize - 8;
			int pos = 0;
			do {
				int n = Math.min(max, data.length - pos);
				boolean last = pos + n >= data.length;
				byte[] packet = new byte[n + 8];
				packet[0] = REPLY;
				packet[1] = (byte) (last ? 1 : 0);
				packet[2] = (byte) ((n + 8) >> 8);
				packet[3] = (byte) (n + 8);
				packet[4] = (byte) (spid >> 8);
				packet[5] = (byte) spid;
				packet[6] = (byte) (++packetId);
				System.arraycopy(data, pos, packet, 8, n);
				out.write(packet);
				pos += n;
			} while (pos < data.length);
			out.flush();
		}

		private Response preloginResponse() {
			Response r = new Response();
			// options (token, offset, length; big-endian), then their data in the same order
			r.b(0x00).beShort(16).beShort(6);
			r.b(0x01).beShort(22).beShort(1);
			r.b(0x02).beShort(23).beShort(1);
			r.b(0xFF);
			r.b(10).b(50).beShort(1600).beShort(0); // version 10.50.1600
			// Encryption is always refused here, whatever the client's PRELOGIN asked for; SQL
			// Server can negotiate TLS for the login or for the whole connection.
			r.b(0x02); // ENCRYPT_NOT_SUP
			r.b(0x00); // instance: ok
			return r;
		}

		private Response login(byte[] p) {
			int requested = le32(p, 8);
			if (requested >= 512 && requested <= 32767) packetSize = requested;
			String database = loginString(p, 68);
			if (database.isEmpty()) database = "master";
			Response r = new Response();
			try {
				db = h2.get();
				db.setAutoCommit(true);
				SqlTranslator.initSession(db);
			} catch (RuntimeException | SQLException e) {
				r.error(18456, "Login failed: " + e.getMessage(), 14);
				r.done(DONE_ERROR, 0, 0);
				return r;
			}
			// The database named in the login is only echoed back in this ENVCHANGE, and the
			// client works on the connection h2 supplies whatever that name is; SQL Server
			// switches to the named database and fails the login when it does not exist.
			r.envChange(1, database, "master");
			Response c = new Response().b(7).b(COLLATION.length).raw(COLLATION).b(0);
			r.b(ENVCHANGE).leShort(c.size()).raw(c.bytes.toByteArray());
			Response ack = new Response().b(1).raw(new byte[] { 0x71, 0x00, 0x00, 0x01 }) // TDS 7.1
					.bVarchar("Microsoft SQL Server").b(10).b(50).beShort(1600);
			r.b(LOGINACK).leShort(ack.size()).raw(ack.bytes.toByteArray());
			r.envChange(4, Integer.toString(packetSize), "4096");
			r.done(0, 0, 0);
			return r;
		}

		private String loginString(byte[] p, int at) {
			int offset = le16(p, at), chars = le16(p, at + 2);
			if (chars == 0 || offset + chars * 2 > p.length) return "";
			return new String(p, offset, chars * 2, StandardCharsets.UTF_16LE);
		}

		/** Runs a batch; stops at the first failing statement as SQL Server does for most errors. */
		private Response batch(String sql) {
			Response r = new Response();
			run(sql, r);
			r.finish();
			return r;
		}

		/** sp_executesql (procedure id 10): the statement, its parameter list, then the values of @P0, @P1, ... */
		private Response rpc(byte[] p) {
			Response r = new Response();
			if (le16(p, 0) != 0xFFFF || le16(p, 2) != 10) {
				r.error(2812, "Only sp_executesql is supported by the test stand-in", 16);
				r.done(DONE_ERROR, 0, 0);
				return r;
			}
			List<Object> values = new ArrayList<>();
			for (int at = 6; at < p.length;) {
				at += 1 + 2 * (p[at] & 0xFF) + 1; // name, status
				int type = p[at++] & 0xFF;
				if (type == INTN) {
					int length = p[at + 1] & 0xFF;
					long v = 0;
					for (int k = length - 1; k >= 0; k--) v = v << 8 | (p[at + 2 + k] & 0xFF);
					values.add(length == 0 ? null : length == 4 ? (Object) (int) v : (Object) v);
					at += 2 + length;
				} else if (type == NVARCHAR || type == NTEXT) {
					at += (type == NVARCHAR ? 2 : 4) + COLLATION.length;
					int length = type == NVARCHAR ? le16(p, at) : le32(p, at);
					at += type == NVARCHAR ? 2 : 4;
					boolean isNull = type == NVARCHAR ? length == 0xFFFF : length == -1;
					values.add(isNull ? null : new String(p, at, length, StandardCharsets.UTF_16LE));
					if (!isNull) at += length;
				} else {
					r.error(50000, "Parameter type " + type + " is not supported by the test stand-in", 16);
					r.done(DONE_ERROR, 0, 0);
					return r;
				}
			}
			try {
				// The parameter list in values[1] is skipped: the values are bound as they came
				// and the declared types are neither checked nor applied, whereas SQL Server
				// converts each value to its declared type and rejects a value it cannot convert.
				for (int i = 2; i < values.size(); i++) {
					try (PreparedStatement st = db.prepareStatement("SET @P" + (i - 2) + " = ?")) {
						st.setObject(1, values.get(i));
						st.execute();
					}
				}
			} catch (SQLException e) {
				r.error(errorNumber(e), String.valueOf(e.getMessage()), 16);
				r.done(DONE_ERROR, 0, 0);
				return r;
			}
			return batch((String) values.get(0));
		}

		/** Runs the statements of sql; false after an error. */
		private boolean run(String sql, Response r) {
			for (String statement : SqlTranslator.splitBatch(sql)) {
				try {
					String[] ifParts = SqlTranslator.ifParts(statement);
					if (ifParts != null) {
						boolean holds;
						try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(ifParts[0])) {
							holds = rs.next() && rs.getInt(1) == 1;
						}
						if (!run(holds ? ifParts[1] : ifParts[2], r)) return false;
						continue;
					}
					execute(statement, r);
				} catch (SQLException | RuntimeException e) {
					// Every failing statement is reported at severity 16, whereas SQL Server's
					// severity depends on the error.
					r.error(e instanceof SQLException ? errorNumber((SQLException) e) : 50000, String.valueOf(e.getMessage()), 16);
					r.pendingDone(DONE_ERROR, 0, 0);
					return false;
				}
			}
			return true;
		}

		private void execute(String statement, Response r) throws SQLException {
			Matcher m;
			if ((m = NOCOUNT.matcher(statement)).matches()) nocount = m.group(1).equalsIgnoreCase("ON");
			if ((m = ROWCOUNT.matcher(statement)).matches()) rowcount = Integer.parseInt(m.group(1));
			if ((m = IMPLICIT.matcher(statement)).matches()) implicitTransactions = m.group(1).equalsIgnoreCase("ON");
			String h2sql = SqlTranslator.toH2(statement);
			if (h2sql.isEmpty()) return;
			try (Statement st = db.createStatement()) {
				// setMaxRows caps only the rows of a result set; SQL Server's SET ROWCOUNT also
				// stops UPDATE and DELETE after that many rows, which this setting does not limit.
				if (rowcount > 0) st.setMaxRows(rowcount);
				if (st.execute(h2sql)) {
					try (ResultSet rs = st.getResultSet()) {
						int rows = results(r, rs);
						r.pendingDone(nocount ? 0 : DONE_COUNT, 0xC1, rows);
					}
				} else {
					int count = Math.max(0, st.getUpdateCount());
					String verb = h2sql.split("\\s+", 2)[0].toUpperCase(Locale.ROOT);
					int cmd = verb.equals("INSERT") ? 0xC3 : verb.equals("DELETE") ? 0xC4
							: verb.equals("UPDATE") || verb.equals("MERGE") ? 0xC5 : 0;
					r.pendingDone(cmd != 0 && !nocount ? DONE_COUNT : 0, cmd, count);
					// Autocommit follows IMPLICIT_TRANSACTIONS only after a COMMIT or ROLLBACK, so
					// the setting takes effect late here; SQL Server opens an implicit transaction
					// with the next statement after SET IMPLICIT_TRANSACTIONS ON.
					if (h2sql.equals("COMMIT") || h2sql.equals("ROLLBACK")) db.setAutoCommit(!implicitTransactions);
				}
			}
		}
	}

	/** SQL Server's error numbers for the usual H2 errors (the message stays H2's). */
	private static int errorNumber(SQLException e) {
		switch (e.getErrorCode()) {
		case 42101: return 2714; // object exists
		case 42102: case 42103: case 42104: case 90079: return 208; // invalid object name
		case 42122: return 207; // invalid column name
		case 42000: case 42001: return 102; // incorrect syntax
		case 90022: return 195; // not a recognized function
		case 23505: return 2627; // duplicate key
		case 23502: return 515; // NULL not allowed
		case 23503: case 23506: return 547; // constraint (foreign key)
		case 22001: return 8152; // string or binary data would be truncated
		case 22012: return 8134; // divide by zero
		case 22018: case 22007: return 245; // conversion failed
		default: return 50000;
		}
	}

	/** Writes COLMETADATA and the ROWs of a result set; returns the row count. */
	private static int results(Response r, ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		Column[] cols = new Column[n];
		for (int i = 0; i < n; i++) cols[i] = new Column(md, i + 1);
		List<Object[]> rows = new ArrayList<>();
		while (rs.next()) {
			Object[] row = new Object[n];
			for (int i = 0; i < n; i++) row[i] = cols[i].read(rs, i + 1);
			rows.add(row);
		}
		for (int i = 0; i < n; i++) cols[i].fit(rows, i);
		r.beforeToken();
		r.b(COLMETADATA).leShort(n);
		for (Column c : cols) c.writeMetadata(r);
		for (Object[] row : rows) {
			r.b(ROW);
			for (int i = 0; i < n; i++) cols[i].writeValue(r, row[i]);
		}
		return rows.size();
	}

	/** How one H2 result column goes out in TDS. */
	private static final class Column {
		final String name;
		final int jdbcType;
		final boolean uuid, nullable;
		int type, length, precision, scale;

		Column(ResultSetMetaData md, int i) throws SQLException {
			String label = md.getColumnLabel(i);
			name = label == null ? "" : label.length() > 128 ? label.substring(0, 128) : label;
			jdbcType = md.getColumnType(i);
			uuid = "UUID".equalsIgnoreCase(md.getColumnTypeName(i));
			nullable = md.isNullable(i) != ResultSetMetaData.columnNoNulls;
			precision = md.getPrecision(i);
			scale = md.getScale(i);
			switch (jdbcType) {
			case Types.TINYINT: type = INTN; length = 1; break;
			case Types.SMALLINT: type = INTN; length = 2; break;
			case Types.INTEGER: case Types.NULL: type = INTN; length = 4; break;
			case Types.BIGINT: type = INTN; length = 8; break;
			case Types.BOOLEAN: case Types.BIT: type = BITN; length = 1; break;
			case Types.REAL: type = FLTN; length = 4; break;
			case Types.FLOAT: case Types.DOUBLE: type = FLTN; length = 8; break;
			case Types.NUMERIC: case Types.DECIMAL: type = DECIMALN; break;
			case Types.DATE: case Types.TIMESTAMP: type = DATETIMN; length = 8; break;
			case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
				type = uuid ? NVARCHAR : BIGVARBINARY;
				break;
			default: type = NVARCHAR;
			}
		}

		Object read(ResultSet rs, int i) throws SQLException {
			Object v;
			switch (type) {
			case INTN: v = rs.getLong(i); break;
			case BITN: v = rs.getBoolean(i); break;
			case FLTN: v = rs.getDouble(i); break;
			case DECIMALN: v = rs.getBigDecimal(i); break;
			case DATETIMN:
				v = jdbcType == Types.DATE ? rs.getObject(i, LocalDate.class) : rs.getObject(i, LocalDateTime.class);
				if (v instanceof LocalDate) v = ((LocalDate) v).atStartOfDay();
				break;
			case BIGVARBINARY: v = rs.getBytes(i); break;
			default:
				v = rs.getString(i);
				if (uuid && v != null) v = ((String) v).toUpperCase(Locale.ROOT);
			}
			return rs.wasNull() ? null : v;
		}

		/** Sizes the column from its declared type and the values it holds. */
		void fit(List<Object[]> rows, int index) {
			int maxLength = 0, maxScale = 0, maxIntDigits = 1;
			for (Object[] row : rows) {
				Object v = row[index];
				if (v instanceof String) maxLength = Math.max(maxLength, ((String) v).length());
				if (v instanceof byte[]) maxLength = Math.max(maxLength, ((byte[]) v).length);
				if (v instanceof BigDecimal) {
					BigDecimal d = (BigDecimal) v;
					maxScale = Math.max(maxScale, Math.max(0, d.scale()));
					maxIntDigits = Math.max(maxIntDigits, d.precision() - d.scale());
				}
			}
			if (type == NVARCHAR) {
				if (maxLength > 4000) type = NTEXT;
				else length = 2 * (precision > 0 && precision <= 4000 ? Math.max(precision, maxLength) : 4000);
			} else if (type == BIGVARBINARY) {
				if (maxLength > 8000) type = IMAGE;
				else length = precision > 0 && precision <= 8000 ? Math.max(precision, maxLength) : 8000;
			} else if (type == DECIMALN) {
				if (precision < 1 || precision > 38 || scale < 0 || scale > precision
						|| maxIntDigits > precision - scale) {
					scale = Math.min(maxScale, Math.max(0, 38 - maxIntDigits));
					precision = Math.min(38, Math.max(1, maxIntDigits + scale));
				}
				length = precision <= 9 ? 5 : precision <= 19 ? 9 : precision <= 28 ? 13 : 17;
			}
		}

		void writeMetadata(Response r) {
			r.leShort(0).leShort(nullable ? 1 : 0).b(type);
			switch (type) {
			case INTN: case BITN: case FLTN: case DATETIMN: r.b(length); break;
			case DECIMALN: r.b(length).b(precision).b(scale); break;
			case NVARCHAR: r.leShort(length).raw(COLLATION); break;
			case BIGVARBINARY: r.leShort(length); break;
			case NTEXT: r.le32(0x7FFFFFFE).raw(COLLATION).leShort(0); break;
			case IMAGE: r.le32(0x7FFFFFFF).leShort(0); break;
			default: throw new IllegalStateException();
			}
			r.bVarchar(name);
		}

		void writeValue(Response r, Object v) {
			switch (type) {
			case INTN:
				if (v == null) { r.b(0); break; }
				long l = (Long) v;
				r.b(length);
				for (int k = 0; k < length; k++) r.b((int) (l >> (8 * k)));
				break;
			case BITN:
				if (v == null) r.b(0);
				else r.b(1).b((Boolean) v ? 1 : 0);
				break;
			case FLTN:
				if (v == null) r.b(0);
				else if (length == 4) r.b(4).le32(Float.floatToIntBits(((Double) v).floatValue()));
				else r.b(8).le64(Double.doubleToLongBits((Double) v));
				break;
			case DECIMALN:
				if (v == null) { r.b(0); break; }
				BigInteger unscaled = ((BigDecimal) v).setScale(scale, RoundingMode.HALF_UP).unscaledValue();
				byte[] be = unscaled.abs().toByteArray();
				r.b(length).b(unscaled.signum() < 0 ? 0 : 1);
				for (int k = 0; k < length - 1; k++) r.b(k < be.length ? be[be.length - 1 - k] : 0);
				break;
			case DATETIMN:
				if (v == null) { r.b(0); break; }
				LocalDateTime t = (LocalDateTime) v;
				long days = ChronoUnit.DAYS.between(EPOCH_1900, t.toLocalDate());
				long ticks = (t.toLocalTime().toNanoOfDay() * 3 + 5_000_000) / 10_000_000; // 1/300 s
				if (ticks >= 25_920_000) { days++; ticks = 0; }
				r.b(8).le32((int) days).le32((int) ticks);
				break;
			case NVARCHAR:
				if (v == null) r.leShort(0xFFFF);
				else {
					byte[] s = ((String) v).getBytes(StandardCharsets.UTF_16LE);
					r.leShort(s.length).raw(s);
				}
				break;
			case BIGVARBINARY:
				if (v == null) r.leShort(0xFFFF);
				else r.leShort(((byte[]) v).length).raw((byte[]) v);
				break;
			case NTEXT: case IMAGE:
				if (v == null) { r.b(0); break; }
				byte[] data = v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_16LE) : (byte[]) v;
				// The text pointer and timestamp are zero-filled here, unlike SQL Server, which
				// sends a real text pointer for each value.
				r.b(16).raw(new byte[16]).raw(new byte[8]).le32(data.length).raw(data); // text pointer, timestamp
				break;
			default: throw new IllegalStateException();
			}
		}
	}

	/** A response being built: tokens in little-endian order, with the DONE of the last statement held back. */
	private static final class Response {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private int doneStatus = -1, doneCmd, doneCount;

		Response b(int v) {
			bytes.write(v);
			return this;
		}

		Response raw(byte[] v) {
			bytes.write(v, 0, v.length);
			return this;
		}

		Response leShort(int v) {
			return b(v).b(v >> 8);
		}

		Response beShort(int v) {
			return b(v >> 8).b(v);
		}

		Response le32(int v) {
			return b(v).b(v >> 8).b(v >> 16).b(v >> 24);
		}

		Response le64(long v) {
			return le32((int) v).le32((int) (v >> 32));
		}

		/** B_VARCHAR: length in characters (one byte), UCS-2. */
		Response bVarchar(String s) {
			if (s.length() > 255) s = s.substring(0, 255);
			return b(s.length()).raw(s.getBytes(StandardCharsets.UTF_16LE));
		}

		int size() {
			return bytes.size();
		}

		void envChange(int type, String newValue, String oldValue) {
			Response e = new Response().b(type).bVarchar(newValue).bVarchar(oldValue);
			b(ENVCHANGE).leShort(e.size()).raw(e.bytes.toByteArray());
		}

		void error(int number, String message, int severity) {
			beforeToken();
			if (message.length() > 4000) message = message.substring(0, 4000);
			Response e = new Response().le32(number).b(1).b(severity).leShort(message.length())
					.raw(message.getBytes(StandardCharsets.UTF_16LE)).bVarchar("TRACSSE").bVarchar("").leShort(1);
			b(ERROR).leShort(e.size()).raw(e.bytes.toByteArray());
		}

		void done(int status, int cmd, int count) {
			b(DONE).leShort(status).leShort(cmd).le32(count);
		}

		/** A statement's DONE: written with DONE_MORE when anything follows it. */
		void pendingDone(int status, int cmd, int count) {
			beforeToken();
			doneStatus = status;
			doneCmd = cmd;
			doneCount = count;
		}

		void beforeToken() {
			if (doneStatus >= 0) done(doneStatus | DONE_MORE, doneCmd, doneCount);
			doneStatus = -1;
		}

		void finish() {
			if (doneStatus >= 0) done(doneStatus, doneCmd, doneCount);
			else done(0, 0, 0);
			doneStatus = -1;
		}
	}

	private static int le16(byte[] p, int at) {
		return (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8;
	}

	private static int le32(byte[] p, int at) {
		return le16(p, at) | le16(p, at + 2) << 16;
	}
}
