/*
 * Stand-in for the shop's server, for the tests and the start command on this machine: one H2
 * database (MSSQLServer mode) loaded with the app's schema (src/main/sql/tracs.sql) and the sample
 * data (stubs/data/sample.sql), served as SQL Server (Browser on UDP 1434 and TDS), as the JSON SQL
 * socket, as the REST API and the outside web services (WebServer, ports 80 and 443), all on
 * 127.0.0.1. Its threads are daemons: it stops with the JVM.
 */
package com.norvatro.shopserver;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Supplier;

public final class ShopServer {
	public static final String H2_URL = "jdbc:h2:mem:tracs;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;"
			+ "CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE;DB_CLOSE_DELAY=-1";
	private static ShopServer running;

	/** The JSON socket's port: the app's Port setting. */
	public final int port;
	/** The REST API and the outside web services. */
	public final WebServer web;

	private final Connection keepAlive;

	private ShopServer() throws Exception {
		keepAlive = connect();
		reset();
		Supplier<Connection> h2 = () -> {
			try {
				Connection connection = connect();
				connection.setSchema("dbo");
				return connection;
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		};
		int tdsPort = new TdsServer(h2).start();
		new BrowserServer(tdsPort).start();
		port = new JsonSocketServer(h2, 0).start();
		web = new WebServer(h2);
		RestApi.register(web);
		WebServices.register(web);
		VendorServices.register(web);
		RepairInfoServices.register(web);
		web.start();
	}

	public static synchronized ShopServer start() throws Exception {
		if (running == null) running = new ShopServer();
		return running;
	}

	/** Loads the schema and the sample data anew. */
	public synchronized void reset() throws Exception {
		try (Statement st = keepAlive.createStatement()) {
			st.execute("DROP ALL OBJECTS");
			for (String file : new String[] { "src/main/sql/tracs.sql", "stubs/data/sample.sql" }) {
				for (String sql : new String(Files.readAllBytes(Paths.get(file)), "UTF-8").split(";\\s*\\n")) {
					if (!sql.replaceAll("(?m)^--.*$", "").trim().isEmpty()) st.execute(SqlTranslator.toH2(sql));
				}
			}
		}
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(H2_URL);
	}
}
