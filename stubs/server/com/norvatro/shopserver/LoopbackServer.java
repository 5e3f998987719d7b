/*
 * Stand-in for the shop's SQL Server, used by the tests and the start command on this machine: a TCP
 * server on 127.0.0.1 that serves each client on a daemon thread of its own (TdsServer, JsonSocketServer).
 */
package com.norvatro.shopserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

abstract class LoopbackServer {
	protected final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private final String name;
	private final int requestedPort;
	private volatile ServerSocket server;

	LoopbackServer(String name, int port) {
		this.name = name;
		this.requestedPort = port;
	}

	/** Serves one client; runs on the client's own thread. */
	protected abstract void serve(Socket client);

	/** Starts listening on 127.0.0.1 (port 0: ephemeral); returns the port. */
	public synchronized int start() {
		if (server != null) return server.getLocalPort();
		try {
			ServerSocket s = new ServerSocket();
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 200);
			server = s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Thread accept = new Thread(this::acceptLoop, name + "-accept-" + server.getLocalPort());
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	private void acceptLoop() {
		ServerSocket s = server;
		while (s != null && !s.isClosed()) {
			try {
				Socket client = s.accept();
				clients.add(client);
				Thread t = new Thread(() -> serve(client), name + "-client-" + client.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (s.isClosed()) return;
			}
		}
	}

	static void closeQuietly(AutoCloseable c) {
		try {
			if (c != null) c.close();
		} catch (Exception ignored) {
			// closing anyway
		}
	}
}
